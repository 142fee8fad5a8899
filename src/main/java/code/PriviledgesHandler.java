/*
 * Tells the caller whether they are an admin or a user of the domain named in the query string, as
 * JSON with a "priviledges" field. It returns 400 without a query, 404 when neither list contains
 * the domain, and 500 on database errors.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;

public class PriviledgesHandler implements HttpHandler {
    public void handle(HttpExchange exc) throws IOException {
        String method = exc.getRequestMethod();
        if (method.compareToIgnoreCase("options") == 0) {
            Helper.sendCors(exc, 200);
            return;
        }
        if (method.compareToIgnoreCase("get") != 0) {
            Helper.sendCors(exc, 405);
            return;
        }
        String preferred_username;
        if ((preferred_username = Helper.checkTokenGetUser(exc)) == null) {
            Helper.sendCors(exc, 401);
            return;
        }
        String query;
        if ((query = exc.getRequestURI().getRawQuery()) == null) {
            Helper.sendCors(exc, 400);
            return;
        }

        // A missing domain parameter gives null, which no list contains, so the request ends in
        // 404.
        String domain = (String)Helper.parseQuery(query).get("domain");

        try {
            // Admin rights are checked first, so a caller in both lists is reported as admin.
            ArrayList<String> adminDomains = DBC.getDomainsAdmin(preferred_username);
            if (!adminDomains.isEmpty())
                if (adminDomains.contains(domain)) {
                    Helper.sendCors(exc, 200, "{\"priviledges\":\"admin\"}");
                    return;
                } 
                
            ArrayList<String> userDomains = DBC.getDomainsUser(preferred_username);
            if (!userDomains.isEmpty()) 
                if (userDomains.contains(domain)) {
                    Helper.sendCors(exc, 200, "{\"priviledges\":\"user\"}");
                    return;
                }
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            Helper.sendCors(exc, 500);
            return;
        }
        Helper.sendCors(exc, 404);
    }
    
}
