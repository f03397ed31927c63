package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.valuetype.IDetailFormValueConverter;

/**
 * Конвертер значений, вводимых в форму детального отображения.
 */
public class EsppTextAreaValuesConverter implements IDetailFormValueConverter {
    static final long serialVersionUID = 1L;

    /**
     * Null and empty input come back unchanged. Backslashes are doubled first, so escapes added
     * later stay single: a;b'c\ becomes a\nb\'c\\. Existing newlines become \n too.
     */
    public String convertValue(String value) {
        if (value == null) {
            return value;
        }

        if ("".equals(value)) {
            return value;
        }

        // Экранирование обратных слешей, перевод ';' в переводы строк и их экранирование,
        // экранирование апострофов
        return value.replaceAll("\\\\", "\\\\\\\\").replaceAll(";", "\n").replaceAll("\n", "\\\\n")
                .replaceAll("'", "\\\\'");

    }
}
