/*
 * Stops a domain on the cloud app, like StartHandler. It checks that the caller administers the
 * body's domain, forwards the unchanged body to the stop route, relays the status code and then
 * updates the stored status.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class StopHandler implements HttpHandler {

    public void handle(HttpExchange exc) throws IOException {
        String method = exc.getRequestMethod();
        if (method.compareToIgnoreCase("options") == 0) {
            Helper.sendCors(exc, 200);
            return;
        }
        if (method.compareToIgnoreCase("POST") != 0) {
            Helper.sendCors(exc, 405);
            return;
        }
        String body = Helper.readBody(exc.getRequestBody());
        String preferred_username;
        if ((preferred_username = Helper.checkTokenGetUser(exc)) == null) {
            Helper.sendCors(exc, 401);
            return;
        }
        String domain = null;
        try {
            domain = new JSONObject(body).getString("domain");
            // Only administrators pass; users of the domain get 401 like outsiders.
            if (!DBC.getDomainsAdmin(preferred_username).contains(domain)) {
                Helper.sendCors(exc, 401);
                return;
            }
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            Helper.sendCors(exc, e instanceof JSONException ? 400 : 500);
            return;
        }

        HttpURLConnection c = Helper.sendMessageToCloudapp("stop", body);
        int responseCode = c.getResponseCode();
        Helper.getResponseFromConnection(c);
        c.disconnect();
        Helper.sendCors(exc, responseCode);
        // Status 0 is stored only for 2xx replies such as 200 or 204, after the response has been
        // sent. Other codes leave the stored status unchanged.
        if (responseCode / 100 == 2)
            DBC.setStatoDomain(domain, 0);
    }

}
