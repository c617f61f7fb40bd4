/*
 * Sets the window background colour and the contrast of the status-bar and navigation-bar icons
 * from options sent by the web layer. It rejects the call before touching the window when the
 * colour does not parse.
 */
package com.telnerix.app;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FondDeLaFenetre")
public class FondDeLaFenetrePlugin extends Plugin {

    @PluginMethod
    public void appliquer(PluginCall call) {
        // With no options the window turns white and the icons dark.
        String couleur = call.getString("couleur", "#FFFFFF");
        // Boolean.TRUE.equals treats a null result as false.
        boolean iconesSombres = Boolean.TRUE.equals(call.getBoolean("iconesSombres", true));
        int teinte;
        try {
            // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws on anything else.
            teinte = Color.parseColor(couleur);
        } catch (IllegalArgumentException e) {
            call.reject("couleur invalide");
            return;
        }
        // Window changes have to run on the UI thread; the call resolves only after they are
        // applied.
        getActivity().runOnUiThread(() -> {
            Window fenetre = getActivity().getWindow();
            fenetre.setBackgroundDrawable(new ColorDrawable(teinte));
            fenetre.getDecorView().setBackgroundColor(teinte);
            WindowInsetsControllerCompat commandes = WindowCompat.getInsetsController(fenetre, fenetre.getDecorView());
            // A "light" bar appearance means dark icons, which is why iconesSombres is passed as
            // is.
            commandes.setAppearanceLightStatusBars(iconesSombres);
            commandes.setAppearanceLightNavigationBars(iconesSombres);
            call.resolve();
        });
    }
}
