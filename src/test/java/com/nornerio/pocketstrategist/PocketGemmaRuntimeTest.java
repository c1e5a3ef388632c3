/*
 * Checks PocketGemmaRuntime, the shared runtime taken from a static get(), through chat,
 * verifyTextModel and chatImageOnce. Each call takes a model path and a progress callback, which
 * the tests point at statuses so the exact order of messages can be asserted. Here the reply
 * starts with "CPU turn N" and echoes the prompt, which lets the tests see the turn count and the
 * instructions added to each prompt. The runtime is closed after every test, and each test's first
 * chat is turn 1.
 */
package com.nornerio.pocketstrategist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PocketGemmaRuntimeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PocketGemmaRuntime runtime = PocketGemmaRuntime.get();
    private final List<String> statuses = new ArrayList<>();

    @After
    public void close() {
        runtime.close();
    }

    /**
     * Returns a plain path string, the form the runtime's methods take.
     */
    private String file(String name, String content) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private String chat(String text) throws Exception {
        // Each chat rewrites the same model file, yet turn numbers keep rising, so the
        // conversation survives repeated calls on one path.
        return runtime.chat(context, file("model.litertlm", "weights"), text, statuses::add);
    }

    @Test
    public void modelMustBeImportedAndLoadable() throws Exception {
        // A blank path fails with the message MainActivity shows, and a null callback is accepted.
        assertEquals("Import a .litertlm model first.",
                assertThrows(IllegalStateException.class, () -> runtime.chat(context, " ", "hi", null)).getMessage());
        assertEquals("Model file not found.",
                assertThrows(IllegalStateException.class, () -> runtime.chat(context, "/no/such.litertlm", "hi", null)).getMessage());
        // An empty file fails on both backends, and one message joins the GPU error and then the
        // CPU error.
        String empty = file("empty.litertlm", "");
        String failure = assertThrows(IllegalStateException.class, () -> runtime.verifyTextModel(context, empty, null)).getMessage();
        assertTrue(failure.startsWith("Model load failed. GPU: Cannot open model file "));
        assertTrue(failure.contains(" CPU: Cannot open model file "));
    }

    @Test
    public void autoFallsBackFromGpuToCpu() throws Exception {
        // Before any load the name is "local"; the default policy tries GPU, reports it
        // unavailable, falls back to CPU and then reports CPU.
        assertEquals("local", runtime.backendName());
        assertEquals("CPU", runtime.verifyTextModel(context, file("model.litertlm", "weights"), statuses::add));
        assertEquals(Arrays.asList("Loading local model on GPU...", "GPU unavailable; trying CPU...",
                "Opening strategy room...", "Model runtime verified on CPU"), statuses);
        assertEquals("CPU", runtime.backendName());
    }

    @Test
    public void cpuFirstLoadsOnCpuOnly() throws Exception {
        // CPU_FIRST goes straight to CPU, so no GPU message is emitted.
        runtime.verifyTextModel(context, file("model.litertlm", "weights"), statuses::add, PocketGemmaRuntime.BackendPolicy.CPU_FIRST);
        assertEquals(Arrays.asList("Loading local model on CPU...", "Opening strategy room...", "Model runtime verified on CPU"), statuses);
    }

    @Test
    public void promptsGetInstructionsForTheirKindAndTheConversationGoesOn() throws Exception {
        // A vague prompt gets a note, after a blank line, that the real problem is not yet
        // exposed; a plain question gets a research-first instruction; and a ContextPacket brief
        // ends with the route-based line.
        String vague = chat("i'm stuck");
        assertTrue(vague.startsWith("CPU turn 1\ni'm stuck\n\nThe user has not exposed enough of the real problem yet."));
        String plain = chat("Should I take the night shift offer or keep my day job until the spring?");
        assertTrue(plain.startsWith("CPU turn 2\n"));
        assertTrue(plain.contains("\n\nResearch first. Use only this chat"));
        String packet = chat(ContextPacket.from("help me", "", false).toModelBrief());
        assertTrue(packet.endsWith("If route is answer, give a concise practical strategy."));
    }

    @Test
    public void repliesAreReplacedOrCleaned() throws Exception {
        // Some replies are replaced by a fixed opening: "impress me" yields a request for more
        // signal, and a reply speaking of "the user" starts with "Cleaner mode.".
        assertTrue(chat("impress me").startsWith("I need more signal.\n\n"));
        assertTrue(chat("I think the user wants a cheaper flat near the station this month").startsWith("Cleaner mode.\n\n"));
        // Markdown is stripped from replies: the "## " heading marker, the "- " and "* " bullets,
        // ** and __ emphasis and backticks are removed, and the carriage return becomes a newline,
        // leaving "Plan", "pay the rent first" and "then call ..." on separate lines.
        String clean = chat("## Plan\r- **pay** the `rent` first\n* then __call__ the landlord about the repairs");
        assertTrue(clean.contains("\nPlan\npay the rent first\nthen call the landlord about the repairs\n"));
        assertFalse(clean.contains("*"));
    }

    @Test
    public void imageTurnIsOneShot() throws Exception {
        // The image turn runs as turn 1 even after a text turn, and the next text chat is turn 1
        // again, so the image call leaves no conversation behind; 5 bytes is the length of
        // "12345".
        chat("Should I take the night shift offer or keep my day job until the spring?");
        String reply = runtime.chatImageOnce(context, file("model.litertlm", "weights"), file("shot.png", "12345"), "Analyze image: the bill", statuses::add);
        assertEquals("CPU turn 1\nAnalyze image: the bill\nImage shot.png: 5 bytes", reply);
        assertTrue(statuses.contains("Reading image locally..."));
        assertTrue(chat("Should I take the night shift offer or keep my day job until the spring?").startsWith("CPU turn 1\n"));
        // A missing image raises IllegalArgumentException, not the IllegalStateException used for
        // model problems.
        assertThrows(IllegalArgumentException.class, () -> runtime.chatImageOnce(context, file("model.litertlm", "weights"), "/no/such.png", "x", null));
    }
}
