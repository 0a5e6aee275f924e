package com.torvebex.ecgformats;

import android.content.Context;

import com.torvebex.ecgformats.model.IxratecFiles;
import com.ixratec.android.entities.PatientsLocalEntity;
import com.ixratec.android.entities.RecordInfoEntity;
import com.ixratec.utils.IxratecIDCalculator;
import com.ixratec.utils.SQLiteUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IxratecEcgWriter {

    /**
     * One lock guards every state change; each method unlocks it in a finally block, so an
     * exception thrown while it is held does not leave it locked.
     */
    private Lock lock = new ReentrantLock();
    private IxratecFiles ixratecFiles;
    private OutputStream out;
    private Context context;
    private boolean initialized;

    public IxratecEcgWriter(Context context) {
        this.context = context;
    }

    /**
     * Init new record with existing .sig and .ri file
     *
     * @param ixratecFiles DTO with permanent info
     * @return ixratecFiles again
     * @throws IOException if some errors occurred
     */

    public IxratecFiles initFiles(IxratecFiles ixratecFiles) throws IOException {
        lock.lock();
        this.ixratecFiles = ixratecFiles;
        initialized = true;
        lock.unlock();
        return this.ixratecFiles;
    }

    /**
     * Writes header with permanent properties in .sig file, also creates and writes.ri file.
     *
     * @param rootDir     Directory where files will put
     * @param deviceClass Device class used for record
     * @param deviceNumber Selected device
     * @param beginTime    Begin time of record
     * @param doctorHash   Doctor hash
     * @return DTO with information about record
     * @throws IOException if some errors occurred
     */
    public IxratecFiles initFiles(File rootDir, String deviceClass,
                                    String deviceNumber, Date beginTime, String doctorHash) throws IOException {
        lock.lock();
        try {
            // Re-initialising requires closeFileStream() first, so that no stream is left open for an
            // earlier record.
            if (out != null || initialized) {
                throw new IllegalStateException("Writer already initialized, you must free resources first, run closeFileStream() first");
            }

            String sessionId = IxratecIDCalculator.calculateRecordId(deviceClass, deviceNumber, beginTime);
            String prefix = IxratecIDCalculator.calculateRecordFilePrefix(sessionId, beginTime);
            ixratecFiles = new IxratecFiles();
            ixratecFiles.setPrefix(prefix);
            ixratecFiles.setSessionId(sessionId);

            RecordInfoEntity riEntity = new RecordInfoEntity();
            String riFilename = prefix + IxratecFormat.RECORD_INFO_EXTENSION;
            riEntity.setFilename(riFilename);
            riEntity.setBeginTimeHash(beginTime);
            riEntity.setBeginTimeVisible(beginTime);
            riEntity.setDeviceClass(deviceClass);
            riEntity.setDeviceNumber(deviceNumber);
            riEntity.setDoctorHash(doctorHash);
            ixratecFiles.setRecordInfo(riEntity);

            File riFile = new File(rootDir.getAbsolutePath() + File.separatorChar + riFilename);
            deleteIfExists(riFile);
            ixratecFiles.setRecordInfoFile(riFile);
            SQLiteUtils.writeRecordInfo(riEntity, riFile, context);

            File sigFile = new File(rootDir.getAbsolutePath() + File.separatorChar + prefix + IxratecFormat.SIGNAL_FILE_EXTENSION);

            ixratecFiles.setSignalFile(sigFile);

            deleteIfExists(sigFile);

            out = new FileOutputStream(sigFile);
            // A placeholder header is written before the E24 helpers patch device and start-time
            // fields by file; the flush makes the bytes exist before those helpers open the file.
            out.write(E24.getDummyHeader());
            out.flush();

            E24.writeDeviceToFile(deviceClass, deviceNumber, sigFile);
            E24.writeStartTime(beginTime, sigFile);

            initialized = true;
        } finally {
            lock.unlock();
        }
        return ixratecFiles;
    }

    private void deleteIfExists(File file) {
        if (file.exists() && !file.delete()) {
            throw new IllegalStateException("Unable to delete file " + file.getAbsolutePath());
        }
    }

    /**
     * Writes patient information to the signal file and fills patient fields of the record info.
     * You can call it only in initialized state of writer.
     *
     * @param patient   Patient information with hash properties
     * @param fioHashed Patient full name hash
     * @throws IOException if some errors occurred
     */

    public void writePatient(PatientsLocalEntity patient, byte[] fioHashed) throws IOException {
        lock.lock();
        try {
            if (ixratecFiles == null || ixratecFiles.getSignalFile() == null) {
                throw new IllegalStateException("Writer must be initialized before writing patient info");
            }
            RecordInfoEntity riEntity = ixratecFiles.getRecordInfo();
            riEntity.setPatientHash(patient.getHash());
            riEntity.setHeight(patient.getHeight());
            riEntity.setWeight(patient.getWeight());
            E24.writePatient(patient, fioHashed, ixratecFiles.getSignalFile());
        } finally {
            lock.unlock();
        }
    }


    public void closeFileStream() throws IOException {
        lock.lock();
        try {
            SQLiteUtils.writeRecordInfo(ixratecFiles.getRecordInfo(), ixratecFiles.getRecordInfoFile(), context);
            if (out != null) {
                out.flush();
                out.close();
                out = null;
            }
            // Only the output stream and the initialized flag are reset; ixratecFiles is kept so
            // that getIxratecFiles() still returns the finished record.
            initialized = false;
        } finally {
            lock.unlock();
        }
    }

    private void assertInitialized() {
        // Both checks are needed because the existing-files initFiles sets initialized without
        // opening a stream, so writes are rejected in that mode.
        if (out == null || !initialized) {

            throw new IllegalStateException("Writer not initialized, run initFiles() first!");
        }
    }

    public void writeToSignal(int[][] buff, int len) throws IOException {
        lock.lock();
        try {
            assertInitialized();
            if (buff == null) {
                throw new IllegalArgumentException("Must be provided correct data on write.");
            }
            byte[] b = new byte[2];
            byte[][] _buff = new byte[buff.length][];
            for (int i = 0; i < buff.length; i++) {
                _buff[i] = intArrToByteArr(buff[i], len);
            }
            int pos = 0;
            // interleave channels: one 16-bit sample of each channel per step
            while (pos < _buff[0].length - 1) {
                for (int i = 0; i < _buff.length; i++) {
                    b[0] = _buff[i][pos];
                    b[1] = _buff[i][pos + 1];
                    out.write(b);
                    if (i == _buff.length - 1) {
                        pos = pos + 2;
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private byte[] intArrToByteArr(int[] array, int len) {
        int pos = 0;
        short[] short_buff = new short[len];
        for (int i = 0; i < len; i++) {
            // Values are narrowed to 16 bits, so anything outside -32768..32767 wraps, for example
            // 40000 becomes -25536.
            short_buff[i] = (short) array[i];
        }
        byte[] byte_buff = new byte[len * 2];
        for (int i = 0; i < short_buff.length; i++) {
            short short_val = short_buff[i];
            // Little-endian order, low byte first, so 0x1234 is written as 34 12.
            byte byte_val_low = (byte) (short_val & 0xFF);
            byte byte_val_high = (byte) (short_val >> 8);
            byte_buff[pos] = byte_val_low;
            pos++;
            byte_buff[pos] = byte_val_high;
            pos++;
        }
        return byte_buff;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public IxratecFiles getIxratecFiles() {
        return ixratecFiles;
    }
}
