package com.ixratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixratec.android.entities.BeeServiceKeys;
import com.ixratec.client.api.BeeServiceAPI;
import com.ixratec.client.api.SignupUserRequest;
import com.ixratec.client.api.UserPojo;
import com.torvebex.androidnature.ForResultHandler;
import com.torvebex.application.AppController;
import com.torvebex.stubs.Host;
import com.torvebex.stubs.HostRunner;
import com.torvebex.stubs.cloud.CloudStandIn;
import com.torvebex.view.ECGWebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The account, patient and study jobs that reach the cloud, over the app's HTTP API against the
 * cloud and S3 stand-ins, and the rules they rest on: expired keys, paging, the upload status
 * sequence and the calls made while nobody is logged in.
 */
@RunWith(HostRunner.class)
public class CloudJobsTest {

	private static final String EMAIL = "doctor@example.org";
	/**
	 * The live-data read the page makes while the oscilloscope runs; recordStudy sends it twice
	 * while recording.
	 */
	private static final String LIVE = "/osc/read_data?rx=4&ry=10&cx=500&cy=300&leadSelection=3w5l";

	private final ObjectMapper mapper = new ObjectMapper();
	private Context context;

	/**
	 * Each test runs on a freshly started app, stopped after it.
	 */
	@Before
	public void startApp() {
		Host.startApp();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopApp() {
		Host.stopApp();
	}

	@Test
	public void logInGivesTheDoctorAndCurrentUserItsSettings() throws Exception {
		// A wrong password answers 101, an unknown email 100.
		assertEquals(101, get("/api/account/login?email=" + EMAIL + "&password=wrong").get("errorCode").getIntValue());
		assertEquals(100, get("/api/account/login?email=nobody@example.org&password=heart-123").get("errorCode").getIntValue());
		// Opened directly because a missing email answers HTTP 400, whose body is read from the
		// error stream.
		HttpURLConnection noEmailCall = (HttpURLConnection) new URL("http://127.0.0.1:" + ECGWebView.PORT
				+ "/api/account/login?password=heart-123").openConnection();
		assertEquals(400, noEmailCall.getResponseCode());
		JsonNode noEmail = mapper.readTree(noEmailCall.getErrorStream());
		assertEquals(105, noEmail.get("errorCode").getIntValue());
		assertEquals("Some required parameters are missed", noEmail.get("errorMessage").getTextValue());

		JsonNode doctor = logIn();
		assertEquals("doctor", doctor.get("userType").getTextValue());
		assertEquals("Maria Jensen", doctor.get("name").getTextValue());
		JsonNode current = get("/api/account/current_user");
		// The current user's settings belong to the doctor just logged in, with a records
		// directory named after the email.
		assertEquals(doctor.get("hashId"), current.get("userSettings").get("userId"));
		assertTrue(current.get("userSettings").get("userRecordsDirectoryPath").getTextValue().endsWith(EMAIL));
	}

	@Test
	public void logOutEndsTheSessionAndCloudCallsThenAskForALogIn() throws Exception {
		logIn();
		assertEquals("success", get("/api/account/logout").get("result").getTextValue());
		// Each of these answers 103 while nobody is logged in.
		for (String path : new String[] {"/api/account/current_user", "/api/account/sync_current_user",
				"/api/account/save_patient?name=Eva", "/api/account/upload_session?recId=Rec1", "/api/app/check_for_update",
				"/api/account/get_deivce_info?deviceId=1", "/api/account/remote_monitor_start?id=1"}) {
			assertEquals(path, 103, get(path).get("errorCode").getIntValue());
		}
	}

	@Test
	public void syncBringsTheChangedUserAndSetLocaleSetsIt() throws Exception {
		logIn();
		assertEquals("success", get("/api/account/sync_current_user").get("result").getTextValue());
		// nanoTime makes the city differ from any value the account already holds.
		String city = "Odense " + System.nanoTime();
		ObjectNode change = mapper.createObjectNode();
		change.put("city", city);
		CloudStandIn.changeUser(EMAIL, change);
		get("/api/app/fetch_sync_data_if_needed");
		// The first apply takes the fetched change; the second finds nothing left.
		assertTrue(get("/api/app/apply_sync_data_if_needed").get("changed").getBooleanValue());
		assertFalse(get("/api/app/apply_sync_data_if_needed").get("changed").getBooleanValue());
		assertEquals(city, get("/api/account/current_user").get("city").getTextValue());

		get("/api/account/set_locale?locale=da_DK");
		assertEquals("da_DK", get("/api/account/current_user").get("locale").getTextValue());
	}

	@Test
	public void patientsAreSavedListedByPageAndDeleted() throws Exception {
		logIn();
		// Names are URL-encoded (%20 is a space) and birth dates written yyyy_MM_dd. The shared
		// prefix lets the search term pg find exactly these three.
		String anna = savePatient("Pg%20Anna&birthDate=1970_03_15&gender=2&height=168&weight=61.5");
		String bo = savePatient("Pg%20Bo&birthDate=1955_11_02&gender=1");
		String carl = savePatient("Pg%20Carl&birthDate=1980_01_01&gender=1");
		// Saving with patId updates that patient and answers the same id.
		assertEquals(anna, savePatient("Pg%20Anna&patId=" + anna + "&birthDate=1970_03_15&gender=2&height=168&weight=63"));

		// Pages start at 1: page 2 of size 2 over 3 matches holds 1, while patientsNumber counts
		// all matches.
		JsonNode page = get("/api/account/list_not_anonymous_patients?pageNumber=2&pageSize=2&searchTerm=pg");
		assertEquals(3, page.get("patientsNumber").getIntValue());
		assertEquals(1, page.get("list").size());
		// pg an matches only Anna, now with the updated weight of 63.
		JsonNode found = get("/api/account/list_not_anonymous_patients?pageNumber=1&pageSize=10&searchTerm=pg%20an").get("list");
		assertEquals(1, found.size());
		assertEquals(63.0, found.get(0).get("weight").getDoubleValue(), 0);
		assertEquals(2, found.get(0).get("gender").getIntValue());

		assertEquals("success", get("/api/account/delete_patient?patId=" + carl).get("result").getTextValue());
		List<String> ids = new ArrayList<String>();
		for (JsonNode patient : get("/api/account/get_patients_list")) {
			ids.add(patient.get("hashId").getTextValue());
		}
		assertTrue(ids.contains(anna) && ids.contains(bo) && !ids.contains(carl));
	}

	@Test
	public void aPatientWithTheSameNameAndBirthDateAfterARestartIsAnother() throws Exception {
		logIn();
		String first = savePatient("Re%20Anna&birthDate=1970_03_15");
		// startApp again without stopApp, as a new launch. The same name and birth date then give
		// a new patient id.
		startApp(); // a new launch
		logIn();
		assertFalse(first.equals(savePatient("Re%20Anna&birthDate=1970_03_15")));
	}

	@Test
	public void uploadedStudyIsInS3AndTheCloudAndItsPatientFollows() throws Exception {
		logIn();
		String patId = savePatient("Up%20Anna&birthDate=1970_03_15&weight=61.5");
		String recId = recordStudy(patId);
		// transferStatus is 0 none, 1 running, 2 done, 3 failed; upload_session answers while the
		// upload is still running.
		assertEquals(0, get("/api/account/upload_progress?recId=" + recId).get("transferStatus").getIntValue());
		assertEquals(1, get("/api/account/upload_session?recId=" + recId).get("transferStatus").getIntValue());
		int last = 0;
		JsonNode progress;
		// Progress never falls, and it ends at 100 once the status leaves 1.
		do {
			progress = get("/api/account/upload_progress?recId=" + recId);
			assertTrue(progress.get("progress").getIntValue() >= last);
			last = progress.get("progress").getIntValue();
		} while (progress.get("transferStatus").getIntValue() == 1);
		assertEquals(2, progress.get("transferStatus").getIntValue());
		assertEquals(100, last);

		JsonNode study = cloudStudy(recId);
		assertEquals(CloudStandIn.STUDY_BUCKET, study.get("awsS3bucketName").getTextValue());
		assertEquals(patId, study.get("localPatientHashId").getTextValue());
		String keys = CloudStandIn.state().get("s3").get(CloudStandIn.STUDY_BUCKET).toString();
		// Matches a whole quoted key that starts with recId and ends in .sig; the next line does
		// the same for .ri.
		assertTrue(keys, Pattern.compile("\"" + recId + "[^\"]*\\.sig\"").matcher(keys).find());
		assertTrue(keys, Pattern.compile("\"" + recId + "[^\"]*\\.ri\"").matcher(keys).find());
		int status = 0;
		for (JsonNode session : get("/api/account/local_sessions").get("list")) {
			if (recId.equals(session.get("session").get("studyHashId").getTextValue())) {
				status = session.get("session").get("status").getIntValue();
			}
		}
		assertEquals(2, status & 2); // known to the cloud

		// the patient went up with the study; from then on each save of it reaches the cloud
		assertEquals(61.5, cloudPatient(patId).get("weight").getDoubleValue(), 0);
		savePatient("Up%20Anna&patId=" + patId + "&birthDate=1970_03_15&weight=64");
		// The patient goes up in the background, so this polls instead of asserting once.
		waitFor(() -> cloudPatient(patId).get("weight").getDoubleValue() == 64);
	}

	@Test
	public void patientSetOnAStudyGoesUpAndAStudyChangedInTheCloudComesDown() throws Exception {
		logIn();
		String anna = savePatient("Sy%20Anna");
		String bo = savePatient("Sy%20Bo");
		String recId = recordStudy(anna);
		upload(recId);

		assertEquals("success", get("/api/account/set_patient_to_session?recId=" + recId + "&patId=" + bo).get("result").getTextValue());
		// The study's new patient also goes up in the background.
		waitFor(() -> bo.equals(cloudStudy(recId).get("localPatientHashId").getTextValue()));

		CloudStandIn.addStudyFile(recId, ".pdf", ("%PDF-1.4 report of " + recId).getBytes(StandardCharsets.UTF_8));
		// The PDF's name is the last path segment of externalLink with .sig turned to .pdf:
		// .../abc.sig gives abc.pdf.
		String pdf = cloudStudy(recId).get("externalLink").getTextValue().replaceFirst("^.*/", "").replace(".sig", ".pdf");
		logIn(); // starts the background sync
		waitFor(() -> Host.get("/api/account/signal_file?name=" + pdf).equals("%PDF-1.4 report of " + recId));
	}

	@Test
	public void reportRequestTravelsWithTheNextUpload() throws Exception {
		logIn();
		String recId = recordStudy(savePatient("Rr%20Anna"));
		assertEquals("success", get("/api/account/requestReportForStudy?recId=" + recId + "&reportRequest=CARDIOLOGIST").get("result").getTextValue());
		upload(recId);
		assertEquals("CARDIOLOGIST", cloudStudy(recId).get("reportRequest").getTextValue());
	}

	@Test
	public void deviceInfoComesFromTheCloudAndDeviceStatusReachesIt() throws Exception {
		logIn();
		JsonNode info = get("/api/account/get_deivce_info?deviceId=D7&deviceClass=ECG12&deviceFw=2.3.0&numOfWires=10");
		assertEquals("2.4.1", info.get("latestFW").getTextValue());
		assertTrue(info.get("updateAvailable").getBooleanValue() && info.get("wiresSupported").getBooleanValue());
		assertEquals("success", get("/api/account/notify_device_status?deviceId=D7&deviceClass=ECG12&deviceStatus=3").get("result").getTextValue());
		assertEquals(3, cloudAccount().get("deviceStatus").get("D7").getIntValue());
	}

	@Test
	public void appUpdateIsCheckedOpenedAndARunningDownloadCancelled() throws Exception {
		logIn();
		JsonNode update = get("/api/app/check_for_update");
		assertEquals("3.2.0", update.get("latestVersion").getTextValue());
		assertTrue(update.get("updateAvailable").getBooleanValue()); // the app is 3.1.2

		String link = "https://updates.example/latest-app?v=3.2.0";
		get("/api/app/download_new_version?link=" + URLEncoder.encode(link, "UTF-8"));
		// Opening the download starts an ACTION_VIEW intent carrying the link unchanged. The link
		// is URL-encoded above because its ? and = would otherwise split the outer query.
		Intent view = shadowOf(AppController.getInstance(context).getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(link, view.getDataString());

		// A failed download reaches the page unless it was cancelled first.
		assertTrue(failedDownloadTellsThePage(false));
		assertFalse(failedDownloadTellsThePage(true));
	}

	/**
	 * Starts a firmware download from a server that accepts and then goes away, cancelling it meanwhile
	 * if asked; whether the page then hears of a failed download.
	 */
	private boolean failedDownloadTellsThePage(boolean cancel) throws Exception {
		// Evaluating an empty script resets the last evaluated JavaScript, so a notice from an
		// earlier run is not counted.
		AppController.getInstance(context).getView().evaluateJavascript("", null);
		// Port 0 takes any free port; the socket is bound to loopback with a backlog of 1.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			get("/api/device/update_fw?link=http://127.0.0.1:" + server.getLocalPort() + "/fw.txt");
			// The connection is accepted and closed without an answer, so the download fails. A
			// cancel is sent while the connection is still open.
			try (Socket running = server.accept()) {
				if (cancel) {
					get("/api/app/download_new_version_cancel");
				}
			}
		}
		// callJs posts to the main looper, so the looper is run here while waiting up to 3 s.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end && !lastJavascript().contains("notifyOnVersionDonwloadError")) {
			Host.idleMainLooper();
			Thread.sleep(10);
		}
		return lastJavascript().contains("notifyOnVersionDonwloadError");
	}

	@Test
	public void remoteMonitorStartAndStopReachTheCloud() throws Exception {
		logIn();
		get("/api/account/remote_monitor_start?id=mon-" + System.nanoTime());
		// The id was made unique with nanoTime, so only its prefix is checked.
		assertTrue(cloudAccount().get("remoteMonitorId").getTextValue().startsWith("mon-"));
		get("/api/account/remote_monitor_stop");
		assertTrue(cloudAccount().get("remoteMonitorId").isNull());
	}

	@Test
	public void pendingAttachmentsOfASavedStudyGoToS3AndTheCloud() throws Exception {
		logIn();
		String patId = savePatient("At%20Anna");
		get("/api/attachments/init");
		File picked = new File(context.getCacheDir(), "ecg-scan.pdf");
		Files.write(picked.toPath(), "%PDF-1.4 scan".getBytes(StandardCharsets.UTF_8));
		AppController controller = AppController.getInstance(context);
		// Plays the picker's answer: one file in the intent's data, with no ClipData.
		shadowOf(controller.getActivity()).callOnActivityResult(ForResultHandler.FILECHOOSER_RESULTCODE, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		// Called by reflection, as the page calls window.Android.commitAttachments.
		Object bridge = shadowOf(controller.getView()).getJavascriptInterface("Android");
		bridge.getClass().getMethod("commitAttachments", String.class).invoke(bridge, "[]");
		String recId = get("/api/attachments/save?patId=" + patId).get("recId").getTextValue();

		assertEquals("success", get("/api/attachments/upload").get("result").getTextValue());
		waitFor(() -> cloudAccount().get("attachments").has(recId));
		JsonNode item = cloudAccount().get("attachments").get(recId).get(0);
		// The attachment's S3 key is recId, a slash, then the file name.
		assertEquals(recId + "/ecg-scan.pdf", item.get("attachmentItem").get("file").get("key").getTextValue());
		assertTrue(item.get("error").isNull());
		assertTrue(CloudStandIn.state().get("s3").get(CloudStandIn.ATTACHMENT_BUCKET).toString().contains(recId + "/ecg-scan.pdf"));
	}

	@Test
	public void expiredKeysAreRefusedUntilTheNextLogIn() throws Exception {
		logIn();
		// The stored keys are made to expire a second ago; the app then answers 125 until a new
		// login stores fresh ones.
		BeeServiceKeys keys = DBHelper.getBeeKeys(context).get(0);
		keys.setExpires(new Date(System.currentTimeMillis() - 1000));
		DBHelper.saveBeeKeys(keys, context);
		assertEquals(125, get("/api/account/current_user").get("errorCode").getIntValue());
		logIn();
		assertEquals(EMAIL, get("/api/account/current_user").get("email").getTextValue());
	}

	@Test
	public void cloudListsAreReadPageByPage() throws Exception {
		logIn();
		BeeServiceAPI api = new BeeServiceAPI();
		// 120 patients are added straight through the cloud API, so the account holds more than
		// one page.
		for (int i = 0; i < 120; i++) {
			UserPojo patient = new UserPojo();
			// nanoTime keeps each local id unique.
			patient.setLocalHashId("PatPage" + System.nanoTime());
			patient.setName("Page " + i);
			SignupUserRequest request = new SignupUserRequest();
			request.setUser(patient);
			request.setBeeCredentials(new AccountManager(context).getCredentials(null));
			api.signupUser(request);
		}
		int inCloud = cloudAccount().get("patients").size();
		assertTrue(inCloud > 100); // more than the 100 of one page
		// loadPatients must follow every page to see them all.
		assertEquals(inCloud, new AccountManager(context).loadPatients().size());
	}

	@Test
	public void uploadStatusGoesFromNoneToRunningToFailed() throws Exception {
		logIn();
		String recId = recordStudy(savePatient("St%20Anna"));
		assertEquals(0, get("/api/account/upload_progress?recId=" + recId).get("transferStatus").getIntValue());
		CloudStandIn.expireKeys(EMAIL); // the cloud refuses the upload
		assertEquals(1, get("/api/account/upload_session?recId=" + recId).get("transferStatus").getIntValue());
		// The running upload ends failed, with status 3.
		assertEquals(3, uploadEnd(recId));
		// A failed upload leaves no study in the cloud.
		assertFalse(cloudAccount().get("studies").findValuesAsText("localStudyHashId").contains(recId));
	}

	private JsonNode get(String pathAndQuery) throws Exception {
		return mapper.readTree(Host.get(pathAndQuery));
	}

	private JsonNode logIn() throws Exception {
		JsonNode doctor = get("/api/account/login?email=" + EMAIL + "&password=heart-123");
		assertEquals(EMAIL, doctor.get("email").getTextValue());
		return doctor;
	}

	private String savePatient(String nameAndDetails) throws Exception {
		return get("/api/account/save_patient?name=" + nameAndDetails).get("patId").getTextValue();
	}

	/** A study recorded from the SAW emulation, as the page records one, saved to the patient. */
	private String recordStudy(String patId) throws Exception {
		get("/osc/emulation?type=saw");
		get("/osc/start");
		String recId = get("/osc/start_recording").get("recId").getTextValue();
		get(LIVE);
		get(LIVE);
		get("/osc/stop_recording");
		get("/osc/save_recording?patId=" + patId);
		get("/osc/stop");
		return recId;
	}

	private void upload(String recId) throws Exception {
		get("/api/account/upload_session?recId=" + recId);
		assertEquals(2, uploadEnd(recId));
	}

	private int uploadEnd(String recId) throws Exception {
		int status;
		// Polls without pause while the status is 1 (running); returns 2 or 3.
		do {
			status = get("/api/account/upload_progress?recId=" + recId).get("transferStatus").getIntValue();
		} while (status == 1);
		return status;
	}

	private static JsonNode cloudAccount() {
		return CloudStandIn.state().get("accounts").get(EMAIL);
	}

	private static JsonNode cloudStudy(String recId) {
		for (JsonNode study : cloudAccount().get("studies")) {
			if (recId.equals(study.get("localStudyHashId").getTextValue())) {
				return study;
			}
		}
		throw new AssertionError("No study " + recId + " in the cloud");
	}

	private static JsonNode cloudPatient(String patId) {
		for (JsonNode patient : cloudAccount().get("patients")) {
			if (patId.equals(patient.get("localHashId").getTextValue())) {
				return patient;
			}
		}
		throw new AssertionError("No patient " + patId + " in the cloud");
	}

	private String lastJavascript() {
		// String.valueOf turns null, when nothing was evaluated, into "null", so contains() still
		// works.
		return String.valueOf(shadowOf(AppController.getInstance(context).getView()).getLastEvaluatedJavascript());
	}

	/** Waits up to 20 s, running the main looper, until the condition holds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("waited 20 s", System.currentTimeMillis() < end);
			Host.idleMainLooper();
			Thread.sleep(50);
		}
	}
}
