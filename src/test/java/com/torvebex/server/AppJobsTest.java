package com.torvebex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import com.torvebex.application.AppController;
import com.torvebex.log.AppLogger;
import com.torvebex.log.IssueReportManager;
import com.torvebex.sqlite.entities.UserSettings;
import com.torvebex.stubs.Host;
import com.torvebex.stubs.HostRunner;
import com.torvebex.stubs.cloud.CloudStandIn;
import com.torvebex.utils.ApplicationUtils;
import com.torvebex.view.ECGWebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Settings, storage, app information, window, navigation, remote access, logs and web root jobs,
 * each driven over the HTTP API of the app started as the launcher starts it.
 */
@RunWith(HostRunner.class)
public class AppJobsTest {

	/**
	 * The exact body a successful call answers with; whole strings are compared, so any extra
	 * field in such an answer fails the test.
	 */
	private static final String SUCCESS = "{\"result\":\"success\"}";

	private final ObjectMapper mapper = new ObjectMapper();

	@Before
	public void startApp() {
		Host.startApp();
	}

	@After
	public void stopApp() {
		// Interrupts the app's threads and resets its static singletons, so nothing one test holds
		// in memory reaches the next.
		Host.stopApp();
	}

	@Test
	public void userSettingsAreSavedByNameAndTheRecordsDirLasts() throws IOException {
		login();
		// Parameter names match settings fields; values arrive as text and are stored in each
		// field's type, read back below as text, int and boolean.
		assertEquals(SUCCESS, Host.get("/api/account/save_settings?leadSelection=II&spirometerPredictor=3&monoMode=true"));
		JsonNode settings = json("/api/account/get_settings");
		assertEquals("II", settings.get("leadSelection").getTextValue());
		assertEquals(3, settings.get("spirometerPredictor").getIntValue());
		assertTrue(settings.get("monoMode").getBooleanValue());

		// The folder lies under the sdcard external dir that Host.startApp registers.
		File dir = new File(Environment.getExternalStorageDirectory(), "MyRecords");
		assertEquals(SUCCESS, Host.get("/api/account/set_records_dir?path=" + dir));
		// %7B%7D decodes to {}, an empty questionnaire; the study it creates must put files named
		// by its record id and an extension in the chosen folder.
		String recId = json("/api/questionnaire/save_as_study?questionnaire=%7B%7D").get("recId").getTextValue();
		assertTrue(Arrays.toString(dir.list()).contains(recId + "."));
		// Logging out and back in reloads the settings, showing the folder path outlives the
		// session.
		assertEquals(SUCCESS, Host.get("/api/account/logout"));
		login();
		assertEquals(dir.getPath(), json("/api/account/get_settings").get("userRecordsDirectoryPath").getTextValue());
	}

	@Test
	public void settingsTakeValuesOfTheFieldTypeOnlyAndSkipConstants() throws IOException {
		login();
		// monoMode is valid but spirometerPredictor is no integer; the answer carries the parse
		// error's message, and the monoMode check below shows no part of the request was kept.
		JsonNode error = json("/api/account/save_settings?monoMode=true&spirometerPredictor=many");
		assertEquals("For input string: \"many\"", error.get("errorMessage").getTextValue());
		assertFalse(json("/api/account/get_settings").get("monoMode").getBooleanValue());

		// DOCTOR_MODE, a constant, is skipped yet the call still succeeds, while mode, an ordinary
		// field, takes 2.
		assertEquals(SUCCESS, Host.get("/api/account/save_settings?DOCTOR_MODE=7&mode=2"));
		assertEquals(2, json("/api/account/get_settings").get("mode").getIntValue());
	}

	@Test
	public void storageValuesAreSavedReadAndDeleted() throws IOException {
		// Storage values are kept by key and need no login.
		assertEquals(SUCCESS, Host.get("/api/account/save_storage_value?key=lastPage&value=viewer"));
		assertEquals("viewer", json("/api/account/get_storage_value?key=lastPage").get("value").getTextValue());
		assertEquals(SUCCESS, Host.get("/api/account/delete_storage_value?key=lastPage"));
		// A missing key answers the bare text null, so the raw body is compared instead of a
		// parsed field.
		assertEquals("null", Host.get("/api/account/get_storage_value?key=lastPage"));
	}

	@Test
	public void appAndPhoneInformation() throws IOException {
		// The device text joins manufacturer, model and release with single spaces, in that order.
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE,
				json("/api/app/get_app_details").get("mobileDeviceInfo").getTextValue());
		Context context = RuntimeEnvironment.getApplication();
		// Host.startApp writes a random Android id for the run; the API must hand back that same
		// value.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		assertEquals(androidId, json("/api/app/get_android_id").getTextValue());
		// Host registers the host disk's sizes for the data directory, so free space is above
		// zero.
		assertTrue(json("/api/app/get_available_storage").get("availableStorage").getDoubleValue() > 0);

		assertEquals(SUCCESS, Host.get("/api/app/test_internet_connection"));
		// With no active network the same call answers error code 114 instead of success.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(114, json("/api/app/test_internet_connection").get("errorCode").getIntValue());
	}

	@Test
	public void windowAndScreen() throws IOException {
		Activity activity = controller().getActivity();
		assertEquals(SUCCESS, Host.get("/api/app/keep_screen_on?value=true"));
		assertTrue(controller().getView().getKeepScreenOn());
		// Orientation 1 gives portrait; with no parameter the call falls back to landscape, as the
		// next pair shows.
		assertEquals(SUCCESS, Host.get("/api/app/set_window_orientation?orientation=1"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(SUCCESS, Host.get("/api/app/set_window_orientation"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(SUCCESS, Host.get("/api/app/hide_keyboard"));
		assertEquals(SUCCESS, Host.get("/api/account/ask_read_write_permissions_if_needed"));
		// The shadow records the last permission request; the app must make it with request code
		// 111.
		assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	@SuppressWarnings("removal")
	public void hwAccelerationIsKeptForTheNextStartAndTheAppCloses() throws IOException {
		// A one-element array lets the anonymous manager store the exit status for the checks
		// after the call.
		final int[] exitStatus = { -1 };
		// Kept so the finally block puts the host's own manager back whatever the call does.
		SecurityManager before = System.getSecurityManager();
		// The host's process stands in for the app's: its exit is recorded and refused.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Records the status, then refuses, so an exit from the app throws instead of
				// ending the test JVM.
				exitStatus[0] = status;
				throw new SecurityException("exit " + status);
			}
		});
		Activity activity = controller().getActivity();
		try {
			// The body is not checked; what counts is the exit status and that the activity is
			// finishing.
			Host.get("/api/app/set_hw_acceleration?on=false");
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals(0, exitStatus[0]);
		assertTrue(activity.isFinishing());

		// Only a stored setting survives the restart: software layer type means hardware
		// acceleration stayed off.
		Host.stopApp();
		Host.startApp();
		assertEquals(View.LAYER_TYPE_SOFTWARE, controller().getView().getLayerType());
	}

	@Test
	public void backButtonGoesToThePageOnceUntilItAnswers() throws IOException {
		Activity activity = controller().getActivity();
		// The view is the app's web view; its shadow keeps the last script the app evaluated.
		ShadowWebView web = shadowOf((android.webkit.WebView) controller().getView());
		assertEquals(SUCCESS, Host.get("/api/app/ui_ready"));
		assertEquals(SUCCESS, Host.get("/api/set_current_page?page=viewer&recId=Rec1"));
		assertEquals("Rec1", controller().getCurrentRecId());
		activity.onBackPressed();
		// The script to the page is posted to the main looper, so it is run before the check.
		Host.idleMainLooper();
		assertEquals("typeof onBackButtonPressed === 'function' && onBackButtonPressed(\"viewer\")", web.getLastEvaluatedJavascript());
		assertEquals(SUCCESS, Host.get("/api/external_back_button_canceled"));
		// After the page's cancel, back goes to the page again and the activity stays; the next
		// press, unanswered, finishes it.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void remoteAccessFromTheSettingWhenTheUiIsReady() throws Exception {
		login();
		UserSettings settings = controller().getCurrentUserSettings();
		settings.setRemoteAccessOn(true);
		controller().saveUserSettings(settings);
		// Saving the setting alone does not start remote access; it waits for ui_ready.
		assertFalse(controller().isRemoteAccessActive());

		assertEquals(SUCCESS, Host.get("/api/app/ui_ready"));
		assertTrue(controller().isRemoteAccessActive());
		assertTrue(ApiListener.getInstance().remoteAccess);
		ShadowWebView web = shadowOf((android.webkit.WebView) controller().getView());
		// The port is reported later, so the loop polls for up to 10 seconds, running the main
		// looper between checks; String.valueOf turns a null script into text so contains cannot
		// throw.
		long end = System.currentTimeMillis() + 10000;
		while (!String.valueOf(web.getLastEvaluatedJavascript()).contains("notifyRemoteAccessPortCreated(true)")) {
			assertTrue(System.currentTimeMillis() < end);
			Host.idleMainLooper();
			Thread.sleep(5);
		}
		assertEquals(SUCCESS, Host.get("/api/app/remote_user_connection_changed?isConnected=true"));
		assertTrue(web.getLastEvaluatedJavascript().contains("onRemoteUserConnectionChanged(true)"));

		// mailText's %s, sent as %25s, is filled with the link, which must hold the API port and
		// the logged-in user's name, URL-encoded, as patientName.
		assertEquals(SUCCESS, Host.get("/api/app/share_remote_access_link?mailText=Watch%20%25s&linkText=Live&subject=ECG"));
		Intent mail = sharedIntent();
		assertEquals("ECG", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
				.contains(":" + ECGWebView.PORT + "/index.html?patientName=Maria%20Jensen"));
	}

	@Test
	public void logFileIsSharedByMailOrReportedAndJsErrorsAndCrashesAreReported() throws Exception {
		// Logs live in the app's ECG files folder; reports inside it holds issue reports waiting
		// to be sent.
		File logDir = new File(ApplicationUtils.getApplicationSettings(RuntimeEnvironment.getApplication()).getEcgFilesDirectoryPath());
		File reports = new File(logDir, "reports");
		// ffffffff turns on every log category, so the time line checked below is written.
		assertEquals(SUCCESS, Host.get("/api/app/set_log_type?type=ffffffff"));
		// time decodes to 10:15; with shouldShareByEmail true the log goes out through a share
		// intent and no report is queued.
		assertEquals(SUCCESS, Host.get("/api/app/send_log_file?description=Chart%20froze&time=10%3A15&shouldShareByEmail=true"));
		Intent mail = sharedIntent();
		assertEquals(Uri.fromFile(new File(logDir, AppLogger.LOG_FILE_NAME)), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Chart froze"));
		assertTrue(read(new File(logDir, AppLogger.LOG_FILE_NAME)).contains("[16] Time settings"));
		assertFalse(reports.exists());

		// Without email sharing no activity starts; the report goes to the collector with the
		// description after an Issue description header.
		assertEquals(SUCCESS, Host.get("/api/app/send_log_file?description=No%20sound&time=11%3A00&shouldShareByEmail=false"));
		assertNull(shadowOf(controller().getActivity()).getNextStartedActivity());
		assertEquals(1, reportsAtCollector("issue", "Issue description: \nNo sound").size());

		assertEquals(SUCCESS, Host.get("/api/app/on_js_error?description=x%20is%20undefined"));
		// The stored JS error is sent once; the second call finds nothing left, so the collector
		// holds exactly one such report.
		assertEquals(SUCCESS, Host.get("/api/app/send_js_error_report_if_exist"));
		assertEquals(SUCCESS, Host.get("/api/app/send_js_error_report_if_exist"));
		assertTrue(reportsAtCollector("jserror", "x is undefined").get(0).endsWith(" x is undefined\n"));
		assertEquals(1, reportsAtCollector("jserror", "x is undefined").size());
		// A sent report leaves no file in the queue folder.
		assertEquals(0, reports.list().length);

		// Offline, a report stays queued; it goes out at the next start, with the crash file left.
		String collector = System.getProperty(IssueReportManager.COLLECTOR_URL_PROPERTY);
		// Nothing listens on loopback port 1, so sending fails and the report stays queued; the
		// real collector URL is restored in finally.
		System.setProperty(IssueReportManager.COLLECTOR_URL_PROPERTY, "http://127.0.0.1:1/reports");
		try {
			assertEquals(SUCCESS, Host.get("/api/app/send_log_file?description=Lost%20leads&shouldShareByEmail=false"));
		} finally {
			System.setProperty(IssueReportManager.COLLECTOR_URL_PROPERTY, collector);
		}
		assertEquals(1, reports.list().length);
		// A crash_ file in the log folder is picked up as a crash of the earlier process on the
		// next start.
		Files.write(new File(logDir, "crash_1.txt").toPath(), "Thread main\njava.lang.IllegalStateException: chart".getBytes(StandardCharsets.UTF_8));
		// startApp stops the current app first, so this acts as a new process start that sends the
		// queue and the crash file.
		Host.startApp();
		// Waits up to 10 seconds for the queue folder to empty before the collector is checked.
		for (long end = System.currentTimeMillis() + 10000; reports.list().length > 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		assertEquals(1, reportsAtCollector("issue", "Issue description: \nLost leads").size());
		assertEquals(1, reportsAtCollector("crash", "IllegalStateException: chart").size());
	}

	/** The texts of the reports of this kind that the collector stand-in holds and that contain text. */
	private static List<String> reportsAtCollector(String kind, String text) {
		List<String> found = new ArrayList<String>();
		// path gives a missing node instead of null, so a state without reports gives an empty
		// loop.
		for (JsonNode report : CloudStandIn.state().path("reports")) {
			if (kind.equals(report.path("kind").getTextValue()) && report.path("text").getTextValue().contains(text)) {
				found.add(report.path("text").getTextValue());
			}
		}
		return found;
	}

	@Test
	public void logTypeIsAHexMaskOfCategoriesAndErrorsAlwaysGoIn() throws IOException {
		// 40 is hex, 0x40 = 64: only category 64 is on, so of the next four lines the general line
		// and the spirometer line are dropped, while the error line passes whatever the mask.
		assertEquals(SUCCESS, Host.get("/api/app/set_log_type?type=40"));
		AppLogger.f("general line", 1, false);
		AppLogger.f("general failure", 1, true);
		AppLogger.f("stethoscope line", 64, false);
		AppLogger.f("spirometer line", 32, false);
		assertEquals(SUCCESS, Host.get("/api/app/set_log_type?type=ffffffff"));
		AppLogger.f("spirometer again", 32, false);
		String log = read(new File(ApplicationUtils.getApplicationSettings(RuntimeEnvironment.getApplication()).getEcgFilesDirectoryPath(),
				AppLogger.LOG_FILE_NAME));
		assertFalse(log.contains("general line"));
		assertTrue(log.contains("general failure"));
		assertTrue(log.contains("stethoscope line"));
		assertFalse(log.contains("spirometer line"));
		assertTrue(log.contains("spirometer again"));
		// A type that is not hex answers error code 999.
		assertEquals(999, json("/api/app/set_log_type?type=all").get("errorCode").getIntValue());
	}

	@Test
	public void webRootSwitchesToAFolderOnTheSdcardAndBack() throws IOException {
		assertEquals("devpages", json("/app_config/root_directory?dirName=devpages").get("dirName").getTextValue());
		// Files.write below needs the devpages folder to exist, so the app must have made it by
		// now.
		Host.get("/index.html");
		File dir = new File(Environment.getExternalStorageDirectory(), "devpages");
		Files.write(new File(dir, "index.html").toPath(), "<p>dev page</p>".getBytes(StandardCharsets.UTF_8));
		assertEquals("<p>dev page</p>", Host.get("/index.html"));
		assertEquals("assets", json("/app_config/root_directory?dirName=assets").get("dirName").getTextValue());
		// Back on assets the bundled page returns, served as text/html.
		assertTrue(Host.get("/index.html").contains("<title>ECG doctor</title>"));
		assertEquals("text/html", new java.net.URL("http://127.0.0.1:" + ECGWebView.PORT + "/index.html").openConnection().getContentType());
		assertEquals("", Host.get("/api/no_such_call")); // a path without handler goes to the page server
	}

	private void login() {
		// The session this opens is what the settings calls need.
		assertTrue(Host.get("/api/account/login?email=doctor@example.org&password=heart-123").contains("\"name\":\"Maria Jensen\""));
	}

	/** The intent handed to the share chooser the app started last. */
	private static Intent sharedIntent() {
		// getNextStartedActivity removes the intent it returns, so each started activity is seen
		// once; that is why the later null check finds none.
		Intent chooser = shadowOf(controller().getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual share intent in EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private JsonNode json(String pathAndQuery) throws IOException {
		// Error bodies are parsed too, since Host.get returns the body whatever the status.
		return mapper.readTree(Host.get(pathAndQuery));
	}

	private static AppController controller() {
		// The null context relies on the singleton the running app has already built.
		return AppController.getInstance(null);
	}

	private static String read(File file) throws IOException {
		// Read as UTF-8 so the contains checks see the text as written.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
