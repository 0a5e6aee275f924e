package com.torvebex.ecgformats;

import com.torvebex.device.communication.bean.EcgParameters;
import com.torvebex.ecgformats.model.IxratecFiles;
import com.torvebex.ecgformats.model.DeviceInfo;
import com.torvebex.ecgformats.model.PrimaryRecordInfo;
import com.torvebex.osc.model.BlockSkip;
import com.torvebex.osc.model.RecordingConfig;
import com.ixratec.android.entities.RecordInfoEntity;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * An implementation is first set up by one of the two init overloads. It reads or writes the
 * session files returned there, and close releases it.
 */
public interface IxratecReaderWriter {

	/**
	 * Initializes the reader to read data from the file.
	 * @param recordFiles
	 * @throws IOException
	 */
	public IxratecFiles init(IxratecFiles recordFiles) throws IOException;
	
	/**
	 * Initializes the reader to write to a directory; the file prefix is derived from the device and begin time (see <code>IxratecIDCalculator</code>).
	 * @param recordsFolder
	 * @param deviceInfo
	 * @param beginTime study start time
	 * @param doctorId
	 * @param recordConfig
	 * @param ecgParams
	 * @throws IOException
	 */
	public IxratecFiles init(File recordsFolder, DeviceInfo deviceInfo, Date beginTime, String doctorId, RecordingConfig recordConfig, EcgParameters ecgParams) throws IOException;	

	/**
	 * Whether the reader is initialized.
	 */
	public boolean isInit();
	
	/**
	 * Reads the primary record information from the file.
	 * @throws IOException
	 */
	public PrimaryRecordInfo readPrimaryRecordInfo() throws IOException;

	/**
	 * Writes the primary record information to the file. 
	 * @param recordInfo
	 * @throws IOException
	 */
	public void writePrimaryRecordInfo(PrimaryRecordInfo recordInfo) throws IOException;

	/**
	 * Reads the device information.
	 * @throws IOException
	 */
	public DeviceInfo readDeviceInfo() throws IOException;

	/**
	 * Writes the device information to the file.
	 * @param deviceInfo
	 * @throws IOException
	 */
	public void writeDeviceInfo(DeviceInfo deviceInfo) throws IOException;
	
	/**
	 * Writes the record information entity.
	 * @param recordInfoEntity
	 * @throws IOException
	 */
	public void writeRecordInfo(RecordInfoEntity recordInfoEntity) throws IOException;

	/**
	 * Returns the record information entity.
	 * @throws IOException 
	 */
	public RecordInfoEntity getRecordInfo() throws IOException;

	/**
	 * Appends ECG.
	 * @param ecg blocks of ECG.
	 * @param ecgLength
	 * @throws IOException
	 */
	public void appendEcg(int[][] ecg, int ecgLength) throws IOException;
	
	/**
	 * Appends vectorized ECG, i.e. it is to be split into channels.
	 * @param ecgVector
	 * @throws IOException
	 */
	public void appendEcgVector(int[] ecgVector) throws IOException;
	
	/**
	 * Reads the ECG.
	 * 
	 * @param ecg where to write the block of ECG.
	 * @param ecgLength how many rows to read.
	 * @throws IOException
	 */
	public int readEcg(int[][] ecg, int ecgLength) throws IOException;
	
	/**
	 * Closes the streams and releases resources.
	 * @param blocksSkipped information about unrecorded blocks
	 * @throws IOException
	 */
	public void close(List<BlockSkip> blocksSkipped) throws IOException;

}
