/*
 * Mutable recording settings: a recording type, a sound-echo flag, an electrode position code, a
 * duration and a lead selection, each with a plain getter and setter and no validation.
 */
package com.torvebex.osc.model;

public class RecordingConfig {

	private RecordingType recordingType;
	/**
	 * These int constants are not referenced inside the class, and electrodesPosition accepts any
	 * int.
	 */
	public static final int MasonLikar=1;
	public static final int EASI=2;
	public static final int Leads12=5;
	private boolean soundEcho;
	private int electrodesPosition; 
	/**
	 * duration starts at 0 explicitly; recordingType and leadSelection start as null, and
	 * soundEcho starts as false.
	 */
	private int duration=0;
	private String leadSelection;
	
	public RecordingType getRecordingType() {
		return recordingType;
	}
	public void setRecordingType(RecordingType recordingType) {
		this.recordingType = recordingType;
	}
	public boolean isSoundEcho() {
		return soundEcho;
	}
	public void setSoundEcho(boolean soundEcho) {
		this.soundEcho = soundEcho;
	}
	public int getElectrodesPosition() {
		return electrodesPosition;
	}
	public void setElectrodesPosition(int electrodesPosition) {
		this.electrodesPosition = electrodesPosition;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getLeadSelection() {
		return leadSelection;
	}
	public void setLeadSelection(String leadSelection) {
		this.leadSelection = leadSelection;
	}
	/**
	 * The three kinds of content a recording can hold.
	 */
	public enum RecordingType {
		ECG, ECG_AND_SOUND, SOUND
	}
	
}
