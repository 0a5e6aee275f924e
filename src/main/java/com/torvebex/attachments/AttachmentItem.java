package com.torvebex.attachments;

/**
 * An entry of a study's attachments list (the page's list, the .atc file and the cloud's record).
 */
public class AttachmentItem {

	/**
	 * Entries with no file are dropped when the page's list is read back.
	 */
	private AttachmentFileInfo file;

	public AttachmentFileInfo getFile() {
		return file;
	}

	public void setFile(AttachmentFileInfo file) {
		this.file = file;
	}
}
