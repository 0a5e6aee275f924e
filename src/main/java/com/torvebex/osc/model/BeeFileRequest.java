/*
 * Carries device info, a creator id, a directory and a creator document id as one request object;
 * all four are set once in the constructor and are only read back through getters.
 */
package com.torvebex.osc.model;

import com.torvebex.ecgformats.model.DeviceInfo;

import java.io.File;

public class BeeFileRequest {
	
	private DeviceInfo deviceInfo;
	private String creatorId;
	private File directory;
	private String creatorDocId;
	
	public BeeFileRequest(DeviceInfo deviceInfo, String creatorId, File directory, String creatorDocId) {
		this.deviceInfo = deviceInfo;
		this.creatorId = creatorId;
		this.directory = directory;
		this.creatorDocId = creatorDocId;
	}

	
	
	
	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public File getDirectory() {
		return directory;
	}

	public String getCreatorDocId() {
		return creatorDocId;
	}
	
	

}
