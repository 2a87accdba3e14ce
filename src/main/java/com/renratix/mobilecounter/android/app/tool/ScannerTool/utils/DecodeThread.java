/*
 * Decoding runs on its own Looper thread: the constructor turns the mode bits into a format list
 * in hints, and run prepares a Looper, creates the DecodeHandler with host, resultHandler and
 * hints, then loops. getHandler blocks on a one-shot latch until run has made that handler, so
 * start must come before any caller asks for it, or the caller waits indefinitely.
 */
package com.renratix.mobilecounter.android.app.tool.ScannerTool.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes the preview frames, so that the screen's thread never waits for ZXing.
 */
final class DecodeThread extends Thread {

    /**
     * Bit flags tested with & in the constructor, so they can be OR-ed: 0x100 alone gives nine
     * one-dimensional formats, 0x100 | 0x200 adds QR_CODE for ten, and neither bit leaves the list
     * empty.
     */
    public static final int BARCODE_MODE = 0X100;
    public static final int QRCODE_MODE = 0X200;

    private final ScanActivityHandler.Host host;
    private final ScanActivityHandler resultHandler;
    private final Map<DecodeHintType, Object> hints;
    private final CountDownLatch handlerInitLatch;
    private Handler handler;

    DecodeThread(ScanActivityHandler.Host host, ScanActivityHandler resultHandler, int decodeMode) {
        this.host = host;
        this.resultHandler = resultHandler;
        handlerInitLatch = new CountDownLatch(1);

        Collection<BarcodeFormat> decodeFormats = new ArrayList<BarcodeFormat>();
        if ((decodeMode & BARCODE_MODE) != 0) {
            decodeFormats.add(BarcodeFormat.CODE_39);
            decodeFormats.add(BarcodeFormat.CODE_93);
            decodeFormats.add(BarcodeFormat.CODE_128);
            decodeFormats.add(BarcodeFormat.EAN_8);
            decodeFormats.add(BarcodeFormat.EAN_13);
            decodeFormats.add(BarcodeFormat.UPC_A);
            decodeFormats.add(BarcodeFormat.UPC_E);
            decodeFormats.add(BarcodeFormat.ITF);
            decodeFormats.add(BarcodeFormat.CODABAR);
        }
        if ((decodeMode & QRCODE_MODE) != 0) {
            decodeFormats.add(BarcodeFormat.QR_CODE);
        }
        hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
    }

    Handler getHandler() {
        try {
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // continue?
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        // Created after Looper.prepare so it binds to this thread's looper; the latch opens only
        // after the assignment, which makes handler visible to threads returning from await.
        handler = new DecodeHandler(host, resultHandler, hints);
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
