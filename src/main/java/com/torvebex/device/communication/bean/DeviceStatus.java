/*
 * Holds one device status reading: a raw status bit field plus the stop cause, voltage and memory
 * counters, all filled through setters. Each boolean getter tests one bit of the status field
 * through stat, and the constants list the recordStopCause values the class knows.
 */
package com.torvebex.device.communication.bean;

public class DeviceStatus implements CommandResult {
	private int deviceStatus;

	private int recordStopCause;
	private int currentVoltage;
	private int maxVoltage;
	private int minVoltage;
	private int bytesStored;
	private int bytesAvailable;

	/**
	 * Possible recordStopCause values are compared as whole codes, because 0x03 shares bits with
	 * 0x01 and 0x02 and masking would confuse them.
	 */
	public final static int OUT_OF_MEMORY = 0x01;
	public final static int TIME_IS_OVER = 0x02;
	public final static int LOW_BATTERY = 0x03;
	public final static int STOPPED_BY_HOST = 0x04;
	public final static int STOPPED_BY_KEY_PRESS = 0x06;
	public final static int STOPPED_BY_CONNECTING_CHARGER = 0x07;
	public final static int STOPPED_BY_SOFTWARE_RESET = 0x08;
	public final static int CLEAN_MEMORY = 0xFF;

	/**
	 * True when any bit of mask is set in deviceStatus; every caller here passes a single bit.
	 */
	private boolean stat(int mask) {
		return (deviceStatus & mask) > 0;
	}

	public boolean isEcgOn() {
		return stat(0x01);
	}

	public boolean isEcgRecording() {
		return stat(0x02);
	}

	public boolean isEcgRealTimeTransmission() {
		return stat(0x04);
	}

	/**
	 * The test is inverted: bit 0x08 set means the memory holds data, so a status of 0x0A reports
	 * recording on and memory not empty.
	 */
	public boolean isMemoryEmpty() {
		return !stat(0x08);
	}

	public boolean isEcgRecordingFinished() {
		return stat(0x10);
	}

	public int getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus(int deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public int getRecordStopCause() {
		return recordStopCause;
	}

	public void setRecordStopCause(int recordStopCause) {
		this.recordStopCause = recordStopCause;
	}

	public int getCurrentVoltage() {
		return currentVoltage;
	}

	public void setCurrentVoltage(int currentVoltage) {
		this.currentVoltage = currentVoltage;
	}

	public int getMaxVoltage() {
		return maxVoltage;
	}

	public void setMaxVoltage(int maxVoltage) {
		this.maxVoltage = maxVoltage;
	}

	public int getMinVoltage() {
		return minVoltage;
	}

	public void setMinVoltage(int minVoltage) {
		this.minVoltage = minVoltage;
	}

	public int getBytesStored() {
		return bytesStored;
	}

	public void setBytesStored(int bytesStored) {
		this.bytesStored = bytesStored;
	}

	public int getBytesAvailable() {
		return bytesAvailable;
	}

	public void setBytesAvailable(int bytesAvailable) {
		this.bytesAvailable = bytesAvailable;
	}
}
