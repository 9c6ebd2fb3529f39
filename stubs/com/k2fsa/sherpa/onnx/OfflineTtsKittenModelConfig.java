/*
 * Stand-in for the sherpa-onnx speech engine's Kitten model settings: the files that the stand-in
 * OfflineTts requires before it loads, and the length scale of its output.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsKittenModelConfig {
    final String model;
    final String voices;
    final String tokens;
    final float lengthScale;
    final String lexicon;

    public OfflineTtsKittenModelConfig(String model, String voices, String tokens, String dataDir,
                                       float lengthScale, String lexicon) {
        this.model = model;
        this.voices = voices;
        this.tokens = tokens;
        this.lengthScale = lengthScale;
        this.lexicon = lexicon;
    }
}
