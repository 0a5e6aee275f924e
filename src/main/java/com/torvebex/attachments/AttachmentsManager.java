package com.torvebex.attachments;

import android.content.ContentResolver;
import android.net.Uri;

import com.ixratec.android.entities.RecordInfoEntity;
import com.ixratec.android.entities.User;
import com.ixratec.client.BeeClientException;
import com.ixratec.utils.IxratecIDCalculator;
import com.ixratec.utils.SQLiteUtils;
import com.ixratec.utils.StringUtils;
import com.torvebex.application.AppController;
import com.torvebex.ecgfiles.EcgFilesCase;
import com.torvebex.ecgformats.IxratecFormat;
import com.torvebex.ecgformats.model.IxratecFiles;
import com.torvebex.log.AppLogger;
import com.torvebex.utils.DateUtils;
import com.torvebex.utils.TorvebexFileUtils;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the files attached to studies. Picked files are copied into the "pending" folder of the
 * attachments directory as the page commits its list; saving moves them into a folder named
 * after the study and writes the list into the study's .atc file, either beside an existing
 * record or in a new attachments-only study (.ri with STUDY_TYPE_ATTACHMENTS). The saved items
 * wait in AttachmentsUploadManager until they are uploaded.
 */
public class AttachmentsManager {

	private static final String ATTACHMENTS_DIR = "attachments";
	private static final String PENDING_DIR = "pending";
	private static final String EMPTY_LIST = "[]";

	private static AttachmentsManager instance;

	private final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Guarded by this: every method that touches it is synchronized.
	 */
	private List<AttachmentItem> items = new ArrayList<AttachmentItem>();

	private AttachmentsManager() {
		// Lets .atc files and the page's JSON carry fields these classes lack.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public static synchronized AttachmentsManager getInstance() {
		if (instance == null) {
			instance = new AttachmentsManager();
		}
		return instance;
	}

	public static File getAttachmentsDir() throws BeeClientException {
		// The mkdirs result is ignored; it is false when the directory already exists.
		File dir = new File(AppController.getInstance(null).getRecordsDir(), ATTACHMENTS_DIR);
		dir.mkdirs();
		return dir;
	}

	/**
	 * The .atc list of the record, or an empty list when it has none.
	 */
	public static String getAttachments(String recId) throws BeeClientException, IOException {
		// A record that is not local throws FileNotFoundException, while a record without .atc
		// gives "[]".
		File atc = findRecord(recId).getAttachmentsFile();
		if (atc == null) {
			return EMPTY_LIST;
		}
		// Read as UTF-8, the encoding Jackson writes by default.
		return new String(Files.readAllBytes(atc.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Deletes the attachment files of the record; true when none are left.
	 */
	public static boolean deleteAttachments(String recId) {
		try {
			File dir = new File(getAttachmentsDir(), recId);
			// The folder is named after the study's session id. A folder that is already missing
			// counts as success.
			deleteTree(dir);
			return !dir.exists();
		} catch (BeeClientException e) {
			AppLogger.e("Unable to delete attachments of " + recId, e);
			return false;
		}
	}

	/**
	 * Starts a new selection: the pending files are dropped.
	 */
	public synchronized void initAttachments() {
		// Pending entries the page still lists lose their files here, so commitAttachments
		// discards them.
		items = new ArrayList<AttachmentItem>();
		try {
			deleteTree(new File(getAttachmentsDir(), PENDING_DIR));
		} catch (BeeClientException e) {
			AppLogger.e("Unable to clear pending attachments", e);
		}
	}

	/**
	 * Keeps the items of the page's list whose files are pending, then copies each newly picked
	 * file into the pending folder, adds it to the list and tells the page about it.
	 */
	public synchronized void commitAttachments(String attachmentsJSON, List<Uri> selectedFiles) {
		try {
			File attachmentsDir = getAttachmentsDir();
			List<AttachmentItem> kept = new ArrayList<AttachmentItem>();
			if (!StringUtils.isBlank(attachmentsJSON)) {
				// Keeps only items whose file is still in the pending folder. Saved ones already
				// belong to a study, and entries whose file is gone are dropped.
				List<AttachmentItem> listed = mapper.readValue(attachmentsJSON, new TypeReference<List<AttachmentItem>>() {});
				for (AttachmentItem item : listed) {
					if (item.getFile() != null && item.getFile().getKey() != null
							&& item.getFile().getKey().startsWith(PENDING_DIR + "/")
							&& new File(attachmentsDir, item.getFile().getKey()).isFile()) {
						kept.add(item);
					}
				}
			}
			// The page's list replaces the manager's own. Files of entries the page removed stay
			// in pending until initAttachments.
			items = kept;
			// Null means the page only edited its list.
			if (selectedFiles == null) {
				return;
			}
			File pendingDir = new File(attachmentsDir, PENDING_DIR);
			pendingDir.mkdirs();
			ContentResolver resolver = AppController.getInstance(null).getAppContext().getContentResolver();
			// One unreadable file stops the rest, and files copied before it stay listed.
			for (Uri uri : selectedFiles) {
				AttachmentFileInfo info = copyToPending(uri, resolver, pendingDir);
				AttachmentItem item = new AttachmentItem();
				item.setFile(info);
				items.add(item);
				AppController.getInstance(null).notifyOnAttachmentSelected(info);
			}
		} catch (Exception e) {
			AppLogger.e("Unable to commit attachments", e);
		}
	}

	/**
	 * Saves the committed list into the .atc of the record recordId, or of a new attachments study
	 * of the patient when recordId is blank (a new anonymous patient when patId is blank too).
	 */
	public synchronized IxratecFiles saveAttachments(String recordId, String patId, String questionnaires)
			throws BeeClientException, IOException {
		// A blank recordId creates the study first, so its session id names the folder the files
		// move into.
		IxratecFiles files = StringUtils.isBlank(recordId)
				? createStudy(patId, questionnaires)
				: findRecord(recordId);
		File attachmentsDir = getAttachmentsDir();
		File studyDir = new File(attachmentsDir, files.getSessionId());
		studyDir.mkdirs();
		for (AttachmentItem item : items) {
			AttachmentFileInfo info = item.getFile();
			File pending = new File(attachmentsDir, info.getKey());
			String key = files.getSessionId() + "/" + pending.getName();
			// Moved, not copied, so saved files leave the pending folder. The pending name, unique
			// there, is kept.
			if (!pending.renameTo(new File(attachmentsDir, key))) {
				throw new IOException("Unable to move " + pending.getAbsolutePath());
			}
			info.setKey(key);
		}

		// Example: ".../ABC.ri" becomes ".../ABC" plus the attachments extension. The regex is
		// anchored at the end, so ".ri" elsewhere in the path is kept.
		File atc = new File(files.getRecordInfoFile().getPath().replaceFirst("\\.ri$", IxratecFormat.ATTACHMENTS_FILE_EXTENSION)); // a found record has no prefix set
		mapper.writeValue(atc, items);
		// Added only once, so saving again to the same record does not list the .atc twice.
		if (files.getAttachmentsFile() == null) {
			files.setAttachmentsFile(atc);
			files.getFiles().add(atc);
		}
		// AttachmentsUploadManager copies the items into its own list, so resetting items below
		// leaves the queue intact.
		AttachmentsUploadManager.getInstance().addAttachments(files.getSessionId(), items);
		items = new ArrayList<AttachmentItem>();
		return files;
	}

	private static IxratecFiles findRecord(String recId) throws BeeClientException, IOException {
		EcgFilesCase record = AppController.getInstance(null).findLocalStudy(recId);
		if (record == null) {
			throw new FileNotFoundException("Record " + recId + " not found");
		}
		return record.getIxratecFiles();
	}

	/**
	 * A new study holding only a .ri of STUDY_TYPE_ATTACHMENTS; the .atc is added by the caller.
	 */
	private IxratecFiles createStudy(String patId, String questionnaires) throws BeeClientException {
		AppController controller = AppController.getInstance(null);
		if (StringUtils.isBlank(patId)) {
			patId = controller.addAnonymousPatient();
		}
		Date startTime = new Date();
		// Empty device class and number match the empty values set on the .ri below.
		String recId = IxratecIDCalculator.calculateRecordId("", "", startTime);
		String recPrefix = IxratecIDCalculator.calculateRecordFilePrefix(recId, startTime);

		IxratecFiles files = new IxratecFiles();
		files.setPrefix(recPrefix);
		files.setSessionId(recId);
		RecordInfoEntity ri = new RecordInfoEntity();
		String riFileName = recPrefix + ".ri";
		User user = controller.getCurrentUser();
		ri.setBeginTimeHash(startTime);
		ri.setBeginTimeVisible(startTime);
		ri.setTimeZoneOffset(DateUtils.getTimeZoneOffsetMinutes());
		ri.setDeviceClass("");
		ri.setDeviceNumber("");
		ri.setDoctorHash(user.getHashId());
		ri.setStudyType(RecordInfoEntity.STUDY_TYPE_ATTACHMENTS);
		ri.setUpdateTimeGMT(startTime);
		ri.setFilename(riFileName);
		controller.setPatientInfo(patId, questionnaires, ri);
		controller.setPatientLastCreatedRecord(patId, startTime, recId);

		File riFile = new File(controller.getRecordsDir(), riFileName);
		// Removes a leftover file of the same name before writeRecordInfo writes it.
		TorvebexFileUtils.deleteIfExists(riFile);
		files.setRecordInfo(ri);
		files.setRecordInfoFile(riFile);
		files.getFiles().add(riFile);
		SQLiteUtils.writeRecordInfo(ri, riFile, controller.getAppContext());
		return files;
	}

	private AttachmentFileInfo copyToPending(Uri uri, ContentResolver resolver, File pendingDir) throws IOException {
		// The segment may be a provider id rather than a file name. getName below keeps only the
		// part after the last separator.
		String name = uri.getLastPathSegment();
		if (StringUtils.isBlank(name)) {
			name = "attachment";
		}
		name = new File(name).getName();
		File target = new File(pendingDir, name);
		// Numbers clashes: "a.pdf", then "1_a.pdf", "2_a.pdf". The name shown stays "a.pdf".
		for (int n = 1; target.exists(); n++) {
			target = new File(pendingDir, n + "_" + name);
		}
		InputStream in = resolver.openInputStream(uri);
		if (in == null) {
			throw new FileNotFoundException("Unable to read " + uri);
		}
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int len;
			// Stops at -1, the end of stream.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
		// Provider type first, then a guess from the name's extension, then the generic binary
		// type.
		String mimeType = resolver.getType(uri);
		if (mimeType == null) {
			mimeType = URLConnection.guessContentTypeFromName(name);
		}
		AttachmentFileInfo info = new AttachmentFileInfo();
		info.setKey(PENDING_DIR + "/" + target.getName());
		info.setName(name);
		info.setMimeType(mimeType == null ? "application/octet-stream" : mimeType);
		info.setSize(target.length());
		return info;
	}

	private static void deleteTree(File file) {
		// listFiles is null for a plain file or a missing path, so one call deletes either.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
}
