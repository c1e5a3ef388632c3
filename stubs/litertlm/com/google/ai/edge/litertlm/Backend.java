// Stand-in for the LiteRT-LM library (com.google.ai.edge.litertlm), which no registry here serves and which
// needs native code and model weights. Only the members that PocketGemmaRuntime calls; not the real engine.
package com.google.ai.edge.litertlm;

public abstract class Backend {
    private Backend() {}

    public static final class CPU extends Backend {
        @Override
        public String toString() {
            return "CPU";
        }
    }

    /** This machine has no GPU: an engine on this backend fails to initialize. */
    public static final class GPU extends Backend {
        @Override
        public String toString() {
            return "GPU";
        }
    }
}
