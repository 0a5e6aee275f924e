package com.torvebex.application;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppInstall {
	public void installApp(Context parent, Activity activ, Uri apk) throws IOException {
		PackageInstaller packageInstaller = parent.getPackageManager().getPackageInstaller();
		PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
				PackageInstaller.SessionParams.MODE_FULL_INSTALL);

		int sessionId = packageInstaller.createSession(params);

		PackageInstaller.Session session = packageInstaller.openSession(sessionId);

		addApkToInstallSession(parent, apk, session);

		// Create an install status receiver.
		Intent intent = new Intent(parent, AppUpdateReceiver.class);
		intent.setAction("com.torvebex.APP_UPDATE");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every install; the
		// action must match AppUpdateReceiver's filter.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(parent, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		IntentSender statusReceiver = pendingIntent.getIntentSender();

		// Commit the session (this will start the installation workflow).
		session.commit(statusReceiver);
		// Closing only drops this handle after commit; the install outcome arrives later at
		// AppUpdateReceiver.
		session.close();

	}

	private static void addApkToInstallSession(Context ctx, Uri apk,
			PackageInstaller.Session session) throws IOException {
		// It's recommended to pass the file size to openWrite(). Otherwise the
		// installation will
		// fail if the disk is almost full.

		// Offset 0 and length -1 write the whole APK of unknown size into an entry named
		// "package". Both streams are closed on every path.
		try (OutputStream packageInSession = session.openWrite("package", 0, -1);
				InputStream in = ctx.getContentResolver().openInputStream(apk)) {
			if (in == null)
				throw new IOException("addApkToInstallSession");

			byte[] buffer = new byte[16384];
			int n;
			// read() returns -1 at end of stream, which ends the loop.
			while ((n = in.read(buffer)) >= 0) {
				packageInSession.write(buffer, 0, n);
			}
		}
	}
}
