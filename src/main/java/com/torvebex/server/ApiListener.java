/*
 * Runs an embedded HTTP server, built on NanoHTTPD, that exposes the app's device, recording,
 * account, storage and settings operations as endpoints and also serves the web UI's static files.
 * At construction, every private method of this class that carries @UriPath is indexed by its
 * path. serve() looks the request path up in that index, checks any @RequiredParam names, calls
 * the handler by reflection and forces a JSON content type on its result; unmatched paths go to
 * the base server. Handlers mostly parse string parameters, call the shared AppController and wrap
 * the outcome with the response helpers at the end, which report most failures as HTTP 200 with an
 * error body. One static instance is managed by startServer and stopServer, and with remote access
 * on, serve pins the oscilloscope endpoints to the client address that started them.
 */
package com.torvebex.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.torvebex.application.AppController;
import com.torvebex.attachments.AttachmentsManager;
import com.torvebex.attachments.AttachmentsUploadManager;
import com.torvebex.device.Device;
import com.torvebex.device.communication.bean.DeviceStatus;
import com.torvebex.device.communication.bean.EcgParameters;
import com.torvebex.download.Downloader;
import com.torvebex.download.FWVersionDownloadTask;
import com.torvebex.ecgformats.model.IxratecFiles;
import com.torvebex.exception.IxratecErrorCode;
import com.torvebex.exception.BlueToothNotSupportedException;
import com.torvebex.log.AppLogger;
import com.torvebex.osc.EmulationMode;
import com.torvebex.osc.Progress;
import com.torvebex.osc.model.ReadSignalRequest;
import com.torvebex.osc.model.RecordingConfig;
import com.torvebex.server.exceptions.MissedParamsException;
import com.torvebex.server.exceptions.WrongMethodSignatureException;
import com.torvebex.server.model.ErrorMessage;
import com.torvebex.sqlite.entities.AudioFiltersParameters;
import com.torvebex.sqlite.entities.CurrentDevice;
import com.torvebex.sqlite.entities.Storage;
import com.torvebex.sqlite.entities.UserSettings;
import com.torvebex.utils.ReflectionUtils;
import com.ixratec.android.entities.User;
import com.ixratec.client.BeeClientException;
import com.ixratec.client.s3.ProgressMonitor;
import com.ixratec.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

public class ApiListener extends NanoHTTPD {

    /**
     * Sentinel root directory meaning "serve the UI from packaged assets" rather than from a
     * folder on external storage.
     */
    public static final String ASSETS_DIRECTORY = "assets";

    /**
     * Canonical text that inetAddressToHostAddress uses for loopback and wildcard addresses, so
     * serve can compare local callers by string.
     */
    public static final String LOCALHOST = "127.0.0.1";

    public static final String DISCOVER_DEVICE = "/api/device/discover";

    public static final String STOP_DISCOVERING = "/api/device/stop_discovering";

    public static final String PAIRED_DEVICES = "/api/device/paired";

    public static final String DISCOVERING = "/api/device/is_discovering";

    public static final String NEW_DEVICES = "/api/device/new";

    public static final String IS_BT_ENABLED = "/api/device/is_bt_enabled";

    public static final String CONNECT_DEVICE = "/api/device/connect";

    public static final String DISCONNECT_DEVICE = "/api/device/disconnect";

    public static final String GET_CURRENT_DEVICE = "/api/device/current";

    public static final String GET_CURRENT_USER_SETTINGS = "/api/account/get_settings";

    public static final String SAVE_USER_SETTINGS = "/api/account/save_settings";

    public static final String CHECK_FOR_UPDATE = "/api/app/check_for_update";

    public static final String DONWLOAD_NEW_VERSION = "/api/app/download_new_version";

    public static final String DONWLOAD_NEW_VERSION_CANCEL = "/api/app/download_new_version_cancel";

    public static final String GET_APP_DETAILS = "/api/app/get_app_details";

    public static final String GET_ANDROID_ID = "/api/app/get_android_id";

    public static final String GET_AVAILABLE_STORAGE = "/api/app/get_available_storage";

    public static final String HIDE_KEYBAORD = "/api/app/hide_keyboard";

    public static final String FETCH_SYNC_DATA_IF_NEEDED = "/api/app/fetch_sync_data_if_needed";

    public static final String APPLY_SYNC_DATA_IF_NEEDED = "/api/app/apply_sync_data_if_needed";

    public static final String REMOTE_USER_CONNECTION_CHANGED = "/api/app/remote_user_connection_changed";

    public static final String SHARE_REMOTE_ACCESS_LINK = "/api/app/share_remote_access_link";

    public static final String SEND_LOG_FILE = "/api/app/send_log_file";

    public static final String SET_LOG_TYPE = "/api/app/set_log_type";

    public static final String SET_WINDOW_ORIENTATION = "/api/app/set_window_orientation";

    public static final String SET_HW_ACCELERATION = "/api/app/set_hw_acceleration";

    public static final String TEST_INTERNET_CONNECTION = "/api/app/test_internet_connection";

    public static final String KEEP_SCREEN_ON = "/api/app/keep_screen_on";

    public static final String UI_READY = "/api/app/ui_ready";

    public static final String ON_JS_ERROR = "/api/app/on_js_error";

    public static final String SEND_JS_ERROR_REPORT_IF_EXIST = "/api/app/send_js_error_report_if_exist";

    public static final String PRINT = "/api/thermal_printer/print";

    public static final String GET_PRINTERS = "/api/thermal_printer/get_printers";

    public static final String CONNECT_PRINTER = "/api/thermal_printer/connect_printer";

    public static final String START_SPIROMETER = "/api/spirometer/start_spirometer";

    public static final String STOP_SPIROMETER = "/api/spirometer/stop_spirometer";

    public static final String GET_SPIROMETER_DATA = "/api/spirometer/get_spirometer_data";

    public static final String GET_SPIROMETER_RECORD_DATA = "/api/spirometer/get_spirometer_record_data";

    public static final String SAVE_SPIROMETER_RESULTS = "/api/spirometer/save_spirometer_results";

    public static final String EDIT_SPIROMETER_RESULTS = "/api/spirometer/edit_spirometer_results";

    public static final String SET_VOLUME_TO_MAXIMUM = "/api/spirometer/set_volume_to_maximum";

    public static final String SET_VOLUME = "/api/spirometer/set_volume";

    public static final String LOGIN = "/api/account/login";

    public static final String SYNC_CURRENT_USER = "/api/account/sync_current_user";

    public static final String SET_LOCALE = "/api/account/set_locale";

    public static final String ASK_READ_WRITE_PERMISSIONS_IF_NEEDED = "/api/account/ask_read_write_permissions_if_needed";

    public static final String LOGOUT = "/api/account/logout";

    public static final String GET_CURRENT_USER = "/api/account/current_user";

    public static final String GET_PATIENT_FROM_DEVICE = "/api/holter/get_patient_from_device";

    public static final String SET_PATIENT_ON_DEVICE = "/api/holter/set_patient_on_device";

    public static final String LOCAL_SESSIONS_LIST = "/api/account/local_sessions";

    public static final String SET_PATIENT_TO_SESSION = "/api/account/set_patient_to_session";

    public static final String UPLOAD_SESSION = "/api/account/upload_session";

    public static final String DOWNLOAD_SESSION = "/api/account/download_session";

    public static final String UPLOAD_SESSION_PROGRESS = "/api/account/upload_progress";

    public static final String LIST_NOT_ANONYMOUS_PATIENTS = "/api/account/list_not_anonymous_patients";

    public static final String SAVE_PATIENT_DETAILS = "/api/account/save_patient";

    public static final String PATIENTS_PRIVATE_DATA = "/api/account/get_patients_list";

    public static final String EMAIL_PARAM = "email";

    public static final String PASSWORD_PARAM = "password";

    public static final String REMEMBER_PASSWORD = "/api/account/remember_password";

    public static final String FORGET_PASSWORD = "/api/account/forget_password";

    public static final String DELETE_SESSIONS_LIST_LOCALLY = "/api/account/delete_sessions_list_locally";

    public static final String DELETE_STORAGE_VALUE = "/api/account/delete_storage_value";

    public static final String GET_STORAGE_VALUE = "/api/account/get_storage_value";

    public static final String SAVE_STORAGE_VALUE = "/api/account/save_storage_value";

    public static final String NOTIFY_DEVICE_STATUS = "/api/account/notify_device_status";

    public static final String GET_DEVICE_INFO = "/api/account/get_deivce_info";

    public static final String SET_RECORDS_DIR = "/api/account/set_records_dir";

    public static final String GET_SIGNAL_FILE = "/api/account/signal_file";

    public static final String SET_AUDIO_FILTERS_PARAMETERS = "/api/account/setAudioFiltersParameters";

    public static final String GET_AUDIO_FILTERS_PARAMETERS = "/api/account/getAudioFiltersParameters";

    public static final String REQUEST_REPORT_FOR_STUDY = "/api/account/requestReportForStudy";

    public static final String DELETE_SESSION_GLOBALLY = "/api/account/delete_session_globally";

    public static final String DELETE_SESSION_LOCALLY = "/api/account/delete_session_locally";

    public static final String DELETE_PATIENT = "/api/account/delete_patient";

    public static final String REMOTE_MONITOR_START = "/api/account/remote_monitor_start";

    public static final String REMOTE_MONITOR_STOP = "/api/account/remote_monitor_stop";

    public static final String EXTERNAL_BACK_BUTTON_CANCELED = "/api/external_back_button_canceled";

	public static final String START_OSC = "/osc/start";

	public static final String STOP_OSC = "/osc/stop";

	public static final String START_RECORDING_OSC = "/osc/start_recording";

	public static final String STOP_RECORDING_OSC = "/osc/stop_recording";

	public static final String SAVE_RECORDING = "/osc/save_recording";

	public static final String REMOVE_RECORDING = "/osc/remove_recording";

	public static final String IS_RECORDING_OSC = "/osc/is_recording";

    public static final String GET_OSC_CHANNELS_NUMBER = "/osc/get_osc_channels_number";

	public static final String READ_OSC = "/osc/read_data";

    public static final String TOGGLE_MUTE_QRS_BEEPS = "/osc/toggle_mute_qrs_beeps";

    public static final String READ_SIGNAL_DATA = "/api/read_data";

    public static final String READ_METADATA_DATA = "/api/read_metadata";

    public static final String PLAY_SOUND_RECORD = "/sound/play_record";

    public static final String TEST_START_AUDIO_RECORDING = "/sound/test/record/start";

    public static final String TEST_STOP_AUDIO_RECORDING = "/sound/test/record/stop";

    public static final String TEST_PAUSE_PLAYING_AUDIO_RECORD = "/sound/test/play/pause";

    public static final String TEST_STOP_PLAYING_AUDIO_RECORD = "/sound/test/play/stop";

    public static final String TEST_PLAY_AUDIO_RECORD = "/sound/test/play/start";

    public static final String STOP_PLAYING_SOUND_RECORD = "/sound/stop_playing";

    public static final String PAUSE_PLAYING_SOUND_RECORD = "/sound/pause_playing";

    public static final String PLAY_BEEP_SOUND = "/sound/beep";

    public static final String OSC_EMULATION = "/osc/emulation";

    public static final String SET_AC_FILTER = "/api/device/set_ac_filter";

    public static final String GET_ECG_PARAMETERS = "/api/device/get_ecg_parameters";

    public static final String SET_DEVICE_NAME_NUMBER = "/api/device/set_device_name_number";

    public static final String UPDATE_FW = "/api/device/update_fw";

    public static final String SET_CURRENT_PAGE = "/api/set_current_page";

    public static final String WAKE = "/api/device/wake";

    public static final String SLEEP = "/api/device/sleep";

    public static final String GET_ELECTRODES_POSITION = "/api/device/get_electrodes_position";

    public static final String GET_DEVICE_STATUS = "/api/holter/status";

    public static final String DEVICE_INFO = "/api/device/info";

    public static final String START_ECG_RECORDING = "/api/holter/start_ecg_recording";

    public static final String STOP_ECG_RECORDING = "/api/holter/stop_ecg_recording";

    public static final String DUMP_HOLTER_RECORD = "/api/holter/dump_record";

    public static final String GET_DEVICE_TIME = "/api/holter/get_device_time";

    public static final String IS_UNREAD_RECORD_EXIST = "/api/holter/is_unread_record_exist";

    public static final String ECG_RECORD_READING_PROGRESS = "/api/holter/ecg_record_reading_progress";

    public static final String ERASE_INTERNAL_MEMORY = "/api/holter/erase_memory";

    public static final String STOP_READING_HOLTER_RECORD = "/api/holter/stop_reading";

    public static final String CHECK_IF_HOLTER_STUDY_EXIST = "/api/holter/check_if_holter_study_exist";

    public static final String QUESTIONNAIRE_URL_PREFIX = "/api/questionnaire";

    public static final String ACCOUNT_URL_PREFIX = "/api/account";

    public static final String ATTACHMENTS_URL_PREFIX = "/api/attachments";

    public static final String THERMAL_PRINTER_URL_PREFIX = "/api/thermal_printer";

    public static final String SAVE_QUESTIONNAIRE_AS_STUDY = "/api/questionnaire/save_as_study";

    public static final String INIT_ATTACHMENTS = "/api/attachments/init";

    public static final String SAVE_ATTACHMENTS = "/api/attachments/save";

    public static final String GET_ATTACHMENTS = "/api/attachments/get";

    public static final String UPLOAD_ATTACHMENTS = "/api/attachments/upload";

    public static final String API_PREFIX = "/api";

    public static final String APP_PREFIX = "/api/app";

    /**
     * Query parameter read by appRootDir; its value is resolved relative to the external storage
     * folder, not as an absolute path.
     */
    public static final String ROOT_DIR_NAME_PARAM = "dirName";

    public static final String SERVER_ROOT_DIR = "/app_config/root_directory";

    public static final String APP_CONFIG_PREFIX = "/app_config";

    /**
     * When remote access pins the oscilloscope to one client, serve treats every path starting
     * with this prefix as an oscilloscope call, including any route later added under it.
     */
    public static final String OSC_PREFIX = "/osc";

    public static final String SOUND_PREFIX = "/sound";

    public static final String TEST_PLAY_AUDIO_RECORD_PREFIX = "/sound/test/play";

    public static final String TEST_SOUND_RECORDING_PREFIX = "/sound/test/record";

    public static final String TEST_SOUND_PREFIX = "/sound/test";

    public static final String DEVICE_PREFIX = "/api/device";

    public static final String HOLTER_PREFIX = "/api/holter";

    public static final String SPIROMETER_PREFIX = "/api/spirometer";

    public static final String OSC_MODE_PARAM = "mode";

    public static final String OSC_ELECTRODES_POSITION_PARAM = "electrodesPosition";

    public static final String PATIENT_ID_PARAM = "patId";

    public static final String RECORD_ID_PARAM = "recId";

    public static final String RECORDS_LIST_PARAM = "recordsList";

    /**
     * Bit flags combined in the osc "mode" parameter and decoded by getRecordingConfig: 1 for ECG,
     * 2 for sound, 4 for sound echo. For example, mode=3 asks for ECG and sound together, and
     * mode=6 asks for sound with echo.
     */
    public static final int ECG_RECORDING_FLAG    = 1;

    public static final int SOUND_RECORDING_FLAG  = 1 << 1;

    public static final int SOUND_ECHO_RECORDING_FLAG = 1 << 2;

	/**
	 * The single running server. startServer replaces it, stopServer clears it, and it is null
	 * whenever no server runs, which is what isRun reports.
	 */
	private static ApiListener instance;

    /**
     * When true, serve restricts /osc calls to the client that started the oscilloscope. When
     * false, serve makes no address check at all and oscClient is never read or written.
     */
    public boolean remoteAccess = false;

	/**
	 * Address of the client whose START_OSC was seen while remote access was on; null means the
	 * oscilloscope is free. It is volatile because request threads read and write it without any
	 * lock.
	 */
	private volatile InetAddress oscClient;

    /**
     * Listener created by dumpRecord and later passed to getHolterHashId by
     * ecgRecordReadingProgress; it stays null until the first dump request.
     */
    private Progress progress;

    /**
     * Last percentage the dump listener reported. dumpRecord resets it to 0, and the progress
     * endpoint returns it as is.
     */
    private int recordReadingProgress;

    /**
     * Folder that static UI files come from. ASSETS_DIRECTORY selects the packaged assets; any
     * other value names a folder under external storage (see getRootDirectoryFile).
     */
    private String rootDirectory = ASSETS_DIRECTORY;

    /**
     * Several Bluetooth and printer handlers cast this to Activity. Those endpoints answer with an
     * error unless the server was started with an Activity context.
     */
    private Context context;

    /**
     * Route index that buildMap fills once in the constructor; afterwards it is only read, by
     * dispatch.
     */
    private Map<String, Method> uriMap;

    /**
     * Prefix put before the request path when files are opened from the packaged assets.
     */
    private String webAppDir;

    private AppController controller;

    public String getRootDirectory() {
        return rootDirectory;
    }

    /**
     * This setter does no validation itself; appRootDir checks the name against external storage
     * before calling it.
     */
    public void setRootDirectory(String rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    /** Whether dir, with "..", "." and links resolved, is the external storage folder or lies inside it. */
    private static boolean isInExternalStorage(File dir) throws IOException {
        String storage = Environment.getExternalStorageDirectory().getCanonicalPath();
        String path = dir.getCanonicalPath();
        // Canonical paths resolve ".." and links before comparing. If storage resolves to /sd,
        // then /sd/app passes and /sd/../etc fails; /sdx also fails, because the separator is
        // appended before the prefix test.
        return path.equals(storage) || path.startsWith(storage + File.separator);
    }

    /**
     * Returns null to mean "read from assets". Otherwise it returns the folder named by
     * rootDirectory under external storage, creating it when it does not exist yet.
     */
    private File getRootDirectoryFile(Context context) {
        if (ASSETS_DIRECTORY.equals(rootDirectory)) return null;
        File sdCard = Environment.getExternalStorageDirectory();
        String dirPath = sdCard.getAbsolutePath() + File.separatorChar + rootDirectory;
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        return dirFile;
    }

    private void buildMap() {
        uriMap = new HashMap<String, Method>();
        Method[] methods = ApiListener.class.getDeclaredMethods();
        for (Method method : methods) {
            UriPath uriPathAnn = method.getAnnotation(UriPath.class);
            if (uriPathAnn != null) {
                uriMap.put(uriPathAnn.value(), method);
            }
        }
    }

    /**
     * Returns null both when no handler is mapped and when the handler returned something other
     * than a Response; serve reads either as "not handled". Required parameters are checked before
     * the call, and an exception thrown inside a handler arrives wrapped in
     * InvocationTargetException.
     */
    private Response dispatch(String uri, Properties params, Properties header) throws InvocationTargetException, IllegalAccessException, MissedParamsException, WrongMethodSignatureException {
        Method method = uriMap.get(uri);
        Response response = null;
        if (method != null) {
            assertRequiredParams(method, params);
            Object result;
            Class<?>[] parameterTypes = method.getParameterTypes();
            // The handler's declared parameters pick the arguments: (params, header), (params) or
            // none. Any other signature raises WrongMethodSignatureException at request time, not
            // at startup.
            if (parameterTypes.length == 2 && parameterTypes[0] == Properties.class && parameterTypes[1] == Properties.class) {
                result = method.invoke(this, params, header);
            } else if (parameterTypes.length == 1 && parameterTypes[0] == Properties.class) {
                result = method.invoke(this, params);
            } else if (parameterTypes.length == 0) {
                result = method.invoke(this);
            } else {
                throw new WrongMethodSignatureException(String.format("Method %s must have one parameter of java.util.Properties class or no parameters.", method.getName()));
            }
            // A handler whose return type is not Response still runs, but its value is dropped and
            // serve falls through to the base server.
            if (result != null && result instanceof Response) {
                response = (Response) result;
            }
        }
        return response;
    }

    /**
     * Collects every missing name before failing, so one error lists all of them. Only null is
     * tested, so a parameter sent with an empty value counts as present. Example: login without
     * email or password fails once, naming both.
     */
    private void assertRequiredParams(Method method, Properties params) throws MissedParamsException {
        RequiredParam requiredAnn = method.getAnnotation(RequiredParam.class);
        if (requiredAnn != null) {
            String[] requiredParams = requiredAnn.value();
            List<String> missedParams = null;
            for (String param : requiredParams) {
                if (params.getProperty(param) == null) {
                    if (missedParams == null) missedParams = new ArrayList<String>();
                    missedParams.add(param);
                }
            }
            if (missedParams != null && missedParams.size() > 0) {
                throw new MissedParamsException("Missed required properties '" + missedParams + "'");
            }
        }
    }

    private String inetAddressToHostAddress (InetAddress client) {
        return !client.isLoopbackAddress() && !client.isAnyLocalAddress() ? client.getHostAddress().toString(): LOCALHOST;
    }

    /**
     * Entry point for every request. It first applies the remote-access gate for oscilloscope
     * paths, then dispatches to a mapped handler and converts exceptions into error responses.
     * Only when no handler produced a Response does it defer to the base server.
     */
    public Response serve(String uri, String method, Properties header, Properties params, Properties files, InetAddress clientAddress) {
	    AppLogger.d("Got uri " + uri);

        // With remote access on, only the client that started the oscilloscope may drive it
        if (remoteAccess) {
            // Trace with remote access on: client A calls /osc/start, so oscClient becomes A.
            // Client B calling /osc/read_data is then refused with an error body, B calling a
            // non-osc path passes, and A calling /osc/stop clears the pin before its handler runs.
            if (oscClient != null) {
                String host = inetAddressToHostAddress(clientAddress);
                String oscClientHost = inetAddressToHostAddress(oscClient);
                if (!host.equals(oscClientHost)) {
                    // A local caller can always release the pin with STOP_OSC, even if another
                    // address started the oscilloscope. The request then goes on to the stop
                    // handler.
                    if (LOCALHOST.equals(host) && STOP_OSC.equals(uri)) {
                        oscClient = null;
                    } else if (uri.startsWith(OSC_PREFIX)) {
                        return okResponseProcessError(new Exception("May be stopped only from " + oscClientHost + " address"));
                    }
                } else {
                    // The pin is cleared before dispatch, so it stays cleared even if the stop
                    // handler then reports an error.
                    if (STOP_OSC.equals(uri)) {
                        oscClient = null;
                    }
                }
            } else {
                // The pin is taken before dispatch, so it is set even when starting the
                // oscilloscope then fails.
                if (START_OSC.equals(uri)) {
                    oscClient = clientAddress;
                }
            }
        }

        Response response;
        try {
            response = dispatch(uri, params, header);
        }
        catch (MissedParamsException e) {
            ErrorMessage message = ErrorCodes.getErrorMessageWithStackTrace(e);
            message.setErrorMessage(e.getMessage());
            response = badRequestProcessError(message, e);
        }
        catch (Exception e) {
            ErrorMessage message = ErrorCodes.getErrorMessageWithStackTrace(e);
            response = okResponseProcessError(message , e);
        }
        // The helpers always produce text/plain, and this rewrites it to JSON. audio/wav is kept,
        // because getSignalFile sets that type for sound files that must reach the client as
        // audio.
        if (response != null) {
            if (!response.mimeType.equals("audio/wav"))
                response.mimeType = "application/json; charset=UTF-8";
            return response;
        }

        // No handler matched, so the request gets the base server's default handling, such as the
        // UI's static files.
        return super.serve(uri, method, header, params, files, clientAddress);
	}

    /**
     * Serves static UI files from the location chosen by rootDirectory rather than from the
     * homeDir argument. Content type comes from the file extension.
     */
    @Override
    public Response serveFile(String uri, Properties header, File homeDir, boolean allowDirectoryListing) {
        AppLogger.d("Got file request " + uri);
        // Backslashes become slashes and any query string is cut, so "/js/App.JS?v=2" becomes
        // "/js/App.JS" before the parent-directory check and the extension lookup.
        String s = uri.trim().replace( File.separatorChar, '/' );
		if ( s.indexOf( '?' ) >= 0 ) {
            s = s.substring(0, s.indexOf('?'));
        }
        // Paths that start or end with ".." or contain "../" are refused with 403 before any file
        // is opened.
        if ( s.startsWith( ".." ) || s.endsWith( ".." ) ||
                s.contains( "../" ) ) {
            return new Response( "403 Forbidden", "text/plain",
                    "FORBIDDEN: Won't serve ../ for security reasons." );
        } else {
            InputStream fileIn = null;
            try {
                File rootDirFile = getRootDirectoryFile(context);
                // A null root selects the packaged assets, opened at webAppDir plus the path.
                // Otherwise the path is appended to the absolute path of the external folder.
                if (rootDirFile == null) {
                    fileIn = context.getAssets().open(webAppDir + s);
                } else {
                    fileIn = new FileInputStream(rootDirFile.getAbsolutePath() + s);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            String mime = null;

            // Lower-casing makes the extension match case-insensitive, so the example above maps
            // to application/javascript. Extensions not listed fall back to text/plain.
            String urilc = s.toLowerCase();

            if ( urilc.endsWith( ".html" ) || urilc.endsWith( ".htm" )) mime = "text/html";
            else if ( urilc.endsWith( ".css" )) mime = "text/css";
            else if ( urilc.endsWith( ".xml" )) mime = "text/xml";
            else if ( urilc.endsWith(".js" ) ) mime = "application/javascript";
            else if ( urilc.endsWith(".gif" ) ) mime = "image/gif";
            else if ( urilc.endsWith(".jpg" ) || urilc.endsWith(".jpeg") ) mime = "image/jpeg";
            else if ( urilc.endsWith(".png" ) ) mime = "image/png";
            else if ( urilc.endsWith(".svg" ) ) mime = "image/svg+xml";
            else if ( urilc.endsWith(".wav" ) ) mime = "audio/wav";
            else mime = "text/plain";

            Response res = new Response( "200 OK", mime, fileIn );
            res.addHeader( "Accept-Ranges", "bytes" );
            return res;
        }
    }

    /**
     * Any running instance is stopped first, so at most one server exists. If the constructor
     * throws IOException, for example because the port cannot be opened, that is logged and
     * reported as false, and instance stays null.
     */
    public static boolean startServer(Context context, int port, String webAppDir) {
        if (instance != null) stopServer();
        try {
            instance = new ApiListener(context, port, webAppDir);
            return true;
        } catch (IOException e) {
            AppLogger.e("Error on starting server on port " + port, e);
        }
        return false;
    }

    /**
     * Can be called when no server runs; it then only clears the already-null reference and logs.
     */
    public static void stopServer() {
        if (instance != null) instance.stop();
        instance = null;
        AppLogger.d("Server stopped");
    }

    public static ApiListener getInstance() {
        return instance;
    }

    public static boolean isRun() {
        return instance != null;
    }

	/**
	 * The base class gets "." as its home directory, but file requests go through the overridden
	 * serveFile, which uses rootDirectory instead. buildMap must complete before dispatch can find
	 * any route.
	 */
	public ApiListener(Context context, int port, String webAppDir)throws IOException  {
		super(port, new File("."));
        this.context = context;
        this.webAppDir = webAppDir;
        controller = AppController.getInstance(context);
        buildMap();
	}

    /**
     * Only page is required. recId may be absent and is then passed to the controller as null,
     * which clears any previous value set through this call.
     */
    @RequiredParam("page")
    @UriPath(SET_CURRENT_PAGE)
    private Response setCurrentPage(Properties params){
        String page = params.getProperty("page");
        String recId = params.getProperty("recId");
        controller.setCurrentRecId(recId);
        controller.setCurrentPage(page);
        return successResponse();
    }

    @UriPath(EXTERNAL_BACK_BUTTON_CANCELED)
    private Response externalButtonCanceled(Properties params){
        controller.externalButtonCanceled();
        return successResponse();
    }

    /**
     * Without dirName this only reports the current root. With it, the name is resolved under
     * external storage and rejected with an access-denied error if it escapes, for example "../x".
     * Otherwise it becomes the UI root for later file requests. Both successful cases reply
     * {dirName: current root}.
     */
    @UriPath(SERVER_ROOT_DIR)
    private Response appRootDir(Properties params) throws IOException {
        String newRootDirName = params.getProperty(ROOT_DIR_NAME_PARAM);
        if (newRootDirName != null && !isInExternalStorage(new File(Environment.getExternalStorageDirectory(), newRootDirName))) {
            return okResponseProcessError(new BeeClientException(newRootDirName + " is outside the storage folder", IxratecErrorCode.ACCESS_DENIED.getErrorCode()));
        }
        if (newRootDirName != null) setRootDirectory(newRootDirName);
        Map<String, String> resp = new HashMap<String, String>();
        resp.put("dirName", getRootDirectory());
        return okObjectResponse(resp);
    }

    /**
     * Builds a main read request and an optional preview request. The preview reads the same
     * parameter names with a "preview" prefix, and both share record_hash and leadSelection.
     */
    @RequiredParam("record_hash")
    @UriPath(READ_SIGNAL_DATA)
    private Response getSignalData(Properties params) {
        String recId          = params.getProperty("record_hash");
        ReadSignalRequest signalRequest = new ReadSignalRequest()
                                            .withCx(params.getProperty("cx"))
                                            .withCy(params.getProperty("cy"))
                                            .withRx(params.getProperty("rx"))
                                            .withRy(params.getProperty("ry"))
                                            .withStartTime(params.getProperty("startTime"))
                                            .withOffsetStart(params.getProperty("startPointOffset"))
                                            .withOffsetEnd(params.getProperty("endPointOffset"))
                                            .withbaseLine(params.getProperty("bl"))
                                            .withSmooth(params.getProperty("sm"))
                                            .withRecId(recId)
                                            .withLeadSelection(params.getProperty("leadSelection"));

        ReadSignalRequest previewRequest = new ReadSignalRequest()
                                            .withCx(params.getProperty("previewCx"))
                                            .withCy(params.getProperty("previewCy"))
                                            .withRx(params.getProperty("previewRx"))
                                            .withRy(params.getProperty("previewRy"))
                                            .withStartTime(params.getProperty("previewStartTime"))
                                            .withOffsetStart(params.getProperty("previewStartPointOffset"))
                                            .withOffsetEnd(params.getProperty("previewEndPointOffset"))
                                            .withbaseLine(params.getProperty("previewBl"))
                                            .withSmooth(params.getProperty("previewSm"))
                                            .withRecId(recId)
                                            .withLeadSelection(params.getProperty("leadSelection"));

        // Only the exact string "true" enables the flag, so "TRUE" or "1" count as false. Absence
        // also means false, and both requests always get the same value.
        String shouldExpandStr = params.getProperty("shouldExpand");
        if (shouldExpandStr != null) {
            signalRequest.setExpand("true".equals(shouldExpandStr));
            previewRequest.setExpand("true".equals(shouldExpandStr));
        } else {
            signalRequest.setExpand(false);
            previewRequest.setExpand(false);
        }

        String isVetDeivceStr = params.getProperty("isVetDevice");
        if (isVetDeivceStr != null) {
            signalRequest.setIsVetDevice("true".equals(isVetDeivceStr));
            previewRequest.setIsVetDevice("true".equals(isVetDeivceStr));
        } else {
            signalRequest.setIsVetDevice(false);
            previewRequest.setIsVetDevice(false);
        }

        String resp;
        try {
            // The preview is passed only when isReadSignalRequestNotEmpty finds all seven of its
            // geometry and offset fields set; otherwise null is passed. The controller's JSON text
            // goes back unchanged.
            resp = controller.getSignalJsonData(signalRequest, isReadSignalRequestNotEmpty(previewRequest) ? previewRequest : null);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return okTextResponse(resp);
    }

    /**
     * Returns the controller's metadata text for record_hash as is. Any controller failure becomes
     * an error body.
     */
    @RequiredParam("record_hash")
    @UriPath(READ_METADATA_DATA)
    private Response readMetadata(Properties params) {
        String recId          = params.getProperty("record_hash");
        String resp;
        try {
            resp = controller.getMetadata(recId);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return okTextResponse(resp);
    }

    /**
     * bl, sm and leadSelection are not part of the test, so a preview request is used even when
     * those are missing.
     */
    private boolean isReadSignalRequestNotEmpty(ReadSignalRequest request) {
        return request.getCx() != null && request.getCy() != null && request.getRx() != null && request.getRy() != null && request.getStartTime() != null && request.getOffsetStart() != null && request.getOffsetEnd() != null;
    }

    /**
     * Takes no value and flips the current state on each call, so a client must know the present
     * state to reach a particular one.
     */
    @UriPath(TOGGLE_MUTE_QRS_BEEPS)
    private Response muteQrsBeeps(Properties params){
        controller.setQrsBeepsMuted(!controller.isQrsBeepMuted());
        return successResponse();
    }

    /**
     * Plays the stored sound of recId. A failure to start playback is reported in the error body
     * rather than as an HTTP error status.
     */
    @RequiredParam("recId")
    @UriPath(PLAY_SOUND_RECORD)
    private Response playSoundRecord(Properties params){
        String recId = params.getProperty("recId");
        try {
            controller.playSoundRecord(recId);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    @UriPath(STOP_PLAYING_SOUND_RECORD)
    private Response stopPlayingSoundRecord(){
        controller.stopPlayingSoundRecord();
        return successResponse();
    }

    @UriPath(PAUSE_PLAYING_SOUND_RECORD)
    private Response pausePlayingSoundRecord(){
        controller.pausePlayingSoundRecord();
        return successResponse();
    }

    /**
     * qrsType takes precedence when both are sent. With neither present, an
     * IllegalArgumentException is reported in the error body and no sound is played.
     */
    @UriPath(PLAY_BEEP_SOUND)
    private Response playBeepSound(Properties params){
        String qrsType = params.getProperty("qrsType");
        String beepType = params.getProperty("beepType");
        if (qrsType != null) {
            controller.beep(qrsType);
        } else if (beepType != null) {
            controller.beepSound(beepType);
        } else {
            return okResponseProcessError(new IllegalArgumentException("Must be specified qrsType or beepType"));
        }
        return successResponse();
    }

    /**
     * Starts from the user's current parameters and overwrites only the values sent: gain=1.5
     * alone leaves threshold, low-pass and filter-gain index as they were. All parsing happens
     * before the controller call, so a bad number such as gainThreshold=abc aborts before anything
     * is applied.
     */
    @UriPath(SET_AUDIO_FILTERS_PARAMETERS)
    private Response setAudioFiltersParameters(Properties params){
        String gainStr = params.getProperty("gain");
        String gainThresholdStr = params.getProperty("gainThreshold");
        String lowPassActiveStr = params.getProperty("lowPassActive");
        String beeFilterGainIndexStr = params.getProperty("beeFilterGainIndex");
        String shouldSaveValuesStr = params.getProperty("shouldSaveValues");
        try {
            AudioFiltersParameters audioFiltersParameters = controller.getCurrentUserAudioFiltersParameters();
            if (gainStr != null) {
                float gain = Float.parseFloat(gainStr);
                audioFiltersParameters.setGain(gain);
            }
            if (gainThresholdStr != null) {
                int gainThreshold = Integer.parseInt(gainThresholdStr);
                audioFiltersParameters.setGainThreshold(gainThreshold);
            }
            if (lowPassActiveStr != null) {
                boolean lowPassActive = Boolean.parseBoolean(lowPassActiveStr);
                audioFiltersParameters.setLowPassActive(lowPassActive);
            }
            if (beeFilterGainIndexStr != null) {
                int beeFilterGainIndex = Integer.parseInt(beeFilterGainIndexStr);
                audioFiltersParameters.setBeeFilterGainIndex(beeFilterGainIndex);
            }
            // parseBoolean treats null and any text other than "true" (any case) as false. The
            // values therefore always take effect at once but are persisted only on an explicit
            // "true".
            boolean shouldSaveValues = Boolean.parseBoolean(shouldSaveValuesStr);
            controller.setAudioFiltersParameters(audioFiltersParameters);
            if (shouldSaveValues) controller.saveAudioFiltersParameters(audioFiltersParameters);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    @UriPath(GET_AUDIO_FILTERS_PARAMETERS)
    private Response getAudioFiltersParameters(Properties params){
        AudioFiltersParameters audioFiltersParameters;
        try {
            audioFiltersParameters = controller.getCurrentUserAudioFiltersParameters();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return okObjectResponse(audioFiltersParameters);
    }

    /**
     * Neither recId nor reportRequest is required. Both are logged and passed to the controller
     * even when null.
     */
    @UriPath(REQUEST_REPORT_FOR_STUDY)
    private Response requestReportForStudy(Properties params){
        String recId             = params.getProperty("recId");
        String reportRequest     = params.getProperty("reportRequest");
        try {
            AppLogger.f("REQUEST_REPORT_FOR_STUDY", 1, false);
            AppLogger.f("recId " + recId, 1, false);
            AppLogger.f("reportRequest " + reportRequest, 1, false);
            controller.requestReportForStudy(recId, reportRequest);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    /**
     * This and the next four test endpoints take no parameters, forward straight to the controller
     * and always answer success.
     */
    @UriPath(TEST_START_AUDIO_RECORDING)
    private Response testStartSoundRecording(){
        controller.testStartSoundRecording();
        return successResponse();
    }

    @UriPath(TEST_STOP_AUDIO_RECORDING)
    private Response testStopSoundRecording(){
        controller.testStopSoundRecording();
        return successResponse();
    }

    @UriPath(TEST_PLAY_AUDIO_RECORD)
    private Response testPlayAudioRecord(){
        controller.testPlayAudioRecord();
        return successResponse();
    }

    @UriPath(TEST_STOP_PLAYING_AUDIO_RECORD)
    private Response testStopPlayingAudioRecord(){
        controller.testStopPlayingAudioRecord();
        return successResponse();
    }

    @UriPath(TEST_PAUSE_PLAYING_AUDIO_RECORD)
    private Response testPausePlayingAudioRecord(){
        controller.testPausePlayingAudioRecord();
        return successResponse();
    }

    /**
     * Starts reading the stored record. It returns success once readHolterRecord returns without
     * throwing, and the client then polls ECG_RECORD_READING_PROGRESS. Disconnect-on-screen-off is
     * disabled for the read and turned back on when the listener reports 100 or the start throws.
     */
    @UriPath(DUMP_HOLTER_RECORD)
    private Response dumpRecord() {
        recordReadingProgress = 0;
        controller.setShouldDisconnectDeviceOnScreenOff(false);
        try {
            // The listener is also kept in the progress field, so ecgRecordReadingProgress can
            // give the same object to getHolterHashId.
            Progress listener = progress = new Progress() {
                @Override
                public void progressChanged(int percent) {
                    recordReadingProgress = percent;
                    if (percent==100) controller.setShouldDisconnectDeviceOnScreenOff(true);
                    AppLogger.d("Progress: " + percent + "%");
                }
            };
            controller.readHolterRecord(listener);
        } catch (Exception e) {
            controller.setShouldDisconnectDeviceOnScreenOff(true);
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    @UriPath(STOP_READING_HOLTER_RECORD)
    private Response stopReadingRecord() {
        // Disconnect-on-screen-off is restored before stopping, so it is back on even if
        // stopReadingRecord throws.
        controller.setShouldDisconnectDeviceOnScreenOff(true);
        try {
            controller.stopReadingRecord();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    /**
     * The controller's boolean picks between {"result":"success"} and {"result":"fail"}; only
     * exceptions produce an error body.
     */
    @UriPath(ERASE_INTERNAL_MEMORY)
    private Response eraseMemory() {
        boolean result;
        try {
            result = controller.eraseInternalMemory();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successOrFailResponse(result);
    }

    /**
     * Starts an ECG recording on the device for patId and replies with the device status that the
     * controller returns.
     */
    @UriPath(START_ECG_RECORDING)
    private Response startEcgRecording(Properties params) {
        String patId                = params.getProperty("patId");
        String delayedStartStr      = params.getProperty("delayedStart");
        String autoStopStr          = params.getProperty("autoStop");
        String monitoringTimeStr    = params.getProperty("monitoringTime");
        String electrodesPositionStr= params.getProperty("electrodesPosition");

        DeviceStatus status;
        try {
            // The settings returned here are not kept, but an exception from loading them still
            // aborts the start.
            controller.getCurrentUserSettings();
            // electrodesPosition and monitoringTime are not declared required, but
            // Integer.parseInt(null) throws NumberFormatException, so leaving either out gives an
            // error response. delayedStart and autoStop default to false.
            int electrodesPosition      = Integer.parseInt(electrodesPositionStr);
            boolean delayedStart        = Boolean.parseBoolean(delayedStartStr);
            boolean autoStop            = Boolean.parseBoolean(autoStopStr);
            int monitoringTime          = Integer.parseInt(monitoringTimeStr);
            status = controller.startEcgRecording(patId, electrodesPosition, delayedStart, autoStop, monitoringTime);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return okObjectResponse(status);
    }

    @UriPath(STOP_ECG_RECORDING)
    private Response stopEcgRecording() {
        DeviceStatus status;
        try {
            status = controller.stopEcgRecording();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return okObjectResponse(status);
    }

    /**
     * Returns the last percentage and the hash id the controller derives from the dump listener.
     * Before any dump, the progress is 0 and the listener passed is null.
     */
    @UriPath(ECG_RECORD_READING_PROGRESS)
    private Response ecgRecordReadingProgress() {
        Map<String, Object> resp = new HashMap<String, Object>(2);
        try {
            resp.put("progress", recordReadingProgress);
            resp.put("hashId", controller.getHolterHashId(progress));
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return okObjectResponse(resp);
    }

    /**
     * A null from getDeviceTime() throws inside the try and is reported as an error. A null Date
     * from getTime() gives {"result":"fail"} through resultIfNotNull.
     */
    @UriPath(GET_DEVICE_TIME)
    private Response getDeviceTime() {
        Date date;
        try {
            date = controller.getDeviceTime().getTime();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return resultIfNotNull(date);
    }

    /**
     * A controller failure is logged to the file log with its message and then reported in the
     * error body. A null status gives a plain fail.
     */
    @UriPath(GET_DEVICE_STATUS)
    private Response getDeviceStatus() {
        DeviceStatus status = null;
        try {
            status = controller.getDeviceStatus();
        } catch (Exception e) {
            AppLogger.f("Get device Status error: " + e.getMessage(), 1, false);
            return okResponseProcessError(e);
        }
        return resultIfNotNull(status);
    }

    /**
     * Wraps the controller's answer as {isUnreadRecordExist: true|false}; exceptions are logged to
     * the file log and reported.
     */
    @UriPath(IS_UNREAD_RECORD_EXIST)
    private Response isUnreadRecordExist(){
        boolean unreadExist;
        try {
            unreadExist = controller.isUnreadRecordExist();
        } catch (Exception e) {
            AppLogger.f("isUnreadRecordExist error: " + e.getMessage(), 1, false);
            return okResponseProcessError(e);
        }
        Map<String, Boolean> resp = new HashMap<String, Boolean>();
        resp.put("isUnreadRecordExist", unreadExist);
        return okObjectResponse(resp);
    }

    /**
     * Replies with the patient that the controller reads from the device, or with a plain fail
     * when it returns null.
     */
    @UriPath(GET_PATIENT_FROM_DEVICE)
    private Response getPatientHashFromDevice(){
        User patient;
        try {
            patient = controller.getPatientFromDevice();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return resultIfNotNull(patient);
    }

    /**
     * patId is not required and may reach the controller as null.
     */
    @UriPath(SET_PATIENT_ON_DEVICE)
    private Response setPatientHashOnDevice(Properties params){
        String patId = params.getProperty("patId");
        try {
            controller.setPatientOnDevice(patId);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    /**
     * Both the controller call and building the reply sit inside the try, so any failure on the
     * way becomes an error body.
     */
    @UriPath(CHECK_IF_HOLTER_STUDY_EXIST)
    private Response checkIfHolterStudyExist(Properties params){
        try {
            boolean isRecordExist = controller.checkIfHolterStudyExist();
            Map<String, Boolean> resp = new HashMap<String, Boolean>();
            resp.put("isRecordExist", isRecordExist);
            return okObjectResponse(resp);
        }  catch (Exception e) {
            return okResponseProcessError(e);
        }
    }

    /**
     * Lets handlers separate "no data" from an error: null becomes {"result":"fail"}, while errors
     * go through okResponseProcessError with an error body.
     */
    private Response resultIfNotNull(Object data) {
        Response result;
        if (data!=null) {
            result = okObjectResponse(data);
        } else {
            result = failResponse();
        }
        return result;
    }

    /**
     * Matching ignores case, so "saw" selects SAW. Any value that is not recognised falls back to
     * NONE instead of failing.
     */
    @RequiredParam("type")
    @UriPath(OSC_EMULATION)
    private Response setEmulation(Properties param) {
        String type = param.getProperty("type");
        EmulationMode mode = EmulationMode.NONE;
        if (EmulationMode.NONE.toString().equalsIgnoreCase(type)) {
            mode = EmulationMode.NONE;
        } else if (EmulationMode.DUMP.toString().equalsIgnoreCase(type)){
            mode = EmulationMode.DUMP;
        } else if (EmulationMode.SAW.toString().equalsIgnoreCase(type)) {
            mode = EmulationMode.SAW;
        }
        controller.setEmulationMode(mode);
        return successResponse();
    }

    /**
     * Reads the next block of live oscilloscope data. Unlike getSignalData, it has no start time,
     * offsets, record id or preview, and the same exact-"true" rule applies to shouldExpand and
     * isVetDevice.
     */
    @UriPath(READ_OSC)
    private Response readOscData(Properties params){
        ReadSignalRequest signalRequest = new ReadSignalRequest()
                                            .withRx(params.getProperty("rx"))
                                            .withRy(params.getProperty("ry"))
                                            .withCx(params.getProperty("cx"))
                                            .withCy(params.getProperty("cy"))
                                            .withbaseLine(params.getProperty("bl"))
                                            .withSmooth(params.getProperty("sm"))
                                            .withLeadSelection(params.getProperty("leadSelection"));
        String shouldExpandStr = params.getProperty("shouldExpand");
        if (shouldExpandStr != null) {
            signalRequest.setExpand("true".equals(shouldExpandStr));
        } else {
            signalRequest.setExpand(false);
        }

        String isVetDeviceStr = params.getProperty("isVetDevice");
        if (isVetDeviceStr != null) {
            signalRequest.setIsVetDevice("true".equals(isVetDeviceStr));
        } else {
            signalRequest.setIsVetDevice(false);
        }

        String res;
        try {
            res = controller.readNextJSON(signalRequest);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return okTextResponse(res);
    }

    /**
     * Decodes the mode bits, starts sound streaming for sound modes and the oscilloscope for ECG
     * modes, then returns the controller's oscilloscope parameters. Sound is started before ECG,
     * so in combined mode an ECG failure is reported after streaming has already begun. A mode
     * with neither bit set, such as 4, starts nothing and only returns the parameters.
     */
    @UriPath(START_OSC)
	private Response startOsc(Properties params){
        RecordingConfig config = getRecordingConfig(params);
        RecordingConfig.RecordingType type = config.getRecordingType();
        if (type == RecordingConfig.RecordingType.SOUND || type == RecordingConfig.RecordingType.ECG_AND_SOUND){
            try {
                // If loading settings or filters fails, the exception is swallowed, and streaming
                // starts without the mono mode or filter values being applied.
                UserSettings settings = controller.getCurrentUserSettings();
                AudioFiltersParameters audioFiltersParameters = controller.getCurrentUserAudioFiltersParameters();
                boolean monoMode = settings.isMonoMode();
                controller.setMonoMode(monoMode);
                controller.setAudioFiltersParameters(audioFiltersParameters);
            } catch (Exception e) {
            }
            controller.startSoundStreaming(config.isSoundEcho(), true);
        }
        if (type == RecordingConfig.RecordingType.ECG || type == RecordingConfig.RecordingType.ECG_AND_SOUND) {
            try {
                controller.startOsc(config.getElectrodesPosition());
            } catch (Exception e) {
                return okResponseProcessError(e);
            }
        }
        Map<String, Object> respMap = controller.getOscParameters();
        return okObjectResponse(respMap);
	}

    /**
     * Missing or unparsable values keep the defaults: mode 1, electrodes position 1 and duration
     * 0. Parse failures are only logged, so mode=abc silently means ECG.
     */
    private RecordingConfig getRecordingConfig(Properties params) {
        String modeStr          = params.getProperty("mode");
        String electrodesPositionStr   = params.getProperty("electrodesPosition");
        String durationStr      = params.getProperty("duration");
        int mode = 1;
        if (modeStr != null) {
            try {
                mode = Integer.parseInt(modeStr);
            } catch (RuntimeException e) {
                AppLogger.e("Unable to parse " + modeStr + " as an int");
            }
        }

        int electrodesPosition = 1;
        if (electrodesPositionStr != null) {
            try {
                electrodesPosition = Integer.parseInt(electrodesPositionStr);
            } catch (RuntimeException e) {
                AppLogger.e("Unable to parse " + electrodesPositionStr + " as an int");
            }
        }

        int duration = 0;
        if (durationStr != null) {
            try {
                duration = Integer.parseInt(durationStr);
            } catch (RuntimeException e) {
                AppLogger.e("Unable to parse " + durationStr + " as an int");
            }
        }


        // Examples: mode=1 gives ECG, 3 gives ECG_AND_SOUND, 2 gives SOUND, and 5 gives ECG with
        // echo. mode=4 sets echo but leaves the type at RecordingConfig's default, because no
        // branch below matches.
        RecordingConfig config = new RecordingConfig();
        if ((mode & SOUND_ECHO_RECORDING_FLAG) > 0) {
            config.setSoundEcho(true);
        }
        //Checking for type of recording ECG
        if ((mode & ECG_RECORDING_FLAG) > 0) {
            config.setRecordingType(RecordingConfig.RecordingType.ECG);
            if ((mode & SOUND_RECORDING_FLAG) > 0) {
                config.setRecordingType(RecordingConfig.RecordingType.ECG_AND_SOUND);
            }
            // Electrodes position and duration are stored only for ECG modes; a sound-only config
            // keeps whatever RecordingConfig holds by default.
            config.setElectrodesPosition(electrodesPosition);
            config.setDuration(duration);
        }
        //Checking for type of recording SOUND
        else if ((mode & SOUND_RECORDING_FLAG) > 0) {
            config.setRecordingType(RecordingConfig.RecordingType.SOUND);
        }

        config.setLeadSelection(params.getProperty("leadSelection"));
        return config;
    }

    /**
     * Uses the same mode decoding as startOsc. A call without mode decodes to ECG only, so sound
     * streaming stops only when the client sends a mode with the sound bit.
     */
    @UriPath(STOP_OSC)
    private Response stopOsc(Properties params) {
	    RecordingConfig config = getRecordingConfig(params);
	    RecordingConfig.RecordingType type = config.getRecordingType();
	    if (type == RecordingConfig.RecordingType.SOUND || type == RecordingConfig.RecordingType.ECG_AND_SOUND){
            controller.stopSoundStreaming();
        }
        if (type == RecordingConfig.RecordingType.ECG || type == RecordingConfig.RecordingType.ECG_AND_SOUND) {
            try {
                controller.stopOsc();
            } catch (Exception e) {
                return okResponseProcessError(e);
            }
        }
        return successResponse();
	}

    /**
     * Starts recording with the decoded config and replies with the new session's id under the key
     * recId.
     */
    @UriPath(START_RECORDING_OSC)
	private Response startOscRecording(Properties params){
        RecordingConfig config = getRecordingConfig(params);
        IxratecFiles ixratecFiles;
        try {
            ixratecFiles = controller.startRecording(config);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        Map<String, String> resp = new HashMap<String, String>();
        resp.put("recId", ixratecFiles.getSessionId());
        return okObjectResponse(resp);
	}

    @UriPath(STOP_RECORDING_OSC)
	private Response stopOscRecording() {
        try {
            controller.stopRecording();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
	}

    /**
     * Neither patId nor questionnaire is required. A null patient from the controller gives a
     * plain fail instead of an error body.
     */
    @UriPath(SAVE_RECORDING)
	private Response saveRecording(Properties params){
	    String patId = params.getProperty("patId");
        String questionnaire = params.getProperty("questionnaire");
        User patient;
        try {
            patient = controller.saveRecordedFiles(patId, questionnaire);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
	    return patient == null ? failResponse() : okObjectResponse(patient);
	}

    /**
     * Only BeeClientException is caught here. Other exceptions reach serve's generic catch, which
     * also answers with an error body.
     */
    @UriPath(REMOVE_RECORDING)
	private Response removeRecording() {
        boolean result;
        try {
            result = controller.removeRecordedFiles();
        } catch (BeeClientException e) {
            return okResponseProcessError(e);
        }
        return successOrFailResponse(result);
	}

    /**
     * Reports 1 or 0 rather than a JSON boolean, so clients must compare against numbers.
     */
    @UriPath(IS_RECORDING_OSC)
	private Response isRecording() {
        boolean recording = controller.isRecording();
        int rec = recording ? 1 : 0;
        Map<String, Integer> res = new HashMap<String, Integer>(1);
        res.put("recording", rec);
        return okObjectResponse(res);
	}

    /**
     * Never fails from the client's side: a controller exception is logged, and -1 is returned as
     * channelsNumber, so callers must treat -1 as unknown.
     */
    @UriPath(GET_OSC_CHANNELS_NUMBER)
    private Response getOscChannelsNumber(Properties params){
        int channelsNumber = -1;
        try {
            channelsNumber = controller.getOscChannelsNumber();
        } catch (Exception e) {
            AppLogger.f("exception " + e.getMessage(), 1, false);
        }
        Map<String, Integer> resp = new HashMap<String, Integer>();
        resp.put("channelsNumber", channelsNumber);
        return okObjectResponse(resp);
    }

    /**
     * Saves the questionnaire as its own study for patId and replies with the new session id as
     * recId; both parameters are also written to the file log.
     */
    @UriPath(SAVE_QUESTIONNAIRE_AS_STUDY)
    private Response saveQuestionnaireAsStudy(Properties params){
        String patId = params.getProperty("patId");
        String questionnaire = params.getProperty("questionnaire");
        AppLogger.f("patId " + patId + " questionnaire " + questionnaire, 1, false);

        AppLogger.f("SAVE_QUESTIONNAIRE_AS_STUDY", 1, false);
        AppLogger.f("Patient ID " + patId, 1, false);
        IxratecFiles ixratecFiles;
        try {
            ixratecFiles = controller.saveQuestionnaireAsStudy(patId, questionnaire);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        Map<String, String> resp = new HashMap<String, String>();
        resp.put("recId", ixratecFiles.getSessionId());
        return okObjectResponse(resp);
    }

    /**
     * Forwards to the controller and always answers success; any failure would have to surface as
     * an exception in serve.
     */
    @UriPath(INIT_ATTACHMENTS)
    private Response initAttachments(Properties params){
        controller.initAttachments();
        return successResponse();
    }

    /**
     * Attaches the collected files to recId for patId and replies with the session id the
     * controller returns, which may differ from the recId sent.
     */
    @UriPath(SAVE_ATTACHMENTS)
    private Response saveAttachments(Properties params){
        String recId = params.getProperty("recId");
        String patId = params.getProperty("patId");
        String questionnaire = params.getProperty("questionnaire");
        IxratecFiles ixratecFiles;
        try {
            ixratecFiles = controller.saveAttachments(recId, patId, questionnaire);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        Map<String, String> resp = new HashMap<String, String>();
        resp.put("recId", ixratecFiles.getSessionId());
        return okObjectResponse(resp);
    }

    /**
     * The attachments text from AttachmentsManager is wrapped as a single string value under
     * "attachments", not parsed into objects.
     */
    @UriPath(GET_ATTACHMENTS)
    private Response getAttachments(Properties params){
        String recId = params.getProperty("recId");
        String attachments;
        try {
            attachments = AttachmentsManager.getAttachments(recId);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        Map<String, String> resp = new HashMap<String, String>();
        resp.put("attachments", attachments);
        return okObjectResponse(resp);
    }

    /**
     * Starts the upload through the shared AttachmentsUploadManager and answers success at once;
     * upload outcome is not part of this reply.
     */
    @UriPath(UPLOAD_ATTACHMENTS)
    private Response uploadAttachments(Properties params){
        AttachmentsUploadManager.getInstance().uploadAttachments();
        return successResponse();
    }

    /**
     * The Activity cast happens inside the try, so a non-Activity context turns into an error body
     * like any controller failure.
     */
    @UriPath(GET_PRINTERS)
    private Response getPrinters(Properties params){
        List<Device> printers;
        try {
            printers = controller.getPrinters((Activity) context);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return okObjectResponse(printers);
    }

    @UriPath(CONNECT_PRINTER)
    private Response connectPrinter(Properties params){
        // Builds a Bluetooth Device from name and MAC. Neither is declared required, so nulls pass
        // through to the Device constructor and the controller.
        String deviceMac = params.getProperty("devMac");
        String deviceName = params.getProperty("devName");
        try {
            Device device = new Device(deviceName, deviceMac, "BT", true);
            controller.connectPrinter(device, (Activity) context);
        } catch (Exception e) {
            AppLogger.f("ERROR CONNECT THE DEVICE", 1, true);
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    @UriPath(PRINT)
    private Response print(Properties params){
        // paperSize defaults to 0 when absent. A non-numeric value throws inside the try and is
        // logged and reported.
        String paperSizeStr = params.getProperty("paperSize");
        try {
            int paperSize = parseInt(paperSizeStr);
            AppLogger.f( "Print paper size:" + paperSize, 1, true);
            controller.print(paperSize);
        } catch (Exception e) {
            AppLogger.f( "Print error " + e.getMessage(), 1, true);
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    /**
     * Parse failures are only logged. Because spirometerType is parsed first, a bad value such as
     * "x" leaves both defaults (type 0, pitchFromServer false), even if pitchFromServer was sent.
     * The controller's boolean then picks success or fail.
     */
    @UriPath(START_SPIROMETER)
    private Response startSpirometer(Properties params){
        String spirometerTypeVal = params.getProperty("spirometerType");
        String pitchFromServerVal = params.getProperty("pitchFromServer");
        int spirometerType = 0;
        boolean pitchFromServer = false;
        try {
            spirometerType = parseInt(spirometerTypeVal);
            if (pitchFromServerVal != null) {
                pitchFromServer = Boolean.parseBoolean(pitchFromServerVal);
            }
        } catch (Exception e) {
            AppLogger.f( "could not read spirometer params" , 1, true);
        }
        boolean result = controller.startSpirometer(spirometerType, pitchFromServer);
        return result ? successResponse() : failResponse();
    }

    /**
     * Only the controller's boolean decides between success and fail here; no exception path is
     * handled.
     */
    @UriPath(STOP_SPIROMETER)
    private Response stopSpirometer(){
        boolean result = controller.stopSpirometer();
        return result ? successResponse() : failResponse();
    }

    /**
     * Live spirometer data comes back as the controller's JSON text, unchanged.
     */
    @UriPath(GET_SPIROMETER_DATA)
    private Response getSpirometerData(){
        String spirometerJson;
        try {
            spirometerJson = controller.getSpirometerData();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return okTextResponse(spirometerJson);
    }

    /**
     * Saves the results text for patId with the optional questionnaire and replies with the new
     * session id as recId; the full results are also written to the file log.
     */
    @UriPath(SAVE_SPIROMETER_RESULTS)
    private Response saveSpirometerResults(Properties params){
        String patId = params.getProperty("patId");
        String results = params.getProperty("results");
        String questionnaire = params.getProperty("questionnaire");

        AppLogger.f("SAVE_SPIROMETER_RESULTS", 1, false);
        AppLogger.f( results, 1, false);
        AppLogger.f( "Patient ID " + patId, 1, false);

        IxratecFiles ixratecFiles;
        try {
            ixratecFiles = controller.saveSpirometerResults(patId, questionnaire, results);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        Map<String, String> resp = new HashMap<String, String>();
        resp.put("recId", ixratecFiles.getSessionId());
        return okObjectResponse(resp);
    }

    /**
     * Replaces the stored results of recId with the text sent. Neither value is required, and both
     * are logged first.
     */
    @UriPath(EDIT_SPIROMETER_RESULTS)
    private Response editSpirometerResults(Properties params){
        String recId = params.getProperty("recId");
        String results = params.getProperty("results");

        AppLogger.f("EDIT_SPIROMETER_RESULTS", 1, false);
        AppLogger.f( results, 1, false);
        AppLogger.f( "RecID: " + recId, 1, false);

        try {
            controller.editSpirometerResults(recId, results);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }
    /**
     * Returns the stored spirometer data of recId as the controller's raw text.
     */
    @UriPath(GET_SPIROMETER_RECORD_DATA)
    private Response getSpirometerRecordData(Properties params){
        String recId = params.getProperty("recId");

        String result;
        try {
            result = controller.getSpirometerRecordData(recId);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return okTextResponse(result);
    }

    /**
     * Reads the volume before raising it, so the client can later restore it with SET_VOLUME.
     * isMaxVolume carries the controller's own result.
     */
    @UriPath(SET_VOLUME_TO_MAXIMUM)
    private Response setVolumeToMaximum(){
        int deviceVolumeBeforeMaximum = controller.getCurrentVolume();
        boolean isMaxVolume = controller.setVolumeToMaximum();
        Map<String, Object> resp = new HashMap<String, Object>();
        resp.put("volumeBeforeMaximum", deviceVolumeBeforeMaximum);
        resp.put("isMaxVolume", isMaxVolume);
        return okObjectResponse(resp);
    }

    /**
     * A missing volume means 0. A non-numeric value throws inside the try and is reported as an
     * error.
     */
    @UriPath(SET_VOLUME)
    private Response setVolume(Properties params){
        String volumeStr = params.getProperty("volume");
        try {
            int volume = parseInt(volumeStr);
            controller.setVolume(volume);
        } catch (Exception e) {
            AppLogger.f( "could not set volume", 1, true);
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    /**
     * dispatch has already checked both parameters. A failed login returns 200 with an error body
     * that includes the stack trace; success returns the user serialized as JSON.
     */
    @RequiredParam({EMAIL_PARAM, PASSWORD_PARAM})
    @UriPath(LOGIN)
	private Response login(Properties params) {
        String email = params.getProperty(EMAIL_PARAM);
        String password = params.getProperty(PASSWORD_PARAM);
        User user;
        try {
            user = controller.login(email, password);
        } catch (Exception e) {
            ErrorMessage message = ErrorCodes.getErrorMessageWithStackTrace(e);
            return okResponseProcessError(message, e);
        }
		return okObjectResponse(user);
	}

    /**
     * Syncs the current user through the controller; only whether it threw is reported.
     */
    @UriPath(SYNC_CURRENT_USER)
    private Response syncCurrentUser() {
        try {
            controller.syncCurrentUser();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    /**
     * locale is not required and may reach the controller as null.
     */
    @UriPath(SET_LOCALE)
    private Response setLocale(Properties params) {
        String locale = params.getProperty("locale");
        try {
            controller.setLocale(locale);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    /**
     * Always answers success; the outcome of any permission prompt is not part of this reply.
     */
    @UriPath(ASK_READ_WRITE_PERMISSIONS_IF_NEEDED)
    private Response askReadWritePermissionsIfNeeded(Properties params) {
        controller.askReadWritePermissionsIfNeeded();
        return successResponse();
    }

    /**
     * Any failure during logout is reported in the error body; otherwise the reply is success.
     */
    @UriPath(LOGOUT)
    private Response logout() {
        try {
            controller.logout();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
	}

    /**
     * A null current user is serialized as is rather than turned into a fail reply.
     */
    @UriPath(GET_CURRENT_USER)
    private Response getCurrentUser(){
        User currentUser;
        try {
            currentUser = controller.getCurrentUser();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return okObjectResponse(currentUser);
    }

    /**
     * includePatients="false" (exact text) lists sessions without patient data. Any other value,
     * or none, includes private data, and paging applies only when both pageNumber and pageSize
     * are sent.
     */
    @UriPath(LOCAL_SESSIONS_LIST)
    private Response localSessionsList(Properties params){
        String patients = params.getProperty("includePatients");
        String pageNumberStr = params.getProperty("pageNumber");
        String pageSizeStr = params.getProperty("pageSize");
        Object result;
        try {
            if ("false".equals(patients)) {
                result = controller.listLocalSessions(true, false);
            } else {
                if (pageSizeStr != null && pageNumberStr != null){
                    int pageNumber = parseInt(pageNumberStr);
                    int pageSize = parseInt(pageSizeStr);
                    result = controller.listLocalSessionsWithPrivateData(true, false, pageNumber, pageSize);
                } else {
                    result = controller.listLocalSessionsWithPrivateData(true, false);
                }
            }
        } catch (Exception e) {
            ErrorMessage message = ErrorCodes.getErrorMessageWithStackTrace(e);
            return okResponseProcessError(message, e);
        }
        Map<String, Object> resp = new HashMap<String, Object>();
        // The count is read after the list and outside the try, so a failure here reaches serve's
        // generic catch instead of this handler's.
        resp.put("localSessionsNumber", controller.getLocalSessionsNumber());
        resp.put("list", result);
        // Serializing here and then using okTextResponse gives the same body as okObjectResponse.
        String response = objectToJson(resp);
        return okTextResponse(response);
    }

    /**
     * Deletes only the local copy of recId; the error body for a failure includes the stack trace.
     */
    @RequiredParam(RECORD_ID_PARAM)
    @UriPath(DELETE_SESSION_LOCALLY)
    private Response deleteLocalSession(Properties params){
        String recId = params.getProperty(RECORD_ID_PARAM);
        try {
            controller.deleteSession(recId, AppController.LOCAL_SESSION);
        } catch (Exception e) {
            ErrorMessage message = ErrorCodes.getErrorMessageWithStackTrace(e);
            return okResponseProcessError(message, e);
        }
        return successResponse();
    }

    @RequiredParam(RECORDS_LIST_PARAM)
    @UriPath(DELETE_SESSIONS_LIST_LOCALLY)
    private Response deleteLocalSessionsList(Properties params){
        String recordsList = params.getProperty(RECORDS_LIST_PARAM);
        // Ids are split on commas. For "a,,b" the empty middle id is still passed to
        // deleteSession, while split drops trailing empty parts.
        String[] recordsListArray = recordsList.split(",");
        // Each deletion's failure is swallowed so the remaining ids are still tried, and the reply
        // is success regardless of how many were deleted.
        for (int i = 0 ; i<recordsListArray.length; i++) {
            try {
                controller.deleteSession(recordsListArray[i], AppController.LOCAL_SESSION);
            } catch (Exception e){
            }
        }
        return successResponse();
    }

    /**
     * Once uploadSession returns, the reply carries TRANSFERRING status with recId. The progress
     * after that comes from UPLOAD_SESSION_PROGRESS.
     */
    @RequiredParam(RECORD_ID_PARAM)
    @UriPath(UPLOAD_SESSION)
    private Response uploadSession(Properties params){
        String recId = params.getProperty(RECORD_ID_PARAM);
        try {
            AppLogger.f("uploadSession " + recId, 1, false);
            controller.uploadSession(recId);
        } catch (Exception e) {
            AppLogger.f("upload " + recId + " session error: " + e.getMessage(), 1, true);
            return okResponseProcessError(e);
        }
        return recordUploadingResponse(recId);
    }

    /**
     * Shared reply for a started upload: the record id and the monitor's transferring status code.
     */
    private Response recordUploadingResponse(String recId) {
        Map<String, Object> respMap = new HashMap<String, Object>();
        respMap.put("recId", recId);
        respMap.put("transferStatus", ProgressMonitor.TRANSFERRING_STATUS_CODE);
        return okObjectResponse(respMap);
    }

    /**
     * questionnaire is optional. updateRemoteStudy runs only if setPatientToSession succeeded,
     * because both sit in one try.
     */
    @RequiredParam({PATIENT_ID_PARAM, RECORD_ID_PARAM})
    @UriPath(SET_PATIENT_TO_SESSION)
    private Response setPatientToSession(Properties params){
        String recId = params.getProperty(RECORD_ID_PARAM);
        String patId = params.getProperty(PATIENT_ID_PARAM);
        String questionnaire = params.getProperty("questionnaire");
        try {
            controller.setPatientToSession(recId, questionnaire, patId);
            controller.updateRemoteStudy(recId);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    /**
     * With no monitor for recId, the reply is transferStatus 0 with no "progress" key. With a
     * monitor, it adds the transferred amount and the monitor's status.
     */
    @RequiredParam(RECORD_ID_PARAM)
    @UriPath(UPLOAD_SESSION_PROGRESS)
    private Response getUploadProgress(Properties params){
        String recId = params.getProperty(RECORD_ID_PARAM);
        ProgressMonitor pm = controller.getTransferProgress(recId);
        Map<String, Object> progress = new HashMap<String, Object>();
        progress.put(RECORD_ID_PARAM, recId);
        if (pm!= null){
            progress.put("progress", pm.getTransferred());
            int status = pm.getStatus();
            progress.put("transferStatus", status);
        }else{
            int statusWaitingToUpload = 0;
            progress.put("transferStatus",statusWaitingToUpload);
        }
        return okObjectResponse(progress);
    }

    /**
     * Builds a new User from the form fields. A birthDate that fails to parse is the one case
     * answered with 400. Missing numbers become 0 through parseInt and parseFloat, while
     * non-numeric ones throw outside the try and reach serve. The id is read back after
     * savePatient, so the reply carries whatever hash id the patient holds after saving.
     */
    @RequiredParam("name")
    @UriPath(SAVE_PATIENT_DETAILS)
    private Response savePatientDetails(Properties params){
        // The format is yyyy_MM_dd, e.g. 1980_04_15. SimpleDateFormat is lenient by default, so
        // 1980_13_01 rolls over to 1981_01_01 instead of failing, and a fresh instance per call
        // avoids sharing one across request threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd");
        User patient = new User();
        patient.setName(params.getProperty("name"));
        Date birthDate = null;
        String birthDay = params.getProperty("birthDate");
        if (birthDay != null) {
            try {
                birthDate = format.parse(birthDay);
            } catch (ParseException e) {
                e.printStackTrace();
                return badRequestProcessError(e);
            }
        }
        patient.setBirthDate(birthDate);
        patient.setHashId(params.getProperty("patId"));
        String heightStr = params.getProperty("height");
        String weightStr = params.getProperty("weight");
        String anamnesis = params.getProperty("anamnesis");
        String codeICD = params.getProperty("codeICD");
        String address = params.getProperty("address");
        String genderStr = params.getProperty("gender");
        float height = parseFloat(heightStr);
        float weight = parseFloat(weightStr);
        int gender = parseInt(genderStr);
        String animalOwner = params.getProperty("animalOwner");
        String animalBreed = params.getProperty("animalBreed");
        String animalTypeStr = params.getProperty("animalType");
        String animalCastratedStr = params.getProperty("animalCastrated");
        int animalType = parseInt(animalTypeStr);
        int animalCastrated = parseInt(animalCastratedStr);
        String patientId = params.getProperty("patientId");
        String email = params.getProperty("patientEmail");
        String phone = params.getProperty("patientPhone");
        String lastQuestionnaire = params.getProperty("lastQuestionnaire");

        patient.setHeight(height);
        patient.setWeight(weight);
        patient.setGender(gender);
        patient.setAnamnesis(anamnesis);
        patient.setAddress1(address);
        patient.setCodeICD(codeICD);
        patient.setAnimalOwner(animalOwner);
        patient.setAnimalBreed(animalBreed);
        patient.setAnimalType(animalType);
        patient.setAnimalCastrated(animalCastrated);
        patient.setPatientId(patientId);
        patient.setPatientEmail(email);
        patient.setPatientPhone(phone);
        patient.setLastQuestionnaire(lastQuestionnaire);
        String patId;
        try {
            controller.savePatient(patient);
            patId = patient.getHashId();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        Map<String, String> resp = new HashMap<String, String>();
        resp.put("patId", patId);
        return okObjectResponse(resp);
    }


    /**
     * pageNumber counts from 1: pageNumber=3 and pageSize=20 give offset 40 and limit 20. Without
     * both values, offset and limit stay 0 and are passed that way. searchTerm, possibly null,
     * filters both the list and the count and is echoed back.
     */
    @UriPath(LIST_NOT_ANONYMOUS_PATIENTS)
    private Response listNotAnonymousPatients(Properties params){
        String pageNumberStr = params.getProperty("pageNumber");
        String pageSizeStr = params.getProperty("pageSize");
        String searchTerm = params.getProperty("searchTerm");
        int offset = 0;
        int limit = 0;
        List<User> patients;
        int patientsNumber;
        try {
            if (pageNumberStr != null && pageSizeStr != null){
                int pageNumber = parseInt(pageNumberStr);
                int pageSize = parseInt(pageSizeStr);
                offset = (pageNumber - 1)*pageSize;
                limit = pageSize;
            }
            patients = controller.listNotAnonymousPatients(offset, limit, searchTerm);
            patientsNumber = controller.getNotAnonymusPatientsNumber(searchTerm);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        Map<String, Object> resp = new HashMap<String, Object>();
        resp.put("patientsNumber", patientsNumber);
        resp.put("list", patients);
        resp.put("searchTerm", searchTerm);
        return okObjectResponse(resp);
    }

    /**
     * patId is not required; the controller decides what a null patId lists.
     */
    @UriPath(PATIENTS_PRIVATE_DATA)
    private Response patientsPrivateData(Properties params){
        String patId = params.getProperty("patId");
        List<User> patients;
        try {
            patients = controller.listLocalPatients(patId);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return okObjectResponse(patients);
    }

    @RequiredParam("password")
    @UriPath(REMEMBER_PASSWORD)
    private Response rememberPassword(Properties params){
        return successResponse();
    }

    @UriPath(FORGET_PASSWORD)
    private Response forgetPassword(){
        return successResponse();
    }

    /**
     * Removes patId through the controller's deletePatientFromList; failures come back as an error
     * body.
     */
    @RequiredParam("patId")
    @UriPath(DELETE_PATIENT)
    private Response deletePatient(Properties params) {
        String patId = params.getProperty("patId");
        try {
            controller.deletePatientFromList(patId);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    /**
     * Unlike appRootDir's name, this path is taken as given, not relative to storage. It must
     * resolve inside external storage, or an access-denied error is returned and the directory is
     * left unchanged.
     */
    @RequiredParam("path")
    @UriPath(SET_RECORDS_DIR)
    private Response setUserRecordsDirectory(Properties params) {
        String path =  params.getProperty("path");
        try {
            if (!isInExternalStorage(new File(path))) {
                throw new BeeClientException(path + " is outside the storage folder", IxratecErrorCode.ACCESS_DENIED.getErrorCode());
            }
            controller.setUserRecordsDirectory(new File(path));
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    /**
     * Calls the base class's serveFile, not the override above, rooted at the user's records
     * folder with directory listing off; name is the file's path within that folder. Names ending
     * with the audio WAV extension get audio/wav, which serve keeps; all other files are
     * relabelled as JSON by serve.
     */
    @RequiredParam("name")
    @UriPath(GET_SIGNAL_FILE)
    private Response getSignalFile(Properties params, Properties header) {
        String name = params.getProperty("name");

        File userDir;
        try {
            userDir = controller.getUserRecordsDirectory();
        } catch (BeeClientException e) {
            return okResponseProcessError(e);
        }
        Response response = super.serveFile(name, header, userDir, false);
        if (name.toLowerCase().endsWith(AppController.getIxratecAudioWavFileExtension())) {
            response.mimeType = "audio/wav";
        }
        return response;
    }

    /**
     * All four parameters are optional and passed through. The controller's text is returned as
     * is.
     */
    @UriPath(GET_DEVICE_INFO)
    private Response getDeviceInfo(Properties params){
        String deviceId = params.getProperty("deviceId");
        String deviceClass = params.getProperty("deviceClass");
        String deviceFw = params.getProperty("deviceFw");
        String numOfWires = params.getProperty("numOfWires");
        String deviceInfo;
        try {
            deviceInfo = controller.getDeviceInfo(deviceId, deviceClass, deviceFw, numOfWires);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return okTextResponse(deviceInfo);
    }

    /**
     * A missing deviceStatus becomes 0 through parseInt. A non-numeric one throws inside the try
     * and is reported.
     */
    @UriPath(NOTIFY_DEVICE_STATUS)
    private Response notifyDeviceStatus(Properties params){
        String deviceId = params.getProperty("deviceId");
        String deviceClass = params.getProperty("deviceClass");
        String deviceStatus = params.getProperty("deviceStatus");
        try {
            controller.notifyDeviceStatus(deviceId, deviceClass, parseInt(deviceStatus));
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    /**
     * Stores a key/value pair. Neither is required, so a null key or value is passed to the
     * controller as is.
     */
    @UriPath(SAVE_STORAGE_VALUE)
    private Response saveStorageValue(Properties params){
        String key = params.getProperty("key");
        String value = params.getProperty("value");
        Storage storage = new Storage(key, value);
        controller.saveStorageValue(storage);
        return successResponse();
    }

    @UriPath(GET_STORAGE_VALUE)
    private Response getStorageValue(Properties params){
        String key = params.getProperty("key");
        // If the controller returns null for the key, Jackson writes the text null as the body.
        Storage storage = controller.getStorageValue(key);
        return okObjectResponse(storage);
    }

    @UriPath(DELETE_STORAGE_VALUE)
    private Response deleteStorageValue(Properties params){
        // Removes the value stored under key; the reply is success whatever the controller found.
        String key = params.getProperty("key");
        controller.deleteStorageValue(key);
        return successResponse();
    }

    /**
     * id is optional. Start and stop failures are both reported through the error body.
     */
    @UriPath(REMOTE_MONITOR_START)
    private Response remoteMonitorStart(Properties params) {
        String id = params.getProperty("id");
        try {
            controller.remoteMonitorStart(id);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    @UriPath(REMOTE_MONITOR_STOP)
    private Response remoteMonitorStop(Properties params) {
        try {
            controller.remoteMonitorStop();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    /**
     * Replies {electrodesPosition: n} with the controller's current value.
     */
    @UriPath(GET_ELECTRODES_POSITION)
    private Response getElectrodesPosition(Properties params) {
        int electrodesPosition;
        try {
            electrodesPosition = controller.getElectrodesPosition();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        Map<String, Object> resp = new HashMap<String, Object>();
        resp.put("electrodesPosition", electrodesPosition);
        return okObjectResponse(resp);
    }

    /**
     * Downloads from link into a fixed file under external storage through FWVersionDownloadTask.
     * Success only means that download() did not throw.
     */
    @UriPath(UPDATE_FW)
    private Response updateFW(Properties params){
        try {
            String link = params.getProperty("link");
            AppLogger.f("updating FW - link: " + link, 1, false);
            String path = Environment.getExternalStorageDirectory().toString() + "/Ixratec/latestFW.txt";
            Downloader.download(new FWVersionDownloadTask(), path, link);
            return successResponse();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
    }

    /**
     * name and number are optional and go to the controller after being written to the file log.
     */
    @UriPath(SET_DEVICE_NAME_NUMBER)
    private Response setDeviceNameNumber(Properties params){
        try {
            String name = params.getProperty("name");
            String number = params.getProperty("number");
            AppLogger.f("setDeviceNameNumber name: " + name + " number " + number, 1, false);
            controller.setDeviceNameNumber(name, number);
            return successResponse();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
    }

    /**
     * Returns the controller's ECG parameters serialized as an object; failures become an error
     * body.
     */
    @UriPath(GET_ECG_PARAMETERS)
    private Response getEcgParameters(Properties params){
        try {
            AppLogger.f("getEcgParameters", 1, false);
            EcgParameters ecgParameters = controller.getEcgParameters();
            return okObjectResponse(ecgParameters);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
    }

    @UriPath(SET_AC_FILTER)
    private Response setAcFilter(Properties params){
        try {
            String val = params.getProperty("val");
            AppLogger.f("setAcFilter " + val, 1, false);
            // The value must fit a Java short (-32768 to 32767), so "40000" throws
            // NumberFormatException and is reported. The controller's boolean then picks success
            // or fail.
            short sval = Short.parseShort(val);
            boolean result = controller.setAcFilterValue(sval);
            return successOrFailResponse(result);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
    }

    @RequiredParam("value")
    @UriPath(KEEP_SCREEN_ON)
    private Response keepScreenOn(Properties params) {
        String val = params.getProperty("value");
        try {
            // parseBoolean never throws; any value other than "true", in any case, switches
            // keep-screen-on off.
            boolean b = Boolean.parseBoolean(val);
            controller.setKepScreenOn(b);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }
    
    @UriPath(TEST_INTERNET_CONNECTION)
    private Response testInternetConnection(Properties params) {
        try {
            // The controller signals a missing connection by throwing, with the no-connection
            // message, which becomes the error body; otherwise the reply is success.
            controller.assertInternetConnection(IxratecErrorCode.NO_INTERNET_CONNECTION.getErrorMessage());
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }
    
    @UriPath(SET_WINDOW_ORIENTATION)
    private Response setWindowOrientation(Properties params) {
        String orientation = params.getProperty("orientation");
        // A missing orientation means 0. A non-numeric one throws outside any try and reaches
        // serve's generic catch.
        controller.setWindowOrientation(parseInt(orientation));
        return successResponse();
    }

    @UriPath(SET_HW_ACCELERATION)
    private Response setHWAcceleration(Properties params) {
        String hwAccelerationOn = params.getProperty("on");
        // Stores the flag, finishes the activity and then calls System.exit(0), which terminates
        // the VM and does not return. The request therefore ends with the process.
        controller.setHWAcceleration(hwAccelerationOn);
        controller.getActivity().finish();
        System.exit(0);
        return successResponse();
    }

    @UriPath(SEND_LOG_FILE)
    private Response send_log_file(Properties params){
        String description = params.getProperty("description");
        String time = params.getProperty("time");
        String shouldShareByEmailStr = params.getProperty("shouldShareByEmail");
        // Only "true" (any case) shares the log by email; anything else, including absence, is
        // false.
        boolean shouldShareByEmail = Boolean.parseBoolean(shouldShareByEmailStr);
        controller.sendLogFile(shouldShareByEmail, description, time);
        return successResponse();
    }

    /**
     * Hands the description to the controller and always answers success. A missing description is
     * passed on as null.
     */
    @UriPath(ON_JS_ERROR)
    private Response onJSError(Properties params) {
        String description = params.getProperty("description");
        controller.onJSError(description);
        return successResponse();
    }

    /**
     * Always answers success; whether a report existed or was sent is not reported.
     */
    @UriPath(SEND_JS_ERROR_REPORT_IF_EXIST)
    private Response sendJSErrorIfExist(Properties params) {
        controller.sendJSErrorIfExist();
        return successResponse();
    }
    @UriPath(SET_LOG_TYPE)
    private Response set_log_type(Properties params) {
        String property = params.getProperty("type");
        try {
            // The type is hexadecimal: "1F" gives 31. Parsing as long before the cast lets
            // "FFFFFFFF" fit, becoming -1 as an int instead of overflowing parseInt.
            int type = (int) Long.parseLong(property, 16);
            AppLogger.setLogType(type);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    /**
     * isConnected follows parseBoolean, so a missing value reports a disconnection to the
     * controller.
     */
    @UriPath(REMOTE_USER_CONNECTION_CHANGED)
    private Response remoteUserConnectionChanged(Properties params) {
        String isConnectedStr = params.getProperty("isConnected");
        boolean isConnected = Boolean.parseBoolean(isConnectedStr);
        controller.onRemoteUserConnectionChanged(isConnected);
        return successResponse();
    }

    /**
     * Any failure getting or sharing the link is swallowed, so the reply is always success.
     */
    @UriPath(SHARE_REMOTE_ACCESS_LINK)
    private Response shareRemoteAccessLink(Properties params){
        String mailText = params.getProperty("mailText");
        String linkText = params.getProperty("linkText");
        String subject = params.getProperty("subject");
        try {
            String link = controller.getRemoteAccessLink();
            controller.shareLink(subject, mailText, linkText, link, null);
        } catch (Exception e) {
        }
        return successResponse();
    }

    /**
     * Turns remote access on when the user's setting asks for it. Errors loading settings are
     * swallowed, and the reply is always success.
     */
    @UriPath(UI_READY)
    private Response uiReady(Properties params){
        try {
            boolean remoteAccessOnSetting = controller.getCurrentUserSettings().isRemoteAccessOn();
            if (remoteAccessOnSetting) {
                AppController.getInstance(context).toggleRemoteAccess(true);
            }
        } catch (Exception e) {
        }
        return successResponse();
    }

    @UriPath(GET_AVAILABLE_STORAGE)
    private Response getAvailableStorage(Properties params){
        // The controller's float is returned as is under availableStorage and also logged.
        float availableStorage = controller.getAvailableStorage();
        Map<String, Object> resp = new HashMap<String, Object>();
        resp.put("availableStorage", availableStorage);
        AppLogger.f("getAvailableStorage response " + availableStorage, 1, false);
        return okObjectResponse(resp);
    }

    /**
     * Asks the controller to hide the soft keyboard and always answers success.
     */
    @UriPath(HIDE_KEYBAORD)
    private Response hideKeyboard(Properties params) {
        AppController.getInstance(context).hideKeyboard();
        return successResponse();
    }

    @UriPath(GET_ANDROID_ID)
    private Response getAndroidId(Properties params){
        // okObjectResponse turns the bare string into a quoted JSON string, not an object.
        String androidId = AppController.getInstance(context).getAndroidId();
        return okObjectResponse(androidId);
    }

    /**
     * Replies with the app version name and a device details string, both from the controller.
     */
    @UriPath(GET_APP_DETAILS)
    private Response getAppDetails(Properties params){
        String swVersionName = AppController.getInstance(context).getSwVersionName();
        String appDetails = AppController.getInstance(context).getMobileDeviceDetailsString();
        Map<String, String> resp = new HashMap<String, String>();
        resp.put("swVersion", swVersionName);
        resp.put("mobileDeviceInfo", appDetails);
        return okObjectResponse(resp);
    }

    @UriPath(DONWLOAD_NEW_VERSION)
    private Response downloadNewVersion(Properties params){
        AppLogger.f("download new version", 1, false);
        String link = params.getProperty("link");
        String url;
        // A missing or empty link falls back to a fixed address. Either way, an ACTION_VIEW intent
        // opens it from the controller's activity.
        if (link!=null && !link.isEmpty()) url = link; else url = "https://updates.example/latest-app";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        controller.getActivity().startActivity(i);
        return successResponse();
    }

    @UriPath(DONWLOAD_NEW_VERSION_CANCEL)
    private Response downloadNewVersionCancel(Properties params){
        AppLogger.f("download new version cancel", 1, false);
        // Cancels through the static Downloader and always answers success, whether or not a
        // download was running.
        Downloader.cancelDownload();
        return successResponse();
    }

    /**
     * The controller's update check text is returned unchanged; failures, such as a network error,
     * become an error body.
     */
    @UriPath(CHECK_FOR_UPDATE)
    private Response checkForUpdate(Properties params){
        String response;
        try {
            response = controller.checkForAppUpdates();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return okTextResponse(response);
    }

    @UriPath(FETCH_SYNC_DATA_IF_NEEDED)
    private Response fetchSyncDataIfNeeded(Properties params) {
        try {
            controller.fetchSyncDataIfNeeded();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    @UriPath(APPLY_SYNC_DATA_IF_NEEDED)
    private Response applySyncDataIfNeeded(Properties params) {
        boolean didChanged;
        try {
            didChanged = controller.applySyncDataIfNeeded();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        Map<String, Object> resp = new HashMap<String, Object>();
        resp.put("changed", didChanged);
        return okObjectResponse(resp);
    }

    /**
     * Only BlueToothNotSupportedException is expected here. Other exceptions reach serve's generic
     * catch.
     */
    @UriPath(IS_BT_ENABLED)
    private Response isBTEnabled(){
        boolean btEnabled;
        try {
            btEnabled = controller.isBlueToothEnabled();
        } catch (BlueToothNotSupportedException e) {
            return okResponseProcessError(e);
        }
        Map<String, Boolean> resp = new HashMap<String, Boolean> ();
        resp.put("bt_enabled", btEnabled);
        return okObjectResponse(resp);
    }

    /**
     * The Activity cast is inside the try, so a non-Activity context is reported like a controller
     * error.
     */
    @UriPath(PAIRED_DEVICES)
    private Response getPairedDevices(){
        List <Device> pairedDevices;
        try {
            pairedDevices = controller.listPairedDevices((Activity) context);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return okObjectResponse(pairedDevices);
    }

    /**
     * Starts Bluetooth discovery. Results are read later through NEW_DEVICES, and DISCOVERING
     * tells whether the scan is still running.
     */
    @UriPath(DISCOVER_DEVICE)
    private Response scan(){
        try {
            controller.discovery((Activity) context);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    @UriPath(NEW_DEVICES)
    private Response getNewDevices(){
        // The Set is serialized as a JSON array, and its order follows the Set's iteration order.
        Set<Device> devices = controller.listDiscoveredDevices();
        return okObjectResponse(devices);
    }

    /**
     * The Activity cast is inside the try, but only BlueToothNotSupportedException is caught, so a
     * ClassCastException reaches serve's generic catch.
     */
    @UriPath(DISCOVERING)
    private Response isDiscovering(){
        boolean scanning;
        try {
            scanning = controller.isDiscovering((Activity) context);
        } catch (BlueToothNotSupportedException e) {
            return okResponseProcessError(e);
        }
        Map<String, Object> resp = new HashMap<String, Object>();
        resp.put("scanning", scanning);
        return okObjectResponse(resp);
    }

    /**
     * Stops discovery; failures, including a non-Activity context, are reported in the error body.
     */
    @UriPath(STOP_DISCOVERING)
    private Response stopDiscovering(){
        try {
            controller.stopDiscovering((Activity) context);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    /**
     * Opens the Bluetooth link first, then registers the device as current. Either step failing
     * stops the request, and the reply has the CurDevice shape built by fillCurrentDevice.
     */
    @RequiredParam({"devName", "devMac"})
    @UriPath(CONNECT_DEVICE)
    private Response connectDevice(Properties params){
        String deviceName = params.getProperty("devName");
        String deviceMac = params.getProperty("devMac");
        Device device = new Device(deviceName, deviceMac, "BT", true);
        CurDevice dev;
        try {
            controller.createBTConnection(device, (Activity) context);
            CurrentDevice currentDevice = controller.connectDevice(device, (Activity) context);
            dev = fillCurrentDevice(currentDevice);
        } catch (Exception e) {
            AppLogger.f("Connect device error: " + e.getMessage(), 1, false);
            return okResponseProcessError(e);
        }
        return okObjectResponse(dev);
    }

    /**
     * Always returns all four slots, each disconnected by default, so clients can read ecg,
     * spirometer, stethoscope and externalAudio without null checks. A device with a non-blank
     * devId fills one slot chosen by name; external audio is copied whenever currentDevice is
     * non-null, even with a blank devId.
     */
    private CurDevice fillCurrentDevice(CurrentDevice currentDevice){
        CurDevice dev = new CurDevice();
        CurDevice.IxratecDevice ecgDev = new CurDevice.IxratecDevice();
        CurDevice.IxratecDevice spirometerDev = new CurDevice.IxratecDevice();
        CurDevice.IxratecDevice stethoscopeDev = new CurDevice.IxratecDevice();
        CurDevice.ExternalAudio externalAudio = new CurDevice.ExternalAudio();

        dev.setEcg(ecgDev);
        dev.setSpirometer(spirometerDev);
        dev.setStethoscope(stethoscopeDev);
        dev.setExternalAudio(externalAudio);

        if (currentDevice != null) {
            if (!StringUtils.isBlank(currentDevice.getDevId())) {
                // Name matching is exact and case-sensitive: a fixed spirometer name first, then
                // the controller's stethoscope name, and any other name counts as the ECG device.
                if (currentDevice.getDevName().equals("Bee-Spiro")) {
                    spirometerDev.setConnected(true);
                    spirometerDev.setConnectionType(currentDevice.getConnectionType());
                    spirometerDev.setDeviceId(currentDevice.getDeviceId());
                    spirometerDev.setDevId(currentDevice.getDevId());
                    spirometerDev.setDevMac(currentDevice.getDevMac());
                    spirometerDev.setDevName(currentDevice.getDevName());
                    spirometerDev.setDevNum(currentDevice.getDevNum());
                    spirometerDev.setDevType(currentDevice.getDevType());
                    spirometerDev.setVendorId(currentDevice.getVendorId());
                    spirometerDev.setFwVersion(currentDevice.getFwVersion());
                    spirometerDev.setIsIxratecProduct(currentDevice.isIxratecProduct());
                    dev.setSpirometer(spirometerDev);
                } else if (currentDevice.getDevName().equals(controller.getBeeStethoscopeDeviceName())) {
                    stethoscopeDev.setConnected(true);
                    stethoscopeDev.setConnectionType(currentDevice.getConnectionType());
                    stethoscopeDev.setDeviceId(currentDevice.getDeviceId());
                    stethoscopeDev.setDevId(currentDevice.getDevId());
                    stethoscopeDev.setDevMac(currentDevice.getDevMac());
                    stethoscopeDev.setDevName(currentDevice.getDevName());
                    stethoscopeDev.setDevNum(currentDevice.getDevNum());
                    stethoscopeDev.setDevType(currentDevice.getDevType());
                    stethoscopeDev.setVendorId(currentDevice.getVendorId());
                    stethoscopeDev.setFwVersion(currentDevice.getFwVersion());
                    stethoscopeDev.setIsIxratecProduct(currentDevice.isIxratecProduct());
                    dev.setStethoscope(stethoscopeDev);
                } else {
                    ecgDev.setConnected(true);
                    ecgDev.setConnectionType(currentDevice.getConnectionType());
                    ecgDev.setDeviceId(currentDevice.getDeviceId());
                    ecgDev.setDevId(currentDevice.getDevId());
                    ecgDev.setDevMac(currentDevice.getDevMac());
                    ecgDev.setDevName(currentDevice.getDevName());
                    ecgDev.setDevNum(currentDevice.getDevNum());
                    ecgDev.setDevType(currentDevice.getDevType());
                    ecgDev.setVendorId(currentDevice.getVendorId());
                    ecgDev.setFwVersion(currentDevice.getFwVersion());
                    ecgDev.setIsIxratecProduct(currentDevice.isIxratecProduct());
                    dev.setEcg(ecgDev);

                }
            }

            externalAudio.setConnected(currentDevice.getExternalAudio().isConnected());
            dev.setExternalAudio(externalAudio);
        }
        return dev;
    }

    /**
     * Disconnects the current device through the controller; only an IOException from it is caught
     * here.
     */
    @UriPath(DISCONNECT_DEVICE)
    private Response disconnectCurrentDevice(){
        try {
            controller.disconnectCurrentDevice(true);
        } catch (IOException e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    @UriPath(GET_CURRENT_DEVICE)
    private Response getCurrentDevice(){
        // A null current device yields every slot disconnected, not an error.
        CurrentDevice currentDevice = controller.getCurrentDevice();
        CurDevice dev = fillCurrentDevice(currentDevice);
        return okObjectResponse(dev);
    }

    /**
     * Returns the current user's settings object serialized as JSON.
     */
    @UriPath(GET_CURRENT_USER_SETTINGS)
    private Response getCurrentUserSettings() {
        UserSettings settings;
        try {
            settings = controller.getCurrentUserSettings();
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return okObjectResponse(settings);
    }

    /**
     * Checks the path before touching any field, so a rejected path leaves the settings unsaved.
     * Then each non-final field declared by UserSettings is matched by name against the request
     * parameters.
     */
    @UriPath(SAVE_USER_SETTINGS)
    private Response saveUserSettings(Properties params) {
        try {
            String recordsDirPath = params.getProperty("userRecordsDirectoryPath");
            if (!StringUtils.isBlank(recordsDirPath) && !isInExternalStorage(new File(recordsDirPath))) {
                throw new BeeClientException(recordsDirPath + " is outside the storage folder", IxratecErrorCode.ACCESS_DENIED.getErrorCode());
            }
            Field[] declaredFields = UserSettings.class.getDeclaredFields();
            UserSettings settings = controller.getCurrentUserSettings();
            for (Field field : declaredFields) {
                int modifiers = field.getModifiers();
                if (!Modifier.isFinal(modifiers)) {
                    String strVal = params.getProperty(field.getName());
                    // Example: "12" sent for an int field becomes 12; booleans use parseBoolean
                    // and floats parseFloat, and strings pass through. A field of any other type
                    // still reaches ReflectionUtils.setField, with a null value.
                    if (strVal != null) {
                        Class<?> type = field.getType();
                        Object value = null;
                        if (String.class == type) {
                            value = strVal;
                        } else if (int.class == type) {
                            value = Integer.parseInt(strVal);
                        } else if (boolean.class == type) {
                            value = Boolean.parseBoolean(strVal);
                        } else if (float.class == type) {
                            value = Float.parseFloat(strVal);
                        }
                        ReflectionUtils.setField(settings, UserSettings.class, field, value);
                    }
                }
            }
            // Saved first; then userSettingsChanged compares the new remote-access flag with the
            // live state.
            controller.saveUserSettings(settings);
            userSettingsChanged(settings);
        } catch (Exception e) {
            return okResponseProcessError(e);
        }
        return successResponse();
    }

    /**
     * Toggles remote access only when the stored setting and the live state differ, so saving
     * unchanged settings does not restart it.
     */
    private void userSettingsChanged(UserSettings settings) {
        boolean remoteAccessOnSetting = settings.isRemoteAccessOn();
        boolean remoteAccessActive = AppController.getInstance(context).isRemoteAccessActive();
        if (remoteAccessOnSetting != remoteAccessActive) {
            AppController.getInstance(context).toggleRemoteAccess(remoteAccessOnSetting);
        }
    }

    /**
     * Logs the throwable, if any, and the serialized message, and returns that JSON as the
     * response text.
     */
    private String processError(ErrorMessage message, Throwable throwable) {
        if (throwable != null) AppLogger.e(throwable.getMessage(), throwable);
        String result = objectToJson(message);
        AppLogger.e(result);
        return result;
    }

    private Response httpCodeResponseProcessError(String httpCode, ErrorMessage message, Throwable throwable) {
        String text = processError(message, throwable);
        // The text/plain type set here is rewritten to JSON by serve before sending.
        return new Response(httpCode, "text/plain", text);
    }

    /**
     * Errors use HTTP 200, so clients must detect failure from the error body, not the status
     * code.
     */
    private Response okResponseProcessError(ErrorMessage message, Throwable throwable) {
        return httpCodeResponseProcessError("200 OK", message, throwable);
    }

    private Response okResponseProcessError(Throwable throwable) {
        // Casts to Exception; every caller in this class passes an Exception.
        ErrorMessage message = ErrorCodes.getErrorMessage((Exception) throwable);
        return okResponseProcessError(message, throwable);
    }

    /**
     * Used for missing parameters and unparsable birth dates, the only replies sent with status
     * 400.
     */
    private Response badRequestProcessError(ErrorMessage message, Throwable throwable) {
        return httpCodeResponseProcessError("400 Bad Request", message, throwable);
    }

    private Response badRequestProcessError(Throwable throwable) {
        ErrorMessage message = ErrorCodes.getErrorMessage((Exception) throwable);
        return badRequestProcessError(message, throwable);
    }

    /**
     * Creates a new ObjectMapper for each call. On failure it logs and returns an empty string, so
     * the client receives an empty body.
     */
    private String objectToJson(Object o) {
        ObjectMapper mapper = new ObjectMapper();
        String result = "";
        try {
            result = mapper.writeValueAsString(o);
        } catch (IOException e) {
            AppLogger.e(e.getMessage(), e);
        }
        return result;
    }

    private String notImplementedResponse() {
        ErrorMessage message = ErrorCodes.getErrorMessage(IxratecErrorCode.NOT_IMPLEMENTED);
        return objectToJson(message);
    }

    /**
     * Serializes the object and logs the text; okTextResponse then logs it again and wraps it in a
     * 200 reply.
     */
    private Response okObjectResponse(Object o) {
        String text = objectToJson(o);
        AppLogger.d(text);
        return okTextResponse(text);
    }

    private Response okTextResponse(String text) {
        AppLogger.d(text);
        return new Response("200 OK", "text/plain", text);
    }

    /**
     * Body is {"result":"success"}. failResponse below differs only in the value "fail".
     */
    private Response successResponse() {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("result", "success");
        String resp = objectToJson(response);
        return okTextResponse(resp);
    }

    private Response failResponse() {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("result", "fail");
        String resp = objectToJson(response);
        return okTextResponse(resp);
    }

    /**
     * Maps a controller boolean onto the two fixed reply bodies.
     */
    private Response successOrFailResponse(boolean success) {
        return success ? successResponse() : failResponse();
    }

    /**
     * A missing value means 0, but text such as "abc" still throws NumberFormatException. For
     * example, parseInt(null) is 0 and parseInt("7") is 7.
     */
    private int parseInt(String str) {
        return str == null ? 0 : Integer.parseInt(str);
    }

    /**
     * Same rule as parseInt: null gives 0f, and non-numeric text throws.
     */
    private float parseFloat(String str) {
        return str == null ? 0f : Float.parseFloat(str);
    }

    /**
     * JSON reply shape for the connected devices. fillCurrentDevice fills it, and it is serialized
     * through its getters as ecg, spirometer, stethoscope and externalAudio.
     */
    private static class CurDevice {
        private IxratecDevice ecg;

        private IxratecDevice spirometer;

        private IxratecDevice stethoscope;

        private ExternalAudio externalAudio;

        public IxratecDevice getEcg() {
            return ecg;
        }

        public void setEcg(IxratecDevice ecg) {
            this.ecg = ecg;
        }

        public IxratecDevice getSpirometer() {
            return spirometer;
        }

        public void setSpirometer(IxratecDevice spirometer) {
            this.spirometer = spirometer;
        }

        public IxratecDevice getStethoscope() {
            return stethoscope;
        }

        public void setStethoscope(IxratecDevice stethoscope) {
            this.stethoscope = stethoscope;
        }

        public ExternalAudio getExternalAudio() {
            return externalAudio;
        }

        public void setExternalAudio(ExternalAudio externalAudio) {
            this.externalAudio = externalAudio;
        }

        /**
         * Carries only the connection flag copied from the current device's external audio.
         */
        private static class ExternalAudio {
            private boolean connected;

            public boolean isConnected() {
                return connected;
            }

            public void setConnected(boolean connected) {
                this.connected = connected;
            }
        }

        /**
         * Per-slot device details copied field by field from CurrentDevice. A slot left untouched
         * keeps connected false, null strings and zero ids.
         */
        private static class IxratecDevice {
            private boolean connected;

            private String devId;

            private String devName;

            private String devNum;

            private String devMac;

            private int vendorId;

            private int deviceId;

            private String devType;

            private String connectionType;

            private String fwVersion;

            private boolean isIxratecProduct;

            public boolean isConnected() {
                return connected;
            }

            public void setConnected(boolean connected) {
                this.connected = connected;
            }

            public String getDevId() {
                return devId;
            }

            public void setDevId(String devId) {
                this.devId = devId;
            }

            public String getDevName() {
                return devName;
            }

            public void setDevName(String devName) {
                this.devName = devName;
            }

            public String getDevNum() {
                return devNum;
            }

            public void setDevNum(String devNum) {
                this.devNum = devNum;
            }

            public String getDevMac() {
                return devMac;
            }

            public void setDevMac(String devMac) {
                this.devMac = devMac;
            }

            public int getVendorId() {
                return vendorId;
            }

            public void setVendorId(int vendorId) {
                this.vendorId = vendorId;
            }

            public int getDeviceId() {
                return deviceId;
            }

            public void setDeviceId(int deviceId) {
                this.deviceId = deviceId;
            }

            public String getDevType() {
                return devType;
            }

            public void setDevType(String devType) {
                this.devType = devType;
            }

            public String getConnectionType() {
                return connectionType;
            }

            public void setConnectionType(String connectionType) {
                this.connectionType = connectionType;
            }

            public String getFwVersion() {
                return fwVersion;
            }

            public void setFwVersion(String fwVersion) {
                this.fwVersion = fwVersion;
            }

            public boolean isIxratecProduct() {
                return isIxratecProduct;
            }

            public void setIsIxratecProduct(boolean isIxratecProduct) {
                this.isIxratecProduct = isIxratecProduct;
            }
        }
    }
}
