/*
 * Lists the three emulation modes: DUMP, SAW and NONE.
 */
package com.torvebex.osc;

/**
 * Emulation mode.
 *
 */
public enum EmulationMode {
	
	DUMP,
	SAW,
	NONE
	
	
}
