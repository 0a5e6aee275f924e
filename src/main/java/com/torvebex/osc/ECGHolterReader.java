package com.torvebex.osc;

import com.torvebex.device.communication.CommunicationProcessor;
import com.torvebex.osc.model.BeeFileRequest;

/**
 * Holter Ixratec ECG reader.
 */
public abstract class ECGHolterReader extends BeeEcgReader {

	protected BeeFileRequest request;

	/**
	 * Set by subclasses; these flags are only read here.
	 */
	protected boolean done;
	protected boolean paused;

	ECGHolterReader(CommunicationProcessor processor) {
		super(processor);
	}

	/**
	 * @return true in case that Holter ECG record is paused.
	 */
	public boolean isPaused() {
		return paused;
	}


	/**
	 * @return Return if reading of the record is done.
	 */
	public boolean isDone() {
		return done;
	}

	public abstract String getRecordHash();
	public abstract Progress getProgress();

	/**
	 * Set BeeFileRequest object.
	 * @param request BeeFileRequest which contains information about the file.
	 */
	public void setBeeRequest(BeeFileRequest request) {
		this.request = request;
	}

	public abstract void setProcessor(CommunicationProcessor processor);

	/**
	 * Public, while resume is protected, so subclasses decide when resuming is exposed.
	 */
	public abstract void pause(ECGCallback ecgCallback);

	protected abstract void resume(ECGCallback ecgCallback);
}
