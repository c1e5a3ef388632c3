// Stand-in for the LiteRT-LM library (com.google.ai.edge.litertlm), which no registry here serves and which
// needs native code and model weights. Only the members that PocketGemmaRuntime calls; not the real engine.
package com.google.ai.edge.litertlm;

public final class ConversationConfig {
    public ConversationConfig(Contents systemMessage) {
    }
}
