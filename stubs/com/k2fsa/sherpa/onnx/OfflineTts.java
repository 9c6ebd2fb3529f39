/*
 * Stand-in for the sherpa-onnx neural speech engine, which is not served here. It checks that the
 * Kitten model files named by the config exist, then renders text as a plain tone sequence: one
 * short tone per letter (pitch from the letter and the speaker), silence for other characters, so
 * the length grows with the text and the length scale and shrinks with the speed. It is no speech model.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;

public class OfflineTts {
    private static final int SAMPLE_RATE = 24000;
    private static final int NUM_SPEAKERS = 8;
    private static final double SECONDS_PER_CHAR = 0.07;

    private final float lengthScale;
    private boolean released;

    public OfflineTts(AssetManager assetManager, OfflineTtsConfig config) {
        OfflineTtsKittenModelConfig kitten = config.model.kitten;
        for (String path : new String[]{kitten.model, kitten.voices, kitten.tokens, kitten.lexicon}) {
            if (path == null || !new File(path).isFile()) {
                throw new IllegalArgumentException("model file missing: " + path);
            }
        }
        lengthScale = kitten.lengthScale;
    }

    public int sampleRate() {
        return SAMPLE_RATE;
    }

    public int numSpeakers() {
        return NUM_SPEAKERS;
    }

    public GeneratedAudio generate(String text, int sid, float speed) {
        if (released) throw new IllegalStateException("engine released");
        int perChar = (int) (SAMPLE_RATE * SECONDS_PER_CHAR * lengthScale / speed);
        float[] samples = new float[text.length() * perChar];
        for (int i = 0; i < text.length(); i++) {
            char c = Character.toLowerCase(text.charAt(i));
            if (!Character.isLetter(c)) continue;
            double frequency = 160.0 + 15.0 * sid + 12.0 * (c % 32);
            for (int j = 0; j < perChar; j++) {
                samples[i * perChar + j] = (float) (0.3 * Math.sin(2 * Math.PI * frequency * j / SAMPLE_RATE));
            }
        }
        return new GeneratedAudio(samples, SAMPLE_RATE);
    }

    public void release() {
        released = true;
    }
}
