/*
 * Runs the sound, spirometer and printer jobs through the app's local HTTP API, with Host starting
 * and stopping the app around each test. Results are observed through Robolectric shadows: the web
 * view's last evaluated JavaScript for volumes, an AudioTrack listener for played bytes, the
 * printer class's received bytes, and record files on disk. Other tests call units directly: WAV
 * header parsing, the gain filter, the recorder's lifecycle and Pond flow from pitch. The helpers
 * at the end wrap Host.get with Jackson and poll conditions while idling the main looper.
 */
package com.torvebex.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.util.Base64;

import com.torvebex.application.AppController;
import com.torvebex.server.ApiListener;
import com.torvebex.spirometer.PondSpirometerManager;
import com.torvebex.stubs.Host;
import com.torvebex.stubs.HostRunner;
import com.torvebex.stubs.audio.MicrophoneFeeder;
import com.torvebex.stubs.device.SimulatedDevice;
import com.torvebex.stubs.printer.PrinterStandIn;
import com.torvebex.view.ECGWebView;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sound, spirometer and thermal printer jobs through the HTTP API with the microphone, device
 * and printer stand-ins, and the rules they rest on (WAV header, gain filter, flow from pitch).
 */
@RunWith(HostRunner.class)
public class SoundJobsTest {

	/**
	 * Captures both numbers of a notifyAudioVolume(a,b) call. The character class allows a sign,
	 * dot and E, so values in scientific notation also match.
	 */
	private static final Pattern VOLUME = Pattern.compile("notifyAudioVolume\\(([-0-9.E]+),([-0-9.E]+)\\)");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Collects every byte written to any AudioTrack while the listener is registered. Both the
	 * listener and playedBytes lock on it, because the writes come from the player's thread and
	 * the test reads from its own.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> {
		synchronized (played) {
			played.write(data, 0, data.length);
		}
	};

	@After
	public void stop() {
		// The listener list is static on ShadowAudioTrack, so a listener left registered would
		// keep collecting during later tests.
		ShadowAudioTrack.removeAudioDataListener(player);
		Host.stopApp();
	}

	@Test
	public void soundStreamingSendsTheVolumeToTheViewAndEchoes() throws Exception {
		Host.startApp();
		ShadowAudioTrack.addAudioDataListener(player);
		assertEquals(400, get("/osc/start?mode=6").get("samplingRate").getIntValue());
		double[] volume = awaitVolume();
		assertTrue(volume[0] > 0);
		// Any played bytes show that the microphone sound is echoed back out.
		waitFor(() -> playedBytes().length > 0);
		assertSuccess("/osc/stop?mode=6");

		get("/api/device/connect?devMac=" + SimulatedDevice.MAC + "&devName=x");
		get("/osc/start?mode=3");
		// Clears the last script first, so a volume call left over from mode 6 cannot satisfy the
		// next wait.
		clearView();
		assertTrue(awaitVolume()[0] > 0);
		// and the device's 3 ECG channels run beside the sound
		waitFor(() -> channels() == 3);
		assertSuccess("/osc/stop?mode=3");
	}

	@Test
	public void recordedSoundIsSavedWithItsDurationAndPlaysBack() throws Exception {
		Host.startApp();
		login();
		get("/osc/start?mode=2");
		String recId = get("/osc/start_recording?mode=2").get("recId").getTextValue();
		long end = System.currentTimeMillis() + 1500;
		// Records for at least 1.5 s before stopping.
		waitFor(() -> System.currentTimeMillis() > end);
		assertSuccess("/osc/stop_recording");
		assertEquals("Anonymous", get("/osc/save_recording").get("name").getTextValue());
		assertSuccess("/osc/stop?mode=2");

		byte[] wav = Files.readAllBytes(recordFile(recId, ".wav").toPath());
		// The canonical WAV header is 44 bytes, and the rest is sample data.
		int payload = wav.length - 44;
		// 22050 bytes is half a second of 16-bit mono at 22050 Hz.
		assertTrue(payload > 22050);
		// Offset 40 holds the data chunk size, which must match the bytes actually written.
		assertEquals(payload, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
		JsonNode sound = get("/api/read_metadata?record_hash=" + recId).get("sound");
		// The duration in ms is bytes * 1000 / rate / 2 bytes per sample, so 66150 bytes gives
		// 1500 ms.
		assertEquals(payload * 1000L / 22050 / 2, sound.get("soundDuration").getIntValue());
		assertEquals("WAV", sound.get("soundFormat").getTextValue());

		ShadowAudioTrack.addAudioDataListener(player);
		assertSuccess("/sound/play_record?recId=" + recId);
		waitFor(() -> playedBytes().length >= payload);
		// Playback must be exactly the sample data, with no header bytes.
		assertArrayEquals(Arrays.copyOfRange(wav, 44, wav.length), playedBytes());
		// Playing with no recId must answer HTTP 400, read directly from the connection.
		assertEquals(400, status("/sound/play_record"));
	}

	@Test
	public void filterParametersSetWhileStreamingActAndOutliveARestart() throws Exception {
		Host.startApp();
		login();
		JsonNode defaults = get("/api/account/getAudioFiltersParameters");
		assertEquals(5.0, defaults.get("gain").getDoubleValue(), 0);
		assertEquals(10000, defaults.get("gainThreshold").getIntValue());
		get("/osc/start?mode=2");
		double[] volume = awaitVolume();
		// At the default gain of 5, with the fed tone under the threshold, the output volume is
		// well above the input.
		assertTrue(volume[1] > 2 * volume[0]);

		assertSuccess("/api/account/setAudioFiltersParameters?gain=2&gainThreshold=3000&lowPassActive=false"
				+ "&beeFilterGainIndex=3&shouldSaveValues=true");
		// The first wait may match a volume computed before the new parameters applied, so it is
		// skipped and the next one is measured.
		clearView();
		awaitVolume();
		clearView();
		// the fed tone (4000) is above the new threshold, so the limiter holds it at a tenth
		volume = awaitVolume();
		assertTrue(volume[1] < 0.2 * volume[0]);
		assertSuccess("/osc/stop?mode=2");

		// Restarting proves that shouldSaveValues stored the parameters, not just applied them.
		Host.stopApp();
		Host.startApp();
		JsonNode saved = get("/api/account/getAudioFiltersParameters");
		assertEquals(2.0, saved.get("gain").getDoubleValue(), 0);
		assertEquals(3000, saved.get("gainThreshold").getIntValue());
		assertEquals(false, saved.get("lowPassActive").getBooleanValue());
		assertEquals(3, saved.get("beeFilterGainIndex").getIntValue());
	}

	@Test
	public void stethoscopeDeviceSoundComesThroughTheDeviceLink() throws Exception {
		Host.startApp();
		login();
		JsonNode device = connectAs(SimulatedDevice.STETHOSCOPE_NAME).get("stethoscope");
		assertTrue(device.get("connected").getBooleanValue());
		get("/osc/start?mode=2");
		String recId = get("/osc/start_recording?mode=2").get("recId").getTextValue();
		// the volume is the peak of a 10-sample average of the tone: about 0.9 of its amplitude
		assertTrue(awaitVolume()[0] > 0.8 * SimulatedDevice.SOUND_AMPLITUDE / 32767);
		assertSuccess("/osc/stop_recording");
		get("/osc/save_recording");
		assertSuccess("/osc/stop?mode=2");

		// the unfiltered record is the device's tone, at the stethoscope's 8 kHz
		ByteBuffer raw = ByteBuffer.wrap(Files.readAllBytes(recordFile(recId, "_raw.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Offset 24 in the header is the sample rate.
		assertEquals(SimulatedDevice.SOUND_RATE, raw.getInt(24));
		assertEquals(raw.capacity() - 44, raw.getInt(40));
		// At least 8000 data bytes, which is 4000 samples or half a second at 8 kHz.
		assertTrue(raw.capacity() >= 44 + 8000);
		short[] samples = new short[(raw.capacity() - 44) / 2];
		raw.position(44);
		raw.asShortBuffer().get(samples);
		// Recording starts at an unknown point in the tone, so each phase of one period is tried.
		// Two samples are matched, because one value occurs twice per cycle, once rising and once
		// falling. Once a phase fits, every later sample must follow it.
		int period = SimulatedDevice.SOUND_RATE / SimulatedDevice.SOUND_HZ;
		for (int phase = 0; phase < period; phase++) {
			if (samples[0] == tone(phase) && samples[1] == tone(phase + 1)) {
				for (int i = 0; i < samples.length; i++) {
					assertEquals("sample " + i, tone(phase + i), samples[i]);
				}
				return;
			}
		}
		fail("not the device's tone: " + samples[0] + ", " + samples[1]);
	}

	@Test
	public void pondSpirometerGivesTheFlowOfTheFedPitchAndKeepsResults() throws Exception {
		Host.startApp();
		login();
		// Type 1 is the Pond spirometer, with its pitch taken from the fed microphone tone.
		assertSuccess("/api/spirometer/start_spirometer?spirometerType=1&pitchFromServer=true");
		List<Double> flow = new ArrayList<Double>();
		waitFor(() -> addData(flow) >= 4);
		assertSuccess("/api/spirometer/stop_spirometer");
		for (double value : flow) {
			// Flow is (4000 - pitch) * 0.00671875, so a tone below 4000 gives positive flow.
			assertEquals((4000 - MicrophoneFeeder.TONE_HZ) * 0.00671875, value, 0.05);
		}

		// The results are the URL-encoded JSON {"fvc":3.2}, saved with an empty patient id.
		String recId = get("/api/spirometer/save_spirometer_results?patId=&results=%7B%22fvc%22:3.2%7D").get("recId").getTextValue();
		assertEquals(3.2, get("/api/spirometer/get_spirometer_record_data?recId=" + recId).get("fvc").getDoubleValue(), 0);
		assertSuccess("/api/spirometer/edit_spirometer_results?recId=" + recId + "&results=%7B%22fvc%22:3.5%7D");
		assertEquals(3.5, get("/api/spirometer/get_spirometer_record_data?recId=" + recId).get("fvc").getDoubleValue(), 0);

		assertSuccess("/api/spirometer/set_volume?volume=5");
		JsonNode max = get("/api/spirometer/set_volume_to_maximum");
		// Switching to maximum reports the volume that was set before it.
		assertEquals(5, max.get("volumeBeforeMaximum").getIntValue());
		assertTrue(max.get("isMaxVolume").getBooleanValue());
	}

	@Test
	public void beeSpirometerGivesTheFlowOfTheDevicesTurbine() throws Exception {
		Host.startApp();
		assertTrue(connectAs(SimulatedDevice.SPIROMETER_NAME).get("spirometer").get("connected").getBooleanValue());
		assertSuccess("/api/spirometer/start_spirometer?spirometerType=0");
		List<Double> flow = new ArrayList<Double>();
		waitFor(() -> addData(flow) >= 20);
		assertSuccess("/api/spirometer/stop_spirometer");
		// blowing out at one turn per 10 ms: 12.41 + (12.91 - 12.41) * 5000 / 6000 per turn, per 10 ms slot;
		// the first slot has no flow, as no turn has been timed yet
		double expected = 1000 * (12.41 + 0.5 * 5000 / 6000) / SimulatedDevice.TURBINE_PERIOD_US;
		// An exact 0 is required for the first slot, and the rest equal the expected flow to
		// within 1e-9.
		assertEquals(0, flow.get(0), 1e-9);
		for (double value : flow.subList(1, flow.size())) {
			assertEquals(expected, value, 1e-9);
		}
	}

	@Test
	public void pageImagePrintsOnTheThermalPrinter() throws Exception {
		Host.startApp();
		boolean listed = false;
		// The printer list must include the printer class's MAC.
		for (JsonNode printer : get("/api/thermal_printer/get_printers")) {
			listed |= PrinterStandIn.MAC.equals(printer.get("devMac").getTextValue());
		}
		assertTrue(listed);
		assertSuccess("/api/thermal_printer/connect_printer?devMac=" + PrinterStandIn.MAC + "&devName=Printer");

		// A white 96 x 24 image whose top row is black for its left 48 pixels.
		Bitmap image = Bitmap.createBitmap(96, 24, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.WHITE);
		for (int x = 0; x < 48; x++) {
			image.setPixel(x, 0, Color.BLACK);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Hands the PNG to the JavaScript bridge registered as Android, as the page would.
		ECGWebView view = AppController.getInstance(null).getView();
		((ECGWebView.JavaScriptBridge) shadowOf(view).getJavascriptInterface("Android"))
				.saveImage("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
		assertSuccess("/api/thermal_printer/print?paperSize=58");
		assertSuccess("/api/thermal_printer/print?paperSize=80");

		// 384 dots of 58 mm paper: 48 bytes a line, 24 * 4 lines in bands of 24;
		// 576 dots of 80 mm paper: 72 bytes a line, 24 * 6 lines
		int size = 2 + 4 * (8 + 24 * 48) + 3;
		int size80 = 2 + 6 * (8 + 24 * 72) + 3;
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 s for the bytes of both jobs.
		while (PrinterStandIn.received().length < size + size80 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		byte[] paper = PrinterStandIn.received();
		assertEquals(size + size80, paper.length);
		// ESC @, then GS v 0 with mode 0, a width of 48 bytes and a height of 24 lines, low byte
		// first.
		assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0, 24, 0}, Arrays.copyOf(paper, 10));
		assertEquals((byte) 0xFF, paper[10]);
		// The 48 black pixels become 192 dots, or 24 bytes of 0xFF, so the last byte of the first
		// line stays white.
		assertEquals(0, paper[10 + 47]);
		assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 72, 0, 24, 0}, Arrays.copyOfRange(paper, size, size + 10));
	}

	@Test
	public void wavHeaderGivesTheDurationOfItsData() throws Exception {
		// The data size is 22050 bytes, and 16-bit stereo at 22050 Hz uses 88200 bytes a second,
		// so the duration is 250 ms.
		AudioFile stereo = AudioUtils.readFormat(wav(2, 22050, 22050 * 2 * 2 / 4));
		assertEquals(2, stereo.getNumberOfChannels());
		assertEquals(16, stereo.getSampleSizeInBits());
		assertEquals(250, stereo.getDuration());

		File avi = wav(1, 8000, 100);
		byte[] bytes = Files.readAllBytes(avi.toPath());
		File cut = tmp.newFile();
		// Keeps only 40 bytes of the header, so reading it must throw an IOException.
		Files.write(cut.toPath(), Arrays.copyOf(bytes, 40));
		// Replacing the RIFF type with AVI makes the file a non-WAV, for which readFormat returns
		// null.
		System.arraycopy("AVI ".getBytes(), 0, bytes, 8, 4);
		Files.write(avi.toPath(), bytes);
		assertNull(AudioUtils.readFormat(avi));
		try {
			AudioUtils.readFormat(cut);
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void gainFilterAmplifiesBelowTheThresholdAndLimitsAbove() {
		short[] loud = new short[3 + 883];
		Arrays.fill(loud, (short) 1000);
		loud[1] = -7000;
		loud[2] = 12000;
		// 12000 exceeds the threshold of 10000, so the gain drops to 0.1 for the whole buffer:
		// 1000 gives 100, -7000 gives -700 and 12000 gives 1200.
		short[] out = filter(new AudioGainFilter(5, 10000), loud);
		// the loud sample drops the gain to 0.1, also for the samples before it in the buffer
		assertEquals(100, out[0]);
		assertEquals(-700, out[1]);
		assertEquals(1200, out[2]);
		assertEquals(100, out[3 + 881]);
		// after 882 quiet samples the gain climbs a tenth of its target
		assertEquals(600, out[3 + 882]);

		// With nothing over the threshold, the gain of 5 applies, and results out of range clamp
		// instead of wrapping: -35000 becomes -32768 and 35000 becomes 32767.
		assertArrayEquals(new short[]{5000, -32768, 32767}, filter(new AudioGainFilter(5, 10000), new short[]{1000, -7000, 7000}));
		// A gain of 1 with the highest threshold leaves the samples unchanged.
		assertArrayEquals(new short[]{1000, -7000}, filter(new AudioGainFilter(1, Short.MAX_VALUE), new short[]{1000, -7000}));
	}

	@Test
	public void recorderRecordsAgainAfterAResetButNotIntoAFileItCannotOpen() throws Exception {
		Host.startApp();
		ExtAudioRecorder recorder = new ExtAudioRecorder(MediaRecorder.AudioSource.MIC, 22050,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		recorder.start();
		recorder.stop();
		// After stop, reset must bring the recorder back to a state where start works again.
		recorder.reset();
		recorder.start();
		File wav = tmp.newFile();
		recorder.startRecording(wav.getPath(), null);
		// Any length over 44 means samples followed the header.
		waitFor(() -> wav.length() > 44);
		recorder.stopRecording();

		// A path inside a missing folder cannot be opened, so the recorder must go to ERROR.
		recorder.startRecording(new File(tmp.getRoot(), "missing/record.wav").getPath(), null);
		assertEquals(ExtAudioRecorder.State.ERROR, recorder.getState());
		recorder.release();
	}

	@Test
	public void pondFlowIsNegativeAbovePitch4000AndDefaultWithoutCrossings() throws Exception {
		// Clears the microphone source, so the manager works only on the buffers passed to it
		// below.
		ShadowAudioRecord.clearSource();
		PondSpirometerManager spirometer = new PondSpirometerManager(RuntimeEnvironment.getApplication(), null);
		spirometer.startSpirometer(false);
		short[] samples = new short[3 * 512];
		for (int i = 0; i < samples.length; i++) {
			// A 4900 Hz sine of amplitude 4000 sampled at 44100 Hz, over three 512-sample windows.
			samples[i] = (short) Math.round(4000 * Math.sin(2 * Math.PI * 4900 * i / 44100.0));
		}
		spirometer.onAudioStreamDataReady(bytes(samples));
		spirometer.onAudioStreamDataReady(new byte[2 * 3 * 512]);
		JsonNode data = new ObjectMapper().readTree(spirometer.getNextData()).get("data");
		spirometer.stopSpirometer();

		// Each buffer of three 512-sample windows gives three values, so the two buffers give six.
		assertEquals(6, data.size());
		// A pitch above 4000 gives negative flow: (4000 - 4900) * 0.00671875.
		assertEquals((4000 - 4900) * 0.00671875, data.get(2).getDoubleValue(), 1e-9);
		// a window of silence has no period: the default 10000 Hz
		assertEquals((4000 - 10000) * 0.00671875, data.get(5).getDoubleValue(), 0);
	}

	// ---------------------------------------------------------------- helpers

	private static JsonNode get(String path) throws IOException {
		return new ObjectMapper().readTree(Host.get(path));
	}

	private static void assertSuccess(String path) throws IOException {
		// Passing the path as the message names the failing call.
		assertEquals(path, "success", get(path).get("result").getTextValue());
	}

	/**
	 * Reads the HTTP status directly, so a 400 answer can be checked as a value.
	 */
	private static int status(String path) throws IOException {
		URL url = new URL("http://" + ApiListener.LOCALHOST + ":" + ECGWebView.PORT + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	private static void login() throws IOException {
		assertEquals("doctor", get("/api/account/login?email=doctor@example.org&password=heart-123").get("userType").getTextValue());
	}

	/** Names the device stand-in through the app, then connects it again under that name. */
	private static JsonNode connectAs(String name) throws IOException {
		get("/api/device/connect?devMac=" + SimulatedDevice.MAC + "&devName=x");
		// The new name and number take effect on the next connection, so the device is
		// disconnected and connected again.
		assertSuccess("/api/device/set_device_name_number?name=" + name + "&number=" + SimulatedDevice.NUMBER);
		assertSuccess("/api/device/disconnect");
		return get("/api/device/connect?devMac=" + SimulatedDevice.MAC + "&devName=x");
	}

	/**
	 * Idles the main looper on each round, so work posted to the main thread can run. The test
	 * fails after 30 s.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Host.idleMainLooper();
			Thread.sleep(10);
		}
	}

	private static ECGWebView view() {
		return AppController.getInstance(null).getView();
	}

	private static void clearView() {
		Host.idleMainLooper();
		// Evaluating an empty script replaces the last one, so awaitVolume waits for a new volume
		// call.
		view().evaluateJavascript("", null);
	}

	/** The pre- and post-filter volume of the next notifyAudioVolume call the view gets. */
	private static double[] awaitVolume() throws InterruptedException {
		// The one-element array lets the lambda pass its matcher out.
		Matcher[] m = new Matcher[1];
		waitFor(() -> {
			String js = shadowOf(view()).getLastEvaluatedJavascript();
			m[0] = VOLUME.matcher(js == null ? "" : js);
			return m[0].find();
		});
		return new double[]{Double.parseDouble(m[0].group(1)), Double.parseDouble(m[0].group(2))};
	}

	/**
	 * Wraps IOException as unchecked, since a BooleanSupplier cannot throw checked exceptions.
	 */
	private static int channels() {
		try {
			return get("/osc/get_osc_channels_number").get("channelsNumber").getIntValue();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Appends the values of this call to flow and returns the running total.
	 */
	private static int addData(List<Double> flow) {
		try {
			for (JsonNode value : get("/api/spirometer/get_spirometer_data").get("data")) {
				flow.add(value.getDoubleValue());
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return flow.size();
	}

	private static File recordFile(String recId, String suffix) throws Exception {
		File dir = AppController.getInstance(null).getRecordsDir();
		for (File file : dir.listFiles()) {
			String name = file.getName();
			// A record's .wav name also ends with .wav when it is the _raw.wav file, so that file
			// is excluded unless the suffix itself starts with an underscore.
			if (name.startsWith(recId + ".") && name.endsWith(suffix) && (suffix.startsWith("_") || !name.endsWith("_raw.wav"))) {
				return file;
			}
		}
		throw new AssertionError("no " + suffix + " of " + recId + " in " + dir);
	}

	private static short tone(int n) {
		// Sample n of the device's tone, computed as the test expects it.
		return (short) Math.round(SimulatedDevice.SOUND_AMPLITUDE * Math.sin(2 * Math.PI * SimulatedDevice.SOUND_HZ * n / SimulatedDevice.SOUND_RATE));
	}

	private byte[] playedBytes() {
		synchronized (played) {
			return played.toByteArray();
		}
	}

	private File wav(int channels, int rate, int dataBytes) throws IOException {
		ByteBuffer h = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
		// A 16-bit PCM header: byte rate rate * 2 * channels, block align 2 * channels, and
		// dataBytes of zero samples after it.
		h.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) channels).putInt(rate).putInt(rate * 2 * channels).putShort((short) (2 * channels))
				.putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
		File file = tmp.newFile();
		Files.write(file.toPath(), h.array());
		return file;
	}

	private static short[] filter(AudioFilter filter, short[] samples) {
		// Converts the shorts to little-endian bytes, applies the filter, then reads the output
		// back as shorts.
		ByteBuffer out = ByteBuffer.wrap(filter.apply(bytes(samples))).order(ByteOrder.LITTLE_ENDIAN);
		short[] result = new short[samples.length];
		out.asShortBuffer().get(result);
		return result;
	}

	private static byte[] bytes(short[] samples) {
		ByteBuffer b = ByteBuffer.allocate(2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
		b.asShortBuffer().put(samples);
		return b.array();
	}
}
