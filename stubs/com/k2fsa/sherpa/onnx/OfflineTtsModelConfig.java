/*
 * Stand-in for the sherpa-onnx speech engine's model settings: of its per-model slots and run
 * options, the stand-in OfflineTts reads the Kitten slot alone.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    final OfflineTtsKittenModelConfig kitten;

    public OfflineTtsModelConfig(OfflineTtsVitsModelConfig vits, OfflineTtsMatchaModelConfig matcha,
                                 OfflineTtsKokoroModelConfig kokoro, OfflineTtsZipVoiceModelConfig zipVoice,
                                 OfflineTtsKittenModelConfig kitten, OfflineTtsPocketModelConfig pocket,
                                 OfflineTtsSupertonicModelConfig supertonic, int numThreads, boolean debug,
                                 String provider) {
        this.kitten = kitten;
    }
}
