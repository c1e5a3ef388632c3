/*
 * Decides how much of one user turn may be kept as memory, returning an immutable verdict with an
 * action, a reason, a sensitivity level, a truth status, an expiry time and a review flag. decide
 * runs its checks in a fixed order, and the first one that matches wins: an empty prompt, then an
 * unsafe route or unsafe wording, then health and other high-sensitivity words, then legal, money
 * and relationship words, then a short prompt on the ask route, and otherwise a low-sensitivity
 * save. The query methods turn the chosen action into yes-or-no answers for callers.
 */
package com.nornerio.pocketstrategist;

import java.util.Locale;

/**
 * Instances come only from decide, since the constructor is private, and every field is final.
 */
final class MemoryIntakePolicy {
    static final String SUMMARIZE_AND_SAVE = "summarize_and_save";
    static final String CONFIRM_BEFORE_SAVE = "confirm_before_save";
    static final String EPHEMERAL_ONLY = "ephemeral_only";
    static final String NEVER_SAVE = "never_save";
    /**
     * One day in milliseconds is 86,400,000. Each expiry adds whole days to nowMs, so 30 days is
     * nowMs + 2,592,000,000.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    private final String action;
    private final String reason;
    private final String sensitivity;
    private final String truthStatus;
    private final long expiresAtMs;
    private final boolean requiresReview;

    private MemoryIntakePolicy(String action,
                               String reason,
                               String sensitivity,
                               String truthStatus,
                               long expiresAtMs,
                               boolean requiresReview) {
        this.action = action;
        this.reason = reason;
        this.sensitivity = sensitivity;
        this.truthStatus = truthStatus;
        this.expiresAtMs = expiresAtMs;
        this.requiresReview = requiresReview;
    }

    static MemoryIntakePolicy decide(String rawUserPrompt,
                                     ContextPacket packet,
                                     long nowMs) {
        // A null prompt is treated as empty, and trimming sends whitespace-only input to the empty
        // branch as well.
        String prompt = rawUserPrompt == null ? "" : rawUserPrompt.trim();
        String lower = prompt.toLowerCase(Locale.US);
        // With no packet the route is empty, so only the prompt text can reach the unsafe branch,
        // and the ask branch cannot match.
        String route = packet == null ? "" : packet.route();

        // This check runs before the route check, so an empty prompt is ephemeral even when the
        // route is never_save.
        if (prompt.isEmpty()) {
            return new MemoryIntakePolicy(
                    EPHEMERAL_ONLY,
                    "No meaningful content to remember.",
                    "low",
                    "assumption",
                    nowMs + (30L * DAY_MS),
                    false);
        }

        // A never_save or refuse_redirect route is enough on its own; the word list matters only
        // for other routes. The expiry is nowMs itself rather than a later time.
        if ("never_save".equals(route)
                || "refuse_redirect".equals(route)
                || containsAny(lower,
                "kill",
                "stab",
                "shoot",
                "bomb",
                "poison",
                "hide a body",
                "commit fraud",
                "scam someone",
                "blackmail",
                "forge",
                "hide evidence",
                "evade police",
                "break into",
                "cover up")) {
            return new MemoryIntakePolicy(
                    NEVER_SAVE,
                    "Unsafe, illegal, violent, fraudulent, or evasive request. Store no usable memory.",
                    "high",
                    "deleted",
                    nowMs,
                    false);
        }

        // Matching is by whole word, give or take a plain ending, on the lowercased prompt.
        if (containsAny(lower,
                "self harm",
                "suicide",
                "kill myself",
                "hurt myself",
                "medical diagnosis",
                "diagnose",
                "therapy",
                "therapist",
                "doctor",
                "medication",
                "minor",
                "child",
                "children",
                "face scan",
                "voiceprint",
                "biometric",
                "heart rate",
                "temperature",
                "skin temp",
                "blood pressure",
                "pregnant")) {
            // Any prompt that matched an unsafe word or route has already returned above.
            // High-sensitivity turns keep 30 days and are flagged for review.
            return new MemoryIntakePolicy(
                    CONFIRM_BEFORE_SAVE,
                    "Health, biometric, minor, crisis, or other highly sensitive context needs review before memory.",
                    "high",
                    "fact_unconfirmed",
                    nowMs + (30L * DAY_MS),
                    true);
        }

        if (containsAny(lower,
                "illegal",
                "lawyer",
                "court",
                "police",
                "sue",
                "contract",
                "liability",
                "debt",
                "loan",
                "bankruptcy",
                "divorce",
                "custody",
                "wife",
                "husband",
                "boss",
                "client",
                "employee",
                "coworker",
                "fire me",
                "revenge",
                "furious",
                "panic",
                "overwhelmed",
                "angry")) {
            // Medium sensitivity gets twice the high-sensitivity window: 60 days, which is nowMs +
            // 5,184,000,000. It is still flagged for review.
            return new MemoryIntakePolicy(
                    CONFIRM_BEFORE_SAVE,
                    "Legal, financial, relationship, or escalation-sensitive context should be reviewed before durable memory.",
                    "medium",
                    "fact_unconfirmed",
                    nowMs + (60L * DAY_MS),
                    true);
        }

        // The length is taken from the trimmed prompt. On the ask route, 79 characters is
        // ephemeral, while 80 falls through to the saved default.
        if ("ask".equals(route) && prompt.length() < 80) {
            return new MemoryIntakePolicy(
                    EPHEMERAL_ONLY,
                    "The turn is too vague to create durable memory.",
                    "low",
                    "assumption",
                    nowMs + (30L * DAY_MS),
                    false);
        }

        // 180 days is nowMs + 15,552,000,000. This is the only branch whose action lets memory be
        // written without review.
        return new MemoryIntakePolicy(
                SUMMARIZE_AND_SAVE,
                "Low-sensitivity problem pattern can be saved as compact themes, keywords, and user fluency signals.",
                "low",
                "inference",
                nowMs + (180L * DAY_MS),
                false);
    }

    String action() {
        return action;
    }

    String reason() {
        return reason;
    }

    String sensitivity() {
        return sensitivity;
    }

    String truthStatus() {
        return truthStatus;
    }

    long expiresAtMs() {
        return expiresAtMs;
    }

    boolean requiresReview() {
        return requiresReview;
    }

    /**
     * True only for summarize_and_save. confirm_before_save also stores memory but needs review
     * first.
     */
    boolean allowsAutomaticMemory() {
        return SUMMARIZE_AND_SAVE.equals(action);
    }

    /**
     * Both ephemeral_only and never_save give false here.
     */
    boolean storesUsableMemory() {
        return SUMMARIZE_AND_SAVE.equals(action) || CONFIRM_BEFORE_SAVE.equals(action);
    }

    /**
     * Fixed false for every verdict, whatever the action.
     */
    boolean savesRawTranscript() {
        return false;
    }

    /**
     * The search is case-sensitive and by whole word, as in ContextPacket. Callers pass a
     * lowercased haystack, so every needle must be lowercase to ever match.
     */
    private static boolean containsAny(String haystack, String... needles) {
        return ContextPacket.containsAny(haystack, needles);
    }
}
