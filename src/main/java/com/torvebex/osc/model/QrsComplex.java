/*
 * Immutable description of one QRS complex: its type, a start and an end point as x/y pairs, and
 * an integer caption, all in public final fields.
 */
package com.torvebex.osc.model;

public class QrsComplex {
	public final QrsType type;
	public final int startx;
	public final int starty;
	public final int endx;
	public final int endy;

	public final int caption;
	public QrsComplex(QrsType type, int startx, int starty, int endx, int endy,int caption) {
		super();
		this.type = type;
		this.startx = startx;
		this.starty = starty;
		this.endx = endx;
		this.endy = endy;
		this.caption = caption;
	}
	
}
