/*
 * Turns a script file into a run of the app. Each non-blank line is either a page message, posted
 * unchanged with its own callbackId, or a host action that Hote plays as the user or Android
 * would. After every line it prints, as JSON, the activities opened and the answers received since
 * the previous line, so the output follows the input line by line. A line with an unknown host
 * action or touch action stops the run with that line as the message.
 */
package com.telnerix.app;

import android.content.Intent;
import android.view.MotionEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (README): MainActivity under Robolectric, fed the JSON lines of the file named by
 * -Dlignes. A line with "pluginId" is posted to the bridge as the page does; a line with "hote" is
 * the user or Android. Every answer the bridge sends back to the page and every activity the app
 * opens is printed, one a line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Hote.Page.class)
public class Lanceur {

    @Test
    public void lancer() throws Exception {
        Hote hote = new Hote();
        // The whole file named by the lignes system property is read before the first line runs.
        for (String ligne : Files.readAllLines(Path.of(System.getProperty("lignes")), StandardCharsets.UTF_8)) {
            if (ligne.isBlank()) continue;
            JSONObject entree = new JSONObject(ligne);
            if (entree.has("pluginId")) {
                // The returned answer is dropped here; it is printed below with the other new
                // answers.
                hote.envoyer(ligne);
            } else {
                switch (entree.getString("hote")) {
                    case "accorder" -> hote.repondreALaDemande(true);
                    case "refuser" -> hote.repondreALaDemande(false);
                    // Both nom and numero are required here; getString throws if either one is
                    // missing.
                    case "contact" -> hote.choisirUnContact(entree.getString("nom"), entree.getString("numero"));
                    case "annuler" -> hote.choisirUnContact(null, null);
                    // Coordinates are read as JSON doubles and narrowed to the floats MotionEvent
                    // takes, in screen pixels.
                    case "toucher" -> hote.toucher(
                        switch (entree.getString("action")) {
                            case "down" -> MotionEvent.ACTION_DOWN;
                            case "move" -> MotionEvent.ACTION_MOVE;
                            case "up" -> MotionEvent.ACTION_UP;
                            default -> throw new IllegalArgumentException(ligne);
                        },
                        (float) entree.getDouble("x"), (float) entree.getDouble("y"));
                    case "attendre" -> hote.attendre(entree.getLong("ms"));
                    default -> throw new IllegalArgumentException(ligne);
                }
            }
            // Opened activities are printed before answers, so an activity and the answer that
            // came with it appear in that order.
            for (Intent ouverte : hote.activitesOuvertes()) {
                System.out.println(new JSONObject()
                    .put("activite", ouverte.getAction())
                    .put("donnees", ouverte.getDataString()));
            }
            hote.nouvellesReponses().forEach(System.out::println);
        }
    }
}
