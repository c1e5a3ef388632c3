// The app's host on this machine: starts MainActivity in Robolectric and lets a person drive it with
// typed commands, one a line, printing the status line, the output and any dialog after each.
// Not part of the app.
package com.nornerio.pocketstrategist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs under the Robolectric runner so MainActivity gets a simulated Android framework on a plain
 * JVM; the one test method holds the whole interactive session, and main starts it through JUnit.
 */
@RunWith(RobolectricTestRunner.class)
public final class AppHost {
    private static final String HELP = "Commands: type FIELD: TEXT | click LABEL | choose AUTO|GPU_FIRST|CPU_FIRST"
            + " | pick FILE (answers the open file or image picker) | speak TEXT (answers the recognizer) | screen | quit";

    public static void main(String[] args) {
        // JUnitCore runs the class's one test method under its RunWith runner; the process exits 0
        // when it passes and 1 when it fails, after printing each failure trace to standard error.
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void host() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist for the
        // first screen dump.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        System.out.println(HELP + "\n" + screen(activity));
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // What was last printed, starting empty, so output and dialogs are printed again only when
        // they change.
        String shownOutput = "";
        AlertDialog shownDialog = null;
        // Ends at end of input or at a line that reads quit once surrounding spaces are trimmed.
        for (String line; (line = reader.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                // settle runs after the command because button handlers only queue jobs on the
                // worker; any exception from either is printed after a leading ! and the loop
                // keeps reading, still printing the status.
                command(activity, line.trim());
                settle(activity);
            } catch (Exception error) {
                System.out.println("! " + error.getMessage());
            }
            System.out.println("status: " + activity.status.getText());
            if (!shownOutput.equals(activity.output.getText().toString())) {
                shownOutput = activity.output.getText().toString();
                System.out.println("output:\n" + shownOutput);
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog prints once, when a new one is showing; shownDialog is updated even when
            // the latest dialog is null or dismissed.
            if (dialog != shownDialog && dialog != null && dialog.isShowing()) {
                System.out.println("dialog:\n" + screen(dialog.getWindow().getDecorView()));
            }
            shownDialog = dialog;
        }
        // finish comes before destroy so isFinishing is true in onDestroy and the runtime close
        // gets queued; onDestroy then shuts the worker down, and awaitTermination waits up to a
        // minute for that close and any earlier jobs.
        activity.finish();
        controller.pause().stop().destroy();
        activity.worker.awaitTermination(1, TimeUnit.MINUTES);
    }

    private static void command(MainActivity activity, String line) throws Exception {
        // The verb is the text before the first space and the argument the trimmed rest, so type
        // Code: 123456 gives verb type and argument Code: 123456.
        String verb = line.split(" ", 2)[0];
        String argument = line.substring(verb.length()).trim();
        switch (verb) {
            case "type":
                // The label is the text before the first colon and the value the text after it,
                // both trimmed, so Code: 123456 types 123456 into the control labelled Code; a
                // line with no colon makes substring throw, and the loop prints its message.
                int colon = argument.indexOf(':');
                ((EditText) find(activity, argument.substring(0, colon).trim())).setText(argument.substring(colon + 1).trim());
                break;
            case "click":
                find(activity, argument).performClick();
                break;
            case "choose":
                // valueOf needs the exact constant name and throws on any other; the ordinal is
                // the spinner position because its adapter lists the values in declaration order.
                activity.backend.setSelection(PocketGemmaRuntime.BackendPolicy.valueOf(argument).ordinal());
                break;
            case "pick":
                // The activity's onActivityResult uses the request code it started with to decide
                // whether this file is taken as a model or an image.
                answer(activity, new Intent().setData(Uri.fromFile(new File(argument))));
                break;
            case "speak":
                // The spoken text becomes the only recognizer result.
                answer(activity, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                        new ArrayList<>(Collections.singletonList(argument))));
                break;
            case "screen":
                System.out.println(screen(activity));
                break;
            default:
                System.out.println(HELP);
        }
    }

    /** Waits for the app's background thread and runs what it posted to the UI thread. */
    static void settle(MainActivity activity) throws Exception {
        // A single-thread executor runs jobs in order, so waiting for an empty job waits for every
        // job queued before it; idling the main looper then runs their posted UI callbacks, and
        // three rounds let jobs queued by those callbacks finish too.
        for (int round = 0; round < 3; round++) {
            activity.worker.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The control whose text or hint is this label, in a showing dialog first. */
    static View find(Activity activity, String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is searched first so its Send button wins over the activity's own Send
        // button.
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), label) : null;
        found = found != null ? found : find(activity.getWindow().getDecorView(), label);
        if (found == null) {
            throw new IllegalArgumentException("No control named " + label);
        }
        return found;
    }

    /** Answers the latest activity that the app started for a result. */
    static void answer(Activity activity, Intent result) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // Null when no started-for-result request is left to answer.
        if (request == null) {
            throw new IllegalStateException("Nothing is waiting for an answer");
        }
        // The result arrives with the request's own request code and RESULT_OK, as if the user had
        // picked or spoken it.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    private static View find(View view, String label) {
        // Depth-first: a view matches on exact text or hint, and the first match in child order is
        // returned.
        if (view instanceof TextView && (label.equals(String.valueOf(((TextView) view).getText()))
                || label.equals(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String screen(Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    private static String screen(View view) {
        StringBuilder out = new StringBuilder();
        // The order of checks matters: EditText, CompoundButton and Button are all TextViews and
        // CompoundButton is a Button, so the more specific types are tested first; a TextView with
        // empty text, such as a blank status line, prints nothing.
        if (view instanceof EditText) {
            out.append("  ").append(((EditText) view).getHint()).append(": ").append(((EditText) view).getText()).append('\n');
        } else if (view instanceof CompoundButton) {
            out.append(((CompoundButton) view).isChecked() ? "  [x] " : "  [ ] ").append(((CompoundButton) view).getText()).append('\n');
        } else if (view instanceof Button) {
            out.append("  [").append(((Button) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof Spinner) {
            out.append("  choice: ").append(((Spinner) view).getSelectedItem()).append('\n');
        }
        // A Spinner's children are not walked, since its selected item is already printed.
        for (int i = 0; view instanceof ViewGroup && !(view instanceof Spinner) && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(screen(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
