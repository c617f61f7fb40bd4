/*
 * Location-only permission plugin that answers with "accordee", "reglages" or "refusee". It tests
 * real grants with ContextCompat, where either fine or coarse location counts. demander returns
 * early when access is granted. It opens the app settings page when DecisionDAcces asks for that,
 * and otherwise shows the system prompt, whose answer apresLaDemande reports.
 */
package com.telnerix.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "AutorisationDePosition",
    permissions = {
        @Permission(alias = "position", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        }),
    }
)
public class AutorisationDePositionPlugin extends Plugin {

    @PluginMethod
    public void demander(PluginCall call) {
        // Coarse location alone counts as granted, so an app with only approximate location
        // resolves "accordee" here.
        if (accordee()) {
            resoudre(call, "accordee");
            return;
        }
        // Only OUVRIR_LES_REGLAGES turns aside here; any other action falls through to the system
        // request.
        if (DecisionDAcces.apresUnAppui(getPermissionState("position"))
                == DecisionDAcces.Action.OUVRIR_LES_REGLAGES) {
            Intent reglages = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null)
            );
            reglages.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(reglages);
            // Resolves "reglages" at once; the page must ask again once the user is back to learn
            // the outcome.
            resoudre(call, "reglages");
            return;
        }
        requestPermissionForAlias("position", call, "apresLaDemande");
    }

    @PermissionCallback
    private void apresLaDemande(PluginCall call) {
        // Checks the actual grants again, and reports any case that is not granted as "refusee".
        resoudre(call, accordee() ? "accordee" : "refusee");
    }

    private boolean accordee() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void resoudre(PluginCall call, String etat) {
        JSObject resultat = new JSObject();
        resultat.put("etat", etat);
        call.resolve(resultat);
    }
}
