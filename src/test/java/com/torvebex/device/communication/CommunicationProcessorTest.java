/*
 * Drives a CommunicationProcessor over an in-memory Connection. Bytes the processor writes collect
 * in toDevice, and bytes the test queues in fromDevice are handed out one at a time by a blocking
 * read, so the worker waits until reply() supplies a frame. Finished packages report through the
 * listener into results, which each test polls with a timeout. Commands and device bytes are
 * queued before start(), so the worker meets them in a known order, and tearDown stops any
 * processor a test created.
 */
package com.torvebex.device.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.torvebex.device.Device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The command frame inside the transport frame, its CRC-16 (MCRF4XX), and the matching of replies
 * by response opcode: bad CRC replies are dropped, a reject frame fails the package.
 */
@RunWith(com.torvebex.stubs.HostRunner.class)
public class CommunicationProcessorTest {

    /** Queued in place of a byte, makes that read throw. */
    private static final int READ_FAILS = -2;

    /**
     * Every byte the processor writes lands here; tests compare it whole or reset it before the
     * next command.
     */
    private final ByteArrayOutputStream toDevice = new ByteArrayOutputStream();
    /**
     * One element per byte (0 to 255) or READ_FAILS; take() blocks, so the worker's read waits
     * until the test adds more input.
     */
    private final BlockingQueue<Integer> fromDevice = new LinkedBlockingQueue<>();
    /**
     * Holds a byte[] of response data on success or a "failed <command>" string on fail, in
     * completion order.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private CommunicationProcessor processor;

    /**
     * Reports itself as always open and hands out the shared toDevice and fromDevice streams; it
     * has no device and close() does nothing.
     */
    private final Connection connection = new Connection() {
        @Override
        public InputStream getInputStream() {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    // An interrupt while waiting is reported as end of stream (-1) rather than as
                    // an exception.
                    int b;
                    try {
                        b = fromDevice.take();
                    } catch (InterruptedException e) {
                        return -1;
                    }
                    // The sentinel lets a test make one read fail at a chosen point in the input.
                    if (b == READ_FAILS) {
                        throw new IOException("read failed");
                    }
                    return b;
                }
            };
        }

        @Override
        public OutputStream getOutputStream() {
            return toDevice;
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public Device getDevice() {
            return null;
        }

        @Override
        public void close() {
        }
    };

    /**
     * Turns both outcomes into entries of results, so a test can tell success from failure by the
     * entry's type.
     */
    private final CommandCompleteListener listener = new CommandCompleteListener() {
        @Override
        public void success(CommandPackage commandPackage) {
            results.add(commandPackage.getResponse().getResponseData());
        }

        @Override
        public void fail(CommandPackage commandPackage) {
            results.add("failed " + commandPackage.getCommand());
        }
    };

    @After
    public void tearDown() {
        // Null when a test failed before building a processor.
        if (processor != null) {
            processor.stop();
        }
    }

    /** CRC-16/MCRF4XX: reflected 0x1021, init 0xFFFF, no final xor. */
    private static int crc(byte[] data, int from) {
        // Reflected form: each byte is xored into the low bits, then each of its 8 bits shifts
        // right, xoring 0x8408 (0x1021 bit-reversed) when the bit shifted out was 1. Starting at
        // from lets the caller skip the two CRC bytes at the front of the inner frame.
        int crc = 0xFFFF;
        for (int i = from; i < data.length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
            }
        }
        return crc;
    }

    /** Device reply: transport frame of type 'B' around [crc][opcode][msgNo][len][data]. */
    private void reply(int opcode, byte[] data, boolean goodCrc) {
        // Inner layout: bytes 0-1 CRC little-endian, 2 opcode, 3 message number (left 0), 4-5 data
        // length little-endian with only the low byte set, then the data, so data here stays under
        // 256 bytes.
        byte[] inner = new byte[6 + data.length];
        inner[2] = (byte) opcode;
        inner[4] = (byte) data.length;
        System.arraycopy(data, 0, inner, 6, data.length);
        // Xoring 0x0100 flips one bit of the CRC's high byte, leaving the frame well formed except
        // for its checksum.
        int c = goodCrc ? crc(inner, 2) : crc(inner, 2) ^ 0x0100;
        inner[0] = (byte) c;
        inner[1] = (byte) (c >> 8);
        // Transport header: start 0x02, type 'B', 0xFC, inner length in two bytes, then the low
        // byte of type + 0xFC + length; for the request below, 0x52 + 0xFC + 8 = 0x156 gives 0x56.
        int[] header = {0x02, 0x42, 0xFC, inner.length, 0, (0x42 + 0xFC + inner.length) & 0xFF};
        for (int b : header) {
            fromDevice.add(b);
        }
        for (byte b : inner) {
            fromDevice.add(b & 0xFF);
        }
        // 0x03 closes the transport frame.
        fromDevice.add(0x03);
    }

    /**
     * The request is attached only for non-null data, so a null-data command goes out with data
     * length 0.
     */
    private CommandPackage send(Command command, byte[] data) throws Exception {
        CommandPackage pkg = new CommandPackage(command, 1, 10000);
        pkg.setListener(listener);
        if (data != null) {
            pkg.setRequest(new Request(data));
        }
        processor.sendCommand(pkg);
        return pkg;
    }

    /**
     * The request frame is checked right after sendCommand and before start(), so sending writes
     * at once without the worker. The worker must then drop the bad-CRC reply and the stray bytes
     * and still match the good reply by its response opcode 0x14, against the 0x13 request.
     */
    @Test
    public void framesCommandWithCrcAndTakesTheReplyWithAGoodCrc() throws Exception {
        processor = new CommunicationProcessor(connection);
        send(Command.GET_FIRMWARE_VERSION, new byte[] {0x11, 0x22});
        // [0x02][type 'R'][0xFC][length 8][sum] [CRC-16 0xF192 of the rest][opcode][msgNo][length 2][0x11 0x22] [0x03]
        assertArrayEquals(new byte[] {0x02, 0x52, (byte) 0xFC, 8, 0, 0x56, (byte) 0x92, (byte) 0xF1, 0x13, 0, 2, 0, 0x11, 0x22, 0x03},
                toDevice.toByteArray());

        reply(0x14, "XX".getBytes(), false);
        // a frame start of another type ('C'), then a byte equal to the reply type
        for (int b : new int[] {0x02, 0x43, 0x42}) {
            fromDevice.add(b);
        }
        reply(0x14, "1.2".getBytes(), true);
        // All input is queued before start, so only the good reply can produce an entry in
        // results.
        processor.start();
        assertArrayEquals("1.2".getBytes(), (byte[]) results.poll(5, TimeUnit.SECONDS));

        // the message number counts up per command sent
        toDevice.reset();
        send(Command.GET_DEVICE_STATUS, null);
        // Index 6 + 3 skips the 6-byte transport header to the inner message number: the first
        // command carried 0, this one 1.
        assertEquals(1, toDevice.toByteArray()[6 + 3]);
    }

    /**
     * The first read throws, so the worker of the first start() ends; the second start() on the
     * same processor must read again. The loop then adds and clears queued packages for a second
     * while that worker runs, and the final command must still get its reply.
     */
    @Test
    public void aStartAfterAFailedReadOrQueueChangesDuringTheWorkersLoopReadsOn() throws Exception {
        processor = new CommunicationProcessor(connection);
        send(Command.GET_FIRMWARE_VERSION, null);
        fromDevice.add(READ_FAILS);
        processor.start();
        Thread.sleep(300); // the worker stops and ends
        // A second start on the same processor, after its worker ended on the failed read.
        processor.start();
        // packages queued and dropped while the worker goes through the pending ones
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            processor.addToQueue(new CommandPackage(Command.GET_DEVICE_STATUS, 1, 10000));
            processor.clearCommandsQueue();
            processor.addToQueue(new CommandPackage(Command.GET_FIRMWARE_VERSION, 1, 10000));
        }
        // Drops whatever the loop left queued, so the reply below can only match the package sent
        // next.
        processor.clearCommandsQueue();
        send(Command.GET_FIRMWARE_VERSION, null);
        reply(0x14, "1.2".getBytes(), true);
        assertArrayEquals("1.2".getBytes(), (byte[]) results.poll(5, TimeUnit.SECONDS));
    }

    /**
     * The reject reply carries zero CRC bytes, opcode 0xFA, message number 0, data length 1 and
     * one data byte, the opcode of the rejected request. Matching it to the pending
     * GET_DEVICE_STATUS calls fail() instead of success().
     */
    @Test
    public void rejectFrameFailsThePendingCommand() throws Exception {
        processor = new CommunicationProcessor(connection);
        send(Command.GET_DEVICE_STATUS, null);
        // 0xFA carries the rejected request opcode; it is taken before any CRC check
        byte[] inner = {0, 0, (byte) 0xFA, 0, 1, 0, 0x29};
        int[] header = {0x02, 0x42, 0xFC, inner.length, 0, (0x42 + 0xFC + inner.length) & 0xFF};
        for (int b : header) {
            fromDevice.add(b);
        }
        for (byte b : inner) {
            fromDevice.add(b & 0xFF);
        }
        fromDevice.add(0x03);
        processor.start();
        // The string comes from the listener's fail path, so success() was never called for this
        // package.
        assertEquals("failed GET_DEVICE_STATUS", results.poll(5, TimeUnit.SECONDS));
    }
}
