/*
 * Checks the GSM codec wrapper using a synthetic 440 Hz tone sampled at 8 kHz. Encoding turns each
 * whole 160-sample frame into 33 bytes and keeps leftover samples for the next call. Decoding
 * turns packets of whole frames back into 160 samples per frame. A Goertzel filter measures
 * whether the tone's power survives the round trip.
 */
package com.zalvidor.wave.thinclient.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The GSM codec runs on the native gsmlib, which binds to one class loader: keep every GSM test in
 * this class.
 */
@RunWith(RobolectricTestRunner.class)
public class WtcMediaCodecGSMPlatformTest {

    private static short[] tone(int hz, int samples) {
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++) {
            // An amplitude of 8000 stays well inside short range; 8000.0 is the sample rate, so
            // 8000 samples make one second.
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000.0));
        }
        return pcm;
    }

    /** Power of one frequency (Goertzel). */
    private static double power(short[] pcm, int from, int to, int hz) {
        // coeff is 2cos(2πf/8000). After the loop, s1 and s2 hold the last two filter states, from
        // which the squared magnitude at that one frequency is computed.
        double coeff = 2 * Math.cos(2 * Math.PI * hz / 8000.0), s1 = 0, s2 = 0;
        for (int i = from; i < to; i++) {
            double s = pcm[i] + coeff * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        return s1 * s1 + s2 * s2 - coeff * s1 * s2;
    }

    @Test
    public void toneSurvivesEncodeAndDecode() {
        WtcMediaCodecGSMPlatform codec = new WtcMediaCodecGSMPlatform();
        short[] input = tone(440, 8000);

        // fed in recorder-sized chunks that do not line up with the 160-sample frames
        byte[] encoded = new byte[input.length];
        int encodedLength = 0;
        byte[] chunkEncoded = new byte[896];
        // The 8000 samples go in as eight chunks of 896 and a last one of 832. Each 896-sample
        // chunk holds 5 frames plus 96 leftover samples, so leftovers must carry over between
        // calls.
        for (int offset = 0; offset < input.length; offset += 896) {
            int n = codec.encode(input, offset, Math.min(896, input.length - offset), chunkEncoded);
            assertEquals(0, n % 33);
            System.arraycopy(chunkEncoded, 0, encoded, encodedLength, n);
            encodedLength += n;
        }
        // 8000 / 160 gives 50 frames of 33 bytes, so every sample is consumed.
        assertEquals(50 * 33, encodedLength);

        short[] output = new short[input.length];
        short[] frame = new short[2048];
        int outputLength = 0;
        // Packets of 66 bytes hold two frames each: 1650 / 66 gives 25 packets of 320 samples.
        for (int offset = 0; offset < encodedLength; offset += 66) {
            byte[] packet = java.util.Arrays.copyOfRange(encoded, offset, Math.min(offset + 66, encodedLength));
            int n = codec.decode(packet, packet.length, frame);
            assertEquals(packet.length / 33 * 160, n);
            System.arraycopy(frame, 0, output, outputLength, n);
            outputLength += n;
        }
        assertEquals(8000, outputLength);

        // after the first frames the decoded audio is the same tone at a similar level
        double in440 = power(input, 1600, 8000, 440);
        double out440 = power(output, 1600, 8000, 440);
        double out1000 = power(output, 1600, 8000, 1000);
        // The level must stay within a factor of 4 either way, and 440 Hz must be at least 100
        // times stronger than 1000 Hz.
        assertTrue("level " + out440 / in440, out440 > in440 / 4 && out440 < in440 * 4);
        assertTrue(out440 > 100 * out1000);
    }

    @Test
    public void samplesShortOfAFrameWaitForTheNextCall() {
        WtcMediaCodecGSMPlatform codec = new WtcMediaCodecGSMPlatform();
        short[] pcm = tone(440, 320);
        byte[] encoded = new byte[320];

        // 100 samples give no frame. Adding 100 makes 200, which gives one frame with 40 samples
        // kept. Adding 120 makes 160, exactly one more frame.
        assertEquals(0, codec.encode(pcm, 0, 100, encoded));
        assertEquals(33, codec.encode(pcm, 100, 100, encoded));
        assertEquals(33, codec.encode(pcm, 200, 120, encoded));
    }
}
