/*
 * Reads and writes fixed-offset fields in the 16384-byte header of an E24 record file.
 * writeDummyHeader first lays down the header by replacing the file's content with the cached
 * template from getDummyHeader. Every other write method then opens the file with RandomAccessFile
 * in read-write mode, seeks to one constant offset, writes its field and closes the file, leaving
 * all other bytes as they are. The assert helpers check arguments before the file is opened, so a
 * rejected argument leaves the file untouched. The read methods open the file read-only and decode
 * the same offsets: strings end at a zero byte, the start time is spread over seven single bytes,
 * and values stored as single bytes keep only their low 8 bits.
 */
package com.torvebex.ecgformats;

import com.ixratec.android.entities.PatientsLocalEntity;
import com.ixratec.utils.IDValidator;
import com.ixratec.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Encapsulates operations on the E24 file format
 */
public class E24 {

    /**
     * DOC_ID_OFFSET sits 45 bytes after PAT_ID_OFFSET (3381 - 3336), which fits the 44 characters
     * that readPatientId reads plus the zero terminator.
     */
    public static final int DOC_ID_OFFSET = 3381;
    public static final int PAT_ID_OFFSET = 3336;
    /**
     * The start time takes bytes 528 to 534: one byte each for second, minute, hour, day and
     * month, then the year split over 533 (low byte) and 534 (high byte).
     */
    public static final int RECORD_START_TIME_SECONDS_OFFSET = 528;
    public static final int RECORD_START_TIME_MINUTES_OFFSET = 529;
    public static final int RECORD_START_TIME_HOURS_OFFSET = 530;
    public static final int RECORD_START_TIME_DAY_OFFSET = 531;
    public static final int RECORD_START_TIME_MONTH_OFFSET = 532;
    public static final int RECORD_START_TIME_YEAR_LOW_OFFSET = 533;
    public static final int RECORD_START_TIME_YEAR_HI_OFFSET = 534;
    /**
     * The device class field starts 32 bytes before the device number (608 - 576); readDeviceClass
     * reads at most 15 characters and readDeviceNumber at most 10.
     */
    public static final int DEVICE_NAME_OFFSET = 576;
    public static final int DEVICE_NUMBER_OFFSET = 608;
    /**
     * The patient hash fills PATIENT_HASH_ARRAY_LENGTH bytes, 544 to 563.
     */
    public static final int PAT_HASH_OFFSET = 544;
    /**
     * 16384 is 32 blocks of BLOCK_SIZE; getDummyHeader marks the first byte of each of the first
     * two blocks.
     */
    public static final int HEADER_SIZE = 16384;
    public static final int BLOCK_SIZE = 512;
    /**
     * The duration is stored here as an 8-byte big-endian long, bytes 15368 to 15375, counting
     * whole five-second units.
     */
    public static final int DURATION_OFFSET = 15368;
    /**
     * Gender, height and weight take one byte each at 572, 573 and 574, directly before the format
     * flag at 575.
     */
    public static final int PAT_GENDER_OFFSET = 572;
    public static final int PAT_HEIGHT_OFFSET = 573;
    public static final int PAT_WEIGHT_OFFSET = 574;
    public static final String FILE_EXTENSION = ".e24";

    public static final int RAW_FORMAT = 2;
    /**
     * After the byte cast this is negative in Java, but RandomAccessFile.read returns it unsigned,
     * so it reads back as 170.
     */
    public static final int NEW_FORMAT_FLAG = 170;
    public static final int NEW_FORMAT_FLAG_OFFSET = 575;

    /**
     * The only values assertPatientGender accepts for the gender byte.
     */
    public static final int PAT_GENDER_UNKNOWN = 0;
    public static final int PAT_GENDER_MALE = 1;
    public static final int PAT_GENDER_FEMALE = 2;

    public static final int PATIENT_HASH_ARRAY_LENGTH = 20;
    public static final byte FILL_HEADER_BYTE = (byte) 0xFF;
    /**
     * Milliseconds per five-second unit, used by writeDurationTime.
     */
    private static final int FIVE_SEC_INTERVAL_DIVIDER = 5000;

    /**
     * Built once by getDummyHeader and shared by every caller afterwards.
     */
    private static byte[] header;

    /**
     * Builds the template on first call: all bytes 0xFF except bytes 0 and 512, which are set to
     * RAW_FORMAT, and byte 575, which is set to NEW_FORMAT_FLAG. The same array is returned on
     * every later call, so any change a caller makes to it carries into every header written
     * afterwards.
     */
    public static byte[] getDummyHeader() {
        if (header == null) {
            header = new byte[HEADER_SIZE];
            Arrays.fill(header, FILL_HEADER_BYTE);
            header[0] = (byte) RAW_FORMAT;
            header[BLOCK_SIZE] = (byte) RAW_FORMAT;
            header[NEW_FORMAT_FLAG_OFFSET] = (byte) NEW_FORMAT_FLAG;
        }
        return header;
    }

    /**
     * FileOutputStream creates or truncates the file, so this replaces any existing content with
     * exactly HEADER_SIZE bytes. Call it before the other write methods, or it overwrites their
     * fields with the template values.
     */
    public static void writeDummyHeader(File file) throws IOException {
        assertFileNotNull(file);

        FileOutputStream fout = new FileOutputStream(file);
        try {
            fout.write(getDummyHeader());
        } finally {
            fout.close();
        }
    }

    private static void assertFileNotNull(File file) {
        if (file == null) {
            throw new NullPointerException("file can not be null");
        }
    }

    /**
     * Null and any length other than 20 are rejected, so the hash always fills its field exactly.
     */
    private static void assertPatientHash(byte[] patHash) {
        if (patHash == null || patHash.length != PATIENT_HASH_ARRAY_LENGTH) {
            throw new IllegalArgumentException("Patient hash must be array of " + PATIENT_HASH_ARRAY_LENGTH + " bytes");
        }
    }

    /**
     * Zero is allowed and ends up stored as zero units.
     */
    private static void assertDurationTime(long duration) {
        if (duration < 0) {
            throw new IllegalArgumentException("Record duration must be equal or greater than 0");
        }
    }

    private static void assertPatientGender(int gender) {
        switch (gender) {
            case PAT_GENDER_FEMALE:
            case PAT_GENDER_UNKNOWN:
            case PAT_GENDER_MALE:
                break;
            default: throw new IllegalArgumentException("Gender can not be " + gender);
        }
    }

    /**
     * Only negative values are rejected here; there is no upper bound, though the value is later
     * stored in a single byte.
     */
    private static void assertPatientHeight(float patHeight) {
        if (patHeight < 0) {
            throw new IllegalArgumentException("Patient height must be equal or greater than 0");
        }
    }

    private static void assertPatientWeight(float patWeight) {
        if (patWeight < 0) {
            throw new IllegalArgumentException("Patient weight must be equal or greater than 0");
        }
    }

    /**
     * Attaches device class name and device serial number to 'file'
     * @param deviceClass device class name
     * @param deviceNumber device serial number
     * @param file The instance of {@link File} representing E24 file
     */
    public static void writeDeviceToFile(String deviceClass, String deviceNumber, File file) throws IOException {
        // Both strings must be non-blank as StringUtils judges it, and both checks run before the
        // file is opened.
        if (StringUtils.isBlank(deviceClass)) {
            throw new IllegalArgumentException("deviceClass can not be blank");
        }

        if (StringUtils.isBlank(deviceNumber)) {
            throw new IllegalArgumentException("deviceNumber cen not be blank");
        }

        assertFileNotNull(file);

        RandomAccessFile rFile = new RandomAccessFile(file, "rw");

        try {
            rFile.seek(DEVICE_NAME_OFFSET);
            // writeBytes keeps only the low byte of each char, then a zero byte ends the string.
            // Keep the class name to 31 characters so its terminator stays before the device
            // number at 608.
            rFile.writeBytes(deviceClass + '\0');
            rFile.seek(DEVICE_NUMBER_OFFSET);
            rFile.writeBytes(deviceNumber + '\0');
        } finally {
            rFile.close();
        }
    }

    /**
     * Attaches doctor's id to 'file'
     * @param docId doctor's id string
     * @param file The instance of {@link File} representing E24 file
     */
    public static void writeDoctorIdToFile(String docId, File file) throws IOException {
        // A rejected id throws here, before the file is opened.
        if (!IDValidator.isDoctorIdValid(docId)) {
            throw new IllegalArgumentException("docId is not valid");
        }

        writeString(docId, file, DOC_ID_OFFSET);
    }

    /**
     * Attaches patientHash to 'file'
     * @param patHash hash of patient's data (its length must be {@value #PATIENT_HASH_ARRAY_LENGTH})
     * @param file The instance of {@link File} representing E24 file
     */
    public static void writePatientHashToFile(byte[] patHash, File file) throws IOException {
        assertPatientHash(patHash);
        assertFileNotNull(file);

        RandomAccessFile rFile = new RandomAccessFile(file, "rw");
        try {
            rFile.seek(PAT_HASH_OFFSET);
            rFile.write(patHash);
        } finally {
            rFile.close();
        }
    }

    /**
     * Shared writer for zero-terminated single-byte strings at any offset. Nothing bounds the
     * length, so the caller must keep the string within its field.
     */
    public static void writeString(String string, File file, long offset) throws IOException {
        if (StringUtils.isBlank(string)) {
            throw new IllegalArgumentException("string can not be blank");
        }

        assertFileNotNull(file);
        RandomAccessFile rFile = new RandomAccessFile(file, "rw");
        try {
            rFile.seek(offset);
            // A char above 0xFF loses its high byte here, so only single-byte text comes back
            // unchanged through readString.
            rFile.writeBytes(string + '\0');
        } finally {
            rFile.close();
        }
    }

    /**
     * Attaches patient ID to 'file'
     * @param patId Patient ID
     * @param file The instance of {@link File} representing E24 file
     */
    public static void writePatientIdToFile(String patId, File file) throws IOException {
        if (!IDValidator.isPatientIdValid(patId)) {
            throw new IllegalArgumentException("patId is invalid");
        }

        writeString(patId, file, PAT_ID_OFFSET);
    }

    /**
     * Attaches record duration to 'file'
     * @param duration record duration in ms
     * @param file The instance of {@link File} representing E24 file
     */
    public static void writeDurationTime(long duration, File file) throws IOException {
        assertDurationTime(duration);
        assertFileNotNull(file);

        // Integer division drops any partial unit: 12345 ms gives 2, and anything under 5000 ms
        // gives 0.
        long snippetsNum = duration / FIVE_SEC_INTERVAL_DIVIDER;

        RandomAccessFile rFile = new RandomAccessFile(file, "rw");
        try {
            rFile.seek(DURATION_OFFSET);
            // writeLong writes 8 bytes, high byte first.
            rFile.writeLong(snippetsNum);
        } finally {
            rFile.close();
        }
    }

    /**
     * Attaches gender of patient to 'file'
     * @param gender patient's gender
     * @param file The instance of {@link File} representing E24 file
     */
    public static void writePatientGender(int gender, File file) throws IOException {
        assertPatientGender(gender);
        assertFileNotNull(file);

        RandomAccessFile rFile = new RandomAccessFile(file, "rw");
        try {
            rFile.seek(PAT_GENDER_OFFSET);
            // write(int) stores the low 8 bits, so the asserted values 0 to 2 are stored
            // unchanged.
            rFile.write(gender);
        } finally {
            rFile.close();
        }
    }

    /**
     * Attaches patient's height to 'file'
     * @param height patient's height
     * @param file The instance of {@link File} representing E24 file
     */
    public static void writePatientHeight(int height, File file) throws IOException {
        assertPatientHeight(height);
        assertFileNotNull(file);

        RandomAccessFile rFile = new RandomAccessFile(file, "rw");
        try {
            rFile.seek(PAT_HEIGHT_OFFSET);
            // Only the low 8 bits are kept, so a height of 300 is stored as 44 (300 - 256).
            rFile.write(height);
        } finally {
            rFile.close();
        }
    }

    /**
     * Attaches patient's weight to 'file'
     * @param weight patient's weight
     * @param file The instance of {@link File} representing E24 file
     */
    public static void writePatientWeight(int weight, File file) throws IOException {
        assertPatientWeight(weight);
        assertFileNotNull(file);

        RandomAccessFile rFile = new RandomAccessFile(file, "rw");
        try {
            rFile.seek(PAT_WEIGHT_OFFSET);
            // As with height, only the low 8 bits of the weight are stored, which is the value
            // modulo 256.
            rFile.write(weight);
        } finally {
            rFile.close();
        }
    }

    /**
     * Attaches record start time to 'file'
     * @param startTime registration start time
     * @param file The instance of {@link File} representing E24 file
     */
    public static void writeStartTime(Date startTime, File file) throws IOException {
        assertFileNotNull(file);
        if (startTime == null) {
            throw new NullPointerException("Record start date can not be null");
        }

        RandomAccessFile rFile = new RandomAccessFile(file, "rw");
        // The calendar uses the default time zone, and readStartTime builds its calendar the same
        // way, so the stored fields are local wall-clock values.
        Calendar cal = new GregorianCalendar();
        cal.setTime(startTime);

        try {
            rFile.seek(RECORD_START_TIME_SECONDS_OFFSET);
            rFile.write(cal.get(Calendar.SECOND));
            rFile.seek(RECORD_START_TIME_MINUTES_OFFSET);
            rFile.write(cal.get(Calendar.MINUTE));
            rFile.seek(RECORD_START_TIME_HOURS_OFFSET);
            rFile.write(cal.get(Calendar.HOUR_OF_DAY));
            rFile.seek(RECORD_START_TIME_DAY_OFFSET);
            rFile.write(cal.get(Calendar.DAY_OF_MONTH));
            rFile.seek(RECORD_START_TIME_MONTH_OFFSET);
            // Calendar.MONTH is zero-based, so the first month is stored as 0; readStartTime
            // passes the byte straight back to Calendar.MONTH.
            rFile.write(cal.get(Calendar.MONTH));
            rFile.seek(RECORD_START_TIME_YEAR_LOW_OFFSET);
            // The year is split into two bytes: for year 1234, 1234 & 0xff is 210 and 1234 / 256
            // is 4.
            rFile.write(cal.get(Calendar.YEAR) & 0xff);
            rFile.seek(RECORD_START_TIME_YEAR_HI_OFFSET);
            rFile.write(cal.get(Calendar.YEAR) / 256);
        } finally {
            rFile.close();
        }
    }

    /**
     * Writes hash, height, gender and weight in one open of the file. Every check, including those
     * on the entity's values, runs first, so a bad value leaves the file unchanged.
     */
    public static void writePatient(PatientsLocalEntity patient, byte[] patHash, File file) throws IOException {
        if (patient == null) {
            throw new NullPointerException("patient can not be null");
        }

        assertPatientHash(patHash);
        assertFileNotNull(file);
        assertPatientHeight(patient.getHeight());
        assertPatientWeight(patient.getWeight());
        assertPatientGender(patient.getGender());

        RandomAccessFile rFile = new RandomAccessFile(file, "rw");

        try {
            rFile.seek(PAT_HASH_OFFSET);
            rFile.write(patHash);
            rFile.seek(PAT_HEIGHT_OFFSET);
            // The value is truncated toward zero before its low 8 bits are written, so 175.9 is
            // stored as 175.
            rFile.write(convertFloatToInt(patient.getHeight()));
            rFile.seek(PAT_GENDER_OFFSET);
            rFile.write(patient.getGender());
            rFile.seek(PAT_WEIGHT_OFFSET);
            rFile.write(convertFloatToInt(patient.getWeight()));
        } finally {
            rFile.close();
        }
    }

    /**
     * A plain cast truncates toward zero: 70.8 gives 70 and -0.5 gives 0.
     */
    public static int convertFloatToInt(float num) {
        return (int) num;
    }

    /**
     * Reads bytes from offset one at a time, casting each to a char, until a zero byte or until
     * supposedStringLength characters have been taken; the terminator is not part of the result.
     */
    public static String readString(File file, long offset, int supposedStringLength) throws IOException {
        assertFileNotNull(file);

        RandomAccessFile rFile = new RandomAccessFile(file, "r");
        StringBuilder builder = new StringBuilder();
        int i = 0;

        try {
            rFile.seek(offset);
            // The length check comes after each read, so when the limit is reached one extra byte
            // is read but not appended.
            for (char c = (char) rFile.read(); c != '\0' && i < supposedStringLength; c = (char) rFile.read()) {
                builder.append(c);
                i++;
            }
        } finally {
            rFile.close();
        }

        return builder.toString();
    }

    public static String readDeviceClass(File file) throws IOException {
        return readString(file, DEVICE_NAME_OFFSET, 15);
    }

    public static String readDeviceNumber(File file) throws IOException {
        return readString(file, DEVICE_NUMBER_OFFSET, 10);
    }

    public static String readDoctorId(File file) throws IOException {
        return readString(file, DOC_ID_OFFSET, 44);
    }

    /**
     * Starts from a calendar set to the current moment and overwrites second, minute, hour, day,
     * month and year from the header. The millisecond field keeps the current time's value until
     * it is cleared below.
     */
    public static Date readStartTime(File file) throws IOException {
        assertFileNotNull(file);

        RandomAccessFile rFile = new RandomAccessFile(file, "r");
        Calendar cal = new GregorianCalendar();

        try {
            rFile.seek(RECORD_START_TIME_SECONDS_OFFSET);
            cal.set(Calendar.SECOND, rFile.read());
            rFile.seek(RECORD_START_TIME_MINUTES_OFFSET);
            cal.set(Calendar.MINUTE, rFile.read());
            rFile.seek(RECORD_START_TIME_HOURS_OFFSET);
            cal.set(Calendar.HOUR_OF_DAY, rFile.read());
            rFile.seek(RECORD_START_TIME_DAY_OFFSET);
            cal.set(Calendar.DAY_OF_MONTH, rFile.read());
            rFile.seek(RECORD_START_TIME_MONTH_OFFSET);
            cal.set(Calendar.MONTH, rFile.read());
            rFile.seek(RECORD_START_TIME_YEAR_LOW_OFFSET);
            int low = rFile.read();
            rFile.seek(RECORD_START_TIME_YEAR_HI_OFFSET);
            int hi = rFile.read();
            // Rebuilds the year from its two bytes: hi 4 and low 210 give 4 * 256 | 210 = 1234.
            int year = hi * 256 | low;
            cal.set(Calendar.YEAR, year);
        } finally {
            rFile.close();
        }

        // Integer division followed by multiplication drops the milliseconds: 12345 becomes 12000.
        long time = cal.getTime().getTime() / 1000 * 1000; // clear ms
        cal.setTime(new Date(time));
        return cal.getTime();
    }

    /**
     *  Returns patient data hash from E24 file
     * @param file E24 file
     * @return hash of patient data
     */
    public static byte[] readPatientHash(File file) throws IOException {
        assertFileNotNull(file);

        RandomAccessFile rFile = new RandomAccessFile(file, "r");
        byte[] hash = new byte[PATIENT_HASH_ARRAY_LENGTH];

        try {
            rFile.seek(PAT_HASH_OFFSET);
            // A single read may fill fewer than 20 bytes near the end of the file; any unfilled
            // bytes stay zero.
            rFile.read(hash);
        } finally {
            rFile.close();
        }

        return hash;
    }

    public static String readPatientId(File file) throws IOException {
        return readString(file, PAT_ID_OFFSET, 44);
    }

    /**
     * Returns the raw byte 0 to 255, or -1 if the file ends before PAT_GENDER_OFFSET. The value is
     * not checked against the gender constants.
     */
    public static int readPatientGender(File file) throws IOException {
        int gender;
        RandomAccessFile rFile = new RandomAccessFile(file, "r");

        try {
            rFile.seek(PAT_GENDER_OFFSET);
            gender = rFile.read();
        } finally {
            rFile.close();
        }

        return gender;
    }
}
