/*
 * Stand-in for the ECG device (a 3-channel recorder) and its USB cable. It speaks the device link
 * with the real framing and CRCs: outer frame [0x02]['B'][op][len LE16][sum][payload][0x03] (the
 * app sends type 'R'), inner frame [crc LE16][opcode][msgNo][len LE16][data] with CRC-16/MCRF4XX
 * over opcode..data. It answers every command the app sends (unknown or malformed ones with a
 * reject frame, opcode 0xFA), streams format-1 ECG blocks of a generated ECG at 75 beats per minute
 * while monitoring is on, records and holds one holter record that it sends block by block, and
 * after SET_UPLOAD_MODE runs an MSP430-style USB boot loader for the firmware update.
 * Renamed (SET_DEVICE_ID) to STETHOSCOPE_NAME it streams one channel of sound instead (format 1,
 * SOUND_RATE, a SOUND_HZ tone); renamed to SPIROMETER_NAME it streams one channel of turbine
 * timestamps (format 7, int32 microseconds, bits 0-1 telling the sensor) of a steady blow out.
 *
 * attach() pairs it over Bluetooth (BluetoothPeers) with a fresh state: a held 60-s record, an unread
 * flag, the clock of the host. plugUsb() / unplugUsb() put its USB cable in and out: it then shows
 * up in ShadowUsbManager as an HID device with TI's vendor id, and ShadowSimulatedUsbDeviceConnection
 * carries the transfers. attach() plugs the cable only when the system property torvebex.usb is
 * true, because the app takes an attached USB device at once and then refuses Bluetooth.
 *
 * The firmware version the device reports is the string its flash holds at FW_VERSION_ADDRESS.
 * firmwareLink() serves, on 127.0.0.1, a TI-TXT firmware file of version NEW_FIRMWARE, as the
 * maker's download site would.
 */
package com.torvebex.stubs.device;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import com.torvebex.stubs.bluetooth.BluetoothPeers;
import com.torvebex.stubs.bluetooth.BytePipe;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SimulatedDevice {

	public static final String MAC = "00:1B:DC:0E:C6:01";
	public static final String BT_NAME = "Ixratec ECG";
	public static final String NAME = "BEE-3";
	public static final String NUMBER = "0001";
	public static final String FIRMWARE = "BEE3 FW 2.4";
	public static final String NEW_FIRMWARE = "BEE3 FW 2.5";
	static final int FW_VERSION_ADDRESS = 0x4400;
	public static final String STETHOSCOPE_NAME = "BeeST";
	public static final String SPIROMETER_NAME = "Bee-Spiro";
	public static final int SOUND_RATE = 8000;
	public static final int SOUND_HZ = 200;
	public static final int SOUND_AMPLITUDE = 4000;
	/** One turbine rotation while blowing out, in microseconds. */
	public static final int TURBINE_PERIOD_US = 10000;

	public static final int USB_VENDOR_ID = 0x2047;
	public static final int USB_PRODUCT_ID = 0x0301;
	public static final int USB_BSL_PRODUCT_ID = 0x0200;
	static final int USB_PACKET = 64;

	static final int SAMPLING_RATE = 400;
	static final int UNITS_PER_MV = 328;
	static final int CHANNELS = 3;
	static final int SAMPLES_PER_BLOCK = 40;
	static final int BLOCK_SIZE = 18 + CHANNELS * SAMPLES_PER_BLOCK * 2;
	static final long BLOCK_MS = 1000L * SAMPLES_PER_BLOCK / SAMPLING_RATE;
	static final int BEAT_SAMPLES = SAMPLING_RATE * 60 / 75;
	static final int FIRST_BLOCK = 1;
	static final int HELD_RECORD_BLOCKS = 600;
	/** Holter blocks go out at about the pace of a serial link. */
	static final long HOLTER_BLOCK_PACE_MS = 15;

	static final int STOPPED_BY_HOST = 0x04;
	static final int TIME_IS_OVER = 0x02;
	static final int CLEAN_MEMORY = 0xFF;

	// device state, guarded by SimulatedDevice.class
	private static byte[] deviceId;
	private static long clockOffsetMs;
	private static int tzMinutes;
	private static int leadSystem;
	private static int acFilter;
	private static int monitoringHours;
	private static byte[] patientHash;
	private static boolean unread;
	private static long recordingStartMs;
	private static Record record;
	private static int stopCause;
	private static boolean bootLoader;
	private static Map<Integer, Byte> flash;

	// USB cable, guarded by SimulatedDevice.class
	private static boolean usbPlugged;
	private static UsbDevice usbDevice;
	private static int usbAddress = 1;
	private static final List<UsbLink> usbLinks = new ArrayList<UsbLink>();

	public static synchronized void attach() {
		deviceId = new byte[48];
		put(deviceId, 0, NAME);
		put(deviceId, 24, NUMBER);
		clockOffsetMs = 0;
		tzMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		leadSystem = 1;
		acFilter = 50;
		monitoringHours = 48;
		patientHash = new byte[20];
		recordingStartMs = -1;
		long start = (System.currentTimeMillis() - 3600 * 1000L) / 1000;
		record = new Record(start, tzMinutes, HELD_RECORD_BLOCKS);
		unread = true;
		stopCause = STOPPED_BY_HOST;
		bootLoader = false;
		usbPlugged = Boolean.getBoolean("torvebex.usb");
		enumerate();
		flash = firmwareImage(FIRMWARE);
		System.out.println("Simulated ECG device " + BT_NAME + " " + MAC + (usbPlugged ? ", USB plugged" : "")
				+ "; firmware file on " + firmwareLink());
		BluetoothPeers.pair(MAC, BT_NAME, new BluetoothPeers.Peer() {
			@Override
			public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
				synchronized (SimulatedDevice.class) {
					if (bootLoader) {
						return; // the radio is off while the boot loader runs
					}
				}
				new Session(fromApp, toApp).run();
			}
		});
	}

	/** Plugs the USB cable in: the device (or its boot loader) is attached with permission. */
	public static synchronized void plugUsb() {
		usbPlugged = true;
		enumerate();
	}

	public static synchronized void unplugUsb() {
		usbPlugged = false;
		enumerate();
	}

	/** Leaves the current USB address and, with the cable in, comes up on a new one. */
	private static void enumerate() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowUsbManager usb = Shadow.extract(context.getSystemService(UsbManager.class));
		for (UsbLink link : usbLinks) {
			link.close();
		}
		usbLinks.clear();
		if (usbDevice != null) {
			usb.removeUsbDevice(usbDevice);
			context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
			usbDevice = null;
		}
		if (usbPlugged) {
			usbDevice = newUsbDevice("/dev/bus/usb/001/" + String.format("%03d", ++usbAddress),
					bootLoader ? USB_BSL_PRODUCT_ID : USB_PRODUCT_ID);
			usb.addOrUpdateUsbDevice(usbDevice, true);
			context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
		}
	}

	/** An HID device: one interface with an interrupt IN and OUT endpoint of 64 bytes. */
	private static UsbDevice newUsbDevice(String name, int productId) {
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, USB_PACKET, 1);
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, USB_PACKET, 1);
		UsbInterface intf = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
		intf.setEndpoints(new UsbEndpoint[]{in, out});
		UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[]{intf});
		return new UsbDevice.Builder(name, USB_VENDOR_ID, productId, 0, 0, 0, "Ixratec",
				bootLoader ? "MSP430 USB BSL" : BT_NAME, "1.0", new UsbConfiguration[]{configuration},
				null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return NUMBER;
					}
				});
	}

	/** Opens a link for a new connection to the USB device of that name, or null if it is not ours. */
	static synchronized UsbLink openUsb(String deviceName) {
		if (usbDevice == null || !usbDevice.getDeviceName().equals(deviceName)) {
			return null;
		}
		UsbLink link = bootLoader ? new BootLoaderLink() : new AppLink();
		usbLinks.add(link);
		return link;
	}

	// ---------------------------------------------------------------- the device link protocol

	/** One link to the app (a Bluetooth socket or a USB connection) with its monitoring and reading. */
	static final class Session {
		private final InputStream in;
		private final OutputStream out;
		private volatile boolean open = true;
		private byte pushNumber;
		// guarded by this
		private int mode;
		private long streamStartedAt;
		private int streamBlocks;
		private int readingBlock = -1;
		private long nextHolterBlockAt;

		Session(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}

		void run() throws IOException {
			Thread pusher = new Thread("simulated-device-push") {
				@Override
				public void run() {
					push();
				}
			};
			pusher.setDaemon(true);
			pusher.start();
			try {
				byte[] frame;
				while ((frame = readFrame()) != null) {
					if (!handle(frame)) {
						break;
					}
				}
			} finally {
				open = false;
				pusher.interrupt();
			}
		}

		/** Reads the payload of the next outer frame; lone ping bytes and bad headers are skipped. */
		private byte[] readFrame() throws IOException {
			while (true) {
				int b = in.read();
				if (b < 0) {
					return null;
				}
				if (b != 0x02) {
					continue;
				}
				byte[] header = readFully(5);
				if (header == null) {
					return null;
				}
				int sum = (header[0] + header[1] + header[2] + header[3]) & 0xFF;
				if (header[0] != 'R' || sum != (header[4] & 0xFF)) {
					continue;
				}
				byte[] payload = readFully(u16(header, 2) + 1);
				return payload == null ? null : Arrays.copyOf(payload, payload.length - 1);
			}
		}

		private byte[] readFully(int n) throws IOException {
			byte[] b = new byte[n];
			int got = 0;
			while (got < n) {
				int r = in.read(b, got, n - got);
				if (r < 0) {
					return null;
				}
				got += r;
			}
			return b;
		}

		/** Handles one inner frame; false ends the link. A frame with a bad CRC or length is dropped. */
		private boolean handle(byte[] frame) throws IOException {
			if (frame.length < 6 || u16(frame, 0) != crc16(frame, 2, frame.length)
					|| 6 + u16(frame, 4) > frame.length) {
				return true;
			}
			int op = frame[2] & 0xFF;
			byte number = frame[3];
			byte[] data = Arrays.copyOfRange(frame, 6, 6 + u16(frame, 4));
			if (op == 0x71) {
				enterBootLoader();
				return false;
			}
			byte[] reply;
			int replyOp;
			synchronized (SimulatedDevice.class) {
				checkRecordingTime();
				replyOp = replyOpcode(op);
				reply = replyOp < 0 ? null : answer(op, data);
			}
			if (reply == null) {
				send(0xFA, number, new byte[]{(byte) op});
			} else {
				send(replyOp, number, reply);
			}
			return true;
		}

		private static int replyOpcode(int op) {
			switch (op) {
				case 0x10: case 0x11: return 0x12;
				case 0x13: return 0x14;
				case 0x15: case 0x16: return 0x17;
				case 0x18: return 0x19;
				case 0x20: return 0x21;
				case 0x26: case 0x27: return 0x28;
				case 0x30: return 0x32;
				case 0x3A: return 0x3B;
				case 0x40: case 0x41: return 0x42;
				case 0x48: return 0x52;
				case 0x50: return 0x51;
				case 0x55: case 0x56: return 0x57;
				case 0x60: return 0x61;
				case 0x62: return 0x63;
				case 0x73: return 0x75;
				case 0x76: return 0x77;
				default: return -1;
			}
		}

		/** The reply data of a command, or null to reject it. Runs under the device lock. */
		private byte[] answer(int op, byte[] data) {
			switch (op) {
				case 0x10: // SET_DEVICE_ID: name[24] + number[24]
					if (data.length > 48) {
						return null;
					}
					deviceId = Arrays.copyOf(data, 48);
					return deviceId.clone();
				case 0x11:
					return deviceId.clone();
				case 0x13: // the NUL-terminated version string in flash
					ByteArrayOutputStream version = new ByteArrayOutputStream();
					for (int a = FW_VERSION_ADDRESS; flash.containsKey(a) && flash.get(a) != 0; a++) {
						version.write(flash.get(a));
					}
					version.write(0);
					return version.toByteArray();
				case 0x15: // SET_BEE_DATE_TIME: int64 seconds, int32 zone minutes
					if (data.length != 12) {
						return null;
					}
					ByteBuffer time = le(data);
					clockOffsetMs = time.getLong() * 1000 - System.currentTimeMillis();
					tzMinutes = time.getInt();
					return deviceTime();
				case 0x16:
					return deviceTime();
				case 0x18:
					return status();
				case 0x20: // SET_MONITORING_MODE: 0 stop, 3 ECG
					if (data.length != 1 || (data[0] != 0 && data[0] != 3)) {
						return null;
					}
					setMode(data[0]);
					return data;
				case 0x26: // SET_LEAD_SYSTEM
					if (data.length != 4) {
						return null;
					}
					leadSystem = data[0] & 0xFF;
					return leadSystemData();
				case 0x27:
					return leadSystemData();
				case 0x30: // SET_MONITORING_TIME, hours
					if (data.length != 4) {
						return null;
					}
					monitoringHours = le(data).getInt();
					return data;
				case 0x3A:
					return recordInfo();
				case 0x40: // START_ECG_RECORDING: the new record replaces the one held
					if (recordingStartMs < 0) {
						recordingStartMs = deviceNow();
						record = null;
						unread = false;
						stopCause = 0;
					}
					return new byte[]{0};
				case 0x41:
					if (recordingStartMs >= 0) {
						finishRecording(STOPPED_BY_HOST);
					}
					return new byte[]{0};
				case 0x48: // ERASE_INTERNAL_FLASH: bit 0 of the reply is an error
					if (recordingStartMs >= 0) {
						return new byte[]{1};
					}
					record = null;
					unread = false;
					stopCause = CLEAN_MEMORY;
					return new byte[]{0};
				case 0x50:
					return new byte[]{(byte) (unread ? 0xFF : 0)};
				case 0x55: // SET_PATIENT_HASH
					if (data.length != 20) {
						return null;
					}
					patientHash = data.clone();
					return patientHash.clone();
				case 0x56:
					return patientHash.clone();
				case 0x60: // START_READING_RECORD from a block
					if (data.length != 4 || record == null) {
						return null;
					}
					int block = le(data).getInt();
					if (block < FIRST_BLOCK || block >= record.blocksQuantity()) {
						return null;
					}
					startReading(block);
					return new byte[]{0};
				case 0x62:
					startReading(-1);
					return new byte[]{0};
				case 0x73:
					return le(16).putShort((short) leadSystem).putShort((short) 0).putShort((short) UNITS_PER_MV)
							.putShort((short) CHANNELS).putShort((short) acFilter).putShort((short) SAMPLING_RATE)
							.putInt(0).array();
				case 0x76: // SET_AC_FILTER_FREQUENCY
					if (data.length != 2) {
						return null;
					}
					acFilter = data[0] & 0xFF;
					return data;
				default:
					return null;
			}
		}

		private synchronized void setMode(int newMode) {
			if (mode == 0 && newMode != 0) {
				streamStartedAt = System.currentTimeMillis();
				streamBlocks = 0;
			}
			mode = newMode;
		}

		private synchronized void startReading(int block) {
			readingBlock = block;
			nextHolterBlockAt = 0;
		}

		/** Sends the ECG blocks that fall due while monitoring and the holter blocks while reading. */
		private void push() {
			try {
				while (open) {
					int liveBlock = -1;
					int holterBlock = -1;
					synchronized (this) {
						long now = System.currentTimeMillis();
						if (mode != 0 && streamStartedAt + (streamBlocks + 1) * BLOCK_MS <= now) {
							liveBlock = streamBlocks++;
						}
						if (readingBlock >= 0 && now >= nextHolterBlockAt) {
							holterBlock = readingBlock;
							nextHolterBlockAt = now + HOLTER_BLOCK_PACE_MS;
						}
					}
					if (liveBlock >= 0) {
						send(0x22, pushNumber++, liveBlock(liveBlock));
					}
					if (holterBlock >= 0) {
						byte[] holter = holterBlock(holterBlock);
						int end = recordEnd();
						synchronized (this) {
							if (readingBlock == holterBlock) {
								readingBlock = holter == null || holterBlock + 1 >= end ? -1 : holterBlock + 1;
							}
						}
						if (holter != null) {
							send(0x66, pushNumber++, holter);
						}
					}
					if (liveBlock < 0 && holterBlock < 0) {
						Thread.sleep(5);
					}
				}
			} catch (IOException | InterruptedException e) {
				// the link ended
			}
		}

		private byte[] holterBlock(int block) {
			synchronized (SimulatedDevice.class) {
				if (record == null || block >= record.blocksQuantity()) {
					return null;
				}
				if (block == record.blocksQuantity() - 1) {
					unread = false;
				}
				// in the block header the record's blocks count from 0, as in the .sig file they go to
				byte[] data = block(block - FIRST_BLOCK, (block - FIRST_BLOCK) * SAMPLES_PER_BLOCK);
				return le(4 + data.length).putInt(block).put(data).array();
			}
		}

		private int recordEnd() {
			synchronized (SimulatedDevice.class) {
				return record == null ? 0 : record.blocksQuantity();
			}
		}

		/** Writes one frame: the inner frame with its CRC inside the outer frame of type 'B'. */
		private void send(int op, byte number, byte[] data) throws IOException {
			byte[] inner = new byte[6 + data.length];
			inner[2] = (byte) op;
			inner[3] = number;
			inner[4] = (byte) data.length;
			inner[5] = (byte) (data.length >> 8);
			System.arraycopy(data, 0, inner, 6, data.length);
			int crc = crc16(inner, 2, inner.length);
			inner[0] = (byte) crc;
			inner[1] = (byte) (crc >> 8);
			ByteArrayOutputStream frame = new ByteArrayOutputStream(inner.length + 7);
			byte[] header = {0x02, 'B', (byte) op, (byte) inner.length, (byte) (inner.length >> 8), 0};
			header[5] = (byte) (header[1] + header[2] + header[3] + header[4]);
			frame.write(header, 0, header.length);
			frame.write(inner, 0, inner.length);
			frame.write(0x03);
			synchronized (out) {
				out.write(frame.toByteArray());
				out.flush();
			}
		}
	}

	// ---------------------------------------------------------------- device state (under the lock)

	private static long deviceNow() {
		return System.currentTimeMillis() + clockOffsetMs;
	}

	private static byte[] deviceTime() {
		return le(12).putLong(deviceNow() / 1000).putInt(tzMinutes).array();
	}

	private static byte[] leadSystemData() {
		return le(4).putShort((short) leadSystem).array();
	}

	/** The recording stops by itself when the monitoring time is over. */
	private static void checkRecordingTime() {
		if (recordingStartMs >= 0 && deviceNow() - recordingStartMs >= monitoringHours * 3600 * 1000L) {
			finishRecording(TIME_IS_OVER);
		}
	}

	private static void finishRecording(int cause) {
		long elapsed = Math.min(deviceNow() - recordingStartMs, monitoringHours * 3600 * 1000L);
		int blocks = (int) Math.max(1, elapsed / BLOCK_MS);
		record = new Record(recordingStartMs / 1000, tzMinutes, blocks);
		recordingStartMs = -1;
		stopCause = cause;
		unread = true;
	}

	/** status, stop cause, battery voltages (mV), bytes stored and available */
	private static byte[] status() {
		int bits = 0;
		if (recordingStartMs >= 0) {
			bits |= 0x01 | 0x02;
		}
		if (record != null || recordingStartMs >= 0) {
			bits |= 0x08;
		}
		if (record != null && recordingStartMs < 0) {
			bits |= 0x10;
		}
		int stored = record == null ? 0 : (record.blocksQuantity() - FIRST_BLOCK) * BLOCK_SIZE;
		return le(16).put((byte) bits).put((byte) stopCause).putShort((short) 3900).putShort((short) 4200)
				.putShort((short) 3300).putInt(stored).putInt(256 * 1024 * 1024 - stored).array();
	}

	/** The 53-byte primary record info; a device without a record answers first block 0. */
	private static byte[] recordInfo() {
		ByteBuffer info = le(53);
		if (record != null) {
			info.putInt(record.blocksQuantity()).putInt(FIRST_BLOCK).putLong(record.startSeconds)
					.putInt(record.tzMinutes).putInt((int) (record.blocks * BLOCK_MS / 1000))
					.putInt(SAMPLING_RATE).putInt(UNITS_PER_MV).putShort((short) acFilter)
					.putShort((short) BLOCK_SIZE).put((byte) CHANNELS)
					.put(Arrays.copyOf("CH1,CH2,CH3".getBytes(StandardCharsets.US_ASCII), 16));
		}
		return info.array();
	}

	/** The record held in memory: blocks FIRST_BLOCK .. blocksQuantity - 1. */
	static final class Record {
		final long startSeconds;
		final int tzMinutes;
		final int blocks;

		Record(long startSeconds, int tzMinutes, int blocks) {
			this.startSeconds = startSeconds;
			this.tzMinutes = tzMinutes;
			this.blocks = blocks;
		}

		int blocksQuantity() {
			return FIRST_BLOCK + blocks;
		}
	}

	// ---------------------------------------------------------------- signal and blocks

	/**
	 * One format-1 block: the 18-byte header (crc, block size, block number, start sample, samples,
	 * channels, format, lead-off) and int16 samples interleaved by channel, CRC over bytes 2..end.
	 */
	static byte[] block(int blockNumber, int startSample) {
		ByteBuffer b = le(BLOCK_SIZE);
		b.putShort((short) 0).putShort((short) BLOCK_SIZE).putInt(blockNumber).putInt(startSample)
				.putShort((short) SAMPLES_PER_BLOCK).put((byte) CHANNELS).put((byte) 1).putShort((short) 0);
		for (int s = 0; s < SAMPLES_PER_BLOCK; s++) {
			for (int c = 0; c < CHANNELS; c++) {
				b.putShort((short) sample(startSample + s, c));
			}
		}
		byte[] block = b.array();
		int crc = crc16(block, 2, block.length);
		block[0] = (byte) crc;
		block[1] = (byte) (crc >> 8);
		return block;
	}

	/** Live block n (from 0) as the device's current name makes it: sound, turbine times or ECG. */
	static byte[] liveBlock(int n) {
		String name;
		synchronized (SimulatedDevice.class) {
			name = new String(deviceId, 0, 24, StandardCharsets.US_ASCII).trim();
		}
		if (STETHOSCOPE_NAME.equals(name)) {
			int count = (int) (SOUND_RATE * BLOCK_MS / 1000);
			int[] sound = new int[count];
			for (int i = 0; i < count; i++) {
				sound[i] = (int) Math.round(SOUND_AMPLITUDE * Math.sin(2 * Math.PI * SOUND_HZ * ((long) n * count + i) / SOUND_RATE));
			}
			return oneChannelBlock(1, n + 1, n * count, sound);
		}
		if (SPIROMETER_NAME.equals(name)) {
			// per rotation k: sensor 1 at k*P (even, bit 1 set), sensor 2 half a turn later (odd)
			int turns = (int) (BLOCK_MS * 1000 / TURBINE_PERIOD_US);
			int[] times = new int[2 * turns];
			for (int k = 0; k < turns; k++) {
				int t = (n * turns + k) * TURBINE_PERIOD_US;
				times[2 * k] = (t & ~3) | 2;
				times[2 * k + 1] = ((t + TURBINE_PERIOD_US / 2) & ~3) | 1;
			}
			return oneChannelBlock(7, n + 1, n * times.length, times);
		}
		return block(n + 1, n * SAMPLES_PER_BLOCK);
	}

	/** A block of one channel in format 1 (int16) or 7 (int32), header and CRC as in block(). */
	static byte[] oneChannelBlock(int format, int blockNumber, int startSample, int[] values) {
		int width = format == 7 ? 4 : 2;
		ByteBuffer b = le(18 + values.length * width);
		b.putShort((short) 0).putShort((short) b.capacity()).putInt(blockNumber).putInt(startSample)
				.putShort((short) values.length).put((byte) 1).put((byte) format).putShort((short) 0);
		for (int v : values) {
			if (width == 4) {
				b.putInt(v);
			} else {
				b.putShort((short) v);
			}
		}
		byte[] block = b.array();
		int crc = crc16(block, 2, block.length);
		block[0] = (byte) crc;
		block[1] = (byte) (crc >> 8);
		return block;
	}

	private static final double[] LEAD_GAIN = {1.0, 1.4, 0.5};

	/** Sample n of a channel in device units: an ECG. */
	static int sample(int n, int channel) {
		double t = (n % BEAT_SAMPLES) / (double) SAMPLING_RATE;
		double mv = 0.12 * wave(t, 0.12, 0.020)
				- 0.08 * wave(t, 0.225, 0.008)
				+ 1.10 * wave(t, 0.250, 0.010)
				- 0.22 * wave(t, 0.272, 0.009)
				+ 0.28 * wave(t, 0.480, 0.035);
		return (int) Math.round(mv * LEAD_GAIN[channel] * UNITS_PER_MV);
	}

	private static double wave(double t, double centre, double width) {
		double x = (t - centre) / width;
		return Math.exp(-x * x / 2);
	}

	/** CRC-16/MCRF4XX: reflected polynomial 0x1021 (0x8408), initial 0xFFFF, no final xor. */
	static int crc16(byte[] b, int from, int to) {
		int crc = 0xFFFF;
		for (int i = from; i < to; i++) {
			crc ^= b[i] & 0xFF;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
			}
		}
		return crc;
	}

	private static int u16(byte[] b, int pos) {
		return (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8;
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static ByteBuffer le(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void put(byte[] dest, int pos, String s) {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(b, 0, dest, pos, b.length);
	}

	// ---------------------------------------------------------------- USB

	/** One opened USB connection: OUT and IN transfers of whole packets. */
	abstract static class UsbLink {
		abstract void out(byte[] packet, int length) throws IOException;

		/** The next IN packet into buf, or -1 when none came within the timeout (or the link is gone). */
		abstract int in(byte[] buf, int offset, int length, int timeoutMs) throws IOException;

		abstract void close();
	}

	/** The running firmware: HID reports [0x3F][n][n bytes] carry the byte stream of a Session. */
	static final class AppLink extends UsbLink {
		private final BytePipe fromApp = new BytePipe();
		private final BytePipe toApp = new BytePipe();

		AppLink() {
			Thread thread = new Thread("simulated-device-usb") {
				@Override
				public void run() {
					try {
						new Session(fromApp.inputStream(), toApp.outputStream()).run();
					} catch (IOException e) {
						// the link ended
					} finally {
						close();
					}
				}
			};
			thread.setDaemon(true);
			thread.start();
		}

		@Override
		void out(byte[] packet, int length) throws IOException {
			if (length >= 2 && packet[0] == 0x3F && (packet[1] & 0xFF) <= length - 2) {
				fromApp.write(packet, 2, packet[1] & 0xFF);
			}
		}

		@Override
		int in(byte[] buf, int offset, int length, int timeoutMs) throws IOException {
			byte[] payload = new byte[Math.min(length, USB_PACKET) - 2];
			int n = toApp.read(payload, 0, payload.length, Math.max(timeoutMs, 1));
			if (n <= 0) {
				return -1;
			}
			buf[offset] = 0x3F;
			buf[offset + 1] = (byte) n;
			System.arraycopy(payload, 0, buf, offset + 2, n);
			return n + 2;
		}

		@Override
		void close() {
			fromApp.close();
			toApp.close();
		}
	}

	/** A firmware image: its version string, and the interrupt vectors pointing at its start. */
	static Map<Integer, Byte> firmwareImage(String version) {
		Map<Integer, Byte> image = new TreeMap<Integer, Byte>();
		byte[] text = (version + "\0").getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < text.length; i++) {
			image.put(FW_VERSION_ADDRESS + i, text[i]);
		}
		for (int a = 0xFFE0; a < 0x10000; a += 2) {
			image.put(a, (byte) FW_VERSION_ADDRESS);
			image.put(a + 1, (byte) (FW_VERSION_ADDRESS >> 8));
		}
		return image;
	}

	private static HttpServer firmwareServer;

	/** The link of a TI-TXT file ("@address" lines, 16 hex bytes a line, "q") of NEW_FIRMWARE. */
	public static synchronized String firmwareLink() {
		if (firmwareServer == null) {
			try {
				firmwareServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			firmwareServer.createContext("/firmware.txt", exchange -> {
				StringBuilder text = new StringBuilder();
				int next = -1;
				int inLine = 0;
				for (Map.Entry<Integer, Byte> b : firmwareImage(NEW_FIRMWARE).entrySet()) {
					if (b.getKey() != next) {
						text.append(inLine > 0 ? "\n" : "").append(String.format("@%04X\n", b.getKey()));
						inLine = 0;
					}
					text.append(inLine > 0 ? " " : "").append(String.format("%02X", b.getValue()));
					inLine = (inLine + 1) % 16;
					text.append(inLine == 0 ? "\n" : "");
					next = b.getKey() + 1;
				}
				byte[] body = text.append(inLine > 0 ? "\nq\n" : "q\n").toString().getBytes(StandardCharsets.US_ASCII);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			firmwareServer.start();
		}
		return "http://127.0.0.1:" + firmwareServer.getAddress().getPort() + "/firmware.txt";
	}

	private static void enterBootLoader() {
		synchronized (SimulatedDevice.class) {
			bootLoader = true;
			enumerate();
		}
	}

	/**
	 * The MSP430 USB boot loader. Reports [0x3F][n][cmd][addr 24 bits LE][data]: RX_PASSWORD 0x11
	 * (no address: [cmd][32 bytes], which must equal the interrupt vectors at 0xFFE0; a wrong one mass-erases the flash, as the real
	 * loader does), ERASE_SEGMENT 0x12 (512 bytes), RX_DATA_BLOCK_FAST 0x1B (no answer), LOAD_PC 0x17.
	 * Answers are [0x3F][2][0x3B][status]. Writing PMMSWBOR into PMMCTL0 (0xA504 at 0x0120) resets
	 * the device into its firmware.
	 */
	static final class BootLoaderLink extends UsbLink {
		private final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();
		private boolean unlocked;
		private volatile boolean closed;

		@Override
		void out(byte[] packet, int length) throws IOException {
			if (closed) {
				throw new IOException("Device gone");
			}
			if (length < 6 || packet[0] != 0x3F || (packet[1] & 0xFF) > length - 2 || (packet[1] & 0xFF) < 4) {
				return;
			}
			int end = 2 + (packet[1] & 0xFF);
			int cmd = packet[2] & 0xFF;
			int address = (packet[3] & 0xFF) | (packet[4] & 0xFF) << 8 | (packet[5] & 0xFF) << 16;
			byte[] data = Arrays.copyOfRange(packet, 6, end);
			synchronized (SimulatedDevice.class) {
				switch (cmd) {
					case 0x11:
						unlocked = true;
						for (int i = 0; i < 32; i++) {
							if (3 + i >= end || packet[3 + i] != memory(0xFFE0 + i)) {
								unlocked = false;
							}
						}
						if (!unlocked) {
							flash.clear();
						}
						answer(unlocked ? 0x00 : 0x05);
						break;
					case 0x12:
						if (unlocked) {
							int segment = address & ~0x1FF;
							for (int a = segment; a < segment + 0x200; a++) {
								flash.remove(a);
							}
						}
						answer(unlocked ? 0x00 : 0x04);
						break;
					case 0x1B:
						if (unlocked) {
							for (int i = 0; i < data.length; i++) {
								// Bytes are stored whatever the flash held before, whereas real
								// MSP430 flash must be erased first because a write can only clear
								// bits.
								flash.put(address + i, data[i]);
							}
							if (address == 0x0120 && data.length >= 2 && data[0] == 0x04 && data[1] == (byte) 0xA5) {
								bootLoader = false;
								closed = true;
								enumerate();
							}
						}
						break;
					case 0x17:
						// LOAD_PC is ignored here, unlike the real MSP430 loader, which starts
						// running at the given address. Only the PMMSWBOR write leaves the loader.
						break;
					default:
						// Other commands of the real loader, such as RX_DATA_BLOCK 0x10, mass
						// erase or TX_DATA_BLOCK, get the unknown-command status here instead of
						// being carried out.
						answer(0x07);
				}
			}
		}

		private static byte memory(int address) {
			Byte b = flash.get(address);
			return b == null ? (byte) 0xFF : b;
		}

		private void answer(int status) {
			answers.add(new byte[]{0x3F, 2, 0x3B, (byte) status});
		}

		@Override
		int in(byte[] buf, int offset, int length, int timeoutMs) throws IOException {
			try {
				byte[] answer = answers.poll(Math.max(timeoutMs, 1), TimeUnit.MILLISECONDS);
				if (answer == null) {
					return -1;
				}
				int n = Math.min(length, answer.length);
				System.arraycopy(answer, 0, buf, offset, n);
				return n;
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}

		@Override
		void close() {
			closed = true;
		}
	}
}
