/*
 * Starts the app once and checks that every plugin the page calls is registered, that the window
 * draws edge to edge, and that the access plugin answers a state query for a known access and
 * rejects an unknown access name.
 */
package com.telnerix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Hote.Page.class)
public class DemarrageTest {

    @Test
    public void lAppDemarreEtSesGreffonsRepondentALaPage() throws Exception {
        Hote hote = new Hote();
        for (String greffon : new String[] {"AutorisationDePosition", "AccesDuTelephone", "FondDeLaFenetre",
                "AttestationAndroid", "CarteNative", "VerificationOta", "CapacitorUpdater"}) {
            assertNotNull(greffon, hote.bridge.getPlugin(greffon));
        }
        // decorFitsSystemWindows is not public on Window, so it is read by reflection; false means
        // the content extends behind the system bars.
        assertFalse("edge to edge", ReflectionHelpers.<Boolean>callInstanceMethod(hote.activite.getWindow(), "decorFitsSystemWindows"));
        String etat = hote.appeler("AccesDuTelephone", "etat", "{\"acces\":\"camera\"}");
        assertTrue(etat, etat.contains("\"success\":true") && etat.contains("\"etat\":\"a-demander\""));
        String inconnu = hote.appeler("AccesDuTelephone", "etat", "{\"acces\":\"micro\"}");
        assertTrue(inconnu, inconnu.contains("\"success\":false") && inconnu.contains("Accès inconnu"));
    }
}
