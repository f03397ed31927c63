package com.fennoria.uib.ui.managers;

import com.fennoria.soz.web.AppSession;

import java.util.regex.Pattern;

/** Test support for the administration screens (the steps themselves are AppSession's menu, act, simpleAjax). */
final class AdminScreenSteps {

    private AdminScreenSteps() {
    }

    /** Full wrapper name (_ui_wrapper_) of the object whose ID is the prefix, an optional record id and a number. */
    static String wrapper(String script, String idPrefix) {
        return AppSession.wrapper(script, Pattern.quote(idPrefix) + "(_[^_]+)?");
    }
}
