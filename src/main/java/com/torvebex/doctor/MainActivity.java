/*
 * Hosts a single ECGWebView as the whole screen and forwards lifecycle, back, result and
 * orientation events to it. The view is built only once all-files storage access is granted.
 * onCreate and onResume both check for that access and otherwise open the system settings screen,
 * so coming back from that screen with access granted lets onResume create the view. Until then
 * ecgView stays null, which is why the forwarding methods check it first.
 */
package com.torvebex.doctor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import com.torvebex.androidnature.ForResultHandler;
import com.torvebex.application.AppController;
import com.torvebex.view.ECGWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends Activity {
	
	/**
	 * Null until initApp runs.
	 */
	private ECGWebView ecgView;
	
    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!Environment.isExternalStorageManager()) {
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
			startActivity(intent);
		} else {

			initApp();
		}
	}

	private void initApp() {
		// The anonymous subclass only passes touch handling on to the base view.
		ecgView = new ECGWebView(this) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return super.onTouchEvent(event);
			}

		};
		ecgView.onActivityCreate(this);

		setContentView(ecgView);
	}

	@Override
    protected void onDestroy() {
		if(ecgView != null) {
			ecgView.onActivityDestroy(this);
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// backPressed returning true means the view handled the press; false falls back to the
		// default handling, which finishes the activity. While ecgView is null the press is
		// ignored.
		if(ecgView != null && ecgView.backPressed() == false)
		  super.onBackPressed();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Every result goes to ForResultHandler first, then to the base class.
    	ForResultHandler.onActivityResult(requestCode, resultCode, data);
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected void onPause() {
		if(ecgView != null)
			ecgView.onActivityPause(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if (ecgView != null) {
			ecgView.onActivityResume(this);

		}else {
			// Checks again after the user may have come back from the settings screen; if access
			// is still missing, the screen opens again.
			if (!Environment.isExternalStorageManager()) {
				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
				startActivity(intent);
			} else {

				initApp();
			}
		}

		super.onResume();
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (ecgView != null)
			ecgView.onActivityStop(this);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
	  item.getItemId();
	  return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	/**
	 * Starts at 0, which matches neither portrait nor landscape, so the first change that reports
	 * one of them always notifies the view.
	 */
	private int currentOrientation;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    if(currentOrientation != newConfig.orientation) {
	    	currentOrientation = newConfig.orientation;
			String orientation;
			// Anything but landscape, including square or undefined, is reported as portrait.
			if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
				orientation = "landscape";
			else
				orientation = "portrait";
	        ecgView.notifyOrientation(orientation);
	    }
	}
	
	/**
	 * Offers the share chooser only when AppController has a link; otherwise a toast says the
	 * record was not uploaded.
	 */
	private void share() {		
		String linkToShare = AppController.getInstance(this).getLinkToShare();

		if (linkToShare != null) {

			showChooser();		
		} else {
			Toast.makeText(this, "Record wasn't uploaded", Toast.LENGTH_SHORT).show();
		}
	
	}
	
	private void showChooser() {
		// Only activities from these four packages are offered as share targets.
		String[] apps = new String[] {"com.google.android.gm", "com.mailboxapp", "com.android.mms", "com.whatsapp"};
		
		List<Intent> targetShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// Lists each installed activity that accepts plain-text ACTION_SEND; if there are none,
		// the method ends without any message.
		List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
		if (!resInfos.isEmpty()) {
		    for (ResolveInfo resInfo : resInfos) {
		        String packageName = resInfo.activityInfo.packageName;
		        
		        if(Arrays.asList(apps).contains(packageName)) {
		        
			        // Builds an explicit intent for each matching activity so the chooser shows
			        // just these targets, each carrying the shared link as its text.
			        Intent intent = new Intent();
			        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			        intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
			        intent.setAction(Intent.ACTION_SEND);
			        intent.setType("text/plain");
			        intent.setPackage(packageName);
			        intent.putExtra(Intent.EXTRA_SUBJECT, "Ixratec link");
			        intent.putExtra(Intent.EXTRA_TEXT,AppController.getInstance(this).getLinkToShare());
			        targetShareIntents.add(intent);
		        }
		    }
		    
		    if(!targetShareIntents.isEmpty()) {
			    // The first intent becomes the chooser's main target and the rest go in
			    // EXTRA_INITIAL_INTENTS; for example, three matches give one main target plus two
			    // extra entries.
			    Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "How do you want to share?");
			    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
			    startActivity(chooserIntent);
		    } else {
		        Toast.makeText(this, "No sharing application installed", Toast.LENGTH_SHORT).show();
		    }
		}		
	}
}
