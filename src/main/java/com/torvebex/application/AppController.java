/*
 * Acts as the single controller between the web view layer and the app's managers. Most public
 * methods forward to DeviceManager, AccountManager, EcgDataManager, the spirometer, print or
 * attachment managers, and send results back to ECGWebView through view.post. Shared state lives
 * here: the application context, the current activity and view, the lazily built data manager, the
 * ECG emulation mode, and the page and record the UI last reported. getInstance builds and
 * initialises the controller once. setView and onActivityCreate must run before methods that use
 * the view or the activity. The activity lifecycle hooks register and remove receivers and
 * disconnect or reconnect the device as the screen turns off and on.
 */
package com.torvebex.application;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Html;

import com.torvebex.androidnature.ApplicationInits;
import com.torvebex.attachments.AttachmentFileInfo;
import com.torvebex.attachments.AttachmentItem;
import com.torvebex.attachments.AttachmentsManager;
import com.torvebex.broadcast.ScreenReceiver;
import com.torvebex.common.Utils;
import com.torvebex.device.Device;
import com.torvebex.device.DeviceManager;
import com.torvebex.device.FwUpdate;
import com.torvebex.device.communication.CommunicationAPI;
import com.torvebex.device.communication.bean.BeeTime;
import com.torvebex.device.communication.bean.DeviceStatus;
import com.torvebex.device.communication.bean.EcgParameters;
import com.torvebex.device.communication.bean.RecordStatus;
import com.torvebex.ecgfiles.EcgFilesCase;
import com.torvebex.ecgformats.IxratecFormat;
import com.torvebex.ecgformats.RecordType;
import com.torvebex.ecgformats.model.IxratecFiles;
import com.torvebex.ecgformats.model.DeviceInfo;
import com.torvebex.exception.TorvebexDeviceException;
import com.torvebex.exception.TorvebexException;
import com.torvebex.exception.IxratecErrorCode;
import com.torvebex.exception.BlueToothNotSupportedException;
import com.torvebex.exception.DeviceNotConnectedException;
import com.torvebex.exception.MonitoringNotStartedException;
import com.torvebex.exception.NoInternetConnectionException;
import com.torvebex.exception.RecordNotFoundException;
import com.torvebex.exception.RecordingAlreadyStartedException;
import com.torvebex.log.AppLogger;
import com.torvebex.log.CrashManager;
import com.torvebex.log.IssueReportManager;
import com.torvebex.log.JSErrorManager;
import com.torvebex.osc.ECGHolterReader;
import com.torvebex.osc.ECGReader;
import com.torvebex.osc.EcgDataManager;
import com.torvebex.osc.EmulationMode;
import com.torvebex.osc.Progress;
import com.torvebex.osc.dump.DumpEcgReader;
import com.torvebex.osc.generate.SawGeneratorECGReader;
import com.torvebex.osc.model.BeepType;
import com.torvebex.osc.model.QrsType;
import com.torvebex.osc.model.ReadSignalRequest;
import com.torvebex.osc.model.RecordingConfig;
import com.torvebex.spirometer.BeeSpirometerManager;
import com.torvebex.spirometer.PondSpirometerManager;
import com.torvebex.spirometer.SpirometerManager;
import com.torvebex.sqlite.entities.AudioFiltersParameters;
import com.torvebex.sqlite.entities.CurrentDevice;
import com.torvebex.sqlite.entities.Storage;
import com.torvebex.sqlite.entities.UserSettings;
import com.torvebex.thermalprint.PrintManager;
import com.torvebex.utils.ApplicationUtils;
import com.torvebex.utils.TorvebexFileUtils;
import com.torvebex.utils.DateUtils;
import com.torvebex.utils.ReflectionUtils;
import com.torvebex.view.ECGWebView;
import com.ixratec.android.AccountManager;
import com.ixratec.android.DBHelper;
import com.ixratec.android.bean.SessionPatient;
import com.ixratec.android.entities.EntitiesConverter;
import com.ixratec.android.entities.RecordInfoEntity;
import com.ixratec.android.entities.Study;
import com.ixratec.android.entities.User;
import com.ixratec.android.exceptions.PatientNotFoundException;
import com.ixratec.client.BeeClientException;
import com.ixratec.client.api.BeeServiceException;
import com.ixratec.client.s3.ProgressMonitor;
import com.ixratec.client.s3.S3ManagerException;
import com.ixratec.utils.IxratecIDCalculator;
import com.ixratec.utils.SQLiteUtils;
import com.ixratec.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;

public class AppController {	
	/**
	 * Bit flags for the sessionLocation argument of deleteSession. They can be ORed (3 means
	 * both), but only the LOCAL_SESSION bit causes any deletion.
	 */
	public static final int LOCAL_SESSION = 1;
	public static final int REMOTE_SESSION = 2;
	/**
	 * Largest number of entries that addLastNFilesToLogFile writes for each directory it lists.
	 */
	public static final int LOG_LAST_FILES_COUNT = 30;

	private DeviceManager deviceManager;
	private AccountManager accountManager;
	private ResourceManager resourceManager;
	/**
	 * Set by setView and null before that. hideKeyboard, logWebviewDetails and the notify
	 * callbacks use it without a null check, so setView must run before they are called.
	 */
	private ECGWebView view;
	private Context appContext;
	/**
	 * Built on first use by getDataManager(Context). The no-argument getter returns this field as
	 * it stands, so it returns null until the lazy getter has run.
	 */
	private EcgDataManager dataManager;
	private DumpEcgReader dumpReader;
	private SawGeneratorECGReader sawReader;
	private PrintManager printManager;
	/**
	 * Selects the ECG source in getEcgReader. NONE reads from the connected device; DUMP and SAW
	 * use cached readers fed by a dump file or a generated saw signal.
	 */
	private EmulationMode emulationMode = EmulationMode.NONE;
	/**
	 * Set in onActivityCreate and cleared in onActivityDestroy. It is used by shareLink,
	 * setWindowOrientation, permission requests and the screen-on reconnect.
	 */
	private Activity activity;
	
	/**
	 * Builds the manager without locking on first call. The first caller's context is used and
	 * later contexts are ignored.
	 */
	public EcgDataManager getDataManager(Context context) {
		if (dataManager == null) {
			dataManager = new EcgDataManager(context);
		}
		return dataManager;
	}

	/**
	 * Non-null only from updateFW until onUpdateFwFinished; isFwOnUpdate reads it.
	 */
	private FwUpdate deviceUpdate;

	/**
	 * Replaced on every successful type match in startSpirometer. It starts null, so
	 * stopSpirometer, getSpirometerData and saveSpirometerResults need startSpirometer to have run
	 * first.
	 */
	private SpirometerManager spirometerManager;
	/**
	 * Accepted values of startSpirometer's spirometerType. Any other value is logged and makes
	 * startSpirometer return false.
	 */
	private final int BEE_SPIROMETER = 0;
	private final int POND_SPIROMETER = 1;

	/**
	 * Does no work. All setup is in initAppController so that getInstance can run both steps under
	 * its lock before publishing the instance.
	 */
	private AppController(Context context) {
	}


	/**
	 * Order matters here. appContext is set and the logger is pointed at the ECG files directory
	 * before anything logs. The managers exist before receivers are registered and sync starts.
	 * The closing diagnostics call getAppDetails, which needs accountManager.
	 */
	public void initAppController(Context context) {
		this.appContext = context.getApplicationContext();
		AppLogger.init(ApplicationUtils.getApplicationSettings(context).getEcgFilesDirectoryPath());
		AppLogger.f("AppController start", 16, false);
		deviceManager = new DeviceManager(context);
		accountManager = new AccountManager(context);
		DeviceManager.registerReceivers(context);
		ApplicationInits.initApplication(context);
		resourceManager = ResourceManager.createResourceManager(context);
		accountManager.startSynchronization();
		printManager = new PrintManager();
		AppLogger.f("AppController is ready", 16, false);
		AppLogger.f(getAppDetails(), 16, false);
		logTimeSettings();
		logAvailalbeDiscSpace();
		// Pending issue and crash logs from earlier runs are sent once the logger and account
		// manager are ready.
		IssueReportManager.getInstance().sendLogs();
		CrashManager.getInstance().sendLogs();
		deviceUpdate = null;

	}

	/**
	 * Returns the process-wide controller, creating it on first call with double-checked locking.
	 * Construction and initAppController both run inside the lock, and the instance is published
	 * only after them, so a second thread never sees a half-initialised instance. Once created,
	 * the context argument is ignored, which is why later calls may pass null.
	 */
	public static AppController getInstance(Context context) {
		if (instance == null) {
			synchronized(AppController.class) {
				if (instance == null) {
					AppController controller = new AppController(context);
					controller.initAppController(context);
					instance = controller;
				}
			}
		}
		return instance;
	}

	/**
	 * The singleton is read outside the lock in getInstance, so it is volatile.
	 */
	private static volatile AppController instance = null;

	/**
	 * Does nothing until setView has supplied a view.
	 */
	public void setKepScreenOn(boolean val) {
		if (view != null) {
			view.setScreenAlwaysOn(val);
		}
	}

	/**
	 * Reads versionName for this package. Returns an empty string if the package lookup fails.
	 */
	public String getSwVersionName() {
		String version = "";
		try {
			PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	/**
	 * Caller-facing orientation codes, which setWindowOrientation maps to ActivityInfo constants.
	 */
	public static final int ORIENTATION_LANDSCAPE = 0;
	public static final int ORIENTATION_PORTRAIT = 1;
	public static final int ORIENTATION_UNSPECIFIED = -1;

	/**
	 * Any code other than the two known ones stays -1, the value of
	 * ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so the system chooses the orientation. The
	 * stored activity must be set.
	 */
	public void setWindowOrientation(int orientation) {
		int activityOrientationParam = ORIENTATION_UNSPECIFIED;
		switch (orientation) {
		case ORIENTATION_LANDSCAPE:
			activityOrientationParam = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		case ORIENTATION_PORTRAIT:
			activityOrientationParam = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		}
		getActivity().setRequestedOrientation(activityOrientationParam);
	}

	/**
	 * Stored as a string under the key isHWAccelerationOn, which isHWAccelerationOn reads back.
	 */
	public void setHWAcceleration(String hwAccelerationOn) {
		saveStorageValue(new Storage("isHWAccelerationOn", hwAccelerationOn));
	}
	
	/**
	 * Returns true when nothing is stored. Otherwise Boolean.parseBoolean decides, so only a
	 * case-insensitive "true" gives true.
	 */
	public boolean isHWAccelerationOn() {
		Storage isHWAccelerationOnStorage = getStorageValue("isHWAccelerationOn");
		if (isHWAccelerationOnStorage == null) {
			return true;
		}
		return Boolean.parseBoolean(isHWAccelerationOnStorage.getValue());
	}

    /**
     * Sorts files newest first by last-modified time and keeps the first N. Returns null when dir
     * cannot be listed or any exception occurs. With fewer than N files, copyOfRange pads with
     * nulls: 5 files and N=30 give 5 files followed by 25 nulls.
     */
    public File[] listNLastFilesInDirectory(File dir, int N) {
		File[] files = null;
    	try {
        	files = dir.listFiles();
        	if(files == null) {
        		return null;
        	}
            Arrays.sort(files, new Comparator<File>(){
                @Override
				public int compare(File f1, File f2)
                {
                    // The sign of the difference orders the files newest first: a newer f2 gives a
                    // positive k, which places f2 before f1.
                    long k = f2.lastModified() - f1.lastModified();
                    if(k > 0){
                        return 1;
                    }else if(k == 0){
                        return 0;
                    }else{
                        return -1;
                    }
                }

            });

            // A negative N throws here and is caught below, so the method returns null.
            files = Arrays.copyOfRange(files,0,N);
        } catch (Exception e) {
            AppLogger.f("couldnt list files " + e.getMessage(), 1, true);
            return null;
        }
    	return files;
    }

    /**
     * Builds one line per item. Any failure while reading the user, such as nobody being logged
     * in, gives a logged-out line instead of an exception.
     */
    public String getAppDetails() {

		String issueDesc = "\n";

		try {
			User user = getCurrentUser();
			issueDesc += "User name: " + user.getName() + "\n";
			issueDesc += "Email: " + user.getEmail() + "\n";
		} catch (Exception e) {
			issueDesc += "The user is logged out" + "\n";
		}

		issueDesc += "Mobile device: " + getMobileDeviceDetailsString() + "\n";
		issueDesc += "App version: " + getSwVersionName() + "\n";
    	return issueDesc;
    }

    /**
     * A null array logs nothing, and null entries such as the padding from
     * listNLastFilesInDirectory are skipped.
     */
    public void addfilesListToLog(File[] files, String dir) {

    	if (files != null) {
		 	StringBuilder sb = new StringBuilder();
		 	sb.append(dir + " \n");
	        for(File f : files) {
	        	if (f != null) {
	        		sb.append(f.getName()).append('\n');
	        	}
	        }
	        AppLogger.f(sb.toString(), 1, false);
    	}

    }

    /**
     * Returns quietly when no user comes back. Any exception, including one from getRecordsDir,
     * becomes a single log line.
     */
    public void addLastNFilesToLogFile() {

		try {
	        User user = getCurrentUser();

	        if (user == null) return;

	        File dir = getRecordsDir();
	        File[] files = listNLastFilesInDirectory(dir,LOG_LAST_FILES_COUNT);

	        addfilesListToLog(files, "Last files:");
	        
	        File attachmentsDir = AttachmentsManager.getAttachmentsDir();
	        
	        File[] attachmentsFiles = listNLastFilesInDirectory(attachmentsDir,LOG_LAST_FILES_COUNT);
	        
	        addfilesListToLog(attachmentsFiles, "Last attachments files:");
		} catch (Exception e) {
			AppLogger.f("Couldnt write the last N files to the log file", 1, true);
		}
	}


	/**
	 * Logs recent files, free storage, web view details and time settings, then logs the issue
	 * text. The returned text holds only the app details, time and description, not those extras.
	 * logWebviewDetails needs a view.
	 */
	public String addDetailsToLogFile(String issueDescription, String issueTime) {
		String issueDesc = getAppDetails();

        if(issueTime != null) {
			issueDesc += "\nIssue occurred at: " + issueTime + "\n";
		}

		if(issueDescription != null) {
			issueDesc += "\nIssue description: " + "\n" + issueDescription + "\n";
		}

		addLastNFilesToLogFile();
        logAvailalbeDiscSpace();
        logWebviewDetails();
        logTimeSettings();

		AppLogger.f("Issue Report", 1, false);
		AppLogger.f(issueDesc, 1, false);

    	return issueDesc;
    }

    /**
     * Logs the whole megabytes reported by getAvailableStorage.
     */
    public void logAvailalbeDiscSpace() {
    	String message = "available storage: "+ getAvailableStorage() + " MB";
    	AppLogger.f(message, 1, false);
    }

    public void logWebviewDetails() {
    	view.logWebViewDetails();
    }
    
    public void logTimeSettings() {
    	TimeZone tz = TimeZone.getDefault();
    	// Logs the short zone name (daylight form when daylight time is in effect now), the zone
    	// id and whether the clock is set automatically.
    	String msg = "Time settings - " + tz.getDisplayName(tz.inDaylightTime(new Date()),TimeZone.SHORT) + " " + tz.getID() + " - Auto set: " + isTimeAutomatic(appContext);
    	AppLogger.f(msg, 16, false);
    }
    
	/**
	 * The email path hands the log directory and issue text to AppLogger with the current
	 * activity. Otherwise the report goes out through IssueReportManager.
	 */
	public void sendLogFile(boolean sendViaEmail, String issueDescription, String issueTime) {
		String logsPath = ApplicationUtils.getApplicationSettings(appContext).getEcgFilesDirectoryPath();
		String issueDesc = addDetailsToLogFile(issueDescription, issueTime);
		if (sendViaEmail) {
			AppLogger.sendLogFile(getActivity(), logsPath, issueDesc);
		} else {
			sendIssueReport();
		}
	}

	public void sendIssueReport() {
    	IssueReportManager.getInstance().report();
    }

	public void onJSError(String error) {
    	JSErrorManager.onError(error);
    }

	public void sendJSErrorIfExist() {
		JSErrorManager.sendReportIfExist();
    }

    public boolean isRemoteAccessActive() {
    	if (view != null) {
    		return view.isRemoteAccessActive();
    	}
    	return false;
    }

    public void onRemoteUserConnectionChanged(final boolean isConnected) {
    	if (view != null) {
    		view.onRemoteUserConnectionChanged(isConnected);
    	}
    }

    /**
     * Ignored while no view is set.
     */
    public void toggleRemoteAccess(boolean active) {
    	if (view != null) {
    		view.toggleRemoteAccess(active);
    	}

    }

    /**
     * Any failure while reading the settings counts as off.
     */
    public boolean isRemoteAccessSettingOn() {
    	boolean remoteAccessOn = false;
    	
		try {
			remoteAccessOn = getCurrentUserSettings().isRemoteAccessOn();
		} catch (Exception e) {
		}
    	
    	return remoteAccessOn;
    }

    /**
     * Remote access follows connectivity only when the user setting is on.
     */
    public void onInternetConnectionChanged(boolean isConnected) {
    	AppLogger.f("Internet connection changed: is connected = " + isConnected, 16, false);
    	if (view != null && isRemoteAccessSettingOn()) {
    		view.toggleRemoteAccess(isConnected);
    	}
    }

    /**
     * The account is told about the port only on connect, with electrode position fixed at 1. The
     * view is told on both connect and disconnect through view.post. If the account call throws,
     * the post is skipped and the error is logged with the port.
     */
    public void onRemoteAccessConnected(final boolean isConnected, String remoteIp, int port) {
    	try {
    		if (isConnected) {
        		int electrodesPosition = 1;
				notifyRemoteAccessPortCreated(remoteIp, port, electrodesPosition);
			}
    		
            view.post(new Runnable() {
        		@Override
        		public void run() {
        			view.notifyRemoteAccessPortCreated(isConnected);
        		}
        	});
		} catch (Exception e) {
			AppLogger.e("Error notiying on remote access port created with port number " + port);
		}
    }

    public void notifyRemoteAccessPortCreated(String remoteIp, int port, int electrodesPosition) throws BeeClientException {
    	accountManager.remoteAccessPortCreated(remoteIp, port, electrodesPosition);
    }
    
    public void remoteMonitorStart(String sessionToken) throws BeeClientException {
    	accountManager.remoteMonitorStart(sessionToken);    	
    }
    
    public void remoteMonitorStop() throws BeeClientException {
    	accountManager.remoteMonitorStop();
    }

    /**
     * mailText is a format string. Its first %s receives an anchor tag followed by the raw link in
     * parentheses, and Html.fromHtml turns the result into styled text. An attachment travels as a
     * file URI in EXTRA_STREAM. The chooser starts on the stored activity.
     */
    public void shareLink(String subject, String mailText, String linkTitle, String link, File attachment) {        
        String linkAsHtmlTag = "<a href='" + link + "'> " + linkTitle + " </a> (" + link + ")";
        String formatedEmailText = String.format(mailText, linkAsHtmlTag);
  		Intent emailIntent = new Intent(Intent.ACTION_SEND);
  		emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if(attachment != null) {
        	Uri uri = Uri.fromFile(attachment);
        	emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(formatedEmailText));
        activity.startActivity(Intent.createChooser(emailIntent, "Share link"));    

    }

    /**
     * URLEncoder uses form encoding, which turns spaces into '+'; these are then replaced with
     * %20, so "Ann Lee" becomes "Ann%20Lee". Electrode position is fixed at 1.
     */
    public String getRemoteAccessLink() throws BeeClientException, UnsupportedEncodingException {
		User user = getCurrentUser();
		String patientName = URLEncoder.encode(user.getName(), "UTF-8").replaceAll("\\+", "%20");
    	int electrodesPosition = 1;
    	return view.getRemoteAccessLink(patientName, electrodesPosition);
    }


    /**
     * Looks up the stored study and builds the portal URL from its portal hash id, not from the
     * local study hash.
     */
    public String getStudyLink(String studyHashId) {
		Study study = accountManager.getStudy(studyHashId);
		String studyBeeHashId = study.getStudyBeeHashId();
    	return "https://portal.example/en/account/study?hash_id=" + studyBeeHashId;    	
    }

    public String getRemoteMonitorLink(String link) { 
    	  return "https://portal.example/live/"+link;    	
    }



    
    /**
     * Returns null when the settings cannot be read.
     */
    public String getRemoteAccessServer() {
    	String remoteAccessServer;
		try {
			remoteAccessServer = getCurrentUserSettings().getRemoteAccessServer();
		} catch (Exception e) {
			remoteAccessServer = null;
		}
    	return remoteAccessServer;
    }

    
    /**
     * Multiplies block size by available blocks and divides by 1024*1024 in long arithmetic, so
     * the result is whole megabytes. For example, 4096-byte blocks times 262144 blocks is
     * 1073741824 bytes, which gives 1024.0.
     */
    public float getAvailableStorage()
    {
    	AppLogger.f("getAvailableStorage java", 1, false);
    	StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long availalbeBlocks = stat.getAvailableBlocks();
        return (blockSize*availalbeBlocks) / (1024 * 1024);
    }

    public void hideKeyboard() {
		view.hideKeyboard(appContext);
    }

	public void shareRemoteMonitor(String subject, String textHtml, String textLink, String link) {
		String remoteMonitorLink = getRemoteMonitorLink(link);
		shareLink(subject, textHtml, textLink, remoteMonitorLink, null);
	}

	/**
	 * Strips the fixed data-URL prefix, decodes the rest with commons-codec Base64 and writes it
	 * to ECGScreenshot.png in the ECG files directory, replacing any earlier screenshot. Decode
	 * and write errors are dropped. If the study link cannot be built, the link title is blanked
	 * and an empty link is shared.
	 */
	public void shareStudy(String subject, String textHtml, String textLink, String studyHashId, String imageBase64String) {
		File imgFile = null;
		if(imageBase64String != null) {
	    	try {
				String pureBase64Encoded = imageBase64String.substring("data:image/png;base64,".length());
				byte[] pureBase64EncodedBytes = pureBase64Encoded.getBytes();
				byte[] pureBase64EncodedBytesDecoded = Base64.decodeBase64(pureBase64EncodedBytes);
				imgFile = new File(ApplicationUtils.getApplicationSettings(appContext).getEcgFilesDirectoryPath(), "ECGScreenshot.png");  
				imgFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(imgFile);
				fos.write(pureBase64EncodedBytesDecoded);        
				fos.flush();
				fos.close();
			} catch (Exception e) {
			}
		}
		
		String studyLink = "";
		try {		    
			studyLink = getStudyLink(studyHashId);
		} catch (Exception e) {
			textLink = "";
		}
		shareLink(subject, textHtml, textLink, studyLink, imgFile);		
		
	}

	public String getAndroidId(){
		return android.provider.Settings.Secure.getString(appContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}

	/**
	 * Uses the same manufacturer, model and release fields that checkForAppUpdates sends.
	 */
	public String getMobileDeviceDetailsString()
	{
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		String version = android.os.Build.VERSION.RELEASE;
		return manufacturer + " " + model + " " + version;
	}

	/**
	 * A missing AUTO_TIME setting reads as 0, meaning the clock is not set automatically.
	 */
	public static boolean isTimeAutomatic(Context c) {
	   return Settings.System.getInt(c.getContentResolver(), Settings.System.AUTO_TIME, 0) == 1;
	}

	/**
	 * Errors are logged and not rethrown.
	 */
	public void installApp(String app) {
		AppLogger.f("Install App", 1, false);
		AppInstall ai = new AppInstall();
		try {
			ai.installApp(getAppContext(), getActivity(), Uri.fromFile(new File(app)));
		} catch (Exception e) {
			
			AppLogger.f("installApp error " + e.getMessage(), 1, true);
		}
	}

	
	private String pendingAppInstallationFile = null;
	
	public void onVersionUpdateProgressChanged(int progress) {
		view.notifyOnVersionUpdateProgressChanged(progress);
	}

	public void onVersionDownloadError() {
		view.notifyOnVersionDonwloadError();
	}

	public void onFwUpdateError() {
		view.notifyOnFwUpdateError();
	}

	public boolean isQrsBeepMuted() {
		return getDataManager(appContext).isQrsBeepsMuted();
	}

	public void setQrsBeepsMuted(boolean muted) {
		AppLogger.f("Set QRS beeps mute " + muted, 1, false);
		getDataManager(appContext).setQrsBeepsMuted(muted);
	}


	/**
	 * True only while an update object exists and reports that it is running.
	 */
	public boolean isFwOnUpdate() {
		return deviceUpdate != null && deviceUpdate.isOnUpdate();
	}

	/**
	 * Ixratec devices are switched to upload mode before FwUpdate starts. Other devices go
	 * straight to the update. Any failure, or having no device, is reported to the view as an
	 * update error.
	 */
	public void updateFW(String FWPath) {
		try {
			CurrentDevice curDev = deviceManager.getCurrentDevice();
			if (curDev != null) {
				if(curDev.isIxratecProduct()) {
					CommunicationAPI api = deviceManager.getCommunicationAPI();

					AppLogger.f("set upload mode", 1, false);
					api.setUploadMode();
					AppLogger.f("set upload mode done", 1, false);

				}
				deviceUpdate = new FwUpdate();
				deviceUpdate.execute(FWPath);
			} else {
				AppLogger.f("Device not connected", 1, true);
				onFwUpdateError();
			}
		} catch (Exception e) {
			AppLogger.f("Exception on FW update " + e, 1, true);
			onFwUpdateError();
		}
	}

	/**
	 * The field is cleared before the view is notified, so isFwOnUpdate is already false when the
	 * view reacts.
	 */
	public void onUpdateFwFinished() {
		deviceUpdate = null;
		view.onUpdateFwFinished();
	}

	public void fetchSyncDataIfNeeded() throws BeeServiceException, BeeClientException {
		accountManager.fetchSyncDataIfNeeded();
	}
	
	public boolean applySyncDataIfNeeded() throws BeeServiceException, BeeClientException {
		return accountManager.applySyncDataIfNeeded();
	}

	/**
	 * Posts the call to the view's message queue so that callers on worker threads do not touch
	 * the view directly.
	 */
	public void notifyOnRecordedSamplesLimit() {
        view.post(new Runnable() {
    		@Override
    		public void run() {
    			view.notifyOnRecordedSamplesLimit();
    		}
    	});
	}

	public void notifyOnSufficientRecordedSamples() {
        view.post(new Runnable() {
    		@Override
    		public void run() {
    			view.notifyOnSufficientRecordedSamples();
    		}
    	});
	}

	/**
	 * Requests both storage permissions at once, with request code 111, when either one is
	 * missing. The answer arrives through the activity's permission callback.
	 */
	public void askReadWritePermissionsIfNeeded() {
		if (!Utils.hasPermissions(getActivity(), WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)) {
			AppLogger.f("ASK FOR STORAGE PERMISSIONS!!!", 1, false);
	        getActivity().requestPermissions(new String[] {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, 111);
		} else {
			AppLogger.f("WE HAVE STORAGE PERMISSIONS", 1, false);
		}
	}

	/**
	 * Fails early when there is no network. After login, the patients are listed, given their
	 * latest study by setPatientMetadata and saved. Remote access is then switched on if the user
	 * setting asks for it.
	 */
	public User login(String email, String password) throws BeeClientException, NoInternetConnectionException {
		assertInternetConnection(IxratecErrorCode.NO_INTERNET_CONNECTION.getErrorMessage());
		accountManager.login(email, password);
		List<User> patients = setPatientMetadata();
		accountManager.saveUsers(patients);

		if (isRemoteAccessSettingOn()) {
			toggleRemoteAccess(true);
		}

		return getCurrentUser();
	}



	public void syncCurrentUser() throws BeeClientException, BeeServiceException 
	{
		accountManager.syncCurrentUser(null);
	}

	public void setLocale(String locale) throws BeeClientException {
		accountManager.setLocale(locale);
	}

	public User getCurrentUser() throws BeeClientException {
		User user = accountManager.getCurrentUser();
		// Copy of the current user that also carries the current user settings
		UserWithSettings userWithSettings = new UserWithSettings();
		ReflectionUtils.copyValues(user, userWithSettings, User.class);
		userWithSettings.setUserSettings(accountManager.getCurrentUserSettings());
		return userWithSettings;
	}

	/**
	 * Adds a settings field to User so callers get the user and its settings in one object. Only
	 * getCurrentUser creates it.
	 */
	private class UserWithSettings extends User {
		private UserSettings userSettings;

		public UserSettings getUserSettings() {
			return userSettings;
		}

		public void setUserSettings(UserSettings settings) {
			this.userSettings = settings;
		}

	}

	public File getRecordsDir() throws BeeClientException {
		return accountManager.getRecordsDirectory();
	}

	public void logout() throws  BeeClientException {
		accountManager.logout();
		if (isRemoteAccessActive()) {
			toggleRemoteAccess(false);
		}
	}


	public int getNotAnonymusPatientsNumber(String searchText) throws BeeClientException {
		return accountManager.getNotAnonymusPatientsNumber(searchText);
	}

	public List<User> listLocalPatients(String patientId) throws BeeClientException {
		return accountManager.listPatients(patientId);
	}
	
	public List<User> listNotAnonymousPatients(int pageNumber,int pageSize, String searchText) throws BeeClientException {
		return accountManager.listNotAnonymousPatients(pageNumber, pageSize, searchText);
	}
	
	/**
	 * For each patient, scans account studies and local sessions together and picks the study with
	 * the latest begin time whose patient hash matches. That time and study hash are stored on the
	 * patient. Studies with no patient hash or no begin time are skipped, and on equal times the
	 * first found is kept. Patients with no match are left as they were. Cost is patients times
	 * studies.
	 */
	private List<User> setPatientMetadata() throws BeeClientException {

		List<User> users = accountManager.listPatients(null);

		List<Study> studies = accountManager.listStudies();

		List<Study> localStudies = listLocalSessions(false,false);
		
		studies.addAll(localStudies);

		for (User user : users) {
			Date maxDate = null;
			Study maxRecord = null;
			for (Study record : studies) {
				if(record.getPatientHashId() == null || !record.getPatientHashId().equals(user.getHashId())) {
					continue;
				}
				Date recordTime = record.getBeginTime();
				// The first dated study seeds maxDate. The after() check that follows compares it
				// with itself, which is false, so the seed is not counted twice.
				if(maxDate == null && recordTime != null) {
					maxDate = record.getBeginTime();
					maxRecord = record;
				}

				if (recordTime != null && recordTime.after(maxDate)) {
					maxDate = recordTime;
					maxRecord = record;
				}
			}
			if(maxRecord != null) {
				user.setLastCreatedRecordTime(maxDate);
				user.setLastCreatedRecordHashId(maxRecord.getStudyHashId());

			}
		}

		return users;
	}

	public void savePatient(User patient) throws S3ManagerException, BeeClientException {
		accountManager.setUserType(patient);
		
		accountManager.saveUser(patient, false);

	}
	
	public void deletePatientFromList(String patientId) {
		accountManager.deleteUser(patientId);
	}
	

	public void setUserRecordsDirectory(File userRecordsDir) throws BeeClientException {
		accountManager.setRecordsDirectory(userRecordsDir);
	}

	public File getUserRecordsDirectory() throws BeeClientException {
		return accountManager.getRecordsDirectory();
	}

	public void assertInternetConnection(String errorMessage) throws NoInternetConnectionException {
		if (!Utils.isNetworkAvailable(appContext)) {
			throw new NoInternetConnectionException(errorMessage);
		}
	}

	public String getDeviceInfo(String devId, String devClass, String devFW, String devNum) throws BeeClientException {
		return accountManager.getDeviceInfo(devId, devClass, devFW, devNum);
	}

	public void notifyDeviceStatus(String devId, String devClass, int devStatus) throws BeeClientException {
		accountManager.notifyDeviceStatus(devId, devClass, devStatus);
	}

	public Storage getStorageValue(String key) {
		return accountManager.getStorageValue(key);
	}

	public void saveStorageValue(Storage val) {
		accountManager.saveStorageValue(val);
	}

	public void deleteStorageValue(String key) {
		accountManager.deleteStorageValue(key);
	}

	public String checkForAppUpdates() throws BeeClientException, BeeServiceException {
		String swVersion = getSwVersionName();
		String device = android.os.Build.MANUFACTURER + " " +
				android.os.Build.MODEL;
		String androidVersion = android.os.Build.VERSION.RELEASE;

		return accountManager.CheckForAppUpdates(swVersion, device, androidVersion);
	}

	/**
	 * Decodes the same way as shareStudy but writes print.png, the file that print reads. Errors,
	 * such as input shorter than the prefix, are dropped without notice.
	 */
	public void saveImage(String b64Encoded) {
		try {
			String pureBase64Encoded = b64Encoded.substring("data:image/png;base64,".length());
			byte[] pureBase64EncodedBytes = pureBase64Encoded.getBytes();
			byte[] pureBase64EncodedBytesDecoded = Base64.decodeBase64(pureBase64EncodedBytes);
			File imgFile = new File(ApplicationUtils.getApplicationSettings(appContext).getEcgFilesDirectoryPath(), "print.png");
			imgFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(imgFile);
			fos.write(pureBase64EncodedBytesDecoded);
			fos.flush();
			fos.close();
		} catch (Exception e) {

		}
	}

	public void discovery(Activity activity) throws BlueToothNotSupportedException {
		DeviceManager.scan(activity);
	}

	public void stopDiscovering(Activity activity) throws BlueToothNotSupportedException {
		DeviceManager.stopScanning(activity);
	}


	public List<Device> listPairedDevices(Activity activity) throws BlueToothNotSupportedException {
		return DeviceManager.getPairedDevices(activity);
	}


	public Set<Device> listDiscoveredDevices() {
		return DeviceManager.getNewDevices();
	}


	public CurrentDevice getCurrentDevice() {
		return deviceManager.getCurrentDevice();
	}

	public void createBTConnection(Device device, Activity activity) throws IOException,
	BlueToothNotSupportedException, TorvebexDeviceException {
		deviceManager.createBTConnection(device, activity);
	}

	/**
	 * Returns the device record that deviceManager holds after connecting.
	 */
	public CurrentDevice connectDevice(Device device, Activity activity) throws TorvebexDeviceException, IOException, BlueToothNotSupportedException {
		deviceManager.connectDevice(device, activity);
		return deviceManager.getCurrentDevice();
	}

	public boolean isBlueToothEnabled() throws BlueToothNotSupportedException {
		return DeviceManager.isBluetoothEnabled();
	}

	public boolean isDiscovering(Activity activity) throws BlueToothNotSupportedException {
		return DeviceManager.isDiscovering(activity);
	}

	public void disconnectCurrentDevice(boolean disconnectCurrentByUser) throws IOException {
		AppLogger.f("disconnectCurrentDevice from controller", 1, false);
		deviceManager.disconnectCurrentDevice(disconnectCurrentByUser);
	}

	public void reconnectCurrentDevice(Activity activity) throws TorvebexDeviceException, IOException, BlueToothNotSupportedException {
		deviceManager.reconnectDevice(activity);
	}

	/**
	 * Never returns null. Any failure or null reading gives a default EcgParameters, which
	 * getOscParameters relies on.
	 */
	public EcgParameters getEcgParameters() {
		EcgParameters ecgParameters = null;
		try {
			ecgParameters = deviceManager.getEcgParameters(false);
		} catch (Exception e) {

		}
		if(ecgParameters == null) {
			ecgParameters = new EcgParameters();
		}
		return ecgParameters;
	}

	public int getElectrodesPosition() throws IOException, DeviceNotConnectedException {
		return deviceManager.getElectrodesPosition();
	}

	/**
	 * Packs the name and number into a 48-byte block: name from offset 0, number from offset 24,
	 * with zero bytes after each. For example, "Bee01" and "42" fill bytes 0-4 and 24-25. A field
	 * over 24 characters throws before any device call; a rejected block throws afterwards.
	 */
	public void setDeviceNameNumber(String name, String num) throws  IOException, TorvebexDeviceException {

		if(name.length() > 24) {
			AppLogger.f("setDeviceNameNumber: Device name is too long", 1, true);
			throw new TorvebexDeviceException("Device name is too long");
		}
		if(num.length() > 24) {
			AppLogger.f("setDeviceNameNumber: Device number is too long", 1, true);
			throw new TorvebexDeviceException("Device number is too long");
		}

		byte[] raw = new byte[48];
		System.arraycopy(name.getBytes(), 0, raw, 0, name.length());
		System.arraycopy(num.getBytes(), 0, raw, 24, num.length());

		if(!deviceManager.setDeviceNameClass(raw)) {
			AppLogger.f("setDeviceNameNumber: Device name class was not set", 1, true);
			throw new TorvebexDeviceException("Device name class was not set");
		}
	}

	/**
	 * Writes the value, then reads the parameters back with true. Returns true only if the device
	 * accepted the write and now reports the same AC filter mode.
	 */
	public boolean setAcFilterValue(short val) throws IOException, DeviceNotConnectedException {


		CommunicationAPI api = deviceManager.getCommunicationAPI();
		final boolean res = api.setAcFilterValue(val);
		boolean ret = false;
		if(res) {
			EcgParameters ecgParameters = deviceManager.getEcgParameters(true);
			ret = ecgParameters.getAcFilterMode() == val;
			if(!ret) {
				AppLogger.f("setAcFilterValue:: AC filter value was not set correctly", 1, true);
			}
		} else {
			AppLogger.f("setAcFilterValue:: deviceManager.setAcFilterValue returned failure", 1, true);
		}
		return ret;
	}

	public void stopUsbMonitoring() {
		deviceManager.stopMonitor();
	}

	public int getLocalSessionsNumber() {
		return IxratecFormat.getStudiesNumber();
	}
	
	/**
	 * Lists studies in the records directory through the data manager. When uploaded is set, the
	 * helper marks those also known to the account store.
	 */
	public List<Study> listLocalSessions(boolean uploaded, boolean useOnlyTempFiles) throws BeeClientException {
		File recordsDir = getRecordsDir();
		List<Study> localStudies = getDataManager(appContext).listLocalStudies(recordsDir, useOnlyTempFiles);
		return listLocalSessionsAux(localStudies, uploaded);
	}
	
	public List<Study> listLocalSessions(boolean uploaded, boolean useOnlyTempFiles, int pageNumber, int pageSize) throws BeeClientException {
		File recordsDir = getRecordsDir();
		List<Study> localStudies = getDataManager(appContext).listLocalStudies(recordsDir, useOnlyTempFiles, pageNumber, pageSize); 
		return listLocalSessionsAux(localStudies, uploaded);
	}

	/**
	 * With uploaded false the list comes back unchanged. Otherwise a single IN query over
	 * study_hash_id fetches the matching account studies. The uploaded bit is then ORed into each
	 * local study whose hash is in that set, keeping its other status bits. The list is changed in
	 * place.
	 */
	private List<Study> listLocalSessionsAux(List<Study> localStudies, boolean uploaded) throws BeeClientException {
		if (uploaded ) {
			List<String> filterValues = new ArrayList<String>(localStudies.size());
			for (Study study : localStudies) {
				filterValues.add(study.getStudyHashId());
			}
			String searchCreiteria = DBHelper.buildInListCriteria("study_hash_id", filterValues);
			List<Study> remoteStudies = accountManager.listStudies(searchCreiteria);
			Set<String> sessionsSet = new HashSet<String>(remoteStudies.size()); 
			for (Study remoteStudy : remoteStudies) {
				String studyHashid = remoteStudy.getStudyHashId();
				sessionsSet.add(studyHashid);
			}
			for (Study localStudy : localStudies) {
				String studyHashId = localStudy.getStudyHashId();
				if (sessionsSet.contains(studyHashId)) {
					int status = localStudy.getStatus();
					// flag the study as present on the server
					status |= Study.STUDY_UPLOADED_STATUS_CODE;
					localStudy.setStatus(status);
				}
			}
		}
		return localStudies;
	}
	
	public List<SessionPatient> listLocalSessionsWithPrivateData(boolean uploaded, boolean listOnlyTemp) throws BeeClientException {
		List<Study> localStudies = listLocalSessions(uploaded, listOnlyTemp);
		return listLocalSessionsWithPrivateDataAux(localStudies);
	}

	public List<SessionPatient> listLocalSessionsWithPrivateData(boolean uploaded, boolean listOnlyTemp, int pageNumber, int pageSize) throws BeeClientException {
		List<Study> localStudies = listLocalSessions(uploaded, listOnlyTemp, pageNumber, pageSize);
		return listLocalSessionsWithPrivateDataAux(localStudies);
	}
	
	
	
	/**
	 * Loads the patients of all listed sessions with a single IN query on hash_id. Patient and
	 * animal accounts add themselves, because their sessions belong to them.
	 */
	private List<SessionPatient> listLocalSessionsWithPrivateDataAux(List<Study> localStudies) throws BeeClientException {
		List<String> patientIds = new ArrayList<String>(localStudies.size());
		for (Study study : localStudies) {
			patientIds.add(study.getPatientHashId());
		}
		String searchCreiteria = DBHelper.buildInListCriteria("hash_id", patientIds);
		List<User> patients = accountManager.listPatients(null, searchCreiteria, "", 0, 0);
		
		//Patient and animal accounts are their own patient
		if ("patient".equals(accountManager.getCurrentUser().getUserType()) || "animal".equals(accountManager.getCurrentUser().getUserType())) {
			patients.add(accountManager.getCurrentUser());
		} 
		
		return connectPatientsToSessions(localStudies, patients,appContext,getDataManager(appContext));
	}

	/**
	 * Pairs each session with its patient by hash id, and a later duplicate hash in patients
	 * replaces an earlier one. When no patient is found, an anonymous patient is saved, reusing
	 * the session's patient hash if it has one. A session with no patient hash also gets patient
	 * info written and takes the new patient's hash. If saving throws, the error is logged and the
	 * session is paired with null.
	 */
	private List<SessionPatient> connectPatientsToSessions(List<Study> sessions, List<User> patients,Context context,EcgDataManager dataManager) {
		Map<String, User> patientsMap = new HashMap<String, User>(patients.size());
		for (User user : patients) {
			patientsMap.put(user.getHashId(), user);
		}

		List<SessionPatient> result = new ArrayList<SessionPatient>(sessions.size());
		for (Study study : sessions) {
			String patientHashId = study.getPatientHashId();
			User patient = patientsMap.get(patientHashId);
			if(patient == null) {
				try {
					//Session doesnt have a patient, so an anonymous one is created and saved
					User anonymousPatient = new User();
					if(study.getPatientHashId() != null) {
						anonymousPatient.setHashId(study.getPatientHashId());
					}
					accountManager.setUserType(anonymousPatient);

					patient = getInstance(context).accountManager.saveUser(anonymousPatient,true);

					String unitSystem = accountManager.getCurrentUser().getUnitSystem();
					if(study.getPatientHashId() == null) {
						dataManager.writePatientInfo(patient, "", unitSystem, study.getStudyHashId());
						study.setPatientHashId(patient.getHashId());
					}
				} catch (Exception e) {
					AppLogger.e("Error on adding anonymous patient", e);
				}

			}
			result.add(new SessionPatient(study, patient));
		}
		return result;
	}
	
	/**
	 * Resolves the patient before writing, so an unknown id throws PatientNotFoundException and
	 * nothing is written.
	 */
	public void setPatientToSession(String recId, String questionnaires, String patientId) throws IOException, PatientNotFoundException, RecordNotFoundException, BeeClientException {
		User patient = accountManager.getUser(patientId);
		String unitSystem = accountManager.getCurrentUser().getUnitSystem();
		if (patient == null) {
			throw new PatientNotFoundException("Patient " + patientId + " not found.");
		}
		getDataManager(appContext).writePatientInfo(patient, questionnaires, unitSystem, recId);
	}

	/**
	 * Runs on a new thread and returns at once. The local study gets the server's portal hash and
	 * the current user's portal hash as doctor, then is pushed to the server. A missing server
	 * study is only logged, and errors are logged with the id.
	 */
	public void updateRemoteStudy(final String studyHashId) {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				try {
					AppLogger.f("updateRemoteStudy start", 1, false);
					EcgFilesCase fc = findLocalStudy(studyHashId);
					Study localStudy = EntitiesConverter.toStudy(fc);
					Study remoteStudy = accountManager.getRemoteStudy(studyHashId);
					if (remoteStudy != null) {
						localStudy.setStudyBeeHashId(remoteStudy.getStudyBeeHashId());
						localStudy.setDoctorBeeHashId(getCurrentUser().getBeeHashId());
						accountManager.updateRemoteStudy(localStudy);
					} else {
						AppLogger.f("remote study does not exist", 1, false);
					}
				} catch (Exception e) {
					AppLogger.f("Update remote study error recId: " + studyHashId + " " + e.getMessage(), 1, true);
				}
				AppLogger.f("updateRemoteStudy done", 1, false);
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * Runs on a new thread. Copies the server's portal hash and checksum onto the first local
	 * match and saves it through updatePatient. A missing local or server record is only logged.
	 */
	public void updateRemoteUser(final User user) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					AppLogger.f("updateRemoteUser start", 1, false);
					List<User> localPatients = accountManager.listPatients(user.getHashId());
					if (!localPatients.isEmpty()) {
						User localUser = localPatients.get(0);
						User remotePatient = accountManager.getRemotePatient(localUser.getHashId());
						if (remotePatient != null) {
							localUser.setBeeHashId(remotePatient.getBeeHashId());
							localUser.setChecksum(remotePatient.getChecksum());
							accountManager.updatePatient(localUser);
						} else {
							AppLogger.f("remote user does not exist", 1, false);
						}
					} else {
						AppLogger.f("local user does not exist", 1, true);
					}
					
					AppLogger.f("updateRemoteUser done", 1, false);
				} catch (Exception e) {
					AppLogger.f("Update remote user error userId: " + user.getHashId() + " " + e.getMessage(), 1, true);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	
	/**
	 * Only the LOCAL_SESSION bit acts, so REMOTE_SESSION alone returns false. Because of the &&,
	 * attachments are kept when deleting the study files fails, and true means both deletions
	 * succeeded.
	 */
	public boolean deleteSession(String recId, int sessionLocation) throws IOException, BeeClientException {
		File recordsDir = accountManager.getRecordsDirectory();
		boolean res = false;
		if ((sessionLocation & LOCAL_SESSION) == LOCAL_SESSION) {
			res = getDataManager(appContext).deleteLocalStudy(recId, recordsDir)
					&& AttachmentsManager.deleteAttachments(recId);
		}
		
		//We never delete files from the server!
        return res;
	}

	/**
	 * Synchronized on the controller, so concurrent progress queries run one at a time.
	 */
	public synchronized ProgressMonitor getTransferProgress(String recId) {
		return accountManager.getStudyTransferProgress(recId);
	}

	/**
	 * The upload runs asynchronously. Poll the returned monitor, or call getTransferProgress with
	 * the same id.
	 */
	public ProgressMonitor uploadSession(String recId) throws BeeClientException, IOException {
		AppLogger.f("findLocalStudy " + recId, 1, false);
		EcgFilesCase fc = findLocalStudy(recId);
		AppLogger.f("findLocalStudy " + recId + " done", 1, false);
		return accountManager.uploadStudyAsync(fc);
	}

	public EcgFilesCase findLocalStudy(String recId) throws BeeClientException, IOException {
		return getDataManager(appContext).findLocalFileCase(recId, getUserRecordsDirectory());
	}


	/**
	 * Remembered so that getLinkToShare can add the viewer's position and filter flags to a shared
	 * link.
	 */
	private ReadSignalRequest lastSignalRequest;

	public String getSignalJsonData(ReadSignalRequest srqst, ReadSignalRequest previewRequest)
			throws IOException, RecordNotFoundException, BeeClientException {
		lastSignalRequest = srqst;
		return getDataManager(appContext).readSignalData(srqst, previewRequest);
	}

	public String getMetadata(String recId) throws IOException, RecordNotFoundException, BeeClientException {
		return getDataManager(appContext).readMetaData(recId);
	}

	/**
	 * Throws when no local files exist. The result is the OR of the stored study status, if there
	 * is one, and the status computed from the files, so a bit set by either source is set in the
	 * result.
	 */
	public int getStudyStatusCode(String recId)  throws BeeClientException, IOException, RecordNotFoundException {
		EcgFilesCase fs = getDataManager(appContext).findLocalFileCase(recId, getRecordsDir());
		if (fs == null) {
			throw new RecordNotFoundException("Record " + recId + " not found");
		}
		Study study = accountManager.getStudy(recId);
		int statusCode = 0;
		if (study != null) {
			statusCode |= study.getStatus();
		}
		statusCode |= getDataManager(appContext).calcStatusCode(fs);
		return statusCode;
	}

	/**
	 * Writes the report request into the record info file. For HOLTER_BIN records the same change
	 * is also made to the copy in the toUpload subfolder beside it, which is read with a null
	 * context and written back.
	 */
	public void requestReportForStudy(String recId, String type) throws IOException, BeeClientException {
		EcgFilesCase fc = findLocalStudy(recId);
		IxratecFiles record = fc.getIxratecFiles();
		RecordInfoEntity ri = record.getRecordInfo();
		ri.setReportRequest(type);
		File riFile = record.getRecordInfoFile();
		SQLiteUtils.writeRecordInfo(ri, riFile, appContext);
		RecordType rt = record.getType();
		//Particular case for Holter binary format
		if (rt == RecordType.HOLTER_BIN) {
			String uploadRiPath = riFile.getParent() + File.separatorChar + "toUpload" + File.separatorChar + riFile.getName();
			File uploadRiFile = new File(uploadRiPath);
			RecordInfoEntity uploadRi = SQLiteUtils.readRecordInfo(uploadRiFile, null);
			uploadRi.setReportRequest(type);
			SQLiteUtils.writeRecordInfo(uploadRi, uploadRiFile, appContext);
		}
	}

	public Study getStudy(String studyHashId) {
		return accountManager.getStudy(studyHashId);
	}

	public void uploadAttachment(String studyHashId, AttachmentItem attachmentInfo, File attachmentFile) throws BeeClientException, BeeServiceException, S3ManagerException {
		accountManager.uploadAttachment(studyHashId, attachmentInfo, attachmentFile);
	}
	
	/**
	 * The DUMP and SAW readers are built on first use and then reused; the dump reader reads a
	 * fixed file in the ECG files directory. NONE asks deviceManager each time. Switching modes
	 * does not discard a cached reader.
	 */
	public ECGReader getEcgReader() throws DeviceNotConnectedException {
		ECGReader res = null;
		switch (emulationMode) {
			case DUMP:
				if (dumpReader == null) {
					dumpReader = new DumpEcgReader(new File(ApplicationUtils.getApplicationSettings(appContext).getEcgFilesDirectoryPath(), DumpEcgReader.DUMP_FILE_NAME));
				}
				res = dumpReader;
				break;
			case SAW:
				if (sawReader == null) {
					sawReader = new SawGeneratorECGReader(4000, 4);
				}
				res = sawReader;
				break;
			case NONE:
				res = deviceManager.getEcgReader();
				break;
		}
		return res;
	}
	
	public void setEmulationMode(EmulationMode mode) {
		emulationMode = mode;
	}

	public EmulationMode getEmulationMode() {
		return emulationMode;
	}
	
	public boolean isMonitoringStarted() throws DeviceNotConnectedException {
		return getDataManager(appContext).isMonitoringStarted();
	}
	
	public int availableECGPoints() throws DeviceNotConnectedException {
		return getDataManager(appContext).availableECGPoints();
	}
	
	public String readNextJSON(ReadSignalRequest req) throws IOException, MonitoringNotStartedException, DeviceNotConnectedException {
		return getDataManager(appContext).readNextJSON(req);
	}
	
	public int readNext(int [][] buffer, int channelIdx, int maxSamples) throws DeviceNotConnectedException, MonitoringNotStartedException {
		return getDataManager(appContext).readNext(buffer, channelIdx, maxSamples);
	}
	
	public void startOsc(int electrodesPos) throws DeviceNotConnectedException {
		getDataManager(appContext).startOsc(electrodesPos);
	}

	public void stopOsc() throws IOException, MonitoringNotStartedException, DeviceNotConnectedException {
		getDataManager(appContext).stopOsc();
	}
	
	public int getOscChannelsNumber() throws DeviceNotConnectedException, MonitoringNotStartedException {
		return getDataManager(appContext).getOscChannelsNum();
	}

	public IxratecFiles startRecording(RecordingConfig rcrdCfg)
			throws IOException, MonitoringNotStartedException, DeviceNotConnectedException,
			RecordingAlreadyStartedException, BeeClientException {
		return getDataManager(appContext).startRecording(rcrdCfg);
	}

	public void stopRecording() throws IOException {
		getDataManager(appContext).stopRecording();
	}
	
	public boolean isRecording() {
		return getDataManager(appContext).isRecording();
	}

	/**
	 * Creates a patient with no details and returns its hash id.
	 */
	public String addAnonymousPatient() throws BeeClientException {
		User patient = accountManager.addPatient(null);
		return patient.getHashId();
	}

	/**
	 * All errors, including an unknown patient id, are swallowed.
	 */
	public void setPatientInfo(String patId, String questionnaires, RecordInfoEntity ri) {
		try {
			User patient = accountManager.getUser(patId);
			String unitSystem = accountManager.getCurrentUser().getUnitSystem();
			getDataManager(appContext).setPatientInfo(patient, unitSystem, questionnaires,ri);
		}
		catch (Exception e) {}
	}

	/**
	 * Errors are swallowed, so a failed lookup or save leaves the patient unchanged without
	 * notice.
	 */
	public void setPatientLastCreatedRecord(String patId,Date beginTime,String studyHashId) {
		try {
			User patient = accountManager.getUser(patId);
			patient.setLastCreatedRecordTime(beginTime);
			patient.setLastCreatedRecordHashId(studyHashId);
			accountManager.saveUser(patient,true);
		}
		catch (Exception e) {}
	}

	/**
	 * Patient and animal accounts always record under themselves. Otherwise the given patient is
	 * used, or a new anonymous one when the id is null or unknown. Patient info goes into the
	 * temporary record before saveRecordedFiles runs. The patient's latest-record fields are then
	 * updated from the returned study.
	 */
	public User saveRecordedFiles(String patId, String questionnaires) throws BeeClientException, IOException {

		User patient = null;

		//Patient and animal accounts are their own patient
		if ( "patient".equals(accountManager.getCurrentUser().getUserType()) || "animal".equals(accountManager.getCurrentUser().getUserType())) {
			patient = accountManager.getCurrentUser();
		} else {
			if(patId != null) {
				patient = accountManager.getUser(patId);
			}
			if (patient == null) {
				patient = accountManager.addPatient(null);
			}
		}

		String unitSystem = accountManager.getCurrentUser().getUnitSystem();
		Study recordInfo =  getDataManager(appContext).writePatientInfoToTempRecord(patient, unitSystem, questionnaires);

		getDataManager(appContext).saveRecordedFiles();

		setPatientLastCreatedRecord(patient.getHashId(),recordInfo.getBeginTime(),recordInfo.getStudyHashId());

		return patient;
	}

	public boolean removeRecordedFiles() throws BeeClientException {
		return getDataManager(appContext).removeRecordedFiles();
	}

	public Map<String, Object> getOscParameters() {
		EcgParameters ecgParameters = getEcgParameters();
		Map<String, Object> ecgParametersMap = new HashMap<String, Object>();
		ecgParametersMap.put("samplingRate", ecgParameters.getSamplingRateVal());
		ecgParametersMap.put("unitsPerMV", ecgParameters.getUnitsPerMv());
		return ecgParametersMap;
	}

	/**
	 * The view is told about the gap first, then the data manager records the skipped block and
	 * its sizes.
	 */
	public void handleMonitoringSkip(int blockNumber,int samplesPerBlock,int samplesPerChannel) {
		view.notifyOnMonitoringSkip();
		getDataManager(appContext).addBlockSkip(blockNumber, samplesPerBlock,samplesPerChannel);

	}

	public void beep(QrsType type) {
		getDataManager(appContext).beep(type);
	}

	public void beep(String type) {
		getDataManager(appContext).beep(type);
	}

	public void beep(BeepType type) {
		getDataManager(appContext).beep(type);
	}

	public void beepSound(String sound) {
		getDataManager(appContext).beepSound(sound);
	}

	public ECGHolterReader getHolterReader (Progress progress) throws DeviceNotConnectedException {
		return deviceManager.getHolterReader(progress);
	}

	public void dumpHolterRecord(File file,Progress progress) throws DeviceNotConnectedException {
		getDataManager(appContext).dumpRecord(file,progress);
	}
	
	public void dumpRecord(Progress progress) throws DeviceNotConnectedException, BeeClientException {
		getDataManager(appContext).dumpRecord(progress);
	}
	
	public void stopReadingRecord() throws DeviceNotConnectedException {
		deviceManager.stopHolterReader();
	}

	public boolean eraseInternalMemory() throws DeviceNotConnectedException, IOException {
		CommunicationAPI api = deviceManager.getCommunicationAPI();
		return api.eraseMemory();
	}

	public DeviceStatus getDeviceStatus() throws DeviceNotConnectedException, IOException {
		CommunicationAPI api = deviceManager.getCommunicationAPI();
		return api.getShortDeviceStatus();
	}

	/**
	 * Takes the first 20 bytes of the device's patient hash, hex-encodes them with bytesToSha1Hex
	 * and prefixes "Pat" to form the local id. A missing or shorter hash leaves the id empty.
	 * Returns the first matching local patient, or null.
	 */
	public User getPatientFromDevice() throws DeviceNotConnectedException, IOException, BeeClientException {
		CommunicationAPI api = deviceManager.getCommunicationAPI();
		String patId = "";
		byte[] patHash = api.getPatientHash();
		if (patHash != null && patHash.length >= 20) {
			byte[] deviceHash = new byte[20];
			System.arraycopy(patHash, 0, deviceHash, 0, deviceHash.length);

			String sha1Hex = IxratecIDCalculator.bytesToSha1Hex(deviceHash);
			patId = "Pat" + sha1Hex;
		}

		List<User> patients = accountManager.listPatients(patId);

		if (patients.isEmpty()) {
			return null;
		}
		
		return patients.get(0);
	}

	/**
	 * Converts the id to bytes with getBytesFromPatientId and throws if the device rejects them.
	 */
	public void setPatientOnDevice(String patId) throws DeviceNotConnectedException, IOException, TorvebexDeviceException {
		CommunicationAPI api = deviceManager.getCommunicationAPI();
		byte [] patientHash = IxratecIDCalculator.getBytesFromPatientId(patId);
		final boolean res = api.setPatientHash(patientHash);
		if (!res) {
			throw new TorvebexDeviceException("Patient ID was not set");
		}
	}

	public BeeTime getDeviceTime() throws DeviceNotConnectedException, IOException {
		CommunicationAPI api = deviceManager.getCommunicationAPI();
		return api.getBeeTime();
	}

	/**
	 * Steps run in this order: device clock, patient hash (a new anonymous patient when patId is
	 * blank), electrode position, monitoring time, then start unless the device is to start by
	 * itself. Duration is 48 hours, or delayInHours when waitForStoppage is set; true with 24 sets
	 * 24. Failing to set the clock or patient throws. Returns a fresh status read.
	 */
	public DeviceStatus startEcgRecording(String patId, int electrodesPos, boolean waitForAutoStart, boolean waitForStoppage, int delayInHours) throws IOException, TorvebexDeviceException, BeeClientException {
		CommunicationAPI api = deviceManager.getCommunicationAPI();
		boolean res = api.setBeeTime();
		if (!res) {
			throw new TorvebexDeviceException("Bee time was not set");
		}

		String patIdToSend = patId;
		if (StringUtils.isBlank(patId)) {
			User patient = accountManager.addPatient(null);
			patIdToSend = patient.getHashId();
		}

		byte [] patientHash = IxratecIDCalculator.getBytesFromPatientId(patIdToSend);
		res = api.setPatientHash(patientHash);
		if (!res) {
			throw new TorvebexDeviceException("Patient ID was not set");
		}

		api.setElectrodesPosition(electrodesPos);

		int holterDuration = 48;
		if (waitForStoppage) {
			holterDuration = delayInHours;
		}
		api.setMonitoringTime(holterDuration);

		if (!waitForAutoStart) {
			api.startEcgRecording();
		}
		return getDeviceStatus();
	}

	public DeviceStatus stopEcgRecording() throws DeviceNotConnectedException, IOException {
		CommunicationAPI api = deviceManager.getCommunicationAPI();
		api.stopEcgRecording();
		return getDeviceStatus();
	}

	public void readHolterRecord(Progress progress) throws DeviceNotConnectedException, BeeClientException {
		getDataManager(appContext).recordHolterStudy(progress);
	}
	
	/**
	 * The value is true when an unread record exists.
	 */
	public boolean isUnreadRecordExist() throws DeviceNotConnectedException, IOException {
		CommunicationAPI api = deviceManager.getCommunicationAPI();
		return api.isUnreadRecordExist();
	}

	/**
	 * The record id comes from the device name and number plus the record start time the device
	 * reports.
	 */
	private String getRecordHashFromDevice(DeviceInfo deviceInfo) throws DeviceNotConnectedException, IOException {
		RecordStatus recStatus = deviceManager.getCommunicationAPI().getRecordStatus();
		BeeTime startTime = recStatus.getBeeTime();
		return IxratecIDCalculator.calculateRecordId(deviceInfo.getDeviceName(), deviceInfo.getDeviceNumber(), startTime.getTime());
	}
	
	public String getHolterHashId(Progress progress) throws DeviceNotConnectedException {
		ECGHolterReader reader = getHolterReader(progress);
		return reader.getRecordHash();
	}
	
	/**
	 * Empty device memory returns true. Otherwise the record id computed from the device is looked
	 * up locally first, then in the account store, and true means either one has it.
	 */
	public boolean checkIfHolterStudyExist() throws DeviceNotConnectedException, IOException, BeeClientException {
		DeviceStatus status = getDeviceStatus();
		if (status.isMemoryEmpty()) {
			return true;
		}

		boolean isRemoteStudyExist = false;
		
		CurrentDevice dev = getCurrentDevice();
		String recId;

		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setDeviceName(dev.getDevName());
		deviceInfo.setDeviceNumber(dev.getDevNum());
		deviceInfo.setDeviceId(dev.getDevId());
		deviceInfo.setDeviceFwVersion(dev.getFwVersion());
		recId = getRecordHashFromDevice(deviceInfo);

		AppLogger.f("checkIfHolterStudyExist::check if holter exist id= " + recId, 1, false);

		EcgFilesCase localStudies = findLocalStudy(recId);

		if (localStudies != null) {
			AppLogger.f("checkIfHolterStudyExist::exist locally", 1, false);
			return true;
		}
		
		Study study = accountManager.getStudy(recId);
		
		isRemoteStudyExist = study != null;
		
		if (isRemoteStudyExist) {
		AppLogger.f("checkIfHolterStudyExist::exist on web", 1, false);
		} else {
			AppLogger.f("checkIfHolterStudyExist::could not find the study", 1, false);			
		}

		return isRemoteStudyExist;		
	}	

	public void startSoundStreaming(boolean echoShouldBeOn, boolean trasformSound) {
		getDataManager(appContext).startSoundStreaming(echoShouldBeOn, trasformSound);
	}
	
	public void stopSoundStreaming() {
		getDataManager(appContext).stopSoundStreaming();		
	}

	public void playSoundRecord(String recId) throws BeeClientException, IOException, RecordNotFoundException {
		File recordsDir = accountManager.getRecordsDirectory();
		getDataManager(appContext).playSoundRecord(recId, recordsDir);		
	}
	
	public void stopPlayingSoundRecord() {
		getDataManager(appContext).stopPlayingSoundRecord();
	}

	public void pausePlayingSoundRecord() {
		getDataManager(appContext).pausePlayingSoundRecord();
	}
	
	public void setMonoMode(boolean monoMode) throws TorvebexException, BeeClientException {
		getDataManager(appContext).setMonoMode(monoMode);
	}
	
	public void setAudioFiltersParameters(AudioFiltersParameters audioFiltersParameters) throws TorvebexException, BeeClientException {
		getDataManager(appContext).setAudioFiltersParameters(audioFiltersParameters);
	}

	/**
	 * Only the two volume levels reach the view, posted to its queue; nothing is sent while no
	 * view is set.
	 */
	public void onGotSoundStreaming(byte [] buffer, final double preFiltersVolume, final double postFiltersVolume) {
		if ( view != null ) {
			view.post(new Runnable() {

				@Override
				public void run() {
					view.notifyAudioVolume(preFiltersVolume, postFiltersVolume);
				}
			});
		}
	}
	
	public String getBeeStethoscopeDeviceName() {
		return "BeeST";
	}
	
	/**
	 * Creates a questionnaire-only study. It builds a record id from empty device fields and the
	 * current time, then writes a record info file and an empty .qst file in the records
	 * directory, replacing files with the same names. A missing patient id gets a new anonymous
	 * patient, whose info and latest record are set before the files are written.
	 */
	public IxratecFiles saveQuestionnaireAsStudy(String patId, String questionnaires) throws IOException, BeeClientException {
		String patIdToAdd = patId;

		if (patId == null || patId.isEmpty()) {
			patIdToAdd = addAnonymousPatient();
		}

		Date startTime = new Date();
		String recId = IxratecIDCalculator.calculateRecordId("", "", startTime);
		String recPrefix = IxratecIDCalculator.calculateRecordFilePrefix(recId, startTime);

		IxratecFiles files = new IxratecFiles();
		files.setPrefix(recPrefix);
		files.setSessionId(recId);
		RecordInfoEntity ri = new RecordInfoEntity();
		String riFileName = recPrefix + ".ri";
		int timeZoneOffset = DateUtils.getTimeZoneOffsetMinutes();
		User user = getCurrentUser();
		ri.setBeginTimeHash(startTime);
		ri.setBeginTimeVisible(startTime);
		ri.setTimeZoneOffset(timeZoneOffset);
		ri.setDeviceClass("");
		ri.setDeviceNumber("");
		ri.setDoctorHash(user.getHashId());
		// questionnaire-only study
		ri.setStudyType(RecordInfoEntity.STUDY_TYPE_QUESTIONNAIRE);
		ri.setUpdateTimeGMT(startTime);
		ri.setFilename(riFileName);

		if(patIdToAdd != null) {
			// Passing null to getInstance works here because the singleton already exists while
			// this instance runs.
			AppController.getInstance(null).setPatientInfo(patIdToAdd,questionnaires,ri);
			AppController.getInstance(null).setPatientLastCreatedRecord(patIdToAdd,startTime,recId);
		}

		File workDir = getRecordsDir();
		files.setRecordInfo(ri);
		File riFile = new File(workDir.getAbsolutePath() + File.separatorChar + riFileName);
		TorvebexFileUtils.deleteIfExists(riFile);
		files.setRecordInfoFile(riFile);
		files.getFiles().add(riFile);
		SQLiteUtils.writeRecordInfo(ri, riFile,appContext);

		String qstPath = workDir.getAbsolutePath() + File.separatorChar + recPrefix + ".qst";
		File qstFile = new File(qstPath);
		files.setQuestionnaireFile(qstFile);
		files.getFiles().add(qstFile);
		TorvebexFileUtils.deleteIfExists(qstFile);

		// Writing an empty string leaves a zero-length questionnaire file.
		FileWriter writer;
		writer = new FileWriter(files.getQuestionnaireFile());
		writer.write("");
		writer.close();

		return files;
	}
	
	public List<Device> getPrinters(Activity activity) throws BlueToothNotSupportedException  {
		return printManager.getDevices(activity);
	}
	
	public void connectPrinter(Device device, Activity activity) throws BlueToothNotSupportedException , IOException {
		printManager.connectPrinter(device, activity);
	}
	
	/**
	 * Prints print.png from the ECG files directory, the file saveImage writes, so saveImage must
	 * run first.
	 */
	public void print(int orientation) throws IOException {
		File imgFile = new File(ApplicationUtils.getApplicationSettings(appContext).getEcgFilesDirectoryPath(), "print.png");
		printManager.print(imgFile.getAbsolutePath(), orientation);
	}
	
	/**
	 * The pond type passes needsCalibration on; the bee type ignores it. An unknown type logs,
	 * leaves the field unchanged and returns false.
	 */
	public boolean startSpirometer(int spirometerType, boolean needsCalibration) {
		boolean ret = false;
		if (spirometerType == POND_SPIROMETER) {
			spirometerManager = new PondSpirometerManager(appContext,this);
			ret = spirometerManager.startSpirometer(needsCalibration);			
		} else if (spirometerType == BEE_SPIROMETER) {
			spirometerManager = new BeeSpirometerManager(appContext, this);
			ret = spirometerManager.startSpirometer();
		} else {
			AppLogger.f("unknown spirometer type " + spirometerType, 32, true);
		}
		return ret;
	}
	
	/**
	 * Needs a prior startSpirometer, since the field starts null.
	 */
	public boolean stopSpirometer() {
		return spirometerManager.stopSpirometer();
	}
	
	public String getSpirometerData() throws IOException {
		return spirometerManager.getNextData();
	}
	
	public IxratecFiles saveSpirometerResults(String patId, String questionnaires, String json)
			throws IOException, BeeClientException {
		return spirometerManager.save(patId, questionnaires, json);
	}
	
	public void editSpirometerResults(String recId,String json) throws RecordNotFoundException, IOException, BeeClientException {
		SpirometerManager.edit(recId, json);
	}
	
	public String getSpirometerRecordData(String recId) throws IOException, RecordNotFoundException, BeeClientException {
		return SpirometerManager.getRecordData(recId);
	}
	
	public int getCurrentVolume() {
		AudioManager audio = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
	    return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Changes the music stream only when it is not already at maximum, then reads the level back.
	 * Returns whether that reading equals the maximum, for example false if the system caps the
	 * volume.
	 */
	public boolean setVolumeToMaximum() {
		AudioManager audio = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	    if (currentVolume != maxVolume) {
	    	setVolume(maxVolume);
	    }
	    int setedVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	    AppLogger.f("setVolumeToMaximum is max: " + (setedVolume == maxVolume), 32, false);
	    return setedVolume == maxVolume;
	}
	
	/**
	 * Flags 0 changes the volume without showing any system volume UI.
	 */
	public void setVolume(int volume) {
		AppLogger.f("Set Volume: " + volume, 32, false);
		AudioManager audio = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
	    audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}
	
	public void testStartSoundRecording() {
		getDataManager(appContext).testStartSoundRecording();
	}
	
	public void testStopSoundRecording() {
		getDataManager(appContext).testStopSoundRecording();
	}


	public void testPlayAudioRecord() {
		getDataManager(appContext).testPlayAudioRecord();
	}

	
	public void testStopPlayingAudioRecord() {
		getDataManager(appContext).testStopPlayingAudioRecord();
	}
	
	public void testPausePlayingAudioRecord() {
		getDataManager(appContext).testPausePlayingAudioRecord();
	}
		
	public static String getIxratecFormatSignalFileExtension() {
		return EcgDataManager.getIxratecSignalFileExtension();
	}
	
	public static String getIxratecRecordInfoFileExtension() {
		return EcgDataManager.getIxratecRecordInfoFileExtension();
	}
	
	public static String getIxratecAudioWavFileExtension() {
		return EcgDataManager.getIxratecAudioWavFileExtension();
	}
	
	public static String getIxratecSpirometerFileExtension() {
		return EcgDataManager.getIxratecSpirometerFileExtension();
	}
	
	public static String getIxratecQuestionnaireFileExtension() {
		return EcgDataManager.getIxratecQuestionnaireFileExtension();
	}

	public static String getIxratecAttachmentsFileExtension() {
		return EcgDataManager.getIxratecAttachmentsFileExtension();
	}
	
	public static String getIxratecStudyInfoExtension() {
		return EcgDataManager.getIxratecStudyInfoFileExtension();
	}

	
	private ScreenReceiver screenReceiver;
	
	/**
	 * Routes screen on and off broadcasts to ScreenReceiver. A registration failure is logged, and
	 * no screen callbacks arrive.
	 */
	private void registerReceivers() {
		screenReceiver = new ScreenReceiver();
    	IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
      	filter.addAction(Intent.ACTION_SCREEN_OFF);
      	try {
      		appContext.registerReceiver(screenReceiver, filter);
		} catch (Exception e) {
			AppLogger.e("Error registering receiver", e);
		}      	
	}

	private void deregisterReceivers() {
		if (screenReceiver != null) {
			try {
				appContext.unregisterReceiver(screenReceiver);
			} catch (Exception e) {
				AppLogger.e("Error on deregistering screen receiver", e);
			}
		}
	}

	/**
	 * Forces a sync, registers device and screen receivers and stores the activity. It then calls
	 * screenOn if the screen was on, which reconnects the device when disconnect-on-screen-off is
	 * enabled.
	 */
	public void onActivityCreate(Activity activity) {

		accountManager.forceSynchronization();

		DeviceManager.registerReceivers(appContext);		
		registerReceivers();
		this.activity = activity;
		if (ScreenReceiver.wasScreenOn()) {
			 screenOn();
		}
	}

	/**
	 * Reconnects on a new thread so the caller does not wait on the device link. Needs a stored
	 * activity and the disconnect-on-screen-off setting.
	 */
	public synchronized void screenOn() {
		if (activity != null && shouldDisconnectDeviceOnScreenOff) {
			new Thread() {
				public void run() {
					try {
						AppLogger.f("screenOn - reconnectDevice", 1, false);
						deviceManager.reconnectDevice(activity);
					} catch (Exception e) {
						AppLogger.e("Can not reconnect device on screen on", e);
					}
				};
			}.start();
		}
	}

	/**
	 * Disconnects on a new thread with disconnectCurrentByUser false, marking the disconnect as
	 * not made by the user. The view is told either way.
	 */
	public void screenOff() {
		if (shouldDisconnectDeviceOnScreenOff) {
			AppLogger.f("screen off - disconnect", 16, false);
			new Thread() {
				public void run() {
					try {
						disconnectCurrentDevice(false);
					} catch (Exception e) {
						AppLogger.e("Error disconnecting device on screen off", e);
					}
				};
			}.start();
		}

		if (view != null) {
			view.onScreenOff();
		}		
	}

	/**
	 * screenOff runs first so the device is disconnected before receivers are removed and the
	 * activity is dropped.
	 */
	public void onActivityDestroy() {
		screenOff();
		DeviceManager.unregisterReceivers(appContext);
		deregisterReceivers();
		activity = null;
	}

	/**
	 * Re-registers the sound receivers, which onActivityStop removes, and runs an installation
	 * when a pending file path is set.
	 */
	public void onActivityResume(Activity activity) {
		DeviceManager.registerSoundReceivers(appContext);

		if(pendingAppInstallationFile != null) {
			installApp(pendingAppInstallationFile);
		}
	}

	public void onActivityStop(Activity activity) {
		DeviceManager.deregisterSoundReceivers(appContext);		
	}

	/**
	 * currentPage and currentRecId come from the web layer and drive getLinkToShare;
	 * wasCurrentPageSet is what canNavigateBack returns.
	 */
	private String currentPage = "";

	private boolean wasCurrentPageSet = false;

	private boolean shouldDisconnectDeviceOnScreenOff = true;
	
	/**
	 * Cleared on back, so canNavigateBack stays false until setCurrentPage or
	 * externalButtonCanceled runs again.
	 */
	public void backButtonPressed() {
		wasCurrentPageSet = false;
	}

	/**
	 * Null becomes an empty string so that getLinkToShare's page comparison stays safe.
	 */
	public void setCurrentPage(String pageName) {
		currentPage = pageName == null ? "" : pageName;
		wasCurrentPageSet = true;
	}

	public void externalButtonCanceled() {
		wasCurrentPageSet = true;
	}

	private String currentRecId;

	public void setCurrentRecId(String recId) {
		currentRecId = recId;
	}

	public String getCurrentPage() {
		return currentPage;
	}

	public String getCurrentRecId() {
		return currentRecId;
	}

	public boolean canNavigateBack() {
		return wasCurrentPageSet;
	}

	public void setShouldDisconnectDeviceOnScreenOff(boolean shouldDisconnectDeviceOnScreenOff) {
		this.shouldDisconnectDeviceOnScreenOff = shouldDisconnectDeviceOnScreenOff;
	}
	
	/**
	 * Returns a link only on the viewer page, for a non-blank record id whose study has a portal
	 * hash; otherwise null. If the last signal request was for the same record, its baseline,
	 * smoothing and start time are added to the URL fragment, together with fixed zoom values 25
	 * and 10.
	 */
	public String getLinkToShare() {
		String res = null;
		if (currentRecId != null
				&& "viewer".equals(currentPage) && !StringUtils.isBlank(currentRecId)) {
			String recId = currentRecId; 
			Study study = accountManager.getStudy(recId);
			if (study != null && !StringUtils.isBlank(study.getStudyBeeHashId())) {
				if (lastSignalRequest != null && lastSignalRequest.getRecId().equals(recId)) {
					String studyBeeHashId = study.getStudyBeeHashId();
					res = "https://portal.example/en/account/study?hash_id=" 
									+ studyBeeHashId + "#zoomX=25&zoomY=10&baselineCorrection=" 
									+ lastSignalRequest.isBaseline() + "&smooth=" 
									+ lastSignalRequest.isSmooth() + "&timePosition=" 
									+ lastSignalRequest.getStartTime();
				} else {
					String studyBeeHashId = study.getStudyBeeHashId();
					res = "https://portal.example/en/account/study?hash_id=" 
								+ studyBeeHashId;
				}
			}
		}
		return res;
	}
	
	public void onFileChooserResult(int resultCode,android.content.Intent data) {
		view.onFileChooserResult(resultCode,data);
	}
	
	/**
	 * Pairs the JSON description with the files currently selected in the view.
	 */
	public void commitAttachments(String attachmentsJSON) {
		AttachmentsManager.getInstance().commitAttachments(attachmentsJSON,view.getSelectedFiles());
	}
	
	public IxratecFiles saveAttachments(String recordId,String patid,String questionnaires) throws BeeClientException, IOException {
		return AttachmentsManager.getInstance().saveAttachments(recordId,patid,questionnaires);
	}

	public void initAttachments() {
		AttachmentsManager.getInstance().initAttachments();
	}

	/**
	 * Posted to the view's queue so callers on other threads do not touch the view directly.
	 */
	public void notifyOnAttachmentSelected(final AttachmentFileInfo fileInfo) {
		view.post(new Runnable() {
			@Override
			public void run() {
				view.notifyOnAttachmentSelected(fileInfo);
			}
		});
	}

	public UserSettings getCurrentUserSettings() throws BeeClientException {
		return accountManager.getCurrentUserSettings();
	}
	
	public void saveUserSettings(UserSettings userSettings) {
		accountManager.saveUserSettings(userSettings);
	}

	public AudioFiltersParameters getCurrentUserAudioFiltersParameters()
			throws BeeClientException {
		return accountManager.getCurrentUserAudioFiltersParameters();
	}

	public void saveAudioFiltersParameters(
			AudioFiltersParameters audioFitlersParameters) {
		accountManager.saveAudioFiltersParameters(audioFitlersParameters);
	}
	
	public DeviceManager getDeviceManager() {
		return deviceManager;
	}
	
	/**
	 * Unlike getDataManager(Context), does not create the manager, so it can return null.
	 */
	public EcgDataManager getDataManager() {
		return dataManager;
	}

	public ECGWebView getView() {
		return view;
	}

	public void setView(ECGWebView view) {
		this.view = view;
	}
	
	public Activity getActivity() {
		return activity;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public Context getAppContext() {
		return appContext;
	}
	
}
