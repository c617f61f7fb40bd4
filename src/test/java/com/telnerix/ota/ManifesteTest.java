/*
 * Checks Manifeste.verifier against manifests signed with a fresh Ed25519 key, listed under kid k1
 * for the expected application, origin and client path. The helper writes the keys in alphabetical
 * order with no spaces, the one spelling that passes. Each refusal case changes one thing, so the
 * expected code shows which check comes first: size, canonical form, schema, key, signature,
 * application, then URL.
 */
package com.telnerix.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;

public class ManifesteTest {
    private static final String ORIGINE = "https://ota.example";
    private static final String URL = ORIGINE + "/ota/client/1.0.1.zip";
    private static final String EMPREINTE = "0".repeat(64);
    private final KeyPair cle;
    private final Map<String, String> cles;

    public ManifesteTest() throws Exception {
        // A new key pair for each test instance, so a signature made in one test never verifies in
        // another.
        cle = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] publique = cle.getPublic().getEncoded();
        // The X.509 encoding of an Ed25519 public key ends with its 32 raw key bytes, which is the
        // form the key map holds, in base64.
        cles = Map.of("k1", Base64.getEncoder().encodeToString(Arrays.copyOfRange(publique, publique.length - 32, publique.length)));
    }

    private static String manifeste(String application, String kid, String sequence, String url) {
        return "{\"application\":\"" + application + "\",\"coquilleMinimale\":1,\"empreinte\":\"" + EMPREINTE
            + "\",\"kid\":\"" + kid + "\",\"publieLe\":\"2026-12-01T10:00:00Z\",\"sequence\":" + sequence
            + ",\"url\":\"" + url + "\",\"version\":\"1.0.1\"}";
    }

    private static String manifeste() {
        return manifeste("com.telnerix.app", "k1", "7", URL);
    }

    private String signer(String texte) throws Exception {
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(cle.getPrivate());
        signature.update(texte.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private Manifeste verifier(String texte, String signature) throws Manifeste.Refus {
        // After the key map come the expected application id, the allowed URL origin and the path
        // segment that URLs must sit under.
        return Manifeste.verifier(texte.getBytes(StandardCharsets.UTF_8), signature, cles, "com.telnerix.app", ORIGINE, "client");
    }

    private void assertRefus(String code, String texte, String signature) {
        try {
            verifier(texte, signature);
            fail("accepted: " + texte);
        } catch (Manifeste.Refus refus) {
            // The manifest text is the assertion message, so a failure shows which case got the
            // wrong code.
            assertEquals(texte, code, refus.code);
        }
    }

    @Test
    public void unManifesteSigneEstAccepte() throws Exception {
        Manifeste accepte = verifier(manifeste(), signer(manifeste()));
        assertEquals(7, accepte.sequence);
        assertEquals(URL, accepte.url);
    }

    @Test
    public void lesRefusViennentDansLeurOrdre() throws Exception {
        // A signature over other text, for cases that must be refused before the signature is
        // checked.
        String faux = signer("autre");
        // Empty text and text longer than 4096 bytes both fail on size first.
        assertRefus("MANIFESTE_TAILLE", "", faux);
        assertRefus("MANIFESTE_TAILLE", manifeste("x".repeat(4096), "k1", "7", URL), faux);
        // Non-canonical spellings, even of a well-formed and signed manifest, and cut-off ones.
        for (String autre : new String[] {manifeste().replace(",", ", "), manifeste() + "\n",
                manifeste().replace("\"kid\":\"k1\",", "").replace("{", "{\"kid\":\"k1\","),
                "{", manifeste().substring(0, manifeste().indexOf(','))}) {
            // Each of these carries a valid signature, so only the canonical-form check can refuse
            // it.
            assertRefus("MANIFESTE_NON_CANONIQUE", autre, signer(autre));
        }
        // A repeated key is refused as non-canonical even with a wrong signature, so this check
        // runs before the signature is looked at.
        assertRefus("MANIFESTE_NON_CANONIQUE", manifeste().replace("\"sequence\":7", "\"sequence\":7,\"sequence\":8"), faux);
        assertRefus("MANIFESTE_SCHEMA", manifeste().replace(",\"version\":\"1.0.1\"", ""), faux);
        // Text cut off after a key name is a schema refusal, unlike the bare brace and the text
        // cut at the first comma above.
        assertRefus("MANIFESTE_SCHEMA", "{\"application\":", faux);
        // sequence must be a JSON number, not a string, and 0 is refused.
        assertRefus("MANIFESTE_SCHEMA", manifeste("com.telnerix.app", "k1", "\"7\"", URL), faux);
        assertRefus("MANIFESTE_SCHEMA", manifeste("com.telnerix.app", "k1", "0", URL), faux);
        // The digest field is refused when written in upper-case letters.
        assertRefus("MANIFESTE_SCHEMA", manifeste().replace(EMPREINTE, "A".repeat(64)), faux);
        // An unknown kid is refused before the signature is checked, even when other fields are
        // wrong as well.
        assertRefus("CLE_INCONNUE", manifeste("com.telnerix.autre", "k2", "7", "http://ailleurs/x"), faux);
        assertRefus("SIGNATURE_INVALIDE", manifeste("com.telnerix.autre", "k1", "7", "http://ailleurs/x"), faux);
        // A missing signature counts as invalid.
        assertRefus("SIGNATURE_INVALIDE", manifeste(), null);
        String etranger = manifeste("com.telnerix.autre", "k1", "7", "http://ailleurs/x");
        // A valid signature does not help a manifest for another application.
        assertRefus("APPLICATION_ETRANGERE", etranger, signer(etranger));
        // The URL must have the expected origin, sit under the client path and end in .zip, with
        // no parent step, query or fragment.
        for (String url : new String[] {"https://ailleurs/ota/client/1.zip", ORIGINE + "/ota/pro/1.zip",
                ORIGINE + "/ota/client/1.tar", ORIGINE + "/ota/client/../x.zip", ORIGINE + "/ota/client/1.zip?a.zip",
                ORIGINE + "/ota/client/1.zip#.zip"}) {
            String texte = manifeste("com.telnerix.app", "k1", "7", url);
            assertRefus("ORIGINE_REFUSEE", texte, signer(texte));
        }
    }
}
