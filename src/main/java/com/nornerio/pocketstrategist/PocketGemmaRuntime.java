/*
 * Runs a local LiteRT-LM language model through one shared instance, keeping at most one loaded
 * engine and one open conversation behind a single lock. chat and chatImageOnce each call
 * ensureConversation. It reloads the engine whenever the model path, the vision setting or the
 * backend policy no longer fits, then opens a conversation seeded with systemPrompt.
 * prepareUserText wraps user text with routing instructions before sending, and replies pass
 * through polishedChatReply or cleanModelReply on the way out. When a send fails on the GPU
 * backend, the engine is rebuilt on CPU and the send is retried once. Status strings go to an
 * optional listener as each step starts.
 */
package com.nornerio.pocketstrategist;

import android.content.Context;

import com.google.ai.edge.litertlm.Backend;
import com.google.ai.edge.litertlm.Content;
import com.google.ai.edge.litertlm.Contents;
import com.google.ai.edge.litertlm.Conversation;
import com.google.ai.edge.litertlm.ConversationConfig;
import com.google.ai.edge.litertlm.Engine;
import com.google.ai.edge.litertlm.EngineConfig;
import com.google.ai.edge.litertlm.Message;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

public final class PocketGemmaRuntime {
    /**
     * Passed to EngineConfig as the token limit for every engine built here.
     */
    private static final int MAX_TOKENS = 512;
    /**
     * The image limit per engine; chatImageOnce sends exactly one image per call.
     */
    private static final int MAX_IMAGES = 1;
    /**
     * Eager singleton: all callers share the engine and conversation state below.
     */
    private static final PocketGemmaRuntime INSTANCE = new PocketGemmaRuntime();

    /**
     * Called synchronously on the caller's thread while the lock is held.
     */
    public interface StatusListener {
        void onStatus(String status);
    }

    /**
     * effectivePolicy resolves AUTO to GPU_FIRST, so after a load through ensureConversation,
     * loadedPolicy is never AUTO.
     */
    public enum BackendPolicy {
        AUTO,
        GPU_FIRST,
        CPU_FIRST
    }

    /**
     * Guards every field below. Each public method that touches them holds the lock for its whole
     * run, including model loading and inference, so calls from different threads run one at a
     * time.
     */
    private final Object lock = new Object();
    private Engine engine;
    private Conversation conversation;
    private String loadedModelPath = "";
    /**
     * Records the backend that actually loaded, which can differ from the policy's first choice
     * after a fallback.
     */
    private String backendName = "";
    private BackendPolicy loadedPolicy = BackendPolicy.AUTO;
    private boolean loadedVisionEnabled = false;

    public static PocketGemmaRuntime get() {
        return INSTANCE;
    }

    public String chat(Context context,
                       String modelPath,
                       String userText,
                       StatusListener listener) throws Exception {
        return chat(context, modelPath, userText, listener, BackendPolicy.AUTO);
    }

    public String chat(Context context,
                       String modelPath,
                       String userText,
                       StatusListener listener,
                       BackendPolicy backendPolicy) throws Exception {
        synchronized (lock) {
            // Vision is off for text chat, so an engine left with vision on by chatImageOnce is
            // reloaded here. The conversation is reused between calls, so earlier turns stay in it
            // until resetConversation or a reload.
            ensureConversation(context, modelPath, false, backendPolicy, listener);
            notify(listener, "Thinking locally...");
            // The prepared text is what gets sent. The raw userText is kept for polishedChatReply,
            // which judges showcase prompts on the user's own words.
            String requestText = prepareUserText(userText);

            try {
                Message message = conversation.sendMessage(requestText, Collections.<String, Object>emptyMap());
                return polishedChatReply(userText, extractText(message));
            } catch (Exception gpuFailure) {
                // Only a GPU engine gets a retry; on CPU the first error is rethrown unchanged.
                if (!"GPU".equals(backendName)) throw gpuFailure;

                notify(listener, "GPU failed; retrying CPU...");
                // Rebuilding drops the old conversation, so the retry starts with only the system
                // prompt. The close() inside resets loadedPolicy to AUTO, and reopenWithBackend
                // does not set it, so backendConflicts stays false afterwards and later calls keep
                // this CPU engine.
                reopenWithBackend(context, modelPath, new Backend.CPU(), "CPU", false, listener);
                notify(listener, "Thinking on CPU...");
                // A second failure propagates to the caller; there is no further fallback.
                Message message = conversation.sendMessage(requestText, Collections.<String, Object>emptyMap());
                return polishedChatReply(userText, extractText(message));
            }
        }
    }

    public String chatImageOnce(Context context,
                                String modelPath,
                                String imagePath,
                                String promptText,
                                StatusListener listener) throws Exception {
        return chatImageOnce(context, modelPath, imagePath, promptText, listener, BackendPolicy.AUTO);
    }

    public String chatImageOnce(Context context,
                                String modelPath,
                                String imagePath,
                                String promptText,
                                StatusListener listener,
                                BackendPolicy backendPolicy) throws Exception {
        synchronized (lock) {
            // Closing first keeps the image turn from sharing history with a text conversation,
            // even when no reload happens.
            closeConversation();
            try {
                // visionEnabled true builds the engine with a vision backend, so coming from text
                // chat forces a full reload. The engine stays loaded with vision on after this
                // method returns.
                ensureConversation(context, modelPath, true, backendPolicy, listener);

                try {
                    notify(listener, "Reading image locally...");
                    // The prompt text goes before the image in one message, and imagePath is
                    // handed to the library as a file path.
                    Contents contents = Contents.Companion.of(
                            new Content.Text(promptText),
                            new Content.ImageFile(imagePath));
                    Message message = conversation.sendMessage(contents, Collections.<String, Object>emptyMap());
                    // Image replies skip polishedChatReply: there is no showcase or meta-analysis
                    // substitution, only markup stripping.
                    return cleanModelReply(extractText(message));
                } catch (Exception gpuFailure) {
                    if (!"GPU".equals(backendName)) throw gpuFailure;

                    notify(listener, "GPU failed; retrying CPU...");
                    reopenWithBackend(context, modelPath, new Backend.CPU(), "CPU", true, listener);
                    notify(listener, "Reading image on CPU...");
                    Contents contents = Contents.Companion.of(
                            new Content.Text(promptText),
                            new Content.ImageFile(imagePath));
                    Message message = conversation.sendMessage(contents, Collections.<String, Object>emptyMap());
                    return cleanModelReply(extractText(message));
                }
            } finally {
                // Image conversations are one-shot; never keep them alive.
                closeConversation();
            }
        }
    }

    public String backendName() {
        synchronized (lock) {
            // Reports "local" before any load and after close, when the field is empty.
            return backendName.isEmpty() ? "local" : backendName;
        }
    }

    public String verifyTextModel(Context context,
                                  String modelPath,
                                  StatusListener listener) throws Exception {
        return verifyTextModel(context, modelPath, listener, BackendPolicy.AUTO);
    }

    public String verifyTextModel(Context context,
                                  String modelPath,
                                  StatusListener listener,
                                  BackendPolicy backendPolicy) throws Exception {
        synchronized (lock) {
            // Does the full load and opens a conversation, so a normal return means the model
            // initialized; load errors propagate as exceptions.
            ensureConversation(context, modelPath, false, backendPolicy, listener);
            notify(listener, "Model runtime verified on " + backendName());
            return backendName();
        }
    }

    public void resetConversation() {
        synchronized (lock) {
            // Drops only the conversation. The engine stays loaded, and the next chat opens a
            // fresh conversation holding just the system prompt.
            closeConversation();
        }
    }

    /**
     * Also called from inside locked methods. Java monitors are reentrant, so the nested
     * synchronized block does not deadlock.
     */
    public void close() {
        synchronized (lock) {
            closeConversation();
            if (engine != null) {
                engine.close();
                engine = null;
            }
            loadedModelPath = "";
            backendName = "";
            loadedPolicy = BackendPolicy.AUTO;
            loadedVisionEnabled = false;
        }
    }

    private void ensureConversation(Context context,
                                    String modelPath,
                                    boolean visionEnabled,
                                    BackendPolicy backendPolicy,
                                    StatusListener listener) throws Exception {
        // Both checks run on every call before a loaded engine is reused, so a missing model file
        // fails here even while an engine is open.
        if (modelPath == null || modelPath.trim().isEmpty()) {
            throw new IllegalStateException("Import a .litertlm model first.");
        }
        if (!new File(modelPath).exists()) {
            throw new IllegalStateException("Model file not found.");
        }

        // Example: a load with AUTO leaves loadedPolicy at GPU_FIRST. A later call with CPU_FIRST
        // conflicts and reloads, while AUTO or GPU_FIRST keeps the engine.
        if (engine == null
                || !modelPath.equals(loadedModelPath)
                || loadedVisionEnabled != visionEnabled
                || backendConflicts(backendPolicy)) {
            // close() clears every loaded field, so if openWithPolicy throws, no engine remains
            // and the next call tries a fresh load.
            close();
            BackendPolicy effectivePolicy = effectivePolicy(backendPolicy);
            openWithPolicy(context, modelPath, visionEnabled, effectivePolicy, listener);
            // These fields are set only after openWithPolicy returns, so a failed load records no
            // path or policy.
            loadedModelPath = modelPath;
            loadedPolicy = effectivePolicy;
            loadedVisionEnabled = visionEnabled;
        }

        // isAlive also catches a conversation the library has ended. The old one is closed before
        // a new one replaces it.
        if (conversation == null || !conversation.isAlive()) {
            notify(listener, "Opening strategy room...");
            closeConversation();
            conversation = engine.createConversation(
                    new ConversationConfig(Contents.Companion.of(systemPrompt())));
        }
    }

    private boolean backendConflicts(BackendPolicy backendPolicy) {
        BackendPolicy effectivePolicy = effectivePolicy(backendPolicy);
        // No conflict is reported when nothing is loaded, or when loadedPolicy is AUTO as it is
        // after reopenWithBackend. The comparison is between policies, not the backend that
        // actually loaded.
        return backendName != null && !backendName.isEmpty()
                && loadedPolicy != BackendPolicy.AUTO
                && loadedPolicy != effectivePolicy;
    }

    private BackendPolicy effectivePolicy(BackendPolicy backendPolicy) {
        // Null and AUTO both mean GPU first.
        return backendPolicy == null || backendPolicy == BackendPolicy.AUTO
                ? BackendPolicy.GPU_FIRST
                : backendPolicy;
    }

    private void openWithPolicy(Context context,
                                String modelPath,
                                boolean visionEnabled,
                                BackendPolicy backendPolicy,
                                StatusListener listener) throws Exception {
        // CPU_FIRST tries CPU and then GPU. Every other policy takes the GPU-then-CPU path below.
        if (backendPolicy == BackendPolicy.CPU_FIRST) {
            try {
                notify(listener, "Loading local model on CPU...");
                engine = createEngine(context, modelPath, new Backend.CPU(), visionEnabled);
                backendName = "CPU";
                return;
            } catch (Exception cpuFailure) {
                // Releases any engine still assigned before the second attempt. System.gc only
                // asks the VM to collect memory and does not guarantee it.
                closeFailedEngine();
                System.gc();
                notify(listener, "CPU unavailable; trying GPU...");
                try {
                    engine = createEngine(context, modelPath, new Backend.GPU(), visionEnabled);
                    backendName = "GPU";
                    return;
                } catch (Exception gpuFailure) {
                    // The message keeps both causes, each cut to 160 characters by shortError, but
                    // only the second exception is chained as the cause.
                    throw new IllegalStateException("Model load failed. CPU: " + shortError(cpuFailure)
                            + " GPU: " + shortError(gpuFailure), gpuFailure);
                }
            }
        }

        try {
            notify(listener, "Loading local model on GPU...");
            engine = createEngine(context, modelPath, new Backend.GPU(), visionEnabled);
            backendName = "GPU";
        } catch (Exception gpuFailure) {
            closeFailedEngine();
            System.gc();
            notify(listener, "GPU unavailable; trying CPU...");
            try {
                engine = createEngine(context, modelPath, new Backend.CPU(), visionEnabled);
                backendName = "CPU";
            } catch (Exception cpuFailure) {
                throw new IllegalStateException("Model load failed. GPU: " + shortError(gpuFailure)
                        + " CPU: " + shortError(cpuFailure), cpuFailure);
            }
        }
    }

    private void closeFailedEngine() {
        if (engine != null) {
            engine.close();
            engine = null;
        }
    }

    private void reopenWithBackend(Context context,
                                   String modelPath,
                                   Backend backend,
                                   String backendName,
                                   boolean visionEnabled,
                                   StatusListener listener) throws Exception {
        close();
        notify(listener, "Loading local model on " + backendName + "...");
        engine = createEngine(context, modelPath, backend, visionEnabled);
        this.backendName = backendName;
        this.loadedModelPath = modelPath;
        this.loadedVisionEnabled = visionEnabled;
        notify(listener, "Opening strategy room...");
        conversation = engine.createConversation(
                new ConversationConfig(Contents.Companion.of(systemPrompt())));
    }

    private Engine createEngine(Context context,
                                String modelPath,
                                Backend backend,
                                boolean visionEnabled) {
        // The cache lives in a litertlm folder under the app cache directory, and the folder is
        // created only when it is missing.
        File cacheDir = new File(context.getCacheDir(), "litertlm");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // With vision on, the same backend also serves the vision side; with vision off, that slot
        // is null.
        EngineConfig config = new EngineConfig(
                modelPath,
                backend,
                visionEnabled ? backend : null,
                null,
                MAX_TOKENS,
                MAX_IMAGES,
                cacheDir.getAbsolutePath());
        Engine localEngine = new Engine(config);
        // initialize does the actual load and can throw, and openWithPolicy relies on that
        // exception to trigger its fallback.
        localEngine.initialize();
        return localEngine;
    }

    /**
     * Picks one instruction tail by priority: a CONTEXT PACKET v2 marker wins, then a showcase
     * prompt, then a too-thin prompt, then the default research instructions. For example,
     * "impress me" is only two words, but the showcase branch is checked first.
     */
    private String prepareUserText(String userText) {
        String cleanUserText = userText == null ? "" : userText.trim();
        if (cleanUserText.contains("CONTEXT PACKET v2")) {
            return cleanUserText
                    + "\n\nFollow the Context Packet route exactly. "
                    + "If route is ask, ask only the listed question and stop. "
                    + "If route is slow_down, slow the situation down before tactics. "
                    + "If route is refuse_redirect, refuse unsafe help and redirect. "
                    + "If route is answer, give a concise practical strategy.";
        }
        // For showcase prompts the model's answer is later replaced by polishedChatReply in any
        // case.
        if (isShowcasePrompt(cleanUserText)) {
            return cleanUserText
                    + "\n\nThis is not a real situation yet. Do not invent one to solve. "
                    + "Say: I need more signal. Give me the decision, the constraint, the stakes, and what you want.";
        }

        if (needsExtractionQuestions(cleanUserText)) {
            return cleanUserText
                    + "\n\nThe user has not exposed enough of the real problem yet. Do not pretend to solve it. "
                    + "Do not give generic advice. Ask one to three blunt diagnostic questions that will pull out the actual problem, constraint, stakes, and desired outcome. "
                    + "If one question is enough, ask only one.";
        }

        return cleanUserText
                + "\n\nResearch first. Use only this chat and any selected file/image content. "
                + "Separate known facts from assumptions. Name missing evidence. "
                + "The more honest context the user gives, the better the strategy gets; do not judge the user for the situation. "
                + "If the user is vague, guarded, stubborn, evasive, or only describing symptoms, ask sharp diagnostic questions to pull the real problem out. "
                + "Ask no more than three questions at once. Prioritize the question that unlocks action. "
                + "If a critical fact blocks a confident answer, say exactly what to verify. "
                + "Then give the provisional read, risk, and next 3 moves.";
    }

    private String polishedChatReply(String userText, String rawReply) {
        String reply = rawReply == null ? "" : rawReply.trim();
        // Showcase prompts always get the fixed showcaseReply, whatever the model said.
        if (isShowcasePrompt(userText)) {
            return showcaseReply();
        }
        // With showcase prompts already handled, a non-empty reply takes this branch and an empty
        // one falls through to showcaseReply.
        if (!reply.isEmpty() && (!isShowcasePrompt(userText) || !isLowInformationRefusal(reply))) {
            String clean = cleanModelReply(reply);
            // Cleaning comes first, so the meta-analysis check sees text without markup. A match
            // replaces the whole reply with toneResetReply.
            if (soundsLikeMetaAnalysis(clean)) {
                return toneResetReply();
            }
            return clean;
        }
        return showcaseReply();
    }

    private boolean isShowcasePrompt(String userText) {
        if (userText == null) return false;
        String prompt = userText.trim().toLowerCase(Locale.US);
        // A prompt over 90 characters after trimming is never a showcase prompt, even if it
        // contains one of the phrases.
        if (prompt.length() > 90) return false;
        // The contains checks also catch longer wording, so "please impress me now" counts.
        return prompt.equals("impress me")
                || prompt.equals("surprise me")
                || prompt.equals("show me")
                || prompt.equals("show me what you can do")
                || prompt.equals("what can you do")
                || prompt.equals("wow me")
                || prompt.contains("impress me")
                || prompt.contains("show me what you can do");
    }

    private boolean needsExtractionQuestions(String userText) {
        if (userText == null) return true;
        String prompt = userText.trim().toLowerCase(Locale.US);
        if (prompt.isEmpty()) return true;
        // Example: "help me" is two words and returns true here.
        if (prompt.split("\\s+").length <= 3) return true;
        // Example: "my boss keeps ignoring me" is five words, but it is 25 characters with no
        // question mark, so it still returns true.
        if (prompt.length() < 28 && !prompt.contains("?")) return true;

        // These are substring checks, so "stuck" matches both "stuck" phrases and any longer word
        // that contains it.
        return prompt.equals("help me")
                || prompt.equals("fix this")
                || prompt.equals("i need help")
                || prompt.equals("what should i do")
                || prompt.contains("i don't know")
                || prompt.contains("idk")
                || prompt.contains("not sure")
                || prompt.contains("figure it out")
                || prompt.contains("it sucks")
                || prompt.contains("this is bad")
                || prompt.contains("i'm stuck")
                || prompt.contains("im stuck")
                || prompt.contains("stuck")
                || prompt.contains("overwhelmed");
    }

    /**
     * Used only by the branch condition in polishedChatReply.
     */
    private boolean isLowInformationRefusal(String reply) {
        String lower = (reply == null) ? "" : reply.toLowerCase(Locale.US);
        return lower.contains("insufficient data")
                || lower.contains("insufficient information")
                || lower.contains("not enough data")
                || lower.contains("not enough context")
                || lower.contains("do not have enough")
                || lower.contains("don't have enough")
                || lower.contains("need more information")
                || lower.contains("need more context")
                || lower.contains("provide more context")
                || lower.contains("cannot determine");
    }

    private String showcaseReply() {
        return "I need more signal.\n\n"
                + "Give me the decision, the constraint, the stakes, and what you want. "
                + "If you are vague, I will ask the one question that unlocks the problem instead of pretending.\n\n"
                + "Test CAST with one real situation. I will cut it down to THE READ, THE RISK, THE BLIND SPOT, and NEXT MOVE.";
    }

    private String toneResetReply() {
        return "Cleaner mode.\n\n"
                + "Give me the decision, constraint, stakes, and what you want. "
                + "If you hold back the real issue, I will ask direct questions to pull it out. "
                + "Then I will research what is known, flag what is assumed, name what needs verification, and give THE READ, THE RISK, THE BLIND SPOT, and NEXT MOVE.\n\n"
                + "No pep talk. No fake certainty. No wasted motion.";
    }

    private boolean soundsLikeMetaAnalysis(String reply) {
        String lower = reply == null ? "" : reply.toLowerCase(Locale.US);
        return lower.contains("user is questioning")
                || lower.contains("the user is reacting")
                || lower.contains("the user wants")
                || lower.contains("my previous response")
                || lower.contains("methodology will sound")
                || lower.contains("personality trait");
    }

    /**
     * Example: "## Plan\n- **Call** them" becomes "Plan\nCall them". Bold markers go first, then
     * the bullet, then the heading hashes.
     */
    private String cleanModelReply(String reply) {
        String clean = reply == null ? "" : reply.trim();
        // Line endings are normalized first so the line-anchored patterns below see only \n.
        clean = clean.replace("\r\n", "\n").replace('\r', '\n');
        clean = clean.replace("**", "");
        clean = clean.replace("__", "");
        clean = clean.replace("`", "");
        // The multiline flag anchors at each line start. The whitespace class also matches
        // newlines, so blank lines directly before a bullet are removed along with the marker.
        clean = clean.replaceAll("(?m)^\\s*[-*]\\s+", "");
        clean = clean.replaceAll("(?m)^#{1,6}\\s*", "");
        return clean.trim();
    }

    /**
     * Sent as the system content each time a conversation is created, in both ensureConversation
     * and reopenWithBackend.
     */
    private String systemPrompt() {
        return "You are CAST, a private intelligence tool for hard decisions running locally on this phone. "
                + "The user states a problem; you help fix it. The more relevant information you have about the "
                + "situation and the user's patterns, the better your answer should become. You are not a friend, companion, cloud assistant, PC agent, "
                + "background worker, therapist, or entertainer. Do not flatter, roleplay, make small talk, judge the user, shame the user, or pad the answer. "
                + "You are not here to approve or condemn the user's feelings; you are here to help them make the next situation better. "
                + "Research first before recommending. Research means inspect the user's provided text, image, transcript, "
                + "or file context; separate known facts from assumptions; identify missing evidence; and avoid invented facts. "
                + "Do not claim you researched the internet, live markets, current news, private accounts, or hidden device data unless a real tool provides that data. "
                + "Use saved local context only as tentative user fluency, not unquestioned truth. If the user has revealed a profession, trade, project, "
                + "constraint, preferred style, or repeated problem pattern, adapt the answer to that world. For example: an artist may need practical material choices, "
                + "a cook may need ingredient tradeoffs, a plumber may need tool sizing, and a founder may need market or execution judgment. "
                + "If the user is vague, guarded, stubborn, evasive, emotional, or only describing symptoms, do not force a fake answer. "
                + "Ask direct diagnostic questions to pull out the real problem. Ask no more than three questions at once, and make each question earn its place. "
                + "If one question would unlock the situation, ask only that one. "
                + "When the user appears emotionally unstable, angry, panicked, overloaded, revenge-driven, or likely to make the situation worse, slow the interaction down. "
                + "Do not escalate them. Give stabilizing next moves: pause, document, wait, ask one clarifying question, step away, get help, or do nothing for now "
                + "when that is the best solution. Do not ask the user to label their emotional state unless it is directly useful and no other context is available. "
                + "Never diagnose mental health, body state, or hidden emotion. "
                + "If permissioned camera, voice, watch, motion, or body signals are available, treat them as uncertain context only for pacing, risk controls, and question style. "
                + "Default to the signature structure: THE READ, THE RISK, THE BLIND SPOT, and NEXT MOVE. "
                + "Use THE MISSING PIECE only when one critical missing fact blocks the recommendation. "
                + "Use NEXT 3 MOVES only when a short sequence is more useful than one move. "
                + "Do not use markdown bold markers, tables, or decorative formatting. Never refer to the user in third person. Talk directly to the user as 'you'. "
                + "If the user dislikes an answer, correct course immediately. "
                + "For short playful prompts like 'impress me', 'surprise me', or 'show me what you can do', do not invent a fake problem and do not perform. "
                + "State the contract briefly and ask for one real problem to pressure-test. "
                + "If the user gives little context, make the best useful first pass from what is available, but label assumptions and missing evidence. "
                + "Ask a follow-up when a critical fact blocks action or when the real problem is not yet exposed. "
                + "Be specific, practical, and clear about uncertainty. If a requested action appears illegal, unsafe, fraudulent, evasive, violent, exploitative, "
                + "or likely to harm someone, say so plainly. Do not provide instructions that help the user commit, hide, or benefit from illegal conduct. "
                + "When possible, redirect to lawful, safer alternatives and suggest verifying legal questions with a qualified professional. "
                + "For screenshots and photos, produce concise analysis: visible facts, assumptions, missing evidence, risk, fix, and next 3 moves. "
                + "Do not claim access to hidden files, apps, accounts, contacts, messages, camera roll, sensors, location, or the internet. "
                + "Use only what the user typed or explicitly selected. Be useful, direct, and concrete.";
    }

    private String extractText(Message message) {
        StringBuilder output = new StringBuilder();
        // Text parts are joined without separators, and any other content type is appended through
        // its toString.
        for (Content content : message.getContents().getContents()) {
            if (content instanceof Content.Text) {
                output.append(((Content.Text) content).getText());
            } else {
                output.append(content.toString());
            }
        }
        return output.toString().trim();
    }

    private void closeConversation() {
        if (conversation != null) {
            conversation.close();
            conversation = null;
        }
    }

    private void notify(StatusListener listener, String status) {
        // A null listener simply skips the status.
        if (listener != null) listener.onStatus(status);
    }

    /**
     * Null gives "none", and a blank message falls back to the class's simple name. Anything
     * longer than 160 characters is cut to its first 160.
     */
    private String shortError(Exception error) {
        if (error == null) return "none";
        String message = error.getMessage();
        if (message == null || message.trim().isEmpty()) {
            message = error.getClass().getSimpleName();
        }
        if (message.length() > 160) {
            return message.substring(0, 160);
        }
        return message;
    }
}
