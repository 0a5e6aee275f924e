/*
 * Wraps a CommunicationProcessor in blocking and callback-style calls. Each call builds a
 * CommandPackage for one Command, hands it to the processor and decodes the device's reply bytes
 * into beans or strings. Most operations come in pairs: a short form passing zero tries and zero
 * time-to-live, and a form taking both. Blocking calls go through processingCommand, which parks
 * the caller on a private Monitor until the package's listener fires or the wait budget runs out,
 * while asyncProcessingCommand returns at once. Replies are laid out as C structs and read field
 * by field with CStructParser, driven by type-list strings such as "uint16,int32".
 */
package com.torvebex.device.communication;

import com.torvebex.device.communication.bean.BeeTime;
import com.torvebex.device.communication.bean.DeviceStatus;
import com.torvebex.device.communication.bean.EcgParameters;
import com.torvebex.device.communication.bean.RecordStatus;
import com.torvebex.log.AppLogger;
import com.torvebex.nativehelper.CStructParser;
import com.torvebex.nativehelper.ValueKeeper;
import com.torvebex.utils.DateUtils;

import java.io.IOException;
import java.util.Date;

public class CommunicationAPI {

	/**
	 * Zero byte; parseCString treats it as the end of one string and skips runs of it between
	 * strings.
	 */
	private static final byte NOT_READABLE_SYMBOL = 0;
	public static final String DEFAULT_STRING_SPLITTER = " ";
	public static final long WAIT_RESPONSE_TIME = 100;
	public static final int WAIT_RESPONSE_TRIES = 100;
	private String stringSplitter = DEFAULT_STRING_SPLITTER;
	/**
	 * Together with waitResponseTries this bounds a blocking call: with the defaults, 100 timed
	 * waits of 100 ms give processingCommand at most about 10 seconds before it stops waiting.
	 */
	private long waitResponseTime = WAIT_RESPONSE_TIME;
	private int waitResponseTries = WAIT_RESPONSE_TRIES;


	private CommunicationProcessor processor;
	
	/**
	 * Starts the processor at once; processingCommand and asyncProcessingCommand also call start
	 * after every send.
	 */
	public CommunicationAPI(CommunicationProcessor processor) {
		this.processor = processor;
		processor.start();
	}
	public CommunicationProcessor getProcessor() {
		return processor;
	}
	/**
	 * The new processor is not started here; the next command sent through this class calls start
	 * on it after sending.
	 */
	public void setProcessor(CommunicationProcessor processor) {
		this.processor = processor;
	}
	public byte[] getPatientHash() throws IOException {
		return getPatientHash(0, 0);
	}

	/**
	 * Returns the raw reply bytes, or null when the command is not reported as a success or
	 * carries no response.
	 */
	public byte[] getPatientHash(int triesNum, int timeToLive) throws IOException {
		CommandPackage commandPackage = processingCommand(triesNum, timeToLive,
		        Command.GET_PATIENT_HASH);
		byte[] data = null;
		if (commandPackage != null && commandPackage.getResponse() != null) {
			data = commandPackage.getResponse().getResponseData();
		}
		return data;
	}
	
	public boolean setPatientHash(byte[] hash) throws IOException {
		return setPatientHash(hash, 0, 0);
	}
	
	/**
	 * The hash length is checked before anything is sent. A null hash fails on hash.length with
	 * NullPointerException. True only means the processor reported success; the reply payload is
	 * not inspected.
	 */
	public boolean setPatientHash(byte[] hash, int triesNum, int timeToLive) throws IOException {
		if (hash.length != 20) {
			throw new IllegalArgumentException("Wrong size of hash, must be 20");
		}
		CommandPackage commandPackage = processingCommand(triesNum, timeToLive,
		        Command.SET_PATIENT_HASH, hash);
		return commandPackage != null;
	}
	
	public boolean eraseMemory() throws IOException {
		// Unlike the other short forms, this one passes one try and a 16000 ms time to live, so
		// getCommandPackageInstance uses the three-argument constructor.
		return eraseMemory(1, 16000);
	}

	public boolean eraseMemory(int triesNum, long timeToLive) throws IOException {
		CommandPackage commandPackage = processingCommand(triesNum, timeToLive,
		        Command.ERASE_INTERNAL_FLASH);
		if (commandPackage == null) {
			return false;
		}
		// The result comes from the lowest bit of the first reply byte: a cleared bit means
		// success. For example, 0x00 gives true and 0x01 gives false.
		byte result = commandPackage.getResponse().getResponseData()[0];
		return (result & 1) == 0;
	}
	
	public void stopEcgRecording() throws IOException {
		stopEcgRecording(0, 0);
	}

	/**
	 * The package returned by processingCommand is discarded, so the caller cannot tell whether
	 * the device acknowledged the command.
	 */
	public void stopEcgRecording(int triesNum, long timeToLive) throws IOException {
		processingCommand(triesNum, timeToLive, Command.STOP_ECG_RECORDING);
	}
	
	public void startEcgRecording() throws IOException {
		startEcgRecording(0, 0);
	}

	public void startEcgRecording(int triesNum, long timeToLive) throws IOException {
		processingCommand(triesNum, timeToLive, Command.START_ECG_RECORDING);
	}
	
	public DeviceStatus getShortDeviceStatus() throws IOException {
		return getShortDeviceStatus(0, 0);
	}

	public DeviceStatus getShortDeviceStatus(int triesNum, long timeToLive) throws IOException {
		CommandPackage commandPackage = processingCommand(triesNum, timeToLive,
		        Command.GET_SHORT_DEVICE_STATUS);
		if (commandPackage == null) {
			return null;
		}
		// parseDeviceStatus picks the older or newer field layout from the reply length.
		return parseDeviceStatus(commandPackage.getResponse().getResponseData(), 0);
	}
	
	public EcgParameters getECGParameters(int triesNum, long timeToLive) throws IOException {
		CommandPackage commandPackage = processingCommand(triesNum, timeToLive,
		        Command.GET_ECG_PARAMETERS);
		if (commandPackage == null) {
			return null;
		}
		return parseECGParameters(commandPackage.getResponse().getResponseData(), 0);
	}
	
	public EcgParameters getECGParameters() throws IOException {
		return getECGParameters(0, 0);
	}

	/**
	 * A failed command yields 0, which the caller cannot tell apart from a lead system value of 0.
	 */
	public int getElectrodesPosition(int triesNum, long timeToLive) throws IOException {
		CommandPackage commandPackage = processingCommand(triesNum, timeToLive,
		        Command.GET_LEAD_SYSTEM);
		if (commandPackage == null) {
			return 0;
		}
		return parseLeadSystem(commandPackage.getResponse().getResponseData(), 0);
	}
	
	public int getElectrodesPosition() throws IOException {
		return getElectrodesPosition(0, 0);
	}
	
	public void setElectrodesPosition(int triesNum, long timeToLive, int electrodesPosition) throws IOException {
		// Only the low byte of electrodesPosition is sent, padded to four bytes. For example, 3
		// gives {3,0,0,0}, and 260 is cut to 4 by the byte cast.
		byte[] data = new byte[] { (byte) electrodesPosition, 0, 0, 0 };
		processingCommand(triesNum, timeToLive, Command.SET_LEAD_SYSTEM, data);
	}
	
	public void setElectrodesPosition(int leadSystem) throws IOException {
		setElectrodesPosition(0, 0, leadSystem);
	}
	
	public boolean setBeeTime() throws IOException {
		return setBeeTime(0, 0);
	}
	
	/**
	 * Sends the host clock and zone offset in minutes, encoded by writeBeeTime as whole seconds
	 * followed by the offset.
	 */
	public boolean setBeeTime(int triesNum, long timeToLive) throws IOException {
		int tzOffset = DateUtils.getTimeZoneOffsetMinutes();
		long time = System.currentTimeMillis();
		byte[] raw = writeBeeTime(time, tzOffset);
		CommandPackage commandPackage = processingCommand(triesNum, timeToLive,
		        Command.SET_BEE_DATE_TIME, raw);
		return commandPackage != null;
	}
	
	public BeeTime getBeeTime() throws IOException {
		return getBeeTime(0, 0);
	}
	
	public BeeTime getBeeTime(int triesNum, long timeToLive) throws IOException {
		CommandPackage commandPackage = processingCommand(triesNum, timeToLive,
		        Command.GET_BEE_DATE_TIME);
		if (commandPackage == null) {
			return null;
		}
		return parseBeeTime(commandPackage.getResponse().getResponseData(), 0);
	}

	public void asyncGetRecordStatus(final APICallback<RecordStatus> callback) throws IOException {
		asyncGetRecordStatus(0, 0, callback);
	}

	/**
	 * Returns right after sending. The callback later receives the parsed RecordStatus on success
	 * or null on failure, on whichever thread the processor runs the listener.
	 */
	public void asyncGetRecordStatus(int triesNum, long timeToLive, final APICallback<RecordStatus> callback) throws IOException {
		asyncProcessingCommand(triesNum, timeToLive, Command.GET_PRIMARY_RECORD_INFO, new CommandCompleteListener() {
			@Override
			public void success(CommandPackage commandPackage) {
				byte[] responseData = commandPackage.getResponse().getResponseData();
				RecordStatus recordStatus = parseRecordStatus(responseData, 0);
				callback.done(recordStatus);
			}

			@Override
			public void fail(CommandPackage commandPackage) {
				callback.done(null);
			}
		});	}

	public RecordStatus getRecordStatus() throws IOException {
		return getRecordStatus(0, 0);
	}
	
	public RecordStatus getRecordStatus(int triesNum, long timeToLive) throws IOException {
		CommandPackage commandPackage = processingCommand(triesNum, timeToLive,
		        Command.GET_PRIMARY_RECORD_INFO);

		if (commandPackage == null) {
			return null;
		}

		byte[] responseData = commandPackage.getResponse().getResponseData();
		return parseRecordStatus(responseData, 0);
	}
	
	public String getDeviceID() throws IOException {
		return getDeviceID(0, 0);
	}

	/**
	 * The GET_DEVICE_ID reply is read as three fixed-width text fields and joined with the current
	 * stringSplitter.
	 */
	public String getDeviceID(int triesNum, long timeToLive) throws IOException {
		CommandPackage commandPackage = processingCommand(triesNum, timeToLive,
		        Command.GET_DEVICE_ID);
		if (commandPackage == null) {
			return null;
		}
		return stringArrayToString(parseDeviceId(commandPackage.getResponse()
		        .getResponseData()), stringSplitter);
	}
	
	public String[] getDeviceNameClass() throws IOException {
		return getDeviceNameClass(0, 0);
	}
	
	/**
	 * Sends the same GET_DEVICE_ID command as getDeviceID, but reads only two 24-byte fields from
	 * the start of the reply and trims each one.
	 */
	public String[] getDeviceNameClass(int triesNum, long timeToLive) throws IOException {
		CommandPackage commandPackage = processingCommand(triesNum, timeToLive,
		        Command.GET_DEVICE_ID);
		if (commandPackage == null) {
			return null;
		}
		Response response = commandPackage.getResponse();
		if (response == null || response.getResponseData() == null) {
			return null;
		}
		return trim(parseDeviceNameClass(response.getResponseData()));
	}
	 
	public boolean setDeviceNameClass(byte[] nameClass) throws IOException {
		return setDeviceNameClass(nameClass, 0, 0);
	}
	
	public boolean setDeviceNameClass(byte[] nameClass, int triesNum, long timeToLive) throws IOException {
		// Payloads of up to 48 bytes are accepted; anything longer throws before sending.
		if (nameClass.length > 48) {
			throw new IllegalArgumentException("Wrong size of hash, must be 48");
		}
		CommandPackage commandPackage = processingCommand(triesNum, timeToLive,
		        Command.SET_DEVICE_ID, nameClass);
		return commandPackage != null;
	}
	
	public String getDeviceConfiguration() throws IOException {
		return getDeviceConfiguration(0, 0);
	}

	public String getDeviceConfiguration(int triesNum, long timeToLive) throws IOException {
		CommandPackage commandPackage = processingCommand(triesNum, timeToLive, Command.GET_DEVICE_CONFIGURATION);
		if (commandPackage == null) {
			return null;
		}
		return getCStringResult(commandPackage, stringSplitter);
	}
	
	public String getFirmwareVersion() throws IOException {
		return getFirmwareVersion(0, 0);
	}

	public String getFirmwareVersion(int triesNum, long timeToLive) throws IOException {
		CommandPackage commandPackage = processingCommand(triesNum, timeToLive, Command.GET_FIRMWARE_VERSION);
		if (commandPackage == null) {
			return null;
		}
		return getCStringResult(commandPackage, stringSplitter);
	}
	
	public void setUploadMode() throws IOException {
		setUploadMode(0, 0);
	}
	
	public void setUploadMode(int triesNum, long timeToLive) throws IOException {
		// The package is built directly with zero tries and zero time to live and sent without a
		// listener or a wait. A send failure is printed rather than thrown to the caller.
		processor.start();
		CommandPackage commandPackage = new CommandPackage(Command.SET_UPLOAD_MODE, 0, 0);
		try {
			processor.sendCommand(commandPackage);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean setAcFilterValue(short val) throws IOException {
		return setAcFilterValue(0, 0, val);
	}

	public boolean setAcFilterValue(int triesNum, long timeToLive, short val) throws IOException {
		// The payload is the low byte of val followed by a zero byte. For example, 50 gives
		// {50,0}.
		byte[] data = new byte[] { (byte) val, 0 };
		CommandPackage commandPackage = processingCommand(triesNum, timeToLive,
		        Command.SET_AC_FILTER_FREQUENCY, data);
		return commandPackage != null;
	}
	
	private String getStringResult(CommandPackage commandPackage) {
		String result = null;
		if (commandPackage != null && commandPackage.getResponse() != null) {
			result = new String(commandPackage.getResponse().getResponseData());
		}
		return result;
	}
	
	/**
	 * Splits the reply at zero bytes. A single string is returned as is, and several are joined by
	 * splitter. The result is null when no zero-terminated string is found.
	 */
	private static String getCStringResult(CommandPackage commandPackage, String splitter) {
		String result = null;
		if (commandPackage != null && commandPackage.getResponse() != null) {
			Response response = commandPackage.getResponse();
			String[] strings = parseCString(response.getResponseData(), 0, response.getResponseData().length);
			if (strings != null) {
				if (strings.length > 1) {
					result = stringArrayToString(strings, splitter);
				} else {
					result = strings[0];
				}
			}
		}
		return result;
	}
	
	public CommandPackage processingCommand(int triesNum, long timeToLive, Command command) throws IOException {
		return processingCommand(triesNum, timeToLive, command, null);
	}

	/**
	 * Blocks the calling thread until the package's listener reports, or until waitResponseTries
	 * timed waits have passed. It returns the completed package only on success.
	 */
	public CommandPackage processingCommand(int triesNum, long timeToLive, Command command, byte[] data)
			throws IOException {
		CommandPackage commandPackage = getCommandPackageInstance(command, triesNum, timeToLive, data);

		// The listener sets called and notifies under this lock, so a completion that arrives
		// before the caller starts waiting is still seen through the called flag.
		final Monitor monitor = new Monitor();
		commandPackage.setListener(new CommandCompleteListener() {
			@Override
			public void success(CommandPackage commandPackage) {
				synchronized (monitor) {
					monitor.success = true;
					monitor.commandPackage = commandPackage;
					monitor.called = true;
					monitor.notify();
				}
			}

			@Override
			public void fail(CommandPackage commandPackage) {
				synchronized (monitor) {
					monitor.success = false;
					monitor.called = true;
					monitor.notify();
				}
			}
		});
		// The package is queued before start is called, so a processor that begins work on start
		// already has this command to handle.
		processor.sendCommand(commandPackage);
		processor.start();
		synchronized (monitor) {
			int cnt = 0;
			try {
				// Each wait is rechecked against called, so early or spurious wakeups only cost
				// one of the counted tries. With the defaults, an unanswered command returns null
				// after about 10 seconds.
				while (!monitor.called && cnt < waitResponseTries) {
					cnt++;
					monitor.wait(waitResponseTime);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Only a reported success returns the package. A late success that arrives after the
		// timeout is lost to this caller. Both fields are read under the lock they are set under.
		synchronized (monitor) {
			if (!monitor.success) {
				return null;
			}
			return monitor.commandPackage;
		}
	}
	
	public void asyncProcessingCommand(int triesNum, long timeToLive, Command command, CommandCompleteListener listener)
			throws IOException {
		asyncProcessingCommand(triesNum, timeToLive, command, listener, null);
	}

	/**
	 * Non-blocking: the listener is attached as given and no result is returned. The listener
	 * alone learns of success or failure.
	 */
	public void asyncProcessingCommand(int triesNum, long timeToLive, Command command,
	                                   CommandCompleteListener listener, byte[] data)
			throws IOException {
		CommandPackage commandPackage = getCommandPackageInstance(command, triesNum, timeToLive, data);
		commandPackage.setListener(listener);
		processor.sendCommand(commandPackage);
		processor.start();
	}

	/**
	 * The default constructor is used unless both values are non-zero. For example, (3, 0) and (0,
	 * 500) both get the defaults, while (1, 16000) uses the given values. A null data leaves the
	 * request unset.
	 */
	private CommandPackage getCommandPackageInstance(Command command, int triesNum, long timeToLive, byte[] data) {
		CommandPackage commandPackage;
		if (triesNum != 0 && timeToLive != 0) {
			commandPackage = new CommandPackage(command, triesNum, timeToLive);			
		} else {
			commandPackage = new CommandPackage(command);
		}
		if (data != null) {
			commandPackage.setRequest(new Request(data));
		}
		return commandPackage;
	}

	/**
	 * length is an end index, not a count, since both loops run i from startPos up to length. The
	 * first pass counts zero bytes preceded by a non-zero byte. For "AB\0\0C\0" that is 2, because
	 * the second zero follows a zero and the initial prevByte of 0 ignores a leading zero.
	 */
	public static String[] parseCString(byte[] buf, int startPos, int length) {
		int stringCount = 0;
		byte prevByte = 0;
		for (int i = startPos; i < length; i++) {
			if ((prevByte != NOT_READABLE_SYMBOL) && (buf[i] == 0)) {
				stringCount++;
			}
			prevByte = buf[i];
		}
		if (stringCount == 0)
			return null;
		String[] stringsBuf = new String[stringCount];
		int stringPos = 0;
		int start = -1;
		// start stays -1 while zeros are skipped and marks the first non-zero byte of the next
		// string. Tracing "AB\0\0C\0" gives start=0, then "AB" at i=2, then the zero at i=3 is
		// skipped, then start=4 and "C" at i=5. Bytes after the last zero are not returned.
		for (int i = startPos; i < length; i++) {
			if (start == -1 && buf[i] != NOT_READABLE_SYMBOL) {
				if (buf[i] != NOT_READABLE_SYMBOL) {
					start = i;
				}
			}
			if (start < startPos)
				continue;
			if (buf[i] == 0) {
				stringsBuf[stringPos] = new String(buf, start, i - start);
				start = -1;
				stringPos++;
			}
		}
		return stringsBuf;
	}

	private int leBytesToInt(byte[] buf, int offset) {
		int result = 0;
		int mask = 0xff;
		for (int i = 0; i < 4; i++) {
			result |= (buf[offset + i] << i * 8) & mask;
			mask <<= 8;
		}
		return result;
	}
		
	/**
	 * Trims in place and returns the same array it was given.
	 */
	private String[] trim(String[] strings) {
		for (int i = 0; i < strings.length; i++) {
			strings[i] = strings[i].trim();
		}
		return strings;
	}
	
	/**
	 * The reply holds two 24-byte character fields, read from offset 0.
	 */
	private String[] parseDeviceNameClass(byte[] data) {
		// 48
		return parseStringStruct("char[24],char[24]", data, 0, 2);
	}
	
	/**
	 * Reads three character fields of 44, 24 and 24 bytes from offset 0.
	 */
	private String[] parseDeviceId(byte[] data) {
		// 92
		return parseStringStruct("char[44],char[24],char[24]", data, 0, 3);
	}
	
	/**
	 * Reads size values in struct order, so size must not exceed the number of fields listed in
	 * struct.
	 */
	private String[] parseStringStruct(String struct, byte[] data, int offset, int size) {
		CStructParser parser = new CStructParser();
		parser.init(struct, data, offset);
		String[] result = new String[size];
		for (int i = 0; i < size; i++) {
			ValueKeeper keeper = parser.readNext();
			result[i] = keeper.getString();
		}
		return result;
	}
	
	/**
	 * An 8-byte reply is two chars plus three uint16 values, the layout without storage counters.
	 * Any other length is read with two int32 counters more, 16 bytes in all.
	 */
	private DeviceStatus parseDeviceStatus(byte[] data, int offset) {
		DeviceStatus deviceStatus = new DeviceStatus();
		boolean isOldResponse = data.length == 8;
		String structure;
		if (isOldResponse) {
			structure = "char,char,uint16,uint16,uint16";
		} else {
			structure = "char,char,uint16,uint16,uint16,int32,int32";
		}
		CStructParser parser = new CStructParser();
		parser.init(structure, data, offset);
		ValueKeeper value = parser.readNext();
		deviceStatus.setDeviceStatus(value.getInteger());
		// The mask keeps the stop cause in 0 to 255 whatever sign the parser gives a char.
		deviceStatus.setRecordStopCause(parser.readNext().getInteger() & 0xFF);
		deviceStatus.setCurrentVoltage(parser.readNext().getInteger());
		deviceStatus.setMaxVoltage(parser.readNext().getInteger());
		deviceStatus.setMinVoltage(parser.readNext().getInteger());
		if (!isOldResponse) {
			deviceStatus.setBytesStored(parser.readNext().getInteger());
			deviceStatus.setBytesAvailable(parser.readNext().getInteger());
		}
		return deviceStatus;
	}
	
	private EcgParameters parseECGParameters(byte[] data, int offset) {
		EcgParameters ecgParameters = new EcgParameters();
		// The setters below consume the fields strictly in this order, so the string and the call
		// order must change together.
		String structure = "uint16,uint16,uint16,uint16,uint16,uint16,int32";
		CStructParser parser = new CStructParser();
		parser.init(structure, data, offset);
		ValueKeeper value = parser.readNext();
		ecgParameters.setLeadSystemId(value.getInteger());
		ecgParameters.setSamplingRateId(parser.readNext().getInteger());
		ecgParameters.setUnitsPerMv(parser.readNext().getInteger());
		ecgParameters.setNumberOfChannels(parser.readNext().getInteger());
		ecgParameters.setAcFilterMode(parser.readNext().getInteger());
		ecgParameters.setSamplingRateVal(parser.readNext().getInteger());
		ecgParameters.setSamplingRatePpm(parser.readNext().getInteger());
		return ecgParameters;
	}
	
	private int parseLeadSystem(byte[] data, int offset) {
		// Only the leading uint16 is read and returned; the two uchar fields after it are not
		// read.
		String structure = "uint16,uchar,uchar";
		CStructParser parser = new CStructParser();
		parser.init(structure, data, offset);
		ValueKeeper value = parser.readNext();
		return value.getInteger();
	}
	
	private RecordStatus parseRecordStatus(byte[] data, int offset) {
		RecordStatus recordStatus = new RecordStatus();
		// The int64 and the int32 after it are consumed inside parseBeeTime in the middle of the
		// reads below, so its two readNext calls must stay between the block fields and the
		// duration.
		String structure = "int32,int32,int64,int32,int32,int32,int32,int16,int16,char,char[16]";
		CStructParser parser = new CStructParser();
		parser.init(structure, data, offset);
		ValueKeeper key;
		key = parser.readNext();
		recordStatus.setBlocksQuantity(key.getInteger());
		key = parser.readNext();
		recordStatus.setFirstBlockNumber(key.getInteger());
		recordStatus.setBeeTime(parseBeeTime(parser));
		recordStatus.setDuration(parser.readNext().getInteger());
		recordStatus.setSamplingRate(parser.readNext().getInteger());
		recordStatus.setUnitsPerMv(parser.readNext().getInteger());
		recordStatus.setAcFilterSettings(parser.readNext().getInteger());
		recordStatus.setEcgDataBlockSize(parser.readNext().getInteger());
		recordStatus.setNumberOfLeads(parser.readNext().getInteger());
		recordStatus.setLeadsIdentification(parser.readNext().getString());
		return recordStatus;		
	}
	/**
	 * The device sends seconds, which become milliseconds by ×1000. The offset arrives in minutes
	 * and becomes milliseconds by ×60000. For example, 120 minutes gives 7,200,000 ms.
	 */
	private BeeTime parseBeeTime(CStructParser parser) {
		BeeTime time = new BeeTime();
		ValueKeeper value = parser.readNext();
		time.setTime(new Date(value.getLongInteger() * 1000));
		time.setTimeZoneOffset(parser.readNext().getInteger() * 60 * 1000);
		time.setTime(new Date(time.getTime().getTime() ));
		return time;
	}
	/**
	 * Reads a standalone time reply of one int64 of seconds followed by an int32 offset in
	 * minutes.
	 */
	private BeeTime parseBeeTime(byte[] data, int offset) {
		String structure = "int64,int32";
		CStructParser parser = new CStructParser();
		parser.init(structure, data, offset);
		return parseBeeTime(parser);
	}
	private static final String BEE_TIME_STRUCT = "int64,int32";
	
	/**
	 * The buffer size comes from countBytes on the same struct string used for writing, so the two
	 * always match. Milliseconds are truncated to whole seconds, so 12,345 ms is written as 12.
	 */
	private byte[] writeBeeTime(long time, int timeZoneOffset) {
		CStructParser parser = new CStructParser();
		byte[] data = new byte[parser.countBytes(BEE_TIME_STRUCT)];
		parser.init(BEE_TIME_STRUCT, data, 0);
		ValueKeeper keeper = new ValueKeeper();
		keeper.setLongInteger(time / 1000);
		parser.writeNext(keeper);
		keeper.setInteger(timeZoneOffset);
		parser.writeNext(keeper);
		return data;		
	}
	
	/**
	 * Appends splitter after every element, then deletes the last one. For example, {"A","B"} with
	 * " " gives "A B".
	 */
	public static String stringArrayToString(String[] strings, String splitter) {
		StringBuilder sb = new StringBuilder();
		for (String str : strings) {
			sb.append(str).append(splitter);
		}
		sb.delete(sb.length() - splitter.length(), sb.length());
		return sb.toString();
	}
	
	public String getStringSplitter() {
		return stringSplitter;
	}
	public void setStringSplitter(String stringSplitter) {
		this.stringSplitter = stringSplitter;
	}
	public long getWaitResponseTime() {
		return waitResponseTime;
	}
	public void setWaitResponseTime(long waitResponseTime) {
		this.waitResponseTime = waitResponseTime;
	}
	public int getWaitResponseTries() {
		return waitResponseTries;
	}
	public void setWaitResponseTries(int waitResponseTries) {
		this.waitResponseTries = waitResponseTries;
	}

	public boolean isUnreadRecordExist() throws IOException {
		return isUnreadRecordExist(0, 0);
	}

	/**
	 * A failed command is reported as true. Otherwise the first reply byte is compared with
	 * UNREAD_RECORD_EXIST.
	 */
	public boolean isUnreadRecordExist(int triesNum, long timeToLive) throws IOException {
		CommandPackage commandPackage = processingCommand(
				triesNum, timeToLive, Command.GET_UNREAD_RECORD_FLAG);
		if (commandPackage == null) {
			return true;
		}
		return commandPackage.getResponse().getResponseData()[0] == UNREAD_RECORD_EXIST;
	}

	/**
	 * Compared with a byte, -1 matches the reply byte 0xFF, because the byte is sign-extended
	 * before the int comparison.
	 */
	public static final int UNREAD_RECORD_EXIST = -1;

	/**
	 * State shared between the thread blocked in processingCommand and the thread running the
	 * listener. Every read and write of it happens under the Monitor's own lock.
	 */
	private class Monitor {
		CommandPackage commandPackage;
		boolean success = false;
		boolean called = false;
	}

	public void setMonitoringTime(int monitoringTimeHours) throws IOException {
		setMonitoringTime(0, 0, monitoringTimeHours);
	}

	/**
	 * The hours are logged, then sent as the low byte of a four-byte payload. For example, 24
	 * gives {24,0,0,0}, and the result of the command is discarded.
	 */
	public void setMonitoringTime(int triesNum, long timeToLive, int monitoringTimeHours)
			throws IOException {
		AppLogger.f("setMonitoringTime: " + monitoringTimeHours, 1, false);
		byte[] data = new byte[] { (byte) monitoringTimeHours, 0, 0, 0 };
		processingCommand(triesNum, timeToLive, Command.SET_MONITORING_TIME, data);
	}

}
