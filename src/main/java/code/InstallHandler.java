/*
 * Creates a new domain from a JSON body with "domain", "users" and "services". The caller becomes
 * its administrator, and listed users are added as admins or users according to their role. Each
 * requested service is registered through DBC, which returns the hosts it runs on. The "services"
 * array is then rewritten as one object per host, and the whole body goes to the cloud app's
 * install route, whose status code is relayed. A database or JSON failure after the domain row is
 * created deletes the domain again.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import db.DBC;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallHandler implements HttpHandler {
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
        JSONObject js = null;
        try {
            js = new JSONObject(body);
            // An existing domain name is refused with 403 before anything is written.
            if(DBC.getDomain(js.getString("domain"))!=null){
                Helper.sendCors(exc,403);
                return;
            }
        } catch (JSONException | SQLException e) {
            e.printStackTrace();
            Helper.sendCors(exc, e instanceof JSONException ? 400 : 500);
            return;
        }

        try {
            String domain = js.getString("domain");
            // in domains metto l'utente come amministratore
            DBC.insertDom(domain);
            DBC.insertAmministra(preferred_username, domain); // lui è l'amministratore

            JSONArray userArr = js.getJSONArray("users");
            for(int i=0;i<userArr.length();i++){

                JSONObject jsUser = userArr.getJSONObject(i);
                String user = jsUser.getString("user");
                // The caller was already inserted as admin above, so an entry for them is skipped
                // whatever its role. Roles other than "A" or "U" are only logged.
                if(!preferred_username.equals(user)){ // se non è lo stesso
                    if(jsUser.getString("role").equals("A"))
                        DBC.insertAmministra(user,domain);
                    else if(jsUser.getString("role").equals("U"))
                        DBC.insertUsa(user,domain);
                    else
                        System.err.println(jsUser.toString());
                }
            }

            JSONArray servicesArray = js.getJSONArray("services"); // ["servizio1","servizio2",...] 

            ArrayList<String> serviceHosts = new ArrayList<String>();

            for(int i=0;i<servicesArray.length();i++)
                serviceHosts.addAll(DBC.insertService(domain, servicesArray.getString(i))); // aggiungo e se necessario aggiungo i servizi

            // raggruppo gli host per nome del servizio ("nome---host")
            HashMap<String,ArrayList<String>> servFin = new HashMap<String,ArrayList<String>>();
            for(String service : serviceHosts){
                String[] split = service.split("---"); 
                
                String name = split[0];
                String ip = split[1];

                ArrayList<String> p;
                if(servFin.containsKey(name))
                    p = servFin.get(name);
                else{
                    p = new ArrayList<String>();
                    servFin.put(name,p);
                }
                p.add(ip);
            }

            JSONArray services = new JSONArray();

            // Rebuilds services in request order, one object per host with the service URI. For
            // example, ["web"] with hosts h1 and h2 gives two objects, {host:h1, service:web, uri}
            // and {host:h2, service:web, uri}.
            for(int i=0;i<servicesArray.length();i++) { 
                String nome = servicesArray.getString(i);
                ArrayList<String> hosts=servFin.get(nome);
                for(String host:hosts){
                    JSONObject elem = new JSONObject();
                    elem.put("host",host);
                    elem.put("service",nome);
                    elem.put("uri", DBC.getURI(nome));
                    services.put(elem);
                }
                
            }

            js.put("services",services);

        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            try {
                // Deleting the domain undoes the rows inserted above. js is non-null here because
                // the first try returns when parsing fails.
                DBC.delDom(js.getString("domain"));
            } catch (SQLException e2) {
                e2.printStackTrace();
            }
            Helper.sendCors(exc, e instanceof JSONException ? 400 : 500);
            return;
        }
        // js now carries the rewritten services array, not the client's original list of names.
        HttpURLConnection c = Helper.sendMessageToCloudapp("install", js.toString());
        int responseCode = c.getResponseCode();
        Helper.getResponseFromConnection(c);
        c.disconnect();
        Helper.sendCors(exc, responseCode); // me ne sbatto della risposta dell'altro
    }
    
}
