package com.fennoria.soz.ui.wrappers.data;

import java.io.Serializable;

/**
* Интерфейс обобщения классов-дополнений к 
* Action или MenuItem (Проверки и т.п.)
**/
public interface IMenuItemAddition extends Serializable {
}
