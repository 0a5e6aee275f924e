package com.torvebex.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.torvebex.application.AppController;
import com.torvebex.stubs.Host;
import com.torvebex.stubs.HostRunner;
import com.torvebex.stubs.bluetooth.BluetoothPeers;
import com.torvebex.stubs.device.SimulatedDevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * The ECG device jobs over the app's HTTP API against the simulated device (Bluetooth and USB),
 * and the link rules they rest on: lost commands are resent, a block gap restarts the holter read,
 * a device that falls silent is dropped.
 */
@RunWith(HostRunner.class)
public class DeviceJobsTest {

	private static final String CONNECT = "/api/device/connect?devName=Ixratec%20ECG&devMac=" + SimulatedDevice.MAC;

	private final ObjectMapper mapper = new ObjectMapper();

	@Before
	public void startApp() {
		Host.startApp();
	}

	@After
	public void stopApp() {
		SimulatedDevice.unplugUsb();
		Host.get("/osc/stop"); // its QRS beep thread ends only so
		Host.get("/api/device/disconnect");
		Host.stopApp();
	}

	private JsonNode get(String path) throws IOException {
		return mapper.readTree(Host.get(path));
	}

	/** Asks path until the answer passes, for at most seconds. */
	private JsonNode await(String path, Predicate<JsonNode> done, int seconds) throws Exception {
		// Multiplying by 1000L keeps the product in long.
		long end = System.currentTimeMillis() + seconds * 1000L;
		JsonNode answer;
		// The path is always asked at least once, and the failure message carries the last answer
		// seen.
		while (!done.test(answer = get(path))) {
			if (System.currentTimeMillis() > end) {
				fail(path + " still answers " + answer);
			}
			Thread.sleep(100);
		}
		return answer;
	}

	private JsonNode ecg() throws IOException {
		return get("/api/device/current").get("ecg");
	}

	private void login() throws IOException {
		assertEquals("Maria", get("/api/account/login?email=doctor@example.org&password=heart-123").get("firstName").getTextValue());
	}

	@Test
	public void theDeviceIsPaired() throws Exception {
		assertTrue(Host.get("/api/device/paired").contains("\"devMac\":\"" + SimulatedDevice.MAC + "\""));
	}

	@Test
	public void discoveryFindsTheDevice() throws Exception {
		assertEquals("success", get("/api/device/discover").get("result").getTextValue());
		assertTrue(get("/api/device/is_discovering").get("scanning").asBoolean());
		assertTrue(Host.get("/api/device/new").contains("\"devName\":\"" + SimulatedDevice.BT_NAME + "\""));
		get("/api/device/stop_discovering");
		assertFalse(get("/api/device/is_discovering").get("scanning").asBoolean());

		// the receivers of a destroyed activity are registered again for the next one
		AppController controller = AppController.getInstance(null);
		Activity activity = controller.getActivity();
		// Destroying and then creating with the same activity stands in for the activity being
		// recreated.
		controller.onActivityDestroy();
		controller.onActivityCreate(activity);
		get("/api/device/discover");
		assertTrue(Host.get("/api/device/new").contains("\"devName\":\"" + SimulatedDevice.BT_NAME + "\""));
	}

	@Test
	public void connectsDisconnectsAndReconnectsAfterTheScreenWasOff() throws Exception {
		JsonNode device = get(CONNECT).get("ecg");
		assertEquals(SimulatedDevice.NAME, device.get("devName").getTextValue());
		assertEquals(SimulatedDevice.NUMBER, device.get("devNum").getTextValue());
		assertEquals(SimulatedDevice.FIRMWARE, device.get("fwVersion").getTextValue());
		assertEquals("BT", ecg().get("connectionType").getTextValue());
		// An unknown MAC gets an errorCode answer, not a thrown error.
		assertTrue(get("/api/device/connect?devName=X&devMac=00:11:22:33:44:55").has("errorCode"));

		get("/api/device/disconnect");
		assertFalse(ecg().get("connected").asBoolean());
		assertEquals(SimulatedDevice.NAME, get(CONNECT).get("ecg").get("devName").getTextValue());

		// With the screen off the app lets the device go, and holter status then answers with an
		// errorCode until the screen comes back on.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idleMainLooper();
		Thread.sleep(1000); // the device is let go on a thread of its own
		await("/api/holter/status", a -> a.has("errorCode"), 15);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		await("/api/holter/status", a -> a.has("deviceStatus"), 10);
	}

	@Test
	public void usbMonitorConnectsAPluggedDevice() throws Exception {
		SimulatedDevice.plugUsb();
		await("/api/device/current", a -> "USB".equals(a.get("ecg").get("connectionType").getTextValue()), 10);
		assertEquals(SimulatedDevice.NAME, ecg().get("devName").getTextValue());
	}

	@Test
	public void deviceSettingsReachTheDevice() throws Exception {
		get(CONNECT);
		assertEquals(3, get("/api/device/get_ecg_parameters").get("numberOfChannels").asInt());
		assertEquals("success", get("/api/device/set_ac_filter?val=60").get("result").getTextValue());
		assertEquals(60, get("/api/device/get_ecg_parameters").get("acFilterMode").asInt());
		assertEquals(1, get("/api/device/get_electrodes_position").get("electrodesPosition").asInt());

		get("/api/device/set_device_name_number?name=BEE-7&number=0042");
		get("/api/device/disconnect");
		JsonNode device = get(CONNECT).get("ecg");
		assertEquals("BEE-7", device.get("devName").getTextValue());
		assertEquals("0042", device.get("devNum").getTextValue());
	}

	@Test
	public void liveEcgShowsTheDevicesHeartRate() throws Exception {
		get(CONNECT);
		assertEquals(400, get("/osc/start").get("samplingRate").asInt());
		// Gives the stream time to gather enough beats for a heart rate.
		Thread.sleep(3000);
		assertEquals(3, get("/osc/get_osc_channels_number").get("channelsNumber").asInt());
		JsonNode data = get("/osc/read_data?rx=1000&ry=500&cx=10&cy=10&leadSelection=0");
		assertEquals(3, data.get("series").size());
		// Allows 72 to 78 beats per minute.
		assertEquals(75, data.get("HR").get("value").asInt(), 3);
		assertEquals("success", get("/osc/stop").get("result").getTextValue());
	}

	@Test
	public void holterRecordingIsStartedStoppedAndErased() throws Exception {
		login();
		get(CONNECT);
		// The device clock must be within a minute of the host clock.
		assertEquals(System.currentTimeMillis(), get("/api/holter/get_device_time").asLong(), 60000);
		String patId = get("/api/account/save_patient?name=Ole%20Hansen").get("patId").getTextValue();
		assertEquals("success", get("/api/holter/set_patient_on_device?patId=" + patId).get("result").getTextValue());
		assertEquals(patId, get("/api/holter/get_patient_from_device").get("hashId").getTextValue());

		String start = "/api/holter/start_ecg_recording?patId=" + patId + "&delayedStart=false&autoStop=true&monitoringTime=1&electrodesPosition=2";
		assertTrue(get(start).get("ecgRecording").asBoolean());
		assertTrue(get("/api/holter/status").get("ecgRecording").asBoolean());
		assertFalse(get("/api/holter/is_unread_record_exist").get("isUnreadRecordExist").asBoolean());
		// Records for a second so that some bytes are stored.
		Thread.sleep(1000);
		JsonNode stopped = get("/api/holter/stop_ecg_recording");
		assertTrue(stopped.get("ecgRecordingFinished").asBoolean());
		assertTrue(stopped.get("bytesStored").asInt() > 0);
		assertTrue(get("/api/holter/is_unread_record_exist").get("isUnreadRecordExist").asBoolean());

		assertEquals("success", get("/api/holter/erase_memory").get("result").getTextValue());
		assertTrue(get("/api/holter/status").get("memoryEmpty").asBoolean());
		assertFalse(get("/api/holter/is_unread_record_exist").get("isUnreadRecordExist").asBoolean());
	}

	/** Dumps the held record, then opens it twice. */
	@Test
	public void holterRecordIsDumpedAndOpens() throws Exception {
		login();
		get(CONNECT);
		assertFalse(get("/api/holter/check_if_holter_study_exist").get("isRecordExist").asBoolean());
		String recId = dump();
		await("/api/holter/check_if_holter_study_exist", a -> a.get("isRecordExist").asBoolean(), 10);
		// Opening a record a second time must give the same metadata and data.
		for (int i = 0; i < 2; i++) {
			JsonNode metadata = get("/api/read_metadata?record_hash=" + recId);
			assertEquals(SimulatedDevice.NAME, metadata.get("deviceClass").getTextValue());
			assertEquals(3, metadata.get("NumberOfChannels").asInt());
			JsonNode data = get("/api/read_data?record_hash=" + recId + "&cx=1000&cy=600&rx=2.5&ry=3.0487"
					+ "&startTime=0&startPointOffset=0&endPointOffset=0&leadSelection=3w5l").get("data");
			assertEquals(3, data.get("series").size());
			assertEquals(75, data.get("HR").get("value").asInt(), 3);
		}
		// a second in is the 400th sample
		String read = "/api/read_data?record_hash=" + recId + "&cy=600&rx=2.5&ry=3.0487&startPointOffset=0&endPointOffset=0&leadSelection=3w5l";
		JsonNode fromStart = get(read + "&cx=408&startTime=0").get("data").get("series").get(0).get("points");
		JsonNode fromSecond = get(read + "&cx=8&startTime=1000").get("data").get("series").get(0).get("points");
		for (int k = 0; k < 8; k++) {
			// Index 1 of each point is its y value.
			assertEquals(fromStart.get(400 + k).get(1), fromSecond.get(k).get(1));
		}
	}

	private String dump() throws Exception {
		assertEquals("success", get("/api/holter/dump_record").get("result").getTextValue());
		// Waits up to 60 seconds for the reading to reach 100 percent. The answer then carries the
		// record's hashId.
		String recId = await("/api/holter/ecg_record_reading_progress", a -> a.get("progress").asInt() == 100, 60)
				.get("hashId").getTextValue();
		get("/api/holter/stop_reading");
		return recId;
	}

	@Test
	public void firmwareIsDownloadedAndFlashedOverUsb() throws Exception {
		SimulatedDevice.plugUsb();
		await("/api/device/current", a -> "USB".equals(a.get("ecg").get("connectionType").getTextValue()), 10);
		String link = URLEncoder.encode(SimulatedDevice.firmwareLink(), "UTF-8");
		assertEquals("success", get("/api/device/update_fw?link=" + link).get("result").getTextValue());

		// the view's notices, each taken as the main looper runs it
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The view keeps only the last script it evaluated, so main-looper tasks are run one at a
		// time to catch every notice.
		ShadowWebView view = shadowOf(AppController.getInstance(null).getView());
		List<String> notices = new ArrayList<String>();
		long end = System.currentTimeMillis() + 60000;
		while (notices.isEmpty() || !notices.get(notices.size() - 1).contains("onUpdateFwFinished(")) {
			assertTrue("no finish notice, only " + notices, System.currentTimeMillis() < end);
			// When the looper is idle, the fake clock is moved on 5 ms so delayed tasks come due,
			// and the sleep gives background threads time to post.
			if (main.isIdle()) {
				Thread.sleep(5);
				ShadowSystemClock.advanceBy(Duration.ofMillis(5));
				continue;
			}
			main.runOneTask();
			String script = view.getLastEvaluatedJavascript();
			// each notice is a new string, so a repeated one is still seen
			if (script != null && (notices.isEmpty() || notices.get(notices.size() - 1) != script)) {
				notices.add(script);
			}
		}
		assertTrue(notices.toString(), notices.toString().contains("notifyOnVersionUpdateProgressChanged(35)"));
		assertFalse(notices.toString(), notices.toString().contains("notifyOnFwUpdateError"));

		get("/api/device/disconnect");
		// The next connect after the flash must report the new firmware version.
		await("/api/device/current", a -> SimulatedDevice.NEW_FIRMWARE.equals(a.get("ecg").get("fwVersion").getTextValue()), 15);
	}

	@Test
	public void lostCommandsAreResentUntilAnswered() throws Exception {
		Tap tap = new Tap();
		// Commands are recorded before this test runs, so the count includes the current frame:
		// the first and second 0x18 frames are dropped and the third passes.
		tap.dropCommand = frame -> frame[2] == 0x18 && tap.count(0x18) <= 2;
		get(CONNECT);
		assertTrue(get("/api/holter/status").has("deviceStatus"));
		List<byte[]> sent = tap.commands(0x18);
		// Two dropped sends plus the one that was answered.
		assertEquals(3, sent.size());
		// The resend is byte for byte the first frame, message number included.
		assertArrayEquals(sent.get(0), sent.get(2));
	}

	@Test
	public void holterBlockGapRestartsTheReadFromTheMissingBlock() throws Exception {
		login();
		Tap tap = new Tap();
		final boolean[] dropped = {false};
		tap.dropReply = frame -> {
			// Drops one reply only: the first 0x66 frame whose number is 5.
			if (frame[2] != 0x66 || dropped[0] || number(frame) != 5) {
				return false;
			}
			// Sets the flag and returns true in one step.
			return dropped[0] = true;
		};
		get(CONNECT);
		dump();
		// reading stopped at block 6 and started again from 5
		List<byte[]> starts = tap.commands(0x60);
		assertEquals(2, starts.size());
		assertEquals(5, number(starts.get(1)));
		// indexOf compares arrays by identity, which works because commands(int) hands back the
		// same array objects the tap stored; the first 0x62 must come before the restart.
		assertTrue(tap.commands.indexOf(tap.commands(0x62).get(0)) < tap.commands.indexOf(starts.get(1)));
	}

	@Test
	public void aDeviceThatFallsSilentWhileStreamingIsDropped() throws Exception {
		Tap tap = new Tap();
		get(CONNECT);
		get("/osc/start");
		Thread.sleep(1000);
		// From here on no reply reaches the app, so the link looks silent. The app gets up to 75
		// seconds to drop it.
		tap.dropReply = frame -> true;
		await("/api/device/current", a -> !a.get("ecg").get("connected").asBoolean(), 75);
	}

	/** The int32 at the start of an inner frame's data. */
	private static int number(byte[] frame) {
		// The inner frame is [crc LE16][opcode][msgNo][len LE16][data], so the data starts at
		// offset 6.
		return ByteBuffer.wrap(frame, 6, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/**
	 * Sits on the radio link between the app and the simulated device: keeps the inner frames of
	 * the app's commands, and drops the frames the predicates pick. One connection.
	 */
	private static final class Tap implements BluetoothPeers.Peer {
		private final BluetoothSocket device;
		private final List<byte[]> commands = Collections.synchronizedList(new ArrayList<byte[]>());
		volatile Predicate<byte[]> dropCommand = frame -> false;
		volatile Predicate<byte[]> dropReply = frame -> false;

		Tap() throws IOException {
			device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SimulatedDevice.MAC)
					.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			// Registered under the device's MAC, so the app's side of that link reaches serve.
			BluetoothPeers.pair(SimulatedDevice.MAC, SimulatedDevice.BT_NAME, this);
		}

		List<byte[]> commands(int opcode) {
			List<byte[]> found = new ArrayList<byte[]>();
			// A synchronized list has to be locked by hand while it is iterated.
			synchronized (commands) {
				for (byte[] frame : commands) {
					if ((frame[2] & 0xFF) == opcode) {
						found.add(frame);
					}
				}
			}
			return found;
		}

		int count(int opcode) {
			return commands(opcode).size();
		}

		@Override
		public void serve(final InputStream fromApp, OutputStream toApp) throws IOException {
			// Opens the real link to the simulated device on the caller's thread, before any byte
			// is passed.
			device.connect();
			final OutputStream toDevice = device.getOutputStream();
			Thread up = new Thread() {
				@Override
				public void run() {
					pass(fromApp, toDevice, true);
				}
			};
			// A daemon thread, so a read that never returns does not keep the JVM alive.
			up.setDaemon(true);
			up.start();
			// Replies are passed on the serve thread itself, so serve returns only when the device
			// side ends.
			pass(device.getInputStream(), toApp, false);
		}

		/** Passes outer frames [0x02][type][op][len LE16][sum][payload][0x03] and lone bytes on. */
		private void pass(InputStream from, OutputStream to, boolean fromApp) {
			DataInputStream in = new DataInputStream(from);
			try {
				int b;
				while ((b = in.read()) >= 0) {
					// Bytes outside a frame pass through unchanged.
					if (b != 0x02) {
						to.write(b);
						continue;
					}
					// The five bytes after 0x02 are type, opcode, length low, length high and sum.
					byte[] header = new byte[5];
					in.readFully(header);
					// The length comes from header bytes 2 and 3, little-endian, plus one for the
					// closing 0x03. For example, length 8 reads 9 bytes.
					byte[] rest = new byte[(header[2] & 0xFF | (header[3] & 0xFF) << 8) + 1];
					in.readFully(rest);
					byte[] inner = Arrays.copyOf(rest, rest.length - 1);
					if (fromApp) {
						// Stored before the drop check, so dropped commands are kept too.
						commands.add(inner);
					}
					// A dropped frame is swallowed whole, start byte included.
					if (!(fromApp ? dropCommand : dropReply).test(inner)) {
						to.write(0x02);
						to.write(header);
						to.write(rest);
						to.flush();
					}
				}
			} catch (IOException e) {
				// the link ended
			} finally {
				try {
					// Whichever direction ends first closes the device socket.
					device.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}
	}
}
