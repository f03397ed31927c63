package com.fennoria.soz.ui.wrappers.data;

/**
 * This class stores data for UISearchFormWrapper.
 * 
 */
public class UISearchFormWrapperData extends UIFormWrapperData {
}
