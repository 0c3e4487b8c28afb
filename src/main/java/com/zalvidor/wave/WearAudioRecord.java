/*
 * Records 8 kHz mono 16-bit PCM from the voice-communication source and writes it to a caller's
 * OutputStream on a background thread. The stream starts with a 4-byte big-endian int giving the
 * buffer size in bytes. Frames follow, each a 4-byte big-endian count of samples read and then
 * BUFFER_SIZE_BYTE bytes of little-endian samples. A single INSTANCE is shared. startRecording
 * stops any earlier recorder, and stopRecording clears the loop flag, stops the recorder and waits
 * up to one second for the thread.
 */
package com.zalvidor.wave;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class WearAudioRecord {

    private static final String TAG = "WearAudioRecord";

    public static final WearAudioRecord INSTANCE = new WearAudioRecord();

    private static final int AUDIO_RECORDER_SAMPLE_RATE = 8000;
    private static final int AUDIO_RECORDER_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_RECORDER_ENCODING_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Buffer sizes are computed once, when the class loads, from the platform minimum for this
     * format.
     */
    private static final int BUFFER_SIZE_BYTE = AudioRecord.getMinBufferSize(AUDIO_RECORDER_SAMPLE_RATE,
            AUDIO_RECORDER_CHANNEL_CONFIG, AUDIO_RECORDER_ENCODING_FORMAT);
    /**
     * Each sample is two bytes, so a 640-byte buffer holds 320 samples.
     */
    private static final int BUFFER_SIZE_SHORT = BUFFER_SIZE_BYTE/2;

    private AudioRecord recorder = null;
    private Thread recordingThread = null;

    /**
     * Set on the caller's thread and polled by the recording thread's loop, which requires it to
     * be volatile.
     */
    private volatile boolean isRecording = false;

    private WearAudioRecord() {
        // intentionally blank
    }

    public void startRecording(final OutputStream outputStream) throws IOException {
        if (null != recorder) {
            stopRecording();
        }
        recorder = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                AUDIO_RECORDER_SAMPLE_RATE,
                AUDIO_RECORDER_CHANNEL_CONFIG,
                AUDIO_RECORDER_ENCODING_FORMAT,
                BUFFER_SIZE_BYTE);
        // The header goes out before the state check, so it is written even if the recorder fails
        // to initialise.
        outputStream.write(ByteBuffer.allocate(4).putInt(BUFFER_SIZE_BYTE).array());

        if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            Log.v(TAG, "recorder initialized");
            recorder.startRecording();
            // The flag is set before the thread starts, so the loop runs at least one read.
            isRecording = true;
            recordingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    writeAudioDataToStream(outputStream);
                }
            });
            recordingThread.start();
        } else {
            Log.e(TAG, "recorder not initialized");
            // A recorder that failed to initialise is released and no thread starts, so
            // stopRecording later has nothing to do.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
    }

    public void stopRecording() {
        Log.e("WEAR_AUDIO", "stopRecording()");
        if (null != recorder) {
            // The flag is cleared first so the loop exits after its current read. The join then
            // waits at most 1000 ms.
            isRecording = false;
            recorder.stop();
            if (null != recordingThread) {
                try {
                    recordingThread.join(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt status, which the catch would otherwise swallow.
                    Thread.currentThread().interrupt();
                }
            }
            recorder.release();
            recorder = null;
            recordingThread = null;
        }
    }

    private void writeAudioDataToStream(OutputStream outputStream) {
        short sData[] = new short[BUFFER_SIZE_SHORT];
        // Keeps this recording's recorder, because stopRecording sets the field to null.
        final AudioRecord activeRecorder = recorder;

        while (isRecording) {
            int readResult = activeRecorder.read(sData, 0, BUFFER_SIZE_SHORT);
            if (readResult > 0) {
                try {
                    // Holding the stream's lock keeps each count and its payload together against
                    // other writers that lock the same stream.
                    synchronized (outputStream) {
                        outputStream.write(ByteBuffer.allocate(4).putInt(readResult).array());

                        // Every frame carries the full buffer, converting all of sData. The
                        // leading count tells how many samples were freshly read, for example 200
                        // of 320.
                        byte bData[] = new byte[BUFFER_SIZE_BYTE];

                        convertShortsToBytes(sData, sData.length, bData);

                        outputStream.write( bData,0,BUFFER_SIZE_BYTE );
                    }
                } catch( IOException ex ) {
                    ex.printStackTrace();
                }
            }
        }
        try {
            outputStream.flush();
        } catch( IOException ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes each sample low byte first. For example, 0x1234 becomes 0x34, 0x12 and -1 becomes
     * 0xFF, 0xFF. The result is twice lengthUnencoded, so bufferEncoded must hold at least that
     * many bytes.
     */
    public int convertShortsToBytes(short[] bufferUnencoded, int lengthUnencoded, byte[] bufferEncoded) {
        int lengthEncoded = 0;
        for (int i = 0; i < lengthUnencoded; i++) {
            bufferEncoded[lengthEncoded++] = (byte) (bufferUnencoded[i] & 0xFF);
            bufferEncoded[lengthEncoded++] = (byte) ((bufferUnencoded[i] >> 8) & 0xFF);
        }
        return lengthEncoded;
    }
}
