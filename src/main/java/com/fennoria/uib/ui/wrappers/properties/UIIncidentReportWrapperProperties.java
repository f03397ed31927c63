/*
 * Form wrapper properties type for the incident report wrapper, adding no members.
 */
package com.fennoria.uib.ui.wrappers.properties;

import com.fennoria.soz.ui.wrappers.properties.UIFormWrapperProperties;

public class UIIncidentReportWrapperProperties extends UIFormWrapperProperties {
}
