/*
 * Shared utilities for the HTTP handlers: responses with permissive CORS headers, the caller's
 * username taken from a bearer token, query-string parsing, request-body reading, and JSON POST
 * calls to the cloud app with their replies read back. Static fields hold the service base
 * addresses, and getters expose them to TokenHandler and sendMessageToCloudapp for building URLs.
 * A typical handler calls checkTokenGetUser, readBody, sendMessageToCloudapp,
 * getResponseFromConnection and then sendCors.
 */
package code;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.fusionauth.jwt.JWTException;

import org.json.JSONException;

public class Helper {
    private static String keycloakRealm = "test00";
    private static String keycloakURL = "http://localhost:8080/";
    private static String cloudappURL = "http://localhost:3002/";
    private static String selfURL = "http://localhost:3001";

    /**
     * Headers must be added before sendResponseHeaders, because they go out with it. A null
     * response sends length -1, which HttpServer treats as no body. Otherwise the length is the
     * UTF-8 byte count rather than the character count, so "è" counts as 2.
     */
    public static void sendCors(HttpExchange exchange, int code, String response) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.add("Access-Control-Allow-Origin","*");
        headers.add("Access-Control-Allow-Methods","GET, POST, OPTIONS");
        headers.add("Access-Control-Allow-Headers","Content-Type,Authorization");
        if (response == null) {
            exchange.sendResponseHeaders(code, -1); // Nessun corpo, nessuna lunghezza da impostare
        } else {
            byte[] b = response.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, b.length);
            OutputStream o = exchange.getResponseBody();
            o.write(b);
            o.close();
        }
    }

    public static void sendCors(HttpExchange exchange, int code) throws IOException {
        sendCors(exchange,code,null);
    }

    public static void sendCors(HttpExchange exchange, String response) throws IOException {
        sendCors(exchange,200,response);
    }

    /**
     * Returns null for a missing, too short or malformed Authorization header, or when
     * verification fails or throws one of the caught exceptions. Callers therefore only need a
     * null check before sending 401.
     */
    public static String checkTokenGetUser(HttpExchange exc) {
        List<String> authorization = exc.getRequestHeaders().get("Authorization");
        if (authorization == null || authorization.isEmpty()) return null;
        String bearer = authorization.get(0);
        if (bearer == null || bearer.length() < 7) return null;
        // Drops the first seven characters, the length of the "Bearer " scheme prefix. The scheme
        // word itself is not compared.
        String bearerToken = bearer.substring(7);
        String[] split = bearerToken.split("[.]");
        // A JWS has three dot-separated parts, and the third is the signature passed on for
        // checking.
        if(split.length != 3) return null;
        String signature = split[2];
        try {
            return TokenHandler.verificaToken(bearerToken, signature);
        } catch (NoSuchAlgorithmException | IOException | JSONException | JWTException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Splits on '&' and then '=', URL-decoding each side. For example, "a=1&a=2&b" maps a to the
     * list [1, 2] and b to null, and in "x=y=z" only y is kept for x. If a name repeats after a
     * first null value, it stays null, because that value is neither a List nor a String.
     */
    public static Map<String, Object> parseQuery(String query) throws UnsupportedEncodingException {
        if (query == null)
            throw new IllegalArgumentException("Query string can't be null");

        Map<String, Object> parameters = new HashMap<String, Object>();

        String[] split = query.split("[&]");
        for (String s : split) {
            String[] kv = s.split("[=]");

            String name = null;
            String value = null;
            if (kv.length > 0) name = URLDecoder.decode(kv[0], System.getProperty("file.encoding"));
            if (kv.length > 1) value = URLDecoder.decode(kv[1], System.getProperty("file.encoding"));

            if (parameters.containsKey(name)) {
                Object existing = parameters.get(name);
                if (existing instanceof List<?>) {
                    List<Object> existingList = (List<Object>) existing;
                    existingList.add(value);
                } else if (existing instanceof String) {
                    List<Object> existingList = new ArrayList<Object>();
                    existingList.add(existing);
                    existingList.add(value);
                    parameters.put(name, existingList);
                }
            } else {
                parameters.put(name, value);
            }
        }
        return parameters;
    }

    /**
     * Reads byte by byte until end of stream and decodes the whole buffer as UTF-8 at the end, so
     * multi-byte characters stay intact. On an IOException the bytes read so far are returned.
     */
    public static String readBody(InputStream istr) {
        ByteArrayOutputStream sbuf = new ByteArrayOutputStream();
        int ch;
        try {
            while ((ch=istr.read()) != -1) {
                sbuf.write(ch);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sbuf.toString(StandardCharsets.UTF_8);
    }

    public static HttpURLConnection sendMessageToCloudapp(String route, String body) throws IOException {
        // The cloud app base address ends with a slash, so a leading slash on route is removed:
        // "/start" and "start" give the same URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(getCloudappURL()+(route.startsWith("/")?route.substring(1):route)).openConnection();
        setConnectionSettings(connection,"POST");

        DataOutputStream wr = new DataOutputStream( connection.getOutputStream());
        wr.write(body.getBytes(StandardCharsets.UTF_8));
        wr.flush();
        wr.close();
        return connection;
    }

    public static void setConnectionSettings(HttpURLConnection connection, String method) throws IOException {
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");

        connection.setDoOutput(true);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
    }

    /**
     * Codes 400 and above are read from the error stream, because getInputStream throws for them.
     * Lines are joined without separators. The handlers call this to drain the reply before
     * disconnecting and discard the text.
     */
    public static String getResponseFromConnection(HttpURLConnection connection) throws IOException {
        InputStream stream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (stream == null)
            return "";
        BufferedReader in = new BufferedReader(new InputStreamReader(stream));
        StringBuffer response = new StringBuffer();
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        return response.toString();
    }

    public static String getKeycloakRealm() {
        return keycloakRealm;
    }

    public static String getKeycloakURL() {
        return keycloakURL;
    }

    public static String getCloudappURL() {
        return cloudappURL;
    }

    public static String getSelfURL() {
        return selfURL;
    }
}
