/*
 * Static helpers that read and write local SQLite data for doctors, patients, sessions, the
 * current user and application settings, plus a small per-file record-info database. Each helper
 * takes a DAO from the shared DaoFactory instance, runs one operation and closes that DAO in a
 * finally block, so no DAO outlives a call. SQLException is logged and turned into a null or empty
 * result instead of being thrown, except in the drop-and-recreate and current-user delete helpers.
 * The record-info helpers open a separate database bound to the given file and close the whole
 * database afterwards.
 */
package com.ixratec.utils;

import android.content.Context;

import com.torvebex.log.AppLogger;
import com.torvebex.sqlite.entities.ApplicationSettings;
import com.torvebex.sqlite.orm.Dao;
import com.torvebex.sqlite.orm.DaoFactory;
import com.ixratec.android.entities.CurrentUserLocalEntity;
import com.ixratec.android.entities.DoctorLocalEntity;
import com.ixratec.android.entities.PatientsLocalEntity;
import com.ixratec.android.entities.RecordInfoEntity;
import com.ixratec.android.entities.SessionsEntity;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public final class SQLiteUtils {

	/**
	 * The private constructor stops instantiation, since every member is static.
	 */
	private SQLiteUtils(){};
	
	/*------------------- doctors ----------------*/
	public static Dao<DoctorLocalEntity> getDoctorWriterDao(Context context){
		DaoFactory daoFactory = DaoFactory.getInstance(context);		
		return daoFactory.getWriterDao(DoctorLocalEntity.class);
	}
	
	public static Dao<DoctorLocalEntity> getDoctorReaderDao(Context context){
		DaoFactory daoFactory = DaoFactory.getInstance(context);		
		return daoFactory.getWriterDao(DoctorLocalEntity.class);
	}
	
	/*------------------- patients --------------*/
	public static Dao<PatientsLocalEntity> getPatientWriterDao(Context context){
		DaoFactory daoFactory = DaoFactory.getInstance(context);		
		return daoFactory.getWriterDao(PatientsLocalEntity.class);
	}
	
	public static Dao<PatientsLocalEntity> getPatientReaderDao(Context context){
		DaoFactory daoFactory = DaoFactory.getInstance(context);		
		return daoFactory.getWriterDao(PatientsLocalEntity.class);
	}
	
	/*--------------------- sessions -------------*/
	public static Dao<SessionsEntity> getSessionsWriterDao(Context context){
		DaoFactory daoFactory = DaoFactory.getInstance(context);
		return daoFactory.getWriterDao(SessionsEntity.class);
	}
	
	public static Dao<SessionsEntity> getSessionsReaderDao(Context context){
		DaoFactory daoFactory = DaoFactory.getInstance(context);
		return daoFactory.getWriterDao(SessionsEntity.class); 
	}

	/*--------------------- save / get calls -----*/

	public static DoctorLocalEntity findDoctorByEmail(Context context, String doctorEmail) {
		// Stays null when no doctor matches, the table is empty or the select fails.
		DoctorLocalEntity foundDoc = null;
		Dao<DoctorLocalEntity> doctorDao = getDoctorReaderDao(context);
		try{
			// retrieve list of doctors
			List<DoctorLocalEntity> doctors = doctorDao.selectAll();
			if (doctors.size() > 0){
				for (DoctorLocalEntity doc : doctors){
					// search for doctor by email					
					if (doctorEmail.equalsIgnoreCase(doc.getEmail())){
						foundDoc = doc;
						break;
					}
				}
			}
		}catch(SQLException e){
			AppLogger.e("Error on getting doctor by email", e);
		}finally{
			// Closing in finally releases the DAO on both the success and the logged-error paths.
			doctorDao.close();
		}
		return foundDoc;
	}
	
	public static DoctorLocalEntity getDoctorById(Context context, String docId) {
		DoctorLocalEntity foundDoc = null;
		Dao<DoctorLocalEntity> doctorDao = getDoctorReaderDao(context);
		try{
			// Returns whatever selectById yields for a missing id; on SQLException the null set
			// above is returned.
			foundDoc = doctorDao.selectById(docId);
		}catch(SQLException e){
			AppLogger.e("Error on getting doctor by id", e);
		}finally{
			doctorDao.close();
		}
		return foundDoc;
	}
	
	public static List<DoctorLocalEntity> getDoctors(Context context){
		// Starts as Collections.emptyList(), which is immutable, so after a failed select the
		// caller gets an empty list it cannot add to.
		List<DoctorLocalEntity> doctors = Collections.emptyList(); 
		Dao<DoctorLocalEntity> doctorDao = getDoctorReaderDao(context);
		 try{
			 doctors = doctorDao.selectAll();
		 }catch(SQLException e){
			 AppLogger.e("Error on getting doctors", e);
		 
		 }finally{
			 doctorDao.close();
		 }
		 return doctors;
	}
	
	public static void saveDoctor(Context context, DoctorLocalEntity doctor) {
	
		// create dao
		Dao<DoctorLocalEntity> dao = getDoctorWriterDao(context);
		
		try{
			// save doctor
			dao.insertOrUpdate(doctor);
		}catch(SQLException e){
			AppLogger.e("Error on saving doctor", e);
		}finally{
			dao.close();
		}		
	}
	
	public static void saveDoctors(Context context, List<DoctorLocalEntity> doctors){
		// create dao
		Dao<DoctorLocalEntity> dao = getDoctorWriterDao(context);

		try{
			// An SQLException from one insert ends the loop, so later doctors are not saved and
			// earlier ones are not undone here.
			for(DoctorLocalEntity doctor : doctors){
				dao.insertOrUpdate(doctor);
			}			
		}catch (SQLException e) {
			AppLogger.e("Error on saving doctors",e);
		}finally{
			dao.close();
		}
	}
	
	public static void deleteDoctors(Context context){
		// create dao
		Dao<DoctorLocalEntity> dao = getDoctorWriterDao(context);

		try{
			// Dropping and recreating empties the table; nothing here catches exceptions, so any
			// thrown by either step reaches the caller after close runs.
			dao.dropTable();
			dao.createTableIfNotExists();
		}finally{
			dao.close();
		}		
	}
	
	public static PatientsLocalEntity getPatientById(Context context, String patId) {
		PatientsLocalEntity p = null;
		// create dao
		Dao<PatientsLocalEntity> dao = getPatientReaderDao(context);
		try{
			// Yields null if the lookup throws SQLException.
			p = dao.selectById(patId);
		}catch (SQLException e) {
			AppLogger.e("Error on loading patient",e);
		}finally{
			dao.close();
		}						
		return p;
	}
	
	public static void savePatient(Context context, PatientsLocalEntity patient) {
		// create dao
		Dao<PatientsLocalEntity> dao = getPatientWriterDao(context);
		
		try{
			// save patient
			dao.insertOrUpdate(patient);
		}catch(SQLException e){
			AppLogger.e("Error on saving patient",e);
		}finally{
			dao.close();
		}
	}
	
	
	public static void savePatients(Context context, List<PatientsLocalEntity> patients){
		// create dao
		Dao<PatientsLocalEntity> dao = getPatientWriterDao(context);
		
		try{
			// Stops at the first failing insert, leaving the patients before it saved.
			for(PatientsLocalEntity p : patients){
				dao.insertOrUpdate(p);
			}			
		}catch(SQLException e){
			AppLogger.e("Error on saving patients",e);
		}finally{
			dao.close();
		}		
	}	
	
	public static void deletePatients(Context context){
		// create dao
		Dao<PatientsLocalEntity> dao = getPatientWriterDao(context);
		
		try{
			// Same reset as for doctors: drop, then recreate an empty table, with exceptions left
			// to the caller.
			dao.dropTable();
			dao.createTableIfNotExists();
		}finally{
			dao.close();
		}		
	}	
	
	public static List<PatientsLocalEntity> getPatients(Context context){
		// Failure returns the immutable empty list rather than null.
		List<PatientsLocalEntity> patients = Collections.emptyList();
		Dao<PatientsLocalEntity> dao = getPatientReaderDao(context);
		try{
			patients = dao.selectAll();			
		}catch(SQLException e){
			AppLogger.e("Error on loading all patients",e);
		}finally{
			dao.close();
		}
		return patients;
	}
	
	public static void saveCurrentUser(Context context, CurrentUserLocalEntity currentUser) {
		// create dao
		DaoFactory daoFactory = DaoFactory.getInstance(context);		
		Dao<CurrentUserLocalEntity> writerDao = daoFactory.getWriterDao(CurrentUserLocalEntity.class);
		
		try{
			// insert or update user
			writerDao.insertOrUpdate(currentUser);
		}catch(SQLException e){
			AppLogger.e("Error on saving current user",e);
		}finally{
			writerDao.close();
		}
	}
	
	public static CurrentUserLocalEntity getCurrentUser(Context context) {
		CurrentUserLocalEntity cu = null;
		
		// create dao
		DaoFactory daoFactory = DaoFactory.getInstance(context);		
		Dao<CurrentUserLocalEntity> writerDao = daoFactory.getWriterDao(CurrentUserLocalEntity.class);
		
		try{
			// The current user is looked up as the single row with the literal id "current".
			cu = writerDao.selectById("current");
		}catch(SQLException e){
			AppLogger.e("Error on getting current user",e);
		}finally{
			writerDao.close();
		}		
		return cu;
	}
	
	public static  void deleleCurrentUser(Context context){
		// create dao
		DaoFactory daoFactory = DaoFactory.getInstance(context);		
		Dao<CurrentUserLocalEntity> writerDao = daoFactory.getWriterDao(CurrentUserLocalEntity.class);
		
		try{
			// delete row
			writerDao.deleteById("current");
		}finally{
			writerDao.close();
		}
	}
	
	public static void saveSessions(Context context, List<SessionsEntity> sessions){
		// create dao
		Dao<SessionsEntity> dao = getSessionsWriterDao(context);
		
		try{
			// A failing insert stops the loop and the remaining sessions are skipped.
			for (SessionsEntity s : sessions){
				dao.insertOrUpdate(s);
			}			
		}catch(SQLException e){
			AppLogger.e("Error on saving sessions",e);
		}finally{
			dao.close();
		}
	}
	
	public static List<SessionsEntity> getSessions(Context context){
		// Callers get an immutable empty list when loading fails.
		List<SessionsEntity> sessions = Collections.emptyList();
		Dao<SessionsEntity> dao = getSessionsReaderDao(context);
		try{
			sessions = dao.selectAll();			
		}catch (SQLException e) {
			AppLogger.e("Error on loading sessions",e);
		}finally{
			dao.close();
		}		
		return sessions;
	}
	
	public static void deleteSessions(Context context){
		// create dao
		Dao<SessionsEntity> dao = getSessionsWriterDao(context);
		
		try{
			// Empties the sessions table by dropping and recreating it, which also removes
			// sessions that are not shared.
			dao.dropTable();
			dao.createTableIfNotExists();
		}finally{
			dao.close();
		}		
	}	
	
	public static void deleteSharedSessions(Context context){
		// create dao
		Dao<SessionsEntity> dao = getSessionsWriterDao(context);
		try{
			// Loads every session and deletes only those with isShared() true; an SQLException
			// partway through leaves the later shared sessions in place.
			List<SessionsEntity> sessions = dao.selectAll();
			for (SessionsEntity se : sessions){
				if (se.isShared()){
					dao.delete(se);
				}
			}
		}catch(SQLException e){
			AppLogger.e("Error on deleting shared sessions",e);
		}finally{
			dao.close();
		}		
	}	
	
	public static void writeRecordInfo(RecordInfoEntity recordInfo, File recordInfoFile, Context context){
		DaoFactory daoFactory = null;
		try{		
			// Opens a database stored in recordInfoFile through its own factory instead of the
			// shared one, so the record info lives beside its file.
			daoFactory = DaoFactory.getCustomInstance(context, recordInfoFile, 1);
						
			final Dao<RecordInfoEntity> writerDao = daoFactory.getWriterDao(RecordInfoEntity.class);			
			// Clearing first leaves at most this one record in the file, which is what
			// readRecordInfo relies on when it takes the first row.
			writerDao.clearTable();
			writerDao.insertOrUpdate(recordInfo);			
		}catch(Exception e){
			AppLogger.f("Error on writing record info "+e.getMessage(), 1, true);
			AppLogger.e("Error on writing record info",e);
			AppLogger.f("--- trace ---", 1, true);			
			StackTraceElement[] elems = e.getStackTrace();
			// Each stack frame goes to AppLogger.f as its own line, between the trace start and
			// end markers.
			for(int i=0;i<elems.length;i++){
				AppLogger.f(elems[i].toString(), 1, false);
			}			
			AppLogger.f("--- trace end ---", 1, true);			
		}finally{
			try{
				// The factory is null if getCustomInstance threw, so there is no database to
				// close.
				if(daoFactory != null){
					daoFactory.closeDatabase();
				}
			}catch(IOException e){
				AppLogger.f("Error on writing record info "+e.getMessage(), 1, true);
				AppLogger.e("Error on writing record info",e);
				AppLogger.f("--- trace ---", 1, true);			
				StackTraceElement[] elems = e.getStackTrace();
				for(int i=0;i<elems.length;i++){
					AppLogger.f(elems[i].toString(), 1, false);
				}
				AppLogger.f("--- trace end ---", 1, true);			
			}
		}
		
	}
	
	public static RecordInfoEntity readRecordInfo(File recordInfoFile, Context context){
		DaoFactory daoFactory = null;
		RecordInfoEntity ri = null;

		try{
			// Opens the database in the given file with the same arguments that writeRecordInfo
			// uses.
			daoFactory = DaoFactory.getCustomInstance(context, recordInfoFile, 1);
			final Dao<RecordInfoEntity> writerDao = daoFactory.getWriterDao(RecordInfoEntity.class);
			List<RecordInfoEntity> riList = writerDao.selectAll();		
			// An empty table gives null; with more than one row only the first is returned.
			if (riList.size() > 0) {
				ri = riList.get(0);
			}
		}catch(Exception e){
			AppLogger.e("Error on reading record info", e);
		}finally{
			// The database is closed on every path once the factory exists, and close errors are
			// only logged.
			try{
				if(daoFactory != null){
					daoFactory.closeDatabase();
				}
			}catch(IOException e){
				AppLogger.e("Error on reading record info", e);
			}
		}
		
		return ri;
	}
	
	public static ApplicationSettings getApplicationSettings(Context context){
		
		DaoFactory daoFactory = DaoFactory.getInstance(context);
		Dao<ApplicationSettings> readerDao = daoFactory.getWriterDao(ApplicationSettings.class);
		ApplicationSettings settings = null;
		
		try{
			// Settings are kept as one row with the literal id "id"; null comes back if the read
			// fails.
			settings = readerDao.selectById("id");
		}catch(SQLException e){
			AppLogger.e("Error on reading application settings", e);
		}finally{
			readerDao.close();
		}		
    
	    return settings;
	}
	
	public static void saveApplicationSettings(ApplicationSettings settings, Context context){
		DaoFactory daoFactory = DaoFactory.getInstance(context);
		Dao<ApplicationSettings> writerDao = daoFactory.getWriterDao(ApplicationSettings.class);
		try{
			// insertOrUpdate replaces an existing settings row rather than adding a second one.
			writerDao.insertOrUpdate(settings);
		}catch(SQLException e){
			AppLogger.e("Error on saving application settings", e);
		}finally{			
			writerDao.close();
		}		
	}

}
