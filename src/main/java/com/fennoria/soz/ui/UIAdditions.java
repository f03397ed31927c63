/*
 * Holds one shared set of UI appearance settings: styles, sizes and icon sources for task panels,
 * forms and their buttons, lists, section stacks and window icons. getCurrentUIAdditions picks the
 * concrete class once from the soz_settings.domain.id system property and caches the result in a
 * static field, so every later caller gets that same object. Each settings group is an inner class
 * that its getter creates on first use and then keeps, so values stored through it stay visible to
 * every later reader of the same UIAdditions. refresh hands off to refreshSettings on the shared
 * instance, and refreshSettings has an empty body in this class.
 */
package com.fennoria.soz.ui;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;

public class UIAdditions {

    /**
     * Shared instance, assigned only inside getCurrentUIAdditions; it stays null until a call
     * there succeeds.
     */
    private static UIAdditions currentUIAdditions;

    /**
     * Settings groups, each null until its getter first runs; they are instance fields, not
     * static, so a subclass instance carries its own set.
     */
    private UITaskPanelSettings taskPanelSettings;
    private UIFormSettings formSettings;
    private UIListSettings listSettings;
    private UISectionStackSettings sectionStackSettings;
    private UIWindowIconSettings windowIconSettings;

    /**
     * The first successful call builds and caches the instance, and later calls return the cached
     * one. Any failure (an unparsable domain id, or a class that cannot be found, instantiated or
     * cast) is wrapped in a RuntimeException before the field is assigned, so the field stays null
     * and the next call tries again.
     */
    public static UIAdditions getCurrentUIAdditions() throws RuntimeException {
        if (currentUIAdditions == null)
            try {
                // The property defaults to "0" when absent, which reaches the plain UIAdditions
                // branch; a non-numeric value throws NumberFormatException here, which the catch
                // below wraps.
                int domainId =
                    Integer.parseInt(ApplicationProperties.getSystemProperty("soz_settings.domain.id", "0"));
                // Ids 60 and 70 load a subclass by name through reflection, using its no-argument
                // constructor. Any other id, for example the default 0, gets a plain UIAdditions.
                if (60 == domainId)
                    currentUIAdditions = (UIAdditions)Class.forName("com.fennoria.soc.ui.managers.SocUIAdditions").newInstance();
                else
                if (70 == domainId)
                    currentUIAdditions = (UIAdditions)Class.forName("com.fennoria.uib.ui.managers.UibUIAdditions").newInstance();
                else
                    currentUIAdditions = new UIAdditions();
                return currentUIAdditions;
            } catch (Exception exc) {
                throw new RuntimeException(exc);
            }
        else
            return currentUIAdditions;
    }

    /**
     * Acts on the shared instance, not on this object: calling it on any UIAdditions refreshes
     * whatever getCurrentUIAdditions returns, and creates that instance first if needed.
     */
    public void refresh() {
        getCurrentUIAdditions().refreshSettings();
    }

    /**
     * Empty here, so refresh has an effect only when the shared instance belongs to a subclass
     * that overrides this method.
     */
    public void refreshSettings() {
    }

    /**
     * List appearance values. Like the other settings classes it is a non-static inner class, so
     * each instance is tied to an enclosing UIAdditions, normally through getListSettings. Its
     * fields are package-private, so code in this package can also read them directly.
     */
    public class UIListSettings {

        String headerBaseStyle;
        String listGroupNodeStyle;
        /**
         * Starts at -1, and the getter returns that value unchanged until setHeaderHeight stores
         * another.
         */
        int headerHeight = -1;
        String baseStyle;

        public UIListSettings() {
        }

        public String getHeaderBaseStyle() {
            return headerBaseStyle;
        }

        public void setHeaderBaseStyle(String headerBaseStyle) {
            this.headerBaseStyle = headerBaseStyle;
        }

        public int getHeaderHeight() {
            return headerHeight;
        }

        public void setHeaderHeight(int headerHeight) {
            this.headerHeight = headerHeight;
        }

        public String getBaseStyle() {
            return baseStyle;
        }

        public void setBaseStyle(String baseStyle) {
            this.baseStyle = baseStyle;
        }

        public String getListGroupNodeStyle() {
            return listGroupNodeStyle;
        }

        public void setListGroupNodeStyle(String listGroupNodeStyle) {
            this.listGroupNodeStyle = listGroupNodeStyle;
        }

    }

    /**
     * Form appearance values: field height, one style per editor kind, title style and width,
     * picker icon, the prefix and suffix for field explanations, and a button settings object
     * created on first use.
     */
    public class UIFormSettings {

        private UIButtonSettings buttonSettings;
        /**
         * The -1 starting values here and for the picker icon size below are returned as they are
         * until a setter replaces them.
         */
        private int fieldHeight = -1;
        private String textBoxStyle;
        private String fileBoxStyle;
        private String textAreaBoxStyle;
        private String selectBoxStyle;
        private String booleanBoxStyle;
        private String titleStyle;
        private String pickerIconStyle;
        private String pickerIconSrc;
        private int pickerIconHeight = -1;
        private int pickerIconWidth = -1;
        /**
         * Unlike the -1 sizes, the title width starts at 100.
         */
        private int titleWidth = 100;
        /**
         * Prefix and suffix stored together by setFieldExplanationFormat and placed around the
         * text by getFormattedFieldExplanation; either one may stay null.
         */
        private String fieldExplanationFormatStart;
        private String fieldExplanationFormatEnd;

        public UIFormSettings() {

        }

        public int getFieldHeight() {
            return fieldHeight;
        }

        public void setFieldHeight(int fieldHeight) {
            this.fieldHeight = fieldHeight;
        }

        public String getTextBoxStyle() {
            return textBoxStyle;
        }

        public void setTextBoxStyle(String textBoxStyle) {
            this.textBoxStyle = textBoxStyle;
        }

        public String getFileBoxStyle() {
            return fileBoxStyle;
        }

        public void setFileBoxStyle(String fileBoxStyle) {
            this.fileBoxStyle = fileBoxStyle;
        }

        public String getTextAreaBoxStyle() {
            return textAreaBoxStyle;
        }

        public void setTextAreaBoxStyle(String textAreaBoxStyle) {
            this.textAreaBoxStyle = textAreaBoxStyle;
        }

        public String getSelectBoxStyle() {
            return selectBoxStyle;
        }

        public void setSelectBoxStyle(String selectBoxStyle) {
            this.selectBoxStyle = selectBoxStyle;
        }

        public String getBooleanBoxStyle() {
            return booleanBoxStyle;
        }

        public void setBooleanBoxStyle(String booleanBoxStyle) {
            this.booleanBoxStyle = booleanBoxStyle;
        }

        public String getPickerIconStyle() {
            return pickerIconStyle;
        }

        public void setPickerIconStyle(String pickerIconStyle) {
            this.pickerIconStyle = pickerIconStyle;
        }

        public String getPickerIconSrc() {
            return pickerIconSrc;
        }

        public void setPickerIconSrc(String pickerIconSrc) {
            this.pickerIconSrc = pickerIconSrc;
        }

        public int getPickerIconHeight() {
            return pickerIconHeight;
        }

        public void setPickerIconHeight(int pickerIconHeight) {
            this.pickerIconHeight = pickerIconHeight;
        }

        public int getPickerIconWidth() {
            return pickerIconWidth;
        }

        public void setPickerIconWidth(int pickerIconWidth) {
            this.pickerIconWidth = pickerIconWidth;
        }

        public String getTitleStyle() {
            return titleStyle;
        }

        public void setTitleWidth(int titleWidth) {
            this.titleWidth = titleWidth;
        }

        public int getTitleWidth() {
            return titleWidth;
        }

        public void setTitleStyle(String titleStyle) {
            this.titleStyle = titleStyle;
        }

        /**
         * Both parts are replaced in one call, so passing null for one of them clears it even when
         * only the other is meant to change.
         */
        public void setFieldExplanationFormat(String fieldExplanationFormatStart, String fieldExplanationFormatEnd) {
            this.fieldExplanationFormatStart = fieldExplanationFormatStart;
            this.fieldExplanationFormatEnd = fieldExplanationFormatEnd;
        }

        /**
         * A null part counts as empty. Example: start "[", end "]" and value "Hint" give "[Hint]";
         * with both parts null the value comes back alone, and a null value becomes the text
         * "null" through string concatenation.
         */
        public String getFormattedFieldExplanation(String value) {
            return (fieldExplanationFormatStart != null ? fieldExplanationFormatStart : "") + value +
                (fieldExplanationFormatEnd != null ? fieldExplanationFormatEnd : "");
        }

        /**
         * Created on first call and kept, so all callers on the same form settings share one
         * button settings object.
         */
        public UIButtonSettings getButtonSettings() {
            if (buttonSettings == null)
                buttonSettings = new UIButtonSettings();
            return buttonSettings;
        }

        /**
         * Inner class of UIFormSettings, so each instance belongs to one form settings object.
         */
        public class UIButtonSettings {

            private String buttonStyle;
            /**
             * Height 25 and 7 per symbol are the starting values; each stays until its setter
             * below replaces it.
             */
            private int buttonHeight = 25;
            private int buttonWidthPerSymbol = 7;

            public UIButtonSettings() {
            }

            public String getButtonStyle() {
                return buttonStyle;
            }

            public int getButtonHeight() {
                return buttonHeight;
            }

            public int getButtonWidthPerSymbol() {
                return buttonWidthPerSymbol;
            }

            public void setButtonStyle(String buttonStyle) {
                this.buttonStyle = buttonStyle;
            }

            public void setButtonHeight(int buttonHeight) {
                this.buttonHeight = buttonHeight;
            }

            public void setButtonWidthPerSymbol(int buttonWidthPerSymbol) {
                this.buttonWidthPerSymbol = buttonWidthPerSymbol;
            }

        }

    }

    /**
     * Task panel style name, two table class names, and a header border size that starts at 1. It
     * declares no constructor, so it has only the implicit no-argument one.
     */
    public class UITaskPanelSettings {

        String taskTitlePanelStyleName;
        String taskTitleTableClass;
        String taskListLinkTableClass;
        int taskPanelHeaderBorderSize = 1;

        public int getTaskPanelHeaderBorderSize() {
            return taskPanelHeaderBorderSize;
        }

        public void setTaskPanelHeaderBorderSize(int taskPanelHeaderBorderSize) {
            this.taskPanelHeaderBorderSize = taskPanelHeaderBorderSize;
        }

        public String getTaskTitleTableClass() {
            return taskTitleTableClass;
        }

        public void setTaskTitleTableClass(String taskTitleTable) {
            this.taskTitleTableClass = taskTitleTable;
        }

        public String getTaskListLinkTableClass() {
            return taskListLinkTableClass;
        }

        public void setTaskListLinkTableClass(String taskListLinkTable) {
            this.taskListLinkTableClass = taskListLinkTable;
        }

        public String getTaskTitlePanelStyleName() {
            return taskTitlePanelStyleName;
        }

        public void setTaskTitlePanelStyleName(String taskTitlePanelStyleName) {
            this.taskTitlePanelStyleName = taskTitlePanelStyleName;
        }

    }

    public class UISectionStackSettings {

        String sectionHeaderStyle;
        /**
         * Starts at 25, the same starting value as the button height in UIFormSettings.
         */
        int sectionHeaderHeight = 25;

        public UISectionStackSettings() {
        }

        public String getSectionHeaderStyle() {
            return sectionHeaderStyle;
        }

        public void setSectionHeaderStyle(String sectionHeaderStyle) {
            this.sectionHeaderStyle = sectionHeaderStyle;
        }

        public int getSectionHeaderHeight() {
            return sectionHeaderHeight;
        }

        public void setSectionHeaderHeight(int sectionHeaderHeight) {
            this.sectionHeaderHeight = sectionHeaderHeight;
        }

    }

    /**
     * Window icon values: a flag for showing icons as buttons, one icon style and one image source
     * for each window action. The flag starts false and every style and source starts null until
     * set.
     */
    public class UIWindowIconSettings {

        private boolean showIconsAsButtons;
        private String iconStyle;
        private String selectTaskSrc;
        private String minimizeAllSrc;
        private String minimizeSrc;
        private String questionSrc;
        private String closeSrc;

        public UIWindowIconSettings() {
        }

        public boolean isShowIconsAsButtons() {
            return showIconsAsButtons;
        }

        public void setShowIconsAsButtons(boolean showIconsAsButtons) {
            this.showIconsAsButtons = showIconsAsButtons;
        }

        public String getIconStyle() {
            return iconStyle;
        }

        public void setIconStyle(String iconStyle) {
            this.iconStyle = iconStyle;
        }

        public String getSelectTaskSrc() {
            return selectTaskSrc;
        }

        public void setSelectTaskSrc(String selectTaskSrc) {
            this.selectTaskSrc = selectTaskSrc;
        }

        public String getMinimizeAllSrc() {
            return minimizeAllSrc;
        }

        public void setMinimizeAllSrc(String minimizeAllSrc) {
            this.minimizeAllSrc = minimizeAllSrc;
        }

        public String getMinimizeSrc() {
            return minimizeSrc;
        }

        public void setMinimizeSrc(String minimizeSrc) {
            this.minimizeSrc = minimizeSrc;
        }

        public String getQuestionSrc() {
            return questionSrc;
        }

        public void setQuestionSrc(String questionSrc) {
            this.questionSrc = questionSrc;
        }

        public String getCloseSrc() {
            return closeSrc;
        }

        public void setCloseSrc(String closeSrc) {
            this.closeSrc = closeSrc;
        }

    }

    /**
     * Each getter below creates its group on first call and returns that same object afterwards,
     * so changes made through one reference are seen by later callers on the same UIAdditions.
     */
    public UITaskPanelSettings getTaskPanelSettings() {
        if (taskPanelSettings == null)
            taskPanelSettings = new UITaskPanelSettings();
        return taskPanelSettings;
    }

    public UIFormSettings getFormSettings() {
        if (formSettings == null)
            formSettings = new UIFormSettings();
        return formSettings;
    }

    public UIListSettings getListSettings() {
        if (listSettings == null)
            listSettings = new UIListSettings();
        return listSettings;
    }

    public UISectionStackSettings getSectionStackSettings() {
        if (sectionStackSettings == null)
            sectionStackSettings = new UISectionStackSettings();
        return sectionStackSettings;
    }

    public UIWindowIconSettings getWindowIconSettings() {
        if (windowIconSettings == null)
            windowIconSettings = new UIWindowIconSettings();
        return windowIconSettings;
    }

}
