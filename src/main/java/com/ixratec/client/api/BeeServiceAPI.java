/*
 * Turns each public method into one HTTP round trip through the private call method. Each wrapper
 * passes its own response class, or null when the answer body is not needed. call serializes the
 * request bean, drops its credentials and method properties, signs the body, posts it and checks
 * the status: a 2xx answer is parsed, other codes go to toServiceException, and I/O failures
 * become UNKNOWN errors. The only state is the trimmed base URL and one ObjectMapper set up in the
 * constructor and shared by all calls.
 */
package com.ixratec.client.api;

import com.ixratec.client.api.BeeServiceException.BeeError;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client of the cloud service. Each call sends its request bean as JSON by HTTP POST to
 * {@code <base URL>/<method path>}; the credentials go in headers, with an HMAC-SHA256 of the body
 * made with the secret key. A 2xx answer is read into the response class; any other answer
 * carries {"error": name, "message": text} and becomes a BeeServiceException. The base URL is the
 * system property {@value #BASE_URL_PROPERTY}, read when the API is made.
 */
public class BeeServiceAPI {

    /**
     * Read once, in the constructor, so setting the property afterwards changes only APIs created
     * later.
     */
    public static final String BASE_URL_PROPERTY = "bee.service.url";
    /**
     * Used when the property is not set.
     */
    private static final String DEFAULT_BASE_URL = "https://api.example/bee";

    /**
     * Sent only when the credentials carry a non-null application key.
     */
    public static final String APPLICATION_KEY_HEADER = "X-Bee-Application-Key";
    public static final String ACCESS_KEY_HEADER = "X-Bee-Access-Key";
    public static final String SIGNATURE_HEADER = "X-Bee-Signature";
    /**
     * Names both the Mac algorithm and the key spec algorithm in sign.
     */
    public static final String SIGNATURE_ALGORITHM = "HmacSHA256";

    /**
     * Applied separately to connecting and to reading, so one call can take longer than 30 seconds
     * in all.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Stored without a trailing slash, since call inserts one before the path.
     */
    private final String baseUrl;
    /**
     * Configured once in the constructor, then used by every call for requests, answers and error
     * bodies.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public BeeServiceAPI() {
        String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        // Only one trailing slash is removed: a value ending in "bee/" becomes "bee", while
        // "bee//" becomes "bee/".
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        // Ignores fields the response classes lack, so extra fields in an answer do not fail
        // parsing.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public GetKeysResponse getKeys(GetKeysRequest request) throws BeeServiceException {
        return call(request, GetKeysResponse.class);
    }

    public GetUserResponse getUser(GetUserRequest request) throws BeeServiceException {
        return call(request, GetUserResponse.class);
    }

    public GetReportRequestsResponse getReportRequests(GetReportRequestsRequest request) throws BeeServiceException {
        return call(request, GetReportRequestsResponse.class);
    }

    public SignupUserResponse signupUser(SignupUserRequest request) throws BeeServiceException {
        return call(request, SignupUserResponse.class);
    }

    /**
     * Passing null skips parsing the answer, so only the status matters.
     */
    public void updateUser(UpdateUserRequest request) throws BeeServiceException {
        call(request, null);
    }

    public ListStudiesResponse listCreatedStudies(ListStudiesRequest request) throws BeeServiceException {
        return call(request, ListStudiesResponse.class);
    }

    public ListPatientsResponse listPatients(ListPatientsRequest request) throws BeeServiceException {
        return call(request, ListPatientsResponse.class);
    }

    public PrepareStudyUploadResponse prepareStudyUpload(PrepareStudyUploadRequest request) throws BeeServiceException {
        return call(request, PrepareStudyUploadResponse.class);
    }

    public StudyUploadedResponse studyUploaded(StudyUploadedRequest request) throws BeeServiceException {
        return call(request, StudyUploadedResponse.class);
    }

    public void updateStudy(UpdateStudyRequest request) throws BeeServiceException {
        call(request, null);
    }

    public GetDeviceInfoResponse getDeviceInfo(GetDeviceInfoRequest request) throws BeeServiceException {
        return call(request, GetDeviceInfoResponse.class);
    }

    public void notifyDeviceStatus(NotifyDeviceStatusRequest request) throws BeeServiceException {
        call(request, null);
    }

    public void remoteAccessPortCreated(RemoteAccessPortCreatedRequest request) throws BeeServiceException {
        call(request, null);
    }

    public void remoteMonitorStart(RemoteMonitorStartRequest request) throws BeeServiceException {
        call(request, null);
    }

    public void remoteMonitorStop(RemoteMonitorStopRequest request) throws BeeServiceException {
        call(request, null);
    }

    public GetRemoteStudyResponse getRemoteStudy(GetRemoteStudyRequest request) throws BeeServiceException {
        return call(request, GetRemoteStudyResponse.class);
    }

    public GetRemotePatientResponse getRemotePatient(GetRemotePatientRequest request) throws BeeServiceException {
        return call(request, GetRemotePatientResponse.class);
    }

    public CheckForAppUpdatesResponse CheckForAppUpdates(CheckForAppUpdatesRequest request) throws BeeServiceException {
        return call(request, CheckForAppUpdatesResponse.class);
    }

    public void addAttachment(AddAttachmentRequest request) throws BeeServiceException {
        call(request, null);
    }

    /**
     * Sends the request and reads a 2xx answer into responseType (not read when null).
     */
    private <T> T call(BeeRequest request, Class<T> responseType) throws BeeServiceException {
        // Read outside the try, so a null request or method throws NullPointerException rather
        // than BeeServiceException.
        String path = request.getMethod().getPath();
        HttpURLConnection connection = null;
        try {
            // Jackson turns every getter into a property, so getBeeCredentials and getMethod
            // appear as beeCredentials and method. Removing them keeps the keys out of the body,
            // which then carries only the request's own fields.
            ObjectNode json = mapper.valueToTree(request);
            json.remove("beeCredentials");
            json.remove("method");
            // These exact bytes are both signed and written, so the signature matches what the
            // server reads.
            byte[] body = mapper.writeValueAsBytes(json);

            // Joins with a single slash, relying on the base URL trimmed in the constructor.
            connection = (HttpURLConnection) new URL(baseUrl + "/" + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            BeeCredentials credentials = request.getBeeCredentials();
            // Requests without credentials, such as a GetKeysRequest whose credentials were never
            // set, go out with no key or signature headers.
            if (credentials != null) {
                if (credentials.getApplicationKey() != null) {
                    connection.setRequestProperty(APPLICATION_KEY_HEADER, credentials.getApplicationKey());
                }
                connection.setRequestProperty(ACCESS_KEY_HEADER, credentials.getAccessKey());
                // All headers are set before getOutputStream, because HttpURLConnection refuses
                // new request properties once connected.
                connection.setRequestProperty(SIGNATURE_HEADER, sign(body, credentials.getSecretKey()));
            }
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                // Closed in finally so the stream is released even when writing fails.
                out.close();
            }

            int status = connection.getResponseCode();
            // Integer division keeps only the status class: 200 and 204 give 2 and pass, while 404
            // gives 4 and 500 gives 5 and fail.
            if (status / 100 != 2) {
                // BeeServiceException is not an IOException, so it skips the catch below and
                // reaches the caller unchanged, while the finally still disconnects.
                throw toServiceException(path, status, connection.getErrorStream());
            }
            InputStream in = connection.getInputStream();
            try {
                // With a null responseType the body is opened and closed unread.
                return responseType == null ? null : mapper.readValue(in, responseType);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Covers connection, timeout, signing and 2xx parse failures alike, all reported as
            // UNKNOWN with the original exception as cause.
            throw new BeeServiceException(BeeError.UNKNOWN, "Unable to call " + path + ": " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                // Runs on every path, whether the call succeeds or throws.
                connection.disconnect();
            }
        }
    }

    private BeeServiceException toServiceException(String path, int status, InputStream errorStream) {
        String error = null;
        String message = null;
        if (errorStream != null) {
            try {
                // path() returns a missing node when the key is absent, and getTextValue is null
                // for missing or non-text nodes, so error and message may stay null without an
                // exception.
                JsonNode answer = mapper.readTree(errorStream);
                error = answer.path("error").getTextValue();
                message = answer.path("message").getTextValue();
            } catch (IOException e) {
                // A body that is not JSON leaves error null, so the result is UNKNOWN with the
                // parse error's text as the message.
                message = e.getMessage();
            } finally {
                try {
                    errorStream.close();
                } catch (IOException e) {
                    // nothing more to read
                }
            }
        }
        // Example: HTTP 401 with error "WRONG_PASSWORD" and message "bad" gives "<path> failed
        // with HTTP 401 WRONG_PASSWORD: bad" and BeeError WRONG_PASSWORD. A null or unlisted name
        // gives UNKNOWN.
        return new BeeServiceException(BeeError.fromName(error),
                path + " failed with HTTP " + status + (error == null ? "" : " " + error)
                        + (message == null ? "" : ": " + message));
    }

    /**
     * Hex HMAC-SHA256 of the body, keyed with the secret key.
     */
    private static String sign(byte[] body, String secretKey) throws IOException {
        try {
            Mac mac = Mac.getInstance(SIGNATURE_ALGORITHM);
            // String.valueOf turns a null secret key into the text "null" instead of throwing.
            mac.init(new SecretKeySpec(String.valueOf(secretKey).getBytes(StandardCharsets.UTF_8), SIGNATURE_ALGORITHM));
            // BigInteger(1, ...) reads the 32-byte digest as positive, and %064x pads it to 64 hex
            // digits, so a digest whose first byte is 0x0f still starts with "0f" rather than "f".
            return String.format("%064x", new BigInteger(1, mac.doFinal(body)));
        } catch (GeneralSecurityException e) {
            // Wrapped as an IOException so that call reports it as an UNKNOWN BeeServiceException.
            throw new IOException("Unable to sign the request", e);
        }
    }
}
