/*
 * Stand-in for the sherpa-onnx speech engine's top-level settings.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    final OfflineTtsModelConfig model;
    final String ruleFsts;
    final String ruleFars;
    final int maxNumSentences;
    final float silenceScale;

    public OfflineTtsConfig(OfflineTtsModelConfig model, String ruleFsts, String ruleFars,
                            int maxNumSentences, float silenceScale) {
        this.model = model;
        this.ruleFsts = ruleFsts;
        this.ruleFars = ruleFars;
        this.maxNumSentences = maxNumSentences;
        this.silenceScale = silenceScale;
    }
}
