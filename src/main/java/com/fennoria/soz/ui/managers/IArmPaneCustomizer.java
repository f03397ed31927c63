package com.fennoria.soz.ui.managers;

import com.fennoria.soz.ui.wrappers.ArmPane;

import java.io.Serializable;

/**
 * Implementations must be serializable, because this interface extends Serializable.
 */
public interface IArmPaneCustomizer extends Serializable {

    /**
     * Действие кастомайзера
     * 
     * @param source объект, над которым производится действие
     */
    public void customizeArmPane(ArmPane source);
    
}
