// Stand-in for the maker's OTA server (see README): publishes one web bundle for channel "client" over
// https on localhost: the canonical manifeste.json, manifeste.sig (Base64 Ed25519 of those exact bytes,
// with this server's own key, whose public half is the app's telnerix_ota_cles) and the zip, read from
// disk at each request.
//   java stubs/ota/serveurota/ServeurOta.java <bundle folder or zip> <version> <sequence> <coquilleMinimale> [port]
// Its TLS key is target/ota/serveur.p12 (made by the Maven build), or -Dota.keystore=…
package serveurota;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServeurOta {
    static final String KID = "ota1";
    /** This server's Ed25519 signing key (PKCS#8), a test key that signs nothing else. */
    private static final String CLE_PRIVEE = "MC4CAQAwBQYDK2VwBCIEIN1ueZfn3AbLXyDdFGXB0+HvlXsWKXnOqxecGrXTfMj3";
    private static final String APPLICATION = "com.telnerix.app";
    private static final String CANAL = "client";

    private ServeurOta() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: ServeurOta <bundle folder or zip> <version> <sequence> <coquilleMinimale> [port]");
            System.exit(2);
        }
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 8443;
        Path cles = Path.of(System.getProperty("ota.keystore", "target/ota/serveur.p12"));
        demarrer(Path.of(args[0]), args[1], Long.parseLong(args[2]), Long.parseLong(args[3]), port, cles);
        System.out.println("OTA server on https://localhost:" + port + "/ota/" + CANAL + "/ publishing " + args[1]);
    }

    public static HttpsServer demarrer(Path paquet, String version, long sequence, long coquilleMinimale, int port,
            Path magasinTls) throws Exception {
        Path zip = Files.isDirectory(paquet) ? zipper(paquet) : paquet;
        String origine = "https://localhost:" + port;
        String racine = "/ota/" + CANAL + "/";
        byte[] manifeste = ("{\"application\":\"" + APPLICATION + "\""
            + ",\"coquilleMinimale\":" + coquilleMinimale
            + ",\"empreinte\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(zip))) + "\""
            + ",\"kid\":\"" + KID + "\""
            + ",\"publieLe\":\"" + Instant.now() + "\""
            + ",\"sequence\":" + sequence
            + ",\"url\":\"" + origine + racine + version + ".zip\""
            + ",\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8);
        PrivateKey cle = KeyFactory.getInstance("Ed25519")
            .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(CLE_PRIVEE)));
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(cle);
        signature.update(manifeste);
        byte[] signe = Base64.getEncoder().encode(signature.sign());

        HttpsServer serveur = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        serveur.setHttpsConfigurator(new HttpsConfigurator(tls(magasinTls)));
        serveur.createContext("/", echange -> {
            String chemin = echange.getRequestURI().getPath();
            byte[] corps = chemin.equals(racine + "manifeste.json") ? manifeste
                : chemin.equals(racine + "manifeste.sig") ? signe
                : chemin.equals(racine + version + ".zip") ? Files.readAllBytes(zip)
                : null;
            echange.sendResponseHeaders(corps == null ? 404 : 200, corps == null ? -1 : corps.length);
            try (OutputStream sortie = echange.getResponseBody()) {
                if (corps != null) sortie.write(corps);
            }
        });
        serveur.start();
        return serveur;
    }

    private static SSLContext tls(Path magasin) throws Exception {
        char[] motDePasse = "telnerix".toCharArray();
        KeyStore cles = KeyStore.getInstance("PKCS12");
        try (InputStream entree = new FileInputStream(magasin.toFile())) {
            cles.load(entree, motDePasse);
        }
        KeyManagerFactory gestion = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        gestion.init(cles, motDePasse);
        SSLContext contexte = SSLContext.getInstance("TLS");
        contexte.init(gestion.getKeyManagers(), null, null);
        return contexte;
    }

    private static Path zipper(Path dossier) throws IOException {
        Path zip = Files.createTempFile("paquet-ota", ".zip");
        try (ZipOutputStream sortie = new ZipOutputStream(Files.newOutputStream(zip));
                Stream<Path> fichiers = Files.walk(dossier)) {
            for (Path fichier : (Iterable<Path>) fichiers.filter(Files::isRegularFile).sorted()::iterator) {
                sortie.putNextEntry(new ZipEntry(dossier.relativize(fichier).toString().replace('\\', '/')));
                Files.copy(fichier, sortie);
                sortie.closeEntry();
            }
        }
        return zip;
    }
}
