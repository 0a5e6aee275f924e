package com.ixratec.utils;

import com.ixratec.android.exceptions.S3ManagerException;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class - just a collection of static methods,
 * that calculates Patient, Doctor, Device and Record IDs
 */
public class IxratecIDCalculator {
	/**
	 * Format shared by both calculateRecordFilePrefix overloads, e.g. 2020_01_31_13_05_09.
	 */
	public static final String DATE_FORMAT = "yyyy_MM_dd_HH_mm_ss";
	/**
	 * SimpleDateFormat is not thread-safe; callers of the two-argument
	 * calculateRecordFilePrefix share this instance under its lock.
	 */
	public static final SimpleDateFormat recordDateFormat = new SimpleDateFormat(DATE_FORMAT);
	private static final int DATE_LENGTH = 8;
	private static final int RANDOM_SIZE = 4;
	// SHA1 related constants
	public static final int SHA1_BYTE_ARRAY_LENGTH = 20;
	public static final int SHA1_HEX_STRING_LENGTH = 40;
	
	
	private IxratecIDCalculator() {
		// hide constructor
	}
	
	/**
	 * Calculates Ixratec RecordId
	 * RecordId = "Rec" + SHA1(deviceClass + deviceNum + "Record start date")
	 * "Record start date" is calculated from recordStartDate, it is 8 bytes long
	 * 
	 * @param deviceClass - Device class
	 * @param deviceNum - Device Number
	 * @param recordStartDate - recordStartDate object that holds the date of record start
	 * @return String - Record id in form "RecXXXXXXX...X" At all 40+3 = 43 chars long
	 */
	public static String calculateRecordId(final String deviceClass, final String deviceNum, final Date recordStartDate) {
		// getBytes uses the platform default charset, so non-ASCII class or number values can hash
		// differently across platforms.
		final byte[] strings = (deviceClass + deviceNum).getBytes();
		final byte[] initValue = new byte[strings.length + DATE_LENGTH];
		// Epoch milliseconds as 8 bytes, reversed to little-endian, e.g. 1 becomes 01 00 00 00 00
		// 00 00 00.
		final byte[] dateValue = ByteBuffer.allocate(DATE_LENGTH).putLong(recordStartDate.getTime()).array();
		// reverse to little-endian byte order
		IxratecIDCalculator.reverse(dateValue);
		
		// join device class/number and start date bytes
		System.arraycopy(strings, 0, initValue, 0, strings.length);
		System.arraycopy(dateValue, 0, initValue, strings.length, dateValue.length);
		
		// If hashing throws, only the prefix is returned, which fails isIdValid because its length
		// is 3, not 43.
		String recId = IDValidator.RECORD_ID_PREFIX;
		try {
			recId += HashUtils.getByteSha1(initValue);
		} catch (S3ManagerException e) {
			e.printStackTrace();
		}
		return recId;
	}

	/**
	 * Calculates Ixratec record files name prefix
	 * Format: {RecordId}.{YYYY}_{MM}_{DD}_{hh}_{mm}_{ss}
	 * @param recordId - Ixratec Record Id
	 * @param recordStartDate - recordStartDate object that holds the date of record start
	 * @param tz The timezone used to format the date
	 * @return String - record files name prefix
	 */
	public static String calculateRecordFilePrefix(final String recordId, final Date recordStartDate, final TimeZone tz) {
		// A new formatter per call lets each caller choose the time zone without touching the
		// shared recordDateFormat.
		SimpleDateFormat fmt = new SimpleDateFormat(DATE_FORMAT);
		fmt.setTimeZone(tz);
		return recordId + "." + fmt.format(recordStartDate);
	}

	/**
	 * Calculates Ixratec record files name prefix
	 * Format: {RecordId}.{YYYY}_{MM}_{DD}_{hh}_{mm}_{ss}
	 * @param recordId - Ixratec Record Id
	 * @param recordStartDate - recordStartDate object that holds the date of record start
	 * @return String - record files name prefix
	 */
	public static String calculateRecordFilePrefix(final String recordId, final Date recordStartDate) {
		// Formats in the JVM default time zone, so the same instant gives different prefixes on
		// differently configured hosts.
		synchronized (recordDateFormat) {
			return recordId + "." + recordDateFormat.format(recordStartDate);
		}
	}
	
	/**
	 * Calculates Ixratec DeviceId
	 * 
	 * @param deviceClass - Device class
	 * @param deviceNum - Device Number
	 * @return String - Device id in form "DevXXXXXXX...X" At all 40+3 = 43 chars long
	 */
	public static String calculateDeviceId(final String deviceClass, final String deviceNum) {
		String deviceId = IDValidator.DEVICE_ID_PREFIX;
		try {
			// Hashes the concatenated string directly, with no date bytes, so the same class and
			// number always give the same id.
			deviceId += HashUtils.getStringSha1(deviceClass + deviceNum);
		} catch (S3ManagerException e) {
			e.printStackTrace();
		}
		return deviceId;
	}
	
	
	/**
	 * Calculates Ixratec PatientId
	 * Patient Id calculated as "Pat" + SHA1(byte array) in which byte array is the 
	 * concatenation of:
	 * nameForHash - string with name to calculate hash
	 * birthDate - date of patient's birthdate, it is 8 bytes long in SHA1
	 * randomValue - random value to ensure the unique user in case of there is hash collision. It is 4 bytes long in SHA1 array
	 * 
	 * @param nameForHash
	 * @param birthDate
	 * @param randomValue
	 * @return String - Patient id in form "PatXXXXXXX...X" At all 40+3 = 43 chars long
	 */
	public static String calculatePatientId(final String nameForHash, final Date birthDate, final int randomValue) {
		// Hash input is name bytes, then 8 little-endian date bytes, then 4 little-endian random
		// bytes; changing order or endianness changes every id.
		final byte[] strings = nameForHash.getBytes();
		final byte[] dateValue = ByteBuffer.allocate(DATE_LENGTH).putLong(birthDate.getTime()).array();
		// reverse to little-endian byte order
		IxratecIDCalculator.reverse(dateValue);
		// For randomValue 1 the four bytes become 01 00 00 00 after reversal.
		final byte[] randomValueBytes = ByteBuffer.allocate(RANDOM_SIZE).putInt(randomValue).array();
		// reverse to little-endian byte order
		IxratecIDCalculator.reverse(randomValueBytes);
		
		final byte[] initValue = new byte[strings.length + dateValue.length + randomValueBytes.length];
		int pos = 0;
		System.arraycopy(strings, 0, initValue, pos, strings.length);
		pos += strings.length;
		
		System.arraycopy(dateValue, 0, initValue, pos, dateValue.length);
		pos += dateValue.length;
		
		System.arraycopy(randomValueBytes, 0, initValue, pos, randomValueBytes.length);

		String patId = IDValidator.PATIENT_ID_PREFIX;
		try {
			patId += HashUtils.getByteSha1(initValue);
		} catch (S3ManagerException e) {
			e.printStackTrace();
		}

		return patId;
	}
	
	/**
	 * Calculates Ixratec DoctorId
	 * Doctor Id calculated as "Doc" + SHA1(byte array) in which byte array is the 
	 * concatenation of:
	 * nameForHash - string with name to calculate hash
	 * randomValue - random value to ensure the unique user in case of there is hash collision. It is 4 bytes long in SHA1 array
	 * 
	 * @param nameForHash
	 * @param randomValue
	 * @return String - Doctor Id in form "DocXXXXXXX...X" At all 40+3 = 43 chars long
	 */
	public static String calculateDoctorId(final String nameForHash, final int randomValue) {
		final byte[] strings = nameForHash.getBytes();
		// Hash input is the name bytes followed by the 4 little-endian bytes of randomValue.
		final byte[] randomValueBytes = ByteBuffer.allocate(RANDOM_SIZE).putInt(randomValue).array();
		// reverse to little-endian byte order
		IxratecIDCalculator.reverse(randomValueBytes);

		final byte[] initValue = new byte[strings.length + randomValueBytes.length];

		// join name and random value byte arrays
		System.arraycopy(strings, 0, initValue, 0, strings.length);
		System.arraycopy(randomValueBytes, 0, initValue, strings.length, randomValueBytes.length);

		String docId = IDValidator.DOCTOR_ID_PREFIX;
		try {
			docId += HashUtils.getByteSha1(initValue);
		} catch (S3ManagerException e) {
			e.printStackTrace();
		}

		return docId;
	}
	
	// reverses byte array inplace:
	public static void reverse(byte[] a) {
		
		if (a == null)      // Check for null
		    return;

		// Swaps ends toward the middle; arrays of length 0 or 1 are left unchanged.
		int i = 0, j = a.length - 1;
		byte tmp;
		while (j > i) {
		    tmp = a[j];
		    a[j] = a[i];
		    a[i] = tmp;
		    j--; i++;
		}
	}
	
	/**
	 * Converts a SHA1 byte array to hex string
	 * @param bytes SHA1 - always 20 length
	 * @return string representation 
	 */
	public static String bytesToSha1Hex(final byte[] bytes) {
		if (null == bytes) {
			throw new NullPointerException("bytes can not be null");
		}
		// Rejects anything but exactly 20 bytes, so output always holds 40 hex characters.
		if(SHA1_BYTE_ARRAY_LENGTH != bytes.length) {
			throw new IllegalArgumentException("bytes must have only "+ SHA1_BYTE_ARRAY_LENGTH +" in length");
		}
		
		return HashUtils.getHex(bytes);
	}
	
	/**
	 * Converts a string to SHA1 byte array
	 * @param string A string of 40 length
	 * @return A byte array that calculated from string
	 */
	public static byte[] sha1StringToByteArray(final String string) {
		if (null == string) {
			throw new NullPointerException("string can not be null");
		}
		// Only the length is checked here; character content is left to
		// HashUtils.hexStringToByteArray.
		if(SHA1_HEX_STRING_LENGTH != string.length()) {
			throw new IllegalArgumentException("string must have "+ SHA1_HEX_STRING_LENGTH +" length");
		}
		return HashUtils.hexStringToByteArray(string);
	}
	
	/**
	 * Get a patient id from byte array
	 * @param bytes
	 * @return patId Patient id
	 */
	public static String getPatientIdFromBytes(final byte[] bytes) {
		return IDValidator.PATIENT_ID_PREFIX + IxratecIDCalculator.bytesToSha1Hex(bytes);
	}
	
	/**
	 * Get byte array from patient id
	 * @param patId 
	 * @return Byte array
	 */
	public static byte[] getBytesFromPatientId(final String patId) {
		if (!IDValidator.isPatientIdValid(patId)) {
			throw new IllegalArgumentException("patId is not valid");
		}
		// Strips the 3-letter prefix, leaving the 40-character hash.
		return IxratecIDCalculator.sha1StringToByteArray(patId.substring(IDValidator.ID_PREFIX_LENGTH));
	}
	
	    /**
     * Extract the id prefix from file name
     *
     * @param fileName file name to extract prefix from
     * @return prefix, or null if it is not a valid id
     */
    public static String getPrefixFromFileName(final String fileName) {
        // Throws StringIndexOutOfBoundsException for names shorter than 43 characters and
        // NullPointerException for null.
        String prefix = fileName.substring(0, IDValidator.ID_LENGTH);
        prefix = IDValidator.isIdValid(prefix) ? prefix : null;
        return prefix;
    }
}
