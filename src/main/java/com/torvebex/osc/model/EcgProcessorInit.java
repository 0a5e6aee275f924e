/*
 * Bundles a reader/writer, an analyzer, a recording id and a signal file into one immutable value
 * so they travel together. Every field is final and assigned once in the constructor, with no null
 * checks.
 */
package com.torvebex.osc.model;

import com.torvebex.ecgformats.IxratecReaderWriter;
import com.torvebex.nativecode.ECGAnalyze;

import java.io.File;

public class EcgProcessorInit {

	private final IxratecReaderWriter reader;
	private final ECGAnalyze ecgAnalyze;
	private final String recId;
	private final File signalFile;

	
	public EcgProcessorInit(IxratecReaderWriter reader, ECGAnalyze ecgAnalyze, String recId, File signalFile) {
		super();
		this.reader = reader;
		this.ecgAnalyze = ecgAnalyze;
		this.recId = recId;
		this.signalFile = signalFile;
	}

	public IxratecReaderWriter getReader() {
		return reader;
	}

	public ECGAnalyze getEcgAnalyze() {
		return ecgAnalyze;
	}

	public String getRecId() {
		return recId;
	}

	public File getSignalFile() {
		return signalFile;
	}
	
	

}
