package com.renratix.mobilecounter.android.app.tool.ScannerTool.utils;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.Result;
import com.renratix.mobilecounter.android.app.tool.ScannerTool.camera.CameraManager;

/**
 * Runs on the screen's thread: starts the preview, hands each frame to the decode thread, and
 * passes a decoded result to the screen. The screen then calls restartPreviewAndDecode to scan
 * again, and quitSynchronously before it closes the camera.
 */
public final class ScanActivityHandler extends Handler {

    /** The screen that shows the preview and takes the results. */
    public interface Host {
        /** The part of the rotated (portrait) frame that is decoded; null decodes nothing. */
        Rect getCropRect();

        void handleDecode(Result rawResult, Bundle bundle);
    }

    /**
     * DECODE is sent to the decode thread's handler. The other results come back to this handler.
     */
    static final int DECODE = 1;
    static final int DECODE_SUCCEEDED = 2;
    static final int DECODE_FAILED = 3;
    static final int QUIT = 4;

    private final Host host;
    private final DecodeThread decodeThread;
    private final CameraManager cameraManager;
    private State state;

    /**
     * @param decodeMode {@link DecodeThread#BARCODE_MODE}, {@link DecodeThread#QRCODE_MODE} or
     *                   both (768)
     */
    public ScanActivityHandler(Host host, CameraManager cameraManager, int decodeMode) {
        this.host = host;
        decodeThread = new DecodeThread(host, this, decodeMode);
        decodeThread.start();
        // Starting in SUCCESS lets the restartPreviewAndDecode call at the end of the constructor
        // pass its check and request the first frame.
        state = State.SUCCESS;

        this.cameraManager = cameraManager;
        // The preview has to be running before a frame can be requested.
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case DECODE_SUCCEEDED:
                state = State.SUCCESS;
                host.handleDecode((Result) message.obj, message.getData());
                break;
            case DECODE_FAILED:
                // Nothing found in this frame: ask for the next one.
                state = State.PREVIEW;
                // getHandler blocks until the decode thread has built its handler.
                cameraManager.requestPreviewFrame(decodeThread.getHandler(), DECODE);
                break;
        }
    }

    public void quitSynchronously() {
        // DONE stops restartPreviewAndDecode from requesting further frames.
        state = State.DONE;
        cameraManager.stopPreview();
        Message quit = Message.obtain(decodeThread.getHandler(), QUIT);
        quit.sendToTarget();
        try {
            // Wait at most half a second; should be enough time, and onPause() will timeout quickly
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }

        // Be absolutely sure we don't send any queued up messages
        removeMessages(DECODE_SUCCEEDED);
        // A result the decode thread posted before it quit would otherwise reach the host after
        // the camera is closed.
        removeMessages(DECODE_FAILED);
    }

    public void restartPreviewAndDecode() {
        // Acts only after a result. While a frame is being decoded (PREVIEW), a second request
        // would put two frames in flight.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), DECODE);
        }
    }
}
