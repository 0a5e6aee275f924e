/*
 * Runs the app with its local HTTP server and calls its API with GET requests, parsing each JSON
 * answer. Live tests pick an emulation, start monitoring, read blocks and stop; record tests first
 * log in, then write records into the user's records folder with writeRecord and read them back
 * through the API. values() turns a read_data answer into samples, so resampling, scaling,
 * filtering and lead expansion can be checked in sample units. Each test starts and stops the app
 * around itself.
 */
package com.torvebex.osc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixratec.android.entities.RecordInfoEntity;
import com.ixratec.utils.SQLiteUtils;
import com.torvebex.R;
import com.torvebex.androidnature.ForResultHandler;
import com.torvebex.application.AppController;
import com.torvebex.device.communication.bean.EcgParameters;
import com.torvebex.ecgformats.Ixratec2ReaderWriter;
import com.torvebex.ecgformats.RecordFormatDetector;
import com.torvebex.ecgformats.RecordType;
import com.torvebex.ecgformats.model.DeviceInfo;
import com.torvebex.ecgformats.model.IxratecFiles;
import com.torvebex.ecgformats.model.PrimaryRecordInfo;
import com.torvebex.osc.model.RecordingConfig;
import com.torvebex.stubs.Host;
import com.torvebex.stubs.HostRunner;
import com.torvebex.view.ECGWebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The live ECG, recording, stored record, local session, questionnaire and attachment jobs over the
 * app's HTTP API, and the rules they rest on: resampling and filters by request, lead expansion,
 * paging and sorting of sessions, the record files.
 */
@RunWith(HostRunner.class)
public class EcgJobsTest {

	private static final int RATE = 400; // EcgParameters without a device
	/**
	 * Live read of 3 leads without expansion; the rest of the query fixes the scale and size of
	 * the answer.
	 */
	private static final String LIVE = "/osc/read_data?rx=4&ry=10&cx=500&cy=300&leadSelection=3w5l";
	/** 400 points per second at 328 pixels per mV: the samples as they are. */
	private static final String ONE_TO_ONE = "&cy=600&rx=2.5&ry=3.0487&startTime=0&startPointOffset=0&endPointOffset=0&leadSelection=3w5l";

	/**
	 * Shared by all tests to parse API answers.
	 */
	private final ObjectMapper mapper = new ObjectMapper();
	private Context context;

	/**
	 * Each test runs against a freshly started app and stops it afterwards.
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

	/**
	 * Without a type the server answers HTTP 400 with error code 105 in the error stream; type
	 * "none" then makes start fail.
	 */
	@Test
	public void emulationNeedsATypeAndWithoutOneLiveEcgNeedsADevice() throws Exception {
		HttpURLConnection noType = (HttpURLConnection) new URL("http://127.0.0.1:" + ECGWebView.PORT + "/osc/emulation").openConnection();
		assertEquals(400, noType.getResponseCode());
		assertEquals(105, mapper.readTree(noType.getErrorStream()).get("errorCode").getIntValue());

		get("/osc/emulation?type=none");
		assertEquals(113, get("/osc/start").get("errorCode").getIntValue()); // connect device first
		get("/osc/emulation?type=Saw");
		assertEquals(RATE, get("/osc/start").get("samplingRate").getIntValue());
		JsonNode raw = get(LIVE).get("raw_series");
		// The saw emulation's second channel follows from the first: its first sample is the first
		// channel's first sample modulo 4000, plus 4.
		assertEquals(raw.get(0).get(0).getIntValue() % 4000 + 4, raw.get(1).get(0).getIntValue());
		get("/osc/stop");
	}

	@Test
	public void liveEcgGivesEachLeadTheExpandedLeadsAndAHeartRateUntilStopped() throws Exception {
		get("/osc/emulation?type=saw");
		// The type is matched without regard to case: "saw" works as "Saw" did.
		JsonNode started = get("/osc/start");
		assertEquals(RATE, started.get("samplingRate").getIntValue());
		assertEquals(328, started.get("unitsPerMV").getIntValue());

		JsonNode data = get(LIVE);
		assertEquals(3, data.get("series").size());
		assertEquals(1024, data.get("series").get(2).get("points").size()); // one block at 250 points per second
		assertEquals(1638, data.get("raw_series").size(), 1); // from 400 samples per second
		assertTrue(data.get("HR").has("value"));
		assertEquals(7, get(LIVE + "&shouldExpand=true").get("series").size()); // I, II, III, aVR, aVL, aVF, V
		// With the 4w6l selection the expansion gives one series fewer.
		assertEquals(6, get(LIVE.replace("3w5l", "4w6l") + "&shouldExpand=true").get("series").size());
		assertEquals(3, get("/osc/get_osc_channels_number").get("channelsNumber").getIntValue());

		assertEquals("success", get("/osc/stop").get("result").getTextValue());
		assertEquals(109, get("/osc/stop").get("errorCode").getIntValue()); // start monitoring first
	}

	/**
	 * Counts the bytes written to ShadowAudioTrack, so a beep is proven played when the total
	 * reaches its WAV data length. The mute is also toggled around a start to show that start
	 * resets it.
	 */
	@Test
	public void beepsPlayTheirSoundAndTheQrsBeepsMuteToggles() throws Exception {
		final AtomicInteger played = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.addAndGet(bytes.length));
		get("/sound/beep?qrsType=QRS_N");
		waitFor(played, wavDataLength(R.raw.beep_green));
		played.set(0);
		get("/sound/beep?beepType=lead_off");
		waitFor(played, wavDataLength(R.raw.beep_lead_off));
		// A beep request with neither parameter is rejected with this message.
		assertEquals("Must be specified qrsType or beepType", get("/sound/beep").get("errorMessage").getTextValue());

		AppController controller = AppController.getInstance(context);
		get("/osc/toggle_mute_qrs_beeps");
		assertTrue(controller.isQrsBeepMuted());
		get("/osc/emulation?type=saw");
		get("/osc/start"); // takes the mute from the user settings
		// The mute set before start did not survive it.
		assertFalse(controller.isQrsBeepMuted());
		get("/osc/toggle_mute_qrs_beeps");
		assertTrue(controller.isQrsBeepMuted());
		get("/osc/stop");
	}

	@Test
	public void aRecordingIsSavedForThePatientOrRemoved() throws Exception {
		// Saving patients and recordings needs a logged-in user.
		logIn();
		String patId = get("/api/account/save_patient?name=Ann%20Lee").get("patId").getTextValue();
		get("/osc/emulation?type=saw");
		get("/osc/start");
		String recId = get("/osc/start_recording").get("recId").getTextValue();
		assertEquals(1, get("/osc/is_recording").get("recording").getIntValue());
		get(LIVE);
		get("/osc/stop_recording");
		assertEquals(0, get("/osc/is_recording").get("recording").getIntValue());
		JsonNode patient = get("/osc/save_recording?patId=" + patId);
		assertEquals(patId, patient.get("hashId").getTextValue());
		assertEquals("Ann Lee", patient.get("name").getTextValue());

		String removed = get("/osc/start_recording").get("recId").getTextValue();
		get(LIVE);
		get("/osc/stop_recording");
		// The second recording is removed instead of saved, so only the first one may appear among
		// the sessions.
		assertEquals("success", get("/osc/remove_recording").get("result").getTextValue());
		get("/osc/stop");

		JsonNode studies = get("/api/account/local_sessions?includePatients=false").get("list");
		assertEquals(1, studies.size());
		assertEquals(recId, studies.get(0).get("studyHashId").getTextValue());
		assertEquals(patId, studies.get(0).get("patientHashId").getTextValue());
		assertFalse(removed.equals(recId));
		// Nothing is left in the temporary folder after one recording is saved and the other
		// removed.
		assertEquals(0, new File(AppController.getInstance(context).getRecordsDir(), "tmp").list().length);
	}

	@Test
	public void aStoredRecordGivesItsSamplesMetadataAndFileButAnUnknownHashIsNotFound() throws Exception {
		logIn();
		IxratecFiles files = writeRecord(new Date(), 1, 4 * RATE, n -> new int[] {n, -n, 7});
		String recId = files.getSessionId();

		JsonNode answer = get("/api/read_data?record_hash=" + recId + "&cx=100" + ONE_TO_ONE);
		assertFalse(answer.has("preview"));
		JsonNode lead2 = answer.get("data").get("series").get(1);
		assertEquals(100, lead2.get("points").size());
		assertEquals(0, lead2.get("offset").getIntValue() - lead2.get("points").get(0).get(1).getIntValue()); // the start sample itself
		JsonNode second = get("/api/read_data?record_hash=" + recId + "&cx=1" + ONE_TO_ONE.replace("startTime=0", "startTime=1000"));
		assertEquals(RATE, values(second)[0][0]); // a second in

		JsonNode meta = get("/api/read_metadata?record_hash=" + recId);
		assertEquals("DemoDev", meta.get("deviceClass").getTextValue());
		assertEquals(3, meta.get("NumberOfChannels").getIntValue());
		// Duration in milliseconds: 1600 samples / 400 Hz = 4 s.
		assertEquals(4000, meta.get("Duration").getIntValue());
		assertEquals(0x41, meta.get("status").getIntValue() & 0x61); // a signal, no sound

		// signal_file returns the raw contents of the named signal file.
		String name = files.getSignalFile().getName();
		assertEquals(new String(Files.readAllBytes(files.getSignalFile().toPath()), StandardCharsets.UTF_8),
				Host.get("/api/account/signal_file?name=" + name));

		// An unknown record hash gives error code 111 for both data and metadata.
		assertEquals(111, get("/api/read_data?record_hash=Rec0000" + ONE_TO_ONE + "&cx=10").get("errorCode").getIntValue());
		assertEquals(111, get("/api/read_metadata?record_hash=Rec0000").get("errorCode").getIntValue());

		IxratecFiles cut = writeRecord(new Date(1610000000000L), 1, 1, n -> new int[3]); // a holter record cut after its label
		// The file is overwritten with only the version 1 label and zero bytes, so reading it must
		// run out of data.
		Files.write(cut.getSignalFile().toPath(), "Ixratec ECG v1\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".getBytes(StandardCharsets.US_ASCII));
		assertEquals("Unexpected end of file", get("/api/read_data?record_hash=" + cut.getSessionId() + "&cx=10" + ONE_TO_ONE).get("errorMessage").getTextValue());
	}

	/**
	 * The three records are written out of date order; the list must come back newest first. Pages
	 * count from 1, so page 0 and any page past the end are empty.
	 */
	@Test
	public void localSessionsArePagedNewestFirstAndDeleted() throws Exception {
		logIn();
		String y2021 = writeRecord(new Date(1610000000000L), 1, 10, n -> new int[3]).getSessionId();
		String y2023 = writeRecord(new Date(1680000000000L), 1, 10, n -> new int[3]).getSessionId();
		String y2022 = writeRecord(new Date(1650000000000L), 1, 10, n -> new int[3]).getSessionId();

		JsonNode all = get("/api/account/local_sessions");
		assertEquals(3, all.get("localSessionsNumber").getIntValue());
		assertEquals(3, all.get("list").size());
		assertTrue(all.get("list").get(0).get("patient").has("hashId"));
		// With patients included each entry nests its study under "session", as studyIds expects.
		assertEquals(Arrays.asList(y2023, y2022), studyIds(get("/api/account/local_sessions?pageNumber=1&pageSize=2").get("list")));
		assertEquals(Arrays.asList(y2021), studyIds(get("/api/account/local_sessions?pageNumber=2&pageSize=2").get("list")));
		assertEquals(0, get("/api/account/local_sessions?pageNumber=3&pageSize=2").get("list").size());
		assertEquals(0, get("/api/account/local_sessions?pageNumber=0&pageSize=2").get("list").size());

		get("/api/account/delete_session_locally?recId=" + y2022);
		assertEquals(2, get("/api/account/local_sessions?includePatients=false").get("list").size());
		get("/api/account/delete_sessions_list_locally?recordsList=" + y2021 + "," + y2023);
		assertEquals(0, get("/api/account/local_sessions?includePatients=false").get("list").size());
		// Deleting the sessions also removes their .sig files.
		assertEquals(0, AppController.getInstance(context).getRecordsDir().list((dir, name) -> name.endsWith(".sig")).length);
	}

	/**
	 * Saves a questionnaire as a study, then runs the attachment flow in order: init, a file
	 * picked through the activity result, a commit from the page's JavaScript bridge, save, and
	 * get. The picked file must end up under attachments, keyed by the study and file name.
	 */
	@Test
	public void aQuestionnaireStudyGetsTheFilesPickedAndCommittedOnThePage() throws Exception {
		logIn();
		String patId = get("/api/account/save_patient?name=Ann%20Lee").get("patId").getTextValue();
		String questionnaire = "{\"chestPain\":true}";
		String recId = get("/api/questionnaire/save_as_study?patId=" + patId + "&questionnaire="
				+ URLEncoder.encode(questionnaire, "UTF-8")).get("recId").getTextValue();
		JsonNode study = get("/api/account/local_sessions?includePatients=false").get("list").get(0);
		assertEquals(recId, study.get("studyHashId").getTextValue());
		assertEquals(questionnaire, study.get("questionnaire").getTextValue());

		get("/api/attachments/init");
		File picked = new File(context.getCacheDir(), "scan.pdf");
		Files.write(picked.toPath(), "%PDF-1.4 scan".getBytes(StandardCharsets.UTF_8));
		AppController controller = AppController.getInstance(context);
		// Robolectric delivers the file chooser result as if the user had picked the file.
		shadowOf(controller.getActivity()).callOnActivityResult(ForResultHandler.FILECHOOSER_RESULTCODE, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		Object bridge = shadowOf(controller.getView()).getJavascriptInterface("Android");
		// The bridge is reached by reflection because only its name is known here.
		bridge.getClass().getMethod("commitAttachments", String.class).invoke(bridge, "[]");
		assertEquals(recId, get("/api/attachments/save?recId=" + recId).get("recId").getTextValue());

		JsonNode item = mapper.readTree(get("/api/attachments/get?recId=" + recId).get("attachments").getTextValue()).get(0);
		String key = item.get("file").get("key").getTextValue();
		assertEquals(recId + "/scan.pdf", key);
		File saved = new File(new File(controller.getRecordsDir(), "attachments"), key);
		assertEquals("%PDF-1.4 scan", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void storedReadsAreResampledScaledAndFilteredAsRequested() throws Exception {
		// Lead I: 656 units is 2 mV and the sine's 328 units 1 mV at 328 units per mV; lead II
		// flips sign each sample, the highest frequency 400 Hz allows.
		logIn();
		// lead I: 2 mV offset plus a 1 mV, 2 Hz sine; lead II: +-100 units at 200 Hz; V: 0
		String recId = writeRecord(new Date(), 1, 4 * RATE,
				n -> new int[] {656 + (int) Math.round(328 * Math.sin(2 * Math.PI * 2 * n / RATE)), n % 2 == 0 ? 100 : -100, 0})
				.getSessionId();
		String read = "/api/read_data?record_hash=" + recId;
		int[][] asIs = values(get(read + "&cx=800" + ONE_TO_ONE));
		// Doubling rx and ry halves both the points per second and the amplitude.
		int[][] half = values(get(read + "&cx=400" + ONE_TO_ONE.replace("rx=2.5&ry=3.0487", "rx=5&ry=6.0974")));
		// The first and last 20 points are left out; between them each half point matches every
		// second full point halved, within 6 units.
		for (int k = 20; k < 380; k++) { // 200 points per second at half the amplitude
			assertEquals(asIs[0][2 * k] / 2.0, half[0][k], 6);
		}
		int[][] baseline = values(get(read + "&cx=1200" + ONE_TO_ONE + "&bl=true"));
		assertEquals(656, mean(asIs[0], 0, 800), 2);
		// With bl=true the 2 mV offset is gone: the mean from point 400 on is near 0, against 656
		// unfiltered.
		assertEquals(0, mean(baseline[0], 400, 1200), 10);
		int[][] smooth = values(get(read + "&cx=800" + ONE_TO_ONE + "&sm=true"));
		assertEquals(100, Math.abs(asIs[1][400]));
		// With sm=true the sample-to-sample flip of ±100 on lead II shrinks below 10.
		assertTrue(Math.abs(smooth[1][400]) < 10);
	}

	@Test
	public void expandedLeadsAreTheLimbLeadsOfIAndII() throws Exception {
		logIn();
		// Constant leads, so every point equals the first: I = 100, II = 300 give III = 200, aVR =
		// -200, aVL = -50, aVF = 250, and V stays -50.
		String recId = writeRecord(new Date(), 1, 2 * RATE, n -> new int[] {100, 300, -50}).getSessionId();
		int[][] leads = values(get("/api/read_data?record_hash=" + recId + "&cx=10" + ONE_TO_ONE + "&shouldExpand=true"));
		int[] firstPoint = new int[leads.length];
		for (int lead = 0; lead < leads.length; lead++) {
			firstPoint[lead] = leads[lead][0];
		}
		// I, II, III = II - I, aVR = -(I + II) / 2, aVL = I - II / 2, aVF = II - I / 2, V
		assertArrayEquals(new int[] {100, 300, 200, -200, -50, 250, -50}, firstPoint);
	}

	/**
	 * Records a live block and checks the saved .sig file against the raw samples read, and its
	 * .ri record info. The file name must start with the record id, and the format detector must
	 * tell this JSON file from a version 1 file.
	 */
	@Test
	public void aRecordingIsAnIxratecV2SignalWithItsRecordInfo() throws Exception {
		logIn();
		get("/osc/emulation?type=saw");
		get("/osc/start");
		String recId = get("/osc/start_recording").get("recId").getTextValue();
		JsonNode raw = get(LIVE).get("raw_series");
		get("/osc/stop_recording");
		get("/osc/stop");
		get("/osc/save_recording");

		File[] sig = AppController.getInstance(context).getRecordsDir().listFiles((dir, name) -> name.endsWith(".sig"));
		assertEquals(1, sig.length);
		// The record id is followed by numeric fields joined by underscores.
		assertTrue(sig[0].getName(), sig[0].getName().matches(recId + "\\.\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.sig"));
		// Each open descriptor of the process is resolved through /proc/self/fd (Linux only); none
		// may point at the signal file.
		for (File fd : new File("/proc/self/fd").listFiles()) { // the save left the signal file closed
			assertFalse(sig[0].getCanonicalPath().equals(fd.getCanonicalPath()));
		}
		assertEquals(RecordType.REST_JSON, RecordFormatDetector.detect(sig[0]));
		JsonNode signal = mapper.readTree(sig[0]);
		assertEquals("Ixratec ECG v2", signal.get("header").get("formatName").getTextValue());
		assertEquals(recId, signal.get("header").get("recordId").getTextValue());
		assertEquals(RATE, signal.get("header").get("samplingRate").getIntValue());
		assertEquals(raw, signal.get("ecg"));
		assertEquals(raw.size(), signal.get("footer").get("numberOfSamples").getIntValue());
		assertEquals(3, signal.get("footer").get("numberOfLeads").getIntValue());
		// Duration in milliseconds from the sample count: samples * 1000 / 400.
		assertEquals(raw.size() * 1000 / RATE, signal.get("footer").get("duration").getIntValue());

		// The record info sits next to the signal file with the .ri extension.
		RecordInfoEntity ri = SQLiteUtils.readRecordInfo(new File(sig[0].getPath().replace(".sig", ".ri")), context);
		assertEquals(raw.size(), ri.getGlvectorsInFile());
		assertEquals(RATE, ri.getSamplingRate());
		assertEquals(328, ri.getUnitsInMv());
		assertEquals(1, ri.getElectrodesPosition());

		File holter = new File(context.getCacheDir(), "holter.sig");
		Files.write(holter.toPath(), "Ixratec ECG v1\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".getBytes(StandardCharsets.US_ASCII));
		// A file starting with the version 1 label is detected as the binary holter type.
		assertEquals(RecordType.HOLTER_BIN, RecordFormatDetector.detect(holter));
	}

	/**
	 * Gives the values of all leads for sample n, one per lead.
	 */
	private interface Samples {
		int[] at(int n);
	}

	/** A record as the recorder writes it, in the logged-in user's records folder. */
	private IxratecFiles writeRecord(Date start, int electrodesPosition, int samples, Samples signal) throws Exception {
		RecordingConfig config = new RecordingConfig();
		config.setRecordingType(RecordingConfig.RecordingType.ECG);
		config.setElectrodesPosition(electrodesPosition);
		DeviceInfo device = new DeviceInfo();
		device.setDeviceName("DemoDev");
		device.setDeviceNumber("0000");
		Ixratec2ReaderWriter writer = new Ixratec2ReaderWriter(context);
		// Files go into the records folder of the logged-in user; the start date orders the
		// sessions in local_sessions.
		IxratecFiles files = writer.init(AppController.getInstance(context).getRecordsDir(), device, start, "Doc1", config, new EcgParameters());
		for (int n = 0; n < samples; n++) {
			writer.appendEcgVector(signal.at(n));
		}
		PrimaryRecordInfo info = writer.readPrimaryRecordInfo();
		// The lead count is set in the record info before close, so reads treat the record as 3
		// leads.
		info.setNumberOfLeads(3);
		writer.writePrimaryRecordInfo(info);
		writer.close(null);
		return files;
	}

	/** The samples of each series of a /api/read_data answer. */
	private static int[][] values(JsonNode answer) {
		// A point's y grows downward from the series offset, so a sample is offset minus y.
		JsonNode series = answer.get("data").get("series");
		int[][] values = new int[series.size()][];
		for (int lead = 0; lead < values.length; lead++) {
			JsonNode points = series.get(lead).get("points");
			values[lead] = new int[points.size()];
			for (int k = 0; k < points.size(); k++) {
				values[lead][k] = series.get(lead).get("offset").getIntValue() - points.get(k).get(1).getIntValue();
			}
		}
		return values;
	}

	/**
	 * Mean over the half-open range [from, to).
	 */
	private static double mean(int[] values, int from, int to) {
		double sum = 0;
		for (int k = from; k < to; k++) {
			sum += values[k];
		}
		return sum / (to - from);
	}

	/**
	 * Reads the study ids from list entries that nest the study under "session".
	 */
	private static List<String> studyIds(JsonNode list) {
		List<String> ids = new ArrayList<String>();
		for (JsonNode entry : list) {
			ids.add(entry.get("session").get("studyHashId").getTextValue());
		}
		return ids;
	}

	private int wavDataLength(int rawId) throws Exception {
		try (InputStream in = context.getResources().openRawResource(rawId)) {
			// Subtracts 44, the size of a canonical PCM WAV header, to get the bytes of sound
			// data.
			return in.readAllBytes().length - 44;
		}
	}

	/**
	 * Waits up to 500 x 10 ms = 5 s for the played total, then requires it to match exactly.
	 */
	private static void waitFor(AtomicInteger played, int bytes) throws InterruptedException {
		for (int i = 0; i < 500 && played.get() < bytes; i++) {
			Thread.sleep(10);
		}
		assertEquals(bytes, played.get());
	}

	/**
	 * Logs in the demo account; record and session calls depend on it.
	 */
	private void logIn() throws Exception {
		assertEquals("doctor@example.org", get("/api/account/login?email=doctor%40example.org&password=heart-123").get("email").getTextValue());
	}

	/**
	 * Host.get returns the answer body, parsed here as JSON.
	 */
	private JsonNode get(String pathAndQuery) throws Exception {
		return mapper.readTree(Host.get(pathAndQuery));
	}
}
