/*
 * Keeps a small local memory of the user's problem messages in app-private SharedPreferences, held
 * as five JSON-array strings: deduplicated nodes (themes, keywords, self-descriptions), context
 * packets, an episode log, a review queue and an event log. recordProblemTurn is the single write
 * path. It compacts the message and derives themes, keywords and user signals from fixed word
 * lists. MemoryIntakePolicy then picks whether to upsert nodes, queue a review candidate or do
 * neither, and the method appends a packet, an episode and an event. Reads go through readArray,
 * and buildContextForPrompt, buildInspectableSummary and exportJson render the stored arrays,
 * while clear removes them. Every write rebuilds and replaces a whole array string.
 */
package com.nornerio.pocketstrategist;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PersonalDataNet {
    private static final String PREFS_NAME = "pocket-strategist";
    /**
     * Each of these keys holds one JSON array serialized as a string; only PREF_SCHEMA_VERSION
     * holds an int.
     */
    private static final String PREF_NODES = "pdn_nodes_json";
    private static final String PREF_EVENTS = "pdn_events_json";
    private static final String PREF_CONTEXT_PACKETS = "pdn_context_packets_json";
    private static final String PREF_EPISODE_LOG = "pdn_episode_log_json";
    private static final String PREF_REVIEW_QUEUE = "pdn_review_queue_json";
    private static final String PREF_SCHEMA_VERSION = "pdn_schema_version";

    /**
     * Nodes are capped by trimArray, which drops from the front and keeps the last 140. The other
     * four arrays are stored newest first and capped by appendBounded.
     */
    private static final int MAX_NODES = 140;
    private static final int MAX_EVENTS = 60;
    private static final int MAX_CONTEXT_PACKETS = 30;
    private static final int MAX_EPISODES = 80;
    private static final int MAX_REVIEW_QUEUE = 40;
    /**
     * Written into every packet and episode, and stamped into the prefs by the constructor and by
     * clear.
     */
    private static final int SCHEMA_VERSION = 2;

    /**
     * The only instance state, so every instance opened on the same context reads and writes the
     * same data.
     */
    private final SharedPreferences prefs;

    /**
     * Only raises the stored version number. No stored data is rewritten, and a stored value above
     * SCHEMA_VERSION is left as it is.
     */
    private PersonalDataNet(SharedPreferences prefs) {
        this.prefs = prefs;
        if (prefs.getInt(PREF_SCHEMA_VERSION, 0) < SCHEMA_VERSION) {
            prefs.edit().putInt(PREF_SCHEMA_VERSION, SCHEMA_VERSION).apply();
        }
    }

    /**
     * MODE_PRIVATE keeps the preferences file private to this app.
     */
    static PersonalDataNet open(Context context) {
        return new PersonalDataNet(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    /**
     * For callers with no ContextPacket; the route and missing-question fields are then left out
     * of every record.
     */
    void recordProblemTurn(String problem) {
        recordProblemTurn(problem, null);
    }

    /**
     * Writes happen in a fixed order: nodes or the review queue first, then the packet, episode
     * and event. A JSONException while building the packet or event returns early, so earlier
     * writes from the same turn stay in place.
     */
    void recordProblemTurn(String problem, ContextPacket packet) {
        // Newlines and tabs become spaces, and text over 320 characters is cut to 320 plus "...".
        // Every hash and length below refers to this compacted text. Null or blank input records
        // nothing.
        String clean = compact(problem, 320);
        if (clean.isEmpty()) {
            return;
        }

        ArrayList<String> themes = detectThemes(clean);
        ArrayList<String> keywords = extractKeywords(clean);
        ArrayList<String> userSignals = extractUserSignals(clean);
        // One timestamp is shared by all records of this turn, so packet, episode and event ids
        // start with the same milliseconds.
        long createdAt = System.currentTimeMillis();
        MemoryIntakePolicy policy = MemoryIntakePolicy.decide(clean, packet, createdAt);

        // There are three outcomes. Automatic memory upserts each item as a node with a fixed
        // starting confidence per type. A review outcome queues one candidate and leaves nodes
        // alone. Any other outcome stores nothing in either place. The packet, episode and event
        // are written in every case.
        if (policy.allowsAutomaticMemory()) {
            for (String theme : themes) {
                upsertNode("problem_theme", theme, 0.68, "automatic_theme", policy, createdAt);
            }
            for (String keyword : keywords) {
                upsertNode("keyword", keyword, 0.54, "automatic_keyword", policy, createdAt);
            }
            for (String signal : userSignals) {
                upsertNode("user_context", signal, 0.62, "automatic_user_signal", policy, createdAt);
            }
        } else if (policy.requiresReview()) {
            appendReviewCandidate(clean, themes, keywords, policy, packet, createdAt);
        }

        JSONObject item = new JSONObject();
        try {
            // Produces "ctx_<ms>_<hex>", where hex is String.hashCode of the compacted text. The
            // same hex is stored alone as problem_hash below.
            item.put("packet_id", "ctx_" + createdAt + "_" + Integer.toHexString(clean.hashCode()));
            item.put("schema_version", SCHEMA_VERSION);
            item.put("captured_at_ms", createdAt);
            item.put("privacy_mode", false);
            item.put("input_modalities", detectInputModalities(clean));
            // The preview holds only the theme and keyword summary. The message text itself is
            // kept only as its hash and length.
            item.put("problem_preview", themeKeywordSummary(themes, keywords));
            item.put("problem_hash", Integer.toHexString(clean.hashCode()));
            item.put("input_length", clean.length());
            item.put("themes", toJsonArray(themes));
            item.put("keywords", toJsonArray(keywords));
            item.put("user_signals", toJsonArray(userSignals));
            item.put("risk_flags", detectRiskFlags(clean));
            item.put("memory_intake_action", policy.action());
            item.put("memory_intake_reason", policy.reason());
            item.put("truth_status", policy.truthStatus());
            item.put("sensitivity", policy.sensitivity());
            item.put("requires_review", policy.requiresReview());
            item.put("expires_at_ms", policy.expiresAtMs());
            item.put("raw_transcript_saved", policy.savesRawTranscript());
            // Route fields exist only when a packet was given. Readers therefore use optString
            // defaults, for example "unrouted" in appendRecentRouteSummary.
            if (packet != null) {
                item.put("route", packet.route());
                item.put("route_reason", packet.routeReason());
                item.put("primary_missing_question", packet.primaryMissingQuestion());
                item.put("available_evidence", toJsonArray(packet.availableEvidence()));
            }
            item.put("retention", "local_normal_mode");
            item.put("notes", "Automatic local context packet. Not a diagnosis. Not uploaded without explicit permission.");
        } catch (JSONException ignored) {
            return;
        }

        appendBounded(PREF_CONTEXT_PACKETS, item, MAX_CONTEXT_PACKETS);
        // The packet id is read back from item so the episode points at the packet just stored.
        appendEpisode(clean, themes, keywords, policy, packet, item.optString("packet_id"), createdAt);

        JSONObject event = new JSONObject();
        try {
            // Appending "event" before hashing yields a hex different from the packet's. Episodes
            // and review items use "episode" and "review" the same way.
            event.put("event_id", "evt_" + createdAt + "_" + Integer.toHexString((clean + "event").hashCode()));
            event.put("event_type", "problem_context_captured");
            event.put("created_at_ms", createdAt);
            event.put("themes", toJsonArray(themes));
            event.put("keyword_count", keywords.size());
            event.put("user_signal_count", userSignals.size());
            event.put("packet_id", item.optString("packet_id"));
            event.put("memory_intake_action", policy.action());
            event.put("requires_review", policy.requiresReview());
            event.put("raw_transcript_saved", policy.savesRawTranscript());
            if (packet != null) {
                event.put("route", packet.route());
                event.put("primary_missing_question", packet.primaryMissingQuestion());
            }
            event.put("source", "normal_chat");
        } catch (JSONException ignored) {
            return;
        }
        appendBounded(PREF_EVENTS, event, MAX_EVENTS);
    }

    /**
     * Returns "" when there are no nodes, or when every node is skipped, because each section and
     * the closing caveat are appended only if something was collected.
     */
    String buildContextForPrompt() {
        JSONArray nodes = readArray(PREF_NODES);
        long now = System.currentTimeMillis();
        if (nodes.length() == 0) {
            return "";
        }

        StringBuilder userFacts = new StringBuilder();
        StringBuilder problemThemes = new StringBuilder();
        StringBuilder recurrentWords = new StringBuilder();
        int userCount = 0;
        int themeCount = 0;
        int wordCount = 0;

        // Nodes are appended at the end, so walk backwards to prefer the newest ones.
        for (int i = nodes.length() - 1; i >= 0; i--) {
            JSONObject node = nodes.optJSONObject(i);
            if (node == null) {
                continue;
            }

            String type = node.optString("type");
            String label = node.optString("label");
            int count = node.optInt("count", 1);
            // Skips nodes with an empty label, a passed expiry, or a truth_status of deleted or
            // superseded.
            if (label.isEmpty() || isExpired(node, now) || "deleted".equals(node.optString("truth_status")) || "superseded".equals(node.optString("truth_status"))) {
                continue;
            }
            // A node with no truth_status is shown as "inference".
            String truthStatus = node.optString("truth_status", "inference");

            // Each type has its own cap (8 user signals, 8 themes, 16 keywords), so one busy type
            // cannot crowd out the others. Nodes of any other type are ignored. A user line reads,
            // for example, "- chef (fact_unconfirmed, seen 3)".
            if ("user_context".equals(type) && userCount < 8) {
                userFacts.append("- ").append(label).append(" (").append(truthStatus).append(", seen ").append(count).append(")\n");
                userCount++;
            } else if ("problem_theme".equals(type) && themeCount < 8) {
                problemThemes.append("- ").append(label).append(" (").append(truthStatus).append(", seen ").append(count).append(")\n");
                themeCount++;
            } else if ("keyword".equals(type) && wordCount < 16) {
                if (wordCount > 0) {
                    recurrentWords.append(", ");
                }
                recurrentWords.append(label);
                wordCount++;
            }
        }

        StringBuilder output = new StringBuilder();
        if (userFacts.length() > 0) {
            output.append("Personal Data Net - user fluency signals:\n").append(userFacts).append("\n");
        }
        if (problemThemes.length() > 0) {
            output.append("Personal Data Net - recurring problem themes:\n").append(problemThemes).append("\n");
        }
        if (recurrentWords.length() > 0) {
            output.append("Personal Data Net - recent keywords:\n").append(recurrentWords).append("\n\n");
        }
        if (output.length() > 0) {
            output.append("Use these as tentative local context only. Do not treat them as facts if the current message contradicts them.\n\n");
        }
        return output.toString();
    }

    /**
     * Builds a human-readable view of the whole store. Events do not take part in the emptiness
     * test, so a store that holds only events still reports no entries.
     */
    String buildInspectableSummary() {
        JSONArray nodes = readArray(PREF_NODES);
        JSONArray packets = readArray(PREF_CONTEXT_PACKETS);
        JSONArray events = readArray(PREF_EVENTS);
        JSONArray episodes = readArray(PREF_EPISODE_LOG);
        JSONArray review = readArray(PREF_REVIEW_QUEUE);
        if (nodes.length() == 0 && packets.length() == 0 && episodes.length() == 0 && review.length() == 0) {
            return "No Personal Data Net entries yet.\n\nNormal mode will learn lightweight themes, keywords, and user/profession signals locally. Private mode writes nothing.";
        }

        StringBuilder out = new StringBuilder();
        // Shows the stored version, falling back to SCHEMA_VERSION when none is stored.
        out.append("Schema v").append(prefs.getInt(PREF_SCHEMA_VERSION, SCHEMA_VERSION)).append("\n");
        out.append("Nodes: ").append(nodes.length()).append("  Context packets: ").append(packets.length()).append("  Episodes: ").append(episodes.length()).append("  Review: ").append(review.length()).append("  Events: ").append(events.length()).append("\n\n");
        // These groups walk nodes from the end. Unlike buildContextForPrompt, they filter out only
        // expired nodes, so deleted or superseded nodes still appear here with their status in
        // brackets.
        appendSummaryGroup(out, nodes, "user_context", "User Fluency", 8);
        appendSummaryGroup(out, nodes, "problem_theme", "Problem Themes", 8);
        appendSummaryGroup(out, nodes, "keyword", "Keywords", 18);
        // Review items and packets are stored newest first, so these helpers walk from index 0.
        appendReviewQueueSummary(out, review, 6);
        appendRecentRouteSummary(out, packets, 5);
        out.append("\nPrivate mode stops new writes and ignores this context.");
        return out.toString();
    }

    /**
     * Nests each stored array whole under its own key. A JSONException at any put returns "{}"
     * rather than a partial export.
     */
    String exportJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("product", "Pocket Strategist");
            root.put("schema", "personal_data_net");
            root.put("schema_version", prefs.getInt(PREF_SCHEMA_VERSION, SCHEMA_VERSION));
            root.put("exported_at_ms", System.currentTimeMillis());
            root.put("storage", "local_app_private_shared_preferences");
            root.put("nodes", readArray(PREF_NODES));
            root.put("context_packets", readArray(PREF_CONTEXT_PACKETS));
            root.put("episode_log", readArray(PREF_EPISODE_LOG));
            root.put("review_queue", readArray(PREF_REVIEW_QUEUE));
            root.put("events", readArray(PREF_EVENTS));
            root.put("privacy_note", "Exported locally from this device. Raw transcripts are not saved by default and this export method does not upload data.");
        } catch (JSONException ignored) {
            return "{}";
        }
        return root.toString();
    }

    void clear() {
        // A single editor applies all removals and the version reset together; apply() commits to
        // disk asynchronously.
        prefs.edit()
            .remove(PREF_NODES)
            .remove(PREF_EVENTS)
            .remove(PREF_CONTEXT_PACKETS)
            .remove(PREF_EPISODE_LOG)
            .remove(PREF_REVIEW_QUEUE)
            .putInt(PREF_SCHEMA_VERSION, SCHEMA_VERSION)
            .apply();
    }

    /**
     * Builds node_id from the type and the label lowercased, with each run of non-alphanumeric
     * characters turned into "_". For example, ("keyword", "Food-Truck") becomes
     * "keyword:food_truck". Labels that differ only in case or punctuation therefore merge into
     * one node.
     */
    private void upsertNode(String type, String label, double confidence, String source, MemoryIntakePolicy policy, long createdAt) {
        String safeLabel = normalizeLabel(label);
        if (safeLabel.isEmpty()) {
            return;
        }
        String nodeId = type + ":" + safeLabel.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_");
        JSONArray current = readArray(PREF_NODES);
        JSONArray updated = new JSONArray();
        boolean found = false;
        // Built before the scan even though it is used only when no node with the same id exists.
        JSONObject newNode;
        try {
            newNode = new JSONObject()
                .put("node_id", nodeId)
                .put("type", type)
                .put("label", safeLabel)
                .put("confidence", confidence)
                .put("sensitivity", policy.sensitivity())
                .put("truth_status", nodeTruthStatus(type, source, policy))
                .put("source", source)
                .put("why_remembered", policy.reason())
                .put("expires_at_ms", policy.expiresAtMs())
                .put("user_confirmed", false)
                .put("raw_transcript_saved", false)
                .put("count", 1)
                .put("first_seen_ms", createdAt)
                .put("last_seen_ms", createdAt);
        } catch (JSONException ignored) {
            return;
        }

        for (int i = 0; i < current.length(); i++) {
            JSONObject node = current.optJSONObject(i);
            if (node == null) {
                continue;
            }
            // On a match, only count, last_seen_ms, confidence and expiry change; label,
            // truth_status, sensitivity and first_seen_ms keep their first values. The node stays
            // at its position, so trimming and the newest-first walks order nodes by first
            // insertion, not by last sighting.
            if (nodeId.equals(node.optString("node_id"))) {
                try {
                    node.put("count", node.optInt("count", 1) + 1);
                    node.put("last_seen_ms", createdAt);
                    // recordProblemTurn passes one fixed confidence per type, and node_id includes
                    // the type, so for those calls the max leaves the stored value unchanged.
                    node.put("confidence", Math.max(node.optDouble("confidence", confidence), confidence));
                    // isExpired treats 0 as never expiring, so a 0 on either side wins over max().
                    long storedExpiry = node.optLong("expires_at_ms", 0L);
                    // Example: stored 5000 and new 9000 gives 9000. A stored or new 0 gives 0,
                    // which means never expire.
                    node.put("expires_at_ms", storedExpiry == 0L || policy.expiresAtMs() == 0L ? 0L : Math.max(storedExpiry, policy.expiresAtMs()));
                } catch (JSONException ignored) {
                }
                found = true;
            }
            // Every non-null node is copied in order, whether matched or not; null entries are
            // dropped here.
            updated.put(node);
        }

        if (!found) {
            updated.put(newNode);
        }
        // The new node sits at the end, so trimming to the last 140 always keeps it and drops the
        // earliest-inserted nodes.
        prefs.edit().putString(PREF_NODES, trimArray(updated, MAX_NODES).toString()).apply();
    }

    /**
     * Records one turn in the episode log. When the policy does not store usable memory, the
     * preview, themes and keyword count are blanked, while the hash and every policy field are
     * still kept.
     */
    private void appendEpisode(String clean, ArrayList<String> themes, ArrayList<String> keywords, MemoryIntakePolicy policy, ContextPacket packet, String packetId, long createdAt) {
        JSONObject episode = new JSONObject();
        try {
            episode.put("episode_id", "ep_" + createdAt + "_" + Integer.toHexString((clean + "episode").hashCode()));
            episode.put("schema_version", SCHEMA_VERSION);
            episode.put("created_at_ms", createdAt);
            episode.put("op_type", "problem_turn");
            episode.put("packet_id", packetId);
            episode.put("problem_hash", Integer.toHexString(clean.hashCode()));
            episode.put("problem_preview", policy.storesUsableMemory() ? themeKeywordSummary(themes, keywords) : "not_saved_by_policy");
            episode.put("themes", policy.storesUsableMemory() ? toJsonArray(themes) : new JSONArray());
            episode.put("keyword_count", policy.storesUsableMemory() ? keywords.size() : 0);
            episode.put("memory_intake_action", policy.action());
            episode.put("memory_intake_reason", policy.reason());
            episode.put("truth_status", policy.truthStatus());
            episode.put("sensitivity", policy.sensitivity());
            episode.put("requires_review", policy.requiresReview());
            episode.put("raw_transcript_saved", policy.savesRawTranscript());
            episode.put("expires_at_ms", policy.expiresAtMs());
            if (packet != null) {
                episode.put("route", packet.route());
                episode.put("primary_missing_question", packet.primaryMissingQuestion());
            }
        } catch (JSONException ignored) {
            return;
        }
        appendBounded(PREF_EPISODE_LOG, episode, MAX_EPISODES);
    }

    /**
     * Queues a sensitive turn for the user to confirm or forget. Unlike the packet, it keeps the
     * full keyword list, not only the first eight in the preview.
     */
    private void appendReviewCandidate(String clean, ArrayList<String> themes, ArrayList<String> keywords, MemoryIntakePolicy policy, ContextPacket packet, long createdAt) {
        JSONObject item = new JSONObject();
        try {
            item.put("review_id", "rev_" + createdAt + "_" + Integer.toHexString((clean + "review").hashCode()));
            item.put("created_at_ms", createdAt);
            item.put("status", "needs_review");
            item.put("candidate_type", "sensitive_context_summary");
            item.put("suggested_action", "confirm_or_forget");
            item.put("problem_hash", Integer.toHexString(clean.hashCode()));
            item.put("problem_preview", themeKeywordSummary(themes, keywords));
            item.put("themes", toJsonArray(themes));
            item.put("keywords", toJsonArray(keywords));
            item.put("memory_intake_action", policy.action());
            item.put("memory_intake_reason", policy.reason());
            item.put("truth_status", policy.truthStatus());
            item.put("sensitivity", policy.sensitivity());
            item.put("raw_transcript_saved", policy.savesRawTranscript());
            item.put("expires_at_ms", policy.expiresAtMs());
            if (packet != null) {
                item.put("route", packet.route());
                item.put("primary_missing_question", packet.primaryMissingQuestion());
            }
        } catch (JSONException ignored) {
            return;
        }
        appendBounded(PREF_REVIEW_QUEUE, item, MAX_REVIEW_QUEUE);
    }

    // Stores newest first and keeps at most `limit` entries.
    private void appendBounded(String prefName, JSONObject entry, int limit) {
        JSONArray current = readArray(prefName);
        JSONArray updated = new JSONArray();
        updated.put(entry);
        for (int i = 0; i < current.length() && updated.length() < limit; i++) {
            JSONObject old = current.optJSONObject(i);
            if (old != null) {
                updated.put(old);
            }
        }
        prefs.edit().putString(prefName, updated.toString()).apply();
    }

    // Keeps the last `limit` entries.
    private JSONArray trimArray(JSONArray source, int limit) {
        // Returns the same array instance when it already fits; otherwise it returns a new array
        // of the tail.
        if (source.length() <= limit) {
            return source;
        }
        JSONArray trimmed = new JSONArray();
        for (int i = source.length() - limit; i < source.length(); i++) {
            Object value = source.opt(i);
            if (value != null) {
                trimmed.put(value);
            }
        }
        return trimmed;
    }

    /**
     * A missing key, a blank string or unparsable JSON all read as an empty array, so the next
     * write for that key replaces corrupt data instead of failing.
     */
    private JSONArray readArray(String prefName) {
        String raw = prefs.getString(prefName, "[]");
        try {
            return new JSONArray(raw == null || raw.trim().isEmpty() ? "[]" : raw);
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    /**
     * Example: "My boss won't pay the invoice" matches "boss" for work and "pay" for money, giving
     * [work, money]. A message that matches no list gets the single theme general_problem_solving,
     * so the result is never empty.
     */
    private ArrayList<String> detectThemes(String text) {
        // Matching is by whole word, as in ContextPacket, so "pay" does not match inside "repay".
        // Themes are listed in the order of the checks below.
        String lower = text.toLowerCase(Locale.US);
        ArrayList<String> themes = new ArrayList<>();
        addThemeIf(themes, lower, "work", "boss", "client", "coworker", "job", "work", "employee");
        addThemeIf(themes, lower, "money", "money", "pay", "paid", "price", "invoice", "cost", "budget", "profit");
        addThemeIf(themes, lower, "legal_risk", "illegal", "law", "lawyer", "lawsuit", "police", "court", "sue", "contract", "liability");
        addThemeIf(themes, lower, "relationship", "wife", "husband", "friend", "girlfriend", "boyfriend", "family", "text them", "argument", "mad at");
        addThemeIf(themes, lower, "creative", "artist", "paint", "brush", "design", "music", "write", "creative");
        addThemeIf(themes, lower, "food_cooking", "cook", "chef", "ingredient", "recipe", "kitchen", "seasoning");
        addThemeIf(themes, lower, "trade_field_work", "plumber", "wrench", "pipe", "electrician", "contractor", "meter", "field");
        addThemeIf(themes, lower, "business_founder", "business", "startup", "customer", "market", "sell", "marketing");
        addThemeIf(themes, lower, "tech_coding", "code", "app", "bug", "server", "api", "model", "android");
        addThemeIf(themes, lower, "overreaction_risk", "angry", "mad", "furious", "panic", "overwhelmed", "revenge");
        if (themes.isEmpty()) {
            themes.add("general_problem_solving");
        }
        return themes;
    }

    /**
     * Adds a theme at most once and stops at the first listed word found in the text.
     */
    private void addThemeIf(ArrayList<String> themes, String lower, String theme, String... words) {
        if (themes.contains(theme)) {
            return;
        }
        for (String word : words) {
            if (containsAny(lower, word)) {
                themes.add(theme);
                return;
            }
        }
    }

    private ArrayList<String> extractKeywords(String text) {
        // Every character other than a-z, 0-9 and space becomes a space, so "won't" splits into
        // "won" and "t", and non-ASCII letters split words.
        String lower = text.toLowerCase(Locale.US).replaceAll("[^a-z0-9 ]", " ");
        // Example: "My boss won't pay the invoice" yields [boss, invoice], since every shorter
        // word is dropped. Keywords keep first-appearance order, repeats are skipped, and
        // collection stops at 14.
        String[] parts = lower.split("\\s+");
        HashSet<String> seen = new HashSet<>();
        ArrayList<String> keywords = new ArrayList<>();
        for (String part : parts) {
            String word = part.trim();
            if (word.length() < 4 || isStopword(word) || seen.contains(word)) {
                continue;
            }
            seen.add(word);
            keywords.add(word);
            if (keywords.size() >= 14) {
                break;
            }
        }
        return keywords;
    }

    /**
     * Only entries of four or more letters can matter here, since extractKeywords drops shorter
     * words before this check.
     */
    private boolean isStopword(String word) {
        return "that".equals(word) || "this".equals(word) || "with".equals(word) || "have".equals(word)
            || "what".equals(word) || "when".equals(word) || "where".equals(word) || "need".equals(word)
            || "want".equals(word) || "about".equals(word) || "because".equals(word) || "should".equals(word)
            || "could".equals(word) || "would".equals(word) || "there".equals(word) || "their".equals(word)
            || "from".equals(word) || "your".equals(word);
    }

    private ArrayList<String> extractUserSignals(String text) {
        String lower = text.toLowerCase(Locale.US);
        ArrayList<String> signals = new ArrayList<>();
        String[] markers = {"i am a ", "i'm a ", "im a ", "as a ", "my job is ", "i work as ", "i work in ", "i run ", "my business is "};
        // Only the first matching self-description is captured, up to the next comma or period.
        for (String marker : markers) {
            int index = lower.indexOf(marker);
            if (index < 0) {
                continue;
            }
            int start = index + marker.length();
            int end = lower.length();
            int comma = lower.indexOf(',', start);
            int period = lower.indexOf('.', start);
            // Requiring the comma or period to lie beyond start ignores one placed right at the
            // start of the fragment.
            if (comma > start) {
                end = Math.min(end, comma);
            }
            if (period > start) {
                end = Math.min(end, period);
            }
            // Positions found in the lowercased copy are applied to the original text to keep its
            // casing; Math.min keeps both ends within its length.
            String fragment = text.substring(Math.min(start, text.length()), Math.min(end, text.length())).trim();
            if (!fragment.isEmpty()) {
                signals.add(compact(fragment, 80));
            }
            break;
        }

        String[] roleWords = {"artist", "cook", "chef", "plumber", "electrician", "contractor", "developer", "coder", "founder", "student", "teacher", "parent", "sales", "marketing"};
        for (String word : roleWords) {
            if (containsAny(lower, word)) {
                String signal = "mentions " + word;
                if (!signals.contains(signal)) {
                    signals.add(signal);
                }
            }
        }
        return signals;
    }

    /**
     * "text" is always listed. The two prefixes are checked on the compacted message and each adds
     * one more modality.
     */
    private JSONArray detectInputModalities(String text) {
        JSONArray modalities = new JSONArray();
        modalities.put("text");
        String lower = text.toLowerCase(Locale.US);
        if (lower.startsWith("problem spoken:")) {
            modalities.put("voice_transcript");
        }
        if (lower.startsWith("analyze image:")) {
            modalities.put("image_reference");
        }
        return modalities;
    }

    /**
     * Example: themes [work, money] and keywords [boss, invoice] give "themes=work,money
     * keywords=boss,invoice", and at most eight keywords are listed. detectThemes never returns an
     * empty list, so recordProblemTurn never gets the fallback text.
     */
    private String themeKeywordSummary(ArrayList<String> themes, ArrayList<String> keywords) {
        StringBuilder out = new StringBuilder();
        if (!themes.isEmpty()) {
            out.append("themes=");
            for (int i = 0; i < themes.size(); i++) {
                if (i > 0) {
                    out.append(",");
                }
                out.append(themes.get(i));
            }
        }
        if (!keywords.isEmpty()) {
            if (out.length() > 0) {
                out.append(" ");
            }
            out.append("keywords=");
            int limit = Math.min(keywords.size(), 8);
            for (int i = 0; i < limit; i++) {
                if (i > 0) {
                    out.append(",");
                }
                out.append(keywords.get(i));
            }
        }
        if (out.length() == 0) {
            return "local context captured";
        }
        return out.toString();
    }

    /**
     * Returns five boolean flags. The word lists overlap the theme lists but are not identical;
     * for example, legal adds "fraud" and financial adds "debt".
     */
    private JSONObject detectRiskFlags(String text) {
        String lower = text.toLowerCase(Locale.US);
        JSONObject flags = new JSONObject();
        try {
            flags.put("legal", containsAny(lower, "illegal", "law", "lawyer", "lawsuit", "police", "court", "sue", "contract", "fraud", "fraudulent"));
            flags.put("safety", containsAny(lower, "hurt", "weapon", "kill", "fight", "danger", "unsafe"));
            flags.put("financial", containsAny(lower, "money", "pay", "invoice", "budget", "debt", "profit", "price"));
            flags.put("relationship", containsAny(lower, "wife", "husband", "friend", "girlfriend", "boyfriend", "family", "argument", "text them"));
            flags.put("overreaction", containsAny(lower, "angry", "mad", "furious", "panic", "revenge", "overwhelmed"));
        } catch (JSONException ignored) {
            return new JSONObject();
        }
        return flags;
    }

    /**
     * Delegating to ContextPacket.containsAny gives theme, risk and role matching a single
     * whole-word rule.
     */
    private boolean containsAny(String lower, String... words) {
        return ContextPacket.containsAny(lower, words);
    }

    private JSONArray toJsonArray(ArrayList<String> values) {
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        return array;
    }

    /**
     * Walks nodes from the end and lists up to limit nodes of one type in the format "- label
     * [status] (seen n)". Nothing is written, not even the title, when no node qualifies.
     */
    private void appendSummaryGroup(StringBuilder out, JSONArray nodes, String type, String title, int limit) {
        StringBuilder group = new StringBuilder();
        int count = 0;
        long now = System.currentTimeMillis();
        for (int i = nodes.length() - 1; i >= 0 && count < limit; i--) {
            JSONObject node = nodes.optJSONObject(i);
            if (node == null || !type.equals(node.optString("type")) || isExpired(node, now)) {
                continue;
            }
            group.append("- ").append(node.optString("label")).append(" [").append(node.optString("truth_status", "inference")).append("] (seen ").append(node.optInt("count", 1)).append(")\n");
            count++;
        }
        if (group.length() > 0) {
            out.append(title).append(":\n").append(group).append("\n");
        }
    }

    private void appendReviewQueueSummary(StringBuilder out, JSONArray review, int limit) {
        if (review.length() == 0) {
            return;
        }
        StringBuilder group = new StringBuilder();
        int count = 0;
        for (int i = 0; i < review.length() && count < limit; i++) {
            JSONObject item = review.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Missing fields fall back to "medium", "review candidate" and "review", and compact
            // cuts the preview to 92 characters plus "...".
            group.append("- ").append(item.optString("sensitivity", "medium")).append(": ").append(compact(item.optString("problem_preview", "review candidate"), 92)).append(" | ").append(item.optString("suggested_action", "review")).append("\n");
            count++;
        }
        if (group.length() > 0) {
            out.append("Needs Review:\n").append(group).append("\n");
        }
    }

    private void appendRecentRouteSummary(StringBuilder out, JSONArray packets, int limit) {
        if (packets.length() == 0) {
            return;
        }
        StringBuilder group = new StringBuilder();
        int count = 0;
        for (int i = 0; i < packets.length() && count < limit; i++) {
            JSONObject packet = packets.optJSONObject(i);
            if (packet == null) {
                continue;
            }
            // Packets recorded without a ContextPacket have no route or question, so they show as
            // "unrouted" with no "ask:" part.
            String route = packet.optString("route", "unrouted");
            String preview = packet.optString("problem_preview", "context captured");
            String question = packet.optString("primary_missing_question", "");
            group.append("- ").append(route).append(": ").append(compact(preview, 88));
            if (!question.isEmpty()) {
                group.append(" | ask: ").append(compact(question, 92));
            }
            group.append("\n");
            count++;
        }
        if (group.length() > 0) {
            out.append("Recent Route Decisions:\n").append(group).append("\n");
        }
    }

    /**
     * Compacts to 90 characters before collapsing whitespace runs, so a long label can end in
     * "...".
     */
    private String normalizeLabel(String label) {
        String clean = compact(label, 90);
        return clean.replaceAll("\\s+", " ").trim();
    }

    /**
     * An expiry of 0 or below never expires, and a node whose expiry equals now still counts as
     * live.
     */
    private boolean isExpired(JSONObject node, long now) {
        long expires = node.optLong("expires_at_ms", 0L);
        return expires > 0L && expires < now;
    }

    /**
     * Self-descriptions captured automatically are always marked fact_unconfirmed, whatever the
     * policy says; every other node inherits the policy's truth status.
     */
    private String nodeTruthStatus(String type, String source, MemoryIntakePolicy policy) {
        if ("user_context".equals(type) && "automatic_user_signal".equals(source)) {
            return "fact_unconfirmed";
        }
        return policy.truthStatus();
    }

    /**
     * Null becomes "". After cutting, the trim happens before "..." is added, so a result can be
     * up to limit plus 3 characters long; for example, a 400-character input with limit 320 gives
     * at most 323 characters.
     */
    private String compact(String text, int limit) {
        if (text == null) {
            return "";
        }
        String clean = text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').trim();
        if (clean.length() > limit) {
            clean = clean.substring(0, limit).trim() + "...";
        }
        return clean;
    }
}
