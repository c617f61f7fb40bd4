/*
 * Exercises the native map plugin through the page's bridge, and by reflection through the
 * plugin's own maps of maps, markers and traces. The page works in CSS points and the plugin in
 * pixels, so at xxhdpi every position and size the page sends is multiplied by 3 before it reaches
 * the MapView, and touch positions go back to the page divided by 3. Each test creates map c1 at
 * (10.4, 100) sized 300 × 200 points, which is the rectangle (31, 300) 900 × 600 in pixels.
 */
package com.telnerix.carte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.telnerix.app.Hote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** At xxhdpi a CSS point is 3 pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Hote.Page.class, qualifiers = "xxhdpi")
public class CarteTest {
    /**
     * Base64 image data that the plugin must accept as a marker image.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGN4amkKRwzEcQAyMhUxCReApQAAAABJRU5ErkJggg==";
    /**
     * Start of every options object for c1; callers append the remaining fields and the closing
     * brace.
     */
    private static final String C1 = "{\"id\":\"c1\",";
    private final Hote hote = new Hote();
    /**
     * The web view's parent, where the plugin puts the MapView at index 0, behind the page.
     */
    private final ViewGroup contenu = (ViewGroup) hote.bridge.getWebView().getParent();

    private String appeler(String methode, String options) throws Exception {
        return hote.appeler("CarteNative", methode, options);
    }

    private void assertResolu(String reponse) {
        assertTrue(reponse, reponse.contains("\"success\":true"));
    }

    private CarteNative carte(String id) {
        // The plugin keeps its maps in the private field cartes, keyed by the id the page chose.
        Map<String, CarteNative> cartes = ReflectionHelpers.getField(hote.bridge.getPlugin("CarteNative").getInstance(), "cartes");
        return cartes.get(id);
    }

    private GoogleMap googleMap() {
        return ReflectionHelpers.getField(carte("c1"), "carte");
    }

    private void assertPosition(double latitude, double longitude, LatLng position) {
        assertEquals(latitude, position.latitude, 1e-6);
        assertEquals(longitude, position.longitude, 1e-6);
    }

    private CarteNative creer() throws Exception {
        // 10.4 × 3 = 31.2 gives a left margin of 31, and 100, 300 and 200 points become 300, 900
        // and 600 pixels.
        assertResolu(appeler("creer", C1 + "\"lat\":45.76,\"lng\":4.84,\"zoom\":12,\"x\":10.4,\"y\":100,\"largeur\":300,\"hauteur\":200}"));
        return carte("c1");
    }

    @Test
    public void laCarteSousLaPageFaitCeQueLaPageDemande() throws Exception {
        creer();
        MapView vue = (MapView) contenu.getChildAt(0);
        ViewGroup.MarginLayoutParams mise = (ViewGroup.MarginLayoutParams) vue.getLayoutParams();
        assertEquals(List.of(31, 300, 900, 600), List.of(mise.leftMargin, mise.topMargin, mise.width, mise.height));
        assertPosition(45.76, 4.84, googleMap().getCameraPosition().target);
        assertEquals(12f, googleMap().getCameraPosition().zoom, 0);
        // A second creer with an existing id is refused, and one without lat is incomplete.
        assertTrue(appeler("creer", C1 + "\"lat\":1,\"lng\":2}").contains("CARTE_EXISTANTE"));
        assertTrue(appeler("creer", "{\"id\":\"c2\",\"lng\":2}").contains("CARTE_INCOMPLETE"));

        assertResolu(appeler("placer", C1 + "\"x\":0,\"y\":40,\"largeur\":100,\"hauteur\":50}"));
        // x 0, y 40 and 100 × 50 points become 0, 120 and 300 × 150 pixels, changed on the same
        // layout params object.
        assertEquals(List.of(0, 120, 300, 150), List.of(mise.leftMargin, mise.topMargin, mise.width, mise.height));
        // With dureeMs 0 the camera moves at once, so its position can be checked without waiting.
        assertResolu(appeler("camera", C1 + "\"lat\":45.7,\"lng\":4.8,\"zoom\":13,\"dureeMs\":0}"));
        assertPosition(45.7, 4.8, googleMap().getCameraPosition().target);
        // Without zoom the current 13 is kept; with 500 ms the move is animated, so the check
        // waits 600 ms of app time.
        assertResolu(appeler("camera", C1 + "\"lat\":45.8,\"lng\":4.9,\"dureeMs\":500}"));
        hote.attendre(600);
        assertPosition(45.8, 4.9, googleMap().getCameraPosition().target);
        assertEquals(13f, googleMap().getCameraPosition().zoom, 0);
        // The three points span 45.7 to 45.9 and 4.8 to 5.0, so the camera centres on 45.8, 4.9,
        // whatever order the points come in.
        assertResolu(appeler("cadrer", C1 + "\"points\":[{\"lat\":45.7,\"lng\":4.8},{\"lat\":45.9,\"lng\":5.0},{\"lat\":45.8,\"lng\":4.9}],\"marge\":20}"));
        assertPosition(45.8, 4.9, googleMap().getCameraPosition().target);

        // rotation and rang become the marker's rotation and z-index.
        assertResolu(appeler("marqueur", C1 + "\"idMarqueur\":\"m1\",\"lat\":45,\"lng\":5,\"image\":\"" + PNG
            + "\",\"largeur\":8,\"hauteur\":8,\"rotation\":30,\"rang\":2}"));
        Map<String, Marker> marqueurs = ReflectionHelpers.getField(carte("c1"), "marqueurs");
        assertEquals(30f, marqueurs.get("m1").getRotation(), 0);
        assertEquals(2f, marqueurs.get("m1").getZIndex(), 0);
        // Image text that is not base64 is refused, and no marker is stored under that id.
        assertTrue(appeler("marqueur", C1 + "\"idMarqueur\":\"m2\",\"lat\":45,\"lng\":5,\"image\":\"pas-du-base64\"}").contains("CARTE_REFUSEE"));
        assertFalse(marqueurs.containsKey("m2"));
        assertResolu(appeler("retirerMarqueur", C1 + "\"idMarqueur\":\"m1\"}"));
        assertTrue(marqueurs.isEmpty());

        String points = "\"points\":[{\"lat\":45.7,\"lng\":4.8},{\"lat\":45.8,\"lng\":4.9}]";
        assertResolu(appeler("trace", C1 + "\"idTrace\":\"t1\"," + points + ",\"couleur\":\"#FF0000\",\"largeur\":4}"));
        Map<String, Polyline> traces = ReflectionHelpers.getField(carte("c1"), "traces");
        Polyline trace = traces.get("t1");
        // Colour #FF0000 becomes opaque 0xFFFF0000, and a width of 4 points becomes 12 pixels.
        assertEquals(List.of(0xFFFF0000, 12f, 2), List.of(trace.getColor(), trace.getWidth(), trace.getPoints().size()));
        // Sending the same idTrace again updates the existing polyline in place: the same object
        // now shows 0xFF00FF00, width 3 and one point.
        assertResolu(appeler("trace", C1 + "\"idTrace\":\"t1\",\"points\":[{\"lat\":1,\"lng\":2}],\"couleur\":\"#00FF00\",\"largeur\":1}"));
        assertEquals(List.of(0xFF00FF00, 3f, 1), List.of(trace.getColor(), trace.getWidth(), trace.getPoints().size()));
        assertResolu(appeler("retirerTrace", C1 + "\"idTrace\":\"t1\"}"));
        assertTrue(traces.isEmpty());
        // An id with no map behind it gives CARTE_INCONNUE.
        assertTrue(appeler("camera", "{\"id\":\"c9\",\"zoom\":3}").contains("CARTE_INCONNUE"));

        // Pausing and resuming the activity reaches the MapView, as its etat field shows.
        hote.controleur.pause();
        assertEquals("en-pause", ReflectionHelpers.getField(vue, "etat"));
        hote.controleur.resume();
        assertEquals("repris", ReflectionHelpers.getField(vue, "etat"));
        // With its comma turned into a brace, C1 is just the object with id c1; fermer removes the
        // view and forgets the id, so later calls on c1 are unknown.
        assertResolu(appeler("fermer", C1.replace(",", "}")));
        assertEquals(-1, contenu.indexOfChild(vue));
        assertTrue(appeler("placer", C1 + "\"x\":1}").contains("CARTE_INCONNUE"));
    }

    @Test
    public void lesDoigtsSurLaCarteSontGardesPuisTransmis() throws Exception {
        creer();
        hote.nouvellesReponses();
        // Listener calls stay open to carry events, so they answer null.
        assertNull(appeler("addListener", "{\"eventName\":\"doigtSurLaCarte\"}"));
        assertNull(appeler("addListener", "{\"eventName\":\"gesteSurLaCarte\"}"));
        // 450, 330 pixels lies inside the map and reaches the page as 150, 110 points; the move to
        // 456, 360 gives 152, 120.
        hote.toucher(MotionEvent.ACTION_DOWN, 450, 330);
        hote.toucher(MotionEvent.ACTION_MOVE, 456, 360);
        // 20, 20 lies outside the map's rectangle and sends no event, which is why only two
        // arrive.
        hote.toucher(MotionEvent.ACTION_DOWN, 20, 20);
        List<String> evenements = hote.nouvellesReponses();
        assertEquals(2, evenements.size());
        assertTrue(evenements.get(0), evenements.get(0).contains("\"data\":{\"id\":\"c1\",\"x\":150,\"y\":110}"));
        assertTrue(evenements.get(1), evenements.get(1).contains("\"data\":{\"id\":\"c1\",\"x\":152,\"y\":120}"));
        // dansLaCarte true hands the held gesture to the map and sends a gesture event that
        // carries only the id.
        assertResolu(appeler("transmettreGeste", C1 + "\"dansLaCarte\":true}"));
        assertTrue(hote.nouvellesReponses().get(0).contains("\"data\":{\"id\":\"c1\"}"));

        hote.toucher(MotionEvent.ACTION_DOWN, 450, 330);
        hote.toucher(MotionEvent.ACTION_MOVE, 456, 360);
        hote.nouvellesReponses();
        // With dansLaCarte false the only new answer is the call's own resolution, so no gesture
        // event is sent.
        assertResolu(appeler("transmettreGeste", C1 + "\"dansLaCarte\":false}"));
        assertEquals(1, hote.nouvellesReponses().size());
    }

    @Test
    public void reglesDeLaCarte() throws Exception {
        CarteNative carte = creer();
        // The rectangle, in pixels, is (31, 300) 900 × 600: its edges count as inside.
        assertTrue(carte.contient(31, 300) && carte.contient(931, 900));
        // A tenth of a pixel past any edge already counts as outside.
        assertFalse(carte.contient(30.9f, 400) || carte.contient(931.1f, 400) || carte.contient(100, 299.9f) || carte.contient(100, 900.1f));

        // A touch reaches the MapView at its offset from the map's origin.
        MapView vue = (MapView) contenu.getChildAt(0);
        List<float[]> recus = new ArrayList<>();
        vue.setOnTouchListener((v, e) -> recus.add(new float[] {e.getX(), e.getY()}));
        MotionEvent toucher = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 500, 0);
        // 300, 500 less the map's origin 31, 300 gives 269, 200 at the MapView, while the caller's
        // event keeps its x of 300.
        carte.recevoirGeste(toucher);
        assertEquals(List.of(269f, 200f), List.of(recus.get(0)[0], recus.get(0)[1]));
        assertEquals(300f, toucher.getX(), 0);

        // A move starts where the marker is, even midway through an earlier move.
        carte.marqueur("m", new LatLng(45, 5), null, 0, 0, null, 0, 0.5f, 0.5f, null);
        // Only the seventh argument differs from the call above: 0 there placed the marker at
        // once, and 1000 here makes the move last 1000 ms.
        carte.marqueur("m", new LatLng(46, 7), null, 0, 0, null, 1000, 0.5f, 0.5f, null);
        hote.attendre(500);
        Marker marqueur = ReflectionHelpers.<Map<String, Marker>>getField(carte, "marqueurs").get("m");
        double enChemin = marqueur.getPosition().latitude;
        // Halfway through a 1000 ms move from latitude 45 to 46, the latitude is near 45.5.
        assertTrue(enChemin > 45.4 && enChemin < 45.6);
        // The new move starts from the halfway point, so 400 ms later the marker lies between 45
        // and that point.
        carte.marqueur("m", new LatLng(45, 5), null, 0, 0, null, 1000, 0.5f, 0.5f, null);
        hote.attendre(400);
        assertTrue(marqueur.getPosition().latitude > 45 && marqueur.getPosition().latitude < enChemin);
        // Another 1000 ms runs past the end of the move, so the marker rests exactly at 45, 5.
        hote.attendre(1000);
        assertPosition(45, 5, marqueur.getPosition());
    }
}
