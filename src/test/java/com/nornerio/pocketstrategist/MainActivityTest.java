/*
 * Drives the real MainActivity under Robolectric by clicking buttons found by their labels and
 * answering the activities it starts. It then checks the status and output text views, the files
 * the activity writes and the "pocket-strategist" SharedPreferences. Clicks and answers go through
 * the click and answer helpers, so AppHost.settle runs before any assertion reads a view. Tests
 * that need a reply import a model first; the memory tests do not, which shows that a Send records
 * memory even with no model loaded. PocketGemmaRuntime comes from a static get(), so it is closed
 * after each test to keep turn numbers from carrying over.
 */
package com.nornerio.pocketstrategist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * PROBLEM states a role, a goal and a deadline, so its packet routes to answer and the turn is
     * kept in memory.
     */
    private static final String PROBLEM = "I am a chef and my new menu costs too much to make. I want to cut the food cost by ten percent before next week.";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before any click.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        PocketGemmaRuntime.get().close();
    }

    private void click(String label) throws Exception {
        AppHost.find(activity, label).performClick();
        AppHost.settle(activity);
    }

    private Intent answer(Intent result) throws Exception {
        // The peeked intent is read before AppHost.answer hands the result back, so tests can
        // still check the action or type the activity asked for.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        AppHost.answer(activity, result);
        AppHost.settle(activity);
        return request;
    }

    private Uri file(String name, String content) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    private void importModel() throws Exception {
        click("Import model");
        answer(new Intent().setData(file("picked.litertlm", "weights")));
    }

    private String status() {
        return activity.status.getText().toString();
    }

    private String output() {
        return activity.output.getText().toString();
    }

    @Test
    public void sendBeforeImportShowsTheRuntimesMessage() throws Exception {
        activity.input.setText(PROBLEM);
        click("Send");
        // The status shows the runtime's own error text word for word, the same message
        // PocketGemmaRuntimeTest expects when no model path is set.
        assertEquals("Import a .litertlm model first.", status());
    }

    @Test
    public void importModelCopiesThePickedFileAndKeepsItsPath() throws Exception {
        click("Import model");
        // The picker opens with ACTION_OPEN_DOCUMENT, and the chosen bytes are copied to
        // files/model.litertlm, whose path is both shown and kept under model_path.
        Intent request = answer(new Intent().setData(file("picked.litertlm", "weights")));
        File model = new File(activity.getFilesDir(), "model.litertlm");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("Model imported: " + model.getPath(), status());
        assertEquals("weights", new String(Files.readAllBytes(model.toPath()), StandardCharsets.UTF_8));
        assertEquals(model.getPath(), activity.getSharedPreferences("pocket-strategist", 0).getString("model_path", ""));
    }

    @Test
    public void verifyModelUsesAndKeepsTheChosenBackend() throws Exception {
        importModel();
        // The spinner position is set from the enum ordinal, so the spinner entries must stay in
        // BackendPolicy order for the saved "CPU_FIRST" to match.
        activity.backend.setSelection(PocketGemmaRuntime.BackendPolicy.CPU_FIRST.ordinal());
        click("Verify model");
        assertEquals("Model runtime verified on CPU", status());
        assertEquals("CPU_FIRST", activity.getSharedPreferences("pocket-strategist", 0).getString("backend_policy", ""));
    }

    @Test
    public void sendGivesTheModelThePacketAndRemembersTheTurn() throws Exception {
        importModel();
        activity.input.setText(PROBLEM);
        click("Send");
        // The reply begins with the runtime's turn marker and then echoes the context packet,
        // routed answer for PROBLEM; an empty status means the send ended without error.
        assertTrue(output().startsWith("CPU turn 1\nCONTEXT PACKET v2"));
        assertTrue(output().contains("Route: answer"));
        assertEquals("", status());
        // A second Send with the same input continues as turn 2 and now opens with memory left by
        // turn 1; there is no "- " before "mentions chef" because reply cleaning strips list
        // bullets, as PocketGemmaRuntimeTest expects.
        click("Send");
        assertTrue(output().startsWith("CPU turn 2\nPersonal Data Net - user fluency signals:\nmentions chef"));
    }

    @Test
    public void privateModeReadsAndWritesNoMemory() throws Exception {
        importModel();
        // Turning private mode on marks the packet, keeps the turn out of memory and persists the
        // switch under private_mode.
        click("Private mode");
        activity.input.setText(PROBLEM);
        click("Send");
        assertTrue(output().contains("Private mode: on"));
        click("Memory");
        assertTrue(output().startsWith("No Personal Data Net entries yet."));
        assertTrue(activity.getSharedPreferences("pocket-strategist", 0).getBoolean("private_mode", false));
    }

    @Test
    public void imageRunsTheTurnOnTheCopiedImage() throws Exception {
        importModel();
        activity.input.setText("what is wrong with this bill");
        click("Image");
        Intent request = answer(new Intent().setData(file("bill.png", "0123456789")));
        assertEquals("image/*", request.getType());
        assertTrue(output().contains("Analyze image: what is wrong with this bill"));
        assertTrue(output().endsWith("Image picked-image: 10 bytes"));
    }

    @Test
    public void speakPutsTheTranscriptInTheInput() throws Exception {
        click("Speak");
        // The first recognizer result becomes the input behind the "Problem spoken: " prefix,
        // which ContextPacket treats as a voice transcript.
        Intent request = answer(new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Collections.singletonList("my boss moved the deadline"))));
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        assertEquals("Problem spoken: my boss moved the deadline", activity.input.getText().toString());
    }

    @Test
    public void newChatClearsTheOutputAndStartsAFreshConversation() throws Exception {
        importModel();
        activity.input.setText(PROBLEM);
        click("Send");
        // New chat empties the output, and the next Send starts again at turn 1 rather than 2.
        click("New chat");
        assertEquals("", output());
        click("Send");
        assertTrue(output().startsWith("CPU turn 1"));
    }

    @Test
    public void memoryShowsWhatTheTurnLeft() throws Exception {
        // No model is imported here, yet the Send still leaves one context packet and 15 nodes in
        // memory.
        activity.input.setText(PROBLEM);
        click("Send");
        click("Memory");
        assertTrue(output().startsWith("Schema v2\nNodes: 15  Context packets: 1"));
    }

    @Test
    public void exportMemoryWritesItsJson() throws Exception {
        activity.input.setText(PROBLEM);
        click("Send");
        click("Export memory");
        // The export lands in the app's external files dir as personal-data-net.json, and the
        // status repeats that path.
        File export = new File(activity.getExternalFilesDir(null), "personal-data-net.json");
        assertEquals("Memory exported to " + export.getPath(), status());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, json.getJSONArray("context_packets").length());
    }

    @Test
    public void clearMemoryForgetsIt() throws Exception {
        activity.input.setText(PROBLEM);
        click("Send");
        click("Clear memory");
        // After clearing, the summary falls back to the same text it shows before any turn.
        assertTrue(output().startsWith("No Personal Data Net entries yet."));
    }

    @Test
    public void finishingClosesTheRuntime() throws Exception {
        importModel();
        click("Verify model");
        // finish followed by pause, stop and destroy runs the teardown path; waiting on the worker
        // lets queued work end before the backend is read, and "local" is the name the runtime
        // reports with no model loaded.
        activity.finish();
        controller.pause().stop().destroy();
        activity.worker.awaitTermination(10, TimeUnit.SECONDS);
        assertEquals("local", PocketGemmaRuntime.get().backendName());
    }
}
