/*
 * Incident request statuses, each carrying a fixed integer code from 0 to 4.
 */
package com.fennoria.uib.ui.managers.sopka;

public enum IncidentRequestStatus {
	    NEW(0),
		OPEN(1),
		PROCESSING(2),
		FINISHED(3),
		CLOSED(4);
		
		private final int value;
		
		IncidentRequestStatus(int value) {
			this.value = value;
		}
		
		public int value() {
			return value;
		}
}
