// Stand-in for the LiteRT-LM library (com.google.ai.edge.litertlm), which no registry here serves and which
// needs native code and model weights. Only the members that PocketGemmaRuntime calls; not the real engine.
package com.google.ai.edge.litertlm;

import java.io.File;
import java.util.Map;

/**
 * Answers each message with a line naming the backend and the turn number, then the text it was
 * sent, then one line for each image file with its name and size in bytes.
 */
public final class Conversation {
    private final String backendName;
    private boolean alive = true;
    private int turn;

    Conversation(String backendName) {
        this.backendName = backendName;
    }

    public Message sendMessage(String text, Map<String, Object> extraContext) {
        return sendMessage(Contents.Companion.of(text), extraContext);
    }

    public Message sendMessage(Contents contents, Map<String, Object> extraContext) {
        if (!alive) {
            throw new IllegalStateException("Conversation is closed");
        }
        turn++;
        StringBuilder reply = new StringBuilder(backendName + " turn " + turn);
        for (Content content : contents.getContents()) {
            if (content instanceof Content.Text) {
                reply.append('\n').append(((Content.Text) content).getText());
            } else if (content instanceof Content.ImageFile) {
                File image = new File(((Content.ImageFile) content).absolutePath);
                if (!image.isFile()) {
                    throw new IllegalArgumentException("Image file not found: " + image);
                }
                reply.append("\nImage ").append(image.getName()).append(": ").append(image.length()).append(" bytes");
            }
        }
        return new Message(Contents.Companion.of(reply.toString()));
    }

    public boolean isAlive() {
        return alive;
    }

    public void close() {
        alive = false;
    }
}
