/*
 * Controls an ECG receiver through a CommunicationProcessor and buffers its decompressed samples
 * per channel for readers. start sends a monitoring-mode command and, once the device confirms,
 * queues a keep-alive ECG_DATA_BLOCK command whose responses readOsc decompresses into one
 * OscBuffer per channel, after which verifyMemoryUsage trims or stops. Consumers pull data with
 * read or readVector, which share one lock with readOsc, trimming and the stop confirmation. stop
 * turns the keep-alive off, sends monitoring mode off, and on confirmation drops the buffers so
 * the next start rebuilds them from its first block's channel count.
 */
package com.torvebex.osc;

import com.torvebex.device.communication.Command;
import com.torvebex.device.communication.CommandCompleteListener;
import com.torvebex.device.communication.CommandPackage;
import com.torvebex.device.communication.CommunicationProcessor;
import com.torvebex.device.communication.Request;
import com.torvebex.device.communication.Response;
import com.torvebex.log.AppLogger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BeeEcgReader extends ECGReader {
    protected static final int SEND_COMMAND_TRIES_NUM = 3;

    protected static final int BUFFER_SIZE = 1024;
    protected static final int DECOMPRESSED_BUFFER_SIZE = 6 * 1024;

    protected static final long COMMAND_TIME_TO_LIVE = 2000;

    /**
     * Byte limit for all channel buffers together; verifyMemoryUsage estimates usage as channel-0
     * capacity times 4 times the channel count, so 2 channels reach 10,485,760 at capacity
     * 1,310,720.
     */
    public static final long MAX_BUFFER_SIZE = (10 * 1024 * 1024);

    /**
     * Guards buffer contents and the buffer reference across readOsc, trimming, the stop
     * confirmation and the read methods; it is separate from the monitor held by the synchronized
     * command methods.
     */
    protected Lock lock = new ReentrantLock();

    /**
     * Set only in the success listeners of the monitoring-mode commands, so it changes when the
     * device answers, not when start or stop is called.
     */
    protected boolean started;

    protected int electrodesPosition;

    /**
     * Time in milliseconds of the last data block, or of the last start call before any block
     * arrives; reported by lastPacketReceived.
     */
    protected final AtomicLong packetReceived =
            new AtomicLong(0);

    protected CommandPackage ecgCommand;
    protected CommunicationProcessor processor;

    /**
     * One buffer per channel, created by the first data block after each start and set to null
     * when a stop is confirmed.
     */
    protected OscBuffer[] buffer;

    protected int[] decBuf;

    protected ECGCompressor compressor;

    BeeEcgReader(CommunicationProcessor processor) {
        this.processor = processor;

        decBuf = new int[DECOMPRESSED_BUFFER_SIZE];
        compressor = new ECGCompressor();
        electrodesPosition = 1;
    }

    protected void initBuffers(int channelsNum) {
        // Only the first call after construction or a confirmed stop allocates; later blocks keep
        // the existing buffers and channel count even if a block reports a different number, and
        // readOsc then skips the extra channels.
        if (buffer == null) {
            this.channelsNum = channelsNum;

            buffer = new OscBuffer[channelsNum];

            for (int i = 0; i < channelsNum; i++) {
                buffer[i] = new OscBuffer(BUFFER_SIZE);
            }
        }
    }

    protected void verifyMemoryUsage() {
        if (this.buffer == null) {
            return;
        }
        int bufCap = buffer[0].capacity();

        // Trims when less than a quarter of channel 0's capacity is in use and the capacity has
        // grown past the initial 1024; for example capacity 4096 with position 500 trims, since
        // 1024 > 500.
        if ((bufCap / 4) > buffer[0].position()) {
            if (bufCap > BUFFER_SIZE) {
                lock.lock();
                try {
                    for (OscBuffer buffer : this.buffer) {
                        buffer.trimToSize();
                    }
                } finally {
                    lock.unlock();
                }
            }
        }

        // Exceeding the estimate only asks the device to stop; the buffers are released once that
        // stop is confirmed.
        if ((buffer[0].capacity() * 4 * buffer.length) >= MAX_BUFFER_SIZE) {
            AppLogger.e("OSC buffers exceed allowed capacity " + MAX_BUFFER_SIZE + " bytes");
            stop(null);
        }
    }

    @Override
    public int available() {
        int available = 0;
        // Channel 0's position stands for every channel because readOsc fills all buffered
        // channels in the same pass.
        if (buffer != null && buffer[0] != null) {
            available = buffer[0].position();
        }
        return available;
    }

    @Override
    public synchronized void setElectrodesPosition(int electrodesPosition, final ECGCallback callback) {
        // Stored before the device replies, so getElectrodesPosition returns the new value even if
        // the command later fails.
        this.electrodesPosition = electrodesPosition;

        processor.start();

        // send command to reader
        CommandPackage commandPackage = new CommandPackage(Command.SET_LEAD_SYSTEM, SEND_COMMAND_TRIES_NUM, COMMAND_TIME_TO_LIVE);
        // The position goes in the first of four payload bytes; the byte cast keeps only its low 8
        // bits.
        Request req = new Request(new byte[]{(byte)electrodesPosition, 0x00, 0x00, 0x00});
        commandPackage.setRequest(req);
        commandPackage.setListener(new CommandCompleteListener() {
            @Override
            public void success(CommandPackage packageComplete) {
                invokeCallback(callback, true);
            }

            @Override
            public void fail(CommandPackage packageComplete) {
                invokeCallback(callback, false);
            }
        });
        try {
            processor.sendCommand(commandPackage);
        } catch (IOException e) {
            e.printStackTrace();
            invokeCallback(callback, false);
        }
    }

    @Override
    public int getElectrodesPosition() {
        return electrodesPosition;
    }

    @Override
    public synchronized void start(final ECGCallback callback) {
        // A repeated call after a confirmed start sends nothing and does not invoke the callback.
        if (started) {
            return;
        }

        // Reset here so lastPacketReceived reads as recent before the first data block arrives.
        packetReceived.set(System.currentTimeMillis());

        processor.start();
        compressor.start();

        // send command to reader
        CommandPackage commandPackage = new CommandPackage(Command.SET_MONITORING_MODE, SEND_COMMAND_TRIES_NUM, COMMAND_TIME_TO_LIVE);
        Request req = new Request(new byte[]{0x03});
        commandPackage.setRequest(req);
        commandPackage.setListener(new CommandCompleteListener() {
            @Override
            public void success(CommandPackage packageComplete) {
                ecgCommand = new CommandPackage(Command.ECG_DATA_BLOCK, 0, 0);
                ecgCommand.setKeepAlive(true, true);
                ecgCommand.setListener(new CommandCompleteListener() {
                    @Override
                    public void success(CommandPackage packageComplete) {
                        if (packageComplete.responsesSize() > 0) {
                            Response response = packageComplete.pollResponse();
                            if (response != null) {
                                // init buffers
                                int channelsNum = compressor.readChannelsNum(response.getResponseData());
                                initBuffers(channelsNum);

                                readOsc(response);

                                verifyMemoryUsage();
                            }
                        }
                    }

                    @Override
                    public void fail(CommandPackage packageComplete) {
                        AppLogger.f("BeeEcgReader ECG_DATA_BLOCK - fail", 1, false);
                    }
                });
                // add keep-alive command to queue
                processor.addToQueue(ecgCommand);

                // started is set only after the keep-alive command is queued, so a stop issued
                // before confirmation returns without sending anything.
                started = true;

                AppLogger.f("BeeEcgReader start - started", 1, false);
                invokeCallback(callback, true);
            }

            @Override
            public void fail(CommandPackage packageComplete) {
                AppLogger.f("BeeEcgReader start - fail", 1, false);
                invokeCallback(callback, false);
            }
        });
        try {
            processor.sendCommand(commandPackage);
        } catch (IOException e) {
            e.printStackTrace();
            AppLogger.f("BeeEcgReader start - exception", 1, false);
            invokeCallback(callback, false);
        }
    }

    /**
     * Decompress a data block from the receiver into the channel buffers
     *
     * @param response data block from the receiver
     */
    protected void readOsc(Response response) {
        lock.lock();
        // Stamped before decoding, so a block counts as received even if decompression then
        // throws.
        packetReceived.set(System.currentTimeMillis());
        try {
            if (dumpOut != null) {
                try {
                    // A write error on the dump stream is printed and decoding continues.
                    dumpOut.write(response.getResponseData());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            int channelsNum = compressor.readChannelsNum(response.getResponseData());

            // dataLength serves as the count of decompressed values in decBuf, interleaved channel
            // by channel.
            int dataLength = compressor.decompressBlock(response.getResponseData(), decBuf);
            int decBuIndex = 0;
            // Decompressed data is interleaved by channel; values for channels beyond those the
            // buffers were created for are skipped, and decBuIndex still advances past them.
            while (decBuIndex < dataLength) {
                // For a block reporting 3 channels with buffers for 2, values go to channel 0,
                // channel 1, dropped, channel 0, channel 1, dropped, and so on.
                for (int i = 0; i < channelsNum; i++) {
                    if (i < this.channelsNum) {
                        buffer[i].put(decBuf[decBuIndex]);
                    }
                    decBuIndex++;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    protected void invokeCallback(final ECGCallback callback, final boolean result) {
        if (callback != null) {
            callback.done(result);
        }
    }

    @Override
    public synchronized void stop(final ECGCallback callback) {
        if (!started) {
            return;
        }

        processor.start();

        // Keep-alive is turned off before the stop command is sent, whatever the device answers.
        ecgCommand.setKeepAlive(false, false);

        // send command to reader
        CommandPackage commandPackage = new CommandPackage(Command.SET_MONITORING_MODE, SEND_COMMAND_TRIES_NUM, COMMAND_TIME_TO_LIVE);
        Request req = new Request(new byte[]{0x00});
        commandPackage.setRequest(req);
        commandPackage.setListener(new CommandCompleteListener() {
            @Override
            public void success(CommandPackage packageComplete) {
                started = false;
                ecgCommand = null;

                lock.lock();
                try {
                    // Rewinding then nulling under the lock means a read that takes the lock
                    // afterwards sees no buffers and returns 0 or false.
                    rewindBuffers();

                    buffer = null;
                } finally {
                    lock.unlock();
                }

                invokeCallback(callback, true);
            }

            @Override
            public void fail(CommandPackage packageComplete) {
                // On failure started stays true and the buffers are kept, so a later stop call
                // sends the command again.
                invokeCallback(callback, false);
            }
        });
        try {
            processor.sendCommand(commandPackage);
        } catch (IOException e) {
            e.printStackTrace();
            invokeCallback(callback, false);
        }
    }

    protected void rewindBuffers() {
        if (buffer != null) {
            for (OscBuffer b : buffer) {
                if (b != null) {
                    b.rewind();
                }
            }
        }
    }

    @Override
    public int read(int[][] data, int offset, int length) {
        // data needs one row per channel; the count comes from the last block that created
        // buffers, so it still applies after a stop.
        if (data.length != channelsNum) {
            throw new IllegalArgumentException("Wrong buffer size, must be " + channelsNum + ", but " + data.length);
        }
        int read = 0;
        lock.lock();
        try {
            // A stop confirmed just before the lock was taken leaves no buffers: nothing is read.
            if (buffer == null) {
                return 0;
            }
            for (int i = 0; i < data.length; i++) {
                // Each channel copies up to length values at offset; the returned count is the one
                // from the last channel.
                read = buffer[i].get(data[i], offset, length);
            }
        } finally {
            lock.unlock();
        }
        return read;
    }

    @Override
    public boolean readVector(int[] vector) {
        if (vector.length != channelsNum) {
            throw new IllegalArgumentException("Size of ecgVector must be the same as quantity of channels. " +
                    "Was passed " + vector.length + ", but must be " + channelsNum);
        }

        lock.lock();
        try {
            if (available() == 0) {
                return false;
            }
            for (int i = 0; i < channelsNum; i++) {
                buffer[i].get(vector, i, 1);
            }
        } finally {
            lock.unlock();
        }
        return true;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public long lastPacketReceived() {
        return packetReceived.get();
    }
}
