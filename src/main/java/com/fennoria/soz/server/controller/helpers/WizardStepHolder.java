/*
 * Tracks the current wizard step, counted from 1, the total number of steps, and a completion
 * flag. setPreviousStep and setNextStep keep the step between 1 and stepAmount, while setStep
 * stores any value unchecked.
 */
package com.fennoria.soz.server.controller.helpers;

import java.io.Serializable;

public class WizardStepHolder implements Serializable {
	int step = 1;
	int stepAmount;
	boolean wizardCompleted = false;

	public WizardStepHolder(int stepAmount) {
	    super();
		this.stepAmount = stepAmount;
	}

	public int getStep() {
		return this.step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public void setPreviousStep() {
		if (!isFirstStep()) {
			this.step--;
		}
	}

	public void setNextStep() {
		if (!isLastStep()) {
			this.step++;
		}
	}

	public boolean isFirstStep() {
		return this.step == 1;
	}

	public boolean isLastStep() {
		// Uses equality, so for stepAmount 4 only step 4 counts as last.
		return this.step == this.stepAmount;
	}

	public int getStepAmount() {
		return this.stepAmount;
	}

	public boolean isWizardCompleted() {
		return wizardCompleted;
	}

	public void setWizardCompleted(boolean wizardCompleted) {
		this.wizardCompleted = wizardCompleted;
	}
}
