/*
 * Stand-in for the sherpa-onnx speech engine's result: the samples the stand-in OfflineTts made,
 * saved as a 16-bit PCM mono WAV file.
 */
package com.k2fsa.sherpa.onnx;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GeneratedAudio {
    private final float[] samples;
    private final int sampleRate;

    public GeneratedAudio(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    public float[] getSamples() {
        return samples;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public boolean save(String path) {
        int dataSize = samples.length * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes());
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
            .putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(dataSize);
        for (float sample : samples) {
            wav.putShort((short) Math.round(Math.max(-1f, Math.min(1f, sample)) * 32767));
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(wav.array());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
