package com.torvebex.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.torvebex.log.AppLogger;

/**
 * Receives the outcome of the install session AppInstall commits ("com.torvebex.APP_UPDATE"):
 * when the installer needs the user's consent it opens the installer's screen, otherwise it logs
 * the status.
 */
public class AppUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing status defaults to STATUS_FAILURE.
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (confirm != null) {
				// Needed because a receiver's context is not an Activity, and starting an activity
				// from it requires a new task.
				confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(confirm);
			}
		} else {
			AppLogger.f("App update status " + status + ": " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), 1,
					status != PackageInstaller.STATUS_SUCCESS);
		}
	}
}
