// Stand-in for the LiteRT-LM library (com.google.ai.edge.litertlm), which no registry here serves and which
// needs native code and model weights. Only the members that PocketGemmaRuntime calls; not the real engine.
package com.google.ai.edge.litertlm;

import java.util.Arrays;
import java.util.List;

public final class Contents {
    public static final Companion Companion = new Companion();

    private final List<Content> contents;

    private Contents(List<Content> contents) {
        this.contents = contents;
    }

    public List<Content> getContents() {
        return contents;
    }

    public static final class Companion {
        private Companion() {}

        public Contents of(String text) {
            return of(new Content.Text(text));
        }

        public Contents of(Content... contents) {
            return new Contents(Arrays.asList(contents));
        }
    }
}
