package com.ixratec.android;

import android.content.Context;

import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.torvebex.application.AppController;
import com.torvebex.attachments.AttachmentItem;
import com.torvebex.common.Utils;
import com.torvebex.ecgfiles.EcgFilesCase;
import com.torvebex.ecgformats.RecordFormatDetector;
import com.torvebex.ecgformats.RecordType;
import com.torvebex.exception.TorvebexException;
import com.torvebex.exception.IxratecErrorCode;
import com.torvebex.exception.RecordNotFoundException;
import com.torvebex.log.AppLogger;
import com.torvebex.sqlite.SQLiteTableUtils;
import com.torvebex.sqlite.entities.AudioFiltersParameters;
import com.torvebex.sqlite.entities.Storage;
import com.torvebex.sqlite.entities.UserSettings;
import com.torvebex.utils.ApplicationUtils;
import com.ixratec.android.entities.BeeServiceKeys;
import com.ixratec.android.entities.EntitiesConverter;
import com.ixratec.android.entities.Study;
import com.ixratec.android.entities.User;
import com.ixratec.android.exceptions.PatientNotFoundException;
import com.ixratec.android.exceptions.UserAccountException;
import com.ixratec.client.BeeClientException;
import com.ixratec.client.api.AddAttachmentRequest;
import com.ixratec.client.api.BeeCredentials;
import com.ixratec.client.api.BeeServiceAPI;
import com.ixratec.client.api.BeeServiceException;
import com.ixratec.client.api.CheckForAppUpdatesRequest;
import com.ixratec.client.api.DateTimeUtils;
import com.ixratec.client.api.GetDeviceInfoRequest;
import com.ixratec.client.api.GetDeviceInfoResponse;
import com.ixratec.client.api.GetKeysRequest;
import com.ixratec.client.api.GetKeysResponse;
import com.ixratec.client.api.GetRemotePatientRequest;
import com.ixratec.client.api.GetRemoteStudyRequest;
import com.ixratec.client.api.GetReportRequestsRequest;
import com.ixratec.client.api.GetReportRequestsResponse;
import com.ixratec.client.api.GetUserRequest;
import com.ixratec.client.api.GetUserResponse;
import com.ixratec.client.api.ListPatientsRequest;
import com.ixratec.client.api.ListPatientsResponse;
import com.ixratec.client.api.ListStudiesRequest;
import com.ixratec.client.api.ListStudiesResponse;
import com.ixratec.client.api.NotifyDeviceStatusRequest;
import com.ixratec.client.api.PrepareStudyUploadRequest;
import com.ixratec.client.api.PrepareStudyUploadResponse;
import com.ixratec.client.api.RemoteAccessPortCreatedRequest;
import com.ixratec.client.api.RemoteMonitorStartRequest;
import com.ixratec.client.api.RemoteMonitorStopRequest;
import com.ixratec.client.api.SignupUserRequest;
import com.ixratec.client.api.SignupUserResponse;
import com.ixratec.client.api.StudyPojo;
import com.ixratec.client.api.StudyUploadedRequest;
import com.ixratec.client.api.StudyUploadedResponse;
import com.ixratec.client.api.UpdateStudyRequest;
import com.ixratec.client.api.UpdateUserRequest;
import com.ixratec.client.api.UserPojo;
import com.ixratec.client.crypto.BeeCipher;
import com.ixratec.client.crypto.EncryptionType;
import com.ixratec.client.s3.FileTransferRequest;
import com.ixratec.client.s3.ProgressMonitor;
import com.ixratec.client.s3.S3ManagerException;
import com.ixratec.client.s3.S3ManagerLite;
import com.ixratec.client.s3.compressor.CompressorFactory;
import com.ixratec.utils.IxratecIDCalculator;
import com.ixratec.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AccountManager {

	private final Context context;

	private final ExecutorService backupThread = Executors
			.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(final Runnable r) {
					Thread t = new Thread(r);
					t.setDaemon(true);
					return t;
				}
			});
	
	/**
	 * A single upload thread means queued studies upload one at a time, in submission order.
	 */
	public static final int UPLOAD_THREADS = 1;
	private ExecutorService uploadPool = Executors.newFixedThreadPool(UPLOAD_THREADS,
			new ThreadFactory() {
				@Override
				public Thread newThread(final Runnable r) {
					Thread t = new Thread(r);
					t.setDaemon(true);
					return t;
				}
			});
	
	private final BeeServiceAPI beeServiceAPI;
	private final BeeCipher beeCipher;
	private final Synchronizer synchronizer;
	private final Random random = new Random();

	private BeeCredentials credentials;
	private HashMap<String, ProgressMonitor> pmMap;

	public static final String BACKUP_FILE_EXTENSION = ".dat";

	GetUserResponse syncUser = null;
	GetReportRequestsResponse syncReportsResponse = null;
	
	public static final String UPLOADING_LOG_TAG = "[upload]";
	public static final String DOWNLOADING_LOG_TAG = "[download]";

	public AccountManager(final Context context) {
		this.context = context;
		this.beeServiceAPI = new BeeServiceAPI();
		this.pmMap = new HashMap<String, ProgressMonitor>();
		this.beeCipher = new BeeCipher();
		// The synchronizer is created after the other fields are assigned, because it receives
		// this instance.
		this.synchronizer = new Synchronizer(this, context);
	}

	/**
	 * Credentials are cached in the field after the first successful load. From then on the cached
	 * value is returned for any email, without reading the database or checking expiry again.
	 */
	private BeeCredentials getBeeCredentials(final String email)
			throws BeeClientException {
		if (credentials == null) {
			BeeServiceKeys keys = getBeeKeys(email);
			if (keys != null)
				credentials = EntitiesConverter.toBeeCredentials(keys);
		}

		return credentials;
	}

	/**
	 * Throws NOT_LOGGEDIN when no keys are stored. Stored keys that have expired throw
	 * ACCESS_KEYS_EXPIRED from assertKeysExpired instead.
	 */
	private BeeCredentials getCurrentBeeCredentials() throws BeeClientException {
		BeeCredentials beeCredentials = getBeeCredentials(null);
		if (beeCredentials == null) {
			throw new BeeClientException("User not logged in",
					IxratecErrorCode.NOT_LOGGEDIN.getErrorCode());
		}

		return credentials;
	}

	public void startSynchronization() {
		synchronizer.start();
	}

	public void stopSynchronization() {
		synchronizer.stop();
	}

	public boolean isSynchronization() {
		return synchronizer.isRun();
	}

	public void forceSynchronization() {
		synchronizer.forceSynchronization();
	}

	public User getUser(final String email) {
		return DBHelper.getUser(email, context);
	}

	public User getCurrentUser() throws BeeClientException {
		BeeServiceKeys keys = getBeeKeys(null);
		if (keys == null) {
			throw new BeeClientException("User not logged in",
					IxratecErrorCode.NOT_LOGGEDIN.getErrorCode());
		} else {
			return getUser(keys.getUserId());
		}
	}

	/**
	 * Reports only that keys are stored, not that they are still valid.
	 */
	public boolean isUserLoggedIn() {
		return DBHelper.getBeeKeys(context).size() > 0;
	}

	/**
	 * A null email picks the first stored key row. Any keys found must not be expired, or this
	 * throws.
	 */
	private BeeServiceKeys getBeeKeys(final String email)
			throws BeeClientException {
		BeeServiceKeys keys = null;
		if (email != null) {
			keys = DBHelper.getBeeKeys(email, context);
		} else {
			List<BeeServiceKeys> beeKeysList = DBHelper.getBeeKeys(context);
			if (beeKeysList.size() > 0) {
				keys = beeKeysList.get(0);
			}
		}

		if (keys != null) {
			assertKeysExpired(keys);
		}

		return keys;
	}

	private BeeServiceKeys loadBeeKeys(final String email,
			final String password) throws BeeServiceException,
			BeeClientException {
		// The email is lowercased before the request, so the caller must pass a non-null email.
		// doLogin checks for this.
		GetKeysRequest gkRequest = new GetKeysRequest(null, email.toLowerCase(), password);
		GetKeysResponse keysResponse = beeServiceAPI.getKeys(gkRequest);

		BeeServiceKeys beeKeys = new BeeServiceKeys();
		beeKeys.setAccessKey(keysResponse.getAccessKey());
		beeKeys.setApplicationKey(keysResponse.getApplicationKey());
		beeKeys.setSecretKey(keysResponse.getSecretKey());
		beeKeys.setExpires(keysResponse.getExpired());

		// Keys that arrive already expired are rejected before anything is saved.
		assertKeysExpired(beeKeys);

		return beeKeys;
	}

	/**
	 * Throws when the keys are already past their expiry time. The expiry date must be non-null,
	 * because Date.after(null) throws NullPointerException.
	 */
	private void assertKeysExpired(BeeServiceKeys beeKeys)
			throws BeeClientException {
		Date now = new Date();
		if (now.after(beeKeys.getExpires())) {
			throw new BeeClientException(
					"Access keys to service are expired",
					IxratecErrorCode.ACCESS_KEYS_EXPIRED.getErrorCode());
		}
	}

	public BeeCredentials getCredentials(final String email)
			throws BeeClientException {
		BeeCredentials credentials = null;
		BeeServiceKeys keys = getBeeKeys(email);
		if (keys != null) {
			credentials = EntitiesConverter.toBeeCredentials(keys);
		}

		return credentials;
	}

	public User signUpUser(User user) throws BeeClientException {
		try {
			return doSignUpUser(user);
		} catch (BeeServiceException e) {
			// Service and I/O failures are both reported as USER_ACCOUNT_ERROR.
			throw new BeeClientException("Unable to sign up user",
					IxratecErrorCode.USER_ACCOUNT_ERROR.getErrorCode(), e);
		} catch (IOException e) {
			throw new BeeClientException("Unable to sign up user",
					IxratecErrorCode.USER_ACCOUNT_ERROR.getErrorCode(), e);
		}
	}

	private User doSignUpUser(User user) throws BeeServiceException,
			BeeClientException, IOException {
		SignupUserRequest request = new SignupUserRequest();
		UserPojo pojo = EntitiesConverter.toUserPojo(user);
		beeCipher.encryptUser(pojo, EncryptionType.NONE);

		// The birth year is derived from the birth date when one is set. The checksum is sent
		// empty.
		if (pojo.getBirthDate() != null) {
			pojo.setBirthYear(DateTimeUtils.getYear(pojo.getBirthDate()));
		}
		pojo.setChecksum("");

		request.setUser(pojo);
		request.setBeeCredentials(getCurrentBeeCredentials());

		SignupUserResponse response = beeServiceAPI.signupUser(request);

		// The service hash is written back to the same user object, which is then saved locally
		// and returned.
		user.setBeeHashId(response.getHashId());

		DBHelper.saveUser(user, context);
		return user;
	}

	public void login(final String email, final String password)
			throws BeeClientException {
		try {
			doLogin(email, password);
		} catch (BeeServiceException e) {
			// A failed login wipes keys, users and studies, so a half-finished login cannot leave
			// stored keys behind that make isUserLoggedIn return true. A BeeClientException thrown
			// before the service call (missing email or password) passes through without clearing.
			clearLocalDatabase();
			throw toBeeClientException(e);
		} catch (RuntimeException e) {
            AppLogger.e("Error on login", e);
            clearLocalDatabase();
            throw e;
        }
	}

	private void doLogin(String email, String password)
			throws BeeServiceException, BeeClientException {
		if (email == null) {
			throw new BeeClientException("Email must be specified",
					IxratecErrorCode.EMAIL_REQUIRED.getErrorCode());
		}

		if (password == null) {
			throw new BeeClientException("Password must be specified",
					IxratecErrorCode.PASSWORD_REQUIRED.getErrorCode());
		}

		// Order matters here. The credentials are cached before syncCurrentUser, which reads the
		// field. syncCurrentUser stores the keys and the user, and getCurrentUser, used by
		// loadStudies and restorePatients, depends on them.
		BeeServiceKeys beeKeys = loadBeeKeys(email, password);
		this.credentials = EntitiesConverter.toBeeCredentials(beeKeys);

		syncCurrentUser(beeKeys);

		List<Study> allStudies;
		allStudies = loadStudies();
		saveStudies(allStudies);
		restorePatients();

		synchronizer.forceSynchronization();
	}

	public void syncCurrentUser(BeeServiceKeys beeKeys)
			throws BeeServiceException, BeeClientException {
		// With null keys this only asserts that a user is logged in. With keys (the login path),
		// they are stored under the user hash returned by the service.
		if (beeKeys == null) {
			getCurrentBeeCredentials();
		}

		GetUserRequest guRequest = new GetUserRequest();
		guRequest.setBeeCredentials(credentials);
		GetUserResponse userResponse = beeServiceAPI.getUser(guRequest);

		GetReportRequestsRequest reportsRequest = new GetReportRequestsRequest();
		reportsRequest.setBeeCredentials(credentials);
		GetReportRequestsResponse reportRequestsResponse = beeServiceAPI
				.getReportRequests(reportsRequest);

		if (beeKeys != null) {
			beeKeys.setUserId(userResponse.getHashId());
			DBHelper.saveBeeKeys(beeKeys, context);
		}

		User user = EntitiesConverter.toUser(userResponse);
		user.setBeeHashId(userResponse.getHashId());
		// The local hash and the service hash are set to the same server value for the current
		// user.
		user.setHashId(userResponse.getHashId());
		user.setReportRequests(reportRequestsResponse.getResponse());

		// The user must be saved before the settings lookup, because getCurrentUserSettings
		// resolves the stored user.
		DBHelper.saveUser(user, context);

		UserSettings settings = getCurrentUserSettings();
		// Bit 0x40 of the user types selects veterinarian mode. Any other value selects doctor
		// mode.
		if ((userResponse.getTypes() & 0x40) > 0) {
			settings.setMode(UserSettings.VETERINARIAN_MODE);
		} else {
			settings.setMode(UserSettings.DOCTOR_MODE);
		}
		saveUserSettings(settings);
	}
	
	/**
	 * This is the network half of a two-step sync and does not touch the database. When responses
	 * are already held and not yet applied, it does not fetch again, so they are never overwritten
	 * unseen.
	 */
	public void fetchSyncDataIfNeeded() throws BeeServiceException, BeeClientException {
		User currentUser = getCurrentUser();
		if (currentUser == null) {
			return;
		}
		if ( syncUser == null) {
			AppLogger.f("fetch sync data",1,false);
			getCurrentBeeCredentials();
			GetUserRequest guRequest = new GetUserRequest();
			guRequest.setBeeCredentials(credentials);
			GetUserResponse user = beeServiceAPI.getUser(guRequest);
			GetReportRequestsRequest reportsRequest = new GetReportRequestsRequest();
			reportsRequest.setBeeCredentials(credentials);
			GetReportRequestsResponse reportsResponse = beeServiceAPI.getReportRequests(reportsRequest);
			syncUser = user;
			syncReportsResponse = reportsResponse;
		}
	}

	public boolean applySyncDataIfNeeded() throws BeeClientException {
		User currentUser = getCurrentUser();
		if (currentUser == null) {
			return false;
		}
		// The fetch step sets both fields together, so both are non-null here. They are cleared
		// after applying, so each fetch is applied only once.
		if ( (syncUser != null) || (syncReportsResponse != null)) {
			AppLogger.f("apply sync data",1,false);
			User user = EntitiesConverter.toUser(syncUser);
			user.setBeeHashId(syncUser.getHashId());
			user.setHashId(syncUser.getHashId());
			user.setReportRequests(syncReportsResponse.getResponse());
	
			DBHelper.saveUser(user, context);
	
			UserSettings settings = getCurrentUserSettings();
			if ((syncUser.getTypes() & 0x40) > 0) {
				settings.setMode(UserSettings.VETERINARIAN_MODE);
			} else {
				settings.setMode(UserSettings.DOCTOR_MODE);
			}
			saveUserSettings(settings);
			syncUser = null;
			syncReportsResponse = null;
			return true;
		}
		return false;
	}
	

	public void setLocale(String locale) throws BeeClientException {
		User user = getCurrentUser();
		user.setLocale(locale);
		DBHelper.saveUser(user, context);
	}
	
	private List<UserPojo> decryptPatients(List<UserPojo> patients) {
		for (UserPojo pojo : patients) {
			try {
				beeCipher.decryptUser(pojo);
			} catch (Exception e) {
				loge("[decryption]", "Error on decryption patient " + pojo.getHashId() + ", skipping", e);
			}
		}
		return patients;
	}

	public void logout() throws BeeClientException {
		// The cached credentials are dropped first; otherwise getBeeCredentials would keep serving
		// them after the key table is cleared.
		credentials = null;
		clearLocalDatabase();
	}

	/**
	 * Only keys, users and studies are cleared. Settings, storage values and backup files remain.
	 */
	private void clearLocalDatabase() {
		SQLiteTableUtils.clearTable(BeeServiceKeys.class, context);
		SQLiteTableUtils.clearTable(User.class, context);
		SQLiteTableUtils.clearTable(Study.class, context);
	}
	
	public String getDeviceInfo(final String deviceId, final String deviceClass, String deviceFw, String numOfWires) throws BeeClientException {
	    GetDeviceInfoRequest request = new GetDeviceInfoRequest();
	    request.setBeeCredentials(getCurrentBeeCredentials());
	    request.setDeviceId(deviceId);  
	    request.setDeviceClass(deviceClass);
	    request.setDeviceFW(deviceFw);
	    // A value that cannot be parsed is logged and left unset, and the request is still sent.
	    if (numOfWires != null) {
		    try {
		    		int num = Integer.parseInt(numOfWires);
		    		request.setNumOfWires(num);
		    } catch (Exception e) {
		    		AppLogger.f("cannot convert numOfWires to int " + numOfWires,1,true);
		    }
	    }
	    GetDeviceInfoResponse response;
		try {
			response = beeServiceAPI.getDeviceInfo(request);
		} catch (Exception e) {
			throw new BeeClientException("Can't get device info for device: " + deviceId, 
                    IxratecErrorCode.UNEXPECTED_ERROR.getErrorCode());
		}
	    return response.getResponse();       
    }
	
	public void notifyDeviceStatus(final String deviceId, final String deviceClass, final int deviceStatus) throws BeeClientException {
	    NotifyDeviceStatusRequest request = new NotifyDeviceStatusRequest();
	    request.setBeeCredentials(getCurrentBeeCredentials());
	    request.setDeviceId(deviceId);  
	    request.setDeviceClass(deviceClass);
	    request.setDeviceStatus(deviceStatus);
	    try {
			beeServiceAPI.notifyDeviceStatus(request);
		} catch (Exception e) {
			throw new BeeClientException("Can't notify device status info for device: " + deviceId, 
                    IxratecErrorCode.UNEXPECTED_ERROR.getErrorCode());
		}

    } 
	
	public void remoteAccessPortCreated(String host, int port, int electrodesPosition) throws BeeClientException {
	   RemoteAccessPortCreatedRequest  request = new RemoteAccessPortCreatedRequest();
	   request.setBeeCredentials(getCurrentBeeCredentials());
	   request.setPort(port);
	   request.setElectrodesPosition(electrodesPosition);
	   request.setHost(host);
	   // Only a missing or expired login throws here. A failing service call is ignored.
	   try {
			beeServiceAPI.remoteAccessPortCreated(request);
		} catch (Exception e) {
		}
	}

	
	public void remoteMonitorStart(String id) throws BeeClientException {
		   RemoteMonitorStartRequest request = new RemoteMonitorStartRequest();
		   request.setBeeCredentials(getCurrentBeeCredentials());
		   request.setId(id);
		   try {
				beeServiceAPI.remoteMonitorStart(request);
			} catch (Exception e) {
		}
	}
	
	public void remoteMonitorStop() throws BeeClientException {
		   RemoteMonitorStopRequest request = new RemoteMonitorStopRequest();
		   request.setBeeCredentials(getCurrentBeeCredentials());
		   try {
				beeServiceAPI.remoteMonitorStop(request);
			} catch (Exception e) {
		}
	}
	
	public Study getRemoteStudy(String prefix) {
		   Study study = null;
		   // Any failure, including not being logged in, yields null.
		   try {
			   GetRemoteStudyRequest request = new GetRemoteStudyRequest();
			   request.setBeeCredentials(getCurrentBeeCredentials());
			   request.setLocalRecId(prefix);
			   StudyPojo response = beeServiceAPI.getRemoteStudy(request).getStudy();
			   study = EntitiesConverter.toStudy(response);
		   } catch (Exception e) {
			   AppLogger.f("get remote study error " + e.getMessage(),1,true);
		   }
		   return study;
	}
	

	public User getRemotePatient(String localUserId) {
		   User patient = null;
		   try {
			   GetRemotePatientRequest request = new GetRemotePatientRequest();
			   request.setBeeCredentials(getCurrentBeeCredentials());
			   request.setLocalUserId(localUserId);
			   UserPojo response = beeServiceAPI.getRemotePatient(request).getPatient();
			   patient = EntitiesConverter.toUser(response);
		   } catch (Exception e) {
			   AppLogger.f("get remote patient error " + e.getMessage(),1,true);
		   }
		   return patient; 
	}
	
	public String CheckForAppUpdates(String appVersion, String mobileDevice, String osVersion) throws BeeClientException, BeeServiceException {
		CheckForAppUpdatesRequest request = new CheckForAppUpdatesRequest();
	    request.setBeeCredentials(getCurrentBeeCredentials());
	    request.setAppVersion(appVersion);
	    request.setMobileDevice(mobileDevice);
	    request.setOsVersion(osVersion);
	    return beeServiceAPI.CheckForAppUpdates(request).getResponse();
	}
	
	public List<Study> loadStudies() throws BeeServiceException,
			BeeClientException {
		List<Study> result = new ArrayList<Study>();
		int loaded = 0;
		int page = 0;
		ListStudiesResponse lsResponse;
		// Pages of 100 are requested until the running count reaches the total reported by the
		// latest page. For example, a total of 250 takes pages 0, 1 and 2.
		do {
			ListStudiesRequest lsRequest = new ListStudiesRequest();
			lsRequest.setPage(page);
			lsRequest.setLimit(100);
			lsRequest.setBeeCredentials(getCurrentBeeCredentials());
			lsResponse = beeServiceAPI.listCreatedStudies(lsRequest);
			loaded += lsResponse.getItems().size();
			page++;
			// Studies without a local study hash are dropped by toStudyList.
			result.addAll(toStudyList(lsResponse.getItems()));
		} while (loaded < lsResponse.getTotalItems());

		return result;
	}

	public List<User> loadPatients() throws BeeClientException,
			BeeServiceException {
		List<User> result = new ArrayList<User>();
		int loaded = 0;
		int page = 0;
		ListPatientsResponse lpResponse;
		do {
			ListPatientsRequest lpRequest = new ListPatientsRequest();
			lpRequest.setPage(page);
			lpRequest.setLimit(100);
			lpRequest.setBeeCredentials(getCurrentBeeCredentials());
			lpResponse = beeServiceAPI.listPatients(lpRequest);
			loaded += lpResponse.getItems().size();
			page++;
			// A patient that fails to decrypt is logged and still returned in the state it was
			// received.
			List<User> users = toUserList( decryptPatients(lpResponse.getItems()) );
			result.addAll(users);
		} while (loaded < lpResponse.getTotalItems());

		return result;
	}

	public void updatePatient(User user) throws BeeClientException,
			IOException, BeeServiceException {
		UpdateUserRequest request = new UpdateUserRequest();
		request.setBeeCredentials(getCurrentBeeCredentials());
		request.setUser(beeCipher.encryptUser(
				EntitiesConverter.toUserPojo(user), EncryptionType.NONE));
		beeServiceAPI.updateUser(request);
	}

	public synchronized void updateRemoteStudy(Study study) throws BeeServiceException, BeeClientException, IOException, S3ManagerException {
		Study remoteStudy = getRemoteStudy(study.getStudyHashId());
		// The upload is skipped when the remote copy is at least as new as the local one. A null
		// remote (not found, or any lookup failure) always leads to an upload.
		if (remoteStudy != null && !remoteStudy.getUpdateTimeGMT().before(study.getUpdateTimeGMT())) {
			return;
		}
		PrepareStudyUploadResponse psResponse = prepareStudyUpload("study");
		String patId = study.getPatientHashId();
		study.setBucket(psResponse.getBucket());
		if (StringUtils.isBlank(patId)) {
			throw new IllegalArgumentException("Patient hash ID must not be empty");
		}

		User patient = getUser(patId);
		if (patient == null) {
			throw new BeeClientException("Patient " + patId + " not found", IxratecErrorCode.PATIENT_NOT_FOUND.getErrorCode());
		}
		if (StringUtils.isBlank(patient.getBeeHashId())) {
			patient = signUpUser(patient);
		}

		study.setPatientBeeHashId(patient.getBeeHashId());
		EcgFilesCase toUploadCase = AppController.getInstance(context).findLocalStudy(study.getStudyHashId());
		S3ManagerLite s3 = S3ManagerFactory.create(psResponse.getAwsCredentials());
		RecordType recordType = toUploadCase.getIxratecFiles().getType();
		S3PubLinks links = uploadStudyFiles(toUploadCase.getIxratecFiles().getFiles(), psResponse.getBucket(), s3, null, recordType);

		StudyPojo pojo = EntitiesConverter.toStudyPojo(study);
		UpdateStudyRequest usRequest = new UpdateStudyRequest();
		usRequest.setBeeCredentials(getCurrentBeeCredentials());
		usRequest.setStudy(pojo);
		
		pojo.setExternalLink(links.signalFileLink);
		pojo.setSoundFileLink(links.audioFileLink);
		// The prefix must be copied from the local hash before the study hash is replaced with the
		// service hash on the next lines. getRecordStatus also reads this prefix.
		pojo.setStudyPrefix(pojo.getLocalStudyHashId());
		pojo.setStatus(getRecordStatus(s3, pojo));
		pojo.setStudyHashId(study.getStudyBeeHashId());
		usRequest.setRecordType(toUploadCase.getIxratecFiles().getType());
		
		beeServiceAPI.updateStudy(usRequest);
		
	}

	
	public void updateLocalStudy(Study study) throws BeeServiceException, BeeClientException, S3ManagerException {
		PrepareStudyUploadResponse psResponse = prepareStudyUpload("study");
		S3ManagerLite s3 = S3ManagerFactory.create(psResponse.getAwsCredentials());		
        String prefix =  study.getStudyPrefix();
        if (StringUtils.isBlank(prefix)) {
            prefix = study.getStudyHashId();
        }
		List<S3ObjectSummary> objectsList = s3.listObjects(study.getBucket(), prefix);
		// No remote objects, or more than 6, abort before any download starts.
		if (objectsList.size() == 0) {
			throw new BeeClientException("No remote study with prefix " + study.getStudyPrefix(), 
					IxratecErrorCode.STUDY_NOT_FOUND.getErrorCode());
		}
		if (objectsList.size() > 6) {
			throw new BeeClientException("Too many files for download, check prefix: " + prefix, 
					IxratecErrorCode.UNABLE_TRANSFER_FILE.getErrorCode());
		}
		File recordsDir = getRecordsDirectory();
		List<FileTransferRequest> downloadList = new ArrayList<FileTransferRequest>(objectsList.size());
		for (S3ObjectSummary object : objectsList) {
			FileTransferRequest request = new FileTransferRequest();
			request.setFileToTransfer(resolveInDirectory(recordsDir, object.getKey()));
			request.setBucket(study.getBucket());
			request.setObjectName(object.getKey());
			downloadList.add(request);
		}
		// All keys are validated while the request list is built, so an invalid key fails before
		// any file is written.
		for (FileTransferRequest request : downloadList) {
			s3.download(request);
		}

	}

	/**
	 * Object keys come from a remote listing and are joined straight onto the records directory.
	 * The canonical path of the result must stay under the directory, so a key such as "../x" is
	 * rejected before anything is written. The separator is appended to the base so that "/a/recs"
	 * does not also accept "/a/recs2/file".
	 */
	private File resolveInDirectory(File directory, String name) throws BeeClientException {
		File file = new File(directory.getAbsolutePath() + File.separatorChar + name);
		try {
			String base = directory.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			if (!file.getCanonicalPath().startsWith(base)) {
				throw new BeeClientException("Invalid object key: " + name,
						IxratecErrorCode.UNABLE_TRANSFER_FILE.getErrorCode());
			}
		} catch (IOException e) {
			throw toBeeClientException(e);
		}
		return file;
	}

	public PrepareStudyUploadResponse prepareStudyUpload(String type)
			throws BeeServiceException, BeeClientException {
		PrepareStudyUploadRequest psRequest = new PrepareStudyUploadRequest();
		psRequest.setRequestType(type);
		psRequest.setBeeCredentials(getCurrentBeeCredentials());
		return beeServiceAPI.prepareStudyUpload(psRequest);
	}

	public void asyncBackupPatients() {
		// Backups run on one daemon thread, so they execute one after another. A
		// BeeClientException is only logged.
		backupThread.submit(new Runnable() {

			@Override
			public void run() {
				try {
					backupPatients();
				} catch (BeeClientException e) {
					loge("", "Error on backing up patients", e);
				}
			}
		});
	}

	/**
	 * Synchronized so that two backups cannot interleave deleting and writing the same file. The
	 * old backup is deleted first, so the file holds only the current patient list, with the
	 * current user excluded.
	 */
	public synchronized void backupPatients() throws BeeClientException {
		List<User> patients = listPatients(null);
		File backupDB = getBackupDB();
		if (backupDB.exists()) {
			backupDB.delete();
		}

		DBHelper.saveUsers(patients, backupDB, context);
	}

	public void restorePatients() throws BeeClientException {
		File backupDB = getBackupDB();

		List<User> patients = DBHelper.getAllUsers(backupDB, context);

		DBHelper.saveUsers(patients, context);
	}

	/**
	 * The backup file is "<current user hash>.dat" in the records directory, so the user must
	 * already be stored.
	 */
	private File getBackupDB() throws BeeClientException {
		File recordsDir = getRecordsDirectory();
		User currentUser = getCurrentUser();
		String hashId = currentUser.getHashId();

		return new File(recordsDir.getAbsolutePath() + File.separatorChar
				+ hashId + BACKUP_FILE_EXTENSION);
	}

	/**
	 * The update time is stamped before saving. With fullSync the synchronizer is forced;
	 * otherwise only this user is pushed to the remote.
	 */
	public User saveUser(final User user, boolean fullSync) {
		genHashIdIfNeed(user);
		userChanged(user);
		DBHelper.saveUser(user, context);
		if (fullSync)
			synchronizer.forceSynchronization();
		else
			AppController.getInstance(context).updateRemoteUser(user);

		return user;
	}

	/**
	 * A hash is generated only when the current one is blank. Patients and animals get one from
	 * their name (or "Anonymous"), birth date (or now) and a random int, so two patients with the
	 * same name and date still differ. Doctors take their service hash. Other types keep the blank
	 * value.
	 */
	public User genHashIdIfNeed(final User user) {
		if (StringUtils.isBlank(user.getHashId())) {
			String hashId = user.getHashId();

			if ("patient".equals(user.getUserType()) || "animal".equals(user.getUserType())) {
				String name;
				if (StringUtils.isBlank(user.getName())) {
					name = "Anonymous";
				} else {
					name = user.getName();
				}
				Date birthDate = user.getBirthDate();
				if (birthDate == null) {
					birthDate = new Date();
				}
				int random = this.random.nextInt();

				
				hashId = IxratecIDCalculator.calculatePatientId(name,
							birthDate, random);
				
				
			} else if ("doctor".equals(user.getUserType())) {
				hashId = user.getBeeHashId();
			}
			user.setHashId(hashId);
		}

		return user;
	}

	public synchronized void saveUsers(final List<User> users) {
		for (User user : users) {
			genHashIdIfNeed(user);
		}
		DBHelper.saveUsers(users, context);
	}

	public synchronized void saveStudies(final List<Study> studies) {
		DBHelper.saveStudies(studies, context);
	}

	/**
	 * A blank or unknown hash produces a new "Anonymous" patient. A blank hash is filled in by
	 * saveUser, which also forces a full sync. The type follows the current user's mode.
	 */
	public User addPatient(final String hashId) throws BeeClientException {
		User user = null;

		if (!StringUtils.isBlank(hashId)) {
			user = getUser(hashId);
		}
		if (user == null) {
			user = new User();
			user.setName("Anonymous");
			user.setFirstName("Anonymous");
			user.setLastName("Anonymous");
			user.setHashId(hashId);
			setUserType(user);
			saveUser(user, true);
		}
		return user;
	}

	public void deleteUser(final String hashId) {
		DBHelper.deleteUser(hashId, context);
	}

	public List<Study> listStudies() {
		return listStudies("");
	}

	public List<Study> listStudies(String searchCriteria) {
		return DBHelper.getStudies(context, searchCriteria);
	}

	public Study getStudy(String hashId) {
		return DBHelper.getStudy(hashId, context);
	}
	
	
	private String getNoAnonymousPatientsSearchCriteria() {
		// Excludes the "Anonymous" placeholder name that addPatient assigns, compared
		// case-insensitively.
		return "name IS NOT NULL AND lower(name) != 'anonymous'";
	}

	private String getRemoveDoctorFromPatientsListSearchCriteria() throws BeeClientException {
		User doctor = getCurrentUser();
		// Excludes the current user, so the doctor never appears in patient lists.
		return "hash_id != '" + doctor.getHashId() + "'";
	}

	private String getFilterSearchCriteria(String filterQuery) {
		// Escape single quotes so the term stays inside the SQL string literal
		return "lower(name) LIKE '%"+ filterQuery.replace("'", "''") + "%'";  			
	}

	private String getNotAnonymousPatientFullSearchCriteria(String filterQuery) throws BeeClientException {
		String searchCriteria = getNoAnonymousPatientsSearchCriteria() + " AND " + getRemoveDoctorFromPatientsListSearchCriteria();

		if(filterQuery!=null && !filterQuery.isEmpty())
			searchCriteria+= " AND " + getFilterSearchCriteria(filterQuery);

		return searchCriteria;
	}
	
	public int getNotAnonymusPatientsNumber(String filterQuery) throws BeeClientException {
		return DBHelper.getUsersNumber(context, getNotAnonymousPatientFullSearchCriteria(filterQuery));
	}

	public List<User> listPatients(final String hashId) throws BeeClientException {
		return listPatients(hashId, getRemoveDoctorFromPatientsListSearchCriteria(), "", 0, 0);
	}
	
	public List<User> listNotAnonymousPatients(int offset, int limit, String filterQuery) throws BeeClientException {
		return listPatients("", getNotAnonymousPatientFullSearchCriteria(filterQuery), "last_created_record_time DESC", offset, limit);
	}
	
	public List<User> listPatients(final String hashId, String searchCriteria, String sortOrder, int offset, int limit) throws BeeClientException {

		// A non-blank hash returns a single-element list, and that element is null when no local
		// user has the hash.
		if (!StringUtils.isBlank(hashId)) {
			User user = DBHelper.getUser(hashId, context);
			return Arrays.asList(user);
		}
		
		
		return DBHelper.getAllUsers(context, searchCriteria, sortOrder, offset, limit); 
	}



	public void uploadAttachment(String studyHashId,
			AttachmentItem attachmentItem, File attachFile)
			throws BeeClientException, BeeServiceException, S3ManagerException {
		PrepareStudyUploadResponse psResponse = prepareStudyUpload("attachment");
		AddAttachmentRequest aaRequest = new AddAttachmentRequest();
		// A missing file still registers the attachment, marked "MISSING_FILE", with no upload.
		if (attachFile.exists()) {
			S3ManagerLite s3 = S3ManagerFactory.create(psResponse
					.getAwsCredentials());
			FileTransferRequest request = new FileTransferRequest();
			request.setBucket(psResponse.getBucket());
			request.setFileToTransfer(attachFile);
			request.setContentType(attachmentItem.getFile().getMimeType());
			request.setObjectName(attachmentItem.getFile().getKey());
			ProgressMonitor pm = new ProgressMonitor();
			request.setProgress(pm);
			s3.upload(request);
		} else {
			aaRequest.setError("MISSING_FILE");
		}
		aaRequest.setBeeCredentials(getCurrentBeeCredentials());
		aaRequest.setAttachmentItem(attachmentItem);
		aaRequest.setBucket(psResponse.getBucket());
		aaRequest.setStudyHashId(studyHashId);
		beeServiceAPI.addAttachment(aaRequest);
	}

	public ProgressMonitor getStudyTransferProgress(final String studyHashId) {
		return pmMap.get(studyHashId);
	}
	
	public ProgressMonitor uploadStudyAsync(final EcgFilesCase fc){
		Study study = EntitiesConverter.toStudy(fc);
		return uploadStudyAsync(study, fc.getIxratecFiles().getType(), fc.getIxratecFiles().getFiles());
	}
	
	private ProgressMonitor queueUpload(final Study study, final RecordType recordType, final List<File> filesToUpload){

		final ProgressMonitor pm = new ProgressMonitor();
		// The monitor is marked transferring before it is queued and stored, so a second call for
		// the same study reuses it.
		pm.transferring();
		uploadPool.submit(new Runnable() {

			@Override
			public void run() {
				try {
					// Any exception, including one thrown before uploadStudy can update the
					// monitor, marks the transfer failed here.
					uploadStudy(study, recordType, filesToUpload, pm);
				} catch (BeeClientException e) {
					pm.transferFailed();
					loge(UPLOADING_LOG_TAG, e.getMessage(), e);
					AppLogger.f("Upload failed BeeClientException: " + study.getStudyHashId() + " " + e.getMessage(),1,true);
				} catch (Exception e) {
					pm.transferFailed();
					AppLogger.f("Upload failed: " + study.getStudyHashId() + " " + e.getMessage(),1,true);
				}
			}

		});
		return pm;
	}
	
	/**
	 * One upload per study hash is allowed at a time. A monitor that is still transferring is
	 * returned as is. A finished or failed one is dropped and a new upload is queued. A monitor in
	 * any other state is replaced.
	 */
	public synchronized ProgressMonitor uploadStudyAsync(final Study study, final RecordType recordType, final List<File> filesToUpload)
	{

		if (pmMap.get(study.getStudyHashId()) != null) {
			ProgressMonitor pm = pmMap.get(study.getStudyHashId());
			if ((pm.getStatus() == ProgressMonitor.TRANSFERRING_FINISHED_STATUS_CODE)||(pm.getStatus() == ProgressMonitor.TRANSFERRING_FAILED_STATUS_CODE)) {
				pmMap.remove(study.getStudyHashId());
			} else if (pm.getStatus() == ProgressMonitor.TRANSFERRING_STATUS_CODE) {
				AppLogger.f(study.getStudyHashId() + " uploadStudyAsync in map. return progress",1,false);
				return pm;
			}
		}
		
		AppLogger.f("queueUpload " + study.getStudyHashId() + " start",1,false);
		try {
			AppLogger.f("Is Wifi available ? " + (Utils.isNetworkAvailable(context)?"true":"false"),1,false);
		} catch (Exception e) {
			AppLogger.f("Couldnot check for Wifi availability",1,false);
		}
		
		ProgressMonitor pm = queueUpload(study,recordType, filesToUpload);
		pmMap.put(study.getStudyHashId(), pm);
		return pm;
		
	}

	public void uploadStudy(Study study, RecordType recordType,
			List<File> filesToUpload, ProgressMonitor pm)
			throws BeeClientException {
		try {
			doUploadStudy(study, recordType, filesToUpload, pm);
			// The monitor is marked complete only after the studyUploaded call and the local save
			// succeed.
			pm.allTransfersComplete();
		} catch (BeeServiceException e) {
			pm.transferFailed();
			throw toBeeClientException(e);
		} catch (S3ManagerException e) {
			throw toBeeClientException(e);
		} catch (UserAccountException e) {
			pm.transferFailed();
			throw toBeeClientException(e);
		} catch (TorvebexException e) {
			pm.transferFailed();
			throw toBeeClientException(e);
		} catch (IOException e) {
			pm.transferFailed();
			throw toBeeClientException(e);
		}
	}

	private void doUploadStudy(final Study study, final RecordType recordType,
			final List<File> filesToUpload, final ProgressMonitor pm)
			throws BeeClientException, BeeServiceException, S3ManagerException,
			RecordNotFoundException, IOException, PatientNotFoundException {
		logd(UPLOADING_LOG_TAG, "Prepare study " + study.getStudyHashId() + " to upload");
		AppLogger.f("Prepare study " + study.getStudyHashId() + " to upload",1,false);

		// The prepare call supplies the bucket, the storage credentials and a provisional study
		// hash. The final hash comes from studyUploaded and replaces this one before the study is
		// saved locally.
		PrepareStudyUploadResponse psResponse = prepareStudyUpload("study");
		study.setStudyBeeHashId(psResponse.getHashId());
		study.setBucket(psResponse.getBucket());

		logd(UPLOADING_LOG_TAG, "Got study ID: " + psResponse.getHashId());
		AppLogger.f(study.getStudyHashId() + " calling uploadStudyFiles",1,false);
		logd(UPLOADING_LOG_TAG, "Prepare uploading files num: " + filesToUpload.size());
		S3ManagerLite s3 = S3ManagerFactory.create(psResponse
				.getAwsCredentials());
		
		S3PubLinks links = uploadStudyFiles(filesToUpload, psResponse.getBucket(), s3, pm, recordType);


		logd(UPLOADING_LOG_TAG, "Study uploaded request");
		AppLogger.f(study.getStudyHashId() + " Study uploaded request",1,false);
		StudyUploadedRequest suRequest = new StudyUploadedRequest();
		suRequest.setBeeCredentials(getCurrentBeeCredentials());

		StudyPojo pojo = EntitiesConverter.toStudyPojo(study);
		if (StringUtils.isBlank(pojo.getCreatorHashId())) {
			pojo.setCreatorHashId(getCurrentUser().getBeeHashId());
		}

		if (StringUtils.isBlank(pojo.getPatientHashId())) {
			// When the study has no service patient, a local patient is found or created as
			// "Anonymous" and signed up if it has no service hash yet. If the study had no local
			// patient at all, the new local hash is also written into the session.
			User patient = addPatient(study.getPatientHashId());
			if (StringUtils.isBlank(patient.getBeeHashId())) {
				patient = signUpUser(patient);
				study.setPatientBeeHashId(patient.getBeeHashId());
				logd(UPLOADING_LOG_TAG, "Signed up new patient " + patient.getBeeHashId());
				AppLogger.f(study.getStudyHashId() + " Signed up new patient " + patient.getBeeHashId(),1,false);
			}
			if (StringUtils.isBlank(study.getPatientHashId()))
				AppController.getInstance(null).setPatientToSession(
						study.getStudyHashId(),
						study.getQuestionnaire(),
						patient.getHashId());
			pojo.setPatientHashId(patient.getBeeHashId());
		}

		suRequest.setStudy(pojo);
		pojo.setExternalLink(links.signalFileLink);
		pojo.setSoundFileLink(links.audioFileLink);
		// The prefix must be set before getRecordStatus, which lists objects under it. The files
		// must already be uploaded so the status reflects them.
		pojo.setStudyPrefix(pojo.getLocalStudyHashId());
		pojo.setStatus(getRecordStatus(s3, pojo));
		suRequest.setRecordType(recordType);
		User currentUser = getCurrentUser();
		suRequest.setLocale(currentUser.getLocale());
		suRequest.setSwVersion(AppController.getInstance(null).getSwVersionName());

		StudyUploadedResponse suResponse = beeServiceAPI
				.studyUploaded(suRequest);
		study.setStudyBeeHashId(suResponse.getHashId());
		DBHelper.saveStudy(study, context);

		logd(UPLOADING_LOG_TAG, "Done");
		AppLogger.f(study.getStudyHashId() + " Study upload done",1,false);

	}


	private class S3PubLinks {

		final String signalFileLink;
		final String audioFileLink;

		private S3PubLinks(String signalFileLink, String audioFileLink) {
			this.signalFileLink = signalFileLink;
			this.audioFileLink = audioFileLink;
		}
	}

	/**
	 * This works in two passes. First it builds every request and registers each file with the
	 * progress monitor, so the monitor knows the full set before the first byte is sent. Then it
	 * uploads in list order and makes the chosen objects public.
	 */
	private S3PubLinks uploadStudyFiles(List<File> filesToUpload, String bucket, S3ManagerLite s3, ProgressMonitor pm, RecordType recordType) throws S3ManagerException, IOException {
		String signalFileLink = "";
		String audioFileLink = "";
		ArrayList<FileTransferRequest> requests 
			= new ArrayList<FileTransferRequest>(filesToUpload.size());
		for (File file : filesToUpload) {
			FileTransferRequest trRequest = new FileTransferRequest();
			trRequest.setBucket(bucket);
			// Gzip is the default. Files that match none of the rules below keep it, with no
			// content type or encoding set.
			trRequest.setCompressor(CompressorFactory.createGZipCompressor());
			trRequest.setFileToTransfer(file);
			trRequest.setObjectName(file.getName());
			if (pm != null)
				trRequest.setProgress(pm);

			if (file.getName().endsWith(AppController.getIxratecFormatSignalFileExtension()) 
					|| file.getName().endsWith(AppController.getIxratecSpirometerFileExtension())
					|| file.getName().endsWith(AppController.getIxratecQuestionnaireFileExtension())
					|| file.getName().endsWith(AppController.getIxratecAttachmentsFileExtension())
					|| file.getName().endsWith(AppController.getIxratecStudyInfoExtension())
					) {
				// Files with these extensions can hold either format. Only JSON content is sent
				// gzipped and marked with a gzip encoding. Anything else is sent as raw
				// octet-stream with compression removed.
				if (isJson(file)) {
					trRequest.setContentType("application/json");
					trRequest.setContentEncoding("gzip");
				} else {
					trRequest.setCompressor(null);
					trRequest.setContentType("application/octet-stream");
				}
			} else if (file.getName().endsWith(AppController.getIxratecAudioWavFileExtension())) {
				trRequest.setContentType("audio/wav");
				trRequest.setCompressor(null);
			} else if (file.getName().endsWith(AppController.getIxratecRecordInfoFileExtension()) && 
					(recordType == RecordType.HOLTER_BIN)) {
				trRequest.setCompressor(CompressorFactory.createXzCompressor());
				trRequest.setContentEncoding("xz");
				// For holter records, the record-info file sent is the copy of the same name in
				// the "toUpload" subfolder next to the original. The object name stays the
				// original file name.
				String toUploadRiPath = file.getParent()+File.separatorChar+"toUpload"+File.separatorChar+file.getName();
				File toUploadRi = new File(toUploadRiPath);
				trRequest.setFileToTransfer(toUploadRi);
				
			}
			if (pm != null)
				pm.addFile(trRequest.getFileToTransfer());
			requests.add(trRequest);
		}
		for (FileTransferRequest request : requests) {
			File file = request.getFileToTransfer();
			logd(UPLOADING_LOG_TAG, "Start uploading " + file.getName() + " to " + bucket);
			s3.upload(request);
			logd(UPLOADING_LOG_TAG, "Uploaded");

			if (file.getName().endsWith(AppController.getIxratecFormatSignalFileExtension())
					|| file.getName().endsWith(AppController.getIxratecSpirometerFileExtension())
					|| file.getName().endsWith(AppController.getIxratecQuestionnaireFileExtension())
					|| file.getName().endsWith(AppController.getIxratecAttachmentsFileExtension())
					) {
				// If several signal-type files are present, the link returned is the one from the
				// last file uploaded.
				signalFileLink = s3.makeObjectPublic(
						request.getBucket(),
						request.getObjectName());
				logd(UPLOADING_LOG_TAG, "Link: " + signalFileLink);
			} else if (file.getName().endsWith(AppController.getIxratecAudioWavFileExtension())) {
				String audioFileLinkPublic = s3.makeObjectPublic(
						request.getBucket(),
						request.getObjectName());
				// Raw audio is made public but never becomes the returned audio link.
				if (!file.getName().contains("_raw")) {
					audioFileLink = audioFileLinkPublic;
				}
				logd(UPLOADING_LOG_TAG, "Link: " + audioFileLink);
			} else if (file.getName().endsWith(AppController.getIxratecStudyInfoExtension())) {
				// Study info is made public, but its link is not returned.
				s3.makeObjectPublic(
						request.getBucket(),
						request.getObjectName());
				
			}
		}
		return new S3PubLinks(signalFileLink, audioFileLink);
	}

	/**
	 * Lists every object under the study prefix and ORs together one status code per object.
	 * Because of the labeled break, an object counts only for the first file kind whose extension
	 * it matches. If two objects match kinds with codes 1 and 4, for example, the status is 5. An
	 * empty listing gives 0.
	 */
	private int getRecordStatus(S3ManagerLite s3manager, StudyPojo pojo) {
		List<S3ObjectSummary> list = s3manager.listObjects(
				pojo.getAwsS3bucketName(), pojo.getStudyPrefix());
		int status = 0;

		// Combine the status bits of every known file type present in the study
		for (S3ObjectSummary summary : list) {
			
			String name = summary.getKey();
			FileLoop:
			for (IxratecFile bf : IxratecFile.values()) {
				for (String ext : bf.getExtensions()) {
					if (name.endsWith(ext)) {
						status |= bf.getStatusCode();
						break FileLoop;
					}
				}
			}
		}

		return status;
	}
	

	public UserSettings getCurrentUserSettings() throws BeeClientException {
		User user = getCurrentUser();
		return getUserSettings(user.getHashId());
	}

	public void saveUserSettings(final UserSettings settings) {
		DBHelper.saveUserSettings(settings, context);
	}

	/**
	 * The default settings object is not stored until saveUserSettings is called.
	 */
	private UserSettings getUserSettings(final String userId) {
		UserSettings userSettings = DBHelper.getUserSettings(userId, context);
		if (userSettings == null) {
			userSettings = new UserSettings();
			userSettings.setUserId(userId);
		}
		return userSettings;
	}

	/**
	 * When no path is stored, the default "<ecg files directory>/<lower-case email>" is saved to
	 * the settings, so later changes to the base directory do not move an existing user's records.
	 * The directory is created if needed.
	 */
	public File getRecordsDirectory() throws BeeClientException {

		User currentUser = getCurrentUser();
		UserSettings userSettings = getUserSettings(currentUser.getHashId());
		String userDirPath = userSettings.getUserRecordsDirectoryPath();
		if (StringUtils.isBlank(userDirPath)) {
			String email = currentUser.getEmail().toLowerCase();
			userDirPath = ApplicationUtils.getApplicationSettings(context)
					.getEcgFilesDirectoryPath() + File.separatorChar + email;
			userSettings.setUserRecordsDirectoryPath(userDirPath);
			saveUserSettings(userSettings);
		}

		File userDir = new File(userDirPath);
		createDirectoryIfNeed(userDir);
		return userDir;
	}

	/**
	 * Throws when mkdirs fails, or when the path exists but is not a directory.
	 */
	private void createDirectoryIfNeed(final File directory)
			throws BeeClientException {
		if (!directory.exists()) {
			boolean res = directory.mkdirs();
			if (!res) {
				throw new BeeClientException("Unable to create "
						+ directory.getAbsolutePath(),
						IxratecErrorCode.UNABLE_TO_CREATE_DIR.getErrorCode());
			}
		}
		if (!directory.isDirectory()) {
			throw new BeeClientException(directory.getAbsolutePath()
					+ " is not a directory",
					IxratecErrorCode.NOT_A_DIRECTORY.getErrorCode());
		}
	}

	public void setRecordsDirectory(final File directory)
			throws BeeClientException {
		// The directory is created and checked before its path is stored, so the saved path refers
		// to a directory that existed at save time.
		createDirectoryIfNeed(directory);

		User currentUser = getCurrentUser();
		UserSettings userSettings = getUserSettings(currentUser.getHashId());
		userSettings.setUserRecordsDirectoryPath(directory.getAbsolutePath());
		saveUserSettings(userSettings);
	}

	public Storage getStorageValue(String key) {
		return DBHelper.getStorageValue(key, context);
	}

	public void saveStorageValue(Storage storage) {
		DBHelper.saveStorageValue(storage, context);
	}

	public void deleteStorageValue(String key) {
		DBHelper.deleteStorageValue(key, context);
	}

	public AudioFiltersParameters getCurrentUserAudioFiltersParameters()
			throws BeeClientException {
		User user = getCurrentUser();
		return getAudioFiltersParameters(user.getHashId());
	}

	public void saveAudioFiltersParameters(
			final AudioFiltersParameters audioFiltersParameters) {
		DBHelper.saveAudioFiltersParameters(audioFiltersParameters, context);
	}

	private AudioFiltersParameters getAudioFiltersParameters(
			final String userId) {
		AudioFiltersParameters audioFiltersParameters = DBHelper
				.getAudioFiltersParameters(userId, context);
		// These defaults apply only in memory until saveAudioFiltersParameters is called.
		if (audioFiltersParameters == null) {
			audioFiltersParameters = new AudioFiltersParameters();
			audioFiltersParameters.setUserId(userId);
			audioFiltersParameters.setGain(5.0F);
			audioFiltersParameters.setGainThreshold(10000);
			audioFiltersParameters.setLowPassActive(true);
			audioFiltersParameters.setBeeFilterGainIndex(0);
		}
		return audioFiltersParameters;
	}
	

	/**
	 * Detection inspects the file contents, so this may throw IOException.
	 */
	private boolean isJson(File file) throws IOException {
		return RecordFormatDetector.detect(file) == RecordType.REST_JSON;
	}

	/**
	 * Veterinarian mode gives "animal"; any other mode gives "patient".
	 */
	public User setUserType(User user) throws BeeClientException {
		UserSettings settings = getCurrentUserSettings();
		String type = "patient";
		if (settings.getMode() == UserSettings.VETERINARIAN_MODE) {
			type = "animal";
		}
		user.setUserType(type);
		return user;
	}

	private List<User> toUserList(final List<? extends UserPojo> userPojos) {
		List<User> userList = new ArrayList<User>(userPojos.size());

		for (UserPojo pojo : userPojos) {
			User user = EntitiesConverter.toUser(pojo);
			// The service hash comes from the pojo hash; the local hash is left as the converter
			// sets it.
			user.setBeeHashId(pojo.getHashId());
			userList.add(user);
		}

		return userList;
	}

	private List<Study> toStudyList(final List<? extends StudyPojo> studiesList) {
		List<Study> studies = new ArrayList<Study>(studiesList.size());

		for (StudyPojo pojo : studiesList) {
			if (!StringUtils.isBlank(pojo.getLocalStudyHashId())) {
				studies.add(EntitiesConverter.toStudy(pojo));
			}
		}
		return studies;
	}

	private BeeClientException toBeeClientException(S3ManagerException e) {
		return new BeeClientException(e.getMessage(),
				IxratecErrorCode.UNABLE_TRANSFER_FILE.getErrorCode(), e);
	}

	private BeeClientException toBeeClientException(UserAccountException e) {
		return new BeeClientException(e.getMessage(), e.getErrorCode()
				.getErrorCode(), e);
	}

	private BeeClientException toBeeClientException(TorvebexException e) {
		return new BeeClientException(e.getMessage(), e.getCode(), e);
	}

	private BeeClientException toBeeClientException(IOException e) {
		return new BeeClientException(e.getMessage(),
				IxratecErrorCode.IOERROR.getErrorCode(), e);
	}

	/**
	 * Only these four service errors keep a specific code. Everything else becomes
	 * IXRATEC_API_ERROR.
	 */
	private BeeClientException toBeeClientException(BeeServiceException e) {
		int errorCode;
		switch (e.getBeeError()) {
		case WRONG_PASSWORD:
			errorCode = IxratecErrorCode.WRONG_PASSWORD.getErrorCode();
			break;
		case NO_SUFFICIENT_PERMISSIONS:
			errorCode = IxratecErrorCode.ACCESS_DENIED.getErrorCode();
			break;
		case USER_NOT_FOUND:
			errorCode = IxratecErrorCode.USER_NOT_FOUND.getErrorCode();
			break;
		case PATIENT_NOT_FOUND:
			errorCode = IxratecErrorCode.PATIENT_NOT_FOUND.getErrorCode();
			break;
		default:
			errorCode = IxratecErrorCode.IXRATEC_API_ERROR.getErrorCode();
			break;
		}

		return new BeeClientException(e.getMessage(), errorCode, e);
	}

	private User userChanged(User user) {
		user.setUpdateTimeGMT(new Date());
		return user;
	}

	private void logd(String tag, final String message) {
		AppLogger.d(tag + " " + message);
	}

	private void loge(String tag, final String message, final Throwable tr) {
		String msg = tag + " " + message;
		if (tr == null) {
			AppLogger.e(msg);
		} else {
			AppLogger.e(msg, tr);
		}
	}
	
}
