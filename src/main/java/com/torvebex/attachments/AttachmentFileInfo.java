package com.torvebex.attachments;

/**
 * One file attached to a study: its key (its path under the attachments directory, and its S3
 * object name), the name it was picked under, its MIME type and size in bytes.
 */
public class AttachmentFileInfo {

	private String key;
	private String name;
	private String mimeType;
	/**
	 * Bytes of the pending copy, measured after copying.
	 */
	private long size;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
