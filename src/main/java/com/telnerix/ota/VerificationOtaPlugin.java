/*
 * A Capacitor plugin that, on one background thread, downloads manifeste.json and manifeste.sig
 * from a channel path under an origin set in string resources and verifies them with Manifeste.
 * The signed sequence is compared against the larger of a resource floor and the last accepted
 * sequence stored in SharedPreferences. A newer manifest that needs a higher shell version returns
 * NOUVEL_APK. Otherwise the package is handed to the CapacitorUpdater plugin to download and
 * schedule, and the sequence is saved only once scheduling succeeds. JavaScript receives an
 * "issue" string and, on refusal, a "raison" code.
 */
package com.telnerix.ota;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import ee.forgr.capacitor_updater.BundleInfo;
import ee.forgr.capacitor_updater.CapacitorUpdaterPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "VerificationOta")
public class VerificationOtaPlugin extends Plugin {
  private static final String PREFERENCES = "telnerix_ota";
  private static final String SEQUENCE_ACCEPTEE = "sequence_acceptee";
  static final int TAILLE_MAXIMALE_SIGNATURE = 256;
  /**
   * A single thread runs checks one after another, so two calls cannot interleave reading and
   * writing the stored sequence.
   */
  private final ExecutorService executeur = Executors.newSingleThreadExecutor();

  @PluginMethod
  public void chercherUneMiseAJour(PluginCall call) {
    executeur.execute(() -> {
      JSObject resultat = new JSObject();
      try {
        resultat.put("issue", executer());
      } catch (Manifeste.Refus refus) {
        resultat.put("issue", "REFUS");
        resultat.put("raison", refus.code);
      } catch (Exception e) {
        resultat.put("issue", "REFUS");
        resultat.put("raison", "INDISPONIBLE");
      }
      call.resolve(resultat);
    });
  }

  @PluginMethod
  public void versions(PluginCall call) {
    JSObject resultat = new JSObject();
    resultat.put("coquille", versionDeLaCoquille());
    resultat.put("plancher", plancher());
    // Uses the same effective floor that executer compares against.
    resultat.put("sequenceAcceptee", Math.max(plancher(), preferences().getLong(SEQUENCE_ACCEPTEE, 0)));
    call.resolve(resultat);
  }

  private String executer() throws Exception {
    String origine = ressource("telnerix_ota_origine");
    Map<String, String> cles = cles(ressource("telnerix_ota_cles"));
    // A malformed key list comes back from cles as an empty map, so it also ends here as
    // NON_CONFIGURE.
    if (origine == null || !origine.startsWith("https://") || cles.isEmpty()) {
      throw new Manifeste.Refus("NON_CONFIGURE");
    }
    String application = getContext().getPackageName();
    // The channel is derived from the package name, and any other package is refused.
    String canal = application.equals("com.telnerix.pro") ? "pro"
        : application.equals("com.telnerix.app") ? "client" : null;
    if (canal == null) {
      throw new Manifeste.Refus("NON_CONFIGURE");
    }
    String racine = origine + "/ota/" + canal + "/";
    // The read stops beyond the same cap verifier checks, so verifier's size check mostly catches
    // an empty body.
    byte[] octetsManifeste = lireSansRedirection(racine + "manifeste.json", Manifeste.TAILLE_MAXIMALE);
    String signature = new String(lireSansRedirection(
        racine + "manifeste.sig", TAILLE_MAXIMALE_SIGNATURE), StandardCharsets.US_ASCII);
    Manifeste manifeste = Manifeste.verifier(octetsManifeste, signature, cles, application, origine, canal);
    long sequenceMinimale = Math.max(plancher(), preferences().getLong(SEQUENCE_ACCEPTEE, 0));
    // With floor 5 and stored 7, a manifest with sequence 7 gives A_JOUR and 8 proceeds, so
    // replaying an older signed manifest installs nothing.
    if (manifeste.sequence <= sequenceMinimale) {
      return "A_JOUR";
    }
    if (manifeste.coquilleMinimale > versionDeLaCoquille()) {
      return "NOUVEL_APK";
    }
    PluginHandle pluginHandle = getBridge().getPlugin("CapacitorUpdater");
    if (pluginHandle == null) {
      throw new Manifeste.Refus("NON_CONFIGURE");
    }
    CapacitorUpdaterPlugin mise = (CapacitorUpdaterPlugin) pluginHandle.getInstance();
    BundleInfo paquet;
    try {
      paquet = mise.telechargerApresVerification(
          manifeste.url, manifeste.version, manifeste.empreinte, origine);
    } catch (IOException e) {
      throw new Manifeste.Refus("PAQUET_REFUSE");
    }
    if (!mise.programmerApresVerification(paquet.getId())) {
      throw new Manifeste.Refus("PROGRAMMATION_REFUSEE");
    }
    // Saved only after scheduling succeeds, so any earlier failure leaves the old value and the
    // next check tries again; apply writes asynchronously.
    preferences().edit().putLong(SEQUENCE_ACCEPTEE, manifeste.sequence).apply();
    return "PRETE";
  }

  /**
   * Refuses non-https URLs and never follows redirects. Any 3xx is refused and any other non-200
   * status gives MANIFESTE_INDISPONIBLE. The body is buffered in 1024-byte reads and refused as
   * soon as it passes the cap: with cap 4096, 4096 bytes pass and 4097 fail. The size code is
   * MANIFESTE_TAILLE even for the signature.
   */
  static byte[] lireSansRedirection(String adresse, int tailleMaximale)
      throws IOException, Manifeste.Refus {
    URL url = new URL(adresse);
    if (!"https".equals(url.getProtocol())) {
      throw new Manifeste.Refus("ORIGINE_REFUSEE");
    }
    HttpURLConnection connexion = (HttpURLConnection) url.openConnection();
    try {
      connexion.setInstanceFollowRedirects(false);
      connexion.setUseCaches(false);
      connexion.setConnectTimeout(10_000);
      connexion.setReadTimeout(10_000);
      int code = connexion.getResponseCode();
      if (code >= 300 && code < 400) {
        throw new Manifeste.Refus("REDIRECTION_REFUSEE");
      }
      if (code != HttpURLConnection.HTTP_OK) {
        throw new Manifeste.Refus("MANIFESTE_INDISPONIBLE");
      }
      try (InputStream entree = connexion.getInputStream()) {
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        byte[] tampon = new byte[1024];
        for (int lu; (lu = entree.read(tampon)) != -1;) {
          sortie.write(tampon, 0, lu);
          if (sortie.size() > tailleMaximale) {
            throw new Manifeste.Refus("MANIFESTE_TAILLE");
          }
        }
        return sortie.toByteArray();
      }
    } finally {
      connexion.disconnect();
    }
  }

  /**
   * Parses "kid=key;kid=key" where each key is 44 base64 characters ending in one '=', which is 32
   * bytes. One bad entry, such as an empty entry from ";;" or a leading ';', empties the whole
   * map. A trailing ';' is dropped by split, and a repeated kid keeps the last value.
   */
  static Map<String, String> cles(String valeur) {
    Map<String, String> cles = new HashMap<>();
    if (valeur == null || valeur.isEmpty()) {
      return cles;
    }
    for (String entree : valeur.split(";")) {
      String[] parties = entree.split("=", 2);
      if (parties.length != 2 || parties[0].isEmpty()
          || !parties[1].matches("[A-Za-z0-9+/]{43}=")) {
        return new HashMap<>();
      }
      cles.put(parties[0], parties[1]);
    }
    return cles;
  }

  private String ressource(String nom) {
    Context context = getContext();
    // getIdentifier returns 0 when the resource is absent, which is mapped to null.
    int identifiant = context.getResources().getIdentifier(nom, "string", context.getPackageName());
    return identifiant == 0 ? null : context.getString(identifiant);
  }

  private long plancher() {
    Context context = getContext();
    int identifiant =
        context.getResources().getIdentifier("telnerix_ota_plancher", "integer", context.getPackageName());
    // A missing floor resource counts as 0.
    return identifiant == 0 ? 0 : context.getResources().getInteger(identifiant);
  }

  private long versionDeLaCoquille() {
    try {
      PackageInfo info = getContext().getPackageManager()
          .getPackageInfo(getContext().getPackageName(), 0);
      // On any failure the version is 0, and because coquilleMinimale is always at least 1, every
      // newer manifest then gives NOUVEL_APK.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    } catch (Exception e) {
      return 0;
    }
  }

  private SharedPreferences preferences() {
    return getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
