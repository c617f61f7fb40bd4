/*
 * Drives the phone-access plugins through Hote as the page would, checking their JSON answers and
 * the settings screen that opens after a refusal. Each test builds a fresh Hote, so no permission
 * starts granted and callback ids start at 1. activitesOuvertes and nouvellesReponses both drain
 * what they return, so a bare call to either one clears the slate before the next check.
 */
package com.telnerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.PermissionState;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Hote.Page.class)
public class AccesTest {
    private final Hote hote = new Hote();

    /**
     * Matches substrings of the raw answer, so the key order and spacing of the bridge's JSON must
     * stay as written; the answer itself is the failure message.
     */
    private void assertEtat(String etat, String reponse) {
        assertTrue(reponse, reponse.contains("\"success\":true") && reponse.contains("\"etat\":\"" + etat + "\""));
    }

    /**
     * Expects exactly one newly opened activity: the app's own details page in the system
     * settings, addressed by its package URI.
     */
    private void assertReglagesOuverts() {
        List<Intent> ouvertes = hote.activitesOuvertes();
        assertEquals(1, ouvertes.size());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ouvertes.get(0).getAction());
        assertEquals("package:com.telnerix.app", ouvertes.get(0).getDataString());
    }

    /**
     * A null answer shows the call is waiting on the permission dialog; once the dialog is
     * answered, the last answer since the previous drain is that call's resolution.
     */
    private String apresLaDemande(String plugin, String options, boolean accorde) throws Exception {
        assertNull(hote.appeler(plugin, "demander", options));
        hote.repondreALaDemande(accorde);
        List<String> reponses = hote.nouvellesReponses();
        return reponses.get(reponses.size() - 1);
    }

    @Test
    public void unRefusMeneAuxReglages() throws Exception {
        assertEtat("a-demander", hote.appeler("AccesDuTelephone", "etat", "{\"acces\":\"position\"}"));
        assertEtat("refusee", apresLaDemande("AccesDuTelephone", "{\"acces\":\"position\"}", false));
        // Drains the activity queue so the check below sees only what the second request opens.
        hote.activitesOuvertes();
        // After a refusal, asking again answers at once with the refused state and sends the user
        // to settings instead of showing a dialog.
        assertEtat("refusee", hote.appeler("AccesDuTelephone", "demander", "{\"acces\":\"position\"}"));
        assertReglagesOuverts();
        assertEtat("reglages", hote.appeler("AutorisationDePosition", "demander", "{}"));
        assertReglagesOuverts();
        assertTrue(hote.appeler("AccesDuTelephone", "ouvrirLesReglages", "{}").contains("\"success\":true"));
        assertReglagesOuverts();
    }

    @Test
    public void unAccordEstGarde() throws Exception {
        assertEtat("accordee", apresLaDemande("AutorisationDePosition", "{}", true));
        // Drains so the empty-list check below covers only the repeated request.
        hote.activitesOuvertes();
        assertEtat("accordee", hote.appeler("AutorisationDePosition", "demander", "{}"));
        assertEquals(List.of(), hote.activitesOuvertes());
        assertEtat("accordee", apresLaDemande("AccesDuTelephone", "{\"acces\":\"camera\"}", true));
        // An access name outside the known set fails with an error message instead of giving a
        // state.
        assertTrue(hote.appeler("AccesDuTelephone", "demander", "{\"acces\":\"micro\"}").contains("Accès inconnu"));
    }

    @Test
    public void leContactChoisiRevientALaPage() throws Exception {
        // A null answer means the picker is open and the call waits for the user.
        assertNull(hote.appeler("AccesDuTelephone", "choisirUnContact", "{}"));
        hote.choisirUnContact("Ana Lima", "+33 6 12 34 56 78");
        assertTrue(hote.nouvellesReponses().get(0).contains("\"data\":{\"nom\":\"Ana Lima\",\"numero\":\"+33 6 12 34 56 78\"}"));
        assertNull(hote.appeler("AccesDuTelephone", "choisirUnContact", "{}"));
        // Backing out of the picker still resolves the call, with empty data.
        hote.choisirUnContact(null, null);
        assertTrue(hote.nouvellesReponses().get(0).contains("\"data\":{}"));
    }

    @Test
    public void decisionDAcces() {
        assertEquals("accordee", DecisionDAcces.etat(PermissionState.GRANTED));
        assertEquals("refusee", DecisionDAcces.etat(PermissionState.DENIED));
        assertEquals("a-demander", DecisionDAcces.etat(PermissionState.PROMPT_WITH_RATIONALE));
        // A missing state counts as not yet asked, both for the state shown and for what a tap
        // does.
        assertEquals("a-demander", DecisionDAcces.etat(null));
        assertEquals(DecisionDAcces.Action.RIEN, DecisionDAcces.apresUnAppui(PermissionState.GRANTED));
        assertEquals(DecisionDAcces.Action.OUVRIR_LES_REGLAGES, DecisionDAcces.apresUnAppui(PermissionState.DENIED));
        assertEquals(DecisionDAcces.Action.DEMANDER, DecisionDAcces.apresUnAppui(PermissionState.PROMPT));
        assertEquals(DecisionDAcces.Action.DEMANDER, DecisionDAcces.apresUnAppui(null));
    }
}
