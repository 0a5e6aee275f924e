/*
 * Checks that record, doctor, patient and device ids are a three-letter type prefix plus the
 * upper-case hex SHA-1 of their inputs, with numbers hashed as little-endian bytes. It also checks
 * that each validator accepts only its own type and rejects lower-case, short, unknown-prefix or
 * null ids. The local sha1 helper rebuilds each expected hash on its own, so the test does not
 * depend on the calculator's hashing code. The last test checks the hex and byte conversions in
 * both directions.
 */
package com.ixratec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Date;

import org.junit.Test;

/**
 * Id making (prefix + upper-case SHA-1 of the documented byte layout) and id checking.
 */
public class IxratecIDCalculatorTest {

	/**
	 * Feeding the parts one after another into one digest hashes their concatenation. %02X gives
	 * two upper-case digits per byte, so a 20-byte digest becomes 40 characters.
	 */
	private static String sha1(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		for (byte[] p : parts) {
			md.update(p);
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	@Test
	public void idsHashTheDocumentedBytesAndPassTheirChecks() throws Exception {
		// record: class + number + start time in ms as 8 little-endian bytes
		String recId = IxratecIDCalculator.calculateRecordId("BeeECG", "42", new Date(0x0102030405L));
		// 0x0102030405 ms as a little-endian long is 05 04 03 02 01 followed by three zero high
		// bytes.
		assertEquals("Rec" + sha1("BeeECG42".getBytes(), new byte[] {5, 4, 3, 2, 1, 0, 0, 0}), recId);
		assertTrue(IDValidator.isRecordIdValid(recId));

		// doctor: name + random value as 4 little-endian bytes
		String docId = IxratecIDCalculator.calculateDoctorId("doc@example.com", 0x0A0B);
		// The int 0x0A0B in little-endian order is 0B 0A 00 00.
		assertEquals("Doc" + sha1("doc@example.com".getBytes(), new byte[] {0x0B, 0x0A, 0, 0}), docId);
		assertTrue(IDValidator.isDoctorIdValid(docId));
		assertFalse(IDValidator.isPatientIdValid(docId));

		// patient: name + birth date (8 LE bytes) + random value (4 LE bytes)
		String patId = IxratecIDCalculator.calculatePatientId("Jane", new Date(1L), 2);
		assertEquals("Pat" + sha1("Jane".getBytes(), new byte[] {1, 0, 0, 0, 0, 0, 0, 0}, new byte[] {2, 0, 0, 0}), patId);
		assertTrue(IDValidator.isPatientIdValid(patId));

		// device: the same class and number always give the same id
		String devId = IxratecIDCalculator.calculateDeviceId("BeeECG", "42");
		assertEquals("Dev" + sha1("BeeECG42".getBytes()), devId);
		assertTrue(IDValidator.isDeviceIdValid(devId));
		assertFalse(IDValidator.isUserIdValid(devId));
	}

	@Test
	public void userIdsNeedUpperCaseHexAndFullLength() {
		String docId = IxratecIDCalculator.calculateDoctorId("doc@example.com", 7);
		assertFalse(IDValidator.isDoctorIdValid("Doc" + docId.substring(3).toLowerCase()));
		// A full id is 3 prefix characters plus 40 hex digits, 43 in all, so cutting it to 42
		// drops the last digit.
		assertFalse(IDValidator.isDoctorIdValid(docId.substring(0, 42)));
		assertFalse(IDValidator.isIdValid("Xyz" + docId.substring(3)));
		assertFalse(IDValidator.isIdValid(null));
		assertFalse(IDValidator.isIdValid("Do"));
	}

	@Test
	public void sha1HexAndBytesConvertBothWays() {
		byte[] bytes = new byte[20];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i * 13 - 100);
		}
		String hex = IxratecIDCalculator.bytesToSha1Hex(bytes);
		// Each byte is i * 13 - 100, so i = 0 gives -100 = 0x9C and i = 1 gives -87 = 0xA9, which
		// are the first hex pairs.
		assertEquals("9CA9B6C3D0DDEAF704111E2B3845525F6C798693", hex);
		byte[] back = IxratecIDCalculator.sha1StringToByteArray(hex);
		for (int i = 0; i < bytes.length; i++) {
			assertEquals(bytes[i], back[i]);
		}
	}
}
