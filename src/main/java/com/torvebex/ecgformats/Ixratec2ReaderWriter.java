/*
 * Reads and writes an ECG record as a JSON signal file, plus a record info file written through
 * SQLiteUtils. The signal file holds a "header" object, an "ecg" array with one inner array of
 * channel values per sample, and a "footer" object. Reading parses the whole file into the
 * metadata fields, then reopens it positioned at the "ecg" array so readEcg can stream samples.
 * Writing prepares the files and metadata in init, writes the header lazily on the first append,
 * and finishes the array, footer and sample count in close. The init field records the mode and is
 * cleared by close.
 */
package com.torvebex.ecgformats;

import android.content.Context;

import com.torvebex.application.AppController;
import com.torvebex.device.communication.bean.EcgParameters;
import com.torvebex.ecgformats.model.IxratecFiles;
import com.torvebex.ecgformats.model.DeviceInfo;
import com.torvebex.ecgformats.model.PrimaryRecordInfo;
import com.torvebex.osc.model.BlockSkip;
import com.torvebex.osc.model.RecordingConfig;
import com.torvebex.utils.TorvebexFileUtils;
import com.torvebex.utils.DateUtils;
import com.ixratec.android.entities.RecordInfoEntity;
import com.ixratec.utils.IxratecIDCalculator;
import com.ixratec.utils.SQLiteUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.util.MinimalPrettyPrinter;

public class Ixratec2ReaderWriter implements IxratecReaderWriter {

	/**
	 * Created only by writeHeader on the first append. It stays open, inside the "ecg" array,
	 * until close ends the document.
	 */
	private JsonGenerator jg;
	/**
	 * In read mode, after init, this parser sits just past the START_ARRAY of "ecg", so each
	 * readEcg call continues where the last one stopped.
	 */
	private JsonParser jp;

	/**
	 * In read mode this is filled from the parsed header and footer. In write mode it is built by
	 * init, and writePrimaryRecordInfo may replace it before the header is written.
	 */
	private PrimaryRecordInfo primaryRecordInfo;
	private DeviceInfo deviceInfo;
	/**
	 * Set once writeHeader has created the signal file and opened the "ecg" array. Close writes
	 * the footer only when this is set, then resets it.
	 */
	private boolean headerWritten;
	private IxratecFiles ixratecFiles;
	private Context context;
	/**
	 * Null means not initialised. Each init method sets READ or WRITE, and close sets it back to
	 * null.
	 */
	private InitWay init;
	/**
	 * Counts sample vectors appended since write init. It feeds the footer's numberOfSamples and
	 * duration, and the record info's vector count.
	 */
	private int writtenSamples;

	public Ixratec2ReaderWriter(Context context) {
		this.context = context;
	}

	/**
	 * Parsing happens only for a REST_JSON record whose signal file exists. Otherwise the parser
	 * and metadata are left as they were, yet the mode still becomes READ. The same IxratecFiles
	 * object is returned.
	 */
	public IxratecFiles init(IxratecFiles beeFiles) throws IOException {

		ixratecFiles = beeFiles;

		if (beeFiles.getType() == RecordType.REST_JSON && beeFiles.getSignalFile() != null
				&& beeFiles.getSignalFile().exists()) {
			JsonFactory f = new JsonFactory();

			jp = f.createJsonParser(beeFiles.getSignalFile());

			// parseJson consumes the file up to its end, so prepareEcg must open a fresh parser to
			// reach the samples.
			parseJson();

			prepareEcg();
		}

		init = InitWay.READ;

		return ixratecFiles;
	}

	/**
	 * Walks every token until the parser reports closed at end of input, filling fresh metadata
	 * objects from the "header" and "footer" objects. Fields it does not know are skipped.
	 */
	private void parseJson() throws IOException {

		primaryRecordInfo = new PrimaryRecordInfo();
		deviceInfo = new DeviceInfo();

		String fieldName = null;

		JsonToken token;
		
		for (token = jp.nextToken(); !jp.isClosed(); token = jp.nextToken()) {
			if (token == JsonToken.FIELD_NAME) {
				fieldName = jp.getCurrentName();

				// This scan starts at the "header" name token and advances until the first
				// END_OBJECT. Header values are all scalars, so that token ends the header object.
				if ("header".equals(fieldName)) {
					// jump out from this loop will occur by
					// poking the curent token
					for (; token != JsonToken.END_OBJECT; token = jp.nextToken()) {
						if (token == JsonToken.FIELD_NAME) {
							fieldName = jp.getCurrentName();

							// After this step the parser is on the value token, so the getters
							// below read the value and not the name.
							jp.nextToken(); // move to value

							if ("startTime".equals(fieldName)) {
								// The writer stores startTime in seconds, so it is scaled back to
								// milliseconds, for example 1500 becomes 1500000.
								long startTime = 1000 * jp.getLongValue();
								primaryRecordInfo.setStartTime(new Date(startTime));
							} else if ("startTimeZone".equals(fieldName)) {
								// ignore
							} else if ("duration".equals(fieldName)) {
								// ignore
							} else if ("samplingRate".equals(fieldName)) {
								int samplingRate = jp.getIntValue();
								primaryRecordInfo.setSamplingRate(samplingRate);
							} else if ("numberOfSamples".equals(fieldName)) {
								// ignore
							} else if ("unitsPerMv".equals(fieldName)) {
								int unitsPerMv = jp.getIntValue();
								primaryRecordInfo.setUnitsPerMv(unitsPerMv);
							} else if ("ecgDataBlockSize".equals(fieldName)) {
								int ecgDataBlock = jp.getIntValue();
								primaryRecordInfo.setEcgDataBlockSize(ecgDataBlock);
							} else if ("numberOfLeads".equals(fieldName)) {
								// ignore
							} else if ("ecgCrc".equals(fieldName)) {
								int ecgCrc = jp.getIntValue();
								primaryRecordInfo.setEcgCRC(ecgCrc);
							} else if ("leadsIdentificationTable".equals(fieldName)) {
								String table = jp.getText();
								primaryRecordInfo.setLeadsIdentification(table);
							} else if ("recordId".equals(fieldName)) {
								String recId = jp.getText();
								primaryRecordInfo.setRecordId(recId);
							} else if ("deviceId".equals(fieldName)) {
								String devId = jp.getText();
								deviceInfo.setDeviceId(devId);
							} else if ("deviceClass".equals(fieldName)) {
								String deviceName = jp.getText();
								deviceInfo.setDeviceName(deviceName);
							} else if ("deviceNumber".equals(fieldName)) {
								String deviceNumber = jp.getText();
								deviceInfo.setDeviceNumber(deviceNumber);
							} else if ("headerCrc".equals(fieldName)) {
								// ignore
							} else if ("electrodesPosition".equals(fieldName)) {
								int electrodesPosition = jp.getIntValue();
								primaryRecordInfo.setElectrodesPosition(electrodesPosition);
							} else if ("swVersion".equals(fieldName)) {
								String swVersion = jp.getText();
								primaryRecordInfo.setSwVersion(swVersion);
							} else if ("mobileDeviceInfo".equals(fieldName)) {
								String mobileDeviceInfo = jp.getText();
								primaryRecordInfo.setMobileDeviceInfo(mobileDeviceInfo);
							} else if ("deviceFwVersion".equals(fieldName)) {
								String deviceFwVersion = jp.getText();
								deviceInfo.setDeviceFwVersion(deviceFwVersion);
							} else if ("leadSelection".equals(fieldName)) {
								String leadSelection = jp.getText();
								primaryRecordInfo.setLeadSelection(leadSelection);
							}
						}
					}
				}

				// Footer values are read after the header ones, so the footer's ecgCrc replaces
				// the header's. The footer scan also stops at the first END_OBJECT it meets.
				if ("footer".equals(jp.getCurrentName())) {
					for (; token != JsonToken.END_OBJECT; token = jp.nextToken()) {
						if (token == JsonToken.FIELD_NAME) {
							fieldName = jp.getCurrentName();

							jp.nextToken(); // move to value

							if ("duration".equals(fieldName)) {
								int duration = jp.getIntValue();
								primaryRecordInfo.setRecordDuration(duration);
							} else if ("numberOfSamples".equals(fieldName)) {
								int numberOfSamples = jp.getIntValue();
								primaryRecordInfo.setSamplesNumber(numberOfSamples);
							} else if ("ecgCrc".equals(fieldName)) {
								int ecgCrc = jp.getIntValue();
								primaryRecordInfo.setEcgCRC(ecgCrc);
							} else if ("numberOfLeads".equals(fieldName)) {
								int numberOfLeads = jp.getIntValue();
								primaryRecordInfo.setNumberOfLeads(numberOfLeads);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Throws when already initialised; it runs only in the write init.
	 */
	private void assertNotInit() {
		if (init != null) {
			throw new IllegalStateException("Writer already initialized for " + init);
		}
	}

	private void assertInit() {
		if (init == null) {
			throw new IllegalStateException("You must init first");
		}
	}

	/**
	 * A missing init fails first in assertInit with its own message, and only then is the mode
	 * compared.
	 */
	private void assertRead() {
		assertInit();
		if (init != InitWay.READ) {
			throw new IllegalStateException("For using this method you must init for reading");
		}
	}

	private void assertWrite() {
		assertInit();
		if (init != InitWay.WRITE) {
			throw new IllegalStateException("For using this method you must init for writing");
		}
	}

	/**
	 * Throws if an init is already active. It derives the record id from device name, number and
	 * start time, and the file prefix from that id and time. It creates the record info and signal
	 * file paths, plus the audio, raw audio and study info files for sound studies, and deletes
	 * old copies. It writes the record info at once and builds the header metadata. The signal
	 * file itself is created only on the first append.
	 */
	public IxratecFiles init(File directory, DeviceInfo device, Date startTime, String docId, RecordingConfig config,
			EcgParameters ecgParameters) throws IOException {
		assertNotInit();
		String recordId = IxratecIDCalculator.calculateRecordId(device.getDeviceName(), device.getDeviceNumber(),
				startTime);
		String recordPrefix = IxratecIDCalculator.calculateRecordFilePrefix(recordId, startTime);

		ixratecFiles = new IxratecFiles();
		ixratecFiles.setPrefix(recordPrefix);
		ixratecFiles.setSessionId(recordId);

		boolean isAudioStudy = false, isECGStudy = false;

		if (config.getRecordingType() == RecordingConfig.RecordingType.SOUND
				|| config.getRecordingType() == RecordingConfig.RecordingType.ECG_AND_SOUND) {
			isAudioStudy = true;
		}

		if (config.getRecordingType() == RecordingConfig.RecordingType.ECG
				|| config.getRecordingType() == RecordingConfig.RecordingType.ECG_AND_SOUND) {

			isECGStudy = true;

		}

		/* Creating and writing Record Info file (mandatory) */
		RecordInfoEntity ri = new RecordInfoEntity();
		String riFileName = recordPrefix + IxratecFormat.RECORD_INFO_EXTENSION;

		// Bit flags follow the recording type: ECG gives 1, SOUND gives 4, and ECG_AND_SOUND gives
		// 1|4 = 5.
		int studyType = 0;

		// study type bit flags: 1 - ECG, 4 - sound
		if (isECGStudy) {
			studyType |= 1;
		}

		if (isAudioStudy) {
			studyType |= 4;
		}

		int tzOffsetMin = DateUtils.getTimeZoneOffsetMinutes();

		ri.setBeginTimeHash(startTime);
		ri.setBeginTimeVisible(startTime);
		ri.setTimeZoneOffset(tzOffsetMin);
		ri.setDeviceClass(device.getDeviceName());
		ri.setDeviceNumber(device.getDeviceNumber());
		ri.setDoctorHash(docId);
		ri.setSamplingRate(ecgParameters.getSamplingRateVal());
		ri.setUnitsInMv(ecgParameters.getUnitsPerMv());
		ri.setElectrodesPosition(config.getElectrodesPosition());
		ri.setStudyType(studyType);
		ri.setReportRequest("");
		ri.setLeadSelection(config.getLeadSelection());

		ixratecFiles.setRecordInfo(ri);

		File riFile = new File(directory.getAbsolutePath() + File.separatorChar + riFileName);
		TorvebexFileUtils.deleteIfExists(riFile);
		ixratecFiles.setRecordInfoFile(riFile);
		ixratecFiles.getFiles().add(riFile);// always add every file to the list

		String fileBase = directory.getAbsolutePath() + File.separatorChar + recordPrefix;

		File signalFile = new File(fileBase + IxratecFormat.SIGNAL_FILE_EXTENSION);
		ixratecFiles.setSignalFile(signalFile);
		ixratecFiles.getFiles().add(signalFile);
		TorvebexFileUtils.deleteIfExists(signalFile);
		// The record info refers to the signal file by bare name, not by full path.
		ri.setFilename(signalFile.getName());

		if (isAudioStudy) {
			File audioFile = new File(fileBase + IxratecFormat.AUDIO_FILE_EXTENSION);
			// The raw audio file takes a literal "_raw.wav" suffix on the shared prefix rather
			// than a format constant.
			File rawAudioFile = new File(fileBase + "_raw.wav");
			File siFile = new File(fileBase + IxratecFormat.STUDY_INFO_EXTENSION);

			ixratecFiles.setAudioFile(audioFile);
			ixratecFiles.setRawAudioFile(rawAudioFile);
			ixratecFiles.setStudyInfoFile(siFile);

			ixratecFiles.getFiles().add(audioFile);
			ixratecFiles.getFiles().add(rawAudioFile);
			ixratecFiles.getFiles().add(siFile);

			TorvebexFileUtils.deleteIfExists(audioFile);
			TorvebexFileUtils.deleteIfExists(rawAudioFile);
			TorvebexFileUtils.deleteIfExists(siFile);

			ri.setSoundFileName(audioFile.getName());
		}

		// This first write has no vector count. Close sets that count on the same entity and
		// writes the file again.
		SQLiteUtils.writeRecordInfo(ri, riFile, context);

		// Fields not set here, such as duration, sample count, block size, lead count, CRC and
		// lead table, go into the header with whatever values the new object holds. They change
		// only if writePrimaryRecordInfo supplies another object before the first append.
		primaryRecordInfo = new PrimaryRecordInfo();
		primaryRecordInfo.setStartTime(startTime);
		primaryRecordInfo.setTimeZoneOffset(tzOffsetMin);
		primaryRecordInfo.setRecordId(recordId);
		primaryRecordInfo.setSamplingRate(ri.getSamplingRate());
		primaryRecordInfo.setUnitsPerMv(ri.getUnitsInMv());
		primaryRecordInfo.setElectrodesPosition(config.getElectrodesPosition());
		primaryRecordInfo.setLeadSelection(config.getLeadSelection());

		AppController controller = AppController.getInstance(null);
		String versionName = controller.getSwVersionName();

		primaryRecordInfo.setSwVersion(versionName);

		String mobileDeviceInfo = controller.getMobileDeviceDetailsString();

		primaryRecordInfo.setMobileDeviceInfo(mobileDeviceInfo);

		deviceInfo = new DeviceInfo();
		// The device id is computed from name and number, not copied from the passed device.
		deviceInfo.setDeviceId(IxratecIDCalculator.calculateDeviceId(device.getDeviceName(), device.getDeviceNumber()));
		deviceInfo.setDeviceName(device.getDeviceName());
		deviceInfo.setDeviceNumber(device.getDeviceNumber());
		deviceInfo.setDeviceFwVersion(device.getDeviceFwVersion());

		// Resets the counter so an instance initialised again after close starts counting from
		// zero.
		writtenSamples = 0;

		init = InitWay.WRITE;

		return ixratecFiles;
	}

	/**
	 * Opens the root object, writes the header fields with a raw newline after each so every field
	 * sits on its own line, then opens the "ecg" array and leaves it open for the appends.
	 * Duration and numberOfSamples here come from the metadata at header time; the footer carries
	 * the real counts.
	 */
	private void writePermanentHeader(PrimaryRecordInfo primaryRecordInfo, DeviceInfo deviceInfo) throws IOException {

		jg.writeStartObject();

		jg.writeFieldName("header");
		jg.writeStartObject();
		jg.writeRaw('\n');

		jg.writeStringField("formatName", Ixratec2Format.FORMAT_NAME);
		jg.writeRaw('\n');
		// Milliseconds become whole seconds, for example 1500999 becomes 1500, so sub-second
		// precision is lost.
		jg.writeNumberField("startTime", primaryRecordInfo.getStartTime().getTime() / 1000);
		jg.writeRaw('\n');
		jg.writeNumberField("startTimeZone", primaryRecordInfo.getTimeZoneOffset());
		jg.writeRaw('\n');
		jg.writeNumberField("duration", primaryRecordInfo.getRecordDuration());
		jg.writeRaw('\n');
		jg.writeNumberField("samplingRate", primaryRecordInfo.getSamplingRate());
		jg.writeRaw('\n');
		jg.writeNumberField("numberOfSamples", primaryRecordInfo.getSamplesNumber());
		jg.writeRaw('\n');
		jg.writeNumberField("unitsPerMv", primaryRecordInfo.getUnitsPerMv());
		jg.writeRaw('\n');
		jg.writeNumberField("ecgDataBlockSize", primaryRecordInfo.getEcgDataBlockSize());
		jg.writeRaw('\n');
		jg.writeNumberField("numberOfLeads", primaryRecordInfo.getNumberOfLeads());
		jg.writeRaw('\n');
		jg.writeNumberField("ecgCrc", primaryRecordInfo.getEcgCRC());
		jg.writeRaw('\n');
		jg.writeStringField("leadsIdentificationTable", primaryRecordInfo.getLeadsIdentification());
		jg.writeRaw('\n');
		jg.writeStringField("recordId", primaryRecordInfo.getRecordId());
		jg.writeRaw('\n');

		jg.writeStringField("deviceId", deviceInfo.getDeviceId());
		jg.writeRaw('\n');
		jg.writeStringField("deviceClass", deviceInfo.getDeviceName());
		jg.writeRaw('\n');
		jg.writeStringField("deviceNumber", deviceInfo.getDeviceNumber());
		jg.writeRaw('\n');

		jg.writeStringField("deviceFwVersion", deviceInfo.getDeviceFwVersion());
		jg.writeRaw('\n');
		jg.writeNumberField("headerCrc", 0); // not known yet
		jg.writeRaw('\n');

		jg.writeNumberField("electrodesPosition", primaryRecordInfo.getElectrodesPosition());
		jg.writeRaw('\n');

		jg.writeStringField("swVersion", primaryRecordInfo.getSwVersion());
		jg.writeRaw('\n');

		jg.writeStringField("mobileDeviceInfo", primaryRecordInfo.getMobileDeviceInfo());
		jg.writeRaw('\n');

		// Left out when null, and the reader then leaves leadSelection unset.
		if (primaryRecordInfo.getLeadSelection() != null) {
			jg.writeStringField("leadSelection", primaryRecordInfo.getLeadSelection());
			jg.writeRaw('\n');
		}

		jg.writeEndObject();
		jg.writeRaw('\n');

		jg.writeFieldName("ecg");

		jg.writeStartArray();
	}

	/**
	 * Only swaps the reference. It affects the written header only if called before the first
	 * append, because the header is written once.
	 */
	@Override
	public void writePrimaryRecordInfo(PrimaryRecordInfo primaryRecordInfo) throws IOException {
		this.primaryRecordInfo = primaryRecordInfo;
	}

	@Override
	public void writeDeviceInfo(DeviceInfo deviceInfo) throws IOException {
		this.deviceInfo = deviceInfo;
	}

	@Override
	public PrimaryRecordInfo readPrimaryRecordInfo() throws IOException {
		return primaryRecordInfo;
	}

	@Override
	public DeviceInfo readDeviceInfo() throws IOException {
		return deviceInfo;
	}

	/**
	 * Ends the record. In WRITE it closes the array, writes the footer and stores the sample count
	 * in the .ri file; in READ it closes the parser, if one was opened. In WRITE with no header
	 * written nothing is flushed, but the mode is still cleared.
	 */
	@Override
	public void close(List<BlockSkip> skips) throws IOException {
		assertInit();

		// In READ mode the parser is closed even though no header was ever written. In WRITE mode
		// the footer needs the open "ecg" array, which exists only after an append.
		if (headerWritten || init == InitWay.READ) {
			if (init == InitWay.WRITE) {
				jg.writeEndArray();
				jg.writeRaw('\n');
				jg.writeFieldName("footer");

				jg.writeStartObject();
				jg.writeRaw('\n');

				// The multiplication is done in long to avoid int overflow. For example, 5000
				// samples at 500 Hz gives 10000 ms. A sampling rate of 0 throws
				// ArithmeticException from the integer division.
				int duration = (int) (writtenSamples * 1000L / primaryRecordInfo.getSamplingRate());

				jg.writeNumberField("duration", duration);
				jg.writeRaw('\n');
				jg.writeNumberField("numberOfSamples", writtenSamples);
				jg.writeRaw('\n');
				jg.writeNumberField("numberOfLeads", primaryRecordInfo.getNumberOfLeads());
				jg.writeRaw('\n');
				jg.writeNumberField("ecgCrc", 0); // not known yet

				jg.writeRaw('\n');

				// A null list writes no "skips" field, while an empty list writes an empty array.
				if (skips != null) {
					jg.writeFieldName("skips");
					jg.writeStartArray();
					for(BlockSkip skip : skips) {
						jg.writeStartObject();
						
						// A gap starts where the previous block ends. For example, a block
						// starting at 1000 with 250 samples ends at 1250; if the next block starts
						// at 1400, then 150 samples are missing.
						int skipAtSampleNumber = skip.getPreviousStartSampleNumber() + skip.getPreviousSamplesInBlock();
						
						jg.writeNumberField("skipAtSampleNumber", skipAtSampleNumber);
						jg.writeRaw('\n');
						
						jg.writeNumberField("lastBlockBeforeSkipSamplesCount", skip.getPreviousSamplesInBlock());
						jg.writeRaw('\n');						
						
						int missing = skip.getStartSampleNumber() - skipAtSampleNumber;
						jg.writeNumberField("skipSamplesCount", missing);
						jg.writeRaw('\n');
						jg.writeEndObject();
					}
					jg.writeEndArray();
					jg.writeRaw('\n');
				}				
				
				jg.writeEndObject();
				// Jackson's default auto-close of the target also closes the FileWriter created in
				// writeHeader.
				jg.close();

				// Stores the final vector count and rewrites the record info file over the copy
				// written in init.
				RecordInfoEntity recordInfo = ixratecFiles.getRecordInfo();
				recordInfo.setGlvectorsInFile(writtenSamples);

				SQLiteUtils.writeRecordInfo(recordInfo, ixratecFiles.getRecordInfoFile(), context);
			} else if (jp != null) {
				jp.close();
			}
		}

		// Clearing both fields lets the same instance run another init.
		init = null;
		headerWritten = false;
	}

	/**
	 * On the first call it creates the signal file through FileWriter, which replaces any existing
	 * content, and writes the header. Later calls do nothing. MinimalPrettyPrinter keeps the
	 * output compact, so line breaks come only from the raw newlines.
	 */
	private void writeHeader() throws IOException {
		if (!headerWritten) {

			JsonFactory f = new JsonFactory();

			FileWriter sw = new FileWriter(ixratecFiles.getSignalFile());

			jg = f.createJsonGenerator(sw);

			jg.setPrettyPrinter(new MinimalPrettyPrinter());

			writePermanentHeader(primaryRecordInfo, deviceInfo);
			
			headerWritten = true;
		}
	}

	/**
	 * Writes one sample as a single inner array holding the vector's channel values, and counts it
	 * as one sample.
	 */
	@Override
	public void appendEcgVector(int[] vector) throws IOException {
		writeHeader();

		jg.writeStartArray();

		for (int i = 0; i < vector.length; i++) {
			jg.writeNumber(vector[i]);
		}

		jg.writeEndArray();

		writtenSamples++;
	}

	/**
	 * Input is channel-major, i32ecgData[channel][sample], and is written sample-major. For
	 * example, 2 channels and 3 samples give [a0,b0],[a1,b1],[a2,b2]. Every channel row needs at
	 * least noSamples entries. A noSamples of 0 writes no samples but still writes the header.
	 */
	@Override
	public void appendEcg(int[][] i32ecgData, int noSamples) throws IOException {
		writeHeader();

		int noChannels = i32ecgData.length;

		for (int i = 0; i < noSamples; i++) {
			jg.writeStartArray();

			for (int j = 0; j < noChannels; j++) {
				jg.writeNumber(i32ecgData[j][i]);
			}
			
			jg.writeEndArray();
		}

		writtenSamples += noSamples;
	}

	/**
	 * Opens a parser at the start of the file and scans to the field named "ecg". It steps onto
	 * that field's START_ARRAY and returns, so the next token is the first sample's START_ARRAY.
	 * Without an "ecg" field the scan runs to the end of input.
	 */
	private void prepareEcg() throws IOException {
		// consume tokens until 'ecg' token arrives
		String fieldName;
		JsonFactory f = new JsonFactory();

		jp = f.createJsonParser(ixratecFiles.getSignalFile());

		JsonToken token;
		
		for (token = jp.nextToken(); !jp.isClosed(); token = jp.nextToken()) {
			if (token == JsonToken.FIELD_NAME) {
				fieldName = jp.getCurrentName();
				jp.nextToken(); // move to a value

				if ("ecg".equals(fieldName)) {
					return;
				}
			}
		}
	}

	/**
	 * Fills up to noSamples columns of the channel-major array and returns how many were read. For
	 * example, asking for 100 samples with 30 left returns 30. Meeting the END_ARRAY that closes
	 * "ecg" closes the parser, so later calls return 0.
	 */
	@Override
	public int readEcg(int[][] i32ecgData, int noSamples) throws IOException {
		int sample = 0;

		JsonToken token;

		while (sample < noSamples && !jp.isClosed()) {
			token = jp.nextToken();
			// The end of "ecg": the footer holds no samples.
			if (token == JsonToken.END_ARRAY) {
				jp.close();
				break;
			}

			if (token == JsonToken.START_ARRAY) {
				// The channel index restarts at 0 for every sample. A sample with more values than
				// i32ecgData has rows throws ArrayIndexOutOfBoundsException.
				for (int channel = 0; token != JsonToken.END_ARRAY; token = jp.nextToken()) {
					if (token == JsonToken.VALUE_NUMBER_INT) {
						int value = jp.getIntValue();
						i32ecgData[channel++][sample] = value;
					}
				}
			}

			sample++;
		}

		return sample;
	}

	/**
	 * Replaces the held entity and rewrites the record info file at once. In write mode, close
	 * later sets the vector count on this new entity and writes it again.
	 */
	@Override
	public void writeRecordInfo(RecordInfoEntity recordInfo) throws IOException {
		ixratecFiles.setRecordInfo(recordInfo);
		SQLiteUtils.writeRecordInfo(recordInfo, ixratecFiles.getRecordInfoFile(), context);
	}

	@Override
	public RecordInfoEntity getRecordInfo() throws IOException {
		return ixratecFiles.getRecordInfo();
	}

	@Override
	public boolean isInit() {
		return init != null;
	}

	/**
	 * READ and WRITE are the two modes stored in init; null stands for not initialised.
	 */
	private enum InitWay {
		READ, WRITE;
	}
}
