/*
 * Plain holder for the decoded record info: it parses nothing and checks nothing, and each field
 * reads 0, or null for beeTime and leadsIdentification, until its setter runs.
 */
package com.torvebex.device.communication.bean;

/**
 * The primary record info of the device (53 bytes, little-endian): int32 blocksQuantity, int32
 * firstBlockNumber, the BeeTime of the record start, int32 duration, samplingRate and unitsPerMv,
 * int16 acFilterSettings and ecgDataBlockSize, char numberOfLeads, char[16] leadsIdentification.
 * Blocks firstBlockNumber to blocksQuantity - 1 can be read.
 */
public class RecordStatus implements CommandResult {
	/**
	 * Together with firstBlockNumber it bounds the readable blocks; for example firstBlockNumber 3
	 * and blocksQuantity 10 give blocks 3 to 9, seven blocks in all.
	 */
	private int blocksQuantity;
	private int firstBlockNumber;
	private BeeTime beeTime;
	private int duration;
	private int samplingRate;
	private int unitsPerMv;
	/**
	 * The int16 wire values of this field and ecgDataBlockSize are kept widened to int.
	 */
	private int acFilterSettings;
	private int ecgDataBlockSize;
	/**
	 * The single char count of leads on the wire, kept as an int.
	 */
	private int numberOfLeads;
	/**
	 * Text of the char[16] leads identification; how those chars become a String is left to
	 * whoever calls the setter.
	 */
	private String leadsIdentification;

	public int getBlocksQuantity() {
		return blocksQuantity;
	}

	public void setBlocksQuantity(int blocksQuantity) {
		this.blocksQuantity = blocksQuantity;
	}

	public int getFirstBlockNumber() {
		return firstBlockNumber;
	}

	public void setFirstBlockNumber(int firstBlockNumber) {
		this.firstBlockNumber = firstBlockNumber;
	}

	public BeeTime getBeeTime() {
		return beeTime;
	}

	public void setBeeTime(BeeTime beeTime) {
		this.beeTime = beeTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getSamplingRate() {
		return samplingRate;
	}

	public void setSamplingRate(int samplingRate) {
		this.samplingRate = samplingRate;
	}

	public void setUnitsPerMv(int unitsPerMv) {
		this.unitsPerMv = unitsPerMv;
	}

	public void setAcFilterSettings(int acFilterSettings) {
		this.acFilterSettings = acFilterSettings;
	}

	public int getEcgDataBlockSize() {
		return ecgDataBlockSize;
	}

	public void setEcgDataBlockSize(int ecgDataBlockSize) {
		this.ecgDataBlockSize = ecgDataBlockSize;
	}

	public int getNumberOfLeads() {
		return numberOfLeads;
	}

	public void setNumberOfLeads(int numberOfLeads) {
		this.numberOfLeads = numberOfLeads;
	}

	public String getLeadsIdentification() {
		return leadsIdentification;
	}

	public void setLeadsIdentification(String leadsIdentification) {
		this.leadsIdentification = leadsIdentification;
	}
}
