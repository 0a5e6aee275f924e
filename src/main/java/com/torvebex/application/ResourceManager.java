/*
 * Abstract source of sound streams looked up by the file-name constants below; the factory always
 * returns the Android raw-resource implementation bound to the given Context.
 */
package com.torvebex.application;

import android.content.Context;

import java.io.InputStream;

/**
 * Provides sound resources by name.
 * 
 * 
 */
public abstract class ResourceManager {

	public static final String BEEP_OK_SND = "beep_green.wav";
	public static final String BEEP_NOTHING_SND = "beep_grey.wav";
	public static final String BEEP_WRONG_SND = "beep_red.wav";
    public static final String BEEP_LEAD_OFF = "beep_lead_off.wav";

	public abstract InputStream getResource(String resourceName);

	public static ResourceManager createResourceManager(Context context) {
		return new AndroidResourceManager(context);
	}

}
