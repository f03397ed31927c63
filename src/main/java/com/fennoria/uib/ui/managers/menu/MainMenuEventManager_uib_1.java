/*
 * Adds nothing of its own and inherits MainMenuEventManager_uib's menu-click handling unchanged.
 */
package com.fennoria.uib.ui.managers.menu;

public class MainMenuEventManager_uib_1 extends MainMenuEventManager_uib {

}
