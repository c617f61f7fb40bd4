/*
 * Robolectric tests of the VerificationOta plugin, reached through Hote.appeler with an empty JSON
 * argument, and of VerificationOtaPlugin.cles. The first test serves a one-page zip from
 * ServeurOta under successive sequence and coquilleMinimale values. For each answer it also checks
 * the accepted sequence, the unpacked files and the bundle id stored for the next start. Its steps
 * share one Hote and one zip, so their order matters: each check starts from the sequence the
 * previous one left.
 */
package com.telnerix.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpsServer;
import com.telnerix.app.Hote;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import serveurota.ServeurOta;

/** Against the OTA server stand-in on https://localhost:8443, the app's setting. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Hote.Page.class)
public class OtaTest {
    /**
     * Serves only as parsing input, and cles must return it unchanged under each name.
     */
    private static final String CLE = "Ghn9TNE7MlzgYxbs3bHjwJFoXikW0fH8yVHVMR3EQcE=";
    @Rule
    public final TemporaryFolder dossier = new TemporaryFolder();

    private JSONObject appeler(Hote hote, String methode) throws Exception {
        return new JSONObject(hote.appeler("VerificationOta", methode, "{}")).getJSONObject("data");
    }

    /**
     * Port 8443 must match the app's server setting. ServeurOta hashes the zip once, when it
     * starts, and reads the file again at each download.
     */
    private HttpsServer publier(Path zip, long sequence, long coquilleMinimale) throws Exception {
        return ServeurOta.demarrer(zip, "1.0.1", sequence, coquilleMinimale, 8443, Path.of("target/ota/serveur.p12"));
    }

    @Test
    public void laMiseAJourSigneeEstTelechargeeEtProgrammee() throws Exception {
        Path zip = dossier.newFile("paquet.zip").toPath();
        try (ZipOutputStream sortie = new ZipOutputStream(Files.newOutputStream(zip))) {
            sortie.putNextEntry(new ZipEntry("index.html"));
            sortie.write("<p>1.0.1</p>".getBytes(StandardCharsets.UTF_8));
        }
        Hote hote = new Hote();
        assertEquals("{\"coquille\":1,\"plancher\":1,\"sequenceAcceptee\":1}", appeler(hote, "versions").toString());

        HttpsServer serveur = publier(zip, 5, 1);
        try {
            assertEquals("{\"issue\":\"PRETE\"}", appeler(hote, "chercherUneMiseAJour").toString());
            // If no versions folder exists, listFiles gives null, and the next line fails with a
            // NullPointerException instead of an assertion.
            File[] paquets = new File(hote.activite.getFilesDir(), "versions").listFiles();
            assertEquals(1, paquets.length);
            assertEquals("<p>1.0.1</p>", Files.readString(paquets[0].toPath().resolve("index.html")));
            assertEquals(paquets[0].getName(), hote.activite.getSharedPreferences("CapacitorUpdater", Context.MODE_PRIVATE).getString("prochainPaquet", null));
            assertEquals(5, appeler(hote, "versions").getLong("sequenceAcceptee"));
            // The same manifest's sequence 5 is now the accepted one, so asking again is expected
            // to answer A_JOUR.
            assertEquals("A_JOUR", appeler(hote, "chercherUneMiseAJour").getString("issue"));
        } finally {
            // Stopped in finally so that port 8443 is free for the next publier, even when an
            // assertion fails.
            serveur.stop(0);
        }

        serveur = publier(zip, 6, 2);
        try {
            // The app's coquille is 1, below this manifest's coquilleMinimale of 2.
            assertEquals("NOUVEL_APK", appeler(hote, "chercherUneMiseAJour").getString("issue"));
        } finally {
            serveur.stop(0);
        }

        // The zip changes on the server's disk after it signed: the sequence is kept only after a success.
        serveur = publier(zip, 6, 1);
        try {
            // The download now returns these three bytes, while the manifest still carries the
            // digest taken at start.
            Files.write(zip, new byte[] {1, 2, 3});
            assertEquals("{\"issue\":\"REFUS\",\"raison\":\"PAQUET_REFUSE\"}", appeler(hote, "chercherUneMiseAJour").toString());
            assertEquals(5, appeler(hote, "versions").getLong("sequenceAcceptee"));
        } finally {
            serveur.stop(0);
        }
        // No server listens on 8443 any more.
        assertEquals("{\"issue\":\"REFUS\",\"raison\":\"INDISPONIBLE\"}", appeler(hote, "chercherUneMiseAJour").toString());
    }

    @Test
    public void clesDuServeur() {
        assertEquals(Map.of("a", CLE, "b", CLE), VerificationOtaPlugin.cles("a=" + CLE + ";b=" + CLE));
        assertTrue(VerificationOtaPlugin.cles(null).isEmpty());
        assertTrue(VerificationOtaPlugin.cles("").isEmpty());
        // One malformed entry empties the whole map.
        assertTrue(VerificationOtaPlugin.cles("a=" + CLE + ";b=court=").isEmpty());
        assertTrue(VerificationOtaPlugin.cles("a=" + CLE + ";=" + CLE).isEmpty());
        assertTrue(VerificationOtaPlugin.cles("a" + CLE).isEmpty());
    }
}
