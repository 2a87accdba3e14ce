/*
 * Runs on the decode thread's Looper: a DECODE message carries a camera frame with width in arg1
 * and height in arg2, which is rotated, cropped to the host's rectangle and decoded, and each
 * frame is answered with one DECODE_SUCCEEDED or DECODE_FAILED to the result handler. QUIT stops
 * it for good.
 */
package com.renratix.mobilecounter.android.app.tool.ScannerTool.utils;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

/**
 * Decodes one preview frame (on the decode thread) and reports the outcome to the
 * ScanActivityHandler.
 */
final class DecodeHandler extends Handler {

    private final ScanActivityHandler.Host host;
    private final ScanActivityHandler resultHandler;
    private final MultiFormatReader multiFormatReader;
    /**
     * Once QUIT clears it, it is never set again, so later DECODE messages get no reply.
     */
    private boolean running = true;

    DecodeHandler(ScanActivityHandler.Host host, ScanActivityHandler resultHandler, Map<DecodeHintType, Object> hints) {
        this.host = host;
        this.resultHandler = resultHandler;
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        switch (message.what) {
            case ScanActivityHandler.DECODE:
                decode((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case ScanActivityHandler.QUIT:
                running = false;
                // Quits the Looper of the thread handling this message; messages still queued are
                // not delivered.
                Looper.myLooper().quit();
                break;
        }
    }

    /**
     * The camera gives landscape frames while the screen is portrait, so the frame is turned 90
     * degrees first; the screen's crop rectangle is in the turned frame.
     */
    private void decode(byte[] data, int width, int height) {
        // Clockwise turn: pixel (x, y) goes to row x, column height - 1 - y; with width 4 and
        // height 3, (0,0) lands at index 2. Only the first width*height bytes move; the rest stay
        // zero.
        byte[] rotatedData = new byte[data.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotatedData[x * height + height - y - 1] = data[x + y * width];
            }
        }
        // Swapped so width and height describe the turned frame the crop rectangle refers to.
        int tmp = width;
        width = height;
        height = tmp;

        Result rawResult = null;
        PlanarYUVLuminanceSource source = buildLuminanceSource(rotatedData, width, height);
        if (source != null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                // A ReaderException means no code in this frame and leaves rawResult null.
                rawResult = multiFormatReader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // continue
            } finally {
                // Runs after every attempt, found or not, so no reader state carries into the next
                // frame.
                multiFormatReader.reset();
            }
        }

        if (rawResult != null) {
            Message message = Message.obtain(resultHandler, ScanActivityHandler.DECODE_SUCCEEDED, rawResult);
            message.setData(new Bundle());
            message.sendToTarget();
        } else {
            // Also sent when the crop rectangle is null, so every frame gets an answer.
            Message message = Message.obtain(resultHandler, ScanActivityHandler.DECODE_FAILED);
            message.sendToTarget();
        }
    }

    private PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // Read per frame, so a changed rectangle applies to the next decode; it must fit inside
        // the turned frame or PlanarYUVLuminanceSource throws IllegalArgumentException.
        Rect rect = host.getCropRect();
        if (rect == null) {
            return null;
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
    }
}
