/*
 * Declares no members beyond those inherited from UIWrapperData.
 */
package com.fennoria.soz.ui.wrappers.data;

public class UILayoutWrapperData extends UIWrapperData {
}
