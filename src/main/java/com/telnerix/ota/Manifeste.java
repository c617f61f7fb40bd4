/*
 * Checks a small signed update manifest before anything uses it. verifier caps the byte length,
 * then lireStrictement parses a flat JSON object with a hand-written cursor, and formeCanonique
 * rebuilds the bytes so that any spelling other than the canonical one is refused. Only after that
 * is the key id looked up and the Ed25519 signature checked over the raw received bytes. The
 * application id and the package URL are then compared with values the caller supplies. Each
 * rejection is thrown as Refus carrying a short code, and success returns an object whose final
 * fields hold every parsed field except publieLe.
 */
package com.telnerix.ota;

import com.google.crypto.tink.subtle.Base64;
import com.google.crypto.tink.subtle.Ed25519Verify;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/** Vérification pure du manifeste; aucune lecture de configuration ici. */
public final class Manifeste {
  /**
   * Byte cap for the manifest, also used by the plugin as the download limit for manifeste.json.
   */
  static final int TAILLE_MAXIMALE = 4096;
  /**
   * The exact key set required, written in sorted order to match TreeMap iteration;
   * coquilleMinimale and sequence must be integers and all other keys strings.
   */
  static final String[] CHAMPS = {
    "application", "coquilleMinimale", "empreinte", "kid", "publieLe", "sequence", "url", "version"
  };
  /**
   * 64 lowercase hex digits, which is 32 bytes; uppercase digits are refused.
   */
  private static final Pattern EMPREINTE = Pattern.compile("[0-9a-f]{64}");
  private static final Pattern VERSION = Pattern.compile("[0-9A-Za-z.-]{1,32}");
  public final String application;
  public final long coquilleMinimale;
  public final String empreinte;
  public final String kid;
  public final long sequence;
  public final String url;
  public final String version;

  /**
   * The casts and unboxing cannot fail here because the only caller runs lireStrictement first,
   * which has already checked every key and its type.
   */
  private Manifeste(Map<String, Object> fields) {
    application = (String) fields.get("application");
    coquilleMinimale = (Long) fields.get("coquilleMinimale");
    empreinte = (String) fields.get("empreinte");
    kid = (String) fields.get("kid");
    sequence = (Long) fields.get("sequence");
    url = (String) fields.get("url");
    version = (String) fields.get("version");
  }

  /** Ordre imposé : taille, parse strict, forme canonique, kid, Ed25519, application, origine. */
  public static Manifeste verifier(byte[] octets, String signatureBase64, Map<String, String> clesBase64,
      String applicationAttendue, String origineAutorisee, String canal) throws Refus {
    if (octets == null || octets.length == 0 || octets.length > TAILLE_MAXIMALE) {
      throw new Refus("MANIFESTE_TAILLE");
    }
    Map<String, Object> fields = lireStrictement(octets);
    // Parsing accepts keys in any order, but the rebuilt form is sorted, so a signed manifest
    // listing "version" before "url" is refused here.
    if (!Arrays.equals(octets, formeCanonique(fields))) {
      throw new Refus("MANIFESTE_NON_CANONIQUE");
    }
    Manifeste manifeste = new Manifeste(fields);
    // The kid comes from the not-yet-verified manifest and is used only to pick a key; the
    // signature check below still decides.
    String publique = clesBase64.get(manifeste.kid);
    if (publique == null) {
      throw new Refus("CLE_INCONNUE");
    }
    try {
      // trim drops a trailing newline from the .sig file. Malformed base64 and a wrong-length key
      // or signature surface as IllegalArgumentException or GeneralSecurityException, and both
      // become SIGNATURE_INVALIDE.
      byte[] signature = Base64.decode(signatureBase64 == null ? "" : signatureBase64.trim());
      new Ed25519Verify(Base64.decode(publique)).verify(signature, octets);
    } catch (IllegalArgumentException | GeneralSecurityException e) {
      throw new Refus("SIGNATURE_INVALIDE");
    }
    if (!manifeste.application.equals(applicationAttendue)) {
      throw new Refus("APPLICATION_ETRANGERE");
    }
    String prefixe = origineAutorisee + "/ota/" + canal + "/";
    if (!manifeste.url.startsWith(prefixe) || !manifeste.url.endsWith(".zip")
        || manifeste.url.contains("..") || manifeste.url.indexOf('?') >= 0
        || manifeste.url.indexOf('#') >= 0) {
      throw new Refus("ORIGINE_REFUSEE");
    }
    return manifeste;
  }

  /**
   * The cursor is a one-element array so that attendre, chaine and entier all advance the same
   * position. No whitespace is allowed anywhere, and a value is read as a string if it starts with
   * a quote, otherwise as an integer.
   */
  static Map<String, Object> lireStrictement(byte[] octets) throws Refus {
    String json = new String(octets, StandardCharsets.UTF_8);
    Map<String, Object> fields = new TreeMap<>();
    int[] index = {0};
    attendre(json, index, '{');
    // For "{}" the loop is skipped and the empty map then fails the schema check.
    if (index[0] >= json.length() || json.charAt(index[0]) != '}') {
      while (true) {
        String name = chaine(json, index);
        attendre(json, index, ':');
        Object value = index[0] < json.length() && json.charAt(index[0]) == '"' ? chaine(json, index) : entier(json, index);
        // A repeated key is refused rather than letting the later value win.
        if (fields.put(name, value) != null) {
          throw new Refus("MANIFESTE_NON_CANONIQUE");
        }
        if (index[0] < json.length() && json.charAt(index[0]) == ',') {
          index[0]++;
          continue;
        }
        break;
      }
    }
    attendre(json, index, '}');
    if (index[0] != json.length()) {
      throw new Refus("MANIFESTE_NON_CANONIQUE");
    }
    // A missing or extra key is refused.
    if (!fields.keySet().equals(new TreeSet<>(Arrays.asList(CHAMPS)))) {
      throw new Refus("MANIFESTE_SCHEMA");
    }
    for (String champ : CHAMPS) {
      // Each integer field must hold a Long, and every other field must not, which leaves only
      // strings.
      if ((champ.equals("coquilleMinimale") || champ.equals("sequence")) != (fields.get(champ) instanceof Long)) {
        throw new Refus("MANIFESTE_SCHEMA");
      }
    }
    if (!EMPREINTE.matcher((String) fields.get("empreinte")).matches()) {
      throw new Refus("MANIFESTE_SCHEMA");
    }
    if (!VERSION.matcher((String) fields.get("version")).matches()) {
      throw new Refus("MANIFESTE_SCHEMA");
    }
    return fields;
  }

  /** Clés triées, sans espaces, seuls la barre oblique inverse et le guillemet échappés. */
  static byte[] formeCanonique(Map<String, Object> fields) {
    StringBuilder json = new StringBuilder("{");
    boolean premier = true;
    // Copying into a TreeMap sorts the keys whatever map the caller passes.
    for (Map.Entry<String, Object> champ : new TreeMap<>(fields).entrySet()) {
      if (!premier) {
        json.append(',');
      }
      json.append('"').append(echapper(champ.getKey())).append("\":");
      if (champ.getValue() instanceof Long) {
        json.append(champ.getValue());
      } else {
        json.append('"').append(echapper((String) champ.getValue())).append('"');
      }
      premier = false;
    }
    return json.append('}').toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Backslashes are doubled before quotes are escaped; the reverse order would double the
   * backslashes that quote escaping adds.
   */
  private static String echapper(String valeur) {
    return valeur.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  private static void attendre(String json, int[] index, char attendu) throws Refus {
    if (index[0] >= json.length() || json.charAt(index[0]) != attendu) {
      throw new Refus("MANIFESTE_NON_CANONIQUE");
    }
    index[0]++;
  }

  /**
   * Accepts only printable ASCII from space to tilde, plus the escapes \" and \\. The decoded
   * length must be 1 to 512 characters, and an unterminated string or a trailing lone backslash
   * gives MANIFESTE_NON_CANONIQUE.
   */
  private static String chaine(String json, int[] index) throws Refus {
    attendre(json, index, '"');
    StringBuilder valeur = new StringBuilder();
    while (index[0] < json.length()) {
      char car = json.charAt(index[0]++);
      if (car == '"') {
        if (valeur.length() == 0 || valeur.length() > 512) {
          throw new Refus("MANIFESTE_SCHEMA");
        }
        return valeur.toString();
      }
      if (car == '\\') {
        if (index[0] >= json.length()) {
          break;
        }
        char echappe = json.charAt(index[0]++);
        if (echappe != '"' && echappe != '\\') {
          throw new Refus("MANIFESTE_SCHEMA");
        }
        valeur.append(echappe);
      } else if (car < ' ' || car > '~') {
        throw new Refus("MANIFESTE_SCHEMA");
      } else {
        valeur.append(car);
      }
    }
    throw new Refus("MANIFESTE_NON_CANONIQUE");
  }

  /**
   * Accepts only unsigned digits, 1 to 15 of them, with no leading zero and a value of at least 1.
   * Fifteen digits (at most 999999999999999) stay far below Long.MAX_VALUE, so parseLong cannot
   * overflow. "0" passes the digit checks but fails the minimum.
   */
  private static Long entier(String json, int[] index) throws Refus {
    int debut = index[0];
    while (index[0] < json.length() && Character.isDigit(json.charAt(index[0]))) {
      index[0]++;
    }
    String nombre = json.substring(debut, index[0]);
    if (nombre.isEmpty() || nombre.length() > 15 || nombre.length() > 1 && nombre.charAt(0) == '0') {
      throw new Refus("MANIFESTE_SCHEMA");
    }
    long valeur = Long.parseLong(nombre);
    if (valeur < 1) {
      throw new Refus("MANIFESTE_SCHEMA");
    }
    return valeur;
  }

  /**
   * A checked exception whose code is also used as the message; callers pass the code to
   * JavaScript.
   */
  public static final class Refus extends Exception {
    public final String code;

    public Refus(String code) {
      super(code);
      this.code = code;
    }
  }
}
