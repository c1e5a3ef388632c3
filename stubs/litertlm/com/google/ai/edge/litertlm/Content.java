// Stand-in for the LiteRT-LM library (com.google.ai.edge.litertlm), which no registry here serves and which
// needs native code and model weights. Only the members that PocketGemmaRuntime calls; not the real engine.
package com.google.ai.edge.litertlm;

public abstract class Content {
    private Content() {}

    public static final class Text extends Content {
        private final String text;

        public Text(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public static final class ImageFile extends Content {
        final String absolutePath;

        public ImageFile(String absolutePath) {
            this.absolutePath = absolutePath;
        }
    }
}
