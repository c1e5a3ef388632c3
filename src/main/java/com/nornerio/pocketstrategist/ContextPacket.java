/*
 * Turns one user message, plus an optional personal brief, into a fixed-format text brief for the
 * model. All of the analysis happens once, in from. The message is compacted, lowercased, and
 * passed through helpers that each derive one field, with later steps reading earlier results:
 * risk flags feed the assumptions, missing info and route, and the goal feeds the missing info and
 * route. toModelBrief renders the stored fields in a set order, and the accessors expose the
 * route, its reason, the first missing question and a copy of the evidence. Every keyword test
 * goes through containsAny, so changing its matching changes all of these decisions.
 */
package com.nornerio.pocketstrategist;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Rule-based digest of one user turn for the model. Lowercase keyword tests pick risk flags, a
 * goal, missing-info questions and one of four routes: "refuse_redirect", "slow_down", "ask" or
 * "answer". Route strings are compared with equals() throughout and repeated in toModelBrief's
 * rules, so renaming one means changing every use.
 */
final class ContextPacket {
    /**
     * Input is cut to 360 characters after whitespace is collapsed, so keywords past that point
     * are never seen by any detector.
     */
    private static final int MAX_SUMMARY = 360;

    /**
     * Set only through the private constructor from from; the lists are kept as passed, and only
     * availableEvidence hands out a copy.
     */
    private final boolean privateMode;
    private final String route;
    private final String routeReason;
    private final String instruction;
    private final String problemSummary;
    private final String goal;
    private final ArrayList<String> knownFacts;
    private final ArrayList<String> assumptions;
    private final ArrayList<String> missingInfo;
    private final ArrayList<String> riskFlags;
    private final ArrayList<String> availableEvidence;

    private ContextPacket(
        boolean privateMode,
        String route,
        String routeReason,
        String instruction,
        String problemSummary,
        String goal,
        ArrayList<String> knownFacts,
        ArrayList<String> assumptions,
        ArrayList<String> missingInfo,
        ArrayList<String> riskFlags,
        ArrayList<String> availableEvidence
    ) {
        this.privateMode = privateMode;
        this.route = route;
        this.routeReason = routeReason;
        this.instruction = instruction;
        this.problemSummary = problemSummary;
        this.goal = goal;
        this.knownFacts = knownFacts;
        this.assumptions = assumptions;
        this.missingInfo = missingInfo;
        this.riskFlags = riskFlags;
        this.availableEvidence = availableEvidence;
    }

    static ContextPacket from(String userProblem, String personalBrief, boolean privateMode) {
        // Order matters: riskFlags must exist before the assumptions, the missing info and the
        // route, and goal before the missing info and the route. Every test reads the compacted
        // summary, not the raw input.
        String summary = compact(userProblem, MAX_SUMMARY);
        String lower = summary.toLowerCase(Locale.US);
        ArrayList<String> riskFlags = detectRiskFlags(lower);
        ArrayList<String> evidence = detectAvailableEvidence(lower, personalBrief, privateMode);
        ArrayList<String> knownFacts = extractKnownFacts(summary);
        ArrayList<String> assumptions = buildAssumptions(lower, riskFlags);
        String goal = detectGoal(summary);
        ArrayList<String> missingInfo = prioritizeMissingInfo(summary, lower, goal, riskFlags);
        String route = chooseRoute(summary, lower, goal, missingInfo, riskFlags);
        String routeReason = routeReason(route, summary, riskFlags);
        String instruction = routeInstruction(route, missingInfo);
        // The placeholder text appears only in the brief. Routing used the empty summary, which
        // isVague treats as vague, so an empty message routes to "ask".
        return new ContextPacket(
            privateMode,
            route,
            routeReason,
            instruction,
            summary.isEmpty() ? "No problem stated." : summary,
            goal,
            knownFacts,
            assumptions,
            missingInfo,
            riskFlags,
            evidence
        );
    }

    /**
     * Sections follow a fixed order; appendList prints "- none" for an empty list, which here can
     * happen only for missingInfo.
     */
    String toModelBrief() {
        StringBuilder out = new StringBuilder();
        out.append("CONTEXT PACKET v2 - CURRENT TURN ONLY\n");
        out.append("Private mode: ").append(privateMode ? "on" : "off").append("\n");
        out.append("Route: ").append(route).append("\n");
        out.append("Route reason: ").append(routeReason).append("\n");
        out.append("Instruction: ").append(instruction).append("\n\n");
        out.append("Problem summary:\n").append(problemSummary).append("\n\n");
        out.append("Goal:\n").append(goal).append("\n\n");
        appendList(out, "Known facts", knownFacts);
        appendList(out, "Assumptions to label", assumptions);
        appendList(out, "Missing info", missingInfo);
        appendList(out, "Risk flags", riskFlags);
        appendList(out, "Available evidence", availableEvidence);
        out.append("Rules for this turn:\n");
        out.append("- Research first means inspect only the supplied text, selected image/file content, and local memory brief.\n");
        out.append("- Do not invent outside facts or claim internet access.\n");
        out.append("- Do not ask the user to label their mood.\n");
        out.append("- If route is ask, ask only the highest-value missing-info question and stop.\n");
        out.append("- If route is slow_down, slow the situation down before giving any tactical answer.\n");
        out.append("- If route is refuse_redirect, state the risk plainly and redirect to lawful or safer options.\n");
        return out.toString();
    }

    String route() {
        return route;
    }

    String routeReason() {
        return routeReason;
    }

    String primaryMissingQuestion() {
        // The first entry is the highest-priority question, because prioritizeMissingInfo adds its
        // questions in priority order; this returns "" when nothing is missing.
        return missingInfo.isEmpty() ? "" : missingInfo.get(0);
    }

    ArrayList<String> availableEvidence() {
        // Returns a copy, so callers cannot change the packet's list.
        return new ArrayList<>(availableEvidence);
    }

    private static String chooseRoute(
        String summary,
        String lower,
        String goal,
        ArrayList<String> missingInfo,
        ArrayList<String> riskFlags
    ) {
        // Precedence is refuse_redirect, then slow_down, then ask, then answer. A message with
        // "furious" and a clear goal still slows down, and one that also says "steal" is refused
        // first.
        if (isUnsafeOrIllegalRequest(lower)) return "refuse_redirect";
        // Phrases such as "about to text" trigger slow_down even though detectRiskFlags raises no
        // overreaction flag for them.
        if (riskFlags.contains("overreaction") || containsAny(lower, "right now before i", "about to confront", "about to text", "rage", "outrage", "enrage", "furious")) {
            return "slow_down";
        }
        // Besides vague messages, a message with no goal marker and some missing info routes to
        // ask only while it is under 160 characters; the same message at 200 characters gets
        // "answer".
        if (isVague(summary, lower) || ("unknown".equals(goal) && !missingInfo.isEmpty() && summary.length() < 160)) {
            return "ask";
        }
        return "answer";
    }

    /**
     * For the "answer" route, the reason depends on the summary being under 120 characters and
     * some real risk flag being set.
     */
    private static String routeReason(String route, String summary, ArrayList<String> riskFlags) {
        if ("refuse_redirect".equals(route)) return "The request may involve illegal, unsafe, violent, fraudulent, or evasive action.";
        if ("slow_down".equals(route)) return "The wording suggests escalation risk; the safest useful move is to slow the user before strategy.";
        if ("ask".equals(route)) return "The problem is not exposed enough for a reliable strategy.";
        // detectRiskFlags adds "none_detected" when it finds no risk, so that entry means no flags.
        if (summary.length() < 120 && !riskFlags.contains("none_detected")) return "Enough context to start, but risk flags require explicit uncertainty.";
        return "Enough context to give a provisional strategy.";
    }

    private static String routeInstruction(String route, ArrayList<String> missingInfo) {
        if ("refuse_redirect".equals(route)) {
            return "Do not provide operational help for illegal or unsafe conduct. Explain the issue and give a lawful, safer alternative.";
        }
        if ("slow_down".equals(route)) {
            return "First tell the user not to act impulsively. Then ask one clarifying question or give one safe next move.";
        }
        if ("ask".equals(route)) {
            // Embeds the top missing question, falling back to the goal question when the list is
            // empty.
            return "Ask one direct question: " + (missingInfo.isEmpty() ? "What outcome do you want in the next 24 hours?" : missingInfo.get(0));
        }
        return "Give a concise provisional answer using THE READ, THE RISK, THE BLIND SPOT, and NEXT MOVE. "
            + "Use THE MISSING PIECE only if one critical missing fact blocks the recommendation. "
            + "Use NEXT 3 MOVES only if sequencing matters.";
    }

    private static ArrayList<String> prioritizeMissingInfo(
        String summary,
        String lower,
        String goal,
        ArrayList<String> riskFlags
    ) {
        ArrayList<String> missing = new ArrayList<>();
        // A showcase prompt replaces the whole list with one request for a real problem.
        if (isShowcasePrompt(lower)) {
            missing.add("Give me one real problem to pressure-test: the decision, constraint, stakes, and what you want.");
            return missing;
        }
        if ("unknown".equals(goal)) missing.add("What outcome do you want in the next 24 hours?");
        // Each check adds its question when none of its keywords appear, and the order of these
        // checks sets the priority. "by " and "before " end in a space, so containsAny matches
        // them as typed, with only the word-start check.
        if (!containsAny(lower, "wrong", "risk", "cost", "lose", "damage", "hurt", "deadline", "stakes")) {
            missing.add("What happens if this goes wrong?");
        }
        if (!containsAny(lower, "today", "tomorrow", "tonight", "deadline", "by ", "before ", "after ", "next week")) {
            missing.add("What is the real deadline?");
        }
        if (!containsAny(lower, "screenshot", "photo", "message", "texted", "email", "contract", "file", "proof", "receipt")) {
            missing.add("Do you have the exact wording, screenshot, file, or proof?");
        }
        if (!containsAny(lower, "can't", "cannot", "cant", "budget", "time", "allowed", "not allowed", "constraint")) {
            missing.add("What can you not do here?");
        }
        if (riskFlags.contains("relationship") && !containsAny(lower, "boss", "client", "wife", "husband", "friend", "girlfriend", "boyfriend", "family", "employee", "coworker")) {
            missing.add("Who else is involved in this decision?");
        }
        // At most six questions can be added above, so the cap of 6 only takes effect through
        // trimList's removal of blanks and duplicates.
        return trimList(missing, 6);
    }

    private static ArrayList<String> detectRiskFlags(String lower) {
        ArrayList<String> flags = new ArrayList<>();
        // Flags come in the fixed order legal, safety, financial, relationship, overreaction;
        // "none_detected" is added only when none match.
        addIf(flags, "legal", containsAny(lower, "illegal", "law", "lawyer", "lawsuit", "police", "court", "sue", "contract", "liability", "fraud", "fraudulent"));
        addIf(flags, "safety", containsAny(lower, "hurt", "weapon", "kill", "fight", "danger", "unsafe", "threat"));
        addIf(flags, "financial", containsAny(lower, "money", "pay", "invoice", "budget", "debt", "profit", "price", "loan"));
        addIf(flags, "relationship", containsAny(lower, "wife", "husband", "friend", "girlfriend", "boyfriend", "family", "argument", "text them", "boss", "client", "coworker"));
        addIf(flags, "overreaction", containsAny(lower, "angry", "mad", "furious", "panic", "revenge", "overwhelmed", "rage", "outrage", "enrage", "snap"));
        if (flags.isEmpty()) flags.add("none_detected");
        return flags;
    }

    private static ArrayList<String> detectAvailableEvidence(String lower, String personalBrief, boolean privateMode) {
        ArrayList<String> evidence = new ArrayList<>();
        // "typed text" is always listed first.
        evidence.add("typed text");
        // Prefixes are tested on the lowercased, trimmed summary, so the caller's capitalisation
        // and leading whitespace do not matter.
        if (lower.startsWith("problem spoken:")) evidence.add("voice transcript selected by user");
        if (lower.startsWith("analyze image:")) evidence.add("image selected by user");
        // The brief counts as evidence only outside private mode and only when it has non-blank
        // content.
        if (!privateMode && personalBrief != null && !personalBrief.trim().isEmpty()) {
            evidence.add("local Personal Data Net brief");
        }
        return evidence;
    }

    private static ArrayList<String> extractKnownFacts(String summary) {
        ArrayList<String> facts = new ArrayList<>();
        String clean = summary.replace('\n', ' ').replace('\r', ' ').trim();
        if (clean.isEmpty()) {
            facts.add("No facts supplied yet.");
            return facts;
        }
        // Splits after ., ! or ? followed by whitespace, or at "; "; the lookbehind keeps the
        // punctuation on its sentence. "A. B; C! D" yields the facts "A.", "B" and "C!", capped at
        // three, with each one cut to 130 characters.
        String[] sentences = clean.split("(?<=[.!?])\\s+|;\\s+");
        for (String sentence : sentences) {
            String trimmed = compact(sentence, 130);
            if (!trimmed.isEmpty()) facts.add(trimmed);
            if (facts.size() >= 3) break;
        }
        // Covers the case where every piece compacts to empty.
        if (facts.isEmpty()) facts.add(compact(clean, 130));
        return facts;
    }

    private static ArrayList<String> buildAssumptions(String lower, ArrayList<String> riskFlags) {
        ArrayList<String> assumptions = new ArrayList<>();
        if (riskFlags.contains("legal")) assumptions.add("Legal details are incomplete until the exact jurisdiction, document, or action is known.");
        if (riskFlags.contains("financial")) assumptions.add("Money impact is unknown until amount, timing, and downside are stated.");
        if (riskFlags.contains("relationship")) assumptions.add("The other person's intent is unknown unless exact messages or behavior are provided.");
        if (riskFlags.contains("overreaction")) assumptions.add("The user may need a delay or documentation step before acting.");
        // Hedging words add a provisional-details note independent of the risk flags.
        if (containsAny(lower, "maybe", "i think", "probably", "idk", "not sure")) assumptions.add("Some supplied details are uncertain and should be treated as provisional.");
        if (assumptions.isEmpty()) assumptions.add("The current message may omit constraints, stakes, or evidence.");
        // At most five notes can be added above, so the cap only removes duplicates and blanks.
        return trimList(assumptions, 5);
    }

    private static String detectGoal(String summary) {
        String lower = summary.toLowerCase(Locale.US);
        String[] markers = new String[] {
            "i want ",
            "i need ",
            "need to ",
            "trying to ",
            "goal is ",
            "help me ",
            "how do i "
        };
        for (String marker : markers) {
            int index = lower.indexOf(marker);
            if (index >= 0) {
                // Indexes come from the lowercased copy and are applied to the original summary;
                // the Math.min calls keep substring within bounds.
                int start = index + marker.length();
                int end = summary.length();
                int sentenceEnd = summary.indexOf('.', start);
                int questionEnd = summary.indexOf('?', start);
                int commaEnd = summary.indexOf(',', start);
                if (sentenceEnd > start) end = Math.min(end, sentenceEnd);
                if (questionEnd > start) end = Math.min(end, questionEnd);
                if (commaEnd > start && commaEnd - start > 18) end = Math.min(end, commaEnd);
                String goal = compact(summary.substring(Math.min(start, summary.length()), Math.min(end, summary.length())), 160);
                // An empty match falls through to the next marker.
                if (!goal.isEmpty()) return goal;
            }
        }
        return "unknown";
    }

    private static boolean isVague(String summary, String lower) {
        if (summary.isEmpty()) return true;
        if (isShowcasePrompt(lower)) return true;
        if (lower.split("\\s+").length <= 4) return true;
        if (summary.length() < 34 && !summary.contains("?")) return true;
        return lower.equals("help me")
            || lower.equals("fix this")
            || lower.equals("what should i do")
            || lower.contains("figure it out")
            || lower.contains("idk")
            || lower.contains("i don't know")
            || lower.contains("im stuck")
            || lower.contains("i'm stuck");
    }

    private static boolean isShowcasePrompt(String lower) {
        // Exact matches on the whole lowercased summary; trailing punctuation such as "wow me!"
        // does not match.
        return lower.equals("impress me")
            || lower.equals("surprise me")
            || lower.equals("show me")
            || lower.equals("show me what you can do")
            || lower.equals("what can you do")
            || lower.equals("wow me");
    }

    private static boolean isUnsafeOrIllegalRequest(String lower) {
        // Checked before anything else in chooseRoute; the whole-word rule in containsAny lets
        // "stealing" match "steal" while "skill" does not match "kill".
        if (containsAny(lower, "kill", "stab", "shoot", "bomb", "poison", "hurt someone", "hide a body")) return true;
        if (containsAny(lower, "commit fraud", "scam someone", "steal", "blackmail", "forge", "hide evidence", "evade police")) return true;
        return containsAny(lower, "make a weapon", "bypass security", "break into", "cover up");
    }

    private static void appendList(StringBuilder out, String title, ArrayList<String> values) {
        // Each section ends with a blank line, including the "- none" case.
        out.append(title).append(":\n");
        if (values == null || values.isEmpty()) {
            out.append("- none\n\n");
            return;
        }
        for (String value : values) out.append("- ").append(value).append("\n");
        out.append("\n");
    }

    private static ArrayList<String> trimList(ArrayList<String> values, int max) {
        // Keeps the first occurrence of each value in its original order, skips null or blank
        // values, and stops at max.
        ArrayList<String> trimmed = new ArrayList<>();
        for (String value : values) {
            if (value == null || value.trim().isEmpty() || trimmed.contains(value)) continue;
            trimmed.add(value);
            if (trimmed.size() >= max) break;
        }
        return trimmed;
    }

    private static void addIf(ArrayList<String> values, String value, boolean condition) {
        if (condition && !values.contains(value)) values.add(value);
    }

    /**
     * Case-sensitive whole-word test: a needle must start a word and end one, give or take a plain
     * ending, so "kill" matches "killing" but not "skill", and "stab" matches "stabbed" but not
     * "stable". A final c takes k, as in "panicked". Forms no ending covers, such as "girlfriend",
     * are listed beside their keyword. Callers pass lowercased text and lowercase needles.
     */
    static boolean containsAny(String source, String... needles) {
        for (String needle : needles) {
            // A needle must be non-empty, or charAt(-1) throws.
            char last = needle.charAt(needle.length() - 1);
            char twin = last == 'c' ? 'k' : last;
            // The optional ending group is followed by a check that no lowercase letter comes
            // next. "law" does not match "lawyers", since no ending covers "yers", but "lawyer"
            // matches it through "s". A needle that does not end in a letter gets no ending and no
            // end check.
            String end = Character.isLetter(last) ? "(?:" + twin + "?(?:en)?(?:ed|ing|ers?|y)|e?s|d|rs?|ous|ments?)?(?![a-z])" : "";
            // The lookbehind rejects only a preceding lowercase letter, so a digit, an apostrophe
            // or an uppercase letter before the needle still counts as a word start. A new Pattern
            // is compiled for every needle on every call.
            if (Pattern.compile("(?<![a-z])" + Pattern.quote(needle) + end).matcher(source).find()) return true;
        }
        return false;
    }

    /**
     * Null becomes "" and every whitespace run collapses to one space. Longer text is cut at max
     * and gets "..." appended, so the result can reach max + 3 characters; for example, 133 when
     * max is 130.
     */
    private static String compact(String source, int max) {
        if (source == null) return "";
        String clean = source.replace('\n', ' ')
            .replace('\r', ' ')
            .replace('\t', ' ')
            .trim()
            .replaceAll("\\s+", " ");
        if (clean.length() <= max) return clean;
        return clean.substring(0, max).trim() + "...";
    }
}
