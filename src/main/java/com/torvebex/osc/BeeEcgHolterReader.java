/*
 * Downloads a stored Holter recording from the device block by block. It writes the blocks to a
 * temporary signal file, or, when no output stream is open, feeds them into the inherited
 * oscillogram buffers. Starting asks for the record status, opens the output, sends a
 * start-reading command for the current block number and then queues a keep-alive block command
 * whose listener handles each response. A response must carry the expected block number, and its
 * data is kept only when the CRC matches; a number mismatch or a listener failure pauses and
 * resumes from the same block. After the last block the reader stops the device, fills in the
 * header and time index table, writes the record info files and renames the temporary file.
 */
package com.torvebex.osc;

import com.torvebex.application.AppController;
import com.torvebex.device.communication.APICallback;
import com.torvebex.device.communication.Command;
import com.torvebex.device.communication.CommandCompleteListener;
import com.torvebex.device.communication.CommandPackage;
import com.torvebex.device.communication.CommunicationAPI;
import com.torvebex.device.communication.CommunicationProcessor;
import com.torvebex.device.communication.Request;
import com.torvebex.device.communication.Response;
import com.torvebex.device.communication.bean.BeeTime;
import com.torvebex.device.communication.bean.RecordStatus;
import com.torvebex.ecgformats.Ixratec1Format;
import com.torvebex.ecgformats.model.DeviceInfo;
import com.torvebex.log.AppLogger;
import com.torvebex.nativehelper.CStructParser;
import com.torvebex.nativehelper.ValueKeeper;
import com.ixratec.android.entities.RecordInfoEntity;
import com.ixratec.utils.IxratecIDCalculator;
import com.ixratec.utils.SQLiteUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.TimeZone;

/**
 * Public calls and command listeners both change this reader's state, so state, done, blocked and
 * unblocking are volatile and start and stop are synchronized.
 */
public class BeeEcgHolterReader extends ECGHolterReader {

    public static final String TAG = "BEE HOLTER ";

    /**
     * Passed as the time to live with the status, start and stop commands, together with
     * SEND_COMMAND_TRIES_NUM tries.
     */
    public static final long COMMAND_TIME_TO_LIVE = 5000;

    /**
     * A start from PAUSED or READY goes straight to the start-reading command without fetching the
     * status again; PAUSED survives the stop that pause issues.
     */
    private volatile State state = State.NOT_STARTED;

    public static final int SEND_COMMAND_TRIES_NUM = 5;

    // Keep-alive time of the ECG block command
    public static final int ECG_PACKETS_TTL = 2000;

    /**
     * Set after the final block or after a stop finished while not paused; while true, further
     * responses are ignored. Only getStatusAndStart resets it.
     */
    private volatile boolean done;

    private Progress progress;

    private CommunicationAPI api;

    /**
     * Last reported percentage; -1 makes the first calculated value get reported.
     */
    private int progressVal;

    /**
     * Set when verifyMemoryUsage paused reading because the buffers grew too large; unblockReading
     * clears it once the consumer has drained them.
     */
    private volatile boolean blocked;

    public static final int ECG_DATA_FILE_OFFSET = 512;
    /**
     * Entries in the time index table; the file reserves four bytes per entry, 8192 bytes, right
     * after the header.
     */
    public static final int TIME_INDEX_TABLE_SIZE = 2048; // in entries

    /**
     * Buffer position at or below which blocked reading resumes; two thirds of the capacity at the
     * moment reading was blocked.
     */
    private int unblockSize;

    /**
     * Prevents a second resume while one started by unblockReading is still running.
     */
    private volatile boolean unblocking;

    /**
     * The checksum occupies the first two bytes of a block, so the CRC covers byte 2 onward.
     */
    private final static int CHECKSUM_LENGTH = 2;

    /**
     * Layout given to the struct parser for a block after its block number is stripped; its
     * leading uint16 sits where readCheckSum reads the checksum.
     */
    private static final String BLOCK_STRUCT = "uint16,int16,int32,int32,int16,char,char,int16";

    /**
     * Null means blocks go to the oscillogram buffers instead of a file.
     */
    private OutputStream beeOut;

    /**
     * The header and index table are written into this file in place after the stream is closed,
     * and only then is it renamed.
     */
    private File beeFile;

    /**
     * Built from device name, number and GMT start time; getRecordHash returns it.
     */
    private String recId;
    private String recordPrefix;
    private String patId;

    private String sigFileName;
    /**
     * Total bytes of block data written to the file, used as the header's ECG data size.
     */
    private int ecgDataBlockSize;
    /**
     * Value calcSamplesNum gave for the last block that passed the CRC check; written to the
     * header and the record info.
     */
    private int samplesNum;
    /**
     * Start samples of selected blocks, filled in order; index is the next free slot.
     */
    private int[] indexTable;
    private int index;

    private static final int BYTES_IN_INT = 4;

    private Ixratec1Format ixratec1Format;

    /**
     * Lets the missing-stream message reach the log only once per reader.
     */
    private boolean writeToLogOnceBeeOut = true;

    /**
     * Number of the block expected next. It starts at the record's first block and is sent in
     * every start-reading request, so a resume continues from here.
     */
    private int blockNumber;

    /**
     * The four-byte little-endian block number sits at the start of each raw response.
     */
    private static final int BLOCK_NUM_IN_RESPONSE_POSITION = 0;

    /**
     * Checksum offset within the data after the block number has been removed.
     */
    private static final int CHECKSUM_POSITION = 0;

    /**
     * Evaluates to 0xffff.
     */
    private static final int CRC_INITIAL_VALUE = 0 ^ 0xffff;

    /**
     * Shared parser that calcSamplesNum and readStartSample re-init on each call.
     */
    private final CStructParser blockParser = new CStructParser();

    private RecordStatus recordStatus;

    /**
     * Scratch array reused by intToLEBytes; each call overwrites the bytes it returned the
     * previous time.
     */
    private byte[] intByte = new byte[BYTES_IN_INT];

    /**
     * The API wrapper is built on the same processor that the superclass receives.
     */
    BeeEcgHolterReader(CommunicationProcessor processor, Progress progress) {
        super(processor);
        this.progress = progress;
        api = new CommunicationAPI(processor);
    }

    @Override
    public void setProcessor(CommunicationProcessor processor) {
        // Rebuilds the API wrapper so it sends through the new processor rather than the old one.
        this.processor = processor;
        api = new CommunicationAPI(processor);
    }

    private void initStream() throws IOException {
        // Created once and kept across starts; its header length sizes the reserved space.
        if (ixratec1Format == null) ixratec1Format = new Ixratec1Format();

        // Without a request no file is opened and beeOut stays null, so received blocks go to the
        // oscillogram buffers.
        if (request != null) {
            // calculate recId
            BeeTime beeTime = recordStatus.getBeeTime();
            // recordStatus must already be set; getStatusAndStart assigns it before calling this.
            DeviceInfo deviceInfo = request.getDeviceInfo();
            long timeGmt = beeTime.getTime().getTime();
            // Example: a GMT start of 10:00 with an offset of 3,600,000 gives a local date of
            // 11:00, which is paired with the GMT zone when building the file prefix.
            long timeLocal = timeGmt + beeTime.getTimeZoneOffset();
            Date localDate = new Date(timeLocal);
            recId = IxratecIDCalculator.calculateRecordId(deviceInfo.getDeviceName(), deviceInfo.getDeviceNumber(),
                    beeTime.getTime());
            recordPrefix = IxratecIDCalculator.calculateRecordFilePrefix(recId, localDate, TimeZone.getTimeZone("GMT"));
            sigFileName = recordPrefix + ".sig";
            // Data goes to <prefix>.sig.tmp in the request directory and becomes <prefix>.sig only
            // after the header is written.
            beeFile = new File(request.getDirectory().getAbsolutePath() + File.separatorChar + sigFileName + ".tmp");

            // Only the first 20 bytes of the reply are used; a missing or shorter reply leaves
            // patId null, and then no patient entries are stored later.
            byte[] hashPat = api.getPatientHash(3, 2000);
            if (hashPat != null && hashPat.length >= 20) {
                byte[] patHash = new byte[20];
                System.arraycopy(hashPat, 0, patHash, 0, patHash.length);

                patId = "Pat" + IxratecIDCalculator.bytesToSha1Hex(patHash);
            }


            beeOut = new BufferedOutputStream(new FileOutputStream(beeFile));
            AppLogger.f("BeeECGHolterReader::initStream beeOut is null? " + (beeOut == null), 1, false);
            // reserve space for the header and the time index table
            byte[] headerBytes = new byte[ixratec1Format.getHeaderLength() + TIME_INDEX_TABLE_SIZE * BYTES_IN_INT];
            // Zero bytes reserve the header and 8192 bytes of index table, so block data starts
            // exactly where writeBeeFileHeader puts the ECG data offset.
            beeOut.write(headerBytes);
            ecgDataBlockSize = 0;
            indexTable = new int[TIME_INDEX_TABLE_SIZE];
            index = 0;
        }
    }

    /**
     * Closes the output and drops all per-record file state and the request; a temporary file
     * closed this way is not renamed afterwards.
     */
    private void clearStream() {
        AppLogger.f("BeeECGHolterReader::clearStream is beeOut null? " + (beeOut == null), 1, false);
        try {
            if (beeOut != null) {
                beeOut.close();
            }
        } catch (IOException e) {
            AppLogger.f("BeeECGHolterReader::clearStream beeOut.close exception: " + e.getMessage(), 1, false);
            e.printStackTrace();
        }
        beeOut = null;
        beeFile = null;
        recId = null;
        patId = null;
        recordPrefix = null;
        setBeeRequest(null);
        indexTable = null;
    }

    @Override
    public synchronized void start(final ECGCallback callback) {
        log("START");
        AppLogger.f("HOLTER::start. state: " + state, 1, false);
        // STARTED and STARTING are ignored so a second start cannot send a second start command;
        // NOT_STARTED fetches the status first, and READY and PAUSED reuse the stored status and
        // block number.
        switch (state) {
            case STARTED:
            case STARTING:
                return;
            case NOT_STARTED:
                getStatusAndStart(callback);
                break;
            default:
                doStart(callback);
                break;
        }
        log("QUIT START");
    }

    private void getStatusAndStart(final ECGCallback callback) {
        // Cleared so that a reader which finished once can download again.
        done = false;
        setState(State.STARTING);
        packetReceived.set(System.currentTimeMillis());
        try {
            // Read synchronously here and later written to both the header and the record info.
            electrodesPosition = api.getElectrodesPosition();
            api.asyncGetRecordStatus(SEND_COMMAND_TRIES_NUM, COMMAND_TIME_TO_LIVE, new APICallback<RecordStatus>() {

                @Override
                public void done(RecordStatus data) {
                    AppLogger.f("HOLTER::getStatusAndStart  - done", 1, false);
                    // No status, or a first block number of 0 or less, counts as failure.
                    if (data != null && data.getFirstBlockNumber() > 0) {
                        AppLogger.f("HOLTER::getStatusAndStart  - done-success", 1, false);
                        recordStatus = data;
                        blockNumber = recordStatus.getFirstBlockNumber();
                        success();
                    } else {
                        AppLogger.f("HOLTER::getStatusAndStart  - done-fail", 1, false);
                        fail();
                    }
                }

                private void success() {
                    try {
                        AppLogger.f("HOLTER::getStatusAndStart  - success", 1, false);
                        // -1 makes the first progress value get reported.
                        progressVal = -1;
                        setState(State.READY);
                        // Order matters: initStream reads recordStatus and doStart sends
                        // blockNumber, both assigned just before.
                        initStream();
                        doStart(callback);
                    } catch (Exception e) {
                        AppLogger.f("HOLTER::getStatusAndStart  - success-exception " + e.getMessage(), 1, false);
                        e.printStackTrace();
                        // A failure while opening the output file stops reading instead of
                        // continuing without a file, and the start is reported as failed.
                        stop(null);
                        fail();
                    }
                }

                private void fail() {
                    AppLogger.f("HOLTER::getStatusAndStart  - fail", 1, false);
                    setState(State.NOT_STARTED);
                    invokeCallback(callback, false);
                }
            });
        } catch (Exception e){
            AppLogger.f("HOLTER::getStatusAndStart  - exception " + e.getMessage(), 1, false);
            e.printStackTrace();
            setState(State.NOT_STARTED);
            invokeCallback(callback, false);
        }
    }

    private void doStart(final ECGCallback callback) {
        processor.start();

        CommandPackage commandPackage = new CommandPackage(Command.START_READING_RECORD, SEND_COMMAND_TRIES_NUM, COMMAND_TIME_TO_LIVE);
        // The request carries blockNumber as four little-endian bytes; block 5 is sent as 05 00 00
        // 00.
        Request request = new Request(intToLEBytes(blockNumber));
        commandPackage.setRequest(request);
        commandPackage.setListener(buildStartReadingListener(callback));
        sendCommand(callback, commandPackage);
    }

    private void sendCommand(final ECGCallback callback, CommandPackage commandPackage) {
        try {
            processor.sendCommand(commandPackage);
        } catch (IOException e) {
            e.printStackTrace();
            // A send failure reports false to the callback but leaves the state as it was.
            invokeCallback(callback, false);
        }
    }

    private CommandCompleteListener buildStartReadingListener(final ECGCallback callback) {
        return new CommandCompleteListener() {

            @Override
            public void success(CommandPackage commandPackage) {
                // Once the device confirms, one keep-alive ECG_HOLTER_BLOCK command is queued, and
                // its listener receives the blocks.
                setState(State.STARTED);
                packetReceived.set(System.currentTimeMillis());
                // send keep alive
                ecgCommand = new CommandPackage(Command.ECG_HOLTER_BLOCK, 0, 0);
                ecgCommand.setKeepAlive(true, true);
                ecgCommand.setKeepAliveTime(ECG_PACKETS_TTL);
                ecgCommand.setListener(buildEcgDataListener());
                processor.addToQueue(ecgCommand);

                invokeCallback(callback, true);
            }

            @Override
            public void fail(CommandPackage commandPackage) {
                AppLogger.f("HOLTER::buildStartReadingListener - fail", 1, false);
                setState(State.NOT_STARTED);
                invokeCallback(callback, false);
            }
        };
    }

    private CommandCompleteListener buildEcgDataListener() {
        return new CommandCompleteListener() {
            @Override
            public void success(CommandPackage commandPackage) {
                // Every success refreshes packetReceived, but blocks are handled only in STARTED,
                // so responses arriving while paused or stopping are not processed.
                packetReceived.set(System.currentTimeMillis());
                if (state == State.STARTED) {
                    try {
                        processECGResponse(commandPackage);
                    } catch (IOException e) {
                        logerr("Error writing bee file");
                        AppLogger.f("HOLTER::buildEcgDataListener - Error writing bee file " + e.getMessage(), 1, false);
                        e.printStackTrace();
                        // A write failure stops the device and then discards the stream state;
                        // other exceptions are only logged and reading goes on.
                        stop(new ECGCallback() {
                            @Override
                            public void done(boolean success) {
                                clearStream();
                            }
                        });
                    } catch (Exception e) {
                        AppLogger.f("HOLTER::buildEcgDataListener - exception " + e.getMessage(), 1, false);
                        logerr("ERROR!!!");
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void fail(CommandPackage commandPackage) {
                log("FAIL LISTENING BLOCKS");
                AppLogger.f("HOLTER::buildEcgDataListener - fail blockNumber: " + blockNumber + " blocksQuantity: " + recordStatus.getBlocksQuantity() + " state: " + state, 1, false);
                // A failed keep-alive leads to a restart only while blocks remain and reading is
                // active.
                if (blockNumber < recordStatus.getBlocksQuantity() && state == State.STARTED) {
                    restart();
                }
            }
        };
    }

    private void processECGResponse(CommandPackage commandPackage) throws IOException {

        // Takes one queued response per call.
        if (!done && commandPackage.responsesSize() > 0) {
            Response response = commandPackage.pollResponse();

            if (response != null) {

                // Example: raw bytes 07 00 00 00 give block 7; only the expected block is
                // accepted.
                int responseBlockNum = leBytesToInt(response.getResponseData(), BLOCK_NUM_IN_RESPONSE_POSITION);
                if (responseBlockNum == blockNumber) {
                    // Stripping the number first puts the checksum at offset 0 for the CRC check,
                    // the file write and the struct parser.
                    removeBlockNumber(response);
                    initBuffers(compressor.readChannelsNum(response.getResponseData()));

                    if (isEcgCrcCorrect(response)) {
                        // With no open stream the block is decoded into the oscillogram buffers,
                        // and their memory use is checked, which may pause reading.
                        if (beeOut == null) {
                            if (writeToLogOnceBeeOut) {
                                AppLogger.f("BeeECGHolterReader::processECGResponse beeOut is null", 1, false);
                                writeToLogOnceBeeOut = false;
                            }
                            readOsc(response);
                            verifyMemoryUsage();
                        } else {
                            // write block to file
                            beeOut.write(response.getResponseData());
                            // The written data includes the block's checksum, and these bytes are
                            // counted. Start samples are stored only for blocks chosen by isIndex
                            // and never beyond the 2048th entry.
                            ecgDataBlockSize += response.getResponseData().length;
                            // calculate index offset
                            if (isIndex() && index < TIME_INDEX_TABLE_SIZE) {
                                indexTable[index++] = readStartSample(response.getResponseData());
                            }
                        }
                        samplesNum = calcSamplesNum(response.getResponseData());
                    }

                    // Example: with 100 blocks the last number is 99, so reaching 99 ends the
                    // download; done is set before stop so no further response is handled.
                    if (blockNumber >= recordStatus.getBlocksQuantity() - 1) {
                        //stop
                        done = true;
                        AppLogger.f("HOLTER::processECGResponse  - done", 1, false);
                        stop(new ECGCallback() {
                            @Override
                            public void done(boolean success) {
                                AppLogger.f("BeeECGHolterReader::processECGResponse stop is beeOut null?" + (beeOut == null), 1, false);
                                // Runs once the device acknowledges or rejects the stop. The file
                                // is closed before the header and table are written into it, and
                                // it is renamed only if those steps throw nothing.
                                if (beeOut != null) {
                                    try {
                                        beeOut.close();
                                    } catch (IOException e) {
                                        AppLogger.f("HOLTER::processECGResponse  - done-exception " + e.getMessage(), 1, false);
                                        e.printStackTrace();
                                    }
                                    // write bee file header
                                    try {
                                        writeBeeFileHeader();
                                        // write ri file
                                        writeRecordInfoFile();

                                        // rename work file
                                        beeFile.renameTo(new File(request.getDirectory().getAbsolutePath() + File.separatorChar + sigFileName));
                                    } catch (Exception e) {
                                        AppLogger.f("HOLTER::processECGResponse - write-exception " + e.getMessage(), 1, false);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                    // Moves on to the next expected block after a response with the matching
                    // number.
                    blockNumber++;
                    calcProgress();
                } else {
                    // block numbers doesn't match, restart
                    AppLogger.f("HOLTER::processECGResponse  (bad response) - call restart", 1, false);
                    // A different block number means the stream lost step; pausing and resuming
                    // sends start-reading again from blockNumber.
                    restart();
                }
            }

        }
    }

    /**
     * koef is the block count divided by the table size. Example: first block 1 and 10,001 blocks
     * give koef 4, so blocks whose number divides by 4 are indexed; below 4096 blocks koef is 0 or
     * 1 and every block is indexed until the table is full.
     */
    private boolean isIndex() {
        int numBlocks = recordStatus.getBlocksQuantity();
        int firstBlock = recordStatus.getFirstBlockNumber();
        int koef = (numBlocks - firstBlock) / TIME_INDEX_TABLE_SIZE;
        return (koef == 0 || koef == 1 || blockNumber % koef == 0);
    }

    /**
     * Adds the start sample returned by readNext(3) to the value the keeper holds after one more
     * readNext; the sum becomes samplesNum.
     */
    private int calcSamplesNum(byte[] diskBuffer) {
        blockParser.init(BLOCK_STRUCT, diskBuffer, 0);
        ValueKeeper keeper = blockParser.readNext(3);
        int startSample = keeper.getInteger();
        blockParser.readNext();
        int samplesInBlock = keeper.getInteger();

        return startSample + samplesInBlock;
    }

    /**
     * Same parse as calcSamplesNum, returning only the start sample that goes into the time index
     * table.
     */
    private int readStartSample(byte[] diskBuffer) {
        blockParser.init(BLOCK_STRUCT, diskBuffer, 0);
        ValueKeeper startSampleKeeper = blockParser.readNext(3);
        return startSampleKeeper.getInteger();
    }

    @Override
    public String getRecordHash() {
        // Null until initStream computes it and again after clearStream.
        return recId;
    }

    private void writeBeeFileHeader() throws IOException, IllegalAccessException {
        Ixratec1Format.Header header = new Ixratec1Format.Header();

        // The offset goes from milliseconds to minutes, so 3,600,000 becomes 60; the start time is
        // stored in whole seconds.
        header.setTimeZoneOffset(recordStatus.getBeeTime().getTimeZoneOffset() / 60 / 1000);
        header.setGmtUnixTime(recordStatus.getBeeTime().getTime().getTime() / 1000);
        header.setRecordDuration(recordStatus.getDuration());
        header.setSamplingRate(recordStatus.getSamplingRate());
        header.setUnitsPerMv(328);
        header.setEcgDataBlockSize(recordStatus.getEcgDataBlockSize());
        header.setNumberOfLeads(recordStatus.getNumberOfLeads());
        header.setLeadsId(recordStatus.getLeadsIdentification());
        int headerLen = ixratec1Format.getHeaderLength();
        // These offsets mirror the space initStream reserved: the index table right after the
        // header, 8192 bytes long, then the ECG data.
        header.setTimeIndexTableOffset(headerLen);
        header.setTimeIndexTableSize(TIME_INDEX_TABLE_SIZE * BYTES_IN_INT);
        header.setEcgDataOffset(header.getTimeIndexTableSize() + headerLen);
        header.setEcgDataSize(ecgDataBlockSize);
        header.setNumberOfSamples(samplesNum);
        header.setLeadsId("");
        header.setElectrodePlacementId(electrodesPosition);
        DeviceInfo deviceInfo = request.getDeviceInfo();
        header.setDeviceClass(deviceInfo.getDeviceName());
        header.setDeviceNumber(deviceInfo.getDeviceNumber());
        header.setDevId(deviceInfo.getDeviceId());
        header.setRecId(recId);


        // The table, the block CRCs and the header are written in this order into the closed
        // temporary file.
        Ixratec1Format format = new Ixratec1Format();
        format.writeTimeIndexTable(beeFile, header.getTimeIndexTableOffset(), indexTable);

        format.calcAllBlockCRC(header, beeFile);
        format.writeHeader(header, beeFile);
    }

    /**
     * Writes the record info twice. The first .ri goes beside the temporary file with the creator
     * id and the GMT visible time. The copy in the toUpload subdirectory gets the doctor id, the
     * local visible time, and the offset and electrode values in their second fields.
     */
    private void writeRecordInfoFile() {
        String riFile = recordPrefix + ".ri";
        RecordInfoEntity recordInfo = new RecordInfoEntity();

        recordInfo.setRecordStrictVersion("2");
        recordInfo.setFilename(sigFileName);
        final BeeTime beeTime = recordStatus.getBeeTime();
        recordInfo.setBeginTimeHash(beeTime.getTime());
        recordInfo.setBeginTimeVisible(beeTime.getTime());
        recordInfo.setTimeZoneOffset(beeTime.getTimeZoneOffset() / 60 / 1000);
        recordInfo.setDeviceClass(request.getDeviceInfo().getDeviceName());
        recordInfo.setDeviceNumber(request.getDeviceInfo().getDeviceNumber());
        recordInfo.setDoctorHash(request.getCreatorId());
        recordInfo.setGlvectorsInFile(samplesNum);
        recordInfo.setSamplingRate(recordStatus.getSamplingRate());
        recordInfo.setUnitsInMv(328);
        recordInfo.setElectrodesPosition(electrodesPosition);
        recordInfo.setStudyType(RecordInfoEntity.STUDY_TYPE_HOLTER);
        recordInfo.setReportRequest("");
        recordInfo.setUpdateTimeGMT(new Date());

        // Patient entries are stored only when the device returned a patient hash.
        if (patId != null) {
            AppController.getInstance(null).setPatientInfo(patId, "", recordInfo);
            AppController.getInstance(null).setPatientLastCreatedRecord(patId, beeTime.getTime(), recId);
        }

        File ri = new File(beeFile.getParent() + File.separatorChar + riFile);
        // Any existing .ri with this name is deleted before writing.
        if (ri.exists()) {
            ri.delete();
        }
        SQLiteUtils.writeRecordInfo(recordInfo, ri, AppController.getInstance(null).getAppContext());


        recordInfo.setDoctorHash(request.getCreatorDocId());
        // Example: GMT 10:00 with an offset of 3,600,000 gives a visible time of 11:00 in the
        // upload copy.
        recordInfo.setBeginTimeVisible(new Date(beeTime.getTime().getTime() + beeTime.getTimeZoneOffset()));
        recordInfo.setTimeZoneBias(recordInfo.getTimeZoneOffset());
        recordInfo.setElectrodePlacementId(recordInfo.getElectrodesPosition());
        File workDir = beeFile.getParentFile();
        File toUploadDir = getToUploadDir(workDir);
        File riCopy = new File(toUploadDir.getAbsolutePath() + File.separatorChar + riFile);
        SQLiteUtils.writeRecordInfo(recordInfo, riCopy, AppController.getInstance(null).getAppContext());
    }

    /**
     * Returns the toUpload directory under the work directory and creates it when missing; a
     * failed mkdir yields null.
     */
    private File getToUploadDir(File workDir) {
        File toUploadDir = null;
        if (workDir.exists()) {
            toUploadDir = new File(workDir.getAbsolutePath() + File.separatorChar + "toUpload");
        }
        if (!toUploadDir.exists() && !toUploadDir.mkdir()) {
            toUploadDir = null;
        }
        return toUploadDir;
    }

    /**
     * Replaces the response data with a copy lacking its first four bytes, so 104 bytes become
     * 100.
     */
    private void removeBlockNumber(Response response) {
        byte[] ecgData = new byte[response.getResponseData().length - BYTES_IN_INT];
        System.arraycopy(response.getResponseData(), BYTES_IN_INT, ecgData, 0, ecgData.length);
        response.setResponseData(ecgData);
    }

    /**
     * Example: first block 1, 201 blocks and blockNumber 51 after the increment give 50/200*100 =
     * 25; the listener hears only when the whole percentage changes.
     */
    private void calcProgress() {
        if (progress != null) {
            double bl = blockNumber - recordStatus.getFirstBlockNumber();
            double tbl = recordStatus.getBlocksQuantity() - recordStatus.getFirstBlockNumber();
            double pr = bl/tbl * 100;
            int progr = (int)pr;
            if (progressVal < 0 || progressVal != progr) {
                progress.progressChanged(progr);
                progressVal = progr;
            }
        } else {
            AppLogger.f("HOLTER::calcProgress  - null", 1, false);
        }
    }

    /**
     * Pause sends a stop while keeping PAUSED; resume then goes through start, which in PAUSED
     * sends start-reading for the current blockNumber.
     */
    private void restart() {
        log("RESTART");
        AppLogger.f("HOLTER::restart", 1, false);
        pause(new ECGCallback() {
            @Override
            public void done(boolean success) {
                if (success) {
                    AppLogger.f("HOLTER::pause - success ", 1, false);
                    resume(null);
                } else {
                    AppLogger.f("HOLTER::pause - fail ", 1, false);
                }
            }
        });
    }

    @Override
    public synchronized void stop(final ECGCallback callback) {
        AppLogger.f("HOLTER::stop. state: " + state, 1, false);
        // From STARTED the state drops to NOT_STARTED; from PAUSED it stays PAUSED, so the stop
        // listener leaves done false and a later resume can continue.
        if (state == State.STARTED || state == State.PAUSED) {
            if (state == State.STARTED) {
                setState(State.NOT_STARTED);
            }
            log("STOP");
            processor.start();

            ecgCommand.setKeepAlive(false, false);
            CommandPackage commandPackage = new CommandPackage(Command.STOP_READING_RECORD, SEND_COMMAND_TRIES_NUM, COMMAND_TIME_TO_LIVE);

            commandPackage.setListener(buildStopListener(callback));

            sendCommand(callback, commandPackage);

            log("QUIT STOP");
        }
        AppLogger.f("HOLTER::stop done", 1, false);
    }

    private CommandCompleteListener buildStopListener(final ECGCallback callback) {
        return new CommandCompleteListener() {
            @Override
            public void success(CommandPackage commandPackage) {
                AppLogger.f("HOLTER::StopListener success", 1, false);
                stop(true);
                log("STOPPED");
            }

            @Override
            public void fail(CommandPackage commandPackage) {
                AppLogger.f("HOLTER::StopListener fail", 1, false);
                stop(false);
                log("FAIL STOP");
            }

            // Success and failure of the stop command end the same way; only a reader that is not
            // paused is marked done and drops its block command.
            private void stop(boolean success) {
                AppLogger.f("HOLTER::StopListener isPaused " + isPaused(), 1, false);
                if (!isPaused()) {
                    setState(State.NOT_STARTED);
                    done = true;
                    ecgCommand = null;
                }
                invokeCallback(callback, success);
            }
        };
    }

    @Override
    protected void verifyMemoryUsage() {
        if (buffer == null) {
            return;
        }
        int initialCapacity = buffer[0].capacity();
        if (initialCapacity / 4 > buffer[0].position() || isExceedMemoryLimit()) {
            lock.lock();
            try {
                for (OscBuffer b : buffer) {
                    b.trimToSize(BUFFER_SIZE);
                }
            } finally {
                lock.unlock();
            }
        }
        initialCapacity = buffer[0].capacity();
        if (isExceedMemoryLimit()) {
            logerr("OSC buffers exceed allowed capacity 10485760 bytes");
            pause(new ECGCallback() {
                @Override
                public void done(boolean success) {
                    blocked = true;
                }
            });
            // Example: a capacity of 300,000 gives an unblockSize of 200,000.
            unblockSize = (initialCapacity / 3) * 2;
        }
    }

    private boolean isExceedMemoryLimit() {
        // Capacity of the first buffer times 4 times the buffer count; every buffer is treated as
        // the size of the first.
        return buffer[0].capacity() * 4 * buffer.length >= MAX_BUFFER_SIZE;
    }

    private boolean isEcgCrcCorrect(Response response) {
        int gotCrc = readCheckSum(response.getResponseData());
        // Compares the little-endian checksum at offset 0 with a CRC over the rest of the data.
        return gotCrc == calculateChecksum(response.getResponseData());
    }

    private int calculateChecksum(byte[] msg) {
        int crc = CRC_INITIAL_VALUE;

        // Starts at 0xffff and feeds every byte after the two checksum bytes; data of only two
        // bytes gives 0xffff.
        for (int i = CHECKSUM_LENGTH; i < msg.length; i++)
            crc = crc16AddByte(msg[i], crc);
        return (crc);
    }

    private int crc16AddByte(byte b, int crc) {
        // Processes one byte: XOR into the low byte, swap the two bytes, then three shift-and-XOR
        // steps each kept to 16 bits. Example: byte 0x00 with crc 0xffff gives 0x0f87.
        int data = b & 0xff;
        int value = (crc & 0xffff) ^ data;
        // swap bytes
        int swapped = ((value >> 8) & 0xffff) | ((value << 8) & 0xffff);
        int step1 = swapped ^ (((swapped & 0xff00) << 4) & 0xffff);
        int step2 = step1 ^ ((step1 >> 8 >> 4) & 0xffff);
        return step2 ^ (0xffff & ((0xff00 & step2) >> 5));
    }

    private int readCheckSum(byte[] msg) {
        return readTwoByteValue(msg, CHECKSUM_POSITION);
    }

    @Override
    public void pause(final ECGCallback callback) {
        AppLogger.f("HOLTER::pause", 1, false);
        log("PAUSE");
        // Setting PAUSED before calling stop is what keeps the state PAUSED through the stop.
        if (!isPaused()) {
            setState(State.PAUSED);
            stop(callback);
        }
    }

    @Override
    protected void resume(final ECGCallback callback) {
        AppLogger.f("HOLTER::resume", 1, false);
        log("RESUME");
        // Only acts in PAUSED; start then sends start-reading for the current block without
        // fetching the status.
        if (isPaused()) {
            start(new ECGCallback() {
                @Override
                public void done(boolean success) {
                    if (!success) {
                        AppLogger.f("resume failed", 1, true);
                    }
                    invokeCallback(callback, success);
                }
            });
        }
    }

    @Override
    public boolean isPaused() {
        return state == State.PAUSED;
    }

    @Override
    public boolean isStarted() {
        // Paused counts as started, since reading can resume without a new status request.
        return state == State.STARTED || state == State.PAUSED;
    }

    /**
     * called from the read methods
     */
    private void unblockReading() {
        if (buffer == null) {
            return;
        }
        log("Pos: " + buffer[0].position() + " " + unblockSize + " " + unblocking + " " + blocked);
        // The flags are checked before and again inside synchronized, so only one resume is issued
        // when several reads pass the threshold at once.
        if (buffer[0].position() <= unblockSize && !unblocking && blocked) {
            synchronized (this) {
                if (!unblocking && blocked) {
                    unblocking = true;
                    resume(new ECGCallback() {
                        @Override
                        public void done(boolean success) {
                            // Both flags are cleared even when the resume fails, so later reads do
                            // not try again.
                            unblocking = false;
                            blocked = false;
                            if (!success) {
                                logerr("Resume had no success, stop reading");
                                AppLogger.f("unblockReading -resume failed", 1, true);
                            } else {
                                log("Unblocked");
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public int read(int[][] dest, int startIndex, int numberOfGlvectors) {
        // Each consumer read path checks whether blocked reading can resume.
        final int len = super.read(dest, startIndex, numberOfGlvectors);
        unblockReading();
        return len;
    }

    @Override
    public boolean readVector(int[] dest) {
        final boolean res = super.readVector(dest);
        unblockReading();

        return res;
    }

    @Override
    public int available() {
        // Checks before reporting, so polling available alone can unblock reading.
        unblockReading();
        return super.available();
    }

    private byte[] intToLEBytes(final int val) {
        // Example: 0x01020304 gives 04 03 02 01; the shared intByte array is returned, not a new
        // one.
        int shift = 0xff;
        for (int i = 0; i < BYTES_IN_INT; i++) {
            intByte[i] = (byte) ((val & shift) >> i*8);
            shift = shift << 8;
        }
        return intByte;
    }

    private int leBytesToInt(byte[] byteVal, int startFrom) {
        int res = 0;
        int shift = 0xff;
        for (int i = 0; i < BYTES_IN_INT; i++) {
            // Masking each shifted byte with shift removes sign extension, so bytes FF 01 00 00
            // give 511.
            res = res | (byteVal[startFrom + i] << i*8 & shift);
            shift = shift << 8;
        }
        return res;
    }

    private int readTwoByteValue(byte[] data, int pos) {
        // Low byte first: 34 12 gives 0x1234, always in 0..65535.
        int result = data[pos] & 0x000000ff;
        result |= (data[pos + 1] & 0x000000ff) << 8;
        return result;
    }

    @Override
    public Progress getProgress() {
        return progress;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    private void setState(State state) {
        this.state = state;
        // Each state change is logged.
        log(state.toString());
    }

    private void log(String message) {
        AppLogger.d(TAG + message);
    }

    private void logerr(String message) {
        AppLogger.e(TAG + message);
    }

    /**
     * READY means a status is stored but the start-reading command has not yet been confirmed.
     */
    private enum State {
        NOT_STARTED, STARTING, READY, PAUSED, STARTED
    }
}
