/*
 * Capacitor plugin that exposes native maps to the page, each held in cartes under a caller id and
 * drawn under a transparent webview. Map commands after creation run on the UI thread through
 * surLaCarte, which looks up the map and resolves or rejects the call. Touches falling in a map's
 * rectangle are withheld from the webview, copied into gestesGardes and reported as
 * doigtSurLaCarte; the page then calls transmettreGeste to replay them either on the map or on the
 * webview. Sizes and positions arrive in CSS points and are multiplied by the display density
 * before reaching CarteNative.
 */
package com.telnerix.carte;

import android.graphics.Color;
import android.view.MotionEvent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Greffon Capacitor de la carte native : une MapView Google Maps posée SOUS le webview.
 */
@CapacitorPlugin(name = "CarteNative")
public class CarteNativePlugin extends Plugin {

    /**
     * Keyed by the id given to creer; the entry is added before the map is ready, so early
     * commands find it and resolve while CarteNative ignores most of them.
     */
    private final Map<String, CarteNative> cartes = new HashMap<>();

    /**
     * Les gestes gardés, par carte : ils attendent ici leur transmettreGeste.
     */
    private final Map<String, List<MotionEvent>> gestesGardes = new HashMap<>();

    @Override
    public void load() {
        // The renderer is requested once when the plugin loads, before any MapView is created; the
        // null callback asks for no notice of the renderer chosen.
        MapsInitializer.initialize(
            getContext(),
            MapsInitializer.Renderer.LATEST,
            null
        );
        // Un doigt posé dans le rectangle d'une carte est gardé et signalé au JS ;
        // ailleurs, le webview le reçoit.
        getBridge()
            .getWebView()
            .setOnTouchListener((vue, geste) -> {
                if (geste.getSource() == -1) return vue.onTouchEvent(geste);
                // The first map whose rectangle contains the touch takes it; returning true keeps
                // the touch from the webview until it is replayed.
                for (var entree : cartes.entrySet()) {
                    if (!entree.getValue().contient(geste.getX(), geste.getY())) continue;
                    var id = entree.getKey();
                    // Une nouvelle interaction jette les gestes gardés non consommés.
                    if (geste.getActionMasked() == MotionEvent.ACTION_DOWN) oublierLesGestes(id);
                    // obtain copies the event because the one passed to the listener is not kept;
                    // the copy is recycled later by oublierLesGestes or transmettreGeste.
                    gestesGardes.computeIfAbsent(id, cle -> new ArrayList<>()).add(MotionEvent.obtain(geste));
                    // Position envoyée en points CSS.
                    var doigt = new JSObject();
                    doigt.put("id", id);
                    // At density 2.75, a touch at 275 px is sent as 100.
                    doigt.put("x", geste.getX() / densite());
                    doigt.put("y", geste.getY() / densite());
                    notifyListeners("doigtSurLaCarte", doigt);
                    return true;
                }
                // Calling onTouchEvent directly keeps the webview's own handling for touches
                // outside every map.
                return vue.onTouchEvent(geste); // hors des cartes : le webview reçoit le geste
            });
    }

    /** Les cartes suivent le cycle de vie de l'activité. */
    @Override
    protected void handleOnStart() { cartes.values().forEach(CarteNative::surStart); }

    @Override
    protected void handleOnResume() { cartes.values().forEach(CarteNative::surResume); }

    @Override
    protected void handleOnPause() { cartes.values().forEach(CarteNative::surPause); }

    @Override
    protected void handleOnStop() { cartes.values().forEach(CarteNative::surStop); }

    @Override
    protected void handleOnDestroy() {
        // Each map removes its view; the registry is then emptied, so later commands reject with
        // CARTE_INCONNUE.
        cartes.values().forEach(CarteNative::fermer);
        cartes.clear();
    }

    /**
     * Pixels per CSS point, read afresh at each conversion.
     */
    private float densite() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    /** On jette les événements gardés d'une carte. */
    private void oublierLesGestes(String id) {
        var enAttente = gestesGardes.remove(id);
        if (enAttente != null) enAttente.forEach(MotionEvent::recycle);
    }

    /**
     * Missing keys count as 0; with density 3, x 12.4 becomes Math.round(37.2) = 37 px.
     */
    private CarteNative.Rectangle rectangle(PluginCall appel) {
        var densite = densite();
        return new CarteNative.Rectangle(
            Math.round(appel.getFloat("x", 0f) * densite),
            Math.round(appel.getFloat("y", 0f) * densite),
            Math.round(appel.getFloat("largeur", 0f) * densite),
            Math.round(appel.getFloat("hauteur", 0f) * densite)
        );
    }

    /**
     * Each element needs numeric lat and lng; a missing one throws JSONException, which surLaCarte
     * turns into a CARTE_REFUSEE rejection.
     */
    private static List<LatLng> points(JSArray tableau) throws JSONException {
        var liste = new ArrayList<LatLng>();
        for (int i = 0; i < tableau.length(); i++) {
            var p = tableau.getJSONObject(i);
            liste.add(new LatLng(p.getDouble("lat"), p.getDouble("lng")));
        }
        return liste;
    }

    /**
     * Lets actions throw checked exceptions such as JSONException, which a plain Consumer could
     * not.
     */
    private interface Action {
        void sur(CarteNative carte) throws Exception;
    }

    /**
     * Toute manipulation de la carte se fait sur le fil UI ; le retour (resolve/reject)
     * est donné dans le même bloc.
     */
    private void surLaCarte(PluginCall appel, Action action) {
        getActivity().runOnUiThread(() -> {
            // An unknown or missing id rejects with CARTE_INCONNUE before the action runs.
            var carte = cartes.get(appel.getString("id"));
            if (carte == null) { appel.reject("CARTE_INCONNUE"); return; }
            // Any exception from the action, such as a bad colour or image, rejects with
            // CARTE_REFUSEE; otherwise the call resolves when the action returns, not when an
            // animation ends.
            try { action.sur(carte); appel.resolve(); } catch (Exception e) { appel.reject("CARTE_REFUSEE", e); }
        });
    }

    @PluginMethod
    public void creer(PluginCall appel) {
        var id = appel.getString("id");
        var latitude = appel.getDouble("lat");
        var longitude = appel.getDouble("lng");
        // Checked before switching threads, so an incomplete call never reaches the UI thread.
        if (id == null || latitude == null || longitude == null) { appel.reject("CARTE_INCOMPLETE"); return; }
        getActivity().runOnUiThread(() -> {
            // The duplicate check runs on the UI thread, where cartes is changed, so two creer
            // calls with the same id cannot both pass.
            if (cartes.containsKey(id)) { appel.reject("CARTE_EXISTANTE"); return; }
            // Webview transparent : la carte posée dessous reste visible.
            var page = getBridge().getWebView();
            page.setBackgroundColor(Color.TRANSPARENT);
            var carte = new CarteNative(
                getActivity(), page,
                rectangle(appel),
                () -> {
                    var geste = new JSObject();
                    geste.put("id", id);
                    notifyListeners("gesteSurLaCarte", geste);
                }
            );
            // Registered before creer so the failure callback's remove and any early command see
            // the entry.
            cartes.put(id, carte);
            // The call stays pending until onMapReady runs surPrete; defaults are zoom 15, cap and
            // tilt 0, gestures and zoom buttons on.
            carte.creer(
                new LatLng(latitude, longitude),
                appel.getFloat("zoom", 15f),
                appel.getFloat("cap", 0f),
                appel.getFloat("inclinaison", 0f),
                Boolean.TRUE.equals(appel.getBoolean("gestes", true)),
                Boolean.TRUE.equals(appel.getBoolean("boutonsDeZoom", true)),
                Math.round(appel.getFloat("margeVerticale", 0f) * densite()),
                appel.getString("style"),
                () -> appel.resolve(),
                message -> { cartes.remove(id); appel.reject(message); }
            );
        });
    }

    @PluginMethod
    public void placer(PluginCall appel) {
        surLaCarte(appel, carte -> carte.placer(rectangle(appel)));
    }

    @PluginMethod
    public void camera(PluginCall appel) {
        // The target changes only when lat is given; absent zoom and cap stay null so CarteNative
        // keeps the current values.
        surLaCarte(appel, carte -> carte.camera(
            appel.getDouble("lat") != null
                ? new LatLng(appel.getDouble("lat"), appel.getDouble("lng"))
                : null,
            appel.getFloat("zoom"),
            appel.getFloat("cap"),
            appel.getInt("dureeMs", 0)
        ));
    }

    @PluginMethod
    public void cadrer(PluginCall appel) {
        // marge is converted from CSS points to pixels like the rectangle.
        surLaCarte(appel, carte -> carte.cadrer(points(appel.getArray("points")), Math.round(appel.getFloat("marge", 0f) * densite())));
    }

    @PluginMethod
    public void marqueur(PluginCall appel) {
        // Missing lat or lng count as 0, the anchor defaults to the image centre (0.5, 0.5), and
        // width and height default to 0, which keeps the image's own size.
        surLaCarte(appel, carte -> carte.marqueur(
            appel.getString("idMarqueur"),
            new LatLng(appel.getDouble("lat", 0.0), appel.getDouble("lng", 0.0)),
            appel.getString("image"),
            Math.round(appel.getFloat("largeur", 0f) * densite()),
            Math.round(appel.getFloat("hauteur", 0f) * densite()),
            appel.getFloat("rotation"),
            appel.getInt("dureeMs", 0),
            appel.getFloat("ancreX", 0.5f),
            appel.getFloat("ancreY", 0.5f),
            appel.getFloat("rang") // ordre de dessin
        ));
    }

    @PluginMethod
    public void retirerMarqueur(PluginCall appel) {
        surLaCarte(appel, carte -> carte.retirerMarqueur(appel.getString("idMarqueur")));
    }

    @PluginMethod
    public void trace(PluginCall appel) {
        // Colour defaults to black and width to 4 CSS points, about 11 px at density 2.75; an
        // unparsable colour makes parseColor throw and the call reject.
        surLaCarte(appel, carte -> carte.trace(
            appel.getString("idTrace"),
            points(appel.getArray("points")),
            Color.parseColor(appel.getString("couleur", "#000000")),
            appel.getFloat("largeur", 4f) * densite()
        ));
    }

    @PluginMethod
    public void retirerTrace(PluginCall appel) {
        surLaCarte(appel, carte -> carte.retirerTrace(appel.getString("idTrace")));
    }

    /**
     * Rejoue et consomme les gestes gardés d'une carte : sur la MapView si dansLaCarte,
     * sinon sur le webview.
     */
    @PluginMethod
    public void transmettreGeste(PluginCall appel) {
        // Read before the UI-thread hop; false sends the held events back to the webview.
        var dansLaCarte = Boolean.TRUE.equals(appel.getBoolean("dansLaCarte", false));
        surLaCarte(appel, carte -> {
            var id = appel.getString("id");
            var enAttente = gestesGardes.remove(id);
            // With nothing held, for example after fermer or an earlier replay, the call still
            // resolves.
            if (enAttente == null) return;
            for (var evenement : enAttente) {
                if (dansLaCarte) {
                    carte.recevoirGeste(evenement);
                } else {
                    // onTouchEvent bypasses the touch listener set in load, so replayed events are
                    // not caught and held again.
                    getBridge().getWebView().onTouchEvent(evenement);
                }
                // Each held copy is recycled after its replay; recevoirGeste works on its own
                // copy.
                evenement.recycle();
            }
        });
    }

    @PluginMethod
    public void fermer(PluginCall appel) {
        getActivity().runOnUiThread(() -> {
            var id = appel.getString("id");
            // Held events are dropped first, even when no map has this id; the call resolves in
            // every case.
            oublierLesGestes(id);
            var carte = cartes.remove(id);
            if (carte != null) carte.fermer();
            appel.resolve();
        });
    }
}
