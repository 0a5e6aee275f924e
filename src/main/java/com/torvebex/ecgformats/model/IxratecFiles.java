/*
 * A mutable holder that gathers what belongs to one record: the record-info and patient entities,
 * a general list of files, separate references to individual files, naming strings and a record
 * type. Every method is a plain getter or setter, so nothing here checks the fields or links them.
 * The list and the single-file fields are therefore kept in step only by whoever fills them in.
 */
package com.torvebex.ecgformats.model;

import com.torvebex.ecgformats.RecordType;
import com.ixratec.android.entities.PatientsLocalEntity;
import com.ixratec.android.entities.RecordInfoEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IxratecFiles {
	/**
	 * recordInfo and recordInfoFile are independent fields, and no method here derives one from
	 * the other or checks that they match.
	 */
	private RecordInfoEntity recordInfo;
	private PatientsLocalEntity patient;
	/**
	 * Starts as an empty list, so getFiles returns non-null until setFiles is handed null;
	 * setFiles stores the caller's list instance rather than a copy.
	 */
	private List<File> files = new ArrayList<File>();;
	private File audioFile;
	private File rawAudioFile;
	private File signalFile;
	private File spirometerFile;
	private File recordInfoFile;
	private File questionnaireFile;
	private File studyInfoFile;
	private File attachmentsFile;
	private String prefix;
	private String sessionId;
	private String directoryPath;
	/**
	 * Stays null until setType is called, since nothing here assigns a default.
	 */
	private RecordType type;

	public File getRecordInfoFile() {
		return recordInfoFile;
	}

	public void setRecordInfoFile(File recordInfoFile) {
		this.recordInfoFile = recordInfoFile;
	}

	public File getAudioFile() {
		return audioFile;
	}

	public void setAudioFile(File audioFile) {
		this.audioFile = audioFile;
	}

	public File getRawAudioFile() {
		return rawAudioFile;
	}

	public void setRawAudioFile(File rawAudioFile) {
		this.rawAudioFile = rawAudioFile;
	}

	public File getSignalFile() {
		return signalFile;
	}

	public void setSignalFile(File signalFile) {
		this.signalFile = signalFile;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getDirectoryPath() {
		return directoryPath;
	}

	public void setDirectoryPath(String directoryPath) {
		this.directoryPath = directoryPath;
	}

	public PatientsLocalEntity getPatient() {
		return patient;
	}

	public void setPatient(PatientsLocalEntity patient) {
		this.patient = patient;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Returns the held list itself, so adding to or removing from the result changes this holder's
	 * contents directly.
	 */
	public List<File> getFiles() {
		return files;
	}

	/**
	 * Replaces the whole list reference; any earlier reference obtained from getFiles no longer
	 * reflects this holder afterward.
	 */
	public void setFiles(List<File> files) {
		this.files = files;
	}

	public RecordInfoEntity getRecordInfo() {
		return recordInfo;
	}

	public void setRecordInfo(RecordInfoEntity recordInfo) {
		this.recordInfo = recordInfo;
	}

	public RecordType getType() {
		return type;
	}

	public void setType(RecordType type) {
		this.type = type;
	}

	public File getSpirometerFile() {
		return spirometerFile;
	}

	public void setSpirometerFile(File spirometerFile) {
		this.spirometerFile = spirometerFile;
	}

	public File getQuestionnaireFile() {
		return questionnaireFile;
	}

	public void setQuestionnaireFile(File questionnaireFile) {
		this.questionnaireFile = questionnaireFile;
	}

	public File getAttachmentsFile() {
		return attachmentsFile;
	}

	public void setAttachmentsFile(File attachmentsFile) {
		this.attachmentsFile = attachmentsFile;
	}

	public File getStudyInfoFile() {
		return studyInfoFile;
	}

	public void setStudyInfoFile(File studyInfoFile) {
		this.studyInfoFile = studyInfoFile;
	}


}
