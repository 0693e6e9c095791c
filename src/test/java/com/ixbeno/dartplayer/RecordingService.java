/*
 * Subclasses DartService and overrides its engine entry points so each call appends one line to a
 * synchronized list, with ByteBuffers and gestures kept aside for tests to inspect. Start,
 * DrawScreen and UiEvent then go on to the DartService versions; the HTTP, camera, audio, gesture
 * and Bluetooth calls stop at the record, and AudioUnloadMe returns 0. Tests read the log through
 * calls(prefix) while engine threads may still be appending.
 */
package com.ixbeno.dartplayer;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DartService whose engine calls are recorded, one line each, before they go on to the engine
 * stand-in.
 */
public class RecordingService extends DartService {
    /**
     * Lists are synchronized because calls arrive from worker threads as well as the main thread.
     */
    final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    final List<ByteBuffer> buffers = Collections.synchronizedList(new ArrayList<ByteBuffer>());
    final List<GestureInfo> gestures = Collections.synchronizedList(new ArrayList<GestureInfo>());

    private void record(String call) {
        calls.add(call);
    }

    /** The recorded calls that start with the given text. */
    List<String> calls(String prefix) {
        List<String> found = new ArrayList<String>();
        // Iterating a synchronizedList needs its lock held, or a concurrent add can throw
        // ConcurrentModificationException.
        synchronized (calls) {
            for (String c : calls) {
                if (c.startsWith(prefix)) {
                    found.add(c);
                }
            }
        }
        // A copy is returned so callers can iterate it without the lock.
        return found;
    }

    @Override
    long CDartEngineStart(String homeDir) {
        record("Start " + homeDir);
        return super.CDartEngineStart(homeDir);
    }

    @Override
    int CDartEngineDrawScreen(long ctx, Bitmap bitmap) {
        record("DrawScreen " + bitmap.getWidth() + "x" + bitmap.getHeight());
        return super.CDartEngineDrawScreen(ctx, bitmap);
    }

    @Override
    void CDartEngineHttpTransactionData(long ctx, int id, ByteBuffer data, int countOrStatus) {
        if (null != data) {
            buffers.add(data);
        }
        // A null buffer marks the end of a fetch, and countOrStatus is then the HTTP status or an
        // error code.
        record("Http " + id + " " + (null == data ? "end " : "data ") + countOrStatus);
    }

    @Override
    void CDartEngineCameraComplete(long ctx, ByteBuffer jpeg) {
        if (null != jpeg) {
            buffers.add(jpeg);
        }
        // Records the JPEG's byte capacity, or "none" when no picture came.
        record("Camera " + (null == jpeg ? "none" : jpeg.capacity()));
    }

    @Override
    void CDartEngineUiEvent(long ctx, int type, int a, int b, int c) {
        record("UiEvent " + type + " " + a + " " + b + " " + c);
        super.CDartEngineUiEvent(ctx, type, a, b, c);
    }

    @Override
    int CDartEngineAudioUnloadMe(long ctx, int id, int recordedBlocks) {
        record("AudioUnloadMe " + id + " " + recordedBlocks);
        return 0;
    }

    @Override
    void CDartEngineAudioFeedMe(long ctx, int id, int status, int unused) {
        record("AudioFeedMe " + id + " " + status);
    }

    @Override
    void CDartEngineGesture(long ctx, GestureInfo gesture) {
        gestures.add(gesture);
        record("Gesture " + gesture.type);
    }

    @Override
    void CDartEngineBtAddress(long ctx, int what, String address) {
        record("BtAddress " + what + " " + address);
    }
}
