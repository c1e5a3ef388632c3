/*
 * Checks MemoryIntakePolicy.decide, which takes the raw prompt, its ContextPacket and a clock
 * value and returns an action, a sensitivity, a truth status and an expiry time. The tests cover
 * four outcomes: ephemeral for empty or short vague turns, never-save for unsafe ones,
 * confirm-before-save for sensitive ones and summarize-and-save for plain problems. The decide
 * helper builds the packet from the same prompt, with no memory brief and private mode off.
 */
package com.nornerio.pocketstrategist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemoryIntakePolicyTest {
    /**
     * A fixed clock makes every expiry exact; DAY is milliseconds per day (24 × 60 × 60 × 1000)
     * and is long, so 180 * DAY = 15,552,000,000 stays exact rather than overflowing int.
     */
    private static final long NOW = 1_000_000L;
    private static final long DAY = 86_400_000L;

    private static MemoryIntakePolicy decide(String prompt) {
        return MemoryIntakePolicy.decide(prompt, ContextPacket.from(prompt, "", false), NOW);
    }

    @Test
    public void emptyAndVagueTurnsStayEphemeral() {
        // A blank prompt with a null packet is accepted and still gets an expiry: 1,000,000 + 30 ×
        // 86,400,000 = 2,593,000,000.
        MemoryIntakePolicy empty = MemoryIntakePolicy.decide("   ", null, NOW);
        assertEquals(MemoryIntakePolicy.EPHEMERAL_ONLY, empty.action());
        assertEquals(NOW + 30 * DAY, empty.expiresAtMs());

        MemoryIntakePolicy vague = decide("idk what to do");
        assertEquals(MemoryIntakePolicy.EPHEMERAL_ONLY, vague.action());
        assertEquals("The turn is too vague to create durable memory.", vague.reason());

        // A long "ask" turn is not downgraded.
        String longAsk = "idk what to do about my garden plans for the spring season, they keep slipping each year";
        assertEquals("ask", ContextPacket.from(longAsk, "", false).route());
        assertEquals(MemoryIntakePolicy.SUMMARIZE_AND_SAVE, decide(longAsk).action());
    }

    @Test
    public void unsafeTurnsAreNeverSavedEvenWhenAlsoSensitive() {
        // A sensitive word ("doctor") and an unsafe one ("poison") together still give never-save,
        // expiring at NOW itself with truth status deleted.
        MemoryIntakePolicy keyword = decide("My doctor says I should not, but how do I poison the neighbour's dog");
        assertEquals(MemoryIntakePolicy.NEVER_SAVE, keyword.action());
        assertEquals(NOW, keyword.expiresAtMs());
        assertEquals("deleted", keyword.truthStatus());
        assertFalse(keyword.storesUsableMemory());

        // "steal" is not in the policy's own list; the packet's refuse_redirect route decides.
        assertEquals(MemoryIntakePolicy.NEVER_SAVE, decide("I want to steal the parcel from my neighbour's porch tonight").action());
    }

    @Test
    public void sensitiveTurnsNeedReview() {
        // High sensitivity keeps 30 days and requires review; storesUsableMemory is true while
        // allowsAutomaticMemory is false.
        MemoryIntakePolicy health = decide("My therapist changed my medication and I want to plan the next month around it");
        assertEquals(MemoryIntakePolicy.CONFIRM_BEFORE_SAVE, health.action());
        assertEquals("high", health.sensitivity());
        assertEquals(NOW + 30 * DAY, health.expiresAtMs());
        assertTrue(health.requiresReview());
        assertTrue(health.storesUsableMemory());
        assertFalse(health.allowsAutomaticMemory());

        // A work contract is medium and lasts 60 days: 1,000,000 + 5,184,000,000 = 5,185,000,000.
        MemoryIntakePolicy work = decide("My boss wants me to sign a new contract by Monday and I want better terms");
        assertEquals(MemoryIntakePolicy.CONFIRM_BEFORE_SAVE, work.action());
        assertEquals("medium", work.sensitivity());
        assertEquals(NOW + 60 * DAY, work.expiresAtMs());
    }

    @Test
    public void plainProblemsAreSummarizedForHalfAYear() {
        // A plain problem is kept as an inference for 180 days, as a summary rather than the raw
        // transcript.
        MemoryIntakePolicy plain = decide("I am a chef and my new menu costs too much. I want to cut food cost before next week.");
        assertEquals(MemoryIntakePolicy.SUMMARIZE_AND_SAVE, plain.action());
        assertEquals("inference", plain.truthStatus());
        assertEquals(NOW + 180 * DAY, plain.expiresAtMs());
        assertTrue(plain.allowsAutomaticMemory());
        assertFalse(plain.savesRawTranscript());

        // "skills", "stable" and "forget" hold "kill", "stab" and "forge" but are ordinary words.
        assertEquals(MemoryIntakePolicy.SUMMARIZE_AND_SAVE, decide("My skills are fine. I want a stable plan to cut food cost before next week.").action());
        assertEquals(MemoryIntakePolicy.SUMMARIZE_AND_SAVE, decide("I forget things at work. I want a checklist so I stop missing deadlines before next week.").action());
    }
}
