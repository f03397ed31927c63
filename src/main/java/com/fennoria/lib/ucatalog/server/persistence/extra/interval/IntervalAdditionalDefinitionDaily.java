/*
 * Holds the single daily-interval flag that limits matches to working days. JAXB reads the private
 * field directly, and package-private accessors serve same-package code.
 */
package com.fennoria.lib.ucatalog.server.persistence.extra.interval;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement()
public class IntervalAdditionalDefinitionDaily 
	implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement
	private boolean onlyWorkingDays;

	@XmlTransient
	boolean isOnlyWorkingDays() {
		return this.onlyWorkingDays;
	}

	void setOnlyWorkingDays(boolean workingDays) {
		this.onlyWorkingDays = workingDays;
	}
	
}
