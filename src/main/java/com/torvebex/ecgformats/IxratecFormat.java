/*
 * Maps Ixratec session files on disk. The files of one session share a file-name prefix and differ
 * by extension, such as .sig for the signal, .ri for record info and .wav for audio. An E24
 * recording is converted in four steps: its header is read into a RecordInfoEntity and a patient,
 * the session id and prefix are derived, record info is written through a DAO on the .ri file, and
 * the E24 bytes are copied to a .sig file. Directory scans check names with isIxratecFile, reduce
 * them to prefixes, and fill LazyIxratecFiles objects by probing each known extension. The listing
 * methods store their session count in static state that getStudiesNumber reads.
 */
package com.torvebex.ecgformats;

import android.content.Context;

import com.torvebex.ecgformats.model.IxratecFiles;
import com.torvebex.log.AppLogger;
import com.torvebex.sqlite.orm.Dao;
import com.torvebex.sqlite.orm.DaoFactory;
import com.torvebex.utils.TorvebexFileUtils;
import com.ixratec.android.entities.PatientsLocalEntity;
import com.ixratec.android.entities.RecordInfoEntity;
import com.ixratec.utils.IxratecIDCalculator;
import com.ixratec.utils.IDValidator;
import com.ixratec.utils.SQLiteUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IxratecFormat {
	
	public static final String SIGNAL_FILE_EXTENSION = ".sig";
	public static final String AUDIO_FILE_EXTENSION = ".wav";
	public static final String SPIROMETER_FILE_EXTENSION = ".spr";
	public static final String QUESTIONNAIRE_FILE_EXTENSION = ".qst";
	public static final String ATTACHMENTS_FILE_EXTENSION = ".atc";
	public static final String RECORD_INFO_EXTENSION = ".ri";
	public static final String STUDY_INFO_EXTENSION = ".si";
	public static final int FILE_NAME_TIMESTAMP_SIZE = 20;
	
    /**
     * Holds the session count from the most recent fastListSessionsFilesPrefix or
     * lazilyListEcgFiles call. It is 0 until one of them runs, and, being static, it is shared by
     * every caller.
     */
    private static int studiesNumber = 0;
    
    private IxratecFormat(){
    }
    
    /**
     * Builds the session description without writing anything. Header fields are read from the E24
     * file, the session id is derived from device class, device number and start time, and the
     * prefix is derived from that id and the start time. The files list holds only the .ri path,
     * at index 0. Patient and doctor ids go into the hash fields as read, and the start time fills
     * both the hashed and the visible begin time.
     */
    public static IxratecFiles readE24ToIxratec(File e24File) throws IOException {
    	RecordInfoEntity ri = new RecordInfoEntity();
    	String deviceClass = E24.readDeviceClass(e24File);
    	String deviceNumber = E24.readDeviceNumber(e24File);
    	int gender = E24.readPatientGender(e24File);
    	String patientId = E24.readPatientId(e24File);
    	Date startTime = E24.readStartTime(e24File);
    	String doctorId = E24.readDoctorId(e24File);

    	ri.setPatientHash(patientId);
    	ri.setDeviceClass(deviceClass);
    	ri.setDeviceNumber(deviceNumber);
    	ri.setGender(gender);
    	ri.setBeginTimeHash(startTime);
    	ri.setBeginTimeVisible(startTime);
        ri.setDoctorHash(doctorId);
        
        PatientsLocalEntity patient = new PatientsLocalEntity();
    	patient.setHash(patientId);
    	patient.setGender(gender);
    	
        String sessionId = IxratecIDCalculator.calculateRecordId(deviceClass, deviceNumber, startTime);
    	String prefix = IxratecIDCalculator.calculateRecordFilePrefix(sessionId, startTime);
    	// Keeps the directory part of the absolute path, trailing separator included; for example,
    	// /data/rec.e24 gives /data/.
    	String basePath = e24File.getAbsolutePath().substring(0, e24File.getAbsolutePath().length() - e24File.getName().length());
    	String pathname = basePath + File.separatorChar + prefix + RECORD_INFO_EXTENSION;
    	File riFile = new File(pathname);
    	ri.setFilename(riFile.getName());
    	
    	IxratecFiles ixratecFiles = new IxratecFiles();
    	ixratecFiles.setRecordInfo(ri);
    	ixratecFiles.getFiles().add(new File(pathname));
    	ixratecFiles.setSessionId(sessionId);
    	ixratecFiles.setPatient(patient);
    	ixratecFiles.setDirectoryPath(basePath);
    	ixratecFiles.setPrefix(prefix);
    	
    	return ixratecFiles;
    }

    /**
     * Relies on readE24ToIxratec putting the .ri file at index 0 of the list. Record info is
     * stored before the signal copy, so a database failure throws before any .sig file is created.
     */
    public static IxratecFiles convertE24ToIxratec(Context context, File e24File) throws IOException {
    	IxratecFiles ixratecFiles = readE24ToIxratec(e24File);

    	File riFile = ixratecFiles.getFiles().get(0);
    	RecordInfoEntity ri = ixratecFiles.getRecordInfo();

    	// The DAO factory is bound to the .ri file, so the record info is stored in that file. The
    	// finally block closes the database whether the insert succeeds or throws.
    	DaoFactory factory = DaoFactory.getCustomInstance(context, riFile, 1);
    	try {
    		Dao<RecordInfoEntity> riDao = factory.getWriterDao(RecordInfoEntity.class);

    		try {
    			riDao.insertOrUpdate(ri);
    		} catch (SQLException e) {
    			// Wraps the SQLException so that callers only have to handle IOException.
    			throw new IOException(e);
    		}

    	} finally {
    		factory.closeDatabase();
    	}

    	String pathName = ixratecFiles.getDirectoryPath() + File.separatorChar + ixratecFiles.getPrefix() + SIGNAL_FILE_EXTENSION;
    	File outputFile = new File(pathName);
    	// The .sig file is a byte copy of the E24 file and is added to the list after the .ri
    	// file.
    	TorvebexFileUtils.copyFile(e24File, outputFile);
    	ixratecFiles.getFiles().add(outputFile);

    	return ixratecFiles;
    }

    /**
     * Returns null unless the name is longer than IDValidator.ID_LENGTH, so a name of exactly that
     * length yields no id.
     */
    public static String recordIdFromFileName(String filename) {
    	String recordId = null;
    	// the record id takes the first 43 characters of the file name
    	if(filename.length() > IDValidator.ID_LENGTH) {
    		recordId = filename.substring(0, IDValidator.ID_LENGTH);
		}

        return recordId;
    }

    public static boolean isFilePrefixCorrect(String filePrefix) {
        boolean correct = false;
        // Only prefixes of exactly 63 characters are checked; any other length is rejected without
        // calling the validator, which receives the leading IDValidator.ID_LENGTH characters.
        if(filePrefix.length() == 63) {
            correct = IDValidator.isRecordIdValid(recordIdFromFileName(filePrefix)); 
        }
        return correct;
    }
    
    public static String getFileNamePrefix(String filename) {
    	// Drops the last four characters, which is the length of .sig. Every extension that
    	// isIxratecFile accepts is also four characters long, so rec.wav gives rec.
    	return filename.substring(0, filename.length() - SIGNAL_FILE_EXTENSION.length());
    }
    
    public static boolean isIxratecFile(File file) {
    	boolean result = false;
    	
    	String filename = file.getName();
    	// Only signal, audio, spirometer, questionnaire and attachment files qualify. A session
    	// that has only .ri and .si files on disk therefore produces no entry in the listing
    	// methods.
    	if(filename.endsWith(SIGNAL_FILE_EXTENSION) || filename.endsWith(AUDIO_FILE_EXTENSION)
    			|| filename.endsWith(SPIROMETER_FILE_EXTENSION) || filename.endsWith(QUESTIONNAIRE_FILE_EXTENSION)
    			|| filename.endsWith(ATTACHMENTS_FILE_EXTENSION)) {
    		String prefix = getFileNamePrefix(filename);
            result = isFilePrefixCorrect(prefix);
    	}

    	return result;
    }
    
    /**
     * Returns null for a file that fails isIxratecFile. Otherwise the session's sibling files are
     * looked up by that file's prefix in its own directory.
     */
    public static IxratecFiles lazilyReadIxratecEcg(File ixratecFile) {
    	IxratecFiles ixratecFiles = null;

    	if(isIxratecFile(ixratecFile)) {
    		ixratecFiles = new LazyIxratecFiles();
    		String parentPath = ixratecFile.getAbsolutePath().substring(0, ixratecFile.getAbsolutePath().length() - ixratecFile.getName().length());
    		File parentFile = new File(parentPath);
    		fastFindSessionFiles(parentFile, getFileNamePrefix(ixratecFile.getName()), ixratecFiles);
    	}
    	return ixratecFiles;
    }

    /**
     * The prefix is used as given, with no name check. A prefix with no matching files yields an
     * object with an empty file list, not null.
     */
    public static IxratecFiles lazilyReadIxratecEcgByPrefix(File directory, String filePrefix) {
        IxratecFiles ixratecFiles = new LazyIxratecFiles();
        fastFindSessionFiles(directory, filePrefix, ixratecFiles);
        
        return ixratecFiles;
    }

    /**
     * Meaningful only after a listing call; see studiesNumber.
     */
    public static int getStudiesNumber() {
        return studiesNumber;
    }
    
    /**
     * Returns each distinct session prefix once, in the order the directory listing first shows
     * it, and skips directories. The directory must exist and be readable, because File.listFiles
     * returns null otherwise. For example, rec.sig and rec.wav give [rec].
     */
    public static List<String> fastListSessionsFilesPrefix(File directory) {
        File[] filesList = directory.listFiles();
        List<String> ixratecSessionsList = new ArrayList<String>();

        for(File file : filesList) {
        	if(file.isFile()
        			&& isIxratecFile(file)) {
        		String prefix = getFileNamePrefix(file.getName());
        		if(!ixratecSessionsList.contains(prefix)) {
        			ixratecSessionsList.add(prefix);
            	}
            }
        }

        IxratecFormat.studiesNumber = ixratecSessionsList.size();

  		return ixratecSessionsList;
    }

    /**
     * Does no directory listing. It builds one lazy session per prefix, in input order, and keeps
     * duplicates.
     */
    public static List<IxratecFiles> lazilyListEcgFilesByPrefixList(File directory, List<String> prefixList) {
        List<IxratecFiles> ixratecSessionsList = new ArrayList<IxratecFiles>();
        
    	for(String prefix : prefixList) {
    		IxratecFiles ixratecFiles = lazilyReadIxratecEcgByPrefix(directory, prefix);
                	
    		ixratecSessionsList.add(ixratecFiles);
    	}
    	
    	return ixratecSessionsList;
    }
    
    /**
     * Works like fastListSessionsFilesPrefix but builds a lazy session for each prefix. The
     * HashSet makes the several files of one session produce a single entry.
     */
    public static List<IxratecFiles> lazilyListEcgFiles(File directory) {
        File[] filesList = directory.listFiles();
        List<IxratecFiles> ixratecSessionsList = new ArrayList<IxratecFiles>();
        Set<String> foundSet = new HashSet<String>();
        for(File file : filesList) {
        	if(file.isFile()
        			&& isIxratecFile(file)) {
        		String prefix = getFileNamePrefix(file.getName());
            	if(!foundSet.contains(prefix)) {
            		IxratecFiles ixratecFiles = lazilyReadIxratecEcg(file);
            	
            		ixratecSessionsList.add(ixratecFiles);
    		  		foundSet.add(prefix);
            	}
            }
        }
        
        IxratecFormat.studiesNumber = ixratecSessionsList.size();
          
   		return ixratecSessionsList;
    }
    
    /**
     * Takes the prefix from the first recognised file whose name starts with recordId, in listing
     * order, and returns null if no file matches. Unlike the listing methods, it does not apply
     * the isFile check.
     */
    public static IxratecFiles getSessionsFilesByRecId(File directory, String recordId) {
        File[] filesList = directory.listFiles();
        String prefix = null;
        for(File file : filesList) {
        	if(isIxratecFile(file)
        			&& file.getName().startsWith(recordId)) {
        		prefix = getFileNamePrefix(file.getName());
            	break;
            }
        }
          
        IxratecFiles ixratecFiles = null;
          
        if(prefix != null) {
        	ixratecFiles = new LazyIxratecFiles();
        	fastFindSessionFiles(directory, prefix, ixratecFiles);
        }
          
        return ixratecFiles;
    }
    
    /**
     * Probes a fixed set of names built from the prefix instead of listing the directory, so only
     * those extensions and the _raw.wav audio variant can be found. The list is cleared first,
     * then filled in the order sig, ri, wav, _raw.wav, si, spr, qst, atc with whichever files
     * exist.
     */
    private static IxratecFiles fastFindSessionFiles(File directory, String filePrefix, IxratecFiles ixratecFiles) {
    	String pathName = directory.getAbsolutePath() + File.separatorChar + filePrefix;
    	
    	List<File> list = ixratecFiles.getFiles();
    	list.clear();
    	File file = new File(pathName + SIGNAL_FILE_EXTENSION);
    	if(file.exists()) {
    		ixratecFiles.setSignalFile(file);
    		list.add(file);
    	}
    	
    	file = new File(pathName + RECORD_INFO_EXTENSION);
    	if(file.exists()) {
    		ixratecFiles.setRecordInfoFile(file);
    		list.add(file);
      	}
    	
    	file = new File(pathName + AUDIO_FILE_EXTENSION);
    	if(file.exists()) {
    		ixratecFiles.setAudioFile(file);
    		list.add(file);
      	}
    	
    	file = new File(pathName + "_raw.wav");
    	if(file.exists()) {
    		ixratecFiles.setRawAudioFile(file);
    		list.add(file);
      	}
    	
    	file = new File(pathName + STUDY_INFO_EXTENSION);
    	if(file.exists()) {
    		ixratecFiles.setStudyInfoFile(file);
    		list.add(file);
      	}
    	
    	file = new File(pathName + SPIROMETER_FILE_EXTENSION);
    	if(file.exists()) {
    		ixratecFiles.setSpirometerFile(file);
    		list.add(file);
      	}
    	
    	file = new File(pathName + QUESTIONNAIRE_FILE_EXTENSION);
    	if(file.exists()) {
    		ixratecFiles.setQuestionnaireFile(file);
    		list.add(file);
      	}
    	
    	file = new File(pathName + ATTACHMENTS_FILE_EXTENSION);
    	if(file.exists()) {
    		ixratecFiles.setAttachmentsFile(file);
    		list.add(file);
      	}
    	
    	return ixratecFiles;
    }
    
    @SuppressWarnings("unused")
	private static IxratecFiles findSessionFiles(File directory, final String filePrefix, IxratecFiles ixratecFiles) {
    	String[] found = directory.list(new FilenameFilter() {
    		public boolean accept(File dir, String name) {
    			return name.startsWith(filePrefix);
    		}
		});

    	if(found.length > 0) {
    		for(String filename : found) {
    			File file = new File(directory.getAbsolutePath() + File.separatorChar + filename);
    			boolean fnd = false;
    			for(File f : ixratecFiles.getFiles()) {
    				if(file.getName().equals(f.getName())) {
    					fnd = true;
    					break;
    				}
    			}
    			if(!fnd) {
    				ixratecFiles.getFiles().add(file);
    			}
    			if(filename.endsWith(SIGNAL_FILE_EXTENSION)) {
    				ixratecFiles.setSignalFile(file);
    			} else if(filename.endsWith(RECORD_INFO_EXTENSION)) {
    				ixratecFiles.setRecordInfoFile(file);
    			}
    		}
    	}
    	
    	return ixratecFiles;
    }
    
    /**
     * A session whose getters fill missing values from the files on the first call. Except for the
     * session id, each value is stored with the matching setter so that later calls reuse it.
     */
    private static class LazyIxratecFiles extends IxratecFiles {

		@Override
		public String getSessionId() {
			// Falls back to the leading characters of the .ri file name. This value is not stored,
			// so it is recomputed on each call, and it stays null when there is no .ri file.
			String sid = super.getSessionId();
			if(sid == null) {
				File riFile = getRecordInfoFile();
				if(riFile != null) {
					sid = IxratecFormat.recordIdFromFileName(riFile.getName());
				}
			}
			return sid;
		}

		@Override
		public PatientsLocalEntity getPatient() {
			// The patient is built from the record info, which may trigger its own lazy database
			// read. The record's birthday fills both the birthday and the visible birthday.
			PatientsLocalEntity p = super.getPatient();
			if(p == null) {
				p = new PatientsLocalEntity();
				RecordInfoEntity ri = getRecordInfo();
				p.setHash(ri.getPatientHash());
				p.setGender(ri.getGender());
				p.setBirthday(ri.getBirthday());
				p.setVisibleBirthday(ri.getBirthday());
				p.setHeight(ri.getHeight());
				p.setWeight(ri.getWeight());
				setPatient(p);
			}
			return p;
		}

		@Override
		public RecordInfoEntity getRecordInfo() {
			RecordInfoEntity ri = super.getRecordInfo();
			if(ri == null) {
				// Reads the entity from the database stored in the .ri file.
				ri = SQLiteUtils.readRecordInfo(getRecordInfoFile(), null);
				setRecordInfo(ri);
			}
			return ri;
		}

		@Override
		public RecordType getType() {
			RecordType type = super.getType();
			if(type == null) {
				try {
					// Any detection failure is logged and becomes UNKNOWN. That value is then
					// stored, so detection is not retried.
					type = RecordFormatDetector.detect(getSignalFile());
				} catch (Exception e) {
					AppLogger.e("Error detecting record type", e);
					type = RecordType.UNKNOWN;
				}
				setType(type);
			}
			return type;
		}
    }
}
