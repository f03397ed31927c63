/*
 * Implementations report a class name through one getter method.
 */
package com.fennoria.soz.ui.wrappers.special;

public interface ICustomWrapper {

    public String getIscProviderClassName();

}
