/*
 * Decodes byte chunks on its own thread. addData copies each chunk onto a queue and wakes the
 * thread, and run takes chunks one at a time and feeds their bytes in pairs to a UxParser, which
 * reports to the handler given through registerEventHandler. start sets running before the thread
 * begins; stopRunning clears it and wakes the thread.
 */
package com.dalnevel.bluetoothlibrary.common;

import com.dalnevel.uxprotocol.UxParser;
import com.dalnevel.uxprotocol.UxParserEvent;
import com.dalnevel.uxprotocol.UxProtocol;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class UxParseThread extends Thread {
    private final String tag = UxParseThread.class.getSimpleName();
    protected Queue<byte[]> dataQueue = new LinkedBlockingQueue<>();

    private Object lock = null;
    private UxParser parser = null;
    private byte[] pendingBytes = null;
    /**
     * Bytes not yet fed to the parser carry over between chunks, so a pair can span two addData
     * calls; the count is 0 or 1 between bytes.
     */
    private int pendingCount = 0;

    protected boolean running = false;
    protected DataDefine.DeviceType deviceType = DataDefine.DeviceType.SHC_U7D;
    protected byte protocolVersion = 0;

    public UxParseThread(DataDefine.DeviceType deviceType) {
        super.setName(UxParseThread.class.getSimpleName());
        this.lock = new Object();
        this.parser = new UxParser();
        // The parser must exist before setDeviceType runs, since that method passes the type on to
        // it.
        this.setDeviceType(deviceType);

        this.pendingBytes = new byte[2];
    }

    public void stopRunning() {
        synchronized (lock) {
            running = false;
            lock.notify();
        }
    }

    public void setDeviceType(DataDefine.DeviceType deviceType) {
        this.deviceType = deviceType;
        // Models with no case here, such as SHC_M1R, leave the parser's type unchanged.
        switch (deviceType) {
            case SHC_U7B:
                parser.setDeviceType(UxProtocol.SHC_U7B);
                break;
            case SHC_U7D:
                parser.setDeviceType(UxProtocol.SHC_U7D);
                break;
            case SHC_U8:
                parser.setDeviceType(UxProtocol.SHC_U8);
                break;
            case SHC_U9:
                parser.setDeviceType(UxProtocol.SHC_U9);
                break;
            case SHC_P1:
                parser.setDeviceType(UxProtocol.SHC_P1);
                break;
            case SHC_U8A:
                parser.setDeviceType(UxProtocol.SHC_U8A);
                break;
            case SHC_U9A:
                parser.setDeviceType(UxProtocol.SHC_U9A);
                break;
            case SHC_PET_BAND:
                parser.setDeviceType(UxProtocol.SHC_PET_BAND);
                break;
        }
    }

    public void registerEventHandler(UxParserEvent eventHandler) {
        parser.registerParserEventHandler(eventHandler);
    }

    public void addData(byte[] values) {
        synchronized (lock) {
            // Copying lets the caller reuse its array once addData returns.
            dataQueue.offer(Arrays.copyOf(values, values.length));
            lock.notify();
        }
    }

    public byte getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public void run() {
        while (running) {
            synchronized (lock) {
                // running is checked again here, so a stopRunning made since the loop's check
                // is not waited through
                if (running && dataQueue.isEmpty()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            byte[] data;
            synchronized (dataQueue) {
                // poll returns null if the thread is woken with an empty queue, such as by
                // stopRunning; the loop then rechecks running.
                data = dataQueue.poll();
            }

            // feed the parser two bytes at a time; on rejection shift by one byte
            if (data != null) {
                for (byte v : data) {
                    pendingBytes[pendingCount] = v;
                    pendingCount++;
                    if (pendingCount == 2) {
                        pendingCount = 0;
                        // Example: with pending bytes a and b, a rejected putData(a, b) keeps b as
                        // the first byte, so the next byte c is tried as putData(b, c); an
                        // accepted pair is consumed whole.
                        if (!parser.putData(pendingBytes[0], pendingBytes[1])) {
                            pendingBytes[0] = pendingBytes[1];
                            pendingCount = 1;
                        }
                    }
                }
            }
        }
    }

    @Override
    public synchronized void start() {
        // running is set before the thread starts, so run's loop does not exit at once.
        running = true;
        super.start();
    }
}
