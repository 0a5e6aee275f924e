/*
 * Groups a list of QRS complexes with a heart rate, its status and a length. The list reference is
 * stored as passed in, so whoever holds that list can still change its contents.
 */
package com.torvebex.osc.model;

import java.util.List;

public class QrsMeta {

	public final List<QrsComplex> qrs;
	public final int heartRate;
	public final HrStatus heartRateStatus;
	public final int length;
	public QrsMeta(List<QrsComplex> qrs, int heartRate, HrStatus heartRateStatus, int length) {
		super();
		this.qrs = qrs;
		this.heartRate = heartRate;
		this.heartRateStatus = heartRateStatus;
		this.length = length;
	}
	
	public enum HrStatus {
		NORMAL, ASYSTOLE, BRADYCARDIA, TACHCARDIA
	}
}
