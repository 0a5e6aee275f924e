package com.torvebex.ecgformats.model;

/**
 * The ECG device of a record: id ("Dev" + SHA-1), name (the device class), serial number and
 * firmware version. The fields read null until they are set.
 */
public class DeviceInfo {
	/**
	 * Setters store values as given with no check, so the id holds the "Dev" prefix only if the
	 * caller adds it.
	 */
	private String deviceId;
	private String deviceName;
	private String deviceNumber;
	private String deviceFwVersion;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceNumber() {
		return deviceNumber;
	}

	public void setDeviceNumber(String deviceNumber) {
		this.deviceNumber = deviceNumber;
	}

	public String getDeviceFwVersion() {
		return deviceFwVersion;
	}

	public void setDeviceFwVersion(String deviceFwVersion) {
		this.deviceFwVersion = deviceFwVersion;
	}
}
