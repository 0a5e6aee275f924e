/*
 * Stand-in for the cloud service behind com.ixratec.client.api.BeeServiceAPI (sign-in, the doctor's
 * account and report requests, patients, studies, attachments, device info, app updates, remote
 * monitoring notices), for the collector of the app's issue, JS error and crash reports (POST
 * /reports, the text as body, its kind in a header), and for Amazon S3. The service is a small HTTP
 * server on 127.0.0.1 keeping everything in memory; its accounts, devices and app version come from
 * cloud-data.json beside this file. S3 is the served package org.gaul:s3proxy with its in-memory
 * "transient" store on 127.0.0.1. start() points the app at them through the system properties the
 * app reads. What it holds can be seen and changed from outside, as the cloud's web portal would:
 * GET /stand-in/state, POST /stand-in/user?email= (a JSON object whose fields are written into that
 * user), POST /stand-in/studyFile?localStudyHashId=&extension=.pdf (the body is a file added to the
 * study, e.g. its report), POST /stand-in/expireKeys?email= (the keys given so far run out), or the
 * static methods state, changeUser, addStudyFile and expireKeys.
 */
package com.torvebex.stubs.cloud;

import com.ixratec.android.IxratecFile;
import com.ixratec.android.S3ManagerFactory;
import com.ixratec.client.api.BeeServiceAPI;
import com.ixratec.client.s3.S3ManagerLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torvebex.log.IssueReportManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.options.ListContainerOptions;

public final class CloudStandIn {

	/** The data file, relative to the project folder (the working directory of tests and launcher). */
	public static final String DATA_FILE = "stubs/com/torvebex/stubs/cloud/cloud-data.json";
	public static final String STUDY_BUCKET = "bee-studies";
	public static final String ATTACHMENT_BUCKET = "bee-attachments";
	public static final long KEYS_LIFETIME_MS = TimeUnit.HOURS.toMillis(24);

	private static CloudStandIn running;
	private static BlobStore s3Store;

	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonNode data;
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final ArrayNode reports = mapper.createArrayNode();

	private static final class Account {
		String password;
		ObjectNode user;
		final Map<String, ObjectNode> patients = new LinkedHashMap<String, ObjectNode>();
		final Map<String, ObjectNode> studies = new LinkedHashMap<String, ObjectNode>();
		final Set<String> preparedStudies = new HashSet<String>();
		final Map<String, ArrayNode> attachments = new HashMap<String, ArrayNode>();
		final Map<String, Integer> deviceStatus = new HashMap<String, Integer>();
		JsonNode remoteAccess;
		String remoteMonitorId;
	}

	private static final class Session {
		Account account;
		String secretKey;
		long expires;
	}

	/** An answer other than 200: its HTTP status and the error name the client maps. */
	private static final class Failure extends Exception {
		final int status;
		final String error;

		Failure(int status, String error, String message) {
			super(message);
			this.status = status;
			this.error = error;
		}
	}

	private CloudStandIn() throws IOException {
		data = mapper.readTree(new File(System.getProperty("user.dir"), DATA_FILE));
		for (JsonNode entry : data.path("accounts")) {
			Account account = new Account();
			account.password = entry.path("password").getTextValue();
			account.user = (ObjectNode) entry.path("user");
			String email = entry.path("email").getTextValue().toLowerCase();
			account.user.put("hashId", sha1(email));
			accounts.put(email, account);
		}
	}

	/**
	 * Starts the service and S3 once and sets bee.service.url, the report collector's URL and
	 * bee.s3.endpoint to them.
	 */
	public static synchronized void start() {
		if (running != null) {
			return;
		}
		try {
			CloudStandIn standIn = new CloudStandIn();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "cloud-stand-in");
				t.setDaemon(true);
				return t;
			}));
			server.createContext("/", standIn::handle);
			server.start();
			System.setProperty(BeeServiceAPI.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
			System.setProperty(IssueReportManager.COLLECTOR_URL_PROPERTY, System.getProperty(BeeServiceAPI.BASE_URL_PROPERTY) + "/reports");
			System.setProperty(S3ManagerFactory.ENDPOINT_PROPERTY, "http://127.0.0.1:" + startS3());
			running = standIn;
			System.out.println("Cloud stand-in on " + System.getProperty(BeeServiceAPI.BASE_URL_PROPERTY)
					+ " (GET /stand-in/state), S3 stand-in on " + System.getProperty(S3ManagerFactory.ENDPOINT_PROPERTY));
		} catch (Exception e) {
			throw new IllegalStateException("Cloud stand-in did not start", e);
		}
	}

	private static int startS3() throws Exception {
		BlobStoreContext context = ContextBuilder.newBuilder("transient").credentials("stand-in", "stand-in")
				.build(BlobStoreContext.class);
		// Both buckets start out empty on every start; nothing is kept after the process ends,
		// unlike Amazon S3.
		context.getBlobStore().createContainerInLocation(null, STUDY_BUCKET);
		context.getBlobStore().createContainerInLocation(null, ATTACHMENT_BUCKET);
		s3Store = context.getBlobStore();
		// This serves plain HTTP on a random local port, whereas Amazon S3 is reached over HTTPS
		// at its own endpoints.
		S3Proxy s3 = S3Proxy.builder().blobStore(context.getBlobStore()).endpoint(URI.create("http://127.0.0.1:0")).build();
		s3.start();
		long end = System.currentTimeMillis() + 30000;
		while (!"STARTED".equals(s3.getState())) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("s3proxy is " + s3.getState());
			}
			Thread.sleep(10);
		}
		return s3.getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonNode answer;
		try {
			byte[] body = readAll(exchange.getRequestBody());
			String method = exchange.getRequestURI().getPath().replaceFirst("^.*/", "");
			if (exchange.getRequestURI().getPath().startsWith("/stand-in/")) {
				answer = portal(method, exchange.getRequestURI().getQuery(), body);
			} else if (!"POST".equals(exchange.getRequestMethod())) {
				throw new Failure(405, "BAD_REQUEST", "POST only");
			} else if ("reports".equals(method)) {
				synchronized (this) {
					ObjectNode report = reports.addObject();
					report.put("kind", exchange.getRequestHeaders().getFirst(IssueReportManager.KIND_HEADER));
					report.put("text", new String(body, StandardCharsets.UTF_8));
				}
				answer = mapper.createObjectNode();
			} else {
				ObjectNode request = (ObjectNode) mapper.readTree(new String(body, StandardCharsets.UTF_8));
				synchronized (this) {
					answer = "getKeys".equals(method)
							? getKeys(request)
							: call(method, authenticate(exchange, body), request);
				}
			}
		} catch (Failure f) {
			status = f.status;
			answer = error(f.error, f.getMessage());
		} catch (RuntimeException | IOException e) {
			status = 400;
			answer = error("BAD_REQUEST", String.valueOf(e));
		}
		byte[] out = mapper.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private ObjectNode getKeys(ObjectNode request) throws Failure {
		String email = request.path("email").asText().toLowerCase();
		Account account = accounts.get(email);
		if (account == null) {
			throw new Failure(404, "USER_NOT_FOUND", "No account " + email);
		}
		if (!account.password.equals(request.path("password").getTextValue())) {
			throw new Failure(401, "WRONG_PASSWORD", "Wrong password for " + email);
		}
		Session session = new Session();
		session.account = account;
		session.secretKey = randomId();
		session.expires = System.currentTimeMillis() + KEYS_LIFETIME_MS;
		String accessKey = randomId();
		sessions.put(accessKey, session);
		ObjectNode keys = mapper.createObjectNode();
		keys.put("accessKey", accessKey);
		keys.put("secretKey", session.secretKey);
		keys.put("applicationKey", request.path("applicationKey").getTextValue());
		keys.put("expired", session.expires);
		return keys;
	}

	private Account authenticate(HttpExchange exchange, byte[] body) throws Failure {
		Session session = sessions.get(exchange.getRequestHeaders().getFirst(BeeServiceAPI.ACCESS_KEY_HEADER));
		if (session == null) {
			throw new Failure(403, "NO_SUFFICIENT_PERMISSIONS", "Unknown access key");
		}
		if (System.currentTimeMillis() > session.expires) {
			throw new Failure(401, "ACCESS_KEYS_EXPIRED", "Access keys expired");
		}
		if (!hmac(body, session.secretKey).equals(exchange.getRequestHeaders().getFirst(BeeServiceAPI.SIGNATURE_HEADER))) {
			throw new Failure(403, "NO_SUFFICIENT_PERMISSIONS", "Bad signature");
		}
		return session.account;
	}

	private JsonNode call(String method, Account account, ObjectNode request) throws Failure {
		ObjectNode answer = mapper.createObjectNode();
		switch (method) {
		case "getUser":
			return account.user;
		case "getReportRequests":
			ArrayNode requests = mapper.createArrayNode();
			for (ObjectNode study : account.studies.values()) {
				String reportRequest = study.path("reportRequest").getTextValue();
				if (reportRequest != null && !reportRequest.isEmpty()) {
					ObjectNode entry = requests.addObject();
					entry.put("studyHashId", study.path("studyHashId").getTextValue());
					entry.put("localStudyHashId", study.path("localStudyHashId").getTextValue());
					entry.put("reportRequest", reportRequest);
				}
			}
			answer.put("response", requests.toString());
			return answer;
		case "signupUser": {
			ObjectNode user = (ObjectNode) request.path("user");
			ObjectNode known = find(account.patients, "localHashId", user.path("localHashId").getTextValue());
			String hashId = known != null ? known.path("hashId").getTextValue() : randomId();
			savePatient(account, user, hashId);
			answer.put("hashId", hashId);
			return answer;
		}
		case "updateUser": {
			ObjectNode user = (ObjectNode) request.path("user");
			ObjectNode known = account.patients.get(user.path("hashId").getTextValue());
			if (known == null) {
				known = find(account.patients, "localHashId", user.path("localHashId").getTextValue());
			}
			if (known == null) {
				throw new Failure(404, "PATIENT_NOT_FOUND", "No patient " + user.path("hashId").getTextValue());
			}
			savePatient(account, user, known.path("hashId").getTextValue());
			return answer;
		}
		case "listPatients":
			return page(account.patients.values(), request);
		case "getRemotePatient": {
			ObjectNode patient = find(account.patients, "localHashId", request.path("localUserId").getTextValue());
			if (patient == null) {
				throw new Failure(404, "PATIENT_NOT_FOUND", "No patient " + request.path("localUserId").getTextValue());
			}
			answer.put("patient", patient);
			return answer;
		}
		case "prepareStudyUpload": {
			String type = request.path("requestType").getTextValue();
			if (!"study".equals(type) && !"attachment".equals(type)) {
				throw new Failure(400, "BAD_REQUEST", "Unknown request type " + type);
			}
			String hashId = randomId();
			account.preparedStudies.add(hashId);
			answer.put("hashId", hashId);
			answer.put("bucket", "study".equals(type) ? STUDY_BUCKET : ATTACHMENT_BUCKET);
			answer.put("awsAccessKey", "TEMP" + randomId().substring(0, 16).toUpperCase());
			answer.put("awsSecretKey", randomId());
			return answer;
		}
		case "studyUploaded": {
			ObjectNode study = (ObjectNode) request.path("study");
			String hashId = study.path("studyHashId").getTextValue();
			if (hashId == null || !(account.preparedStudies.remove(hashId) || account.studies.containsKey(hashId))) {
				hashId = randomId();
			}
			ObjectNode older = find(account.studies, "localStudyHashId", study.path("localStudyHashId").getTextValue());
			if (older != null) {
				account.studies.remove(older.path("studyHashId").getTextValue());
			}
			study.put("studyHashId", hashId);
			study.put("recordType", request.path("recordType"));
			study.put("locale", request.path("locale"));
			study.put("swVersion", request.path("swVersion"));
			stamp(study);
			account.studies.put(hashId, study);
			answer.put("hashId", hashId);
			return answer;
		}
		case "updateStudy": {
			ObjectNode study = (ObjectNode) request.path("study");
			String hashId = study.path("studyHashId").getTextValue();
			if (hashId == null || !account.studies.containsKey(hashId)) {
				throw new Failure(404, "STUDY_NOT_FOUND", "No study " + hashId);
			}
			study.put("recordType", request.path("recordType"));
			stamp(study);
			account.studies.put(hashId, study);
			return answer;
		}
		case "listCreatedStudies":
			return page(account.studies.values(), request);
		case "getRemoteStudy": {
			ObjectNode study = find(account.studies, "localStudyHashId", request.path("localRecId").getTextValue());
			if (study == null) {
				throw new Failure(404, "STUDY_NOT_FOUND", "No study " + request.path("localRecId").getTextValue());
			}
			answer.put("study", study);
			return answer;
		}
		case "addAttachment": {
			String studyHashId = required(request, "studyHashId");
			ArrayNode list = account.attachments.get(studyHashId);
			if (list == null) {
				list = mapper.createArrayNode();
				account.attachments.put(studyHashId, list);
			}
			ObjectNode entry = list.addObject();
			entry.put("bucket", request.path("bucket"));
			entry.put("attachmentItem", request.path("attachmentItem"));
			entry.put("error", request.path("error"));
			return answer;
		}
		case "getDeviceInfo":
			answer.put("response", deviceInfo(request).toString());
			return answer;
		case "notifyDeviceStatus":
			account.deviceStatus.put(required(request, "deviceId"), request.path("deviceStatus").asInt());
			return answer;
		case "remoteAccessPortCreated":
			account.remoteAccess = request;
			return answer;
		case "remoteMonitorStart":
			account.remoteMonitorId = request.path("id").getTextValue();
			return answer;
		case "remoteMonitorStop":
			account.remoteMonitorId = null;
			return answer;
		case "checkForAppUpdates": {
			JsonNode app = data.path("app");
			ObjectNode update = mapper.createObjectNode();
			update.put("updateAvailable", compareVersions(app.path("latestVersion").asText(), request.path("appVersion").asText()) > 0);
			update.put("latestVersion", app.path("latestVersion").asText());
			update.put("link", app.path("link").asText());
			answer.put("response", update.toString());
			return answer;
		}
		default:
			throw new Failure(404, "UNKNOWN_METHOD", "No method " + method);
		}
	}

	/**
	 * The portal routes: state, user?email=, studyFile?localStudyHashId=&extension=,
	 * expireKeys?email=.
	 */
	private JsonNode portal(String route, String query, byte[] body) throws Failure, IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			params.put(pair.replaceFirst("=.*$", ""), java.net.URLDecoder.decode(pair.replaceFirst("^[^=]*=?", ""), "UTF-8"));
		}
		if ("state".equals(route)) {
			return state();
		} else if ("studyFile".equals(route)) {
			addStudyFile(params.get("localStudyHashId"), params.get("extension"), body);
			return mapper.createObjectNode();
		} else if ("expireKeys".equals(route)) {
			expireKeys(params.get("email"));
			return mapper.createObjectNode();
		}
		ObjectNode fields = (ObjectNode) mapper.readTree(new String(body, StandardCharsets.UTF_8));
		if ("user".equals(route)) {
			changeUser(params.get("email"), fields);
		} else {
			throw new Failure(404, "UNKNOWN_METHOD", "No route " + route);
		}
		return mapper.createObjectNode();
	}

	/**
	 * A copy of everything held: per account its user, patients, studies, attachments, device
	 * statuses and remote notices, the reports received, and per S3 bucket its object keys.
	 */
	public static JsonNode state() {
		CloudStandIn standIn = running;
		synchronized (standIn) {
			ObjectNode state = standIn.mapper.createObjectNode();
			ObjectNode accountsNode = state.putObject("accounts");
			for (Map.Entry<String, Account> entry : standIn.accounts.entrySet()) {
				Account account = entry.getValue();
				ObjectNode node = accountsNode.putObject(entry.getKey());
				node.put("user", account.user);
				node.putObject("patients").putAll(new HashMap<String, JsonNode>(account.patients));
				node.putObject("studies").putAll(new HashMap<String, JsonNode>(account.studies));
				node.putObject("attachments").putAll(new HashMap<String, JsonNode>(account.attachments));
				ObjectNode devices = node.putObject("deviceStatus");
				for (Map.Entry<String, Integer> device : account.deviceStatus.entrySet()) {
					devices.put(device.getKey(), device.getValue());
				}
				node.put("remoteAccess", account.remoteAccess);
				node.put("remoteMonitorId", account.remoteMonitorId);
			}
			state.put("reports", standIn.reports);
			ObjectNode s3 = state.putObject("s3");
			for (String bucket : new String[] {STUDY_BUCKET, ATTACHMENT_BUCKET}) {
				ArrayNode keys = s3.putArray(bucket);
				for (StorageMetadata blob : s3Store.list(bucket, ListContainerOptions.Builder.recursive())) {
					keys.add(blob.getName());
				}
			}
			try {
				return standIn.mapper.readTree(standIn.mapper.writeValueAsString(state));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Writes the fields into the user of the account with this e-mail, as the portal would. */
	public static void changeUser(String email, ObjectNode fields) {
		CloudStandIn standIn = running;
		synchronized (standIn) {
			Account account = standIn.accounts.get(String.valueOf(email).toLowerCase());
			if (account == null) {
				throw new IllegalArgumentException("No account " + email);
			}
			account.user.putAll(fields);
		}
	}

	/** Ends the keys given so far to the account with this e-mail, as when they run out on the server. */
	public static void expireKeys(String email) {
		CloudStandIn standIn = running;
		synchronized (standIn) {
			Account account = standIn.accounts.get(String.valueOf(email).toLowerCase());
			for (Session session : standIn.sessions.values()) {
				if (session.account == account) {
					session.expires = System.currentTimeMillis() - 1;
				}
			}
		}
	}

	/**
	 * Adds a file (e.g. the report, extension ".pdf") to the study's files in S3, named like them and
	 * carrying the checksums the app compares, adds its status bit and stamps the study as changed.
	 */
	public static void addStudyFile(String localStudyHashId, String extension, byte[] content) {
		CloudStandIn standIn = running;
		synchronized (standIn) {
			ObjectNode study = null;
			for (Account account : standIn.accounts.values()) {
				study = study != null ? study : find(account.studies, "localStudyHashId", localStudyHashId);
			}
			if (study == null) {
				throw new IllegalArgumentException("No study " + localStudyHashId);
			}
			String bucket = study.path("awsS3bucketName").asText();
			String prefix = study.path("studyPrefix").asText();
			String stem = null;
			for (StorageMetadata blob : s3Store.list(bucket, ListContainerOptions.Builder.prefix(prefix).recursive())) {
				stem = blob.getName().replaceFirst("\\.[^.]*$", "");
			}
			if (stem == null) {
				throw new IllegalArgumentException("No files under " + prefix);
			}
			String key = stem + extension;
			Map<String, String> checksums = new HashMap<String, String>();
			checksums.put(S3ManagerLite.UNCOMPRESSED_MD5_CHECKSUM, md5(content));
			checksums.put(S3ManagerLite.COMPRESSED_MD5_CHECKSUM, md5(content));
			s3Store.putBlob(bucket, s3Store.blobBuilder(key).userMetadata(checksums).payload(content)
					.contentType("application/octet-stream").build());
			int status = study.path("status").asInt();
			for (IxratecFile kind : IxratecFile.values()) {
				for (String ext : kind.getExtensions()) {
					status |= key.endsWith(ext) ? kind.getStatusCode() : 0;
				}
			}
			study.put("status", status);
			study.put("updateTimeGMT", System.currentTimeMillis());
		}
	}

	private void savePatient(Account account, ObjectNode user, String hashId) {
		user.put("hashId", hashId);
		if (user.path("updateTimeGMT").isMissingNode() || user.path("updateTimeGMT").isNull()) {
			user.put("updateTimeGMT", System.currentTimeMillis());
		}
		account.patients.put(hashId, user);
	}

	private static void stamp(ObjectNode study) {
		if (study.path("updateTimeGMT").isMissingNode() || study.path("updateTimeGMT").isNull()) {
			study.put("updateTimeGMT", System.currentTimeMillis());
		}
	}

	private ObjectNode deviceInfo(ObjectNode request) {
		String deviceClass = request.path("deviceClass").getTextValue();
		ObjectNode info = mapper.createObjectNode();
		info.put("deviceId", request.path("deviceId").getTextValue());
		info.put("deviceClass", deviceClass);
		info.put("known", false);
		for (JsonNode device : data.path("devices")) {
			if (device.path("deviceClass").asText().equals(deviceClass)) {
				String latest = device.path("latestFW").asText();
				info.put("known", true);
				info.put("latestFW", latest);
				info.put("updateAvailable", compareVersions(latest, request.path("deviceFW").asText()) > 0);
				boolean wires = false;
				for (JsonNode n : device.path("wires")) {
					wires |= n.asInt() == request.path("numOfWires").asInt();
				}
				info.put("wiresSupported", wires);
			}
		}
		return info;
	}

	/**
	 * One page (0-based) of the items sorted by sortBy in sortOrder; a limit of 0 or less means all.
	 */
	private ObjectNode page(Iterable<ObjectNode> all, ObjectNode request) {
		final String sortBy = request.path("sortBy").asText();
		List<ObjectNode> items = new ArrayList<ObjectNode>();
		for (ObjectNode item : all) {
			items.add(item);
		}
		Collections.sort(items, new Comparator<ObjectNode>() {
			@Override
			public int compare(ObjectNode a, ObjectNode b) {
				JsonNode x = a.path(sortBy);
				JsonNode y = b.path(sortBy);
				if (x.isNumber() && y.isNumber()) {
					return Double.compare(x.getDoubleValue(), y.getDoubleValue());
				}
				return x.asText().compareTo(y.asText());
			}
		});
		if ("DESC".equals(request.path("sortOrder").asText())) {
			Collections.reverse(items);
		}
		int limit = request.path("limit").asInt();
		if (limit <= 0) {
			limit = Math.max(1, items.size());
		}
		int pageNumber = request.path("page").asInt();
		ObjectNode answer = mapper.createObjectNode();
		ArrayNode pageItems = answer.putArray("items");
		for (int i = pageNumber * limit; i < items.size() && i < (pageNumber + 1) * limit; i++) {
			pageItems.add(items.get(i));
		}
		answer.put("totalItems", items.size());
		answer.put("itemsPerPage", limit);
		answer.put("pageNumber", pageNumber);
		answer.put("totalPages", (items.size() + limit - 1) / limit);
		return answer;
	}

	/** The text of a field the call is keyed on; a call without it is refused. */
	private static String required(ObjectNode request, String field) throws Failure {
		String value = request.path(field).getTextValue();
		if (value == null) {
			throw new Failure(400, "BAD_REQUEST", "Missing " + field);
		}
		return value;
	}

	private static ObjectNode find(Map<String, ObjectNode> items, String field, String value) {
		if (value == null) {
			return null;
		}
		for (Iterator<ObjectNode> it = items.values().iterator(); it.hasNext();) {
			ObjectNode item = it.next();
			if (value.equals(item.path(field).getTextValue())) {
				return item;
			}
		}
		return null;
	}

	/** Compares dotted version numbers part by part, e.g. 3.10.0 > 3.9.2. */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? leadingNumber(x[i]) : 0;
			int q = i < y.length ? leadingNumber(y[i]) : 0;
			if (p != q) {
				return Integer.compare(p, q);
			}
		}
		return 0;
	}

	private static int leadingNumber(String part) {
		String digits = part.replaceFirst("^(\\d*).*$", "$1");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	private ObjectNode error(String name, String message) {
		ObjectNode node = mapper.createObjectNode();
		node.put("error", name);
		node.put("message", message);
		return node;
	}

	private static String randomId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String md5(byte[] content) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String sha1(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			return String.format("%040x", new BigInteger(1, digest.digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hmac(byte[] body, String secretKey) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return String.format("%064x", new BigInteger(1, mac.doFinal(body)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
