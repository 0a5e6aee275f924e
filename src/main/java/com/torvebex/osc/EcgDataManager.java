/*
 * Runs live ECG monitoring and turns each batch of device samples into chart JSON, and manages
 * recordings and stored studies on the device. startOsc prepares the device reader and resets
 * analyzer and beep state. readNextJSON then pulls vectors through processSignalWithEcgVector,
 * which feeds the native analyzer, QRS detection, heart rate and beep scheduling, and appends
 * vectors to ecgWriter while recordingStatus says ECG is being recorded. startRecording creates
 * the files in a temporary subdirectory, stopRecording completes them, and saveRecordedFiles or
 * removeRecordedFiles then keeps or drops them. Stored records are read through an EcgProcessor
 * under jniLock, sharing ecgAnalyze and ecgWriter with the live path. Study listings reuse record
 * info cached by session id and checked against the record info file's modification time.
 */
package com.torvebex.osc;

import android.content.Context;
import android.os.Environment;

import com.torvebex.application.AppController;
import com.torvebex.application.ResourceManager;
import com.torvebex.audio.AudioFactory;
import com.torvebex.audio.AudioFile;
import com.torvebex.audio.AudioListener;
import com.torvebex.audio.AudioRecorder;
import com.torvebex.audio.AudioUtils;
import com.torvebex.device.communication.bean.EcgParameters;
import com.torvebex.ecgfiles.EcgFilesCase;
import com.torvebex.ecgfiles.LocalEcgFilesManager;
import com.torvebex.ecgformats.Ixratec2ReaderWriter;
import com.torvebex.ecgformats.Ixratec6ReaderWriter;
import com.torvebex.ecgformats.IxratecEcgWriter;
import com.torvebex.ecgformats.IxratecReaderWriter;
import com.torvebex.ecgformats.RecordType;
import com.torvebex.ecgformats.model.IxratecFiles;
import com.torvebex.ecgformats.model.DeviceInfo;
import com.torvebex.ecgformats.model.PrimaryRecordInfo;
import com.torvebex.exception.TorvebexException;
import com.torvebex.exception.DeviceNotConnectedException;
import com.torvebex.exception.MonitoringNotStartedException;
import com.torvebex.exception.NoEcgSignalFile;
import com.torvebex.exception.RecordNotFoundException;
import com.torvebex.exception.RecordingAlreadyStartedException;
import com.torvebex.log.AppLogger;
import com.torvebex.nativecode.ECGAnalyze;
import com.torvebex.nativecode.Qrs;
import com.torvebex.osc.model.BeeFileRequest;
import com.torvebex.osc.model.BeepType;
import com.torvebex.osc.model.BlockSkip;
import com.torvebex.osc.model.EcgProcessorInit;
import com.torvebex.osc.model.QrsComplex;
import com.torvebex.osc.model.QrsMeta;
import com.torvebex.osc.model.QrsType;
import com.torvebex.osc.model.ReadSignalRequest;
import com.torvebex.osc.model.RecordingConfig;
import com.torvebex.sqlite.entities.AudioFiltersParameters;
import com.torvebex.sqlite.entities.CurrentDevice;
import com.torvebex.sqlite.entities.UserSettings;
import com.torvebex.utils.DateUtils;
import com.ixratec.android.entities.EntitiesConverter;
import com.ixratec.android.entities.PatientsLocalEntity;
import com.ixratec.android.entities.RecordInfoEntity;
import com.ixratec.android.entities.Study;
import com.ixratec.android.entities.User;
import com.ixratec.client.BeeClientException;
import com.ixratec.utils.IOUtils;
import com.ixratec.utils.SQLiteUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.util.MinimalPrettyPrinter;

public class EcgDataManager {

	private static final int PIXELS_PER_MM = 4;

	/**
	 * Asystole limit in milliseconds, compared with noQrsFindTimeout. At a 500 Hz sampling rate it
	 * is passed on the 3001st vector read without a detected QRS.
	 */
	public static final int ASYSTOLE_TIMEOUT = 6000;

	/**
	 * Medium-style date in the default locale, used only for the patient birthdate in
	 * readMetaData.
	 */
	private static final DateFormat METADATA_DATE_FORMAT = DateFormat.getDateInstance(DateFormat.MEDIUM);

	/**
	 * Subdirectory of the records directory where a new recording's files are written until they
	 * are saved or removed.
	 */
	public static final String RECORDS_TEMP_DIRECTORY_NAME = "tmp";

	/**
	 * Selects the reader/writer class in createEcgReaderWriter and the writePatientInfo/writePatId
	 * paths: BEE1 builds Ixratec6ReaderWriter and BEE2 builds Ixratec2ReaderWriter.
	 */
	private enum FileFormat {
		BEE1, BEE2
	}

	/**
	 * Seconds of recorded ECG after which notifyOnSufficientRecordedSamples fires once per
	 * recording; at 500 Hz that is 1000 recorded vectors.
	 */
	public static final int SUFFICIENT_RECORDING_TIME_SEC = 2;

	/**
	 * Recording state that isRecording, isEcgRecording and isSoundRecording derive from; it is set
	 * in startRecording and reset to NOT_RECORDING in stopRecording.
	 */
	private enum RecordingStatus {
		/**
		 * Study is not recording.
		 */
		NOT_RECORDING,

		/**
		 * Recording ECG only.
		 */
		RECORDING_ECG,

		/**
		 * Recording ECG and phono simultaneously.
		 */
		RECORDING_ECG_AND_SOUND,

		/**
		 * Recording only phono.
		 */
		RECORDING_SOUND

	}

	/**
	 * Smooth and baseline flags from the last live request; when either flag changes, the analyzer
	 * filters are switched off before processing continues.
	 */
	private boolean smoothEnabled;

	private boolean baseLineEnabled;

	/**
	 * Device sampling rate in Hz, read in startOsc. It is used for the recording limit, the
	 * sufficient-samples threshold and beep timing, so startRecording depends on startOsc having
	 * run first.
	 */
	private int samplingRate;

	/**
	 * Last heart rate from realTimeHrAddRR. It is set to zero in startOsc and whenever the
	 * asystole timeout passes.
	 */
	private int heartRate;

	/**
	 * Fed back into getHrStatus on every vector, so the returned status can depend on the previous
	 * one.
	 */
	private QrsMeta.HrStatus hrStatus = QrsMeta.HrStatus.NORMAL;

	/**
	 * Passed to QrsUtils.initQrs when the detector is initialized from the first live vector.
	 */
	public static final int RESAMPLING_INDEX = 1;

	/**
	 * Native analyzer shared by live processing and by stored-record processors, which receive it
	 * through EcgProcessorInit.
	 */
	private ECGAnalyze ecgAnalyze;

	/**
	 * Cached temporary directory, created on demand by getTempDir.
	 */
	private File tempDir;

	/**
	 * When true, startOsc points the reader's dump output at getDumpOut.
	 */
	private boolean dump = false;

	/**
	 * False until the QRS detector has been initialized from the first vector after startOsc.
	 */
	private boolean qrsInit;

	/**
	 * cy, offset and prevChannelsNum together cache calcOffset's result for the last chart height
	 * and channel count.
	 */
	private int cy;

	private int[] offset;

	private int prevChannelsNum;

	/**
	 * Files of the recording in progress; stopRecording reads the audio, record info and study
	 * info files from it.
	 */
	private IxratecFiles activeRecord;

	private FileFormat format = FileFormat.BEE2;

	/**
	 * Shared writer: it appends live vectors while recording, and initEcgProcessor opens and
	 * closes it to initialize stored-record processors, whose record info calcResponseWithVector
	 * then reads.
	 */
	private IxratecReaderWriter ecgWriter;

	/**
	 * Looked up by record type in getEcgProcessor before a new processor is requested from the
	 * factory.
	 */
	private Map<RecordType, EcgProcessor> processorCache;

	/**
	 * Processor used by the last stored-record read; its record id decides whether the next
	 * request can reuse it.
	 */
	private EcgProcessor ecgProcessor;

	/**
	 * Cache of record info and modification times keyed by session id, used by the study listings
	 * and invalidated when patient info is rewritten.
	 */
	private DataCacher cacher = new DataCacher(true);

	/**
	 * Fair lock that serializes stored-record reads, because they share ecgProcessor, ecgWriter
	 * and ecgAnalyze.
	 */
	private final ReentrantLock jniLock = new ReentrantLock(true);

	private AudioListener audioListener;

	/**
	 * Replaced by a new recorder on every startSoundStreaming; recording, playback and the filter
	 * setters all use whichever recorder is current.
	 */
	private AudioRecorder audioRecorder = AudioFactory.createDefaultRecorder();

	/**
	 * Separate player for beep sounds, created once in the constructor.
	 */
	private AudioRecorder beepPlayer;

	private Context context;

	private AppController controller;

	private RecordingStatus recordingStatus;

	/**
	 * Timestamp and sample number of the last scheduled beep, or -1 when none has been scheduled
	 * since construction or the last stopOsc.
	 */
	private long lastBeepTimestamp;

	private int lastBeepSampleNumber;

	private QrsBeepManager qrsBeepManager;

	/**
	 * Loaded from user settings in startOsc and exposed through the getter and setter.
	 */
	private boolean qrsBeepsMuted;
	
	/**
	 * Milliseconds added to the current time before the first beep; startOsc sets it to 3000
	 * unless the user settings give another value.
	 */
	private int beepDelay;

	/**
	 * Channel count from the last live read, written as the number of leads when an ECG recording
	 * stops; volatile because it is read from a different call path than the one that writes it.
	 */
	private volatile int channelsNum;

	/**
	 * Sample gaps reported through addBlockSkip. The list is cleared in startOsc and handed to
	 * ecgWriter.close when a recording stops.
	 */
	List<BlockSkip> blockSkips = new ArrayList<BlockSkip>();
	
	/**
	 * Vectors appended to the current recording; compared with limitRecordedSamples, where zero
	 * means no limit.
	 */
	private long recordedSamplesCount;

	private long limitRecordedSamples;

	/**
	 * Make the limit and sufficient-samples notifications fire at most once per recording.
	 */
	private boolean recordedSamplesLimitNotified;

	private boolean sufficientRecordedSamplesNumberNotified;

	/**
	 * Milliseconds since the last detected QRS, advanced by one sample period for every vector
	 * read.
	 */
	private double noQrsFindTimeout = 0;

	/**
	 * Does not contact the device; the reader is set up later by startOsc.
	 */
	public EcgDataManager(Context context) {
		this.context = context;
		ecgAnalyze = new ECGAnalyze();
		controller = AppController.getInstance(context);
		beepPlayer = AudioFactory.createDefaultRecorder();
		recordingStatus = RecordingStatus.NOT_RECORDING;
		lastBeepTimestamp = -1;
		lastBeepSampleNumber = -1;
		qrsBeepManager = new QrsBeepManager(context);
		qrsBeepsMuted = false;
		recordedSamplesCount = 0;
		limitRecordedSamples = 0;
		recordedSamplesLimitNotified = false;
		sufficientRecordedSamplesNumberNotified = false;
	}

	/**
	 * A position of -1 keeps the current electrode position and calls the callback at once with
	 * true, so the reader start chain in startOsc runs in both cases.
	 */
	private void setElectrodesPosition(int electrodesPosition, ECGCallback callback) throws DeviceNotConnectedException {
		if (electrodesPosition != -1) {
			ECGReader reader = controller.getEcgReader();
			reader.setElectrodesPosition(electrodesPosition, callback);
		} else {
			callback.done(true);
		}
	}

	/**
	 * Asks the device to apply the electrode position and then start streaming, without waiting
	 * for either callback, and resets the per-session analyzer, QRS and beep state.
	 */
	public void startOsc(int electrodesPosition) throws DeviceNotConnectedException {
		ECGReader reader = controller.getEcgReader();
		blockSkips.clear();
		ECGCallback callback = new ECGCallback() {
			ECGReader reader = controller.getEcgReader();

			// Runs after the electrode position request completes, and starts the reader whatever
			// the result reports.
			@Override
			public void done(boolean result) {

				AppLogger.f("set electrodes position success: " + result, 1, false);
				AppLogger.d("set electrodes position success: " + result);

				reader.start(new ECGCallback() {
					@Override
					public void done(boolean result) {
						AppLogger.f("Starting OSC success: " + result, 1, false);
						AppLogger.d("Starting OSC success: " + result);
					}
				});
			}
		};
		setElectrodesPosition(electrodesPosition, callback);
		// Reset before streaming data is read, so filters, the QRS detector and the heart rate
		// from an earlier session are not carried over.
		ecgAnalyze.reset();
		smoothEnabled = false;
		baseLineEnabled = false;
		heartRate = 0;
		qrsInit = false;
		if (dump)
			try {
				reader.setDumpOut(getDumpOut());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		// If the settings call fails, these defaults stay. If the delay text is not a number,
		// parseInt throws before the mute flag is read, so the delay stays 3000 and the mute flag
		// stays false.
		beepDelay = 3000;
		qrsBeepsMuted = false;
		try {
			String beepDelayStr = controller.getCurrentUserSettings().getQrsBeepsDelay();
			if (beepDelayStr != null) {
				beepDelay = Integer.parseInt(beepDelayStr);
			}
			qrsBeepsMuted = controller.getCurrentUserSettings().isQrsBeepsMuteOn();
		} catch (Exception e) {
			AppLogger.f("cant set the qrs beeps settings", 1, true);
		}
		// Cached here because recording limits and beep timing need it later without a device
		// round trip.
		samplingRate = controller.getEcgParameters().getSamplingRateVal();
		
		// Prepares the beep manager after the beep settings above are loaded.
		qrsBeepManager.init(controller);
	}

	public int availableECGPoints() throws DeviceNotConnectedException {
		ECGReader reader = controller.getEcgReader();

		return reader.available();
	}

	/**
	 * Returns -1 while the reader has no buffered samples, so a channel count is reported only
	 * once data has arrived.
	 */
	public int getOscChannelsNum() throws DeviceNotConnectedException, MonitoringNotStartedException {
		ECGReader reader = controller.getEcgReader();
		int available = reader.available();
		if (available == 0) {
			return -1;
		}

		return reader.getChannelsNum();
	}

	public boolean isMonitoringStarted() throws DeviceNotConnectedException {
		ECGReader reader = controller.getEcgReader();
		return reader.isStarted();
	}

	/**
	 * Synchronized with the recording methods. On any of the three failures an active recording is
	 * stopped first so its files are closed, and then the same exception is rethrown.
	 */
	public synchronized String readNextJSON(ReadSignalRequest request) throws DeviceNotConnectedException,
			MonitoringNotStartedException, IOException {
		try {
			return readNotSafeNextJSON(request);
		} catch (DeviceNotConnectedException e) {
			stopRecording();
			throw e;
		} catch (MonitoringNotStartedException e) {
			stopRecording();
			throw e;
		} catch (IOException e) {
			stopRecording();
			throw e;
		}
	}

	private String readNotSafeNextJSON(ReadSignalRequest request) throws DeviceNotConnectedException,
			MonitoringNotStartedException, IOException {

		ECGReader reader = controller.getEcgReader();

		if (!reader.isStarted()) {
			throw new MonitoringNotStartedException();
		}

		// The buffer is sized for the samples available now, but fewer columns may be filled,
		// because processing can absorb vectors; meta.length carries the count actually filled.
		int length = reader.available();

		int channelsQuantity = reader.getChannelsNum();
		this.channelsNum = channelsQuantity;
		int expandedChannelsNum = getExpandedChannelsNumber(reader.getElectrodesPosition());

		// The analyzer fills three leading rows followed by the expanded rows. With MasonLikar,
		// for example, that is 7 expanded rows and 10 rows in all; an expanding request publishes
		// rows 3 to 9 and any other request publishes rows 0 to 2.
		int processedChannelsNum = expandedChannelsNum + 3;

		int buf[][] = new int[processedChannelsNum][length];

		List<int[]> rawBuf = new ArrayList<int[]>();

		EcgParameters ecgParameters = controller.getEcgParameters();
		QrsMeta meta = processSignalWithEcgVector(reader, rawBuf, buf, length, request, true, ecgParameters.getSamplingRateVal(), ecgParameters.getUnitsPerMv());

		int channelsNumToPublish = request.shouldExpand() ? expandedChannelsNum : 3;

		int sourceStartIndexOffset = request.shouldExpand() ? 3 : 0;

		int[][] clippedBuf = new int[channelsNumToPublish][length];

		// Copies whole rows, including unfilled trailing zeros; buildEcgJson emits only
		// meta.length points per channel.
		for (int i = 0; i < channelsNumToPublish; ++i) {
			for (int ii = 0; ii < buf[i].length; ++ii) {
				clippedBuf[i][ii] = buf[i + sourceStartIndexOffset][ii];
			}
		}

		return buildEcgJson(rawBuf, clippedBuf, request, meta);
	}

	/**
	 * Returns true once the limit is reached, and only counts vectors while under it. With 500 Hz
	 * and a 10 s duration the limit is 5000, so vectors 1 to 5000 are counted and from the 5001st
	 * on it returns true and the notification is sent once.
	 */
	private boolean checkForRecordingLimit() {
		if (limitRecordedSamples != 0 && recordedSamplesCount >= limitRecordedSamples) {
			if (!recordedSamplesLimitNotified) {
				controller.notifyOnRecordedSamplesLimit();
				recordedSamplesLimitNotified = true;
			}
			return true;
		}

		recordedSamplesCount++;

		return false;
	}

	/**
	 * Runs after checkForRecordingLimit has counted the current vector; at 500 Hz it fires on the
	 * 1000th recorded vector.
	 */
	private void checkForSufficientRecordingSamples() {
		if (!sufficientRecordedSamplesNumberNotified && recordedSamplesCount >= samplingRate * SUFFICIENT_RECORDING_TIME_SEC) {
			AppLogger.f("checkForSufficientRecordingSamples notify", 1, false);
			controller.notifyOnSufficientRecordedSamples();
			sufficientRecordedSamplesNumberNotified = true;
		}
	}

	/**
	 * Writes only while ECG is being recorded and a writer exists. Vectors past the duration limit
	 * are dropped rather than written, and the limit check must run before the sufficient check
	 * because it advances the counter.
	 */
	private void recordVector(int[] ecgVector) throws IOException {
		if (isEcgRecording() && ecgWriter != null) {
			if (checkForRecordingLimit()) {
				return;
			}
			
			checkForSufficientRecordingSamples();

			ecgWriter.appendEcgVector(ecgVector);
		}
	}

	/**
	 * Reads vectors until length processed samples are produced or the reader runs dry. For every
	 * vector read it records, keeps a raw copy, runs filtering and lead expansion, runs QRS
	 * detection and heart rate, and checks for asystole; only processed vectors fill output
	 * columns.
	 */
	private QrsMeta processSignalWithEcgVector(ECGReader reader, List<int[]> rawOutputBuffer, int[][] outputBuffer, int length, ReadSignalRequest signalRequest,
			 boolean realTime, int samplingRate, int unitsPerMv) throws MonitoringNotStartedException, IOException {
		// A change in either flag switches all analyzer filters off before the new flags are
		// stored.
		if (smoothEnabled != signalRequest.isSmooth() || baseLineEnabled != signalRequest.isBaseline()) {
			ecgAnalyze.setFiltersState(false, false, false);
			smoothEnabled = signalRequest.isSmooth();
			baseLineEnabled = signalRequest.isBaseline();
		}

		// ecgQrsVector receives a copy of each vector before processing, so the QRS detector works
		// on the values as read whatever processEcgVector does to ecgVector.
		int[] ecgVector = new int[reader.getChannelsNum()];
		int[] ecgQrsVector = new int[ecgVector.length];

		List<QrsComplex> qrsComplexes = new ArrayList<QrsComplex>();

		Qrs qrs = new Qrs();
		boolean foundQrs = false;

		// Milliseconds per sample; 500 Hz gives 2.0 ms, added to the asystole timer for each
		// vector.
		double samplingPeriod = (1000.0 / samplingRate);

		int[] expandedEcgVector = new int[outputBuffer.length];

		int read = 0;

		// Vectors that processEcgVector does not mark as processed still count toward recording,
		// the raw series, QRS detection and the timeout, so rawOutputBuffer can hold more entries
		// than the returned length.
		while (read < length && reader.readVector(ecgVector)) {

			System.arraycopy(ecgVector, 0, ecgQrsVector, 0, ecgVector.length);

			recordVector(ecgVector);

			// A fresh array per vector is needed because the list keeps references; reusing
			// ecgVector would leave every entry pointing at the same last values.
			int[] rawVector = new int[ecgVector.length];
			System.arraycopy(ecgVector, 0, rawVector, 0, ecgVector.length);

			rawOutputBuffer.add(rawVector);
			
			boolean processed = ecgAnalyze.processEcgVector(ecgVector, expandedEcgVector, signalRequest, realTime, samplingRate, unitsPerMv);

			// The detector is initialized once per session from the first vector, using the same
			// sampling rate and units as the analyzer.
			if (!qrsInit) {
				QrsUtils.initQrs(ecgAnalyze, ecgQrsVector, RESAMPLING_INDEX, samplingRate, unitsPerMv);
				qrsInit = true;
			}				
			
			noQrsFindTimeout += samplingPeriod;
			
			// On a detection the last complex is fetched, its RR interval updates the heart rate,
			// a beep is scheduled from its sample position, and the asystole timer restarts.
			boolean res = ecgAnalyze.qrsDetectorAdd(ecgQrsVector);
			if (res) {					
			
				ecgAnalyze.qrsDetectorGetLastQrs(qrs);
				heartRate = ecgAnalyze.realTimeHrAddRR(qrs.getRrValue());

				qrsBeepManager.foundQrs(getNextBeepTimestamp(qrs.getSamplePosition()));

				foundQrs = true;
				
				noQrsFindTimeout = 0;
			} 
			
			// A detection is attached to the next processed column, since foundQrs stays set
			// across unprocessed vectors until one arrives.
			if (processed) {
				for (int j = 0; j < outputBuffer.length; ++j) {
					outputBuffer[j][read] = expandedEcgVector[j];
				}

				read++;

				if (foundQrs) {
					qrsComplexes.add(new QrsComplex(QrsUtils.determineQrsType(qrs), QrsUtils.determineQrsStartPosition(read, signalRequest, qrs.getQrsDuration()), ecgVector[0], read,
							ecgVector[0], qrs.getRrValue()));
					foundQrs = false;
				}
			}

			// After more than 6000 ms without a QRS, the heart rate is zeroed and its tracker
			// reinitialized. A lead-off beep plays unless the timeout mute setting is on; if the
			// settings cannot be read it plays anyway. The timer then restarts, so the beep
			// repeats every timeout while no QRS is found.
			if (noQrsFindTimeout > ASYSTOLE_TIMEOUT) {
				heartRate = 0;
				ecgAnalyze.realTimeHrInit();
				
				boolean qrsTimeoutMute = false;
			
				try {
					qrsTimeoutMute = controller.getCurrentUserSettings().isQrsTimeoutBeepsMuteOn();
				} catch (BeeClientException ex) {
							
				}
				
				if (!qrsTimeoutMute)
					beep(BeepType.LEAD_OFF);
				
				noQrsFindTimeout = 0;
			}
			
			// The status is recomputed for every vector read, including unprocessed ones.
			hrStatus = ecgAnalyze.getHrStatus(heartRate, hrStatus);
		}

		// The length is the number of processed columns, not the number of vectors read.
		return new QrsMeta(qrsComplexes, heartRate, hrStatus, read);
	}	

	
	public boolean isQrsBeepsMuted() {
		return qrsBeepsMuted;
	}

	public void setQrsBeepsMuted(boolean qrsBeepsMuted) {
		this.qrsBeepsMuted = qrsBeepsMuted;
	}
	
	/**
	 * The first beep is placed beepDelay ms after now; each later one is placed relative to the
	 * previous beep by the sample distance, so beeps follow signal time rather than arrival time.
	 * For example, with the last beep at sample 1000 and a new QRS at sample 1400 at 500 Hz, the
	 * new beep is 800 ms after the previous one.
	 */
	private long getNextBeepTimestamp(int sampleNumber) {		
		long now = System.currentTimeMillis();
		long beepTimestamp = now;
		if (lastBeepTimestamp == -1) {
			beepTimestamp += beepDelay;						
		} else {
			beepTimestamp = lastBeepTimestamp + (((sampleNumber - lastBeepSampleNumber) * 1000) / samplingRate);			
		}
		
		lastBeepTimestamp = beepTimestamp;
		lastBeepSampleNumber = sampleNumber;
		
		return beepTimestamp;
	}

	/**
	 * Raw read into the caller's buffers with no filtering, QRS detection or recording.
	 */
	public int readNext(int[][] ecgVector, int offset, int length) throws MonitoringNotStartedException, DeviceNotConnectedException {
		ECGReader reader = controller.getEcgReader();

		if (!reader.isStarted()) {
			throw new MonitoringNotStartedException();
		}

		return reader.read(ecgVector, offset, length);
	}

	/**
	 * The beep manager and beep anchors are reset before the reader check, so they are cleared
	 * even when MonitoringNotStartedException is thrown. An active recording is stopped before the
	 * reader stops, so its files are completed first.
	 */
	public void stopOsc() throws MonitoringNotStartedException, DeviceNotConnectedException, IOException {
		qrsBeepManager.stop();
		lastBeepTimestamp = -1;
		lastBeepSampleNumber = -1;

		ECGReader reader = controller.getEcgReader();

		if (!reader.isStarted()) {
			throw new MonitoringNotStartedException();
		}

		try {
			reader.closeDumpOut();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (isRecording()) {
			stopRecording();
		}		

		reader.stop(new ECGCallback() {
			@Override
			public void done(boolean result) {
				AppLogger.d("Stop OSC success: " + result);
			}
		});	
		
	}

	/**
	 * Returns a new reader/writer matching format; it is not initialized here.
	 */
	private IxratecReaderWriter createEcgReaderWriter() {
		IxratecReaderWriter s = null;
		switch (format) {
		case BEE1:

			s = new Ixratec6ReaderWriter(context);
			break;
		case BEE2:
			s = new Ixratec2ReaderWriter(context);
			break;
		}
		return s;
	}

	/**
	 * Starts ECG/sound/mixed recording according to the config
	 * 
	 * @param config - Contains information about requested study type
	 * @return - Returns object that contains File objects for every file that will be created for requested
	 * recording
	 * @throws RecordingAlreadyStartedException
	 * @throws BeeClientException
	 */
	public synchronized IxratecFiles startRecording(RecordingConfig config) throws RecordingAlreadyStartedException, BeeClientException, IOException {
		// The writer is created once and reused by later recordings and by stored-record reads.
		if (isRecording()) {
			throw new RecordingAlreadyStartedException();
		}

		if (ecgWriter == null) {
			ecgWriter = createEcgReaderWriter();
		}

		File workDir = controller.getRecordsDir();
		
		CurrentDevice currentDevice = controller.getCurrentDevice();

		// Without a connected device, a placeholder name and number are used so DeviceInfo can
		// still be filled.
		if (currentDevice == null) {
			currentDevice = new CurrentDevice();
			currentDevice.setDevName("DemoDev");
			currentDevice.setDevNum("0000");
		}

		EcgParameters ecgParameters = controller.getEcgParameters();

		Date startTime = new Date();

		User currentUser = controller.getCurrentUser();

		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setDeviceName(currentDevice.getDevName());
		deviceInfo.setDeviceNumber(currentDevice.getDevNum());
		deviceInfo.setDeviceFwVersion(currentDevice.getFwVersion());


		
		// Per-recording counters are reset here. The limit is the duration in seconds times
		// samplingRate, so 30 s at 500 Hz gives 15000 vectors; a duration of 0 leaves the limit at
		// 0, meaning unlimited.
		recordedSamplesCount = 0;
		limitRecordedSamples = 0;
		recordedSamplesLimitNotified = false;
		sufficientRecordedSamplesNumberNotified = false;
		if (config.getDuration() != 0) {
			limitRecordedSamples = samplingRate * config.getDuration();
		}

		// Leftover files in the temporary directory are deleted first, so an earlier recording
		// that was neither saved nor removed is lost.
		cleanTempDir(workDir);

		// The record is created in the temporary directory, not the records directory;
		// saveRecordedFiles moves it later.
		IxratecFiles beeFiles = ecgWriter.init(getTempDir(workDir), deviceInfo, startTime, currentUser.getHashId(), config, ecgParameters);
		
		// Sound capture starts here for the sound types. ECG vectors reach the writer later
		// through recordVector during readNextJSON calls, which only write once recordingStatus is
		// set.
		switch (config.getRecordingType()) {
		case ECG:
			recordingStatus = RecordingStatus.RECORDING_ECG;
			break;

		case ECG_AND_SOUND:
			recordingStatus = RecordingStatus.RECORDING_ECG_AND_SOUND;
			startSoundRecording(config.isSoundEcho(), beeFiles.getAudioFile(), beeFiles.getRawAudioFile());
			break;

		case SOUND:
			recordingStatus = RecordingStatus.RECORDING_SOUND;
			startSoundRecording(config.isSoundEcho(), beeFiles.getAudioFile(), beeFiles.getRawAudioFile());
			break;

		default:
			throw new IllegalStateException("Unsupported format " + config.getRecordingType());
		}

		activeRecord = beeFiles;
		return beeFiles;
	}

	/**
	 * Sound is stopped first. Only when the audio format can be read are the record info updated
	 * with the audio file details and the study info file written. For ECG, the lead count from
	 * the last live read is stored. The finally block closes the writer with the collected block
	 * skips and clears the status even if a step fails.
	 */
	public synchronized void stopRecording() throws IOException {
		if (isRecording()) {
			try {
				if (isSoundRecording()) {
					stopSoundRecording();

					RecordInfoEntity ri = activeRecord.getRecordInfo();

					File audioFile = activeRecord.getAudioFile();
					File si = activeRecord.getStudyInfoFile();
					AudioFile format = AudioUtils.readFormat(audioFile);
					if (format != null) {
						ri.setSoundFileName(audioFile.getName());
						ri.setSoundFormat(format.getFormat().toString());
						ri.setSoundDuration(format.getDuration());
						ecgWriter.writeRecordInfo(ri);

						writeSIFile(si);
					}
				}

				if (isEcgRecording()) {
					PrimaryRecordInfo info = ecgWriter.readPrimaryRecordInfo();
					info.setNumberOfLeads(channelsNum);
					ecgWriter.writePrimaryRecordInfo(info);
				}
			} finally {
				ecgWriter.close(blockSkips);
				recordingStatus = RecordingStatus.NOT_RECORDING;
			}
		}
	}

	/**
	 * Moves the newest record found in the temporary directory into the records directory.
	 */
	public synchronized boolean saveRecordedFiles() throws BeeClientException {
		File workDir = controller.getRecordsDir();
		return moveRecordsFromTempDir(workDir);
	}

	/**
	 * Deletes the plain files in the temporary directory; the result is false if any deletion
	 * fails.
	 */
	public synchronized boolean removeRecordedFiles() throws BeeClientException {
		File workDir = controller.getRecordsDir();
		return cleanTempDir(workDir);
	}
	/**
	 * Returns true only if there was request to start ECG or sound or both
	 * recording AND this request was not yet completed with 'stopRecording'
	 */
	public boolean isRecording() {
		return recordingStatus != RecordingStatus.NOT_RECORDING;
	}

	/**
	 * Returns true only if there was request to start ECG or ECG + sound
	 * recording AND this request was not yet completed with 'stopRecording'
	 */
	public boolean isEcgRecording() {
		return recordingStatus == RecordingStatus.RECORDING_ECG || recordingStatus == RecordingStatus.RECORDING_ECG_AND_SOUND;
	}

	/**
	 * Return true only if there was request to start sound or ECG + sound
	 * recording AND this request was not yet completed with 'stopRecording'
	 */
	public boolean isSoundRecording() {
		return recordingStatus == RecordingStatus.RECORDING_ECG_AND_SOUND || recordingStatus == RecordingStatus.RECORDING_SOUND;
	}

	/**
	 * Writes patient info to the given study files
	 * 
	 * @param patient
	 * @param ixratecFiles
	 * @throws IOException
	 */
	public void writePatientInfo(PatientsLocalEntity patient, IxratecFiles ixratecFiles) throws IOException {

		// The writer is closed in the finally block even when writing the patient fails.
		IxratecEcgWriter writer = new IxratecEcgWriter(context);
		try {
			writer.initFiles(ixratecFiles);
			writer.writePatient(patient, new byte[20]);
		} finally {
			writer.closeFileStream();
		}
	}
	/**
	 * Appends a gap description; the list is cleared by startOsc and passed to the writer when the
	 * recording stops.
	 */
	public void addBlockSkip(int previousStartSampleNumber, int previousSamplesInBlock, int startSampleNumber) {
			AppLogger.f("ECGDataManager:: addBlockSkip previousStartSampleNumber: " + previousStartSampleNumber + " previousSamplesInBlock: " + previousSamplesInBlock + " startSampleNumber: " + startSampleNumber, 6, false);
		  BlockSkip blockSkip = new BlockSkip(previousStartSampleNumber, previousSamplesInBlock, startSampleNumber);
		  blockSkips.add(blockSkip);
	}
	
	/**
	 * Throws if the Holter reader is already running. The copy thread starts only when the
	 * reader's start callback reports success.
	 */
	public synchronized void dumpRecord(final File dumpFile, Progress progress) throws DeviceNotConnectedException {
		final ECGHolterReader holterReader = controller.getHolterReader(progress);
		if (holterReader.isStarted()) {
			throw new IllegalStateException("Reading already started!");
		}

		// Polls every 100 ms until the reader is done and drains all available samples on each
		// pass. The file is created on the first data, so no file appears if none arrives.
		final Thread read = new Thread() {
			@Override
			public void run() {
				long start = System.currentTimeMillis();
				OutputStream fout = null;
				
				try {
					while (!holterReader.isDone()) {
						while (holterReader.available() > 0) {
							if (fout == null) {
								fout = new BufferedOutputStream(new FileOutputStream(dumpFile), 1024);								
								// Writes 512 + 1024 * 15 = 15872 bytes of 0xFF before any sample
								// data.
								for (int i = 0; i < (512 + 1024 * 15); i++) {
									fout.write(0xFF);
								}
							}
							
							int channels = holterReader.getChannelsNum();
							int sampleToRead = holterReader.available();
							int buf[][] = new int[channels][sampleToRead];
							holterReader.read(buf);
							// Each block is written channel by channel, with each sample as two
							// bytes, low byte first, keeping only its low 16 bits.
							for (int i = 0; i < buf.length; i++) {
								for (int ii = 0; ii < buf[i].length; ii++) {
									fout.write(buf[i][ii] & 0xFF);
									fout.write((buf[i][ii] >> 8) & 0xFF);
								}
							}
						}

						Thread.sleep(100);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fout != null) {
						try {
							fout.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				long end = System.currentTimeMillis();

				AppLogger.d("Dumping done in " + (end - start) + "ms");
			}
		};
		holterReader.start(new ECGCallback() {
			@Override
			public void done(boolean result) {
				if (result) {
					read.start();
				}
			}
		});
	}
	
	/**
	 * Dumps to a fixed file name in the records directory, overwriting any earlier dump.
	 */
	public void dumpRecord(Progress progress) throws BeeClientException, DeviceNotConnectedException {
		File recordsDir = controller.getRecordsDir();
		
		File dumpFile = new File(recordsDir.getAbsolutePath() + File.separatorChar + RECORD_DUMP_FILE_NAME);		
		dumpRecord(dumpFile, progress);
	}
	
	/**
	 * Start recording current holter study
	 * 
	 * @throws DeviceNotConnectedException
	 * @throws BeeClientException
	 */
	public synchronized void recordHolterStudy(Progress progress) throws DeviceNotConnectedException, BeeClientException {
		// Unlike startRecording, this needs a current device and user; there is no placeholder for
		// either.
		final ECGHolterReader holterReader = controller.getHolterReader(progress);

		CurrentDevice currentDevice = controller.getCurrentDevice();

		User currentUser = controller.getCurrentUser();

		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setDeviceName(currentDevice.getDevName());
		deviceInfo.setDeviceNumber(currentDevice.getDevNum());
		deviceInfo.setDeviceId(currentDevice.getDevId());
		deviceInfo.setDeviceFwVersion(currentDevice.getFwVersion());
		holterReader.setBeeRequest(new BeeFileRequest(deviceInfo, currentUser.getHashId(), controller.getUserRecordsDirectory(), currentUser.getDocHashId()));
		// Started without a callback; the request set above tells the reader where to write and
		// which user and device the record belongs to.
		holterReader.start(null);
	}

	public void startSoundStreaming(boolean isEcho, boolean recordSound) {
		// A new recorder replaces the previous one, so stopSoundStreaming and the playback methods
		// act on this instance.
		audioRecorder = AudioFactory.createRecorder();
		// Settings are applied before streaming starts; if they cannot be loaded, the recorder
		// keeps its own defaults.
		loadSoundSettings();
		audioRecorder.startStreaming(recordSound);
		audioRecorder.setEcho(isEcho);

		// Forwards each chunk with its level before and after filtering to the controller.
		audioListener = new AudioListener() {

			@Override
			public void onDataReady(byte[] data, double levelDbBeforeFilter, double levelDbAfterFilter) {
				controller.onGotSoundStreaming(data, levelDbBeforeFilter, levelDbAfterFilter);
			}

		};

		audioRecorder.registerToSoundStream(audioListener);
	}

	public void stopSoundStreaming() {
		audioRecorder.setEcho(false);
		audioRecorder.stopStreaming();
	}

	/**
	 * Starts recording sound, without stopping sound streaming.
	 * 
	 * @param echo
	 * @param audioFile
	 * @param rawAudioFile
	 */
	private void startSoundRecording(boolean echo, File audioFile, File rawAudioFile) {
		// Streaming is started with recording enabled only if it is not already running, so an
		// active stream keeps going.
		if (!audioRecorder.isStreaming()) {
			audioRecorder.startStreaming(true);
		}
		audioRecorder.setEcho(echo);
		audioRecorder.startRecording(audioFile, rawAudioFile);

	}

	private void stopSoundRecording() {
		audioRecorder.stopRecording();
	}

	public void playSoundRecord(String recId, File directoryToSearch) throws IOException, RecordNotFoundException {

		// Searches the given directory for the record and throws RecordNotFoundException when it
		// has no audio file or the file does not exist.
		EcgFilesCase soundCase = findLocalFileCase(recId, directoryToSearch);
		File audioFile = soundCase.getIxratecFiles().getAudioFile();

		if (audioFile == null || !audioFile.exists()) {
			throw new RecordNotFoundException("Audio record " + recId + " not found");
		}

		audioRecorder.playFile(audioFile);
	}

	public void stopPlayingSoundRecord() {
		audioRecorder.stopPlaying();
	}

	public void pausePlayingSoundRecord() {
		audioRecorder.pausePlaying();
	}

	public void setAudioFiltersParameters(AudioFiltersParameters audioFiltersParameters) throws TorvebexException {
		// Checks only that a recorder object exists, not that it is streaming.
		assertSoundStreamingStarted();
		audioRecorder.setFiltersParameters(audioFiltersParameters);
	}

	public void setMonoMode(boolean monoMode) throws TorvebexException {
		assertSoundStreamingStarted();
		audioRecorder.setMonoMode(monoMode);
	}

	private void assertSoundStreamingStarted() throws TorvebexException {
		if (audioRecorder == null) {
			throw new TorvebexException("Audio recorder is no prepared");
		}
	}

	private void loadSoundSettings() {
		// Any failure is ignored; if the filter parameters fail, mono mode is not applied either.
		try {
			UserSettings userSettings = controller.getCurrentUserSettings();
			AudioFiltersParameters audioFiltersParameters = controller.getCurrentUserAudioFiltersParameters();
			setAudioFiltersParameters(audioFiltersParameters);
			setMonoMode(userSettings.isMonoMode());
		} catch (Exception e) {
			//No UserSettings or audioFiltersParameters, well, whatever
		}
	}

	/**
	 * N maps to the green sound and V to the red one; any other type leaves the name null and
	 * nothing plays.
	 */
	public void beep(QrsType qrsType) {
		if (qrsType == null) {
			return;
		}

		String res = null;
		switch (qrsType) {
		case N:
			res = "beep_green.wav";
			break;
		case V:
			res = "beep_red.wav";
			break;
		}
		
		playBeep(res);
	}

	/**
	 * Matches the type's string exactly and plays the first match; an unknown string plays
	 * nothing.
	 */
	public void beep(String qrsType) {
		for (QrsType type : QrsType.values()) {
			if (type.string.equals(qrsType)) {
				beep(type);
				break;
			}
		}
	}

	public void beep(BeepType beepType) {
		if (beepType == null) {
			return;
		}

		String res = null;
		switch (beepType) {
		case OK:
			res = "beep_green.wav";
			break;

		case ABNORMAL:
			res = "beep_red.wav";
			break;

		case NOTHING:
			res = "beep_grey.wav";
			break;

		case LEAD_OFF:
			res = "beep_lead_off.wav";
			break;
		}
		playBeep(res);
	}

	/**
	 * Matches enum names ignoring case; no match passes null and nothing plays.
	 */
	public void beepSound(String beepType) {
		BeepType result = null;

		for (BeepType type : BeepType.values()) {
			if (type.toString().equalsIgnoreCase(beepType)) {
				result = type;
			}
		}

		beep(result);
	}

	/**
	 * Resources are looked up by name through the controller's resource manager and played on the
	 * separate beep player.
	 */
	private void playBeep(String beepResName) {
		if (beepResName != null) {
			ResourceManager rManager = AppController.getInstance(context).getResourceManager();
			beepPlayer.playStream(rManager.getResource(beepResName));
		}
	}

	// TEST METHODS
	public void testStartSoundRecording() {
		// Test helpers use a fixed WAV file under external storage and the current recorder.
		audioRecorder.startStreaming(true);
		audioRecorder.setEcho(true);
		audioRecorder.startRecording(getTestAudioFile(), null);
	}

	public void testStopSoundRecording() {
		audioRecorder.stopRecording();
		audioRecorder.setEcho(false);
		audioRecorder.stopStreaming();
	}

	public void testPlayAudioRecord() {
		audioRecorder.playFile(getTestAudioFile());
	}

	public void testStopPlayingAudioRecord() {
		audioRecorder.stopPlaying();
	}

	public void testPausePlayingAudioRecord() {
		audioRecorder.pausePlaying();
	}

	private File getTestAudioFile() {
		return new File(getTestAudioDir().getAbsolutePath() + File.separatorChar + "record.wav");
	}

	private File getTestAudioDir() {
		// The directory is created on first use; the result of mkdirs is not checked.
		File testAudioDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "BeeAudio");
		if (!testAudioDir.exists()) {
			testAudioDir.mkdirs();
		}
		return testAudioDir;
	}

	public void setPatientInfo(User patient, String unitSystem, String questionnaire, RecordInfoEntity ri) {
		// Copies the patient fields into the record info and stamps the update time with the
		// current time.
		ri.setPatientHash(patient.getHashId());
		ri.setWeight(patient.getWeight());
		ri.setHeight(patient.getHeight());
		ri.setBirthday(patient.getBirthDate());
		ri.setGender(patient.getGender());
		ri.setAnamnesis(patient.getAnamnesis());
		ri.setCodeICD(patient.getCodeICD());
		ri.setUpdateTimeGMT(new Date());
		ri.setQuestionnaire(questionnaire);
		ri.setUnitSystem(unitSystem);
	}

	/**
	 * Writes the local patient with the given id into the study files
	 * 
	 * @param patId
	 * @param ixratecFiles
	 * @throws IOException
	 */
	public void writePatientInfo(String patId, IxratecFiles ixratecFiles) throws IOException {
		// Loads the local patient by id and writes it through the byte-array writer path.
		PatientsLocalEntity patient = SQLiteUtils.getPatientById(context, patId);
		writePatientInfo(patient, ixratecFiles);
	}

	public Study writePatientInfoToTempRecord(User patient, String unitSystem, String questionnaire) throws BeeClientException, IOException {

		// Picks the record in the temporary directory with the latest begin time, which after a
		// recording is the one just made.
		EcgFilesCase ecgCase = findLastRecord(getTempDir(controller.getRecordsDir()));

		writePatientInfo(patient, questionnaire, unitSystem, ecgCase.getIxratecFiles());

		return EntitiesConverter.toStudy(ecgCase);
	}

	/**
	 * For Holter binary records, a copy of the record info in a sibling "toUpload" directory is
	 * updated too when it exists. The main record info is then written through a reader/writer
	 * that is closed only if it initialized.
	 */
	public void writePatientInfo(User patient, String questionnaire, String unitSystem, IxratecFiles ixratecFiles) throws IOException {
		RecordInfoEntity ri = ixratecFiles.getRecordInfo();

		if (ixratecFiles.getType() == RecordType.HOLTER_BIN
				) {
			File riFile = ixratecFiles.getRecordInfoFile();
			File toUploadRiFile = new File(riFile.getParent() + File.separatorChar + "toUpload" + File.separatorChar + riFile.getName());
			if (toUploadRiFile.exists()) {
				RecordInfoEntity toUploadRi = SQLiteUtils.readRecordInfo(toUploadRiFile, null);
				setPatientInfo(patient, unitSystem, questionnaire, toUploadRi);
				SQLiteUtils.writeRecordInfo(toUploadRi, toUploadRiFile, context);
			}
		}
		setPatientInfo(patient, unitSystem, questionnaire, ri);

		IxratecReaderWriter rw = null;
		try {
			rw = format == FileFormat.BEE2 ? new Ixratec2ReaderWriter(context) : new Ixratec6ReaderWriter(context);
			rw.init(ixratecFiles);
			rw.writeRecordInfo(ri);
		} finally {
			if (rw != null && rw.isInit()) {
				rw.close(null);
			}
		}
	}

	public void writePatientInfo(User patient, String questionnaire, String unitSystem, String recId) throws IOException, RecordNotFoundException, BeeClientException {
		// The cache entry is dropped first so the next listing rereads this record's info.
		cacher.invalidate(recId);

		File dir = controller.getRecordsDir();
		EcgFilesCase ecgCase = LocalEcgFilesManager.findEcgFileByRecordIdAndThrow(recId, dir);

		writePatientInfo(patient, questionnaire, unitSystem, ecgCase.getIxratecFiles());
	}

	public void writePatId(String patId, String recId) throws IOException, RecordNotFoundException, BeeClientException {
		// Sets only the patient hash and writes the record info back in the current format.
		File dir = controller.getRecordsDir();
		EcgFilesCase ecgCase = LocalEcgFilesManager.findEcgFileByRecordIdAndThrow(recId, dir);

		RecordInfoEntity ri = ecgCase.getIxratecFiles().getRecordInfo();
		ri.setPatientHash(patId);

		IxratecReaderWriter rw = null;
		try {
			rw = format == FileFormat.BEE2 ? new Ixratec2ReaderWriter(context) : new Ixratec6ReaderWriter(context);
			rw.init(ecgCase.getIxratecFiles());
			rw.writeRecordInfo(ri);
		} finally {
			// Must close writer if it was created
			if (rw != null) {
				// Unlike writePatientInfo, the writer is closed whenever it was created, even if
				// init failed.
				rw.close(null);
			}
		}
	}

	/**
	 * Returns a page of study file cases that are located in the given directory, newest first
	 * 
	 * @return List<EcgFilesCase> Returns list of study file cases
	 */
	public List<EcgFilesCase> listLocalStudiesFiles(File directoryToScan, int page, int pageSize) {
		// Prepare list of studies
		List<String> filesPrefix = LocalEcgFilesManager.fastListSessionsFilesPrefix(directoryToScan);
		// Prefixes are sorted newest first, then one page is cut out, and only that page is
		// resolved into file cases.
		List<EcgFilesCase> cases;
		// Sort the list by date
		Collections.sort(filesPrefix, new Comparator<String>() {
			@Override
			public int compare(String f1Path, String f2Path) {
				try {
					// Compares the second dot-separated part of each prefix as text, in reverse; a
					// prefix with no dot compares equal to everything.
					String f1DateString = f1Path.split("\\.")[1];
					String f2DateString = f2Path.split("\\.")[1];
					return f2DateString.compareTo(f1DateString);
				} catch (Exception e) {
					return 0;
				}
			}
		});

		// Pages start at 1; page zero or a page beyond the end is empty.
		int fromIndex = page < 1 ? filesPrefix.size() : Math.min((page - 1) * pageSize, filesPrefix.size());
		// With 25 prefixes and a page size of 10, page 2 gives indices 10 to 20, page 3 gives 20
		// to 25, and page 4 starts at min(30, 25) = 25 and is empty.
		filesPrefix = filesPrefix.subList(fromIndex, Math.min(fromIndex + pageSize, filesPrefix.size()));

		// Finally list studies
		cases = LocalEcgFilesManager.fastListOfEcgFilesByPrefixList(directoryToScan, filesPrefix);

		return cases;
	}

	/**
	 * Returns list of study file cases that are located in the given directory. List is not paginated.
	 * 
	 * @param directoryToScan - local machine directory to scan
	 *
	 * @return List<EcgFilesCase> Returns list of study file cases
	 */
	public List<EcgFilesCase> listLocalStudiesFiles(File directoryToScan) {
		// Scans the whole directory with no sorting or paging.
		return LocalEcgFilesManager.fastListOfEcgFiles(directoryToScan);
	}

	/**
	 * Returns list of Study entities that are located in user records directory
	 * 
	 * @return List<Study> Returns list of studies
	 */
	public List<Study> listLocalStudies(File directoryToScan, boolean noCache) {
		// Prepare list of studies
		List<EcgFilesCase> cases = listLocalStudiesFiles(directoryToScan);
		// Listing goes through the cache-aware helper, so a record's info is reread only when it
		// is uncached, changed on disk or noCache is set.
		return listLocalStudiesAux(cases, noCache);
	}

	/**
	 * Returns list of Study entities that are located in user records directory, using pagination.
	 * 
	 * @return List<Study> Returns list of studies
	 */
	public List<Study> listLocalStudies(File directoryToScan, boolean noCache, int page, int pageSize) {
		// Prepare list of studies
		List<EcgFilesCase> cases = listLocalStudiesFiles(directoryToScan, page, pageSize);
		return listLocalStudiesAux(cases, noCache);
	}

	private List<Study> listLocalStudiesAux(List<EcgFilesCase> cases, boolean noCache) {
		// Reuses cached record info unless there is no entry, the file changed or noCache is set,
		// and caches fresh reads. The status sets 0x40 when the signal file exists and 0x20 when
		// the audio file exists, and always sets bit 1; a signal without audio gives 0x41 = 65.
		// Records without record info are skipped.
		List<Study> localStudies = new ArrayList<Study>(cases.size());
		for (EcgFilesCase ecgCase : cases) {
			RecordInfoEntity ri = cacher.getRecordInfo(ecgCase.getIxratecFiles().getSessionId());
			if (ri == null || isOld(ecgCase) || noCache) {
				ri = ecgCase.getIxratecFiles().getRecordInfo();
				addToCache(ecgCase);
			} else {
				ecgCase.getIxratecFiles().setRecordInfo(ri);
			}

			if (ri != null) {
				Study study = EntitiesConverter.toStudy(ri);
				study.setStudyHashId(ecgCase.getIxratecFiles().getSessionId());
				File signalFile = ecgCase.getIxratecFiles().getSignalFile();
				File audioFile = ecgCase.getIxratecFiles().getAudioFile();
				int status = 0;
				if (signalFile != null && signalFile.exists()) {
					status |= 0x40;
					study.setSignalFileName(signalFile.getName());
				}
				if (audioFile != null && audioFile.exists()) {
					status |= 0x20;
				}
				
				status |= 1;
				
				study.setStatus(status);
				localStudies.add(study);
			}
		}
		return localStudies;
	}

	/**
	 * Stores the info together with the record info file's modification time, which isOld compares
	 * against later.
	 */
	private void addToCache(EcgFilesCase ecgCase) {
		IxratecFiles bf = ecgCase.getIxratecFiles();
		cacher.cache(bf.getSessionId(), bf.getRecordInfo());
		cacher.setModified(bf.getSessionId(), bf.getRecordInfoFile().lastModified());
	}

	/**
	 * True when the file on disk was modified after the time stored with the cached copy.
	 */
	private boolean isOld(EcgFilesCase ecgCase) {
		long modified = ecgCase.getIxratecFiles().getRecordInfoFile().lastModified();
		long cached = cacher.getModified(ecgCase.getIxratecFiles().getSessionId());
		return cached < modified;
	}

	/**
	 * Same status bits as the study listing: 0x40 for an existing signal file, 0x20 for an
	 * existing audio file, and bit 1 always set.
	 */
	public int calcStatusCode(EcgFilesCase ecgCase) {
		File signalFile = ecgCase.getIxratecFiles().getSignalFile();
		File audioFile = ecgCase.getIxratecFiles().getAudioFile();
		int status = 0;
		if (signalFile != null && signalFile.exists()) {
			status |= 0x40;
		}
		if (audioFile != null && audioFile.exists()) {
			status |= 0x20;
		}
		
		status |= 1;
		
		return status;
	}

	public EcgFilesCase findLocalFileCase(String recId, File directory) throws IOException {
		return LocalEcgFilesManager.findEcgFileByRecordId(recId, directory);
	}

	public List<EcgFilesCase> listLocalEcgFileCases(File directoryToScan) {
		return LocalEcgFilesManager.fastListOfEcgFiles(directoryToScan);
	}

	public boolean deleteLocalStudy(String recId, File directory) throws IOException {
		return LocalEcgFilesManager.deleteSession(recId, directory);
	}

	/**
	 * @param signalRequest
	 * @param previewRequest
	 * @return Data in JSON format
	 * @throws IOException
	 * @throws RecordNotFoundException
	 * @throws BeeClientException
	 */
	public String readSignalData(ReadSignalRequest signalRequest, ReadSignalRequest previewRequest) throws IOException, RecordNotFoundException, BeeClientException {
		// Looks in the user's records directory and throws NoEcgSignalFile when the record has no
		// signal file.
		EcgFilesCase ecgCase = findRecordInUserDir(signalRequest.getRecId());

		IxratecFiles ixratecFiles = ecgCase.getIxratecFiles();

		if (ixratecFiles.getSignalFile() == null) {
			throw new NoEcgSignalFile("Record " + ixratecFiles.getSessionId() + " doesn't have ECG signal file");
		}

		return readJniSignalData(signalRequest, previewRequest, ixratecFiles);
	}

	private String readJniSignalData(ReadSignalRequest signalRequest, ReadSignalRequest previewRequest, IxratecFiles beeFiles) throws IOException {
		// The lock covers choosing, initializing, reading and closing the processor, so two
		// requests never share the processor or writer at the same time. The preview is read after
		// the main wave from the same processor.
		jniLock.lock();
		try {
			ecgProcessor = getEcgProcessor(signalRequest, beeFiles);
			initEcgProcessor(signalRequest, ecgProcessor, beeFiles);
			
			try {
				String mainWave = calcResponseWithVector(signalRequest);

				String previewWave = null;
				if (previewRequest != null) {
					previewWave = calcResponseWithVector(previewRequest);
				}

				return packSignalResponse(mainWave, previewWave);
			} finally {
				ecgProcessor.close();
			}
		} finally {
			jniLock.unlock();
		}
	}

	private EcgProcessor getEcgProcessor(ReadSignalRequest request, IxratecFiles beeFiles) throws IOException {
		// The current processor is kept when it already serves the requested record; otherwise one
		// is taken from the per-type cache or created by the factory.
		EcgProcessor processor = ecgProcessor;
		if (processorCache == null) {
			processorCache = new HashMap<RecordType, EcgProcessor>();
		}
		if (processor == null || !processor.getRecId().equals(request.getRecId())) {
			if (!processorCache.containsKey(beeFiles.getType())) {
				 processor = EcgProcessorFactory.newEcgProcessor(beeFiles);
			} else {
				processor = processorCache.get(beeFiles.getType());
			}
		}
		return processor;
	}

	private EcgProcessor initEcgProcessor(ReadSignalRequest request, EcgProcessor processor, IxratecFiles beeFiles) throws IOException {
		// Reads the ecgProcessor field, which readJniSignalData assigns before this call.
		// A holter processor is closed after every request, so it is opened again each time.
		boolean refresh = !request.getRecId().equals(ecgProcessor.getRecId()) || ecgProcessor.getRecordType() == RecordType.HOLTER_BIN;
		// A refresh is also forced when the shared writer last held a different record, so that
		// calcResponseWithVector reads this record's info from it.
		if (ecgWriter != null && ecgWriter.readPrimaryRecordInfo() != null) {
			refresh = refresh || !request.getRecId().equals(ecgWriter.readPrimaryRecordInfo().getRecordId());
		}

		// Needed when no recording has created the writer yet.
		if (ecgWriter == null) {
			ecgWriter = createEcgReaderWriter();
		}

		// The writer is opened only for the init and always closed again, so later reads of the
		// same stored record use the state the processor kept.
		if (refresh) {
			try {
				ecgWriter.init(beeFiles);
				processor.init(new EcgProcessorInit(ecgWriter, ecgAnalyze, request.getRecId(), beeFiles.getSignalFile()));
			} finally {
				ecgWriter.close(null);
			}
		}
		return processor;
	}

	private String calcResponseWithVector(ReadSignalRequest signalRequest) throws IOException {

		// cx gives the number of columns to return. The record's electrode position, sampling rate
		// and units come from the writer's record info, which initEcgProcessor loaded.
		int length = Integer.parseInt(signalRequest.getCx());

		int electrodesPosition = ecgWriter.getRecordInfo().getElectrodesPosition();
		int samplingRate = ecgWriter.getRecordInfo().getSamplingRate();
		int unitsPerMv = ecgWriter.getRecordInfo().getUnitsInMv();
		int expandedChannelsNum = getExpandedChannelsNumber(electrodesPosition);
		int processedChannelsNum = expandedChannelsNum + 3;		
		int channelsNumToPublish = signalRequest.shouldExpand() ? expandedChannelsNum : 3;		
		
		int[][] buf = new int[channelsNumToPublish][length];

		int[] ecgVector = new int[ecgProcessor.getNumberOfChannels()];
		int[] expandedEcgVector = new int[processedChannelsNum];

		boolean filtersOff = true;

		// Time until the first processed sample
		long oneSample = -1;

		// actualRead counts every read call, including ones that produced no column, and appears
		// only in the timing printout.
		int actualRead = 0;
		
		long beginTime = System.currentTimeMillis();

		int sourceStartIndexOffset = signalRequest.shouldExpand() ? 3 : 0;

		int i = 0;
		
		while (i < length) {
			// Filters are requested off only on the first call of each response.
			int readResult = ecgProcessor.readVector(ecgVector, expandedEcgVector, signalRequest, filtersOff, false, samplingRate, unitsPerMv);

			actualRead++;

			if (filtersOff) {
				filtersOff = false;
			}

			// A positive result fills one column, zero consumes input without output, and a
			// negative result ends the loop early, leaving the remaining columns zero.
			if (readResult > 0) {
				for (int j = 0; j < buf.length; ++j) {
					buf[j][i] = expandedEcgVector[j + sourceStartIndexOffset];
				}
				i++;


				if (oneSample < 0) {
					oneSample = System.currentTimeMillis() - beginTime;
				}

			} else if (readResult < 0) {
				break;
			}
		}

		long read = System.currentTimeMillis();

		// Only the heart rate, its status and the processed length are taken from the processor;
		// its QRS complexes are replaced by an empty list and no raw series is sent.
		QrsMeta qrsMeta = ecgProcessor.getQrsProcessed();

		String res = buildEcgJson(null, buf, signalRequest, new QrsMeta(Collections.<QrsComplex>emptyList(), qrsMeta.heartRate, qrsMeta.heartRateStatus, qrsMeta.length));

		long end = System.currentTimeMillis();
		System.out.printf("READ samples: %s, json: %s, one sample: %s, samples: %s \n", read - beginTime, end - read, oneSample, actualRead);

		return res;
	}

	public String readMetaData(String recId) throws RecordNotFoundException, IOException, BeeClientException {
		// Gender codes 1 and 2 map to male and female, and anything else to none. A missing
		// birthday is replaced by the current date in the in-memory record info.
		EcgFilesCase ecgCase = findRecordInUserDir(recId);
		RecordInfoEntity ri = ecgCase.getIxratecFiles().getRecordInfo();

		int gender = ri.getGender();
		String genderStr = "none";
		switch (gender) {
		case 0:
			genderStr = "none";
			break;
		case 1:
			genderStr = "male";
			break;
		case 2:
			genderStr = "female";
			break;
		}

		if (ri.getBirthday() == null) {
			ri.setBirthday(new Date());
		}

		int age = DateUtils.getAge(ri.getBirthday());
		long duration = 0;
		// Duration in milliseconds is vectors times 1000 divided by the rate; 30000 vectors at 500
		// Hz give 60000. A zero rate leaves it at 0.
		if (ri.getSamplingRate() != 0) {
			// in milliseconds
			duration = ri.getGlvectorsInFile() * 1000L / ri.getSamplingRate();
		}

		// in seconds
		long startTimeSec;
		// Start time is in whole seconds, or 0 when no visible begin time is stored.
		if (ri.getBeginTimeVisible() == null) {
			startTimeSec = 0;
		} else {
			startTimeSec = ri.getBeginTimeVisible().getTime() / 1000;
		}

		JsonFactory jf = new JsonFactory();
		StringWriter sw = new StringWriter();
		JsonGenerator jg = jf.createJsonGenerator(sw);
		jg.writeStartObject();

		jg.writeStringField("leadSelection", ri.getLeadSelection());

		jg.writeStringField("deviceClass", ri.getDeviceClass());
		jg.writeStringField("deviceNumber", ri.getDeviceNumber());
		jg.writeStringField("Report", "");
		jg.writeFieldName("Patient");
		jg.writeStartObject();
		jg.writeStringField("gender", genderStr);
		jg.writeNumberField("age", age);
		jg.writeStringField("anamnesis", ri.getAnamnesis());
		jg.writeNumberField("height", ri.getHeight());
		jg.writeNumberField("weight", ri.getWeight());
		jg.writeStringField("medications", ri.getMedicines());
		jg.writeStringField("name", null);
		jg.writeStringField("remark0", ri.getRemark0());
		jg.writeStringField("remark1", ri.getRemark1());
		jg.writeStringField("remark2", ri.getRemark2());
		jg.writeStringField("birthdate", METADATA_DATE_FORMAT.format(ri.getBirthday()));
		jg.writeStringField("patient_personal_remark1", null);
		jg.writeStringField("patient_personal_remark2", null);
		jg.writeEndObject();
		// The channel count is always reported as 3, and the session is always reported as closed.
		jg.writeNumberField("NumberOfChannels", 3);
		jg.writeNumberField("StartTime", startTimeSec);
		jg.writeNumberField("Duration", duration);
		jg.writeNumberField("SessionClosed", 1);
		jg.writeNumberField("timeZoneOffset", ri.getTimeZoneOffset());
		// The status comes from the controller; any failure is logged and 0 is reported.
		jg.writeNumberField("status", getStatusCode(recId));

		jg.writeNumberField("electrodesPosition", ri.getElectrodesPosition());

		jg.writeObjectFieldStart("sound");
		jg.writeNumberField("soundDuration", ri.getSoundDuration());
		jg.writeStringField("soundFormat", ri.getSoundFormat());
		jg.writeEndObject();

		jg.writeEndObject();
		jg.close();

		return sw.toString();
	}

	private int getStatusCode(String recId) {
		int status = 0;
		try {
			status = controller.getStudyStatusCode(recId);
		} catch (Exception e) {
			AppLogger.e("Can not get status code", e);
		}
		return status;
	}

	private int[] calcOffset(ReadSignalRequest request, int channelsNum) {
		// Returns the cached array when both the height and the channel count are unchanged;
		// otherwise the height is split into 2n bands and each channel is centred in an odd band.
		// For cy = 600 and 3 channels, part is 100 and the offsets are 100, 300 and 500; add is
		// 10, giving 110, 300 and 490.
		int ccy = Integer.parseInt(request.getCy());
		if (ccy == cy && prevChannelsNum == channelsNum)
			return offset;
		cy = ccy;
		prevChannelsNum = channelsNum;
		offset = new int[channelsNum];
		int part = ccy / (channelsNum * 2);
		for (int i = 0; i < channelsNum; i++) {
			offset[i] = part * (i * 2 + 1);
		}
		int add = (int) (part * 0.1);
		if (channelsNum > 1) {
			offset[0] += add;
			offset[channelsNum - 1] -= add;
		}
		return offset;
	}

	private String buildEcgJson(List<int[]> rawBuffer, int[][] buf, ReadSignalRequest request, QrsMeta meta) throws IOException {
		// Builds the series array by writing each channel with its own generator and appending its
		// text straight to resultWriter. Each channel's x starts at 0, and each y value is negated
		// and shifted by that channel's offset. A raw series is added only for live reads,
		// followed by the QRS markers and heart rate.
		int x = 0;

		int dataLength = meta.length;

		JsonFactory jf = new JsonFactory();
		StringWriter resultWriter = new StringWriter();
		JsonGenerator gjg = jf.createJsonGenerator(resultWriter);
		gjg.writeStartObject();

		gjg.writeFieldName("series");
		gjg.writeStartArray();
		// The flush pushes the opening text to resultWriter before channel text is appended
		// directly; the commas are added by hand because gjg never sees those elements.
		gjg.flush();

		int offsetx = x;
		int channelsNum = buf.length;
		// For the "4w6l" lead selection or a vet device, the last channel is left out.
		if ("4w6l".compareTo(request.getLeadSelection()) == 0 || request.isVetDevice()) {
			channelsNum--;
		}
		int[] offset = calcOffset(request, channelsNum);

		for (int i = 0; i < channelsNum; i++) {
			StringWriter sw = new StringWriter();
		    JsonGenerator jg = jf.createJsonGenerator(sw);
			
			jg.writeStartObject();

			jg.writeStringField("color", "Ch" + i);
			jg.writeStringField("name", "");
			jg.writeNumberField("offset", offset[i]);
			jg.writeFieldName("points");
			jg.writeStartArray();
			for (int ii = 0; ii < dataLength; ii++) {
				jg.writeStartArray();
				jg.writeNumber(x++);
				jg.writeNumber(buf[i][ii] * (-1) + offset[i]);
				jg.writeEndArray();
			}
			jg.writeEndArray();

			jg.writeEndObject();
			jg.close();
			resultWriter.append(sw.toString());

			if (i < channelsNum - 1) {
				resultWriter.append(",");
			}

			x = offsetx;
		}
		gjg.writeEndArray();

		if (rawBuffer != null) {
			gjg.writeFieldName("raw_series");
			gjg.writeStartArray();
			for (int i = 0; i < rawBuffer.size(); ++i) {
				gjg.writeStartArray();
				for (int ii = 0; ii < rawBuffer.get(i).length; ++ii) {
					gjg.writeNumber(rawBuffer.get(i)[ii]);
				}
				gjg.writeEndArray();
			}
			gjg.writeEndArray();
		}

		gjg.writeFieldName("qrs");
		gjg.writeStartArray();

		List<QrsComplex> qrsComplexes = meta.qrs;

		for (QrsComplex qrs : qrsComplexes) {
			gjg.writeStartObject();
			gjg.writeStringField("color", qrs.type.string);
			gjg.writeFieldName("points");
			gjg.writeStartArray();
			gjg.writeStartArray();
			gjg.writeNumber(qrs.startx);
			gjg.writeNumber(qrs.starty);
			gjg.writeEndArray();
			gjg.writeStartArray();
			gjg.writeNumber(qrs.endx);
			gjg.writeNumber(qrs.endy);
			gjg.writeEndArray();
			gjg.writeEndArray();

			gjg.writeStringField("caption", qrs.caption + " ");
			gjg.writeEndObject();
		}
		gjg.writeEndArray();

		gjg.writeFieldName("HR");
		gjg.writeStartObject();
		gjg.writeNumberField("value", meta.heartRate);
		// The heart rate status is sent as its enum ordinal, so reordering QrsMeta.HrStatus
		// changes the numbers clients receive.
		gjg.writeNumberField("status", meta.heartRateStatus.ordinal());
		gjg.writeEndObject();
		gjg.writeEndObject();
		gjg.close();

		return resultWriter.toString();

	}

	private String packSignalResponse(String signalResponse, String previewResponse) throws IOException {
		String result;

		if (previewResponse != null) {
			// Wraps the already-serialized JSON text without parsing it; the preview key appears
			// only when a preview was requested.
			result = String.format("{\"data\":%s, \"preview\":%s}", signalResponse, previewResponse);
		} else {
			result = String.format("{\"data\":%s}", signalResponse);
		}

		return result;
	}

	public EcgFilesCase findRecordInUserDir(String recId) throws IOException, RecordNotFoundException, BeeClientException {
		// Throws RecordNotFoundException when the record id is not found in the records directory.
		File recordsDir = controller.getRecordsDir();

		return LocalEcgFilesManager.findEcgFileByRecordIdAndThrow(recId, recordsDir);
	}

	public static String getIxratecSignalFileExtension() {
		return ".sig";
	}

	public static String getIxratecRecordInfoFileExtension() {
		return ".ri";
	}

	public static String getIxratecAudioWavFileExtension() {
		return ".wav";
	}

	public static String getIxratecSpirometerFileExtension() {
		return ".spr";
	}

	public static String getIxratecQuestionnaireFileExtension() {
		return ".qst";
	}

	public static String getIxratecAttachmentsFileExtension() {
		return ".atc";
	}

	public static String getIxratecStudyInfoFileExtension() {
		return ".si";
	}

	public static final String RECORD_DUMP_FILE_NAME = "record_dump.bin";

	/**
	 * Raw dump target under external storage; it is opened only when the dump flag is set in
	 * startOsc.
	 */
	public OutputStream getDumpOut() throws FileNotFoundException {
		File sdcard = Environment.getExternalStorageDirectory();
		return new FileOutputStream(sdcard.getAbsolutePath() + File.separatorChar + "Torvebex" + File.separatorChar + "raw");
	}

	private File getTempDir(File workDir) {
		// The path is fixed on the first call, and only when the work directory exists. If mkdir
		// fails, the cache is reset to null so a later call can try again.
		if (tempDir == null) {
			if (workDir.exists()) {
				tempDir = new File(workDir.getAbsolutePath() + File.separatorChar + RECORDS_TEMP_DIRECTORY_NAME);
			}
		}
		if (!tempDir.exists()) {
			if (!tempDir.mkdir()) {
				tempDir = null;
			}
		}
		return tempDir;
	}

	private boolean cleanTempDir(File workDir) {
		// Deletes only plain files and leaves subdirectories. It returns false if any deletion
		// fails, and true when there is no directory.
		File tempDir = getTempDir(workDir);

		boolean result = true;

		if (tempDir != null) {
			File[] files = tempDir.listFiles();

			for (File file : files) {
				if (file.isFile()) {
					boolean deleted = file.delete();

					if (!deleted) {
						result = false;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns the case with the latest begin time; on a tie the earlier one in the list wins, and
	 * an empty directory gives null.
	 */
	private EcgFilesCase findLastRecord(File directory) {
		List<EcgFilesCase> ecgFilesCases = LocalEcgFilesManager.fastListOfEcgFiles(directory);

		EcgFilesCase ecgFilesCase = null;

		if (ecgFilesCases.size() > 0) {
			ecgFilesCase = ecgFilesCases.get(0);

			if (ecgFilesCases.size() > 1) {
				for (int i = 1; i < ecgFilesCases.size(); ++i) {
					if (ecgFilesCase.getIxratecFiles().getRecordInfo().getBeginTimeHash().before(ecgFilesCases.get(i).getIxratecFiles().getRecordInfo().getBeginTimeHash())) {
						ecgFilesCase = ecgFilesCases.get(i);
					}
				}
			}
		}

		return ecgFilesCase;
	}

	private boolean moveRecordsFromTempDir(File workDir) {
		// Renames the newest temporary record's files into the work directory under the same
		// names; false if any rename fails, true when there was nothing to move.
		EcgFilesCase ecgFilesCase = findLastRecord(getTempDir(workDir));

		boolean result = true;

		if (ecgFilesCase != null) {
			for (File file : ecgFilesCase.getIxratecFiles().getFiles()) {
				if (file.isFile()) {
					boolean moved = file.renameTo(new File(workDir.getAbsolutePath() + File.separatorChar + file.getName()));
					if (!moved) {
						result = false;
					}
				}
			}
		}

		return result;
	}

	private int getExpandedChannelsNumber(int electrodesPosition) {
		int expandedChannelsNum;
		switch (electrodesPosition) {
		// MasonLikar and any unknown position give 7 expanded channels; EASI and Leads12 give 12.
		case RecordingConfig.MasonLikar:
			/* (3 standard leads + 4 cabrera) */
			expandedChannelsNum = 7;
			break;
		case RecordingConfig.EASI:
			/* (3 standard leads + 9 augmented) */
			expandedChannelsNum = 12;
			break;
		case RecordingConfig.Leads12:
			/* (3 standard leads + 9 augmented) */
			expandedChannelsNum = 12;
			break;
		default:
			/* (3 standard leads + 4 cabrera) */
			expandedChannelsNum = 7;
			break;
		}
		return expandedChannelsNum;
	}

	private void writeSIFile (File si) {
		// Writes the study info JSON with the current filter settings. Any error is logged and
		// swallowed, and the writer is closed quietly either way.
		FileWriter writer = null;
		try {
			AudioFiltersParameters audioFiltersParameters = controller.getCurrentUserAudioFiltersParameters();

			JsonFactory jf = new JsonFactory();
			writer = new FileWriter(si);

			JsonGenerator jg = jf.createJsonGenerator(writer);
			jg.setPrettyPrinter(new MinimalPrettyPrinter());
			jg.writeStartObject();
			jg.writeStringField("studyType", "stethoscope");
			jg.writeFieldName("host");
			jg.writeStartObject();
			jg.writeStringField("swVersion", controller.getSwVersionName());
			jg.writeStringField("info", controller.getMobileDeviceDetailsString());
			jg.writeEndObject();
			jg.writeFieldName("stethoscope");
			jg.writeStartObject();

			jg.writeNumberField("gain", audioFiltersParameters.getGain());
			jg.writeNumberField("gainThreshold", audioFiltersParameters.getGainThreshold());
			jg.writeBooleanField("lowPassActive", audioFiltersParameters.isLowPassActive());
			jg.writeNumberField("beeFilterGainIndex", audioFiltersParameters.getBeeFilterGainIndex());

			jg.writeEndObject();


			jg.writeEndObject();
			jg.close();
		} catch (Exception e) {
			AppLogger.f("Exception writing SI file", 1, true);
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}
		
}
