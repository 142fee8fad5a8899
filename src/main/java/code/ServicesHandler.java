/*
 * Returns, under {"response": ...}, the services in use by the domain given in the query string,
 * or all services when no domain parameter is present. The token is only checked for validity, and
 * the caller's name does not narrow the result.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;

import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesHandler implements HttpHandler {
    
    public void handle(HttpExchange exc) throws IOException {
        URI location = exc.getRequestURI();
        String method = exc.getRequestMethod();
        if (method.compareToIgnoreCase("options") == 0) {
            Helper.sendCors(exc, 200);
            return;
        }
        if (method.compareToIgnoreCase("GET") != 0) {
            Helper.sendCors(exc, 405);
            return;
        }
        if (Helper.checkTokenGetUser(exc) == null) {
            Helper.sendCors(exc, 401);
            return;
        }
        String query = location.getRawQuery();

        String domain = null;
        // Without a query string, domain stays null and the full service list is returned.
        if(query!=null)
            domain = (String)Helper.parseQuery(query).get("domain");


        // Both branches store their result under the same key, so clients read one response shape.
        JSONObject r = new JSONObject();
            
        if(domain!=null){
            try {
                r.put("response",DBC.getServicesInUseByDomain(domain));
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                Helper.sendCors(exc, 500);
                return;
            }
        }
        else{
            try {
                r.put("response",DBC.getAllServices());
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                Helper.sendCors(exc, 500);
                return;
            }
        }

        Helper.sendCors(exc, 200, r.toString());

    }
}
