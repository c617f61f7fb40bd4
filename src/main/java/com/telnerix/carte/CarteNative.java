/*
 * Hosts one Google Maps MapView in the webview's parent layout, drawn beneath the page, and drives
 * it from calls that carry ids and pixel values. creer stores the camera and UI settings, builds
 * and attaches the view, and asks for the map; onMapReady then applies those stored settings and
 * runs surPrete. Until that callback has set carte, camera, cadrer, marqueur and trace return
 * without effect. Markers, their move animations and polylines are kept in maps keyed by caller
 * ids, so a repeated id updates the existing object instead of adding one; fermer drops all of
 * them and tears the view down.
 */
package com.telnerix.carte;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Une carte Google Maps posée sous le webview.
 */
final class CarteNative implements OnMapReadyCallback {

    /**
     * Interpolation en ligne droite entre deux positions, pour déplacer un marqueur.
     */
    private static final TypeEvaluator<LatLng> ENTRE_DEUX_POINTS = (fraction, debut, fin) -> new LatLng(
        debut.latitude + (fin.latitude - debut.latitude) * fraction,
        debut.longitude + (fin.longitude - debut.longitude) * fraction
    );

    /** Rectangle en pixels écran. */
    record Rectangle(int x, int y, int largeur, int hauteur) {}

    private final Activity activite;
    private final WebView page;
    private final Runnable surGeste;
    /**
     * Current on-screen frame in pixels; contient, cadrer and recevoirGeste read it, and placer
     * replaces it.
     */
    private Rectangle rectangle;
    private MapView vue;
    private GoogleMap carte;
    /**
     * surPrete runs at the end of onMapReady; surEchec runs only when building or attaching the
     * view throws a RuntimeException.
     */
    private Runnable surPrete;
    private Consumer<String> surEchec;

    // Réglages à appliquer quand la carte est prête.
    private CameraPosition depart;
    private boolean gestes = true;
    private boolean boutonsDeZoom = true;
    private int margeVerticale;
    private String style;

    /**
     * Keyed by the caller's marker id. mouvements holds the last animation started for a marker,
     * which may already have ended; it is cancelled before a new one starts or when the marker is
     * removed.
     */
    private final Map<String, Marker> marqueurs = new HashMap<>();
    private final Map<String, ValueAnimator> mouvements = new HashMap<>();
    private final Map<String, Polyline> traces = new HashMap<>();

    /**
     * The rectangle must already be in screen pixels; the plugin converts CSS points with the
     * display density before calling.
     */
    CarteNative(Activity activite, WebView page, Rectangle rectangle, Runnable surGeste) {
        this.activite = activite;
        this.page = page;
        this.rectangle = rectangle;
        this.surGeste = surGeste;
    }

    // — Cycle de vie ———————————————————————————————————————————————————————————————

    void creer(
        LatLng depart,
        float zoom,
        float cap,
        float inclinaison,
        boolean gestes,
        boolean boutonsDeZoom,
        int margeVerticale,
        String style,
        Runnable surPrete,
        Consumer<String> surEchec
    ) {
        // CameraPosition takes tilt before bearing, hence inclinaison ahead of cap even though
        // creer receives them the other way round.
        this.depart = new CameraPosition(depart, zoom, inclinaison, cap);
        this.gestes = gestes;
        this.boutonsDeZoom = boutonsDeZoom;
        this.margeVerticale = margeVerticale;
        this.style = style;
        this.surPrete = surPrete;
        this.surEchec = surEchec;
        try {
            vue = new MapView(activite);
            // A MapView must receive its host's lifecycle calls; it is brought straight to the
            // resumed state here so it draws at once, and later transitions come through surStart,
            // surResume, surPause and surStop.
            vue.onCreate(null);
            vue.onStart();
            vue.onResume();
            // Size and offset come from the rectangle: (10, 20, 300, 200) gives a 300×200 view
            // whose top-left corner sits 10 px right and 20 px down in the parent.
            var mise = new FrameLayout.LayoutParams(rectangle.largeur(), rectangle.hauteur());
            mise.leftMargin = rectangle.x();
            mise.topMargin = rectangle.y();
            // Sous le webview : la page reste au premier plan.
            ((ViewGroup) page.getParent()).addView(vue, 0, mise);
            // Index 0 already puts the map first in drawing order; bringing the page to the front
            // keeps it above the map, and the transparent page background set by the plugin lets
            // the map show through.
            page.bringToFront();
            // onMapReady is called later with the map, so creer returns before the map exists.
            vue.getMapAsync(this);
        } catch (RuntimeException e) {
            // Carte impossible à créer : on le signale.
            surEchec.accept("CARTE_INDISPONIBLE");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Everything below reads settings stored by creer, so this callback depends on creer
        // having run first.
        carte = googleMap;
        // Avec un style : ni bâtiments ni plans d'intérieur.
        if (style != null) {
            carte.setMapStyle(new MapStyleOptions(style));
            carte.setBuildingsEnabled(false);
            carte.setIndoorEnabled(false);
        }
        carte.getUiSettings().setMapToolbarEnabled(false);
        carte.getUiSettings().setCompassEnabled(false); // pas de boussole
        carte.getUiSettings().setZoomControlsEnabled(boutonsDeZoom);
        carte.getUiSettings().setScrollGesturesEnabled(gestes);
        carte.getUiSettings().setZoomGesturesEnabled(gestes);
        // Un clic sur un marqueur ne déclenche rien.
        carte.setOnMarkerClickListener(marqueur -> true);
        // Même marge en haut et en bas de la zone visible.
        carte.setPadding(0, margeVerticale, 0, margeVerticale);
        // Rotation and tilt gestures are off regardless of the flags, so cap and inclinaison
        // change only through creer or camera.
        carte.getUiSettings().setRotateGesturesEnabled(false);
        carte.getUiSettings().setTiltGesturesEnabled(false);
        // Applied after setPadding, so the start target is placed relative to the padded area.
        carte.moveCamera(CameraUpdateFactory.newCameraPosition(depart));
        // Un mouvement de caméra venu d'un geste de l'utilisateur est signalé.
        carte.setOnCameraMoveStartedListener(raison -> {
            // Only user-driven moves are reported; moves made by camera, cadrer or API animations
            // report nothing, which lets the page tell the user's panning from its own.
            if (raison == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) surGeste.run();
        });
        // The plugin's creer call is resolved only here, so the page's promise settles once the
        // map is usable.
        surPrete.run();
    }

    /**
     * Inclusive test in the rectangle's pixel space: with (10, 20, 300, 200), x from 10 to 310 and
     * y from 20 to 220 are inside, so a touch exactly on the right edge at x 310 counts.
     */
    boolean contient(float x, float y) {
        return (
            x >= rectangle.x() &&
            x <= rectangle.x() + rectangle.largeur() &&
            y >= rectangle.y() &&
            y <= rectangle.y() + rectangle.hauteur()
        );
    }

    /**
     * Moves and resizes the view in place by editing its layout params; creer must have attached
     * the view first.
     */
    void placer(Rectangle rectangle) {
        this.rectangle = rectangle;
        var mise = (ViewGroup.MarginLayoutParams) vue.getLayoutParams();
        mise.width = rectangle.largeur();
        mise.height = rectangle.hauteur();
        mise.leftMargin = rectangle.x();
        mise.topMargin = rectangle.y();
        vue.setLayoutParams(mise);
    }

    /**
     * A null target, zoom or cap keeps the current value, and tilt is always kept; zoom 12 with
     * nulls elsewhere only changes zoom. A positive duration animates over that many milliseconds,
     * zero or less jumps.
     */
    void camera(LatLng cible, Float zoom, Float cap, int dureeMs) {
        if (carte == null) return;
        var position = carte.getCameraPosition();
        var arrivee = new CameraPosition(
            cible != null ? cible : position.target,
            zoom != null ? zoom : position.zoom,
            position.tilt,
            cap != null ? cap : position.bearing
        );
        var mouvement = CameraUpdateFactory.newCameraPosition(arrivee);
        if (dureeMs > 0) carte.animateCamera(mouvement, dureeMs, null); else carte.moveCamera(mouvement);
    }

    /**
     * An empty list leaves the camera where it is.
     */
    void cadrer(List<LatLng> points, int marge) {
        if (carte == null || points.isEmpty()) return;
        var cadre = new LatLngBounds.Builder();
        points.forEach(cadre::include);
        // Fits every point inside the view with marge pixels on each side, using the rectangle's
        // width and height as the viewport size.
        carte.moveCamera(CameraUpdateFactory.newLatLngBounds(cadre.build(), rectangle.largeur(), rectangle.hauteur(), marge));
    }

    // — Marqueurs ——————————————————————————————————————————————————————————————————

    void marqueur(
        String idMarqueur,
        LatLng position,
        String image,
        int largeur,
        int hauteur,
        Float rotation,
        int dureeMs,
        float ancreX,
        float ancreY,
        Float rang
    ) {
        // Calls before onMapReady are dropped, creations included, so an id sent then is never
        // recorded.
        if (carte == null) return;
        var marqueur = marqueurs.get(idMarqueur);
        // The first call for an id creates the marker directly at position; dureeMs only matters
        // for later updates, and rang is applied only here.
        if (marqueur == null) {
            var options = new MarkerOptions().position(position).anchor(ancreX, ancreY);
            // Le rang ordonne le dessin des marqueurs superposés.
            if (rang != null) options.zIndex(rang);
            if (rotation != null) options.rotation(rotation);
            // Without an image the marker keeps the default icon.
            if (image != null) options.icon(BitmapDescriptorFactory.fromBitmap(icone(image, largeur, hauteur)));
            marqueurs.put(idMarqueur, carte.addMarker(options));
            return;
        }
        // On update, icon, anchor and rotation change only when given.
        if (image != null) {
            marqueur.setIcon(BitmapDescriptorFactory.fromBitmap(icone(image, largeur, hauteur)));
            // Nouvelle image : l'ancre est remise avec elle.
            marqueur.setAnchor(ancreX, ancreY);
        }
        if (rotation != null) marqueur.setRotation(rotation);
        // Le mouvement en cours s'arrête : le suivant part de la position réelle du marqueur.
        var precedent = mouvements.remove(idMarqueur);
        // Cancelling leaves the marker at its last interpolated point, so the next move starts
        // from where the marker visibly is instead of jumping to the previous target.
        if (precedent != null) precedent.cancel();
        if (dureeMs <= 0) {
            marqueur.setPosition(position);
            return;
        }
        // Straight interpolation from the current position: halfway through a move from (0, 0) to
        // (10, 20) the marker is at (5, 10).
        var mouvement = ValueAnimator.ofObject(ENTRE_DEUX_POINTS, marqueur.getPosition(), position);
        mouvement.setDuration(dureeMs);
        mouvement.addUpdateListener(etape -> marqueur.setPosition((LatLng) etape.getAnimatedValue()));
        // Stored so that a later marqueur, retirerMarqueur or fermer call can cancel it; the entry
        // stays after the animation ends.
        mouvements.put(idMarqueur, mouvement);
        mouvement.start();
    }

    /**
     * Base64.decode throws IllegalArgumentException on bad input and undecodable bytes throw the
     * same type below; the plugin turns either into a rejection. Scaling applies only when both
     * sizes are positive, e.g. 40 CSS points at density 3 give 120 px.
     */
    private static Bitmap icone(String base64, int largeur, int hauteur) {
        var octets = Base64.decode(base64, Base64.DEFAULT);
        var image = BitmapFactory.decodeByteArray(octets, 0, octets.length);
        if (image == null) throw new IllegalArgumentException("image illisible");
        // Mise à l'échelle seulement si les deux dimensions sont données.
        return largeur > 0 && hauteur > 0 ? Bitmap.createScaledBitmap(image, largeur, hauteur, true) : image;
    }

    /**
     * Cancels any move first so its listener no longer updates a marker that is removed; unknown
     * ids are ignored.
     */
    void retirerMarqueur(String idMarqueur) {
        var mouvement = mouvements.remove(idMarqueur);
        if (mouvement != null) mouvement.cancel();
        var marqueur = marqueurs.remove(idMarqueur);
        if (marqueur != null) marqueur.remove();
    }

    // — Traces ——————————————————————————————————————————————————————————————————————

    void trace(String idTrace, List<LatLng> points, int couleur, float largeur) {
        // An existing id has its points, colour and width replaced; a new id adds a polyline.
        // Calls before the map is ready do nothing.
        if (carte == null) return;
        var trace = traces.get(idTrace);
        if (trace != null) {
            trace.setPoints(points);
            trace.setColor(couleur);
            trace.setWidth(largeur);
            return;
        }
        traces.put(idTrace, carte.addPolyline(new PolylineOptions().addAll(points).color(couleur).width(largeur)));
    }

    void retirerTrace(String idTrace) {
        var trace = traces.remove(idTrace);
        if (trace != null) trace.remove();
    }

    // — Le geste qui attendait —————————————————————————————————————————————————————

    /** Le doigt gardé par le webview touche la carte : l'événement, recalé à l'origine de la carte. */
    void recevoirGeste(MotionEvent evenement) {
        // Copies the event because setLocation changes it in place, while the original still
        // belongs to the plugin's held list, which recycles it after this call.
        var decale = MotionEvent.obtain(evenement);
        // Shifts into the map view's own coordinates: a touch at (110, 220) on a map placed at
        // (10, 20) arrives at (100, 200).
        decale.setLocation(evenement.getX() - rectangle.x(), evenement.getY() - rectangle.y());
        vue.dispatchTouchEvent(decale);
        decale.recycle();
    }

    // — Cycle de vie de l'activité ——————————————————————————————————————————————————

    void surStart() { if (vue != null) vue.onStart(); }
    /**
     * Each forwarder does nothing before creer has built the view or after fermer has cleared it.
     */
    void surResume() { if (vue != null) vue.onResume(); }
    void surPause() { if (vue != null) vue.onPause(); }
    void surStop() { if (vue != null) vue.onStop(); }

    /**
     * Animations are cancelled before their markers are dropped, and carte is nulled so later map
     * calls return early; the view then goes through pause, stop and destroy before leaving the
     * layout.
     */
    void fermer() {
        mouvements.values().forEach(ValueAnimator::cancel);
        mouvements.clear();
        marqueurs.clear();
        traces.clear();
        carte = null;
        if (vue == null) return;
        vue.onPause();
        vue.onStop();
        vue.onDestroy();
        ((ViewGroup) page.getParent()).removeView(vue);
        // With vue null, a second fermer skips the view teardown and the lifecycle forwarders
        // stop.
        vue = null;
    }
}
