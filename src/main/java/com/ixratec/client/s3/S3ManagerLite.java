/*
 * Moves files between local disk and S3 buckets with retries, optional compression and MD5-based
 * skip checks. transfer drives both directions: it prepares a progress monitor and retries
 * downloadFile or uploadFile, and both of those compare local MD5 digests against checksums kept
 * in the object's user metadata. Uploads compress into a temp file when the request carries a
 * compressor. They then use a single PUT up to 5 MiB or a parallel multipart upload above that.
 * Downloads may resume a partial file, verify the compressed checksum and decompress. Once
 * shutdown sets the shared shutDown flag, transfer and makeObjectPublic refuse work and the upload
 * loops stop early.
 */
package com.ixratec.client.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.ixratec.client.ClientLogger;
import com.ixratec.client.s3.compressor.Compressor;
import com.ixratec.client.s3.compressor.CompressorFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class S3ManagerLite {

	public static final int DEFAULT_TRANSFER_RETRIES_NUM = 5;
	public static final long DEFAULT_TRY_WAIT_TIME = 2000;
	public static final int DEFAULT_POOL_SIZE = 3;

	public static final String UNCOMPRESSED_MD5_CHECKSUM =	"uncompressed_md5_checksum";
	public static final String COMPRESSED_MD5_CHECKSUM =	"compressed_md5_checksum";

	/**
	 * A negative value means unlimited tries, because the retry loops test transferTriesNum < 0
	 * before they look at the countdown.
	 */
	private int transferTriesNum = DEFAULT_TRANSFER_RETRIES_NUM;
	private long tryWaitTime = DEFAULT_TRY_WAIT_TIME;
	private int transferPoolSize = DEFAULT_POOL_SIZE;

	/**
	 * Gates every println and printlne call; tag is put in front of each log line.
	 */
	private boolean print = true;
	private String tag = "S3Manager";

	private AmazonS3 client;
	/**
	 * Only shutdown sets this flag and nothing clears it, so an instance cannot be used again
	 * after shutdown.
	 */
	private boolean shutDown;

	/**
	 * A null conf builds the client with the SDK's default client configuration.
	 */
	public S3ManagerLite(AWSCredentials credentials, ClientConfiguration conf) {
		if (conf != null) {
			this.client = new AmazonS3Client(credentials, conf);
		} else {
			this.client = new AmazonS3Client(credentials);
		}
	}

	public void setTransferTriesNum(int triesNum) {
		// Zero becomes -1, which the retry loops treat as unlimited; other negative values act the
		// same way.
		this.transferTriesNum = triesNum == 0 ? -1 : triesNum;
	}

	public void setTryWaitTime(long tryWaitTime) {
		// Negative waits are clamped to 0 so that Thread.sleep in transfer never receives a
		// negative argument.
		this.tryWaitTime = tryWaitTime < 0 ? 0 : tryWaitTime;
	}

	public void setTransferPoolSize(int transferPoolSize) {
		// Keeps the multipart thread pool at one thread or more, since newFixedThreadPool rejects
		// a size below one.
		this.transferPoolSize = transferPoolSize <= 0 ? 1 : transferPoolSize;
	}

	/**
	 * Transfers file in the {@link com.ixratec.client.s3.FileTransferRequest.Direction direction}
	 * set in the request <br>
	 * Saves progress of current file in {@link ProgressMonitor} <br>
	 * Tries to transfer file many times if errors occur during transferring
	 * file accordingly to {@link #transferTriesNum}, {@link #tryWaitTime}
	 * @throws com.ixratec.client.s3.S3ManagerException
	 * @param request
	 */
	public void transfer(FileTransferRequest request) throws S3ManagerException {
		assertShutDown();
		FileTransferRequest.Direction direction = request.getDirection();

		// Callers may supply a shared monitor; otherwise one is created and this single file is
		// added to it, so later progress calls have a target.
		ProgressMonitor pm = request.getProgress();
		if (pm == null) {
			pm = new ProgressMonitor();
			pm.addFile(request.getFileToTransfer());
			request.setProgress(pm);
		}
		// A local countdown; the field is only read, so each call to transfer starts from the full
		// count.
		int triesCnt = this.transferTriesNum;
		pm.transferring();
		// Example with 5 tries: a failure while the count is 5, 4, 3 or 2 sleeps and retries, and
		// a failure at 1 throws, so at most 5 attempts run.
		while (this.transferTriesNum < 0 || triesCnt > 0) {
			try {
				if (direction == FileTransferRequest.Direction.DOWNLOAD) {
					downloadFile(request);
				} else {
					uploadFile(request);
				}
				break;
			} catch (S3ManagerException e) {
				throw e;
			} catch (Exception e) {
				if (this.transferTriesNum > 0 && triesCnt == 1) {
					pm.transferFailed();
					throw new S3ManagerException(buildErrorMessage(request), e);
				}
				e.printStackTrace();
				pm.dropLastFileProgress();
				try {
					Thread.sleep(this.tryWaitTime);
				} catch (InterruptedException e1) {
					// Restores the interrupt flag before giving up, so callers further up can
					// still see it.
					Thread.currentThread().interrupt();
					throw new S3ManagerException(buildErrorMessage(request), e1);
				}
				triesCnt--;
				println("Tries left: " + triesCnt);
			}
		}

		pm.fileTransferDone();
	}

	private String buildErrorMessage(FileTransferRequest request) {
		String message;
		if (request.getDirection() == FileTransferRequest.Direction.DOWNLOAD) {
			message = String.format("Unable to download %s %s to %s",
					request.getBucket(),
					request.getObjectName(),
					request.getFileToTransfer().getAbsolutePath());
		} else {
			message = String.format("Unable to upload %s from %s %s",
					request.getObjectName(),
					request.getBucket(),
					request.getFileToTransfer().getAbsolutePath());
		}
		return message;
	}

	public void upload(FileTransferRequest request) throws S3ManagerException {
		request.setDirection(FileTransferRequest.Direction.UPLOAD);
		transfer(request);
	}

	private void uploadFile(FileTransferRequest request) throws Exception {

		// A missing source file raises S3ManagerException, so transfer does not retry it.
		assertFileExists(request.getFileToTransfer());

		ObjectMetadata metadata = new ObjectMetadata();
		Map<String, String> userMeta = request.getUserMeta();
		if (userMeta == null) {
			userMeta = new HashMap<>();
		}
		metadata.setUserMetadata(userMeta);

		// check file MD5 checksum
		String uncompressedMd5 = S3Utils.getFileMD5Checksum(request.getFileToTransfer());
		// Compares against the uncompressed checksum stored on the remote object. On a match the
		// content is already there, so the whole file length is reported as progress and nothing
		// is sent.
		if (isDecompressedMd5Equals(uncompressedMd5, request)) {
			println("File already uploaded");
			request.getProgress().progressChanged(request.getFileToTransfer().length());
			return;
		}
		userMeta.put(UNCOMPRESSED_MD5_CHECKSUM, uncompressedMd5);

		// compressFile sets compressedFile to either a new temp file or the source itself, and may
		// set the content type; an explicit type from the request, set next, overrides it.
		compressFile(request, metadata);
		if (request.getContentType() != null)
			metadata.setContentType(request.getContentType());

		if (request.getContentEncoding() != null)
			metadata.setContentEncoding(request.getContentEncoding());

		// Gives the monitor both the original and the compressed length, since the bytes actually
		// sent are those of the compressed file.
		request.getProgress().correctFileSize(request.getFileToTransfer().length(), request.getCompressedFile().length());

		// The compressed checksum lets a download check the raw object bytes before it
		// decompresses them.
		String compressedMd5 = S3Utils.getFileMD5Checksum(request.getCompressedFile());
		userMeta.put(COMPRESSED_MD5_CHECKSUM, compressedMd5);


		try {
			// Files of at most 5 MiB go in one PUT and larger ones are split, since S3 requires
			// every multipart part except the last to be at least 5 MiB.
			if (request.getCompressedFile().length() <= MIN_PART_LENGTH) {
				singlePartUpload(request, metadata);
			} else {
				multipartUpload(request, metadata);
			}
		} finally {
			// if compressed file is a temp file remove it, also when the upload failed
			if (request.getCompressedFile() != request.getFileToTransfer()) {
				request.getCompressedFile().delete();
			}
		}
	}

	/**
	 * Retries the PUT on runtime errors with its own countdown and no wait; the final failure is
	 * rethrown so transfer's outer loop can retry again. Returns null if shutDown is set before a
	 * PUT succeeds.
	 */
	private PutObjectResult singlePartUpload(FileTransferRequest request, ObjectMetadata metadata) {
		int triesCnt = this.transferTriesNum;
		PutObjectResult result = null;
		while ((this.transferTriesNum < 0 || triesCnt > 0) && !shutDown) {
			try {
				PutObjectRequest putRequest = new PutObjectRequest(request.getBucket(), request.getObjectName(), request.getCompressedFile());
				putRequest.setMetadata(metadata);
				putRequest.setProgressListener(request.getProgress());
				result = client.putObject(putRequest);
				break;
			} catch (RuntimeException e) {
				if (triesCnt == 1) throw e;
				e.printStackTrace();
			}
			triesCnt--;
		}

		return result;
	}

	private static final int MIN_PART_LENGTH = 5 * 1024 * 1024;

	private CompleteMultipartUploadResult multipartUpload(FileTransferRequest request, ObjectMetadata metadata) throws Exception {

		String uploadId = null;

		if (uploadId == null) {
			InitiateMultipartUploadRequest req = new InitiateMultipartUploadRequest(request.getBucket(), request.getObjectName()).withObjectMetadata(metadata);
			InitiateMultipartUploadResult multipartUploadResult = client.initiateMultipartUpload(req);
			uploadId = multipartUploadResult.getUploadId();
		}

		final long contentLength = request.getCompressedFile().length();

		// One pool per upload; the shutdown call below lets queued tasks finish but accepts no new
		// ones.
		ExecutorService pool = Executors.newFixedThreadPool(transferPoolSize);


		List<UploadPartRequest> parts = new ArrayList<>();
		// Example: 12 MiB gives partsNum 2 plus a remainder, so totalParts is 3, with parts of 5,
		// 5 and 2 MiB numbered 1 to 3.
		int i = 1, partsNum = (int) (contentLength / MIN_PART_LENGTH);
		int totalParts = partsNum + (contentLength % MIN_PART_LENGTH > 0 ? 1 : 0);

		long filePos = 0;
		// Upload parts.
		long partSize = MIN_PART_LENGTH;
		while (filePos < contentLength) {
			// Only the last part can be shorter; partSize then shrinks to the bytes that are left.
			partSize = Math.min(partSize, (contentLength - filePos));
			UploadPartRequest uploadPartRequest = new UploadPartRequest()
					.withBucketName(request.getBucket())
					.withPartNumber(i)
					.withFile(request.getCompressedFile())
					.withPartSize(partSize)
					.withFileOffset(filePos)
					.withProgressListener(request.getProgress())
					.withUploadId(uploadId)
					.withKey(request.getObjectName());
			parts.add(uploadPartRequest);
			filePos += partSize;
			i++;
		}

		// Synchronized because part tasks add tags from several pool threads at once.
		List<PartETag> tags = Collections.synchronizedList(new ArrayList<PartETag>());
		final AtomicInteger processedPart = new AtomicInteger(0);

		// Keeps only the first part failure; later failures are logged but not stored.
		final AtomicReference<Exception> ex = new AtomicReference<>(null);
		for (final UploadPartRequest partRequest : parts) {
			final List<PartETag> partTags = tags;
			Runnable task;
			task = new Runnable() {
				@Override
				public void run() {
					try {
						// Each part reads its own slice of the compressed file by offset and size,
						// so the tasks share no stream.
						UploadPartResult uploadPartResult = client.uploadPart(partRequest);
						partTags.add(uploadPartResult.getPartETag());

						int processed = processedPart.incrementAndGet();
						println("Processed: " + processed + " parts: " + parts.size());
					} catch (Exception e) {
						if (ex.get() == null) {
							ex.set(e);
						}
						printlne("Exception caught, processed: " + processedPart.get());
					}

					if (shutDown) {
						println("Aborted");
					}
				}
			};
			pool.submit(task);
			tags = partTags;
		}

		pool.shutdown();
		// Polls once per second until every part has counted itself or shutdown is called. A
		// failed part never increments processedPart, so the stored exception is what ends the
		// wait on failure.
		while (processedPart.get() != totalParts && !shutDown) {
			Exception exception = ex.get();
			if (exception != null) throw exception;
			try {
				pool.awaitTermination(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}

		CompleteMultipartUploadResult result = null;

		// After shutdown no completion request is sent and null is returned.
		if (!shutDown) {
			CompleteMultipartUploadRequest multipartUploadRequest = new CompleteMultipartUploadRequest(request.getBucket(), request.getObjectName(), uploadId, tags);
			result = client.completeMultipartUpload(multipartUploadRequest);
		}

		return result;
	}

	/**
	 * Downloads file of the request, trying as many times as {@link #transferTriesNum} tells <br>
	 * If {@link #transferTriesNum} set to -1, downloading is retried infinitely <br>
	 * After downloading, MD5 checksum of the local file is compared with the one stored
	 * in object metadata, if MD5 checksums are different - file is downloaded
	 * one more time, if result is bad again exception thrown
	 * @param request
	 * @throws com.ixratec.client.s3.S3ManagerException
	 */
	public void download(FileTransferRequest request) throws S3ManagerException {
		request.setDirection(FileTransferRequest.Direction.DOWNLOAD);
		transfer(request);
	}

	private void downloadFile(FileTransferRequest request) throws S3ManagerException, IOException {
		// Null metadata, which includes a lookup that raised AmazonS3Exception, stops the download
		// with an error that transfer will not retry.
		ObjectMetadata metadata = getObjectMetadata(request.getBucket(), request.getObjectName());
		if (metadata == null) {
			throw new S3ManagerException(
					String.format("No %s in %s", request.getObjectName(), request.getBucket()));
		}


		// An existing target whose MD5 matches the stored uncompressed checksum needs no download.
		if (request.getFileToTransfer().exists()) {
			String md5 = S3Utils.getFileMD5Checksum(request.getFileToTransfer());
			if (isDecompressedMd5Equals(md5,  metadata)) {
				println("File already downloaded");
				return;
			}
		}

		String contentType = metadata.getContentType();
		// A gzip-encoded object is read back through the gzip compressor, whatever its type.
		if ("gzip".equals(metadata.getContentEncoding())) {
			contentType = Compressor.GZIP_MIME;
		}
		// With no compressor for the type, the object is written straight to the target file;
		// otherwise it is first written to a temp file of the same name.
		Compressor compressor = CompressorFactory.createCompressor(contentType);
		if (compressor == null) {
			request.setCompressedFile(request.getFileToTransfer());
		} else {
			File tempDir = S3Utils.getTempDir();
			if (tempDir != null) {
				File compressedFile = new File(tempDir.getAbsolutePath() + File.separatorChar + request.getFileToTransfer().getName());
				request.setCompressedFile(compressedFile);
			}
		}

		boolean skipDownload = false;
		// A leftover temp file with the right compressed checksum is reused as it is, and no
		// network request is made.
		if (request.getCompressedFile().exists()) {
			String md5 = S3Utils.getFileMD5Checksum(request.getCompressedFile());
			if (isCompressedMd5Equals(md5, metadata)) {
				skipDownload = true;
			}
		}

		if (!skipDownload) {
			// Two attempts: a checksum mismatch after the first downloads again, and a mismatch
			// after the second (downCnt 0) throws. The second attempt starts over, because the
			// file is then full length and append stays false.
			int downCnt = 2;
			while (true) {
				singlePartDownload(request, metadata);
				boolean done = isCompressedMd5Equals(request, metadata);
				downCnt--;
				if (!done && downCnt <= 0) {
					throw new S3ManagerException("Wrong downloaded file checksum");
				} else if (done) {
					break;
				}
			}
		}

		// The temp file is deleted only after decompression succeeds.
		if (compressor != null) {
			try {
				compressor.decompress(request.getCompressedFile(), request.getFileToTransfer());
			} catch (Exception e) {
				throw new S3ManagerException("Unable decompress file", e);
			}
			request.getCompressedFile().delete();
		}
	}

	private void singlePartDownload(FileTransferRequest request, ObjectMetadata metadata) throws IOException {
		ProgressMonitor progress = request.getProgress();
		GetObjectRequest getObjectRequest = new GetObjectRequest(request.getBucket(), request.getObjectName());

		// The stored object size is compared with the bytes already on disk to decide whether to
		// resume.
		long remoteLength = metadata.getContentLength();

		long localLength = request.getCompressedFile().length();
		boolean append = false;
		// A non-empty local file that is shorter than the object counts as a partial earlier
		// download, so only the missing byte range is requested and appended.
		if (localLength < remoteLength && localLength > 0) {
			println("Resume downloading from " + localLength + " byte");
			getObjectRequest.setRange(localLength, remoteLength);
			append = true;
			// ProgressEvent takes an int byte count, so a resumed prefix above Integer.MAX_VALUE
			// is reported in int-sized pieces; for example, 5,000,000,000 bytes go as 2147483647,
			// 2147483647 and 705032706.
			if (progress != null && localLength > Integer.MAX_VALUE) {
				long rest = localLength;
				do {
					int transferred;
					if (rest > Integer.MAX_VALUE) {
						transferred = Integer.MAX_VALUE;
					} else {
						transferred = (int) rest;
					}
					rest -= transferred;
					progress.progressChanged(new ProgressEvent(transferred));
				} while (rest > 0);
			}
		}

		S3Object s3Object = client.getObject(getObjectRequest);
		S3ObjectInputStream objectContent = s3Object.getObjectContent();
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(request.getCompressedFile(), append);
			byte[] buf = new byte[1024];
			int len;
			long transferred = 0;
			// read returns -1 at end of stream, which ends the loop; each chunk is reported to the
			// monitor as it is written.
			while ((len = objectContent.read(buf)) > 0) {
				fout.write(buf, 0, len);
				if (progress != null) {
					progress.progressChanged(new ProgressEvent(len));
				}
				transferred += len;
				println(transferred);
			}
			fout.flush();
		} finally {
			// Both streams are closed even when reading or writing throws.
			S3Utils.closeQuietly(objectContent);
			S3Utils.closeQuietly(fout);
		}
	}

	public AmazonS3 getClient() {
		return client;
	}

	/**
	 * Marks the instance as dead and shuts down the SDK client; later transfer or makeObjectPublic
	 * calls throw through assertShutDown.
	 */
	public void shutdown() {
		shutDown = true;
		client.shutdown();
	}

	public boolean isShutDown() {
		return shutDown;
	}

	/**
	 * Reads the object's current ACL, adds public read for AllUsers and writes it back with the
	 * existing grants kept, then returns the path-style URL of the object.
	 */
	public String makeObjectPublic(String bucketName, String objectName) throws S3ManagerException {
		assertShutDown();
		try {
			AccessControlList acl = client.getObjectAcl(bucketName, objectName);
			acl.grantPermission(GroupGrantee.AllUsers, Permission.Read);
			client.setObjectAcl(bucketName, objectName, acl);
		} catch (Exception e) {
			throw new S3ManagerException("Unable to make object public", e);
		}
		return String.format("https://s3.amazonaws.com/%s/%s", bucketName, objectName);
	}

	/**
	 * Follows truncated listings page by page, adds each batch to the first page's list, and
	 * returns every summary under the prefix.
	 */
	public List<S3ObjectSummary> listObjects(String bucket, String prefix) {
		ObjectListing objectListing = client.listObjects(bucket, prefix);
		List<S3ObjectSummary> objectSummaries = objectListing.getObjectSummaries();
		while (objectListing.isTruncated()) {
			objectListing = client.listNextBatchOfObjects(objectListing);
			objectSummaries.addAll(objectListing.getObjectSummaries());
		}
		return objectSummaries;
	}

	private boolean isDecompressedMd5Equals(String md5, FileTransferRequest request) {
		ObjectMetadata metadata = getObjectMetadata(request.getBucket(), request.getObjectName());
		return isDecompressedMd5Equals(md5, metadata);
	}

	private boolean isDecompressedMd5Equals(FileTransferRequest request, ObjectMetadata metadata) throws IOException {
		String md5 = S3Utils.getFileMD5Checksum(request.getFileToTransfer());
		return isDecompressedMd5Equals(md5, metadata);
	}

	private boolean isCompressedMd5Equals(FileTransferRequest request, ObjectMetadata metadata) throws IOException {
		String md5 = S3Utils.getFileMD5Checksum(request.getCompressedFile());
		return isCompressedMd5Equals(md5, metadata);
	}

	private boolean isDecompressedMd5Equals(String md5, ObjectMetadata metadata) {
		return isMd5Equals(md5, metadata, UNCOMPRESSED_MD5_CHECKSUM);
	}

	private boolean isCompressedMd5Equals(String md5, ObjectMetadata metadata) {
		return isMd5Equals(md5, metadata, COMPRESSED_MD5_CHECKSUM);
	}
	/**
	 * Compared case-insensitively, so upper-case hex from getHex matches a stored value in either
	 * case; null metadata or a missing key gives false.
	 */
	private boolean isMd5Equals(String md5, ObjectMetadata metadata, String key) {
		boolean result = false;
		if (metadata != null) {
			Map<String, String> uploadedUserMeta = metadata.getUserMetadata();
			String uploadedMd5 = uploadedUserMeta.get(key);
			if (md5.equalsIgnoreCase(uploadedMd5)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Any AmazonS3Exception, such as one for a missing object, becomes null, which callers treat
	 * as having no stored checksums.
	 */
	private ObjectMetadata getObjectMetadata(String bucketName, String objectName) {
		ObjectMetadata uploadedMeta = null;
		try {
			uploadedMeta = client.getObjectMetadata(bucketName, objectName);
		} catch (AmazonS3Exception e) {
			;//noop
		}
		return uploadedMeta;
	}

	private void assertFileExists(File file) throws S3ManagerException {
		if (!file.exists()) throw new S3ManagerException("File " + file.getAbsolutePath() + " does not exist");
	}

	private void compressFile(FileTransferRequest request, ObjectMetadata metadata) throws IOException {
		Compressor compressor = request.getCompressor();
		// Without a compressor or a usable temp directory, the source itself is uploaded
		// uncompressed.
		if (compressor == null || !setCompressedFile(request)) {
			println("No compression used");
			request.setCompressedFile(request.getFileToTransfer());
		} else {
			println(compressor.getAttributes().getName() + " compression used");
			compressor.compress(request.getFileToTransfer(), request.getCompressedFile());
			// The content type becomes the compressor's MIME type, which downloadFile later passes
			// to CompressorFactory to pick the decompressor.
			metadata.setContentType(request.getCompressor().getAttributes().getMime());
		}
	}

	private boolean setCompressedFile(FileTransferRequest request) {
		boolean result = false;
		File tempDir = S3Utils.getTempDir();
		if (tempDir != null) {

			File compressedFile;
			int fileNo = 0;
			// Picks the first free name in the temp directory: if data.csv exists it tries
			// data.csv.1, then data.csv.2, and so on.
			do {
				String fileName = request.getFileToTransfer().getName();
				if (fileNo > 0) {
					fileName += "." + fileNo;
				}
				compressedFile = new File(tempDir.getAbsolutePath() + File.separatorChar + fileName);
				fileNo++;
			} while (compressedFile.exists());
			request.setCompressedFile(compressedFile);
			result = true;
		}
		return result;
	}

	private void assertShutDown() throws S3ManagerException {
		if (shutDown)
			throw new S3ManagerException("S3Manager was shut down, create a new instance");
	}

	private void println(String text) {
		if (print)
			ClientLogger.d(tag + " " + text);
	}

	private void println(long val) {
		if (print)
			ClientLogger.d(tag + " " + val);
	}

	private void printlne(String text) {
		if (print)
			ClientLogger.e(tag + " " + text);
	}
}
