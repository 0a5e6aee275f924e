package com.torvebex.spirometer;

import android.content.Context;

import com.torvebex.application.AppController;
import com.torvebex.ecgfiles.EcgFilesCase;
import com.torvebex.ecgformats.model.IxratecFiles;
import com.torvebex.exception.RecordNotFoundException;
import com.torvebex.osc.EcgDataManager;
import com.torvebex.utils.TorvebexFileUtils;
import com.torvebex.utils.DateUtils;
import com.ixratec.android.entities.RecordInfoEntity;
import com.ixratec.android.entities.User;
import com.ixratec.client.BeeClientException;
import com.ixratec.utils.IxratecIDCalculator;
import com.ixratec.utils.SQLiteUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * 
 * Facade of spirometer interface
 *
 */
public abstract class SpirometerManager {

	protected Context context;
	
	protected AppController controller;
	
	public SpirometerManager(Context context, AppController controller) {
		super();
		this.context = context;
		this.controller = controller;
	}
	
	/**
	 * Start gather data
	 * @param needPitch .
	 * @return true if started successfully
	 */
	public boolean startSpirometer(boolean needPitch) {
		return true;
	}
	
	/**
	 * Start gather data
	 * @return true if started successfully
	 */
	public boolean startSpirometer() {
		return true;
	}
	
	/**
	 * Stop gather data
	 * @return true if stoped successfully
	 */
	public boolean stopSpirometer() {
		return true;
	}

	/**
	 * 
	 * @return json with next package of data
	 * @throws IOException 
	 */
	public String getNextData() throws IOException {
		// Produces {"data":[...]} with one value per computed flow sample; an empty read yields an
		// empty array.
		double[] array = getFlowArray();
		
		JsonFactory jf = new JsonFactory();
		StringWriter resultWriter = new StringWriter();
		JsonGenerator jg = jf.createJsonGenerator(resultWriter);
		jg.writeStartObject();
		jg.writeFieldName("data");
		jg.writeStartArray();
		for (int i = 0; i < array.length; i++) {
			jg.writeNumber(array[i]);
		}
		jg.writeEndArray();
		jg.writeEndObject();
		jg.close();
		
		return resultWriter.toString();
	}
	
	/**
	 * 
	 * @return next package of data
	 */
	protected abstract double[] getFlowArray();

	/**
	 * Combines two bytes little-endian, masking each to avoid sign extension; e.g. 0x34, 0x12 give
	 * 0x1234.
	 */
	protected short getShort(byte argB1, byte argB2) {
		return (short)((argB1 & 0xFF) | ((argB2 & 0xFF) << 8));
	}	
	
	/**
	 * Prepare record ( folder ) for spirometer record to be saved in ( based on current time stamp )
	 * @throws BeeClientException 
	 */
	public IxratecFiles initFiles(String patientID, String questionnaire) throws BeeClientException {
		// One timestamp is used for both the record id and the file prefix, so the files and
		// record info share the same time.
		Date beginTimeHash = new Date();

		String recordId = IxratecIDCalculator.calculateRecordId(
				"",
				"",
				beginTimeHash);
		String recordPrefix = IxratecIDCalculator.calculateRecordFilePrefix(recordId, beginTimeHash);

		IxratecFiles result = new IxratecFiles();
		result.setPrefix(recordPrefix);
		result.setSessionId(recordId);

		RecordInfoEntity ri = new RecordInfoEntity();
		String riFileName = recordPrefix + ".ri";

		int studyType = RecordInfoEntity.STUDY_TYPE_SPIROMETER;
		int timeZoneOffset = DateUtils.getTimeZoneOffsetMinutes();

		User user = AppController.getInstance(context).getCurrentUser();
		ri.setBeginTimeHash(beginTimeHash);
		ri.setBeginTimeVisible(beginTimeHash);
		ri.setTimeZoneOffset(timeZoneOffset);
		ri.setDeviceClass("");
		ri.setDeviceNumber("");
		ri.setDoctorHash(user.getHashId());
		ri.setStudyType(studyType);
		ri.setUpdateTimeGMT(new Date());
		ri.setFilename(riFileName);

		// Patient linkage happens only when an id is given; save always supplies one by creating
		// an anonymous patient.
		if (patientID != null) {
			AppController.getInstance(null).setPatientInfo(patientID, questionnaire, ri);
			AppController.getInstance(null).setPatientLastCreatedRecord(patientID, beginTimeHash, recordId);
		}
		
		File workDir = AppController.getInstance(context).getRecordsDir();

		result.setRecordInfo(ri);
		File riFile = new File(workDir.getAbsolutePath() + File.separatorChar + riFileName);
		// Stale files with the same name are removed so the new record starts empty.
		TorvebexFileUtils.deleteIfExists(riFile);
		result.setRecordInfoFile(riFile);
		result.getFiles().add(riFile);

		String filePrefix = workDir.getAbsolutePath() + File.separatorChar + recordPrefix;
		File f = new File(filePrefix + ".spr");
		result.setSpirometerFile(f);
		result.getFiles().add(f);
		TorvebexFileUtils.deleteIfExists(f);
		
		SQLiteUtils.writeRecordInfo(ri, riFile, context);
		
		return result;
	}
	
	/**
	 * Save results of test 
	 * @param patientId
	 * @param questionnaire
	 * @param spirometerOutput
	 * @return IxratecFiles , which paths are set
	 * @throws BeeClientException 
	 * @throws IOException 
	 */
	public IxratecFiles save(String patientId, String questionnaire, String spirometerOutput) throws BeeClientException, IOException {
		// If patient ID is empty then result should be placed to anonymous folder:
		if (patientId == null || patientId.isEmpty()){
			patientId = AppController.getInstance(null).addAnonymousPatient();
		}
		
		IxratecFiles recordFiles = initFiles(patientId, questionnaire);
		FileWriter writer = new FileWriter(recordFiles.getSpirometerFile());
		writer.write(spirometerOutput);
		writer.close();

		return recordFiles;
	}

	public static void edit(String recordId, String spirometerOutput) throws RecordNotFoundException, BeeClientException, IOException {
		EcgDataManager dataManager = AppController.getInstance(null).getDataManager(AppController.getInstance(null).getAppContext());
		EcgFilesCase ecgCase = dataManager.findRecordInUserDir(recordId);
		// Overwrites the existing spirometer file in full rather than appending.
		File oldFile = ecgCase.getIxratecFiles().getSpirometerFile();
		FileWriter writer = new FileWriter(oldFile);
		writer.write(spirometerOutput);
		writer.close();
	}

	public static String getRecordData(String recordId) throws BeeClientException, RecordNotFoundException, IOException {
		EcgDataManager dataManager = AppController.getInstance(null).getDataManager(AppController.getInstance(null).getAppContext());
		EcgFilesCase ecgCase = dataManager.findRecordInUserDir(recordId);
		File spiroFile = ecgCase.getIxratecFiles().getSpirometerFile();
		FileReader reader = new FileReader(spiroFile);

		// The buffer is sized by file length in bytes, which is at least the number of chars; reads
		// go on until the end, and only the chars read make the string.
		char[] buffer = new char[(int)spiroFile.length()];
		int read = 0, n;
		while ((n = reader.read(buffer, read, buffer.length - read)) > 0) {
			read += n;
		}
		String data = new String(buffer, 0, read);
		reader.close();
		return data;
	}


}
