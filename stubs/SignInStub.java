// Stand-in for the sign-in server (Keycloak, realm test00) that Helper's keycloakURL names:
// it serves the realm's certificates (an encryption key listed before the signing key, each with a kid)
// and signs RS256 tokens for any username, with no password.
// Start: java stubs/SignInStub.java (port 8080)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SignInStub {
    private static final String REALM = "/realms/test00/protocol/openid-connect/";
    private static final char[] PASS = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        File store = File.createTempFile("signin", ".p12");
        store.delete();
        for (String alias : new String[] {"enc", "sig"}) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA",
                    "-dname", "CN=" + alias, "-validity", "365", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(PASS)).inheritIO().start();
            if (keytool.waitFor() != 0)
                throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, PASS);
        }
        store.delete();
        PrivateKey key = (PrivateKey) ks.getKey("sig", PASS);
        // Each key carries only kid and x5c, unlike Keycloak's certs endpoint, whose JWKS entries
        // also give kty, alg, use and the RSA n and e.
        String certs = "{\"keys\":[{\"kid\":\"enc\",\"x5c\":[\""
                + Base64.getEncoder().encodeToString(ks.getCertificate("enc").getEncoded()) + "\"]},"
                + "{\"kid\":\"sig\",\"x5c\":[\""
                + Base64.getEncoder().encodeToString(ks.getCertificate("sig").getEncoded()) + "\"]}]}";

        HttpServer server = HttpServer.create(new InetSocketAddress(8080), 0);
        server.createContext(REALM + "certs", exc -> send(exc, 200, certs));
        server.createContext(REALM + "token", exc -> {
            String username = "";
            // Only username is read; grant_type, client_id and password are ignored, where
            // Keycloak requires them.
            for (String kv : new String(exc.getRequestBody().readAllBytes(), UTF_8).split("&"))
                if (kv.startsWith("username="))
                    username = URLDecoder.decode(kv.substring(9), UTF_8);
            if (!exc.getRequestMethod().equals("POST") || username.isEmpty()) {
                send(exc, 400, "{\"error\":\"invalid_request\"}");
                return;
            }
            send(exc, 200, "{\"access_token\":\"" + token(key, username) + "\"}");
        });
        server.start();
        System.out.println("Sign-in stand-in on port 8080");
    }

    private static String token(PrivateKey key, String username) throws IOException {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The claims are only preferred_username and exp; Keycloak tokens also carry iss, sub, iat
        // and others.
        String claims = "{\"preferred_username\":\"" + username.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        String content = b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"sig\"}".getBytes(UTF_8))
                + "." + b64.encodeToString(claims.getBytes(UTF_8));
        try {
            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initSign(key);
            rsa.update(content.getBytes(UTF_8));
            return content + "." + b64.encodeToString(rsa.sign());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exc, int code, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        exc.getResponseHeaders().add("Content-Type", "application/json");
        exc.sendResponseHeaders(code, b.length);
        try (OutputStream o = exc.getResponseBody()) {
            o.write(b);
        }
    }
}
