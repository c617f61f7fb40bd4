// Stand-in for the Capgo updater plugin (see README): the npm plugin lacks the two members this app
// calls. It downloads a bundle over https, checks its SHA-256, keeps its files unzipped in the app's
// files folder and marks it as the bundle to use at next start.
package ee.forgr.capacitor_updater;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@CapacitorPlugin(name = "CapacitorUpdater")
public class CapacitorUpdaterPlugin extends Plugin {
    private static final String PREFERENCES = "CapacitorUpdater";
    private static final String PROCHAIN_PAQUET = "prochainPaquet";

    /**
     * The url check is a plain prefix test on origine plus a slash, and empreinte must be the
     * lower-case hex digest. Redirects are not followed, and any answer but 200 throws. An entry
     * that escapes the folder throws after earlier entries were already written there.
     */
    public BundleInfo telechargerApresVerification(String url, String version, String empreinte, String origine)
            throws IOException {
        if (!url.startsWith(origine + "/")) {
            throw new IOException("url hors de l'origine : " + url);
        }
        byte[] paquet = telecharger(url);
        if (!hexadecimal(sha256(paquet)).equals(empreinte)) {
            throw new IOException("empreinte différente");
        }
        String id = UUID.randomUUID().toString();
        File dossier = dossier(id);
        dossier.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(paquet))) {
            for (ZipEntry entree; (entree = zip.getNextEntry()) != null;) {
                File fichier = new File(dossier, entree.getName());
                if (!fichier.getCanonicalPath().startsWith(dossier.getCanonicalPath() + File.separator)) {
                    throw new IOException("entrée hors du paquet : " + entree.getName());
                }
                if (entree.isDirectory()) {
                    fichier.mkdirs();
                    continue;
                }
                fichier.getParentFile().mkdirs();
                try (OutputStream sortie = new FileOutputStream(fichier)) {
                    zip.transferTo(sortie);
                }
            }
        }
        return new BundleInfo(id, version);
    }

    /**
     * False for a null id or one with no unpacked folder; otherwise whether the preference commit
     * succeeded.
     */
    public boolean programmerApresVerification(String id) {
        if (id == null || !dossier(id).isDirectory()) {
            return false;
        }
        return preferences().edit().putString(PROCHAIN_PAQUET, id).commit();
    }

    private File dossier(String id) {
        return new File(new File(getContext().getFilesDir(), "versions"), id);
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static byte[] telecharger(String adresse) throws IOException {
        HttpURLConnection connexion = (HttpURLConnection) new URL(adresse).openConnection();
        try {
            connexion.setInstanceFollowRedirects(false);
            connexion.setConnectTimeout(10_000);
            connexion.setReadTimeout(30_000);
            if (connexion.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("réponse " + connexion.getResponseCode());
            }
            try (InputStream entree = connexion.getInputStream()) {
                ByteArrayOutputStream octets = new ByteArrayOutputStream();
                entree.transferTo(octets);
                return octets.toByteArray();
            }
        } finally {
            connexion.disconnect();
        }
    }

    private static byte[] sha256(byte[] octets) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(octets);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String hexadecimal(byte[] octets) {
        StringBuilder texte = new StringBuilder();
        for (byte octet : octets) {
            texte.append(String.format("%02x", octet));
        }
        return texte.toString();
    }
}
