package com.torvebex.ecgfiles;

import com.torvebex.ecgformats.ECGFileType;
import com.torvebex.ecgformats.model.IxratecFiles;

import java.io.File;

/**
 * Holds one ECG recording: the file type, plus either a single ECG file (E24) or a set of
 * Ixratec session files (IXRATEC). Fields left unset stay null.
 */
public class EcgFilesCase {

	private IxratecFiles ixratecFiles;
	private File ecgFile;
	private ECGFileType ecgType;
	
	public File getEcgFile() {
		return ecgFile;
	}
	public void setEcgFile(File ecgFile) {
		this.ecgFile = ecgFile;
	}
	public IxratecFiles getIxratecFiles() {
		return ixratecFiles;
	}
	public void setIxratecFiles(IxratecFiles ixratecFiles) {
		this.ixratecFiles = ixratecFiles;
	}
	public ECGFileType getEcgType() {
		return ecgType;
	}
	public void setEcgType(ECGFileType ecgType) {
		this.ecgType = ecgType;
	}
}
