package code;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import db.DBC;
import stubs.CloudappStub;
import stubs.SignInStub;

class RoutesTest {
    /**
     * The method each route is called with; Map.of has no fixed iteration order, so the loops over
     * it check each route on its own.
     */
    private static final Map<String, String> ROUTES = Map.of("/token", "GET", "/install", "POST", "/delete", "POST",
            "/start", "POST", "/stop", "POST", "/services", "GET", "/priviledges", "GET");
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * Holds everything printed after start switches System.out: one line per forwarded request,
     * made of the route, a space, then the body.
     */
    private static final ByteArrayOutputStream cloudapp = new ByteArrayOutputStream();
    /**
     * Base-36 start time in milliseconds, put into every domain name of this run so names from
     * other runs on the same database differ.
     */
    private static final String run = Long.toString(System.currentTimeMillis(), 36);
    private static final List<String> installed = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // allowMultiQueries lets the multi-statement schema.sql run in one execute; the URL names
        // no default database.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/?allowMultiQueries=true", "root", "");
                InputStream schema = RoutesTest.class.getResourceAsStream("/schema.sql")) {
            c.createStatement().execute(new String(schema.readAllBytes(), UTF_8));
        }
        SignInStub.main(new String[0]);
        CloudappStub.main(new String[0]);
        Main.main(new String[0]);
        // Redirected last so the startup banners stay out of cloudapp; autoflush pushes each
        // println into the buffer at once.
        System.setOut(new PrintStream(cloudapp, true));
    }

    @AfterAll
    static void cleanUp() throws Exception {
        for (String domain : installed)
            DBC.delDom(domain);
    }

    private static String token(String user) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://localhost:8080/realms/test00/protocol/openid-connect/token"))
                .POST(HttpRequest.BodyPublishers.ofString("username=" + user)).build();
        return new JSONObject(client.send(req, HttpResponse.BodyHandlers.ofString()).body()).getString("access_token");
    }

    /**
     * A null body sends none, and a null bearer leaves out the Authorization header, which the 401
     * test relies on.
     */
    private static HttpResponse<String> call(String method, String path, String bearer, String body) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:3001" + path)).timeout(Duration.ofSeconds(10))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (bearer != null)
            req.header("Authorization", "Bearer " + bearer);
        return client.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Posts {"domain": domain} as user and keeps only the status code, the form that /start, /stop
     * and /delete take.
     */
    private static int as(String user, String path, String domain) throws Exception {
        return call("POST", path, token(user), new JSONObject().put("domain", domain).toString()).statusCode();
    }

    private static String newDomain() {
        String domain = "dom-" + run + "-" + System.nanoTime();
        installed.add(domain);
        return domain;
    }

    /**
     * Installs a fresh domain as alice, with carol as admin (role A), bob as user (role U) and the
     * services storage and mail; any answer but 200 fails the test.
     */
    private static String install() throws Exception {
        String domain = newDomain();
        String body = "{\"domain\":\"" + domain + "\",\"users\":[{\"user\":\"carol\",\"role\":\"A\"},"
                + "{\"user\":\"bob\",\"role\":\"U\"}],\"services\":[\"storage\",\"mail\"]}";
        assertEquals(200, call("POST", "/install", token("alice"), body).statusCode());
        return domain;
    }

    /**
     * Finds the domain in the /token answer for user, an array of objects with nome, stato and
     * admin; gives null when the domain is not listed.
     */
    private static JSONObject listed(String user, String domain) throws Exception {
        JSONArray res = new JSONObject(call("GET", "/token", token(user), null).body()).getJSONArray("response");
        for (int i = 0; i < res.length(); i++)
            if (res.getJSONObject(i).getString("nome").equals(domain))
                return res.getJSONObject(i);
        return null;
    }

    private static Set<Object> services(String query) throws Exception {
        return new HashSet<>(new JSONObject(call("GET", "/services" + query, token("alice"), null).body())
                .getJSONArray("response").toList());
    }

    @Test
    void installSendsEachHostOfTheServicesToTheCloudapp() throws Exception {
        String domain = install();
        Set<String> sent = new HashSet<>();
        // substring(9) drops the nine characters of the /install prefix and its space, leaving the
        // JSON body that was forwarded.
        for (String line : cloudapp.toString(UTF_8).split("\n"))
            if (line.startsWith("/install ") && line.contains(domain))
                for (Object s : new JSONObject(line.substring(9)).getJSONArray("services"))
                    sent.add(((JSONObject) s).getString("service") + " " + ((JSONObject) s).getString("host")
                            + " " + ((JSONObject) s).getString("uri"));
        // One entry per host: storage has two hosts and mail one, and each entry carries its
        // service's URI.
        assertEquals(Set.of("storage storage-1.cloud.local http://storage.cloud.local/",
                "storage storage-2.cloud.local http://storage.cloud.local/",
                "mail mail-1.cloud.local http://mail.cloud.local/"), sent);
    }

    @Test
    void installWithoutServicesKeepsAndSendsNothing() throws Exception {
        String domain = newDomain();
        String body = "{\"domain\":\"" + domain + "\",\"users\":[{\"user\":\"bob\",\"role\":\"U\"}]}";
        // Without services the install is refused, and it must leave no domain, no user links and
        // no cloudapp request.
        assertEquals(400, call("POST", "/install", token("alice"), body).statusCode());
        assertNull(listed("alice", domain));
        assertNull(listed("bob", domain));
        assertFalse(cloudapp.toString(UTF_8).contains(domain));
    }

    @Test
    void tokenListsTheCallersDomains() throws Exception {
        String domain = install();
        JSONObject admin = listed("alice", domain);
        // A new domain starts at stato 0; alice, who installed it, is listed as admin and bob as a
        // plain user.
        assertEquals(0, admin.getInt("stato"));
        assertTrue(admin.getBoolean("admin"));
        assertEquals(false, listed("bob", domain).getBoolean("admin"));
    }

    @Test
    void startThenStopSetsTheStato() throws Exception {
        String domain = install();
        assertEquals(200, as("alice", "/start", domain));
        assertEquals(1, listed("alice", domain).getInt("stato"));
        assertEquals(200, as("alice", "/stop", domain));
        assertEquals(0, listed("alice", domain).getInt("stato"));
    }

    @Test
    void cloudappErrorsAreRelayedAndKeepTheStato() throws Exception {
        String domain = install();
        String other = newDomain();
        try {
            CloudappStub.status = 500;
            assertEquals(500, as("alice", "/start", domain));
            // A refused start leaves stato at 0, and a refused stop later leaves the 1 set by the
            // successful start.
            assertEquals(0, listed("alice", domain).getInt("stato"));
            CloudappStub.status = 200;
            assertEquals(200, as("alice", "/start", domain));
            CloudappStub.status = 500;
            assertEquals(500, as("alice", "/stop", domain));
            assertEquals(1, listed("alice", domain).getInt("stato"));
            assertEquals(500, as("alice", "/delete", domain));
            String body = "{\"domain\":\"" + other + "\",\"users\":[],\"services\":[\"mail\"]}";
            assertEquals(500, call("POST", "/install", token("alice"), body).statusCode());
        } finally {
            CloudappStub.status = 200;
        }
    }

    @Test
    void servicesListsTheCatalogAndADomainsServices() throws Exception {
        String domain = install();
        assertTrue(services("").containsAll(Set.of("storage", "mail", "calendar")));
        assertEquals(Set.of("storage", "mail"), services("?domain=" + domain));
    }

    @Test
    void priviledgesTellAdminUserAndStranger() throws Exception {
        String domain = install();
        assertEquals("{\"priviledges\":\"admin\"}", call("GET", "/priviledges?domain=" + domain, token("carol"), null).body());
        assertEquals("{\"priviledges\":\"user\"}", call("GET", "/priviledges?domain=" + domain, token("bob"), null).body());
        // eve has no link to the domain, so she gets 404.
        assertEquals(404, call("GET", "/priviledges?domain=" + domain, token("eve"), null).statusCode());
    }

    @Test
    void deleteRemovesTheDomainAndTellsTheCloudapp() throws Exception {
        String domain = install();
        assertEquals(200, as("alice", "/delete", domain));
        assertNull(listed("alice", domain));
        assertNull(listed("bob", domain));
        assertEquals(Set.of(), services("?domain=" + domain));
        assertTrue(cloudapp.toString(UTF_8).contains("/delete {\"domain\":\"" + domain + "\"}"));
    }

    @Test
    void everyRouteRefusesAMissingOrTamperedToken() throws Exception {
        for (Map.Entry<String, String> route : ROUTES.entrySet())
            assertEquals(401, call(route.getValue(), route.getKey(), null, "{}").statusCode(), route.getKey());
        // Puts eve's claims between alice's header and signature, so only a server that verifies
        // the signature, and does not just decode the payload, refuses it.
        String[] alice = token("alice").split("[.]");
        String tampered = alice[0] + "." + token("eve").split("[.]")[1] + "." + alice[2];
        assertEquals(401, call("GET", "/token", tampered, null).statusCode());
    }

    @Test
    void everyRouteAnswersOptionsAndRefusesOtherMethods() throws Exception {
        for (String route : ROUTES.keySet()) {
            HttpResponse<String> options = call("OPTIONS", route, null, null);
            assertEquals(200, options.statusCode(), route);
            assertEquals("*", options.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
            assertEquals("GET, POST, OPTIONS", options.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
            assertEquals("Content-Type,Authorization", options.headers().firstValue("Access-Control-Allow-Headers").orElse(null));
            // A valid token is sent so that the 405 comes from the method check alone.
            assertEquals(405, call("PUT", route, token("alice"), "{}").statusCode(), route);
        }
    }

    @Test
    void domainRulesRefuseWithTheirCodes() throws Exception {
        String domain = install();
        String again = "{\"domain\":\"" + domain + "\",\"users\":[],\"services\":[]}";
        assertEquals(403, call("POST", "/install", token("alice"), again).statusCode());
        assertEquals(404, as("alice", "/delete", domain + "-unknown"));
        for (String route : new String[] {"/start", "/stop", "/delete"})
            assertEquals(401, as("bob", route, domain), route);
        assertEquals(400, call("GET", "/priviledges", token("alice"), null).statusCode());
        for (String route : new String[] {"/install", "/start", "/stop", "/delete"})
            assertEquals(400, call("POST", route, token("alice"), "{}").statusCode(), route);
    }
}
