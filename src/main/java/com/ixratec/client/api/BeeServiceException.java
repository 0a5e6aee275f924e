package com.ixratec.client.api;

/**
 * Error answered by the service, or met on the way to it; getBeeError tells which, and is never
 * null.
 */
public class BeeServiceException extends Exception {

    private static final long serialVersionUID = -2212871560945164411L;

    /**
     * Errors the service names in its answers; any other name, and a failed connection, is
     * UNKNOWN.
     */
    public enum BeeError {
        UNKNOWN, WRONG_PASSWORD, USER_NOT_FOUND, NO_SUFFICIENT_PERMISSIONS, PATIENT_NOT_FOUND;

        public static BeeError fromName(String name) {
            for (BeeError error : values()) {
                // Matching uses the exact, case-sensitive enum name. A null name matches nothing
                // and gives UNKNOWN.
                if (error.name().equals(name)) {
                    return error;
                }
            }
            return UNKNOWN;
        }
    }

    private final BeeError beeError;

    public BeeServiceException(BeeError beeError, String message) {
        super(message);
        // A null error becomes UNKNOWN, so getBeeError never returns null.
        this.beeError = beeError == null ? BeeError.UNKNOWN : beeError;
    }

    public BeeServiceException(BeeError beeError, String message, Throwable cause) {
        super(message, cause);
        this.beeError = beeError == null ? BeeError.UNKNOWN : beeError;
    }

    public BeeError getBeeError() {
        return beeError;
    }
}
