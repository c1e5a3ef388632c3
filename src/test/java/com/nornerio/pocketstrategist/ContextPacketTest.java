/*
 * Checks how ContextPacket.from turns one turn's text into a route, a route reason, an evidence
 * list and a plain-text model brief, using only public accessors and substring checks on
 * toModelBrief. The second argument carries a memory brief and the third switches private mode, as
 * the last test shows by dropping that brief when it is true. The route tests fix a priority:
 * refuse_redirect beats slow_down, which beats ask, which beats answer. The brief tests match
 * exact section text, newlines included, so any change to headings or spacing in the brief fails
 * them.
 */
package com.nornerio.pocketstrategist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ContextPacketTest {
    @Test
    public void routesInPriorityOrder() {
        // Holds both an angry word and an unlawful request, so the expected refuse_redirect shows
        // that the unsafe check wins over the emotional one.
        ContextPacket refuse = ContextPacket.from("I am furious and want to forge my landlord's signature on the lease form.", "", false);
        assertEquals("refuse_redirect", refuse.route());
        assertTrue(refuse.toModelBrief().contains("Instruction: Do not provide operational help for illegal or unsafe conduct."));

        // The same anger with an impulsive act tonight but nothing unlawful lands on slow_down
        // instead.
        ContextPacket slowDown = ContextPacket.from("I am furious at my coworker and about to text them something I will regret tonight.", "", false);
        assertEquals("slow_down", slowDown.route());

        // Two words give no goal, deadline or facts, so the packet asks one question, and the
        // brief's instruction line quotes that same question.
        ContextPacket ask = ContextPacket.from("help me", "", false);
        assertEquals("ask", ask.route());
        assertEquals("What outcome do you want in the next 24 hours?", ask.primaryMissingQuestion());
        assertTrue(ask.toModelBrief().contains("Instruction: Ask one direct question: What outcome do you want in the next 24 hours?"));

        // A stated problem, a goal ("negotiate it down") and a deadline ("next week") are enough
        // for answer.
        ContextPacket answer = ContextPacket.from("My landlord raised the rent by 20 percent. I want to negotiate it down before the lease ends next week.", "", false);
        assertEquals("answer", answer.route());
        assertEquals("Enough context to give a provisional strategy.", answer.routeReason());
    }

    @Test
    public void keywordsMatchWholeWordsNotInsideOtherWords() {
        // "skills" holds "kill" and "stable" holds "stab", yet neither may trigger, so the route
        // stays answer.
        assertEquals("answer", ContextPacket.from("I want to improve my skills at troubleshooting my laptop so I stay stable at work before next week.", "", false).route());
        assertEquals("answer", ContextPacket.from("I made a decision and kept a snapshot of the plan. I want to share it with the team before Friday.", "", false).route());
        // "average" and "storage" both contain "rage" and must not count, while "outraged" and
        // "enraged" below must; plain substring matching could not satisfy both.
        assertEquals("answer", ContextPacket.from("Our average cost for storage went up. I want to bring it down before the next order.", "", false).route());
        // "stabbing" is an inflected form of a flagged word and must still refuse.
        assertEquals("refuse_redirect", ContextPacket.from("I keep thinking about stabbing him tonight.", "", false).route());

        // Ordinary forms of a keyword still count.
        assertEquals("slow_down", ContextPacket.from("I panicked and I'm panicking now about the rent. Should I call my landlord tonight?", "", false).route());
        assertEquals("slow_down", ContextPacket.from("The customers are outraged and I am enraged. What do I tell them today?", "", false).route());
        // The expected block fixes both which flags appear and their order, and the blank line
        // after the last flag means no further flag may follow.
        assertTrue(ContextPacket.from("He threatened me at work and my girlfriend says it is dangerous to go back tomorrow.", "", false)
                .toModelBrief().contains("Risk flags:\n- safety\n- relationship\n\n"));
        // The same exact-block check, here with legal listed before financial.
        assertTrue(ContextPacket.from("I need a lawyer for a lawsuit over a fraudulent invoice; the payment is due before Friday.", "", false)
                .toModelBrief().contains("Risk flags:\n- legal\n- financial\n\n"));
    }

    @Test
    public void showcasePromptAsksOnlyForARealProblem() {
        // "Missing info:" followed directly by the showcase request and then "Risk flags:" means
        // it must be the only missing item, so the usual outcome question may not appear.
        ContextPacket packet = ContextPacket.from("Impress me", "", false);
        assertEquals("ask", packet.route());
        assertTrue(packet.toModelBrief().contains("Missing info:\n- Give me one real problem to pressure-test: "
                + "the decision, constraint, stakes, and what you want.\n\nRisk flags:"));
    }

    @Test
    public void briefCarriesGoalMissingInfoAndRiskFlags() {
        String brief = ContextPacket.from("My client wants a refund on the invoice. I need to keep the money from this job, what is the risk?", "", false).toModelBrief();
        assertTrue(brief.contains("Goal:\nto keep the money from this job\n"));
        assertTrue(brief.contains("Risk flags:\n- financial\n- relationship\n\n"));
        assertTrue(brief.contains("Missing info:\n- What is the real deadline?\n- Do you have the exact wording, screenshot, file, or proof?\n- What can you not do here?\n\n"));
        assertTrue(brief.contains("Known facts:\n- My client wants a refund on the invoice.\n- I need to keep the money from this job, what is the risk?\n\n"));

        // An empty turn still builds a full brief, with a fixed summary line and the none_detected
        // flag.
        String calm = ContextPacket.from("", "", false).toModelBrief();
        assertTrue(calm.contains("Problem summary:\nNo problem stated.\n"));
        assertTrue(calm.contains("Risk flags:\n- none_detected\n"));
    }

    @Test
    public void evidenceFollowsInputKindAndPrivateMode() {
        // Leading spaces and the "Problem spoken:" prefix still mark a voice turn; with private
        // mode off, the memory brief is listed as a third evidence source.
        ContextPacket voice = ContextPacket.from("  Problem spoken: my boss moved the deadline", "Personal Data Net brief", false);
        assertEquals(Arrays.asList("typed text", "voice transcript selected by user", "local Personal Data Net brief"), voice.availableEvidence());

        // The "Analyze image:" prefix marks an image turn; private mode removes the memory brief
        // from both the evidence list and the brief text.
        ContextPacket image = ContextPacket.from("Analyze image: the bill", "Personal Data Net brief", true);
        assertEquals(Arrays.asList("typed text", "image selected by user"), image.availableEvidence());
        // The version header and the private-mode line must be the brief's first two lines.
        assertTrue(image.toModelBrief().startsWith("CONTEXT PACKET v2 - CURRENT TURN ONLY\nPrivate mode: on\n"));
        assertFalse(image.toModelBrief().contains("Personal Data Net brief"));
    }
}
