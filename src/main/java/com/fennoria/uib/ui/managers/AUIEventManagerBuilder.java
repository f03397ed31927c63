/*
 * Empty abstract base type declaring no members for its subclasses.
 */
package com.fennoria.uib.ui.managers;

public abstract class AUIEventManagerBuilder {
	
}
