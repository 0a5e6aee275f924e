/*
 * Carries ECG acquisition settings as plain fields with getters and setters, and writes them to
 * the app log through log.
 */
package com.torvebex.device.communication.bean;

import com.torvebex.log.AppLogger;

public class EcgParameters implements CommandResult {

	/**
	 * Fields hold raw numbers; nothing here checks their ranges or keeps the Id and Val sampling
	 * fields in step.
	 */
	private int leadSystemId;
	private int samplingRateId;
	private int unitsPerMv;
	private int numberOfChannels;
	private int acFilterMode;
	private int samplingRateVal;
	private int samplingRatePpm;

	/**
	 * Only unitsPerMv and samplingRateVal get non-zero defaults, 328 and 400; every other field
	 * stays 0 until its setter runs.
	 */
	public EcgParameters() {
		unitsPerMv = 328;
		samplingRateVal = 400;
	}

	public int getLeadSystemId() {
		return leadSystemId;
	}

	public void setLeadSystemId(int leadSystemId) {
		this.leadSystemId = leadSystemId;
	}

	public int getSamplingRateId() {
		return samplingRateId;
	}

	public void setSamplingRateId(int samplingRateId) {
		this.samplingRateId = samplingRateId;
	}

	public int getUnitsPerMv() {
		return unitsPerMv;
	}

	public void setUnitsPerMv(int unitsPerMv) {
		this.unitsPerMv = unitsPerMv;
	}

	public int getNumberOfChannels() {
		return numberOfChannels;
	}

	public void setNumberOfChannels(int numberOfChannels) {
		this.numberOfChannels = numberOfChannels;
	}

	public int getAcFilterMode() {
		return acFilterMode;
	}

	public void setAcFilterMode(int acFilterMode) {
		this.acFilterMode = acFilterMode;
	}

	public int getSamplingRateVal() {
		return samplingRateVal;
	}

	public void setSamplingRateVal(int samplingRateVal) {
		this.samplingRateVal = samplingRateVal;
	}

	public int getSamplingRatePpm() {
		return samplingRatePpm;
	}

	public void setSamplingRatePpm(int samplingRatePpm) {
		this.samplingRatePpm = samplingRatePpm;
	}

	/**
	 * Formats the fields into one line and hands it to AppLogger.f; samplingRateId is left out of
	 * the message.
	 */
	public void log() {
		AppLogger.f(String
				.format("EcgParameters: leadSystemId: %d, unitsPerMv: %d, numberOfChannels: %d, acFilterMode: %d,"
						+ "samplingRateVal: %d,samplingRatePpm: %d",
						leadSystemId, unitsPerMv, numberOfChannels, acFilterMode,
						samplingRateVal, samplingRatePpm), 1,
				false);
	}
}
