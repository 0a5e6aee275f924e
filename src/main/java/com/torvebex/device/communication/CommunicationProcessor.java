/*
 * Turns command packages into checksummed request frames, writes them through a Transporter, and
 * matches incoming frames back to the packages waiting for them. Sending happens on the caller's
 * thread, while a daemon worker thread started by start() polls one outstanding read on a
 * four-thread pool. The worker pairs each response with a pending package by its response opcode
 * and hands the success or failure callbacks to that pool. Pending packages live in one
 * synchronized map keyed by Command, shared by callers and the worker, so at most one package per
 * Command is pending. Each inner frame carries a 16-bit CRC and a little-endian length, and the
 * Transporter wraps it in its own outer frame.
 */
package com.torvebex.device.communication;

import com.torvebex.log.AppLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CommunicationProcessor {

    /**
     * The pool threads run the single pending read as well as every success and failure callback.
     */
    private static final int POOL_SIZE = 4;
    private static final int WORKER_SLEEP_TIME = 5;
    private static final int WORKER_MAIN_LOOP_SLEEP_TIME = 30;
    private static final int READ_BUFFER_SIZE = 512;
    private Transporter transporter;
    private AsyncReadDataTask readDataTask;
    private ExecutorService pool;
    private Future<Response> readDataFuture;
    /**
     * Maps a response opcode to every Command that answers with it, in Command.values() order;
     * findCommandPackage takes the first of these that has a pending package.
     */
    private Map<Byte, List<Command>> commandResponsesMap;
    /**
     * Maps a request opcode to its Command and resolves the opcode named in a failure frame; if
     * two commands share a request opcode, the later one in Command.values() wins.
     */
    private Map<Byte, Command> commandRequestsMap;
    /**
     * Pending packages keyed by Command, so registering a second package for the same Command
     * replaces the first.
     */
    private Map<Command, CommandPackage> commandPackagesMap = Collections.synchronizedMap(new HashMap<Command, CommandPackage>());
    private boolean workerRun;
    /**
     * Reused across reads and grown to fit the largest frame payload seen; only readData touches
     * it, and asyncReadData keeps reads from overlapping.
     */
    private byte[] readBuffer;
    /**
     * Time of the last keep-alive byte, or -1 before the first one, which makes the first ping()
     * write at once.
     */
    private long fictionSentTime = -1;
    /**
     * Message number stamped into each request; as a byte it wraps from 127 to -128.
     */
    private byte packageNum;

    public CommunicationProcessor(Connection connection) {
        transporter = new Transporter(connection);
        readBuffer = new byte[READ_BUFFER_SIZE];
        buildCommandsMap();
    }

    /**
     * Creates a fresh pool and daemon worker only when no worker is running, and a call while
     * running does nothing. The pool must be assigned before the worker is constructed, because
     * the worker copies it into its own field.
     */
    public void start() {
        if (!workerRun) {
            pool = Executors.newFixedThreadPool(POOL_SIZE);
            Thread communicationWorker = new CommunicationWorker();
            workerRun = true;
            communicationWorker.setDaemon(true);
            communicationWorker.start();
        }
    }

    /**
     * Both maps are filled once from the Command enum; several commands may share a response
     * opcode, so responses map to lists.
     */
    private void buildCommandsMap() {
        commandResponsesMap = new HashMap<Byte, List<Command>>(Command.values().length);
        commandRequestsMap = new HashMap<Byte, Command>(Command.values().length);
        List<Command> listOfCommands;
        for (Command command : Command.values()) {
            listOfCommands = commandResponsesMap.get(command.getResponse());
            if (listOfCommands == null) {
                listOfCommands = new ArrayList<Command>(3);
            }
            listOfCommands.add(command);
            commandResponsesMap.put(command.getResponse(), listOfCommands);
            commandRequestsMap.put(command.getCommand(), command);
        }
    }

    /**
     * Frames the package, writes it, and only then registers it as pending, so a failed write
     * never leaves a package waiting. A write failure stops the worker before the exception is
     * rethrown.
     */
    public void sendCommand(CommandPackage commandPackage) throws IOException {
        AppLogger.f("CommunicationProcessor - sendCommand: " + commandPackage.getCommand().getCommand(), 1, false);
        // Each prepareRequest call stamps a new message number and wraps the current request data
        // again, so it runs once per send here; resends from the worker reuse the framed data.
        prepareRequest(commandPackage);
        try {
            send(commandPackage);
        }
        catch (IOException e) {
            AppLogger.f("CommunicationProcessor send command exception " + e.getMessage(), 1, true);
            stop();
            throw e;
        }
        commandPackagesMap.put(commandPackage.getCommand(), commandPackage);
        AppLogger.f("CommunicationProcessor - sendCommand: " + commandPackage.getCommand().getCommand() + " - done", 1, false);
    }

    /**
     * Synchronized so writes from callers and the worker's resends do not interleave on the
     * Transporter. The package is marked sent even when it has no request data and nothing is
     * written.
     */
    private synchronized void send(CommandPackage commandPackage) throws IOException {
        commandPackage.sent();
        Request request = commandPackage.getRequest();
        if (request != null && request.getRequestData() != null) {
            transporter.write(request.getRequestData());
        }
    }

    private void ping() throws IOException {
        // Limits keep-alive writes to one every 500 ms across all keep-alive packages.
        if (fictionSentTime < 0 || System.currentTimeMillis() - fictionSentTime >= 500) {
            transporter.writeFictionData();
            fictionSentTime = System.currentTimeMillis();
        }
    }

    /**
     * Replaces the request's data with the full inner frame; a package without a request gets an
     * empty one, which still yields a six-byte, header-only frame.
     */
    private void prepareRequest(CommandPackage commandPackage) {
        Request request = commandPackage.getRequest();
        byte[] data = null;
        if (request != null) {
            data = request.getRequestData();
        }
        else {
            request = new Request();
            commandPackage.setRequest(request);
        }
        data = getWithHeader(data, packageNum++, commandPackage.getCommand());
        request.setRequestData(data);
    }

    /**
     * Strips the inner header from the response the worker attached. A one-shot package with no
     * stored responses uses getResponse(), and otherwise the last stored response is used. Runs on
     * a pool thread just before success().
     */
    private void prepareResponse(CommandPackage commandPackage) {
        Response response;
        if (!commandPackage.isKeepAlive() && commandPackage.responsesSize() == 0) {
            response = commandPackage.getResponse();
        }
        else {
            response = commandPackage.peekLastResponse();
        }
        byte[] data = response.getResponseData();
        data = deleteHeader(data);
        response.setResponseData(data);
    }

    /**
     * Returns the pending package a frame answers, or null. The checks run in this order: a
     * six-byte header minimum, the failure frame, the CRC, and the declared length against the
     * bytes present; the length check stops deleteHeader from copying past the array.
     */
    private CommandPackage findCommandPackage(Response response) {
        byte[] responseData = response.getResponseData();
        if (responseData == null || responseData.length < 6) {
            return null;
        }
        byte actualCmd = responseData[2];
        // failure frame: the first data byte holds the opcode of the failed request
        if (actualCmd == CommandProtocolConstants.BAD_COMMAND_OPERATION_CODE) {
            // Failure frames shorter than seven bytes are dropped. Either way null is returned,
            // and a matching package is only flagged and stays in the map.
            if (responseData.length >= 7) {
                byte cmd = responseData[CommandProtocolConstants.FAILED_COMMAND_RESPONSE_POS];
                Command command = commandRequestsMap.get(cmd);
                CommandPackage commandPackage = commandPackagesMap.get(command);
                if (commandPackage != null) {
                    commandPackage.setFailed(true);
                }
            }
            return null;
        }
        if (!isCheckSumCorrect(responseData)) {
            return null;
        }
        // Example: a 9-byte frame has 3 bytes after the header, so a declared length of 4 is
        // rejected while 3 or less passes; extra trailing bytes are ignored by deleteHeader.
        if (readDataLength(responseData) > responseData.length - TransportProtocolConstants.DATA_POSITION) {
            return null;
        }
        List<Command> listOfCommands = commandResponsesMap.get(actualCmd);
        if (listOfCommands == null) {
            return null;
        }
        CommandPackage commandPackage = null;
        // The first command in Command.values() order that has a pending package takes the
        // response.
        for (Command command : listOfCommands) {
            commandPackage = commandPackagesMap.get(command);
            if (commandPackage != null) {
                break;
            }
        }
        if (commandPackage == null) {
            return null;
        }
        // The response is attached here, on the worker thread, before the package is handed to the
        // pool.
        commandPackage.setResponse(response);
        return commandPackage;
    }

    /**
     * Copies exactly the declared number of data bytes from offset 6, so the length must already
     * have been checked, as findCommandPackage does.
     */
    private byte[] deleteHeader(byte[] fullFrame) {
        int dataLength = readDataLength(fullFrame);
        byte[] dataOnly = new byte[dataLength];
        System.arraycopy(fullFrame, TransportProtocolConstants.DATA_POSITION, dataOnly, 0, dataLength);
        return dataOnly;
    }

    /**
     * Builds the inner frame: bytes 0-1 hold the CRC, byte 2 the opcode, byte 3 the message
     * number, bytes 4-5 the data length, then the data from byte 6. The size is HEADER_LENGTH - 1
     * plus the data because this header has no end delimiter, so three data bytes give a nine-byte
     * frame.
     */
    private byte[] getWithHeader(byte[] data, byte messageNumber, Command command) {
        int dataLength;
        if (data == null) {
            dataLength = 0;
        }
        else {
            dataLength = data.length;
        }
        byte[] fullFrame = new byte[TransportProtocolConstants.HEADER_LENGTH + dataLength - 1];
        if (dataLength > 0) {
            System.arraycopy(data, 0, fullFrame, TransportProtocolConstants.DATA_POSITION, dataLength);
        }

        fullFrame[TransportProtocolConstants.OPERATION_CODE_POSITION] = command.getCommand();
        fullFrame[TransportProtocolConstants.OPERATION_CODE_POSITION + 1] = messageNumber;
        writeDataLength(fullFrame, dataLength);

        // The CRC is taken last because it covers every field from the opcode onward; bytes 0-1
        // are still zero at this point but lie outside its range.
        int checkSum = calculateChecksum(fullFrame);
        writeTwoByteValue(fullFrame, 0, checkSum);
        return fullFrame;
    }

    /**
     * A 16-bit CRC seeded with 0xFFFF over every byte from index 2 to the end, leaving out the two
     * checksum bytes; sending and checking use the same range.
     */
    private int calculateChecksum(byte[] data) {
        int crc = 0xFFFF;
        for (int i = TransportProtocolConstants.REQUEST_TYPE_POSITION + 1; i < data.length; i++) {
            crc = crc16AddByte(data[i], crc);
        }
        return crc;
    }

    /**
     * Folds one byte, taken as unsigned, into the running CRC by byte-swapping and XOR-shifting,
     * masking each step so the value stays within 16 bits.
     */
    private int crc16AddByte(byte b, int crc) {
        int b2 = b;
        b2 &= 0x000000FF;
        int ptr = ((crc & 0x0000FFFF) ^ b2);
        ptr = ((ptr >> 8) & 0x0000FFFF) | ((ptr << 8) & 0x0000FFFF);
        ptr ^= ((ptr & 0x0000FF00) << 4) & 0x0000FFFF;
        ptr ^= ((ptr >> 8) >> 4) & 0x0000FFFF;
        ptr ^= (0x0000FFFF & (0x0000FF00 & ptr) >> 5);
        crc = ptr & 0x0000FFFF;
        return crc;
    }

    private int readCheckSum(byte[] responseData) {
        return readTwoByteValue(responseData, 0);
    }

    /**
     * Little-endian: the bytes 0x34, 0x12 give 0x1234.
     */
    private int readTwoByteValue(byte[] responseData, int position) {
        int length = responseData[position] & 0x00FF;
        return (length | (responseData[position + 1] & 0x00FF) << 8);
    }

    /**
     * Stores the low byte first, matching readTwoByteValue; bits above 16 are dropped.
     */
    private void writeTwoByteValue(byte[] data, int position, int value) {
        data[position] = (byte) value;
        data[position + 1] = (byte) (value >> 8);
    }


    private boolean isCheckSumCorrect(byte[] responseData) {
        return readCheckSum(responseData) == calculateChecksum(responseData);
    }

    /**
     * The inner length sits at bytes 4-5, one past the transport constant, because this header
     * starts with a two-byte checksum.
     */
    private int readDataLength(byte[] responseData) {
        return readTwoByteValue(responseData, TransportProtocolConstants.DATA_LENGTH_POSITION + 1);
    }

    private void writeDataLength(byte[] data, int dataLength) {
        writeTwoByteValue(data, TransportProtocolConstants.DATA_LENGTH_POSITION + 1, dataLength);
    }

    /**
     * Keeps at most one read in flight and never blocks. It submits the reused task when none is
     * pending, returns null while the task runs, and returns its result once done. get() rethrows
     * a read failure as ExecutionException, which the worker treats as fatal, and no read is
     * submitted after the pool is shut down.
     */
    private synchronized Response asyncReadData(Transporter transporter) throws ExecutionException, InterruptedException {
        if (readDataFuture == null) {
            if (readDataTask == null) {
                readDataTask = new AsyncReadDataTask(transporter);
            }
            if (!pool.isShutdown()) {
                readDataFuture = pool.submit(readDataTask);
            }
        }
        if (readDataFuture != null && readDataFuture.isDone()) {
            // Cleared before get(), so a read that failed is not rethrown on later calls.
            Future<Response> done = readDataFuture;
            readDataFuture = null;
            return done.get();
        }
        return null;
    }

    /**
     * Runs on a pool thread and blocks until a frame payload arrives, returning null at end of
     * stream. A payload larger than the buffer is finished in a second read: for 700 bytes the
     * first read yields 512 with 188 left, then the buffer grows to 700 and the rest lands at
     * offset 512.
     */
    private Response readData(Transporter transporter) throws IOException {
        int position = transporter.readNext(readBuffer);
        if (position < 0) {
            return null;
        }
        int dataLeft = transporter.getDataReadLeft();
        if (dataLeft > 0) {
            readBuffer = ensureBufferCapacity(readBuffer, position + dataLeft);
            int readLeft = transporter.readNext(readBuffer, position, dataLeft);
            position += readLeft;
            if (readLeft < 0) {
                return null;
            }
        }
        readBuffer = ensureBufferCapacity(readBuffer, position);
        // A fresh copy is returned because readBuffer is overwritten by the next read.
        byte[] responseData = new byte[position];
        System.arraycopy(readBuffer, 0, responseData, 0, position);
        return new Response(responseData);
    }

    /**
     * Grows to exactly the needed size and keeps the existing bytes at the front.
     */
    private byte[] ensureBufferCapacity(byte[] readBuffer, int sizeOfData) {
        if (readBuffer.length < sizeOfData) {
            byte[] temp = new byte[sizeOfData];
            System.arraycopy(readBuffer, 0, temp, 0, readBuffer.length);
            readBuffer = temp;
        }
        return readBuffer;
    }

    public void stop() {
        AppLogger.d("Stopping CommunicationProcessor");
        // Only clears the flag. The worker notices it at the next loop check and then shuts its
        // pool down.
        workerRun = false;
    }

    /**
     * Drops pending packages without calling their failure callbacks.
     */
    public void clearCommandsQueue() {
        commandPackagesMap.clear();
    }

    /**
     * Registers a package without framing or writing it; the worker's sweep writes its request
     * data only when isPackageExpired() reports true.
     */
    public void addToQueue(CommandPackage commandPackage) {
        commandPackagesMap.put(commandPackage.getCommand(), commandPackage);
    }

    @Override
    protected void finalize() throws Throwable {
        stop();
        super.finalize();
    }

    /**
     * The same instance is resubmitted for every read, and its call() runs readData on a pool
     * thread.
     */
    private class AsyncReadDataTask implements Callable<Response> {

        private Transporter transporter;

        private AsyncReadDataTask(Transporter transporter) {
            this.transporter = transporter;
        }

        @Override
        public Response call() throws Exception {
            return readData(transporter);
        }
    }

    /**
     * Daemon polling loop that runs while packages are pending. On each pass it polls for a
     * response, sends callbacks to the pool, sweeps packages for validity, resends and pings, then
     * sleeps 5 ms; with nothing pending it sleeps 30 ms instead.
     */
    private class CommunicationWorker extends Thread {
        /** The pool made for this worker; a start() after stop() makes a new one. */
        private final ExecutorService workerPool = pool;

        @Override
        public void run() {
            while (workerRun) {
                while (commandPackagesMap.size() > 0 && workerRun) {
                    try {
                        Response response = asyncReadData(transporter);
                        if (response != null) {
                            final CommandPackage commandPackage = findCommandPackage(response);
                            if (commandPackage != null) {
                                // One-shot packages leave the map as soon as they are answered,
                                // while keep-alive packages stay and record each response so
                                // further ones can arrive.
                                if (!commandPackage.isKeepAlive()) {
                                    commandPackagesMap.remove(commandPackage.getCommand());
                                }
                                else {
                                    commandPackage.gotResponse();
                                }
                                if (!commandPackage.isKeepAlive()) {
                                    AppLogger.f("CommunicationWorker: command " + commandPackage.getCommand().getCommand() + "  responded ok - submit to pool", 1, false);
                                }
                                // Callbacks run on the pool rather than on this thread, so a slow
                                // callback does not hold up reading.
                                pool.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!commandPackage.isKeepAlive()) {
                                            AppLogger.f("CommunicationWorker: command " + commandPackage.getCommand().getCommand() + "  responded ok - calling success", 1, false);
                                        }
                                        prepareResponse(commandPackage);
                                        commandPackage.success();
                                    }
                                });
                            }
                        }

                        // Iterates the synchronized map's view while holding its lock, so other
                        // threads' sends and queued packages wait until the loop ends.
                        synchronized (commandPackagesMap) {
                            Collection<CommandPackage> packages = commandPackagesMap.values();
                            Iterator<CommandPackage> iter = packages.iterator();
                            while (iter.hasNext()) {
                                final CommandPackage commandPackage = iter.next();
                                // Invalid packages are removed through the iterator, the only way
                                // to remove during this iteration, and their failure callback also
                                // goes to the pool.
                                if (!commandPackage.isPackageValid()) {
                                    iter.remove();
                                    AppLogger.f("CommunicationWorker: command " + commandPackage.getCommand().getCommand() + "  not valid - submit to pool", 1, false);
                                    pool.submit(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppLogger.f("CommunicationWorker: command " + commandPackage.getCommand().getCommand() + "  not valid - calling failure", 1, false);
                                            commandPackage.failure();
                                        }
                                    });
                                }
                                else if (commandPackage.isPackageExpired()) {
                                    // An expired package is written again with its existing framed
                                    // data and message number.
                                    send(commandPackage);
                                }
                                if (commandPackage.isKeepAlive() && commandPackage.shouldPing()) {
                                    // Because ping() limits itself, several keep-alive packages in
                                    // one sweep still produce at most one byte per 500 ms.
                                    ping();
                                }
                            }
                        }
                        Thread.sleep(WORKER_SLEEP_TIME);
                        continue;
                    }
                    catch (IOException e) {
                        AppLogger.f("CommunicationWorker ioexception " + e.getMessage(), 1, true);
                        CommunicationProcessor.this.stop();
                        e.printStackTrace();
                    }
                    catch (Exception e) {
                        AppLogger.f("CommunicationWorker exception " + e.getMessage(), 1, true);
                        AppLogger.f("--- trace ---", 1, true);
                        StackTraceElement[] elems = e.getStackTrace();
                        for (int i=0; i<elems.length; i++) {
                            AppLogger.f(elems[i].toString(), 1, false);
                        }
                        AppLogger.f("--- trace end ---", 1, true);
                        CommunicationProcessor.this.stop();
                        e.printStackTrace();
                    }
                    // Reached only after an exception. It leaves the inner loop, and because
                    // the processor's stop() was called (not the thread's) the outer loop also exits.
                    break;
                }
                try {
                    // Idle wait while nothing is pending; no new read is submitted during it.
                    Thread.sleep(WORKER_MAIN_LOOP_SLEEP_TIME);
                }
                catch (Exception e) {
                    AppLogger.f("CommunicationWorker exception sleeping " + e.getMessage(), 1, true);
                    e.printStackTrace();
                }
            }
            // The pool is shut down only by the worker's exit path, and only its own pool.
            if (workerPool != null && !workerPool.isShutdown()) {
                AppLogger.f("CommunicationWorker shutdown pool", 1, true);
                workerPool.shutdown();
            }
        }
    }
}
