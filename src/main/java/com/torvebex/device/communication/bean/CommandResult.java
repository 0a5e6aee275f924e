/*
 * Empty marker interface implemented by result beans such as DeviceStatus and EcgParameters.
 */
package com.torvebex.device.communication.bean;

public interface CommandResult {
	
}
