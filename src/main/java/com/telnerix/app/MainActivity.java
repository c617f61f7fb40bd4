/*
 * Entry activity that registers the app's Capacitor plugins and lets content draw behind the
 * system bars.
 */
package com.telnerix.app;

import android.os.Bundle;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.telnerix.carte.CarteNativePlugin;
import com.telnerix.ota.VerificationOtaPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge from the
        // registered list.
        registerPlugin(AutorisationDePositionPlugin.class);
        registerPlugin(AccesDuTelephonePlugin.class);
        registerPlugin(FondDeLaFenetrePlugin.class);
        registerPlugin(AttestationAndroidPlugin.class);
        registerPlugin(CarteNativePlugin.class);
        registerPlugin(VerificationOtaPlugin.class);

        super.onCreate(savedInstanceState);
        // With false, the content extends under the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }
}
