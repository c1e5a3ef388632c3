// Stand-in for the LiteRT-LM library (com.google.ai.edge.litertlm), which no registry here serves and which
// needs native code and model weights. Only the members that PocketGemmaRuntime calls; not the real engine.
package com.google.ai.edge.litertlm;

public final class EngineConfig {
    final String modelPath;
    final Backend backend;

    public EngineConfig(String modelPath,
                        Backend backend,
                        Backend visionBackend,
                        Backend audioBackend,
                        Integer maxNumTokens,
                        Integer maxNumImages,
                        String cacheDir) {
        this.modelPath = modelPath;
        this.backend = backend;
    }
}
