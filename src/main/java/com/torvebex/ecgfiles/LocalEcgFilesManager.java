/*
 * Static helpers that find, list and delete ECG recordings in a local directory, wrapping each
 * result in an EcgFilesCase. Record lookup and both fast listings go through IxratecFormat and tag
 * each case as IXRATEC with only Ixratec files set. listLocalEcgFiles instead scans for E24 files
 * and converts each one, tagging the case as E24 with both the E24 file and its Ixratec files set.
 * deleteSession looks a record up by id before removing its files. No state is kept, and the
 * private constructor prevents instances.
 */
package com.torvebex.ecgfiles;

import com.torvebex.ecgformats.E24;
import com.torvebex.ecgformats.IxratecFormat;
import com.torvebex.ecgformats.ECGFileType;
import com.torvebex.ecgformats.model.IxratecFiles;
import com.torvebex.exception.RecordNotFoundException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocalEcgFilesManager {

	private LocalEcgFilesManager() {
	}

	/**
	 * The directory must exist and be readable, because listFiles returns null otherwise. Only
	 * direct children whose names end with the E24 extension are kept, and the match is
	 * case-sensitive.
	 */
	public static List<File> listE24EcgFiles(File directory) {

		File[] files = directory.listFiles();
		ArrayList<File> filesList = new ArrayList<File>(files.length);
		for (File file : files) {
			if (file.getName().endsWith(E24.FILE_EXTENSION)) {
				filesList.add(file);
			}
		}

		return filesList;
	}
	
	public static List<EcgFilesCase> listLocalEcgFiles(File directory) throws IOException {
		
		List<File> files = listE24EcgFiles(directory);
		
		List<EcgFilesCase> readFiles = new ArrayList<EcgFilesCase>(files.size());
		for (File file : files) {
			EcgFilesCase filesCase = new EcgFilesCase();
			filesCase.setEcgFile(file);
			// Each E24 file is converted here, so listing costs one read per file, and an
			// IOException from any file aborts the whole listing.
			IxratecFiles beeFiles = IxratecFormat.readE24ToIxratec(file);
			filesCase.setIxratecFiles(beeFiles);
			filesCase.setEcgType(ECGFileType.E24);
			
			readFiles.add(filesCase);
		}
		
		return readFiles;
	}
	
	/**
	 * Returns null when no session matches recId. The result has no ECG file set, only Ixratec
	 * files.
	 */
	public static EcgFilesCase findEcgFileByRecordId(String recId, File directory) throws IOException {
		IxratecFiles beeFilesCase = IxratecFormat.getSessionsFilesByRecId(directory, recId);
		
		EcgFilesCase ecgCase = null;
		if (beeFilesCase != null) {
			ecgCase = new EcgFilesCase();
			ecgCase.setIxratecFiles(beeFilesCase);
			ecgCase.setEcgType(ECGFileType.IXRATEC);
		}
		
		return ecgCase;
	}
	
	public static EcgFilesCase findEcgFileByRecordIdAndThrow(String recId, File directory) throws IOException, RecordNotFoundException {
		EcgFilesCase ecg = findEcgFileByRecordId(recId, directory);
		
		if (ecg == null) {
			throw new RecordNotFoundException("Record " + recId + " not found in " + directory.getAbsolutePath());
		}
		return ecg;
	}
	
	/**
	 * Returns true only if every session file was deleted; for example, if 2 of 3 files are
	 * removed the result is false. A session with an empty file list gives 0 == 0, so true. An
	 * unknown recId returns false.
	 */
	public static boolean deleteSession(String recId, File directory) throws IOException
	{
		EcgFilesCase filesCase = findEcgFileByRecordId(recId, directory);
		boolean result = false;
		
		int deletedFilesNum = 0;
		
		if (filesCase != null) {
			switch (filesCase.getEcgType()) {
			case IXRATEC:
				for (File file : filesCase.getIxratecFiles().getFiles())
				{
					if ( file.delete() ) {
						deletedFilesNum++;
					}
				}
				
				File riFile = filesCase.getIxratecFiles().getRecordInfoFile();
				// A copy of the record info file may sit in a toUpload subfolder beside it. It is
				// removed too, but that deletion does not affect the result.
				String toUploadRiPath = riFile.getParent() + File.separatorChar + "toUpload" + File.separatorChar + riFile.getName();
				File toUploadRiFile = new File(toUploadRiPath);
				toUploadRiFile.delete();
				
				result = (filesCase.getIxratecFiles().getFiles().size() == deletedFilesNum);
				break;
			case E24:
				File file = filesCase.getEcgFile();
				if (file != null)
				{
					result = file.delete();
				}
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Unlike fastListOfEcgFiles, sessions without a record info file are not filtered out here.
	 */
	public static List<EcgFilesCase> fastListOfEcgFilesByPrefixList(File directory, List<String> filesPrefix) {
		List<EcgFilesCase> ecgFiles = new ArrayList<EcgFilesCase>();
		List<IxratecFiles> beeList = IxratecFormat.lazilyListEcgFilesByPrefixList(directory, filesPrefix);		
		
		for (IxratecFiles beeFiles : beeList) {
			EcgFilesCase ecgCase = new EcgFilesCase();
			ecgCase.setIxratecFiles(beeFiles);
			ecgCase.setEcgType(ECGFileType.IXRATEC);
			ecgFiles.add(ecgCase);
		}
		
		return ecgFiles;
		
	}
	
	public static List<EcgFilesCase> fastListOfEcgFiles(File directory) {
		List<EcgFilesCase> ecgFiles = new ArrayList<EcgFilesCase>();
		List<IxratecFiles> beeList = IxratecFormat.lazilyListEcgFiles(directory);

		for (IxratecFiles beeFiles : beeList) {
			// If ri file is null, this means that ecg data file is without
			// record info file, so it is skipped
			if (beeFiles.getRecordInfoFile() != null) {
				EcgFilesCase ecgCase = new EcgFilesCase();
				ecgCase.setIxratecFiles(beeFiles);
				ecgCase.setEcgType(ECGFileType.IXRATEC);
				ecgFiles.add(ecgCase);
			}
		}

		return ecgFiles;
	}
	
	public static List<String> fastListSessionsFilesPrefix(File directory)
	{
		return IxratecFormat.fastListSessionsFilesPrefix(directory);
	}
}
