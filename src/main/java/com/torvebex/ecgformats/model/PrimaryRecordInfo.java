/*
 * A mutable bean of ECG record header values: sampling and timing figures, scaling and filter
 * settings, lead layout, identifiers, a checksum and device details. Each field is set and read on
 * its own with no validation and no derived values. Until set, int fields read 0 and String and
 * Date fields read null, so a caller cannot tell an unset field from a real zero.
 */
package com.torvebex.ecgformats.model;

import java.util.Date;

public class PrimaryRecordInfo {
	/**
	 * samplingRate, recordDuration and samplesNumber are stored independently; nothing here
	 * computes one from the others or checks that they agree.
	 */
	private int samplingRate;
	private int recordDuration;
	private Date startTime;
	private int unitsPerMv;
	private int acFilterSettings;
	private int ecgDataBlockSize;
	private int numberOfLeads;
	private String leadsIdentification;
	private int samplesNumber;
	private String recordId;
	/**
	 * Only stores the checksum value it is given; no method here computes or verifies it against
	 * any sample data.
	 */
	private int ecgCRC;
	private int timeZoneOffset;
	private int electrodesPosition;
	private String swVersion;
	private String mobileDeviceInfo;
	private String leadSelection;

	/**
	 * Returns the stored Date object itself, and Date is mutable, so changing the returned object
	 * also changes this record's start time.
	 */
	public Date getStartTime() {
		return startTime;
	}

	/**
	 * Keeps the caller's Date reference, so later changes the caller makes to that object show up
	 * here.
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public int getRecordDuration() {
		return recordDuration;
	}

	public void setRecordDuration(int recordDuration) {
		this.recordDuration = recordDuration;
	}

	public int getSamplingRate() {
		return samplingRate;
	}

	public void setSamplingRate(int samplingRate) {
		this.samplingRate = samplingRate;
	}

	public int getUnitsPerMv() {
		return unitsPerMv;
	}

	public void setUnitsPerMv(int unitsPerMv) {
		this.unitsPerMv = unitsPerMv;
	}

	public int getAcFilterSettings() {
		return acFilterSettings;
	}

	public void setAcFilterSettings(int acFilterSettings) {
		this.acFilterSettings = acFilterSettings;
	}

	public int getEcgDataBlockSize() {
		return ecgDataBlockSize;
	}

	public void setEcgDataBlockSize(int ecgDataBlockSize) {
		this.ecgDataBlockSize = ecgDataBlockSize;
	}

	public int getNumberOfLeads() {
		return numberOfLeads;
	}

	public void setNumberOfLeads(int numberOfLeads) {
		this.numberOfLeads = numberOfLeads;
	}

	public String getLeadsIdentification() {
		return leadsIdentification;
	}

	public void setLeadsIdentification(String leadsIdentification) {
		this.leadsIdentification = leadsIdentification;
	}

	public int getSamplesNumber() {
		return samplesNumber;
	}

	public void setSamplesNumber(int samplesNumber) {
		this.samplesNumber = samplesNumber;
	}

	public String getRecordId() {
		return recordId;
	}

	public int getEcgCRC() {
		return ecgCRC;
	}

	public void setEcgCRC(int ecgCRC) {
		this.ecgCRC = ecgCRC;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public int getTimeZoneOffset() {
		return timeZoneOffset;
	}

	public void setTimeZoneOffset(int timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}

	public int getElectrodesPosition() {
		return electrodesPosition;
	}

	public void setElectrodesPosition(int electrodesPosition) {
		this.electrodesPosition = electrodesPosition;
	}

	public String getSwVersion() {
		return swVersion;
	}

	public void setSwVersion(String swVersion) {
		this.swVersion = swVersion;
	}

	public String getMobileDeviceInfo() {
		return mobileDeviceInfo;
	}

	public void setMobileDeviceInfo(String mobileDeviceInfo) {
		this.mobileDeviceInfo = mobileDeviceInfo;
	}

	public String getLeadSelection() {
		return leadSelection;
	}

	public void setLeadSelection(String leadSelection) {
		this.leadSelection = leadSelection;
	}
}
