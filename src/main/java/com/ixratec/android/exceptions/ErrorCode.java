package com.ixratec.android.exceptions;

/**
 * Numeric error codes; each value is fixed by its constructor argument, not by declaration order,
 * so reordering is safe but renumbering changes what callers receive.
 */
public enum ErrorCode {

    /**
     * General error
     */
    GENERAL (1),

    /**
     * Internet connection was broken during execution
     */
    BAD_INTERNET_CONNECTION(2),

    /**
     * Format of upload queue file is corrupted
     */
    WRONG_QUEUE_FORMAT(3),

    /**
     * Required file is missed on disk
     */
    REQUIRED_FILES_ARE_MISSED(4),

    /**
     * Input\output exception of any type
     */
    IO_ERROR(5),

    /**
     * Can not swipe process file from the storage
     */
    CAN_NOT_SWIPE_PROCESS(6),

    /**
     * Can not found queue file
     */
    CANT_FIND_QUEUE_FILE(7),

    /**
     * Too long compression process
     */
    TOO_LONG_COMPESSION(8),

    /**
     * Record info file is empty
     */
    RECORD_INFO_FILE_EMPTY(9),

    /**
     * Can't read record info file
     */
    ERROR_READING_RECORD_INFO(10),

    /**
     * Can't read personal info file
     */
    ERROR_READING_PERSONAL_INFO(11),

    /**
     * Internal error
     */
    INTERNAL_ERROR(12),

    /**
     * Error on hashSum calculation
     */
    ERROR_HASHSUM_CALCULATION(13),

    /**
     * Compression error
     */
    COMPRESSING_ERROR(14),

    /**
     * Can not get credential information
     */
    CANT_LOAD_CREDENTIALS(15),

    /**
     * can not resolve path to the file
     */
    CANT_RESOLVE_PATH_NAME(16),

    /**
     * Credential file not found
     */
    CREDENTIAL_FILE_NOT_FOUND(17),

    /**
     * Can not parse XML keys
     */
    CANT_PARSE_XML_KEYS(18),

    /**
     * Can not creates sessions list
     */
    CANT_CREATE_SESSIONS_LIST(19),

    /**
     * Device is not be registered
     */
    NOT_REGISTERED(20),

    /**
     * Doctor information is missed in the local database
     */
    NO_DOCTOR_INFO_IN_SQLITE(21),

    /**
     * Can not get doctor from local db
     */
    CANT_READ_DOCTOR_FROM_SQLITE(22),

    /**
     * ID is already registered in the system
     */
    ID_ALREADY_REGISTERED(23),

    /**
     * login is already registered in the system
     */
    LOGIN_ALREADY_REGISTERED(24),

    /**
     * Can not create directory inside application temp dir
     */
    CANT_CREATE_TMP_DIRECTORY(25),

    /**
     * Can not write progress info inside log file
     */
    ERROR_ON_WRITING_PROGRESS(26),

    /**
     * Error on decompressing process
     */
    DECOMPRESSING_ERROR(27),

    /**
     * Local time of computer is broken
     */
    WRONG_LOCAL_TIME(28),

    /**
     * Syntax error in amazon configuration file
     */
    WRONG_AMAZON_CONFIGURATION(29),

    /**
     * Access denied on attempting to reach remote server
     */
    ACCESS_DENIED(30),

    /**
     * Can not validate HTTP request
     */
    WRONG_SIGNATURE(31),

    /**
     * Error writing to local database
     */
    CANT_WRITE_SQLITE(32),

    /**
     * General error on cryptography operations
     */
    GENERAL_CRYPTOGRAPHY_ERROR(33),

    /**
     * Master Key is not verified
     */
    MASTER_KEY_NOT_VERIFIED(34),

    /**
     * Can't sign public key
     */
    ERROR_ON_SIGN_PUBLIC_KEY(35),

    /**
     * Doctor public key is not verified by server
     */
    PUBLIC_KEY_NOT_VERIFIED(36),

    /**
     * Receiver key in the local DB is not found
     */
    RECEIVER_KEY_NOT_FOUND(37),

    /**
     * Private key of current application is not found
     */
    PRIVATE_KEY_NOT_FOUND(38),

    /**
     * Current doctor has no patients in local DB
     */
    NO_PATIENT_IN_LOCAL_DB(39),

    /**
     * General Error on Encoding or Decoding security counter
     */
    GENERAL_COUNTER_ERROR(40),

    /**
     * Log file integrity is corrupted
     */
    LOG_INTEGRITY_CORRUPTED(41),

    /**
     * License wasn't accepted
     */
    LICENSE_NOT_ACCEPTED(42),

    /**
     * License wasn't found on disk
     */
    LICENSE_NOT_FOUND(43),

    /**
     * Limit of pre paid counts is over
     */
    END_OF_PREPAYED_LIMIT(44),

    /**
     * Limit of offline counts is over
     */
    END_OF_OFFLINE_LIMIT(45),

    /**
     * License is expired by time frame
     */
    LICENSE_EXPIRED(46),

    /**
     * Can not export data to server
     */
    ERROR_EXPORTTING_COUNTERS(47),

    /**
     * Can not generate license
     */
    ERROR_GENERATING_LICENSE(48),

    /**
     * Doctor provided a wrong license number
     */
    WRONG_LICENSE_NUMBER(49),

    /**
     * Can't activate account
     */
    ACTIVATION_ERROR(50),

    /**
     * User is not activated yet
     */
    NOT_ACTIVATED(51),

    /**
     * Can not load keys from local DB
     */
    CANT_LOAD_KEY_FROM_DB(55),

    /**
     * Username doesn't exists or incorrect combination of password and username
     */
    WRONG_PASSWORD_OR_LOGIN(56),

    /**
     * General server error
     */
    REMOTE_SERVER_ERROR(57),

    /**
     * Key in not found on server side
     */
    KEY_NOT_FOUND_ON_SERVER(58),

    /**
     * General error from SQLite
     */
    SQLITE_ERROR(60),

    /**
     * Doctor not found in local DB
     */
    USER_NOT_FOUND(61),

    /**
     * Some of the keys are transfer unsuccessful.
     */
    ERROR_KEYS_TRANSFER(70),

    /**
     * Missed parameter in method invocation
     */
    WRONG_PARAMETERS(71),

    /**
     * Codes from 80 up are grouped for errors raised through the Ixratec API, separate from the
     * 1 to 71 range.
     */
    IXRATEC_API_EXCEPTION(80),

    DATABASE_ERROR_IXRATEC_API(81),

    USER_NOT_EXISTS_IXRATEC_API(82),

    WRONG_PASSWORD_IXRATEC_API(83);


    private int errorCode;

    /**
     * Codes are not checked for uniqueness, so a new constant must take a number that is not
     * already used.
     */
    private ErrorCode(int errorCode){
        this.errorCode = errorCode;
    }

    /**
     * Returns the fixed number given in the declaration, not ordinal().
     */
    public int getErrorCode() {
        return errorCode;
    }

}
