/*
 * Exposes to the web layer the permission state of two aliases, "position" and "camera", plus a
 * phone contact picker. Both etat and demander first check the alias with connu, then report
 * through resoudre, which turns Capacitor's PermissionState into a status string via
 * DecisionDAcces. demander asks DecisionDAcces what a tap should do: show the system prompt
 * (answered in apresLaDemande), open the app's settings page, or just report the state.
 * choisirUnContact starts a pick activity whose result comes back in apresLeChoix.
 */
package com.telnerix.app;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "AccesDuTelephone",
    permissions = {
        @Permission(alias = "position", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        }),
        @Permission(alias = "camera", strings = {
            Manifest.permission.CAMERA,
        }),
    }
)
public class AccesDuTelephonePlugin extends Plugin {

    @PluginMethod
    public void etat(PluginCall call) {
        String acces = call.getString("acces");
        // connu also rejects a missing alias, since comparing a literal with null is false, so
        // getPermissionState only ever sees a declared alias.
        if (!connu(acces)) {
            call.reject("Accès inconnu");
            return;
        }
        resoudre(call, acces);
    }

    @PluginMethod
    public void demander(PluginCall call) {
        String acces = call.getString("acces");
        if (!connu(acces)) {
            call.reject("Accès inconnu");
            return;
        }
        // For example, DENIED gives OUVRIR_LES_REGLAGES, while GRANTED gives RIEN and falls to the
        // default branch, which reports at once.
        switch (DecisionDAcces.apresUnAppui(getPermissionState(acces))) {
            case DEMANDER:
                // Capacitor keeps the call pending until the user answers; the string must match
                // the name of the annotated callback below.
                requestPermissionForAlias(acces, call, "apresLaDemande");
                return;
            case OUVRIR_LES_REGLAGES:
                ouvrirLaPageDeLApplication();
                // Resolves immediately with the state as it is when settings opens, not after the
                // user comes back.
                resoudre(call, acces);
                return;
            default:
                resoudre(call, acces);
        }
    }

    @PermissionCallback
    private void apresLaDemande(PluginCall call) {
        // The callback receives only the saved call, so the alias is read again from its options.
        resoudre(call, call.getString("acces"));
    }

    @PluginMethod
    public void ouvrirLesReglages(PluginCall call) {
        ouvrirLaPageDeLApplication();
        call.resolve();
    }

    @PluginMethod
    public void choisirUnContact(PluginCall call) {
        // Picking from phone data rows returns a row URI whose columns include the display name
        // and number.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(call, intent, "apresLeChoix");
    }

    @ActivityCallback
    private void apresLeChoix(PluginCall call, ActivityResult result) {
        JSObject contact = new JSObject();
        // A cancelled pick carries no data intent, so contactUri stays null and an empty object is
        // resolved.
        Uri contactUri = result.getData() == null ? null : result.getData().getData();
        if (contactUri != null) {
            String[] colonnes = new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            };
            // try-with-resources closes the cursor; query can return null, which the next line
            // checks.
            try (Cursor curseur = getContext().getContentResolver().query(contactUri, colonnes, null, null, null)) {
                if (curseur != null && curseur.moveToFirst()) {
                    // Indices 0 and 1 follow the order of colonnes.
                    contact.put("nom", curseur.getString(0));
                    contact.put("numero", curseur.getString(1));
                }
            }
        }
        call.resolve(contact);
    }

    private boolean connu(String acces) {
        return "position".equals(acces) || "camera".equals(acces);
    }

    private void ouvrirLaPageDeLApplication() {
        Intent reglages = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getContext().getPackageName(), null)
        );
        reglages.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(reglages);
    }

    private void resoudre(PluginCall call, String acces) {
        JSObject resultat = new JSObject();
        // For example, GRANTED becomes "accordee".
        resultat.put("etat", DecisionDAcces.etat(getPermissionState(acces)));
        call.resolve(resultat);
    }
}
