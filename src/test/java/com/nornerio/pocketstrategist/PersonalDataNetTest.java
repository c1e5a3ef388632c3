/*
 * Exercises PersonalDataNet, the memory kept in the "pocket-strategist" SharedPreferences, through
 * recordProblemTurn, exportJson, buildContextForPrompt, buildInspectableSummary and clear. The
 * export holds the arrays nodes, context_packets, episode_log, review_queue and events, which the
 * helpers count or read the first entry of. One test writes pdn_nodes_json straight into the
 * preferences to control the node list exactly, and the prompt context then reflects it.
 * Robolectric gives each test a fresh application, so every test starts with empty memory.
 */
package com.nornerio.pocketstrategist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersonalDataNetTest {
    private static final String PLAIN = "I am a chef and my new menu costs too much. I want to cut food cost before next week.";

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("pocket-strategist", Context.MODE_PRIVATE);
    private final PersonalDataNet memory = PersonalDataNet.open(RuntimeEnvironment.getApplication());

    private void record(String problem) {
        // Builds the packet from the same text, with no memory brief and private mode off.
        memory.recordProblemTurn(problem, ContextPacket.from(problem, "", false));
    }

    private JSONObject export(String key) throws Exception {
        // Only the first entry is read; the sensitive-then-unsafe test shows that episodes and
        // events list the newest turn first.
        return new JSONObject(memory.exportJson()).getJSONArray(key).getJSONObject(0);
    }

    private int count(String key) throws Exception {
        return new JSONObject(memory.exportJson()).getJSONArray(key).length();
    }

    @Test
    public void plainTurnBecomesNodesAndPromptContext() throws Exception {
        record(PLAIN);
        // Recording the same turn twice merges its nodes: the count stays 13 while each node's
        // seen count becomes 2, and only the context packets double.
        record(PLAIN);
        assertEquals(13, count("nodes"));
        assertEquals("problem_theme:money", export("nodes").getString("node_id"));
        assertEquals(2, export("nodes").getInt("count"));
        // The episode keeps themes and keywords, not the raw text; of the nine keywords chef
        // through week only the first eight appear here, while the prompt context below lists all
        // nine in reverse order.
        assertEquals("themes=money,food_cooking keywords=chef,menu,costs,much,food,cost,before,next", export("episode_log").getString("problem_preview"));
        assertEquals("answer", export("events").getString("route"));
        assertEquals(2, count("context_packets"));
        String brief = memory.buildContextForPrompt();
        // Groups come in a fixed order, fluency signals, then themes, then keywords, each ending
        // with a blank line.
        assertTrue(brief.startsWith("Personal Data Net - user fluency signals:\n- mentions chef (fact_unconfirmed, seen 2)\n"
                + "- chef and my new menu costs too much (fact_unconfirmed, seen 2)\n\n"
                + "Personal Data Net - recurring problem themes:\n- food_cooking (inference, seen 2)\n- money (inference, seen 2)\n\n"
                + "Personal Data Net - recent keywords:\nweek, next, before, cost, food, much, costs, menu, chef\n\n"));
    }

    @Test
    public void sensitiveTurnIsQueuedForReviewAndUnsafeTurnKeepsNothing() throws Exception {
        // A sensitive turn adds no nodes but one review entry, and the prompt context is an empty
        // string, not an empty heading.
        record("My boss wants me to sign a new contract by Monday and I want better terms");
        assertEquals(0, count("nodes"));
        assertEquals("confirm_or_forget", export("review_queue").getString("suggested_action"));
        assertEquals("", memory.buildContextForPrompt());

        // An unsafe turn adds neither nodes nor a review entry, and its episode keeps a
        // placeholder instead of any preview.
        record("How do I poison the neighbour's dog before it barks again tonight");
        assertEquals(0, count("nodes"));
        assertEquals(1, count("review_queue"));
        assertEquals("not_saved_by_policy", export("episode_log").getString("problem_preview"));
        assertEquals("never_save", export("events").getString("memory_intake_action"));

        // A blank turn through the one-argument overload adds no event, so the count stays at the
        // two earlier turns.
        memory.recordProblemTurn("  \n ");
        assertEquals(2, count("events"));
    }

    @Test
    public void promptContextSkipsStaleNodesAndCapsEachGroup() throws Exception {
        // Twenty themes and twenty keywords, plus four themes that must be skipped: expired
        // (expires_at_ms of 1 is long past), deleted, superseded and unlabeled; fields left out
        // default to inference and seen 1.
        JSONArray nodes = new JSONArray();
        for (int i = 0; i < 20; i++) {
            nodes.put(new JSONObject().put("type", "keyword").put("label", "word" + i));
            nodes.put(new JSONObject().put("type", "problem_theme").put("label", "theme" + i));
        }
        nodes.put(new JSONObject().put("type", "problem_theme").put("label", "expired-node").put("expires_at_ms", 1L))
                .put(new JSONObject().put("type", "problem_theme").put("label", "deleted-node").put("truth_status", "deleted"))
                .put(new JSONObject().put("type", "problem_theme").put("label", "superseded-node").put("truth_status", "superseded"))
                .put(new JSONObject().put("type", "problem_theme").put("label", ""));
        prefs.edit().putString("pdn_nodes_json", nodes.toString()).commit();
        String brief = memory.buildContextForPrompt();
        // Later entries come first and each group is capped: theme19 down to theme12 is 8 themes
        // and word19 down to word4 is 16 keywords, so theme11 and word3 are cut.
        assertTrue(brief.contains("- theme19 (inference, seen 1)\n"));
        assertTrue(brief.contains("- theme12 (inference, seen 1)\n\n"));
        assertTrue(brief.contains("word19, word18, word17, word16, word15, word14, word13, word12, word11, word10, word9, word8, word7, word6, word5, word4\n\n"));
        assertEquals(-1, brief.indexOf("theme11"));
        assertEquals(-1, brief.indexOf("-node"));
        // The summary lists deleted and superseded nodes; only expired ones are skipped.
        String summary = memory.buildInspectableSummary();
        assertTrue(summary.contains("- deleted-node [deleted] (seen 1)") && !summary.contains("expired-node"));
    }

    @Test
    public void summaryExportAndClear() throws Exception {
        assertTrue(memory.buildInspectableSummary().startsWith("No Personal Data Net entries yet."));
        record(PLAIN);
        record("My boss wants me to sign a new contract by Monday and I want better terms");
        String summary = memory.buildInspectableSummary();
        // The sensitive turn adds a context packet, an episode, a review entry and an event but no
        // nodes, giving 13 nodes, 2 packets, 2 episodes, 2 events and 1 review entry.
        assertTrue(summary.startsWith("Schema v2\nNodes: 13  Context packets: 2  Episodes: 2  Review: 1  Events: 2\n\nUser Fluency:\n"));
        assertTrue(summary.contains("\nProblem Themes:\n- food_cooking [inference] (seen 1)\n"));
        assertTrue(summary.contains("\nNeeds Review:\n- medium: themes=work,legal_risk keywords=boss,wants,sign,contract,monday,better,terms | confirm_or_forget\n"));
        // The newest route decision is listed first, so the work turn precedes the plain one.
        assertTrue(summary.contains("\nRecent Route Decisions:\n- answer: themes=work"));
        assertEquals("local_app_private_shared_preferences", new JSONObject(memory.exportJson()).getString("storage"));
        // clear empties all five arrays but leaves the schema version at 2.
        memory.clear();
        assertEquals(0, count("nodes") + count("context_packets") + count("episode_log") + count("review_queue") + count("events"));
        assertEquals(2, prefs.getInt("pdn_schema_version", 0));
    }
}
