package com.torvebex.device.communication.bean;

import java.util.Date;

/**
 * The device clock: UTC time plus the zone offset in milliseconds. On the wire it is an int64 of
 * seconds since the epoch and an int32 offset in minutes, both little-endian (12 bytes).
 */
public class BeeTime implements CommandResult {
	private Date time;
	/**
	 * In milliseconds, though the wire carries minutes: 120 minutes is 7,200,000 ms.
	 */
	private int timeZoneOffset;

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public int getTimeZoneOffset() {
		return timeZoneOffset;
	}

	public void setTimeZoneOffset(int timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}
}
