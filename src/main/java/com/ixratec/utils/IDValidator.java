package com.ixratec.utils;

/**
 * IDValidator class
 * This class validates IDs and prefixes of all Ixratec entities
 * We have 4 types of IDs:
 * - RecordID - holds id of record
 * - DeviceID - holds id of device
 * - DoctorID - holds id of doctor
 * - PatientID - holds id of patient
 * All IDs have 3 letter prefix - "Rec", "Dev", "Doc" and "Pat" respectively.
 * Last part of any ID - SHA1 hash of some unique user data.
 * And so ID has only 3 letter length of prefix + 20 bytes of hash and so all IDs are of the same length.
 * SHA1 of 20 bytes give 40 symbols string, each pair of these symbols represents one byte,
 * each symbol is one of 16 symbols with codes 0x30-0x39 and 0x41-0x46 (Digits and A-F).
 */
public final class IDValidator {
	public static final String DOCTOR_ID_PREFIX = "Doc";
	public static final String PATIENT_ID_PREFIX = "Pat";
	public static final String DEVICE_ID_PREFIX = "Dev";
	public static final String RECORD_ID_PREFIX = "Rec";
	/**
	 * Both lengths follow from a 3-character prefix plus 40 hex characters: 3 + 40 = 43.
	 */
	public static final int ID_PREFIX_LENGTH = 3;
	public static final int ID_LENGTH = 43;
	
	private IDValidator() {
	}

	/**
	 * Checks that string identifier is valid (with any correct prefix)
	 * Check for all commons features that every ID must have.
	 * 
	 * @param id - string with ID (size, prefix and content)
	 * 
	 * @return true if id is valid, false else
	 */
	public static boolean isIdValid(final String id) {
		boolean res = false;
		if(StringUtils.isBlank(id) || id.length() < ID_PREFIX_LENGTH) {
			return res;
		}

		// check remaining parts of id; upper-case hash is required only for Doctor and Patient ids
		String hash = id.substring(ID_PREFIX_LENGTH);
		// && binds tighter than ||: upper-case applies only to Doc and Pat ids, while Dev and Rec
		// ids need only the prefix and length 43.
		res = (id.length() == ID_LENGTH) && 
			  (StringUtils.isUpperCase(hash) &&
			       (id.startsWith(DOCTOR_ID_PREFIX) || 
			        id.startsWith(PATIENT_ID_PREFIX)) || 
			   id.startsWith(DEVICE_ID_PREFIX) ||
			   id.startsWith(RECORD_ID_PREFIX));

		return res;
	}
	
	/**
	 * Checks that string with User Identifier is valid:
	 * (with any correct prefix - DocXXXXXXXX or PatXXXXXXXXX)
	 * 
	 * @param userId - string with user ID
	 * 
	 * @return true if Doctor or Patient ID is valid. false else
	 */

	public static boolean isUserIdValid(final String userId) {
		// Repeats the prefix test so Dev and Rec ids, which also pass isIdValid, are rejected.
		return isIdValid(userId) && 
			       (userId.startsWith(DOCTOR_ID_PREFIX) || 
			        userId.startsWith(PATIENT_ID_PREFIX));
	}
	
	/**
	 * Checks that string with Doctor Identifier is valid - DocXXXXXXXX
	 * 
	 * @param docId - string with Doctor ID
	 * 
	 * @return true if Doctor ID is valid. false else
	 */
	public static boolean isDoctorIdValid(final String docId) {
		return isUserIdValid(docId) && 
			       docId.startsWith(DOCTOR_ID_PREFIX);
	}

	/**
	 * Checks that string with Patient Identifier is valid - PatXXXXXXXX
	 * 
	 * @param patId - string with Patient ID
	 * 
	 * @return true if Patient ID is valid. false else
	 */
	public static boolean isPatientIdValid(final String patId) {
		return isUserIdValid(patId) && 
			       patId.startsWith(PATIENT_ID_PREFIX);
	}

	/**
	 * Checks that string with Device Identifier is valid - DevXXXXXXXX
	 * 
	 * @param devId - string with Device ID
	 * 
	 * @return true if Device ID is valid. false else
	 */
	public static boolean isDeviceIdValid(final String devId) {
		return isIdValid(devId) && 
			       devId.startsWith(DEVICE_ID_PREFIX);
	}

	
	/**
	 * Checks that string with Record Identifier is valid - RecXXXXXXXX
	 * 
	 * @param recId - string with Record ID
	 * 
	 * @return true if Record ID is valid. false else
	 */
	public static boolean isRecordIdValid(final String recId) {
		return isIdValid(recId) && 
			       recId.startsWith(RECORD_ID_PREFIX);
	}
	
}
