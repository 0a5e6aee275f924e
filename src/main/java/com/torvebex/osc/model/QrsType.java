/*
 * Four QRS kinds, each bound to a label that toString returns; for example, V prints as QRS_V.
 */
package com.torvebex.osc.model;

public enum QrsType {
	
	N("QRS_N"),
	
	V("QRS_V"),
	
	S("QRS_S"),
	
	P("QRS_P")
	
	;
	public final String string;
	
	private QrsType(String string){
		this.string=string;
	}

	@Override
	public String toString() {
		return string;
	}
	
	
}
