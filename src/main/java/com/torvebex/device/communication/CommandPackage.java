/*
 * Tracks one outgoing command through sending, retrying and replying. It holds the request, the
 * latest response, a retry budget and timestamps that decide whether the package is still worth
 * sending or waiting on. Each call to sent() uses up one try and restarts the timer, and
 * isPackageValid combines the failed flag, keep-alive expiry and the tries-or-age check. In
 * keep-alive mode, replies pile up in a blocking deque, and getResponse refuses to run until that
 * mode is off and the queue is drained. success() and failure() forward to the listener if one is
 * set.
 */
package com.torvebex.device.communication;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

@SuppressWarnings("unused")
public class CommandPackage {

    private Command command;
    private Request request;
    private Response response;
    private CommandCompleteListener listener;
    /**
     * The remaining send attempts. This drops by one on each sent() call and can go below zero.
     */
    private int triesNumber;
    private long timeToLive;
    private long packageSentTime;
    private boolean keepAlive;
    private long keepAliveTime;
    private long lastResponseTime;
    private boolean ping;
    private boolean failed;

    /**
     * Created only by setKeepAlive(true) and never discarded, so it stays null for packages that
     * never use keep-alive mode.
     */
    private BlockingDeque<Response> responseQueue;

    /**
     * Compared with differences of currentTimeMillis values, so this is in milliseconds.
     */
    public static final long DEFAULT_TIME_TO_LIVE = 100L;
    public static final int DEFAULT_TRIES_TIME = 20;

    public CommandPackage(Command command) {
        this(command, DEFAULT_TRIES_TIME, DEFAULT_TIME_TO_LIVE);
    }

    public CommandPackage(Command command, int triesNumber, long timeToLive) {
        this.command = command;
        this.triesNumber = triesNumber;
        this.timeToLive = timeToLive;
        // Starting the clock here makes the expiry count from creation until the first sent() call
        // resets it.
        this.packageSentTime = System.currentTimeMillis();
    }

    public Request getRequest() {
        return this.request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public Response getResponse() {
        // Throws if keep-alive is on or any queued reply is left, which forces callers to drain
        // the queue with pollResponse first.
        if (this.keepAlive || (this.responseQueue != null && this.responsesSize() > 0)) {
            throw new IllegalStateException("If you use keep alive mode you have to poll all responses first and turn off this mode to be able to use this method");
        }

        return this.response;
    }

    public void setResponse(Response response) {
        // The queue exists whenever keepAlive is true, because setKeepAlive(true) creates it. The
        // field below is updated in both modes.
        if (this.keepAlive) {
            this.responseQueue.add(response);
        }

        this.response = response;
    }

    public Command getCommand() {
        return command;
    }

    public CommandCompleteListener getListener() {
        return listener;
    }

    public void setListener(CommandCompleteListener listener) {
        this.listener = listener;
    }

    public int getTriesNumber() {
        return triesNumber;
    }

    public void setTriesNumber(int triesNumber) {
        this.triesNumber = triesNumber;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(long timeToLive) {
        this.timeToLive = timeToLive;
    }

    public long getPackageSentTime() {
        return packageSentTime;
    }

    public void setPackageSentTime(long packageSentTime) {
        this.packageSentTime = packageSentTime;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public boolean shouldPing() {
        return ping;
    }

    public long getKeepAliveTime() {
        return keepAliveTime;
    }

    public void setKeepAliveTime(long keepAliveTime) {
        this.keepAliveTime = keepAliveTime;
    }

    public Response pollResponse() {
        Response response = null;

        if (this.responseQueue != null) {
            response = this.responseQueue.poll();

            // When this poll empties the queue, the reply is also stored as the single response,
            // so getResponse returns the last polled reply once keep-alive is off.
            if (response != null && this.responsesSize() == 0) {
                this.response = response;
            }
        }

        return response;
    }

    public Response peekFirstResponse() {
        Response response = null;

        if (this.responseQueue != null) {
            response = this.responseQueue.peek();
        }

        return response;
    }

    public Response peekLastResponse() {
        Response response = null;

        if (this.responseQueue != null) {
            response = this.responseQueue.peekLast();
        }

        return response;
    }

    public int responsesSize() {
        int size = 0;

        if (this.responseQueue != null) {
            size = this.responseQueue.size();
        }

        return size;
    }

    public void gotResponse() {
        this.lastResponseTime = System.currentTimeMillis();
    }

    private boolean isKeepAliveExpired() {
        boolean result = false;
        // Expiry only starts counting after a first reply has arrived and when keepAliveTime is
        // positive. For example, with keepAliveTime 500 and a last reply 600 ms ago, 600 > 500
        // makes it expired.
        if (this.keepAlive && this.keepAliveTime > 0 && this.lastResponseTime > 0) {
            long rt = System.currentTimeMillis() - this.lastResponseTime;

            result = rt > this.keepAliveTime;
        }

        return result;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;

        // The queue is created only once, and turning the mode off keeps it, so replies already
        // queued can still be polled.
        if (keepAlive && this.responseQueue == null) {
            this.responseQueue = new LinkedBlockingDeque<Response>();
        }
    }

    public void setKeepAlive(boolean shouldKeepAlive, boolean shouldPing) {
        this.ping = shouldPing;

        this.setKeepAlive(shouldKeepAlive);
    }

    public boolean isPackageValid() {
        // The package is valid if tries remain or its age is within timeToLive. For example, with
        // 0 tries, a timeToLive of 100 and a send 150 ms ago, it is invalid. Keep-alive packages
        // never expire by age.
        return !this.failed && !isKeepAliveExpired() && (this.triesNumber > 0 || !isPackageExpired());
    }

    public boolean isPackageExpired() {
        return (!this.keepAlive && System.currentTimeMillis() - this.packageSentTime > this.timeToLive);
    }

    void sent() {
        this.triesNumber--;
        this.packageSentTime = System.currentTimeMillis();
    }

    /**
     * Both callbacks lock on this package, so a success and a failure notice cannot run at the
     * same time.
     */
    synchronized void success() {
        if (this.listener != null) {
            this.listener.success(this);
        }
    }

    synchronized void failure() {
        if (this.listener != null) {
            this.listener.fail(this);
        }
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
