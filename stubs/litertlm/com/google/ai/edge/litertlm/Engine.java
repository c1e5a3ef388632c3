// Stand-in for the LiteRT-LM library (com.google.ai.edge.litertlm), which no registry here serves and which
// needs native code and model weights. Only the members that PocketGemmaRuntime calls; not the real engine.
package com.google.ai.edge.litertlm;

import java.io.File;

public final class Engine {
    private final EngineConfig config;
    private boolean initialized;

    public Engine(EngineConfig config) {
        this.config = config;
    }

    /** Opens the model file; a missing or empty file, or the GPU backend, throws. */
    public void initialize() {
        File model = new File(config.modelPath);
        if (!model.isFile() || model.length() == 0) {
            throw new IllegalStateException("Cannot open model file " + config.modelPath);
        }
        if (config.backend instanceof Backend.GPU) {
            throw new IllegalStateException("No GPU on this machine");
        }
        initialized = true;
    }

    public Conversation createConversation(ConversationConfig conversationConfig) {
        if (!initialized) {
            throw new IllegalStateException("Engine is not initialized");
        }
        return new Conversation(config.backend.toString());
    }

    public void close() {
        initialized = false;
    }
}
