/*
 * Stand-in for the sherpa-onnx speech engine's Kokoro model settings: LocalTtsPlugin leaves this slot
 * empty, and the stand-in engine loads only the Kitten model.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsKokoroModelConfig {
}
