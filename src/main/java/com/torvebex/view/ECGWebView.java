package com.torvebex.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvebex.androidnature.ForResultHandler;
import com.torvebex.application.AppController;
import com.torvebex.attachments.AttachmentFileInfo;
import com.torvebex.log.AppLogger;
import com.torvebex.server.ApiListener;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's screen: a WebView showing the page that ApiListener serves from the assets folder
 * "www" on port PORT. It starts the controller and the server, forwards the activity's life cycle,
 * and tells the page about events by calling global JavaScript functions named like the methods
 * below (a function the page does not define is skipped). The page calls back through the HTTP API
 * and, for the calls that have no endpoint, through the JavaScript object "Android".
 */
public class ECGWebView extends WebView {

	/** The API's port: 8787 unless the system property torvebex.port says otherwise. */
	public static final int PORT = Integer.getInteger("torvebex.port", 8787);

	private static final String WEB_APP_DIR = "www";
	private static final String START_PAGE = "index.html";

	private AppController controller;
	private Activity activity;
	private String userAgent;
	private ValueCallback<Uri[]> filePathCallback;
	private final List<Uri> selectedFiles = new ArrayList<Uri>();
	private volatile boolean remoteAccessActive;

	public ECGWebView(Context context) {
		super(context);
	}

	public void onActivityCreate(Activity activity) {
		this.activity = activity;
		// The controller gets this view before its own onActivityCreate runs, so calls it makes on
		// the view from there find this one.
		controller = AppController.getInstance(activity);
		controller.setView(this);
		controller.onActivityCreate(activity);

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// Read once here for logWebViewDetails.
		userAgent = settings.getUserAgentString();
		setLayerType(controller.isHWAccelerationOn() ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
		// With a client set, links the page follows load in this view instead of going to a
		// browser.
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient() {
			// A chooser still waiting gets null, the cancelled answer, before the new callback
			// replaces it; each callback is answered once.
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
				if (filePathCallback != null) {
					filePathCallback.onReceiveValue(null);
				}
				filePathCallback = callback;
				Intent intent = params.createIntent();
				// Lets the picker return several files; they arrive as ClipData in
				// onFileChooserResult.
				if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				}
				try {
					ECGWebView.this.activity.startActivityForResult(intent, ForResultHandler.FILECHOOSER_RESULTCODE);
				} catch (ActivityNotFoundException e) {
					AppLogger.e("No file chooser", e);
					// Cleared because returning false leaves the callback unused, so a later
					// result must not answer it.
					filePathCallback = null;
					return false;
				}
				return true;
			}
		});
		addJavascriptInterface(new JavaScriptBridge(), "Android");

		// Started before loadUrl, whose first request goes to this server.
		ApiListener.startServer(activity, PORT, WEB_APP_DIR);
		loadUrl("http://" + ApiListener.LOCALHOST + ":" + PORT + "/" + START_PAGE);
	}

	public void onActivityResume(Activity activity) {
		controller.onActivityResume(activity);
		onResume();
	}

	public void onActivityPause(Activity activity) {
		onPause();
	}

	public void onActivityStop(Activity activity) {
		controller.onActivityStop(activity);
	}

	public void onActivityDestroy(Activity activity) {
		controller.onActivityDestroy();
		// The server stops before destroy(); after destroy() this view cannot be used again.
		ApiListener.stopServer();
		destroy();
	}

	/**
	 * Hands the back key to the page once; it stays with the page until the page sets its current
	 * page or cancels. False (nothing took it) lets the activity finish.
	 */
	public boolean backPressed() {
		if (!controller.canNavigateBack()) {
			return false;
		}
		controller.backButtonPressed();
		callJs("onBackButtonPressed", controller.getCurrentPage());
		return true;
	}

	public void notifyOrientation(String orientation) {
		callJs("notifyOrientation", orientation);
	}

	public void setScreenAlwaysOn(final boolean on) {
		// Callers may be on any thread; the view is changed only on its UI thread through post.
		post(new Runnable() {
			@Override
			public void run() {
				setKeepScreenOn(on);
			}
		});
	}

	public void hideKeyboard(final Context context) {
		post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		});
	}

	public void logWebViewDetails() {
		PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
		String pkg = webViewPackage == null ? "unknown" : webViewPackage.packageName + " " + webViewPackage.versionName;
		AppLogger.f("WebView: " + pkg + ", user agent: " + userAgent, 1, false);
	}

	public boolean isRemoteAccessActive() {
		return remoteAccessActive;
	}

	/**
	 * While remote access is on, the server lets only the client that started the oscilloscope
	 * drive it. The address and port remote clients reach the server on go to the controller.
	 */
	public void toggleRemoteAccess(final boolean active) {
		// Volatile because it is written and read on different threads.
		remoteAccessActive = active;
		ApiListener server = ApiListener.getInstance();
		// With no server running, only the flag is kept.
		if (server != null) {
			server.remoteAccess = active;
		}
		// Listing the interfaces in localAddress and the controller call run on their own thread,
		// not the caller's.
		new Thread() {
			@Override
			public void run() {
				controller.onRemoteAccessConnected(active, localAddress(), PORT);
			}
		}.start();
	}

	public void onRemoteUserConnectionChanged(boolean isConnected) {
		callJs("onRemoteUserConnectionChanged", isConnected);
	}

	public void notifyRemoteAccessPortCreated(boolean isConnected) {
		callJs("notifyRemoteAccessPortCreated", isConnected);
	}

	/**
	 * The page on this server as a remote client opens it.
	 */
	public String getRemoteAccessLink(String patientName, int electrodesPosition) {
		// Uses the first non-loopback IPv4 address, or LOCALHOST when there is none.
		return "http://" + localAddress() + ":" + PORT + "/" + START_PAGE + "?patientName=" + patientName
				+ "&electrodesPosition=" + electrodesPosition;
	}

	public void notifyOnVersionUpdateProgressChanged(int progress) {
		callJs("notifyOnVersionUpdateProgressChanged", progress);
	}

	public void notifyOnVersionDonwloadError() {
		callJs("notifyOnVersionDonwloadError");
	}

	public void notifyOnFwUpdateError() {
		callJs("notifyOnFwUpdateError");
	}

	public void onUpdateFwFinished() {
		callJs("onUpdateFwFinished");
	}

	public void notifyOnRecordedSamplesLimit() {
		callJs("notifyOnRecordedSamplesLimit");
	}

	public void notifyOnSufficientRecordedSamples() {
		callJs("notifyOnSufficientRecordedSamples");
	}

	public void notifyOnMonitoringSkip() {
		callJs("notifyOnMonitoringSkip");
	}

	public void notifyAudioVolume(double preFiltersVolume, double postFiltersVolume) {
		callJs("notifyAudioVolume", preFiltersVolume, postFiltersVolume);
	}

	public void notifyOnAttachmentSelected(AttachmentFileInfo fileInfo) {
		callJs("notifyOnAttachmentSelected", fileInfo);
	}

	public void onScreenOff() {
		callJs("onScreenOff");
	}

	/**
	 * Completes the page's file chooser with what the picker returned; the files stay selected
	 * until the page commits its attachments.
	 */
	public void onFileChooserResult(int resultCode, Intent data) {
		// Null reaches the page as a cancelled pick, also when the result carries no Uri.
		Uri[] result = null;
		if (resultCode == Activity.RESULT_OK && data != null) {
			ClipData clip = data.getClipData();
			// Several picks come as ClipData, a single one as getData().
			if (clip != null) {
				result = new Uri[clip.getItemCount()];
				for (int i = 0; i < result.length; i++) {
					result[i] = clip.getItemAt(i).getUri();
				}
			} else if (data.getData() != null) {
				result = new Uri[] { data.getData() };
			}
		}
		if (result != null) {
			// Collects across choosers; only commitAttachments clears it.
			Collections.addAll(selectedFiles, result);
		}
		if (filePathCallback != null) {
			filePathCallback.onReceiveValue(result);
			// Answered once, then dropped.
			filePathCallback = null;
		}
	}

	public List<Uri> getSelectedFiles() {
		// A copy, so callers neither change the selection nor see it cleared under them.
		return new ArrayList<Uri>(selectedFiles);
	}

	private void callJs(String function, Object... args) {
		// The typeof guard skips functions the page lacks: callJs("onScreenOff") becomes typeof
		// onScreenOff === 'function' && onScreenOff().
		StringBuilder call = new StringBuilder("typeof ").append(function).append(" === 'function' && ").append(function).append('(');
		ObjectMapper mapper = new ObjectMapper();
		for (int i = 0; i < args.length; i++) {
			if (i > 0) call.append(',');
			// Each argument goes as JSON, so strings arrive quoted and escaped, and objects arrive
			// as literals.
			try {
				call.append(mapper.writeValueAsString(args[i]));
			} catch (IOException e) {
				AppLogger.e("Can not pass " + args[i] + " to " + function, e);
				// An argument that cannot be written becomes null, so the call still happens.
				call.append("null");
			}
		}
		final String script = call.append(')').toString();
		// evaluateJavascript must run on the UI thread, and callJs is called from any thread.
		post(new Runnable() {
			@Override
			public void run() {
				evaluateJavascript(script, null);
			}
		});
	}

	private static String localAddress() {
		try {
			// Takes the first non-loopback IPv4 address in the order the interfaces are listed.
			// Falls back to LOCALHOST when there is none or listing fails.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			AppLogger.e("Can not list network addresses", e);
		}
		return ApiListener.LOCALHOST;
	}

	/**
	 * What the page calls as window.Android.*: the controller calls that have no HTTP endpoint.
	 */
	public class JavaScriptBridge {

		@JavascriptInterface
		public void saveImage(String b64Encoded) {
			controller.saveImage(b64Encoded);
		}

		@JavascriptInterface
		public void commitAttachments(String attachmentsJSON) {
			controller.commitAttachments(attachmentsJSON);
			selectedFiles.clear();
		}

		@JavascriptInterface
		public void shareStudy(String subject, String textHtml, String textLink, String studyHashId, String imageBase64String) {
			controller.shareStudy(subject, textHtml, textLink, studyHashId, imageBase64String);
		}

		@JavascriptInterface
		public void shareRemoteMonitor(String subject, String textHtml, String textLink, String link) {
			controller.shareRemoteMonitor(subject, textHtml, textLink, link);
		}
	}
}
