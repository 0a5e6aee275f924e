/*
 * Holds saved attachment items per study id, in insertion order, and sends them one at a time
 * through AppController.uploadAttachment on a single background thread.
 * AttachmentsManager.saveAttachments feeds the map through addAttachments. uploadAttachments only
 * queues a pass. Each pass works on a copy, so items added meanwhile wait for the next pass.
 * Failed items are logged and kept for a later pass.
 */
package com.torvebex.attachments;

import com.torvebex.application.AppController;
import com.torvebex.log.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Uploads the saved attachments, by study, on its own thread; an item stays pending until its
 * upload succeeded.
 */
public class AttachmentsUploadManager {

	private static AttachmentsUploadManager instance;

	private final Map<String, List<AttachmentItem>> pending = new LinkedHashMap<String, List<AttachmentItem>>();

	/**
	 * One daemon worker, so passes run one after another, never in parallel, and this thread does
	 * not keep the process alive.
	 */
	private final ExecutorService uploadThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(final Runnable r) {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}
	});

	private AttachmentsUploadManager() {
	}

	public static synchronized AttachmentsUploadManager getInstance() {
		if (instance == null) {
			instance = new AttachmentsUploadManager();
		}
		return instance;
	}

	/**
	 * Appends to the study's list and creates that list on first use; giving the same item twice
	 * queues it twice.
	 */
	synchronized void addAttachments(String studyHashId, List<AttachmentItem> items) {
		List<AttachmentItem> list = pending.get(studyHashId);
		if (list == null) {
			list = new ArrayList<AttachmentItem>();
			pending.put(studyHashId, list);
		}
		list.addAll(items);
	}

	/**
	 * Starts uploading the pending attachments and returns at once.
	 */
	public void uploadAttachments() {
		uploadThread.submit(new Runnable() {
			@Override
			public void run() {
				uploadPending();
			}
		});
	}

	private void uploadPending() {
		Map<String, List<AttachmentItem>> snapshot;
		// Copies the lists under the lock, so the uploads run without holding it and
		// addAttachments is not blocked while they do.
		synchronized (this) {
			snapshot = new LinkedHashMap<String, List<AttachmentItem>>();
			for (Map.Entry<String, List<AttachmentItem>> entry : pending.entrySet()) {
				snapshot.put(entry.getKey(), new ArrayList<AttachmentItem>(entry.getValue()));
			}
		}
		for (Map.Entry<String, List<AttachmentItem>> entry : snapshot.entrySet()) {
			for (AttachmentItem item : entry.getValue()) {
				try {
					File file = new File(AttachmentsManager.getAttachmentsDir(), item.getFile().getKey());
					AppController.getInstance(null).uploadAttachment(entry.getKey(), item, file);
					uploaded(entry.getKey(), item);
				} catch (Exception e) {
					AppLogger.e("Unable to upload attachment " + item.getFile().getKey(), e);
				}
			}
		}
	}

	private synchronized void uploaded(String studyHashId, AttachmentItem item) {
		List<AttachmentItem> list = pending.get(studyHashId);
		if (list == null) {
			return;
		}
		// Removes by identity. The snapshot copies hold the same item references, so the uploaded
		// item matches here; a study whose list empties is then dropped from the map.
		for (Iterator<AttachmentItem> it = list.iterator(); it.hasNext();) {
			if (it.next() == item) {
				it.remove();
			}
		}
		if (list.isEmpty()) {
			pending.remove(studyHashId);
		}
	}
}
