package com.ixratec.client.s3;

import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks upload progress: total bytes expected, bytes sent, and the bytes sent for the current
 * file, which can be subtracted when that file is retried.
 */
public class ProgressMonitor implements ProgressListener {

    /**
     * There is no transferring went on
     */
    public final static int NO_TRANSFERRING_STATUS_CODE = 0;

    /**
     * Data transferring is started
     */
    public final static int TRANSFERRING_STATUS_CODE = 1;

    /**
     * All transfers are finished
     */
    public final static int TRANSFERRING_FINISHED_STATUS_CODE = 2;

    /**
     * Range checked by setStatus only allows 0 to 3; a new code needs that check widened.
     */
    public final static int TRANSFERRING_FAILED_STATUS_CODE = 3;

    private AtomicLong transferred;
    /**
     * Volatile so readers see the latest total, but addFile and correctFileSize still need the
     * lock to avoid lost updates.
     */
    private volatile long totalSize;

    private int filesNum;

    private AtomicLong lastFileTransferred;

    private int statusCode = NO_TRANSFERRING_STATUS_CODE;

    public ProgressMonitor() {
        initCounters();
    }

    private void initCounters() {
        transferred = new AtomicLong(0);
        lastFileTransferred = new AtomicLong(0);
    }

    /**
     * Returns percentage of the study was transferred
     */
    public int getTransferred() {
        // Guards the division before any file is added, or after reset.
        if (totalSize==0){
            return 0;
        }
        double tr = transferred.get();
        double tl = totalSize;
        // Example: 250 of 1000 bytes gives 25; the cast truncates toward zero.
        return (int) (tr/tl*100);
    }

    public long dropProgress(long trans){
        return transferred.addAndGet(-trans);
    }

    public long dropLastFileProgress(){
        // Removes only the bytes counted for the current file since the last fileTransferDone.
        return transferred.addAndGet(-lastFileTransferred.get());
    }

    public synchronized long addFile(File file){
        filesNum++;
        totalSize = totalSize + file.length();
        return this.totalSize;
    }

    /**
     * Notifies ProgressMonitor, that the file is uploaded
     * @return Number of files left
     */
    public synchronized int fileTransferDone(){
        filesNum--;
        // Clears the per-file count so a later drop does not subtract bytes of a finished file.
        lastFileTransferred.set(0);
        return filesNum;
    }

    /**
     * Returns total report size in bytes
     * @return report size
     */
    public long getTotalSize(){
        return totalSize;
    }

    public synchronized long correctFileSize(long from, long to){
        // Replaces a file's old size with its new one, e.g. 1000 - 200 + 300 = 1100.
        totalSize = totalSize - from + to;
        return this.totalSize;
    }

    /**
     * Return number of bytes transferred
     */
    public long getTransferredBytes(){
        return this.transferred.get();
    }


    /**
     * Returns code of the current transfer status.
     */
    public int getStatus(){
        return statusCode;
    }

    /**
     * Sets status of the file uploading
     */
    void setStatus(int code){
        if (code<0 || code >3){
            throw new IllegalArgumentException("Incorrect status code");
        } else {
            statusCode = code;
        }
    }

    /**
     * Set status to complete
     */
    public void allTransfersComplete(){
        setStatus(TRANSFERRING_FINISHED_STATUS_CODE);
    }

    /**
     * Set status "Transfer failed"
     */
    public void transferFailed(){
        setStatus(TRANSFERRING_FAILED_STATUS_CODE);
    }

    /**
     * Set status "Transferring"
     */
    public void transferring(){
        setStatus(TRANSFERRING_STATUS_CODE);
    }

    /**
     * Calls when progress is changed
     */
    protected void onProgressChanged(){

    }

    /**
     * Amazon Listener code
     */
    public void progressChanged(ProgressEvent progressEvent) {
        transferred.addAndGet(progressEvent.getBytes());
        // Both counters grow together; only lastFileTransferred is cleared between files.
        lastFileTransferred.addAndGet(progressEvent.getBytes());

        onProgressChanged();
    }

    /**
     * Update numbers
     */
    public void progressChanged(long bytes) {
        // Unlike the SDK callback, this leaves lastFileTransferred unchanged, so
        // dropLastFileProgress ignores these bytes.
        transferred.addAndGet(bytes);
    }


    /**
     * Reset reporter numbers
     */
    public void reset() {
        totalSize = 0;
        transferred.set(0);
        statusCode = NO_TRANSFERRING_STATUS_CODE;
        filesNum = 0;
        lastFileTransferred.set(0);
    }
}
