/*
 * Stand-in for the sherpa-onnx speech engine's model settings: holds the per-model slots and the
 * run options; the stand-in OfflineTts reads the Kitten slot.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    final OfflineTtsKittenModelConfig kitten;
    final int numThreads;
    final boolean debug;
    final String provider;

    public OfflineTtsModelConfig(OfflineTtsVitsModelConfig vits, OfflineTtsMatchaModelConfig matcha,
                                 OfflineTtsKokoroModelConfig kokoro, OfflineTtsZipVoiceModelConfig zipVoice,
                                 OfflineTtsKittenModelConfig kitten, OfflineTtsPocketModelConfig pocket,
                                 OfflineTtsSupertonicModelConfig supertonic, int numThreads, boolean debug,
                                 String provider) {
        this.kitten = kitten;
        this.numThreads = numThreads;
        this.debug = debug;
        this.provider = provider;
    }
}
