/*
 * Checks two plugins through the page's bridge. The window plugin paints the decor view's
 * background and sets how the system bar icons look, and the attestation plugin must give a new
 * non-empty token on every call and requires a site key.
 */
package com.telnerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Hote.Page.class)
public class FenetreEtAttestationTest {
    private final Hote hote = new Hote();

    /**
     * iconesSombres maps onto the light-appearance flags of both the status and navigation bars,
     * since a light bar is the one drawn with dark icons.
     */
    private void assertFond(int couleur, boolean iconesSombres) {
        View decor = hote.activite.getWindow().getDecorView();
        assertEquals(couleur, ((ColorDrawable) decor.getBackground()).getColor());
        WindowInsetsControllerCompat commandes = WindowCompat.getInsetsController(hote.activite.getWindow(), decor);
        assertEquals(iconesSombres, commandes.isAppearanceLightStatusBars());
        assertEquals(iconesSombres, commandes.isAppearanceLightNavigationBars());
    }

    @Test
    public void laFenetrePrendLaCouleurDemandee() throws Exception {
        assertTrue(hote.appeler("FondDeLaFenetre", "appliquer", "{\"couleur\":\"#1E88E5\",\"iconesSombres\":false}")
            .contains("\"success\":true"));
        assertFond(Color.parseColor("#1E88E5"), false);
        // With iconesSombres left out, a white background still gets dark icons, so the flag is
        // worked out from the colour when it is absent.
        hote.appeler("FondDeLaFenetre", "appliquer", "{\"couleur\":\"#FFFFFF\"}");
        assertFond(Color.WHITE, true);
        // An unparsable colour is refused and leaves the previous background and icons as they
        // were.
        assertTrue(hote.appeler("FondDeLaFenetre", "appliquer", "{\"couleur\":\"bleu\"}").contains("couleur invalide"));
        assertFond(Color.WHITE, true);
    }

    @Test
    public void chaqueAttestationDonneUnNouveauJeton() throws Exception {
        String premier = jeton(hote.appeler("AttestationAndroid", "executer", "{\"cle\":\"6Lc-site-key-A\"}"));
        String second = jeton(hote.appeler("AttestationAndroid", "executer", "{\"cle\":\"6Lc-site-key-A\"}"));
        assertFalse(premier.isEmpty());
        assertNotEquals(premier, second);
        // An empty key and a missing key are refused alike.
        assertTrue(hote.appeler("AttestationAndroid", "executer", "{\"cle\":\"\"}").contains("cle absente"));
        assertTrue(hote.appeler("AttestationAndroid", "executer", "{}").contains("cle absente"));
    }

    /**
     * Reads data.jeton from a resolved answer; a rejected call has no data, so this throws.
     */
    private static String jeton(String reponse) throws Exception {
        return new JSONObject(reponse).getJSONObject("data").getString("jeton");
    }
}
