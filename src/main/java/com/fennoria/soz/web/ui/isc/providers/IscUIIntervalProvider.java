/*
 * Shows an editor for a date interval, which can be one-off or repeat daily, weekly or monthly, as
 * an HTMLPane that loads its page from "interval". The same provider serves that page's requests
 * through performAction. display() builds either a bare HTMLPane root or, when actions exist, a
 * VLayout holding a button row above the pane. The page then calls back with _operationType
 * "fetch" to read the current interval wrapper, and with "preSave" to post the user's entries.
 * preSave checks the dates, rebuilds the interval wrapper when the repeat kind changes, copies the
 * fields for that repeat unit, and returns a list of invalid fields. Both operations work on the
 * interval wrapper held in the UI wrapper's data, and any other operation type goes to the
 * superclass.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.server.persistence.extra.interval.UcExtInterval;
import com.fennoria.lib.ucatalog.server.persistence.extra.interval.UcExtIntervalWrapper;
import com.fennoria.lib.ucatalog.server.persistence.extra.interval.UcExtIntervalWrapperDaily;
import com.fennoria.lib.ucatalog.server.persistence.extra.interval.UcExtIntervalWrapperMonthly;
import com.fennoria.lib.ucatalog.server.persistence.extra.interval.UcExtIntervalWrapperRepeatable;
import com.fennoria.lib.ucatalog.server.persistence.extra.interval.UcExtIntervalWrapperWeekly;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.UIAdditions;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.wrappers.UIIntervalWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.web.ui.isc.IscUIObject;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class IscUIIntervalProvider extends IscUIProvider {

    public IscUIIntervalProvider(UIWrapper wrapper) {
        super(wrapper);
    }

    @Override
    protected void display() throws SOZException {
        UIIntervalWrapper intervalWrapper = (UIIntervalWrapper) wrapper;

        // The root type is chosen only on the first call; later calls clear the existing root and
        // keep its type, even if the actions flag has changed since.
        if (guiObject == null) {
            if (intervalWrapper.getData().isActions()) {
                guiObject = new IscUIObject("VLayout", getUIObjectID());
            } else {
                guiObject = new IscUIObject("HTMLPane", getUIObjectID());
            }
        } else {
            getUIObject().clear();
        }

        // With actions, the pane is a separate child named after the wrapper. Without them, the
        // root itself is the pane, so the settings below land on it directly.
        IscUIObject intervalUIObject = intervalWrapper.getData().isActions() ? new IscUIObject("HTMLPane", intervalWrapper.getName()) : getUIObject();
        intervalUIObject.addProperty("width", wrapper.getProperties().getWidth());
        intervalUIObject.addProperty("height", wrapper.getProperties().getHeight());
        intervalUIObject.addProperty("contentsURL", "interval");
        intervalUIObject.addProperty("contentsType", "page");
        // The pane's page is requested with a fetch operation and this wrapper's full name, and
        // performAction answers that request below.
        intervalUIObject.addObject("contentsURLParams", "{_ui_wrapper_ : '" + intervalWrapper.getFullName() + "', _operationType: 'fetch'}");

        intervalUIObject.addProperty("_ui_wrapper_", intervalWrapper.getFullName());
        // saveState and preClose are bound to IscHelper functions by reference, not through
        // generated function source.
        intervalUIObject.addMethod("saveState", "IscHelper.intervalSaveState");
        intervalUIObject.addMethod("preClose", "IscHelper.intervalPreClose");

        //
        //  Построенение кнопок действий (если таковые имются)
        //
        if (intervalWrapper.getData().isActions()) {
            getUIObject().addProperty("defaultLayoutAlign", "right");
            IscUIObject actionsContainerUIObject = new IscUIObject("HLayout");
            actionsContainerUIObject.addProperty("height", 50);
            actionsContainerUIObject.addProperty("width", "100%");
            actionsContainerUIObject.addProperty("membersMargin", 10);
            actionsContainerUIObject.addProperty("align", "left");
            actionsContainerUIObject.addProperty("defaultLayoutAlign", "center");
            for (Action action : intervalWrapper.getData().getActions()) {
                if (action != null) {
                    IscUIObject buttonUIObject = new IscUIObject("IButton");
                    actionsContainerUIObject.addObject2Array("members", buttonUIObject);
                    buttonUIObject.addProperty("title", action.getTitle());
                    buttonUIObject.addProperty("height", UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonHeight());
                    // The width is the title length times the width per symbol, plus 20, plus 20
                    // more with a mapped icon; for example, a 6-letter title at 8 per symbol
                    // without an icon gives 6*8+20 = 68.
                    buttonUIObject.addProperty("width",
                            action.getTitle().length()
                            * UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonWidthPerSymbol()
                            + 20
                            + (wrapper.getProperties().getButtonIcons() != null && wrapper.getProperties().getButtonIcons().containsKey(action.getCode()) ? 20 : 0));
                    buttonUIObject.addProperty("showDown", true);
                    buttonUIObject.addProperty("showRollOver", true);
                    // Here parentName is the root's ID, not the button row's.
                    buttonUIObject.addProperty("parentName", getUIObject().getID());
                    String buttonStyle = UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonStyle();
                    if (buttonStyle != null) {
                        buttonUIObject.addProperty("baseStyle", buttonStyle);
                        buttonUIObject.addProperty("itemBaseStyle", buttonStyle);
                        buttonUIObject.addProperty("titleStyle", buttonStyle);
                    }
                    if (action.isDisabled()) {
                        buttonUIObject.addProperty("disabled", true);
                    }

                    buttonUIObject.addMethod("click", getActionClickMethod(null, action));

                    if (wrapper.getProperties().getButtonIcons() != null && wrapper.getProperties().getButtonIcons().containsKey(action.getCode())) {
                        buttonUIObject.addProperty("icon", wrapper.getProperties().getButtonIcons().get(action.getCode()));
                    }
                } else {
                    // A null action becomes a spacer canvas of width "*" that fills the free space
                    // in the row.
                    actionsContainerUIObject.addObject2Array("members", "isc.Canvas.create({width:\"*\"})");
                }
            }
            // The row is added before the pane so that the VLayout places the buttons above the
            // interval page.
            getUIObject().addObject2Array("members", actionsContainerUIObject);
            getUIObject().addObject2Array("members", intervalUIObject);
        }
    }

    @Override
    public SOZResponse performAction(SOZRequest request) throws SOZException {
        // Every request routed here must carry _operationType, because it is compared with equals
        // directly.
        String operationType = request.get("_operationType");
        if (operationType.equals("fetch")) {
            SOZResponse response = new SOZResponse();
            // fetch only reads state: it returns the current interval wrapper and the wrapper's
            // full name.
            response.put("intervalWrapper", ((UIIntervalWrapper) wrapper).getData().getIntervalWrapper());
            response.put("_ui_wrapper_", wrapper.getFullName());
            return response;
        } else if (operationType.equals("preSave")) {
            //
            //  Параметры введенные пользователем
            //
            UIIntervalWrapper intervalUIWrapper = (UIIntervalWrapper) wrapper;
            UcExtIntervalWrapper intervalWrapper = intervalUIWrapper.getData().getIntervalWrapper();
            // repeatUnit 0 means a one-off interval and any positive value a repeating one; the
            // switch below handles 1 as daily, 2 as weekly and 3 as monthly. A missing or
            // non-numeric value throws NumberFormatException.
            int repeatUnit = Integer.parseInt(request.get("repeatUnit"));
            String startDateStr = request.get("startDate");
            String endDateStr = request.get("endDate");

            //
            //  Проверка поступивших данных
            //
            Date startDate = null;
            Date endDate = null;

            try {
                // A missing or empty date becomes null and is caught by the mandatory check below;
                // text that cannot be parsed becomes a SOZException with the system error code.
                startDate = startDateStr != null && !"".equals(startDateStr) ? DateTimeUtils.intervalDateFormat().parse(startDateStr) : null;
                endDate = endDateStr != null && !"".equals(endDateStr) ? DateTimeUtils.intervalDateFormat().parse(endDateStr) : null;
            } catch (ParseException pexc) {
                throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_SYSTEM, pexc);
            }

            Map<String, Integer> invalidFields = new HashMap<String, Integer>();
            if (startDate != null) {
                // A start earlier than today's midnight is refused only when it is a new value:
                // there is no wrapper, the interval has no ID and no start yet, or the start
                // differs from the stored one. For example, if the stored start is yesterday,
                // sending yesterday again passes, but changing it to the day before is refused.
                if ((intervalWrapper == null || (intervalWrapper.getInterval().getId() == null && intervalWrapper.getStartDate() == null) || !intervalWrapper.getStartDate().equals(startDate)) && startDate.compareTo(DateTimeUtils.clearHH_MM_SS(new Date())) < 0) {
                    invalidFields.put("startDate", Constants.ERROR_VALIDATION_INVALID_VALUE);
                }
            } else {
                invalidFields.put("startDate", Constants.ERROR_VALIDATION_MANDATORY);
            }
            // A one-off interval needs an end date, while a repeating one may leave it open.
            if (repeatUnit == 0 && endDate == null) {
                invalidFields.put("endDate", Constants.ERROR_VALIDATION_MANDATORY);
            }

            // The wrapper is replaced when none exists, when switching between one-off and
            // repeating, or when the repeat unit changes, because each unit is cast to its own
            // wrapper subclass below. For example, a stored weekly (2) with request unit 3 gives
            // true, while a weekly with unit 2 gives false and is edited in place.
            boolean changeIntervalWrapper = (intervalWrapper == null || (intervalWrapper != null && repeatUnit == 0 && intervalWrapper.getRepeatable()) || (repeatUnit > 0 && !intervalWrapper.getRepeatable())) || (intervalWrapper.getRepeatable() && ((UcExtIntervalWrapperRepeatable) intervalWrapper).getRepeatUnit() != repeatUnit);

            //
            //    Инициализация интервала и оберткы
            //
            UcExtInterval interval = intervalWrapper != null ? intervalWrapper.getInterval() : new UcExtInterval();
            // The interval object, whether existing or new, is changed in place before any wrapper
            // is rebuilt from it.
            interval.setRepeatUnit(repeatUnit);
            interval.setRepeatable(interval.getRepeatUnit() > 0);
            // A refused start is not stored, so sending it again is checked again.
            if (!invalidFields.containsKey("startDate")) {
                interval.setStartDate(startDate);
            }
            // The end date is stored as sent, even when it is null or when other fields fail the
            // checks.
            interval.setEndDate(endDate);

            if (changeIntervalWrapper) {
                try {
                    // The old additional definition is dropped before the wrapper is rebuilt from
                    // the interval. For repeating kinds, synchronizeAdditionalDefinition below
                    // writes a fresh one.
                    interval.setAdditionalDefinition(null);
                    intervalWrapper = UcExtIntervalWrapper.getIntervalWrapper(interval);
                    // The new wrapper is stored back in the UI data, so later fetch and preSave
                    // requests see it.
                    intervalUIWrapper.getData().setIntervalWrapper(intervalWrapper);
                } catch (UCatalogException ucexc) {
                    throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_DATABASE_ACCESS, ucexc);
                }
            }

            if (intervalWrapper.getRepeatable()) {
                UcExtIntervalWrapperRepeatable intervalWrapperRepeatable = (UcExtIntervalWrapperRepeatable) intervalWrapper;
                // Field names carry the unit as a suffix, so the page can keep one set of inputs
                // per unit; for example, unit 2 reads "frequency_2".
                intervalWrapperRepeatable.setFrequency(Integer.parseInt(request.get("frequency" + "_" + repeatUnit)));
                // Units other than 1, 2 and 3 get only the frequency set.
                switch (repeatUnit) {
                    case 1:
                        UcExtIntervalWrapperDaily intervalWrapperDaily = (UcExtIntervalWrapperDaily) intervalWrapperRepeatable;
                        intervalWrapperDaily.setOnlyWorkingDays(Boolean.parseBoolean(request.get("onlyWorkingDays" + "_" + repeatUnit)));
                        break;
                    case 2:
                        UcExtIntervalWrapperWeekly intervalWrapperWeekly = (UcExtIntervalWrapperWeekly) intervalWrapperRepeatable;
                        // weekDayType 1 is an explicit list of days, 2 means all working days, 3
                        // the first working day and 4 the last one. Types 2 to 4 set only their
                        // own flag and leave the day list and the other flags as they were.
                        int weekDayType = Integer.parseInt(request.get("weekDayType" + "_" + repeatUnit));
                        switch (weekDayType) {
                            case 1:
                                // Cleared first so that resubmitting does not add to the previous
                                // days, and a list with no day keeps no earlier working-day rule.
                                intervalWrapperWeekly.removeAllWeekDays();
                                intervalWrapperWeekly.setAllWorkingDays(false);
                                intervalWrapperWeekly.setFirstWorkingDay(false);
                                intervalWrapperWeekly.setLastWorkingDay(false);
                                String weekDays = request.get("weekDay" + "_" + repeatUnit);
                                if (weekDays != null) {
                                    // The days arrive as a comma-separated list such as "1,3,5",
                                    // which adds days 1, 3 and 5; a non-numeric token throws
                                    // NumberFormatException.
                                    StringTokenizer weekDaysTokenizer = new StringTokenizer(weekDays, ",");
                                    while (weekDaysTokenizer.hasMoreTokens()) {
                                        intervalWrapperWeekly.addWeekDay(Integer.parseInt(weekDaysTokenizer.nextToken()));
                                    }
                                }
                                break;
                            case 2:
                                intervalWrapperWeekly.setAllWorkingDays(true);
                                break;
                            case 3:
                                intervalWrapperWeekly.setFirstWorkingDay(true);
                                break;
                            case 4:
                                intervalWrapperWeekly.setLastWorkingDay(true);
                                break;
                        }
                        break;
                    case 3:
                        UcExtIntervalWrapperMonthly intervalWrapperMonthly = (UcExtIntervalWrapperMonthly) intervalWrapperRepeatable;
                        // All five monthly fields are read at once, so each must be present and
                        // numeric, whichever monthly rule the user picked.
                        intervalWrapperMonthly.setDayOfMonth(Integer.parseInt(request.get("dayOfMonth" + "_" + repeatUnit)));
                        intervalWrapperMonthly.setWorkingDayOfMonth(Integer.parseInt(request.get("workingDayOfMonth" + "_" + repeatUnit)));
                        intervalWrapperMonthly.setReverseCounting(Boolean.parseBoolean(request.get("reverseCounting" + "_" + repeatUnit)));
                        intervalWrapperMonthly.setDayOfWeek(Integer.parseInt(request.get("dayOfWeek" + "_" + repeatUnit)));
                        intervalWrapperMonthly.setDayOfWeekInMonth(Integer.parseInt(request.get("dayOfWeekInMonth" + "_" + repeatUnit)));
                        break;
                }

                try {
                    // Writes the edited fields of the repeating wrapper into the interval's
                    // additional definition; a failure is reported with the database access error
                    // code.
                    intervalWrapperRepeatable.synchronizeAdditionalDefinition();
                } catch (UCatalogException ucexc) {
                    throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_DATABASE_ACCESS, ucexc);
                }
            }

            SOZResponse response = new SOZResponse();
            // The interval and wrapper are already updated even when fields are invalid, except
            // for a refused start date. An empty response means no errors.
            if (!invalidFields.isEmpty()) {
                // Builds a fragment of the form
                // <error>message</error><invalidFields>startDate,endDate</invalidFields>, where
                // the field order follows the HashMap and is not fixed.
                StringBuilder ajaxResponse = new StringBuilder("<error>Ошибка ввода: значения выделенных полей являются недопустимыми</error><invalidFields>");
                for (String fieldName : invalidFields.keySet()) {
                    ajaxResponse.append(fieldName).append(',');
                }
                // Removes the trailing comma; the map is non-empty here, so at least one name was
                // appended.
                ajaxResponse.deleteCharAt(ajaxResponse.length() - 1);
                ajaxResponse.append("</invalidFields>");

                response.put("ajaxResponse", ajaxResponse);
            }
            return response;
        } else {
            return super.performAction(request);
        }
    }
}
