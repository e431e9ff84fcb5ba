/*
 * Runs the whole app under Robolectric and turns each step into calls on the real bridge,
 * lifecycle, permission, notification and activity-result paths. step expands $NAME, acts, then
 * settle runs the loopers and collect drains what the app produced since the last drain: evaluated
 * page scripts, started activities, new notifications, the latest toast and any written document.
 * Test classes drive the same object through HostCase, so start must run before any step. The
 * counters and the seen set make each effect appear at most once.
 */
package com.cyredor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.speech.RecognizerIntent;
import android.view.WindowManager;
import android.webkit.WebView;

import com.cyredor.standin.CloudMessaging;
import com.cyredor.standin.FingerprintSensor;
import com.cyredor.standin.SoftwareKeystore;
import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: builds MainActivity as the launcher does and plays the page and the device from the
 * script in -Dscript=FILE, one step a line, printing after each step what the app did.
 * <pre>
 *   call PLUGIN METHOD JSON     the page posts a plugin call to androidBridge
 *   stop | resume               the app leaves the foreground and comes back
 *   permission allow|deny       answers the open permission dialog
 *   token TOKEN                 FCM hands the app a new registration token
 *   push JSON                   FCM delivers a data message with these data keys
 *   tap                         the user taps the latest notification
 *   browser PACKAGE [default]   a browser app is installed, the default one for https links
 *   finger ok|fail              the fingerprint sensor reads a finger on the open prompt
 *   result ok VALUE|cancel      the open system screen (speech recognizer, document picker) answers
 * </pre>
 * $NAME stands for field NAME of the latest response whose data had one.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Matches a response script of the form window.Capacitor.fromNative(JSON); DOTALL lets the
     * JSON span lines, and group 1 is what keep parses.
     */
    private static final Pattern RESPONSE = Pattern.compile("window\\.Capacitor\\.fromNative\\((.*)\\)", Pattern.DOTALL);

    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Lines gathered since the last collect, which returns and clears them.
     */
    private final List<String> effects = new ArrayList<>();
    /**
     * Latest value of each data field seen in a response, keyed by field name; later responses
     * overwrite earlier ones, and $NAME in a step reads from here.
     */
    private final Map<String, String> kept = new HashMap<>();
    /**
     * Notifications already reported, compared by identity, since the manager lists every active
     * one on each collect.
     */
    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Bridge callback id, incremented before each call so the first call gets 1.
     */
    private int callbackId;
    /**
     * How many entries of PageWebView.SCRIPTS have already been reported.
     */
    private int scripts;
    /**
     * Toast count already reported.
     */
    private int toasts;
    /**
     * Newest reported notification, which the tap step opens.
     */
    Notification latest;
    /**
     * System screen started for a result and not yet answered by a result step.
     */
    private ShadowActivity.IntentForResult screen;
    /**
     * Permission request already answered, kept so the same request cannot be answered twice.
     */
    private ShadowActivity.PermissionsRequest dialog;
    /**
     * Target URI of an ok document result; document captures what the app writes there until
     * collect reports it.
     */
    private Uri written;
    private ByteArrayOutputStream document;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        print(start());
        // Without -Dscript only the start-up effects are printed.
        if (script == null) return;
        for (String line : Files.readAllLines(Path.of(script))) {
            // Blank lines and lines starting with # are skipped; each other line is echoed after >
            // before its effects.
            if (line.isBlank() || line.strip().startsWith("#")) continue;
            System.out.println("> " + line.strip());
            print(step(line.strip()));
        }
    }

    private static void print(List<String> lines) {
        lines.forEach(System.out::println);
    }

    /** Sets the device up as a phone with a strong biometric, then starts the app. */
    List<String> start() {
        Application app = RuntimeEnvironment.getApplication();
        SoftwareKeystore.install();
        CloudMessaging.reset();
        FingerprintSensor.reset();
        // The reset calls and PageWebView.clear drop state left by an earlier start; SCRIPTS is
        // static while scripts starts at 0 in each new host, so stale scripts would otherwise be
        // reported as this run's.
        PageWebView.clear();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        // setup takes the activity through create, start and resume as a launch would; settle then
        // lets start-up work finish before the first report.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        WebView page = activity.getBridge().getWebView();
        // Reports whether the window carries FLAG_SECURE, which keeps its content out of
        // screenshots and screen recording.
        boolean secure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        effects.add("app " + activity.getPackageName() + " shows " + page.getUrl() + ", secure " + secure);
        return collect();
    }

    /** Carries out one step and returns what the app did. */
    List<String> step(String line) {
        // Each $NAME becomes its kept value, or nothing if no response has had that field;
        // quoteReplacement keeps $ and backslashes in a value literal. Example: after a response
        // with data {"sealed":"X"}, openDraft with $sealed posts X.
        Matcher names = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)").matcher(line);
        StringBuilder expanded = new StringBuilder();
        while (names.find()) {
            names.appendReplacement(expanded, Matcher.quoteReplacement(kept.getOrDefault(names.group(1), "")));
        }
        names.appendTail(expanded);
        // At most four words, so the JSON of a call stays whole in words[3] even when it contains
        // spaces.
        String[] words = expanded.toString().split("\\s+", 4);
        try {
            switch (words[0]) {
                case "call" -> {
                    // Builds the message the page posts: callbackId, pluginId, methodName and
                    // options, with {} when no JSON is given.
                    JSONObject message = new JSONObject().put("callbackId", String.valueOf(++callbackId))
                        .put("pluginId", words[1]).put("methodName", words[2])
                        .put("options", new JSONObject(words.length > 3 ? words[3] : "{}"));
                    // Posts through the androidBridge JavaScript interface registered on the
                    // WebView, so the call takes the real bridge path.
                    MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                        .getJavascriptInterface("androidBridge");
                    bridge.postMessage(message.toString());
                }
                // pause then stop, and restart then resume, follow the order an activity sees when
                // it leaves the foreground and returns.
                case "stop" -> controller.pause().stop();
                case "resume" -> controller.restart().resume();
                case "permission" -> answerPermission("allow".equals(words[1]));
                case "token" -> CloudMessaging.newToken(activity.getApplication(), words[1]);
                case "push" -> {
                    // Parses everything after push rather than words, since the split would cut
                    // JSON containing spaces; every value becomes a string, as in an FCM data map.
                    JSONObject json = new JSONObject(expanded.substring("push".length()).strip());
                    Map<String, String> data = new HashMap<>();
                    json.keys().forEachRemaining(key -> data.put(key, json.optString(key)));
                    CloudMessaging.deliver(activity.getApplication(), data);
                }
                case "tap" -> {
                    if (latest == null) throw new IllegalStateException("no notification to tap");
                    // Delivers the Intent saved in the notification's content PendingIntent to the
                    // running MainActivity as a new intent, as a tap would.
                    controller.newIntent(shadowOf(latest.contentIntent).getSavedIntent());
                }
                case "browser" -> installBrowser(words[1], words.length > 2 && "default".equals(words[2]));
                case "finger" -> {
                    // read returns false when no prompt is open, which becomes an error effect.
                    if (!FingerprintSensor.read("ok".equals(words[1]))) throw new IllegalStateException("no fingerprint prompt is open");
                }
                // Splitting again with limit 3 keeps a result value with spaces whole; a missing
                // value becomes empty.
                case "result" -> answerScreen("ok".equals(words[1]), words.length > 2 ? expanded.toString().split("\\s+", 3)[2] : "");
                default -> throw new IllegalArgumentException("unknown step " + words[0]);
            }
        } catch (Exception e) {
            // A failing step becomes an error line instead of ending the run, falling back to the
            // exception itself when it has no message; loopers are still settled and effects
            // collected.
            effects.add("error " + (e.getMessage() != null ? e.getMessage() : e));
        }
        settle();
        return collect();
    }

    private void answerPermission(boolean allow) {
        // The shadow keeps returning the last request after it is answered, so comparing it with
        // dialog by identity catches a second answer to the same dialog.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == dialog) throw new IllegalStateException("no permission dialog is open");
        dialog = request;
        // The app-level grant is set first, so permission checks made from the result callback see
        // the answer.
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        // The answer is mirrored into the notification manager, so areNotificationsEnabled agrees
        // with the dialog.
        if (List.of(request.requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS)) {
            shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(allow);
        }
        // Every requested permission gets the same answer, delivered through the activity as the
        // system would so Capacitor can route it to the waiting call.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void installBrowser(String name, boolean isDefault) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        PackageManager packages = activity.getPackageManager();
        shadowOf(packages).installPackage(info);
        // Each browser gets one activity named PACKAGE.Browser.
        ComponentName browser = new ComponentName(name, name + ".Browser");
        shadowOf(packages).addActivityIfNotPresent(browser);
        // MAIN with CATEGORY_APP_BROWSER lets the app find the package as a browser; only a
        // default browser also gets a VIEW filter for browsable https data, so an https link
        // resolves to it alone.
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_APP_BROWSER);
        main.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packages).addIntentFilterForActivity(browser, main);
        if (isDefault) {
            IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
            links.addCategory(Intent.CATEGORY_BROWSABLE);
            links.addCategory(Intent.CATEGORY_DEFAULT);
            links.addDataScheme("https");
            shadowOf(packages).addIntentFilterForActivity(browser, links);
        }
    }

    private void answerScreen(boolean ok, String value) {
        if (screen == null) throw new IllegalStateException("no system screen is open");
        Intent open = screen.intent;
        // screen is cleared before answering, so one result answers exactly one screen.
        screen = null;
        Intent data = null;
        // A speech answer carries VALUE as the only entry of EXTRA_RESULTS.
        if (ok && RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(open.getAction())) {
            data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(value)));
        } else if (ok) {
            written = Uri.parse(value);
            document = new ByteArrayOutputStream();
            shadowOf(activity.getContentResolver()).registerOutputStream(written, document);
            data = new Intent().setData(written);
        }
        // cancel returns RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(open, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** Runs the app's threads until the posted work is done. */
    private void settle() {
        // Eight rounds, each idling every background looper and then moving the main looper's
        // clock one second, let work that hops between threads complete; work still posted after
        // the eighth round, or delayed beyond the eight seconds those rounds advance, stays
        // pending.
        for (int round = 0; round < 8; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
    }

    private List<String> collect() {
        // Reports only scripts added since the last collect, passing each to keep so later steps
        // can use its data.
        for (; scripts < PageWebView.SCRIPTS.size(); scripts++) {
            String script = PageWebView.SCRIPTS.get(scripts);
            effects.add("page <- " + script);
            keep(script);
        }
        // Each started activity is taken from the shadow once. A plain startActivity carries
        // request code -1, so only a start for a result becomes the screen a result step answers.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            effects.add("started " + describe(started.intent));
            if (started.requestCode >= 0) screen = started;
        }
        for (StatusBarNotification posted : shadowOf(activity.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // Notifications reported before are skipped; a newly posted Notification object counts
            // as new even under the same tag.
            if (!seen.add(notification)) continue;
            latest = notification;
            // Line format: notified TAG: title | text -> data URI of the content intent, or null
            // when there is none.
            effects.add("notified " + posted.getTag() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> "
                + (notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent().getDataString()));
        }
        // When several toasts appear in one step, only the latest text is reported.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            effects.add("toast " + ShadowToast.getTextOfLatestToast());
        }
        // An empty stream is not reported, so a document stays pending until the app writes to it;
        // once reported it is dropped and later writes are no longer shown.
        if (document != null && document.size() > 0) {
            effects.add("wrote " + written + " " + document.size() + " bytes: " + document.toString(StandardCharsets.UTF_8));
            document = null;
        }
        List<String> done = new ArrayList<>(effects);
        effects.clear();
        return done;
    }

    // The page keeps the fields of each response's data.
    private void keep(String script) {
        Matcher response = RESPONSE.matcher(script);
        // Scripts not of that form are ignored.
        if (!response.matches()) return;
        try {
            JSONObject data = new JSONObject(response.group(1)).optJSONObject("data");
            // Each field is kept as its JSON text, so numbers and nested objects become strings; a
            // response without data leaves kept unchanged, and unparsable JSON is ignored.
            if (data != null) data.keys().forEachRemaining(key -> kept.put(key, data.opt(key).toString()));
        } catch (org.json.JSONException ignored) {}
    }

    static String describe(Intent intent) {
        // A chooser is described as chooser [A, B]: its main target first, then its initial
        // intents, each described recursively.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            List<String> targets = new ArrayList<>();
            Intent first = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (first != null) targets.add(describe(first));
            Parcelable[] more = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
            if (more != null) for (Parcelable target : more) targets.add(describe((Intent) target));
            return "chooser " + targets;
        }
        // Otherwise the action comes first, then data, type and title when present, then the
        // component class or else the package. Example: CREATE_DOCUMENT for text/plain titled
        // nota.txt gives android.intent.action.CREATE_DOCUMENT type text/plain title nota.txt.
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getDataString() != null) text.append(' ').append(intent.getDataString());
        if (intent.getType() != null) text.append(" type ").append(intent.getType());
        if (intent.getStringExtra(Intent.EXTRA_TITLE) != null) text.append(" title ").append(intent.getStringExtra(Intent.EXTRA_TITLE));
        if (intent.getComponent() != null) text.append(" in ").append(intent.getComponent().getClassName());
        else if (intent.getPackage() != null) text.append(" in ").append(intent.getPackage());
        return text.toString();
    }
}
