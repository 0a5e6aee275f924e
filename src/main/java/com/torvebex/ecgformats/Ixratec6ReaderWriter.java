/*
 * Records multi-lead ECG samples into a signal file whose header sits at fixed offsets, and keeps
 * a matching record-info file written through SQLiteUtils. For a new recording, init creates both
 * files and writes the permanent header, the primary record info and the device info. The append
 * methods then add interleaved 16-bit samples at the end of the file and count them. close rereads
 * the primary record info, stores the final sample count and duration, rewrites the record info
 * file and closes the signal file. Every method serializes through the one shared scratch buffer
 * and struct parser, so calls must not overlap.
 */
package com.torvebex.ecgformats;

import android.content.Context;

import com.torvebex.device.communication.bean.EcgParameters;
import com.torvebex.ecgformats.model.IxratecFiles;
import com.torvebex.ecgformats.model.DeviceInfo;
import com.torvebex.ecgformats.model.PrimaryRecordInfo;
import com.torvebex.nativehelper.CStructParser;
import com.torvebex.nativehelper.ReaderFunctions;
import com.torvebex.nativehelper.ValueKeeper;
import com.torvebex.osc.model.BlockSkip;
import com.torvebex.osc.model.RecordingConfig;
import com.torvebex.utils.TorvebexFileUtils;
import com.torvebex.utils.DateUtils;
import com.ixratec.android.entities.RecordInfoEntity;
import com.ixratec.utils.IxratecIDCalculator;
import com.ixratec.utils.SQLiteUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.List;

/**
 * Writes a Ixratec .sig file with a fixed layout: version and label at 0..25, primary record
 * info from 26, device info from 126, and ECG samples from 256 onwards.
 */
public class Ixratec6ReaderWriter implements IxratecReaderWriter {

    /**
     * Fields in order: start time in seconds, time zone offset in minutes, duration, sampling
     * rate, sample count, units per mV, block size, lead count, CRC, data position, leads text,
     * record id. writePrimaryRecordInfo and readPrimaryRecordInfo both walk this order, so a
     * change here needs both methods updated.
     */
    public static final String PRIMARY_RECORD_INFO_STRUCT = " int64, int32, int32, int32, int32, int32, uint16, uint16, int32, int32, " +
            "char[16], char[44]";
    /**
     * Device id, device name and device number, in the order writeDeviceInfo and readDeviceInfo
     * use.
     */
    public static final String DEVICE_ID_STRUCT = " char[44], char[24], char[24]";

    private Context context;
    /**
     * Counts time steps (one value per lead each), not bytes; close stores it as the sample count
     * and derives the duration from it.
     */
    private int writtenSamples;
    private RandomAccessFile sigFile;
    private CStructParser cparser;
    /**
     * Shared 1024-byte scratch area for header structs and sample rows, so one appended row can
     * hold at most 512 leads.
     */
    private byte[] buf;
    private IxratecFiles ixratecFiles;

    public Ixratec6ReaderWriter(Context context) {
        this.context = context;
        cparser = new CStructParser();
        buf = new byte[1024];
    }

    @Override
    public IxratecFiles init(IxratecFiles files) throws IOException {
        this.ixratecFiles = files;
        // Opens an existing signal file for appending without truncating it; writtenSamples starts
        // from the stored count, so close() records the earlier samples and the appended ones.
        this.sigFile = new RandomAccessFile(files.getSignalFile(), "rw");
        // Requires the file to already hold a primary record info block; the caller's files object
        // must also carry the record info file that close rewrites.
        writtenSamples = readPrimaryRecordInfo().getSamplesNumber();
        return files;
    }

    @Override
    public IxratecFiles init(File dir, DeviceInfo devInfo, Date startTime, String doctorId, RecordingConfig config, EcgParameters ecgParameters) throws IOException {
        // The session id and the file name prefix both derive from device name, device number and
        // start time, so the same inputs give the same file names.
        String sessionId = IxratecIDCalculator.calculateRecordId(devInfo.getDeviceName(), devInfo.getDeviceNumber(), startTime);
        String prefix = IxratecIDCalculator.calculateRecordFilePrefix(sessionId, startTime);
        ixratecFiles = new IxratecFiles();
        ixratecFiles.setPrefix(prefix);
        ixratecFiles.setSessionId(sessionId);

        RecordInfoEntity riEntity = new RecordInfoEntity();
        String riFilename = prefix + IxratecFormat.RECORD_INFO_EXTENSION;
        riEntity.setFilename(riFilename);
        riEntity.setBeginTimeHash(startTime);
        riEntity.setBeginTimeVisible(startTime);
        riEntity.setDeviceClass(devInfo.getDeviceName());
        riEntity.setDeviceNumber(devInfo.getDeviceNumber());
        riEntity.setDoctorHash(doctorId);
        ixratecFiles.setRecordInfo(riEntity);

        File riFile = new File(dir.getAbsolutePath() + File.separatorChar + riFilename);
        // Removing any older file first keeps a new record from merging with data left from an
        // earlier one.
        TorvebexFileUtils.deleteIfExists(riFile);
        ixratecFiles.setRecordInfoFile(riFile);
        SQLiteUtils.writeRecordInfo(riEntity, riFile, context);

        File sigFile = new File(dir.getAbsolutePath() + File.separatorChar + prefix + IxratecFormat.SIGNAL_FILE_EXTENSION);

        ixratecFiles.setSignalFile(sigFile);

        // The signal file is deleted and reopened so the header is built in an empty file.
        TorvebexFileUtils.deleteIfExists(sigFile);
        this.sigFile = new RandomAccessFile(sigFile, "rw");

        // The permanent header must come first because it sets the file length to the data
        // position, which the later appends rely on as their starting point.
        writePermanentHeader();
        PrimaryRecordInfo recInfo = new PrimaryRecordInfo();
        recInfo.setStartTime(startTime);
        recInfo.setRecordId(sessionId);
        // Only start time, id, sampling rate and units are set here; sample count and duration
        // keep their defaults until close fills them in.
        recInfo.setSamplingRate(ecgParameters.getSamplingRateVal());
        recInfo.setUnitsPerMv(ecgParameters.getUnitsPerMv());
        writePrimaryRecordInfo(recInfo);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceId(IxratecIDCalculator.calculateDeviceId(devInfo.getDeviceName(), devInfo.getDeviceNumber()));
        deviceInfo.setDeviceName(devInfo.getDeviceName());
        deviceInfo.setDeviceNumber(devInfo.getDeviceNumber());
        writeDeviceInfo(deviceInfo);
        writtenSamples = 0;
        return ixratecFiles;
    }

    private void writePermanentHeader() throws IOException {
        // Setting the length both extends and truncates, so after this call the end of file, where
        // appendEcg writes, is exactly the data position.
        sigFile.setLength(Ixratec6Format.ECG_DATA_POSITION);

        sigFile.seek(0);
        ReaderFunctions.writeUInt16(Ixratec6Format.FILE_FORMAT, buf, 0);
        ReaderFunctions.writeASCIIString(Ixratec6Format.FILE_FORMAT_STRING, buf, Ixratec6Format.FILE_FORMAT_STRING_POSITION, Ixratec6Format.FILE_FORMAT_STRING_LENGTH);
        sigFile.write(buf, 0, 26);
    }

    @Override
    public void writePrimaryRecordInfo(PrimaryRecordInfo recInfo) throws IOException {
        // init returns the struct's byte size; the fields below fill buf from offset 0 in struct
        // order, and the file is written only once every field has succeeded.
        int size = cparser.init(PRIMARY_RECORD_INFO_STRUCT, buf, 0);
        ValueKeeper keeper = new ValueKeeper();
        // Stored in whole seconds; for example 90,500 ms becomes 90, so sub-second precision is
        // lost on reading.
        keeper.setLongInteger(recInfo.getStartTime().getTime()/1000);
        writeNextValue(keeper, cparser);

        // Taken from the current zone at write time, not from recInfo, so the rewrite in close
        // records the zone in effect then.
        keeper.setInteger(DateUtils.getTimeZoneOffsetMinutes());
        writeNextValue(keeper, cparser);

        keeper.setInteger(recInfo.getRecordDuration());
        writeNextValue(keeper, cparser);

        keeper.setInteger(recInfo.getSamplingRate());
        writeNextValue(keeper, cparser);

        keeper.setInteger(recInfo.getSamplesNumber());
        writeNextValue(keeper, cparser);

        keeper.setInteger(recInfo.getUnitsPerMv());
        writeNextValue(keeper, cparser);

        keeper.setInteger(recInfo.getEcgDataBlockSize());
        writeNextValue(keeper, cparser);

        keeper.setInteger(recInfo.getNumberOfLeads());
        writeNextValue(keeper, cparser);

        keeper.setInteger(recInfo.getEcgCRC());
        writeNextValue(keeper, cparser);

        // Always the constant data offset, whatever recInfo holds.
        keeper.setInteger(Ixratec6Format.ECG_DATA_POSITION);//actual position of ecg data
        writeNextValue(keeper, cparser);

        keeper.setString(recInfo.getLeadsIdentification());
        writeNextValue(keeper, cparser);

        keeper.setString(recInfo.getRecordId());
        writeNextValue(keeper, cparser);

        sigFile.seek(Ixratec6Format.PRIMARY_RECORD_INFO_POSITION);
        sigFile.write(buf, 0, size);
    }

    private void writeNextValue(ValueKeeper keeper, CStructParser cStructParser) throws IOException {
        // A false result becomes an IOException, so a partly serialized buf is never written to
        // the file.
        boolean written = cStructParser.writeNext(keeper);
        if(!written){
            throw new IOException("Value has not written");
        }
    }

    @Override
    public void writeDeviceInfo(DeviceInfo info) throws IOException {
        int size = cparser.init(DEVICE_ID_STRUCT, buf, 0);
        ValueKeeper keeper = new ValueKeeper();
        keeper.setString(info.getDeviceId());
        writeNextValue(keeper, cparser);

        keeper.setString(info.getDeviceName());
        writeNextValue(keeper, cparser);

        keeper.setString(info.getDeviceNumber());
        writeNextValue(keeper, cparser);

        sigFile.seek(Ixratec6Format.DEVICE_ID_POSITION);
        sigFile.write(buf, 0, size);
    }

    @Override
    public void appendEcgVector(int[] data) throws IOException {
        // Each value becomes two bytes; one call holds one sample for every lead.
        int idx = 0;
        for (int i = 0; i < data.length; i++) {
            ReaderFunctions.writeUInt16(data[i], buf, idx);
            idx += 2;
        }
        appendEcg(buf, data.length * 2);
        // One vector is one time step, whatever the lead count.
        writtenSamples++;
    }

    @Override
    public void appendEcg(int[][] data, int length) throws IOException {
        // Input is indexed [lead][sample] and written as one row per time step; with two leads and
        // length 2 the order is L0[0], L1[0], L0[1], L1[1].
        int leadsCount = data.length;
        for (int i = 0; i < length; i++) {
            int idx = 0;
            for (int j = 0; j < leadsCount; j++) {
                ReaderFunctions.writeUInt16(data[j][i], buf, idx);
                idx += 2;
            }
            appendEcg(buf, leadsCount * 2);
        }
        writtenSamples += length;
    }

    public void appendEcg(byte[] data, int size) throws IOException {
        // Seeking to the end each time keeps appends correct even after header rewrites have moved
        // the file pointer back.
        sigFile.seek(sigFile.length());
        sigFile.write(data, 0, size);
    }

    @Override
    public int readEcg(int[][] buffer, int len) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads {@link PrimaryRecordInfo} from file. Must be opened before.
     *
     * @return primary record info
     * @throws IOException if some IO error occured
     */
    @Override
    public PrimaryRecordInfo readPrimaryRecordInfo() throws IOException {
        // Reuses the same struct layout as the writer, so the fields come back in the same order.
        int size = cparser.init(PRIMARY_RECORD_INFO_STRUCT, buf, 0);
        sigFile.seek(Ixratec6Format.PRIMARY_RECORD_INFO_POSITION);
        sigFile.read(buf, 0, size);
        PrimaryRecordInfo recInfo = new PrimaryRecordInfo();
        ValueKeeper keeper = cparser.readNext();
        // Seconds are scaled back to milliseconds; for example 90 becomes 90,000.
        recInfo.setStartTime(new Date(keeper.getLongInteger() * 1000));

        // The time zone offset field is read past and not stored.
        cparser.readNext();
        keeper = cparser.readNext();
        recInfo.setRecordDuration(keeper.getInteger());

        cparser.readNext();
        recInfo.setSamplingRate(keeper.getInteger());

        cparser.readNext();
        recInfo.setSamplesNumber(keeper.getInteger());

        cparser.readNext();
        recInfo.setUnitsPerMv(keeper.getInteger());

        cparser.readNext();
        recInfo.setEcgDataBlockSize(keeper.getInteger());

        cparser.readNext();
        recInfo.setNumberOfLeads(keeper.getInteger());

        cparser.readNext();
        recInfo.setEcgCRC(keeper.getInteger());

        // The stored data position is read past and not stored.
        cparser.readNext();
        cparser.readNext();
        recInfo.setLeadsIdentification(keeper.getString());

        cparser.readNext();
        recInfo.setRecordId(keeper.getString());

        return recInfo;
    }

    /**
     * Reads {@link DeviceInfo} from file. Must be opened before.
     *
     * @return device info structure
     * @throws IOException if some IO error occured
     */
    @Override
    public DeviceInfo readDeviceInfo() throws IOException {
        int size = cparser.init(DEVICE_ID_STRUCT, buf, 0);
        sigFile.seek(Ixratec6Format.DEVICE_ID_POSITION);
        sigFile.read(buf, 0, size);
        ValueKeeper keeper = cparser.readNext();
        DeviceInfo info = new DeviceInfo();
        info.setDeviceId(keeper.getString());

        cparser.readNext();
        info.setDeviceName(keeper.getString());

        cparser.readNext();
        info.setDeviceNumber(keeper.getString());
        return info;
    }

    @Override
    public boolean isInit() {
        return false;
    }

    @Override
    public void close(List<BlockSkip> skipList) throws IOException {
        // Rereading the header keeps start time, record id and the other stored fields that this
        // object does not track.
        PrimaryRecordInfo info = readPrimaryRecordInfo();
        info.setSamplesNumber(writtenSamples);
        // Duration is in milliseconds, for example 5000 samples at 250 Hz gives 20000. A sampling
        // rate of 0 throws ArithmeticException.
        int duration = (int) (writtenSamples * 1000L / info.getSamplingRate());
        info.setRecordDuration(duration);
        writePrimaryRecordInfo(info);
        sigFile.close();

        // The entity is the one created in init or given to writeRecordInfo; its sampling rate and
        // units are refreshed before the record info file is rewritten.
        RecordInfoEntity entity = ixratecFiles.getRecordInfo();
        entity.setSamplingRate(info.getSamplingRate());
        entity.setUnitsInMv(info.getUnitsPerMv());
        SQLiteUtils.writeRecordInfo(entity, ixratecFiles.getRecordInfoFile(), context);
    }

    @Override
    public void writeRecordInfo(RecordInfoEntity riEntity) throws IOException {
        // Replaces the entity that close later updates and writes again.
        ixratecFiles.setRecordInfo(riEntity);
        SQLiteUtils.writeRecordInfo(riEntity, ixratecFiles.getRecordInfoFile(), context);
    }

    @Override
    public RecordInfoEntity getRecordInfo() throws IOException {
        return ixratecFiles.getRecordInfo();
    }

}
