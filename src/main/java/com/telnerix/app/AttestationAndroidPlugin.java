/*
 * Produces a reCAPTCHA token for the "app_check" action and returns it to the web layer. executer
 * needs a non-empty key and reuses the cached RecaptchaTasksClient when the key matches the one it
 * was built with. Otherwise it fetches a client asynchronously and caches it with its key.
 * produire runs the task and then resolves with {jeton} or rejects.
 */
package com.telnerix.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.recaptcha.Recaptcha;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.android.recaptcha.RecaptchaTasksClient;

@CapacitorPlugin(name = "AttestationAndroid")
public class AttestationAndroidPlugin extends Plugin {
    private static final String ACTION = "app_check";

    /**
     * client and cleDuClient are set together on success, so a different key always forces a new
     * fetch.
     */
    private RecaptchaTasksClient client;
    private String cleDuClient;

    @PluginMethod
    public void executer(PluginCall call) {
        // The "" default sends a missing key to the empty check; the null check covers an explicit
        // null.
        String cle = call.getString("cle", "");
        if (cle == null || cle.isEmpty()) {
            call.reject("cle absente");
            return;
        }
        // Example: two calls with the same key K; the first fetches a client, the second reuses
        // it.
        if (client != null && cle.equals(cleDuClient)) {
            produire(call, client);
            return;
        }
        // The listeners run later; the call stays pending until one of them resolves or rejects
        // it.
        Recaptcha.fetchTaskClient(getActivity().getApplication(), cle)
            .addOnSuccessListener(client -> {
                this.client = client;
                this.cleDuClient = cle;
                produire(call, client);
            })
            .addOnFailureListener(e -> call.reject("initialisation reCAPTCHA impossible"));
    }

    private void produire(PluginCall call, RecaptchaTasksClient client) {
        client.executeTask(RecaptchaAction.custom(ACTION))
            .addOnSuccessListener(jeton -> {
                JSObject resultat = new JSObject();
                resultat.put("jeton", jeton);
                call.resolve(resultat);
            })
            .addOnFailureListener(e -> call.reject("preuve reCAPTCHA impossible"));
    }
}
