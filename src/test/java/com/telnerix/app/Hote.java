/*
 * Every helper pumps the main looper before returning, so work the app posted to the main thread
 * has already run when a test looks at the results. Answers reach the static REPONSES list through
 * the Page shadow. envoyer matches them by callbackId, while nouvellesReponses and
 * activitesOuvertes each keep a read position, so every call returns only what is new. The dialog
 * and picker helpers rely on state left behind by the call that opened the dialog or picker, so
 * build one Hote per test.
 */
package com.telnerix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part, as Android and the page play it: starts MainActivity under Robolectric, posts the
 * page's messages on the "androidBridge" JavaScript interface, keeps every answer that the bridge hands
 * to window.Capacitor.fromNative, and answers the dialogs and pickers that the app opens.
 * Needs @Config(shadows = Hote.Page.class).
 */
public final class Hote {
    /**
     * Prefix of the script the bridge evaluates to answer the page; what follows it, less the
     * closing parenthesis, is the answer's JSON.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * Static because Robolectric creates the Page shadow itself, with no reference to any Hote;
     * each Hote constructor clears it, so it holds only the latest Hote's answers.
     */
    static final List<String> REPONSES = new CopyOnWriteArrayList<>();

    /** The web view as Robolectric has it, keeping every script evaluated rather than the last. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> rappel) {
            // Keeps ShadowWebView's own handling of the script and callback before recording it.
            super.evaluateJavascript(script, rappel);
            if (script.startsWith(FROM_NATIVE)) {
                // For a script written as window.Capacitor.fromNative({...}) this keeps {...},
                // which relies on the script ending with the closing parenthesis.
                REPONSES.add(script.substring(FROM_NATIVE.length(), script.length() - 1));
            }
        }
    }

    /** The phone's contacts provider, holding the one contact that the user picks. */
    public static class Contacts extends ContentProvider {
        /**
         * Set by choisirUnContact just before the picker result is delivered; static because
         * Robolectric creates the provider instance.
         */
        static String nom;
        static String numero;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] colonnes, String selection, String[] arguments, String ordre) {
            // Answers any URI and selection with one row holding exactly the requested columns:
            // number and display name filled in, every other column null.
            MatrixCursor curseur = new MatrixCursor(colonnes);
            Object[] ligne = new Object[colonnes.length];
            for (int i = 0; i < colonnes.length; i++) {
                ligne[i] = ContactsContract.CommonDataKinds.Phone.NUMBER.equals(colonnes[i]) ? numero
                    : ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME.equals(colonnes[i]) ? nom : null;
            }
            curseur.addRow(ligne);
            return curseur;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues valeurs) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] arguments) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues valeurs, String selection, String[] arguments) {
            return 0;
        }
    }

    public final ActivityController<MainActivity> controleur;
    public final MainActivity activite;
    public final Bridge bridge;
    private final MessageHandler androidBridge;
    private int reponsesLues;
    private Intent selecteur;
    private ShadowActivity.PermissionsRequest demandeRepondue;
    private long debutDuToucher;
    private int appels;

    /**
     * The order matters: the WebView package and the contacts provider must exist before the
     * activity is built, and REPONSES is cleared before startup so that answers from this
     * activity's own start are kept.
     */
    public Hote() {
        // Bridge.isMinimumWebViewInstalled() reads the WebView package, which a device has.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        REPONSES.clear();
        // Registered under the contacts authority so the app's lookup of the picked contact's URI
        // reaches Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // setup() takes the activity through create, start and resume, which brings up the bridge
        // and its plugins.
        controleur = Robolectric.buildActivity(MainActivity.class).setup();
        activite = controleur.get();
        bridge = activite.getBridge();
        // The handler the bridge registered on its web view; posting to it is how the page's calls
        // enter the bridge.
        androidBridge = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        pomper();
        // Once the window is laid out, animation frames come as the clock moves, as on a device.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Posts a page message as native-bridge.js does. Returns its answer, or null when the call waits
     * for the user, for Android or for events (a dialog, a picker, a listener).
     */
    public String envoyer(String message) throws Exception {
        // optString gives an empty id for a message with no callbackId, and that id then matches
        // only answers that also lack one.
        String callbackId = new JSONObject(message).optString("callbackId");
        // Only answers added after this point are searched, so an older answer carrying the same
        // id is never taken.
        int avant = REPONSES.size();
        androidBridge.postMessage(message);
        // Polls for up to 20 seconds of wall time, sleeping 5 ms and pumping the main looper on
        // each round, because the plugin method runs through the bridge's executor and not inline.
        for (long fin = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < fin; Thread.sleep(5)) {
            pomper();
            for (String reponse : REPONSES.subList(avant, REPONSES.size())) {
                if (callbackId.equals(new JSONObject(reponse).optString("callbackId"))) return reponse;
            }
            // A saved call is one the plugin kept so it can answer later; the test then gets null
            // instead of waiting out the timeout.
            if (bridge.getSavedCall(callbackId) != null) {
                // The plugin's thread finishes the method (the dialog or picker it opens) first.
                CountDownLatch fini = new CountDownLatch(1);
                // The runnable queues behind the plugin method on the bridge's executor, so the
                // latch opens only after that method has returned.
                bridge.execute(fini::countDown);
                fini.await();
                pomper();
                return null;
            }
        }
        throw new AssertionError("no answer for callback " + callbackId);
    }

    /** Calls a plugin method as the page does; options is a JSON object. */
    public String appeler(String plugin, String methode, String options) throws Exception {
        // Ids count up from 1 for each Hote; options is pasted in as raw text and must already be
        // a JSON object.
        return envoyer("{\"callbackId\":\"" + ++appels + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + methode + "\",\"options\":" + options + "}");
    }

    /** The answers that came since the last call, in their order. */
    public List<String> nouvellesReponses() {
        pomper();
        // Answers that envoyer already returned are in REPONSES too, so they come back here unless
        // an earlier call has passed them; the copy keeps the result fixed as more answers arrive.
        List<String> nouvelles = new ArrayList<>(REPONSES.subList(reponsesLues, REPONSES.size()));
        reponsesLues += nouvelles.size();
        return nouvelles;
    }

    /** The activities that the app opened since the last call. */
    public List<Intent> activitesOuvertes() {
        pomper();
        List<Intent> ouvertes = new ArrayList<>();
        // Drains Robolectric's queue of started activities, so each intent is returned by exactly
        // one call.
        for (Intent intent; (intent = shadowOf(activite).getNextStartedActivity()) != null; ouvertes.add(intent)) {
            // The latest picker is kept for choisirUnContact, because once drained it can no
            // longer be found in the queue.
            if (Intent.ACTION_PICK.equals(intent.getAction())) selecteur = intent;
        }
        return ouvertes;
    }

    /** The user answers the open permission dialog. */
    public void repondreALaDemande(boolean accorde) {
        ShadowActivity.PermissionsRequest demande = shadowOf(activite).getLastRequestedPermission();
        // Compared by identity: Robolectric keeps the last request after it is answered, so
        // without this check the same dialog could be answered twice.
        if (demande == null || demande == demandeRepondue) throw new IllegalStateException("no permission dialog is open");
        demandeRepondue = demande;
        if (accorde) {
            // Granting or denying at the application level makes the app's later permission checks
            // report the user's choice, not just this one result.
            shadowOf(activite.getApplication()).grantPermissions(demande.requestedPermissions);
        } else {
            shadowOf(activite.getApplication()).denyPermissions(demande.requestedPermissions);
        }
        // Every permission in the request gets the same outcome; there is no way to give a mixed
        // answer.
        int[] resultats = new int[demande.requestedPermissions.length];
        Arrays.fill(resultats, accorde ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Delivered as Android delivers the permission dialog's result, which also closes the dialog.
        Intent reponse = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", demande.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", resultats);
        ReflectionHelpers.callInstanceMethod(activite, "dispatchActivityResult",
            ClassParameter.from(String.class, "@android:requestPermissions:"),
            ClassParameter.from(int.class, demande.requestCode),
            ClassParameter.from(int.class, Activity.RESULT_OK),
            ClassParameter.from(Intent.class, reponse),
            ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        pomper();
    }

    /** The user picks a phone contact in the open picker, or leaves it when nom is null. */
    public void choisirUnContact(String nom, String numero) {
        // Drains first so that a picker opened since the last drain is picked up.
        activitesOuvertes();
        if (selecteur == null) throw new IllegalStateException("no contact picker is open");
        Intent choix = null;
        if (nom != null) {
            Contacts.nom = nom;
            Contacts.numero = numero;
            // Points at contact row 1 under the phone content URI; Contacts ignores the id and
            // answers with the static name and number.
            choix = new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1"));
        }
        // A null nom sends RESULT_CANCELED with no data, as when the user backs out of the picker.
        shadowOf(activite).receiveResult(selecteur, nom != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, choix);
        // Cleared so that a second answer needs a newly opened picker.
        selecteur = null;
        pomper();
    }

    /** A finger on the screen, in pixels, dispatched to the web view as Android does. */
    public void toucher(int action, float x, float y) {
        long maintenant = SystemClock.uptimeMillis();
        // Every event of one gesture carries the down time of its ACTION_DOWN, so move and up
        // events reuse the value stored here; a move sent before any down gets down time 0.
        if (action == MotionEvent.ACTION_DOWN) debutDuToucher = maintenant;
        MotionEvent evenement = MotionEvent.obtain(debutDuToucher, maintenant, action, x, y, 0);
        evenement.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        bridge.getWebView().dispatchTouchEvent(evenement);
        // Hands the event back to MotionEvent's pool once the web view has handled it.
        evenement.recycle();
        pomper();
    }

    /** Lets time pass on the app's clock. */
    public void attendre(long ms) {
        // A frame at a time, so that animations see each frame as on a device.
        long image = ShadowChoreographer.getFrameDelay().toMillis();
        // Steps one frame at a time and shortens the last step: if a frame were 16 ms,
        // attendre(40) would idle 16, 16 and then 8 ms; zero or a negative value does nothing.
        for (long passe = 0; passe < ms; passe += image) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(image, ms - passe)));
        }
    }

    /** Lets the main thread run for a frame, as time passes on a device while the host waits. */
    private void pomper() {
        // A single 1 ms step runs whatever the main thread has due without letting much time pass.
        attendre(1);
    }
}
