/*
 * Resolves the four sound names declared in ResourceManager to raw resource ids, then opens those
 * resources as streams through the held Context.
 */
package com.torvebex.application;

import android.content.Context;

import com.torvebex.R;

import java.io.InputStream;

/**
 * Maps sound resource names to raw Android resources.
 * 
 * 
 */
class AndroidResourceManager extends ResourceManager {

	private final Context context;

	AndroidResourceManager(Context context) {
		this.context = context;
	}

	@Override
	public InputStream getResource(String resourceName) {
		// Unrecognised names keep id -1, so getResource returns null rather than throwing; for
		// example "beep_red.wav" opens R.raw.beep_red.
		int resId = getResourceId(resourceName);
		InputStream res = null;
		if (resId >= 0) {
			res = context.getResources().openRawResource(resId);
		}
		return res;
	}

	private int getResourceId(String resourceName) {
		int id = -1;
		if (BEEP_OK_SND.equals(resourceName)) {
			id = R.raw.beep_green;
		} else if (BEEP_NOTHING_SND.equals(resourceName)) {
			id = R.raw.beep_grey;
		} else if (BEEP_WRONG_SND.equals(resourceName)) {
			id = R.raw.beep_red;
		} else if (BEEP_LEAD_OFF.equals(resourceName)) {
			id = R.raw.beep_lead_off;
		}
		return id;
	}
}
