/*
 * Builds one scrolling column of fields, switches and buttons in code and wires each button to a
 * job that run() queues on the single worker thread, handing the result to a UI-thread consumer
 * or, on failure, to the status line. Settings and the session live in shared preferences: the
 * install id, private mode, backend policy, model path and, after email sign-in, the tokens that
 * the permission, feedback and data-request calls read back. Send code must come before Verify
 * email, since the first stores the challenge id the second sends. Each chat turn stores its route
 * and reply, which the feedback preview later reads.
 */
package com.nornerio.pocketstrategist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The app's start. Views are built in code in one scrolling column. Model, file, memory and
 * network work runs in order on one background thread and posts its result back to the UI thread;
 * the message of any failure shows in the status line.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell the model picker, image picker and speech
     * recognizer apart.
     */
    private static final int REQUEST_MODEL = 1;
    private static final int REQUEST_IMAGE = 2;
    private static final int REQUEST_SPEECH = 3;
    private static final String DEFAULT_IDENTITY_API_URL = "http://127.0.0.1:8787";

    /**
     * A job returns the text its done consumer receives, and may throw; run turns any exception
     * into a status message.
     */
    interface Job {
        String run() throws Exception;
    }

    /**
     * One thread, so jobs run in the order they are queued: an import's runtime.close always runs
     * before a chat queued after it. Package-private so the host can wait on it.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final PocketGemmaRuntime runtime = PocketGemmaRuntime.get();
    private SharedPreferences prefs;
    private PersonalDataNet memory;
    private String installId;
    /**
     * Written by Send code and read by the next Verify email, both on the worker thread; before
     * any Send code it is empty.
     */
    private String challengeId = "";
    /**
     * Set by each turn and read by the feedback preview; lastRoute is set before the model call
     * and lastReply only after it returns, so a failed turn leaves the new route beside the
     * previous reply.
     */
    private volatile String lastRoute = "";
    private volatile String lastReply = "";
    /**
     * Package-private so the host and tests can read the status and output and drive the controls.
     */
    TextView status;
    TextView output;
    EditText input;
    Switch privateMode;
    Spinner backend;
    CheckBox includeExcerpt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("pocket-strategist", MODE_PRIVATE);
        memory = PersonalDataNet.open(this);
        // Created once on first launch and kept in preferences, so every later launch reuses the
        // same id.
        installId = prefs.getString("install_id", "");
        if (installId.isEmpty()) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", installId).apply();
        }

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Pocket Strategist");
        title.setTextSize(24);
        title.setTextColor(0xFF2E2722);
        title.setPadding(24, 24, 24, 24);
        title.setBackgroundResource(R.drawable.cast_living_gold_backdrop);
        column.addView(title);
        status = new TextView(this);
        column.addView(status);

        input = field(column, "Describe the problem");
        privateMode = new Switch(this);
        privateMode.setText("Private mode");
        // Restored before the listener is attached, so restoring the saved value records no
        // permission.
        privateMode.setChecked(prefs.getBoolean("private_mode", false));
        privateMode.setOnCheckedChangeListener((view, checked) -> privateModeChanged(checked));
        column.addView(privateMode);
        backend = new Spinner(this);
        backend.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                PocketGemmaRuntime.BackendPolicy.values()));
        // The saved policy name is mapped back to a spinner position; with nothing saved, AUTO is
        // used.
        backend.setSelection(PocketGemmaRuntime.BackendPolicy.valueOf(prefs.getString("backend_policy", "AUTO")).ordinal());
        backend.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefs.edit().putString("backend_policy", policy().name()).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        column.addView(backend);

        button(column, "Import model", v -> start(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_MODEL));
        button(column, "Verify model", v -> {
            // Read on the UI thread before the job is queued, so the job uses the choice made at
            // click time.
            PocketGemmaRuntime.BackendPolicy policy = policy();
            // The runtime's own status message names the backend.
            run(() -> runtime.verifyTextModel(this, modelPath(), this::show, policy), backendName -> { });
        });
        button(column, "Send", v -> turn(input.getText().toString(), null));
        button(column, "Image", v -> start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE));
        button(column, "Speak", v -> start(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), REQUEST_SPEECH));
        button(column, "New chat", v -> run(() -> {
            runtime.resetConversation();
            return "";
        }, output::setText));
        button(column, "Memory", v -> run(memory::buildInspectableSummary, output::setText));
        button(column, "Export memory", v -> run(() -> {
            // Each export overwrites the same file in the app's external files directory.
            File file = new File(getExternalFilesDir(null), "personal-data-net.json");
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(memory.exportJson().getBytes(StandardCharsets.UTF_8));
            }
            return "Memory exported to " + file.getPath();
        }, this::show));
        button(column, "Clear memory", v -> run(() -> {
            memory.clear();
            return memory.buildInspectableSummary();
        }, output::setText));

        EditText email = field(column, "Email");
        EditText inviteCode = field(column, "Invite code");
        EditText displayName = field(column, "Display name");
        EditText code = field(column, "Code");
        // The fields are read on the UI thread; only their text goes to the job.
        button(column, "Send code", v -> {
            String address = email.getText().toString();
            String invite = inviteCode.getText().toString();
            run(() -> {
                PackageInfo app = app();
                CastIdentityClient.StartVerificationResult result = client().startEmailVerification(
                        address, invite, app.versionName, app.versionCode, installId);
                challengeId = result.challengeId;
                // The dev code is appended only when the server returned a non-empty one.
                return "Code sent by " + result.delivery + " to " + address + ", valid until " + result.expiresAt
                        + (result.devCode.isEmpty() ? "" : ". Dev code: " + result.devCode);
            }, this::show);
        });
        button(column, "Verify email", v -> {
            String typedCode = code.getText().toString();
            String name = displayName.getText().toString();
            run(() -> {
                PackageInfo app = app();
                CastIdentityClient.AuthResult auth = client().verifyEmail(
                        challengeId, typedCode, name, app.versionName, app.versionCode, installId);
                // With no token nothing is saved, so an earlier session in preferences stays.
                if (auth.accessToken.isEmpty()) {
                    return "Sign-in failed: the server gave no session.";
                }
                // apply writes asynchronously; the permission, feedback and data-request calls
                // read these values back later.
                prefs.edit()
                        .putString("user_id", auth.userId)
                        .putString("email", auth.email)
                        .putString("device_id", auth.deviceId)
                        .putString("access_token", auth.accessToken)
                        .putString("refresh_token", auth.refreshToken)
                        .apply();
                return "Signed in as " + auth.email;
            }, this::show);
        });
        includeExcerpt = new CheckBox(this);
        includeExcerpt.setText("Include room excerpt");
        column.addView(includeExcerpt);
        button(column, "Send feedback", v -> {
            String note = input.getText().toString();
            boolean excerpt = includeExcerpt.isChecked();
            run(() -> {
                // The preview always records whether the excerpt was included, and holds the
                // excerpt only when it was: up to the first 280 characters of the last reply, so a
                // 500-character reply gives 280 and a 100-character one all 100.
                JSONObject preview = new JSONObject()
                        .put("note", note)
                        .put("route", lastRoute)
                        .put("backend", runtime.backendName())
                        .put("included", new JSONObject().put("room_excerpt", excerpt));
                if (excerpt) {
                    preview.put("room_excerpt", lastReply.substring(0, Math.min(lastReply.length(), 280)));
                }
                // Indented by two, so each key and value appear as "note": "..."; the preview then
                // goes to reviewFeedback on the UI thread.
                return preview.toString(2);
            }, this::reviewFeedback);
        });
        button(column, "Request my data", v -> dataRequest("export"));
        button(column, "Delete my data", v -> dataRequest("delete"));

        output = new TextView(this);
        column.addView(output);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or recognizer, or one returning no data, changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_MODEL) {
            Uri uri = data.getData();
            run(() -> {
                // The imported file always lands on the same path, so the loaded engine is closed
                // first to make the next call load the new model.
                runtime.close();
                // Every import overwrites the same file in the app's files directory, and its path
                // is then saved as model_path.
                File model = copy(uri, new File(getFilesDir(), "model.litertlm"));
                prefs.edit().putString("model_path", model.getPath()).apply();
                return "Model imported: " + model.getPath();
            }, this::show);
        } else if (requestCode == REQUEST_IMAGE) {
            // An image turn prefixes the current problem text and sends the picked image with it.
            turn("Analyze image: " + input.getText(), data.getData());
        } else if (requestCode == REQUEST_SPEECH) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty()) {
                // Only the first result is used, and it replaces whatever was in the problem
                // field.
                input.setText("Problem spoken: " + results.get(0));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the activity is destroyed without finishing, such as on
        // recreation, so the runtime is closed only on a real finish; the close is queued behind
        // earlier jobs and must be queued before shutdown, after which execute rejects new tasks.
        if (isFinishing()) {
            worker.execute(runtime::close);
        }
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * One turn: private mode reads and writes no memory. The model gets the memory brief, the
     * context packet and then the typed text; an image turn goes through chatImageOnce.
     */
    private void turn(String text, Uri image) {
        // Both are read on the UI thread before the job is queued.
        boolean isPrivate = privateMode.isChecked();
        PocketGemmaRuntime.BackendPolicy policy = policy();
        run(() -> {
            String brief = isPrivate ? "" : memory.buildContextForPrompt();
            ContextPacket packet = ContextPacket.from(text, brief, isPrivate);
            if (!isPrivate) {
                memory.recordProblemTurn(text, packet);
            }
            lastRoute = packet.route();
            // No separator goes between the memory brief and the packet brief: brief B, packet
            // brief P and text T give BP, a newline, then T; in private mode the brief is empty.
            String prompt = brief + packet.toModelBrief() + "\n" + text;
            // The image is copied to one fixed cache file, overwritten on each image turn, and the
            // model gets that file's path.
            lastReply = image == null
                    ? runtime.chat(this, modelPath(), prompt, this::show, policy)
                    : runtime.chatImageOnce(this, modelPath(), copy(image, new File(getCacheDir(), "picked-image")).getPath(),
                            prompt, this::show, policy);
            return lastReply;
        }, reply -> {
            output.setText(reply);
            // On success the status line, which may hold progress messages sent through show, is
            // cleared.
            status.setText("");
        });
    }

    /**
     * Saves the switch state and, with a session, records the Personal Data Net permission as its
     * opposite: turning private mode on records it denied.
     */
    private void privateModeChanged(boolean checked) {
        prefs.edit().putBoolean("private_mode", checked).apply();
        String token = prefs.getString("access_token", "");
        if (!token.isEmpty()) {
            run(() -> {
                client().recordPermission(token, prefs.getString("device_id", ""), "personal_data_net", !checked, "local_memory");
                return "Personal Data Net permission " + (checked ? "denied" : "granted");
            }, this::show);
        }
    }

    /**
     * Cancel closes the dialog and sends nothing. Send looks up the current feedback_upload
     * consent version, grants that consent, and sends the previewed JSON under the returned grant
     * id, in that order on the worker; a missing key passes a null version.
     */
    private void reviewFeedback(String previewJson) {
        new AlertDialog.Builder(this)
                .setTitle("Review feedback")
                .setMessage(previewJson)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send", (dialog, which) -> run(() -> {
                    String token = prefs.getString("access_token", "");
                    String deviceId = prefs.getString("device_id", "");
                    CastIdentityClient client = client();
                    PackageInfo app = app();
                    String version = client.listConsentVersions().get("feedback_upload");
                    String grantId = client.grantConsent(token, deviceId, "feedback_upload", version, true, null, null);
                    return "Feedback sent: " + client.sendFeedbackBatch(
                            token, deviceId, grantId, app.versionName, app.versionCode, previewJson);
                }, this::show))
                .show();
    }

    private void dataRequest(String type) {
        // The token is empty when not signed in, and the request is still made.
        String token = prefs.getString("access_token", "");
        run(() -> "Data request (" + type + "): " + client().createDataRequest(token, type, null), this::show);
    }

    private void run(Job job, Consumer<String> done) {
        // On success done runs on the UI thread; on failure done is not called and the status
        // shows the exception message, or its toString when the message is null.
        worker.execute(() -> {
            try {
                String result = job.run();
                runOnUiThread(() -> done.accept(result));
            } catch (Exception error) {
                show(error.getMessage() == null ? error.toString() : error.getMessage());
            }
        });
    }

    /**
     * Posts to the UI thread, so jobs and runtime callbacks can call it from the worker.
     */
    private void show(String message) {
        runOnUiThread(() -> status.setText(message));
    }

    private void start(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException error) {
            // With no app to handle the intent, the status says so instead of the activity
            // failing.
            show("No app on this device can do that: " + error.getMessage());
        }
    }

    private File copy(Uri uri, File target) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            // Copies in 64 KiB chunks until read returns -1 at end of stream; an existing target
            // file is overwritten.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        }
        return target;
    }

    private String modelPath() {
        // Empty until a model has been imported.
        return prefs.getString("model_path", "");
    }

    private PocketGemmaRuntime.BackendPolicy policy() {
        // The cast holds because the spinner's adapter lists only BackendPolicy values.
        return (PocketGemmaRuntime.BackendPolicy) backend.getSelectedItem();
    }

    private CastIdentityClient client() {
        // A new client per call, so a changed identity_api_url takes effect on the next call.
        return new CastIdentityClient(prefs.getString("identity_api_url", DEFAULT_IDENTITY_API_URL));
    }

    private PackageInfo app() throws Exception {
        return getPackageManager().getPackageInfo(getPackageName(), 0);
    }

    private EditText field(LinearLayout column, String hint) {
        EditText field = new EditText(this);
        // The hint doubles as the label the host finds the field by.
        field.setHint(hint);
        column.addView(field);
        return field;
    }

    private void button(LinearLayout column, String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        column.addView(button);
    }
}
