/*
 * Defines the abstract ECG reader. Subclasses supply start and stop, sample reads and packet
 * timing, while the base keeps an optional dump stream and a channel count. Two static factories
 * return BeeEcgReader and BeeEcgHolterReader instances.
 */
package com.torvebex.osc;

import com.torvebex.device.communication.CommunicationProcessor;
import com.torvebex.exception.MonitoringNotStartedException;

import java.io.IOException;
import java.io.OutputStream;

/**
* Generic interface for ECG reader.
*/
public abstract class ECGReader {

	protected OutputStream dumpOut;
	protected int channelsNum = 3;

	public abstract void start(ECGCallback ecgCallback);
	public abstract void stop(ECGCallback ecgCallback);
	public void setElectrodesPosition(int electrodePosition, ECGCallback callback) {
		// Nothing to set on the device-less readers; the caller starts the reader from here.
		callback.done(true);
	}
	public int getElectrodesPosition() {
		return 1;
	}
	public abstract boolean isStarted();
	public abstract int available();
	/**
	 * Reads into every row from index 0 up to the length of data[0], so an array with no rows
	 * fails.
	 */
	public int read(int[][] data) {
		return read(data, 0, data[0].length);
	}
	public abstract int read(int[][] data, int offset, int len);
	public abstract long lastPacketReceived();

	public void setDumpOut(OutputStream out) {
		dumpOut = out;
	}
	/**
	 * dumpOut is not cleared, so a second call closes the same stream again.
	 */
	public void closeDumpOut() throws IOException {
		if (dumpOut != null) {
			dumpOut.close();
		}
	}

	/**
	 * Throws MonitoringNotStartedException until the subclass reports started; the count defaults
	 * to 3.
	 */
	public int getChannelsNum() throws MonitoringNotStartedException {
		assertMonitorStarted();
		return channelsNum;
	}

	private void assertMonitorStarted() throws MonitoringNotStartedException {
		if (!isStarted()) {
			throw new MonitoringNotStartedException();
		}
	}
	public abstract boolean readVector(int[] ecgVector);

	/**
	 * Both factories return concrete Ixratec readers behind the abstract types.
	 */
	public static ECGReader createInstance(CommunicationProcessor processor) {
		return new BeeEcgReader(processor);
	}
	public static ECGHolterReader createHolterReaderInstance(CommunicationProcessor processor, Progress progress) {
		return new BeeEcgHolterReader(processor, progress);
	}
}
