/*
 * Serves the caller's domain list and verifies bearer tokens for the other handlers. handle
 * answers with {"response": [...]}, one entry per domain with its name, its status from DBC and an
 * admin flag, listing user domains first and then admin domains. verificaToken, reached through
 * Helper.checkTokenGetUser, fetches the realm's signing keys from Keycloak and checks the RS256
 * signature. It returns the token's preferred_username claim, or null when the signature does not
 * match.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;

import io.fusionauth.jwt.InvalidJWTSignatureException;
import io.fusionauth.jwt.JWTUtils;
import io.fusionauth.jwt.Verifier;
import io.fusionauth.jwt.domain.Algorithm;
import io.fusionauth.jwt.domain.JWT;
import io.fusionauth.jwt.rsa.RSAVerifier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenHandler implements HttpHandler {
    public void handle(HttpExchange exc) throws IOException {
        String method = exc.getRequestMethod();
        if (method.compareToIgnoreCase("options") == 0) {
            Helper.sendCors(exc, 200);
            return;
        }
        if (method.compareToIgnoreCase("GET") != 0) {
            Helper.sendCors(exc, 405);
            return;
        }
        String preferred_username;
        if ((preferred_username = Helper.checkTokenGetUser(exc)) == null) {
            Helper.sendCors(exc, 401);
            return;
        }

        JSONObject jo = new JSONObject();
        JSONArray res = new JSONArray();
        try {
            ArrayList<String> uDom = DBC.getDomainsUser(preferred_username);
            for (String n : uDom) {
                JSONObject elem = new JSONObject();
                elem.put("nome", n);
                elem.put("stato", DBC.getDomain(n).getStatus());
                elem.put("admin", false);
                res.put(elem);
            }
            uDom.clear(); 
            uDom = DBC.getDomainsAdmin(preferred_username);
            for (String n : uDom) {
                JSONObject elem = new JSONObject();
                elem.put("nome", n);
                elem.put("stato", DBC.getDomain(n).getStatus());
                elem.put("admin", true);
                res.put(elem);
            }
            jo.put("response",res);
            
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            Helper.sendCors(exc, 500);
            return;
        }

        Helper.sendCors(exc, 200, jo.toString());
    }

  
    /**
     * firma is the third dot-separated part of jwt, as split by checkTokenGetUser. The key set is
     * fetched on every call, so each authenticated request makes one request to Keycloak.
     */
    public static String verificaToken(String jwt, String firma) throws IOException, JSONException, NoSuchAlgorithmException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Helper.getKeycloakURL()+"realms/" + Helper.getKeycloakRealm() + "/protocol/openid-connect/certs").openConnection();
        connection.setRequestMethod("GET");

        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");

        connection.setDoOutput(true);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);

        // Requesting the code sends the request. getInputStream below throws IOException for error
        // codes, which checkTokenGetUser turns into null.
        connection.getResponseCode();
        BufferedReader in = new BufferedReader(
        new InputStreamReader(
                connection.getInputStream()));
        String inputLine;
        StringBuffer content = new StringBuffer();
        while ((inputLine = in.readLine()) != null) {
            content.append(inputLine);
        }
        in.close();
        connection.disconnect();

        JSONObject response = new JSONObject(content.toString());

        JSONArray keys = response.getJSONArray("keys");

        
        // The key whose kid matches the token header is chosen. If none matches, the first key is
        // used, and if several match, the last one is used.
        String kid = JWTUtils.decodeHeader(jwt).getString("kid");
        JSONObject key = keys.getJSONObject(0);
        for (int i = 0; i < keys.length(); i++)
            if (keys.getJSONObject(i).optString("kid").equals(kid))
                key = keys.getJSONObject(i);
        // The first x5c entry is a base64 DER certificate, wrapped in PEM form so RSAVerifier can
        // read its public key.
        Verifier verifier = RSAVerifier.newVerifier("-----BEGIN CERTIFICATE-----\n" + key.getJSONArray("x5c").get(0).toString() + "\n-----END CERTIFICATE-----");
        try {

            // The signed content is header.payload, everything before the last dot, and the
            // signature is base64url-decoded as JWS requires.
            byte[] signedContent = jwt.substring(0, jwt.lastIndexOf('.')).getBytes(StandardCharsets.UTF_8);
            byte[] signature = Base64.getUrlDecoder().decode(firma);
            verifier.verify(Algorithm.RS256, signedContent, signature);
        } catch (InvalidJWTSignatureException e) {
            return null;
        }

        // Decoding with the same verifier parses the claims, from which preferred_username is
        // read.
        return JWT.getDecoder().decode(jwt, verifier).getString("preferred_username");
    }
}
