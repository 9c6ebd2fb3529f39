/*
 * Stand-in for the sherpa-onnx speech engine's top-level settings: the stand-in OfflineTts reads
 * the model settings alone.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    final OfflineTtsModelConfig model;

    public OfflineTtsConfig(OfflineTtsModelConfig model, String ruleFsts, String ruleFars,
                            int maxNumSentences, float silenceScale) {
        this.model = model;
    }
}
