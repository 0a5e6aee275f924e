/*
 * Lists the four beep outcomes callers can choose between.
 */
package com.torvebex.osc.model;

public enum BeepType {

	OK, NOTHING, ABNORMAL, LEAD_OFF;
		
}
