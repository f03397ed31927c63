/*
 * Adds no fields or methods, so only inherited wrapper settings apply.
 */
package com.fennoria.soz.ui.wrappers.properties;

public class UIAnyWrapperProperties extends UIWrapperProperties {

}
