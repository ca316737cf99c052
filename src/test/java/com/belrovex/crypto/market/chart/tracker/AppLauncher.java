/*
 * Drives the app under Robolectric as a host would and prints what the page would receive. start
 * builds a Page and replays a message file line by line. JSON lines go to the bridge; other lines
 * press dialog buttons or restart the activity. After each line the looper runs six seconds, the
 * screen turns if the activity asked for it, and any new page scripts are printed. fetch instead
 * copies input files into app storage, points the price replacement at a prices file and runs one
 * background fetch. It then prints the scheduler log, the posted notifications and the alert
 * files.
 */
package com.belrovex.crypto.market.chart.tracker;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;


import com.transistorsoft.tsbackgroundfetch.BGTask;
import com.transistorsoft.tsbackgroundfetch.BackgroundFetch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import priceserver.PriceServer;

/**
 * The start: does the host's part and no more. Not part of the default test run; the README tells
 * how to run each of its two starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class AppLauncher {
    /**
     * fetch copies the files named in APP_FILE_NAMES into this folder and reads the alerts back
     * from it. BackgroundFetchHeadlessTaskTest shares the same path.
     */
    static final String APP_FILES = "/data/user/0/com.belrovex.crypto.market.chart.tracker/files";
    /**
     * Input files with these names go to APP_FILES; any other input file goes to
     * context.getFilesDir().
     */
    private static final Set<String> APP_FILE_NAMES = Set.of("alerts.json", "currency_format.json", "alerts_update_log.json");
    /**
     * How many of the current page's scripts are already printed, so printScripts shows only new
     * ones. It is reset to 0 on restart because the new Page's web view starts with an empty
     * script list.
     */
    private int printed;

    /**
     * -Dmessages=FILE: one page message (JSON) per line, or the text of a dialog button to press,
     * "back" to close the dialog up, or "restart" to close the app and start it again.
     */
    @Test
    public void start() throws Exception {
        // With no messages property the loop is empty, and start only prints the start-up scripts
        // and the final window state.
        String messages = System.getProperty("messages");
        Page page = new Page();
        // Six seconds of looper time lets delayed start-up work run before the first scripts are
        // printed.
        Page.idle(6);
        printScripts(page);
        for (String line : messages == null ? List.<String>of() : Files.readAllLines(Path.of(messages))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            // A line starting with a brace is taken as a whole bridge message; anything else is
            // trimmed and read as a command or a button text.
            if (line.startsWith("{")) {
                page.post(line);
            } else if (line.trim().equals("restart")) {
                // The old activity goes through pause, stop and destroy before the new Page is
                // built, so its lifecycle ends before the next one starts.
                page.controller.pause().stop().destroy();
                page = new Page();
                printed = 0;
            } else {
                press(line.trim());
            }
            // The order is idle, then rotate, then print, so scripts caused by a rotation are
            // printed in the same step as the line that caused it.
            Page.idle(6);
            rotateAsRequested(page);
            printScripts(page);
        }
        printWindow(page);
    }

    /** -Dinput=FOLDER with the app's files, -Dprices=FILE for the price replacement. */
    @Test
    public void fetch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Files.createDirectories(Path.of(APP_FILES));
        // new File(null) throws when -Dinput is unset, and listFiles returns null when the path is
        // not a folder. -Dinput must therefore name an existing folder.
        for (File file : new File(System.getProperty("input")).listFiles()) {
            File target = APP_FILE_NAMES.contains(file.getName())
                    ? new File(APP_FILES, file.getName()) : new File(context.getFilesDir(), file.getName());
            // REPLACE_EXISTING lets a later run overwrite the files left by an earlier one.
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // This must happen before onFetch so that the fetch is answered from the given prices.
        PriceServer.start(Path.of(System.getProperty("prices")));
        BackgroundFetchHeadlessTask task = new BackgroundFetchHeadlessTask();
        task.onFetch(context, new BGTask("launcher-fetch", false));
        // Polls up to 600 times at 100 ms, one minute in all, for the first log under the
        // background fetch tag, which marks the task's finish.
        for (int i = 0; i < 600 && ShadowLog.getLogsForTag(BackgroundFetch.TAG).isEmpty(); i++) {
            Thread.sleep(100);
        }
        task.cleanup();
        // get(0) throws if no log arrived within the minute.
        System.out.println("scheduler: " + ShadowLog.getLogsForTag(BackgroundFetch.TAG).get(0).msg);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (Notification n : org.robolectric.Shadows.shadowOf(manager).getAllNotifications()) {
            System.out.println("notification [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Only two of the copied app files are printed; a file that does not exist after the fetch
        // shows as (none).
        for (String name : List.of("alerts.json", "alerts_update_log.json")) {
            File file = new File(APP_FILES, name);
            System.out.println(name + ": " + (file.exists() ? Files.readString(file.toPath()) : "(none)"));
        }
    }

    /**
     * Acts on the latest dialog Robolectric recorded. "back" closes it through onBackPressed.
     * Otherwise the first button whose text equals the argument is clicked. A missing dialog or
     * button fails with an AssertionError.
     */
    private static void press(String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog is up", dialog);
        if (button.equals("back")) {
            dialog.onBackPressed();
            return;
        }
        // Buttons are tried positive, negative, then neutral, so if two carry the same text the
        // positive one wins.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button view = ((AlertDialog) dialog).getButton(which);
            if (view != null && view.getText().toString().equals(button)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("the dialog up has no button " + button);
    }

    /** The system turns the screen when the requested orientation asks for the other one. */
    private static void rotateAsRequested(Page page) {
        // Only the fixed and sensor variants of landscape and portrait count; any other requested
        // value leaves the screen as it is.
        int requested = page.activity.getRequestedOrientation();
        boolean wantLandscape = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        boolean wantPortrait = requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        boolean landscape = page.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Example: a request for LANDSCAPE while the screen is portrait gives wantLandscape true
        // and landscape false, so the qualifiers become +land. A request for PORTRAIT while the
        // screen is portrait gives false on both sides, so nothing happens.
        if (wantLandscape != landscape && (wantLandscape || wantPortrait)) {
            RuntimeEnvironment.setQualifiers(wantLandscape ? "+land" : "+port");
            // configurationChange hands the new qualifiers to the running activity.
            page.controller.configurationChange();
            System.out.println("host: screen turned to " + (wantLandscape ? "landscape" : "portrait"));
            // One second lets work posted by the change run before the scripts are printed.
            Page.idle(1);
        }
    }

    private void printScripts(Page page) {
        List<String> scripts = page.scripts();
        // Prints from the first unprinted index to the end and leaves printed at the list size, so
        // the next call continues where this one stopped.
        for (; printed < scripts.size(); printed++) {
            System.out.println("page <- " + scripts.get(printed));
        }
    }

    private static void printWindow(Page page) {
        View decor = page.activity.getWindow().getDecorView();
        System.out.println("requested orientation: " + page.activity.getRequestedOrientation());
        // Flags are printed in hex so they can be compared with the WindowManager.LayoutParams and
        // View flag constants.
        System.out.println("window flags: 0x" + Integer.toHexString(page.activity.getWindow().getAttributes().flags));
        System.out.println("system UI visibility: 0x" + Integer.toHexString(decor.getSystemUiVisibility()));
        System.out.println("web view padding: " + page.webView.getPaddingLeft() + ", " + page.webView.getPaddingTop()
                + ", " + page.webView.getPaddingRight() + ", " + page.webView.getPaddingBottom());
        ViewGroup content = page.activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // The cast assumes every content child uses margin layout params.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            System.out.println("content view: " + child.getClass().getName() + (child.getVisibility() == View.VISIBLE ? " visible" : " not visible")
                    + ", bottom margin " + params.bottomMargin + " px");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title of the latest dialog is shown only while that dialog is still showing.
        System.out.println("dialog up: " + (dialog != null && dialog.isShowing() ? org.robolectric.Shadows.shadowOf((AlertDialog) dialog).getTitle() : "none"));
    }
}
