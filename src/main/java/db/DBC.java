/*
 * Static JDBC access to the MariaDB database cloud, where every query opens and closes its own
 * connection, with updates run through esegui and single-column reads through lista. Domains sit
 * in domini with a numeric stato; amministra and usa link users to domains as admins or plain
 * users, utilizza links domains to services, and servizi and host give each service's URI and
 * hosts.
 */
package db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;

public class DBC {
    private static String url = "jdbc:mariadb://localhost:3306/cloud";
    private static String user = "root";
    private static String password = "";

    private static Connection connetti() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    /**
     * Binds params by position with setObject, so an Integer stato goes as a number; more or fewer
     * params than ? markers makes the driver throw.
     */
    private static void esegui(String sql, Object... params) throws SQLException {
        try (Connection c = connetti(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
        }
    }

    /**
     * Collects column 1 of each row as a string, in result order; no match gives an empty list,
     * not null.
     */
    private static ArrayList<String> lista(String sql, String... params) throws SQLException {
        ArrayList<String> res = new ArrayList<String>();
        try (Connection c = connetti(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setString(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    res.add(rs.getString(1));
            }
        }
        return res;
    }

    public static Domain getDomain(String domain) throws SQLException {
        try (Connection c = connetti(); PreparedStatement ps = c.prepareStatement("SELECT nome, stato FROM domini WHERE nome = ?")) {
            ps.setString(1, domain);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return null;
                return new Domain(rs.getString("nome"), rs.getInt("stato"));
            }
        }
    }

    public static void insertDom(String domain) throws SQLException {
        esegui("INSERT INTO domini (nome, stato) VALUES (?, 0)", domain);
    }

    /**
     * Link rows go before the domini row, each DELETE on its own connection, so an exception
     * midway leaves earlier deletions applied; an unknown name just matches no rows.
     */
    public static void delDom(String domain) throws SQLException {
        esegui("DELETE FROM amministra WHERE dominio = ?", domain);
        esegui("DELETE FROM usa WHERE dominio = ?", domain);
        esegui("DELETE FROM utilizza WHERE dominio = ?", domain);
        esegui("DELETE FROM domini WHERE nome = ?", domain);
    }

    /**
     * Prints any SQLException instead of throwing it, so the caller carries on either way; an
     * unknown name updates no rows.
     */
    public static void setStatoDomain(String domain, int stato) {
        try {
            esegui("UPDATE domini SET stato = ? WHERE nome = ?", stato, domain);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void insertAmministra(String user, String domain) throws SQLException {
        esegui("INSERT INTO amministra (utente, dominio) VALUES (?, ?)", user, domain);
    }

    public static void insertUsa(String user, String domain) throws SQLException {
        esegui("INSERT INTO usa (utente, dominio) VALUES (?, ?)", user, domain);
    }

    public static ArrayList<String> getDomainsAdmin(String user) throws SQLException {
        return lista("SELECT dominio FROM amministra WHERE utente = ?", user);
    }

    public static ArrayList<String> getDomainsUser(String user) throws SQLException {
        return lista("SELECT dominio FROM usa WHERE utente = ?", user);
    }

    /**
     * After the insert, returns one entry per host of the service: storage with hosts
     * storage-1.cloud.local and storage-2.cloud.local gives storage---storage-1.cloud.local and
     * storage---storage-2.cloud.local.
     */
    public static ArrayList<String> insertService(String domain, String service) throws SQLException {
        esegui("INSERT INTO utilizza (dominio, servizio) VALUES (?, ?)", domain, service);
        ArrayList<String> res = new ArrayList<String>();
        for (String host : lista("SELECT host FROM host WHERE servizio = ?", service))
            res.add(service + "---" + host);
        return res;
    }

    public static String getURI(String service) throws SQLException {
        // get(0) throws IndexOutOfBoundsException when no servizi row has that name.
        return lista("SELECT uri FROM servizi WHERE nome = ?", service).get(0);
    }

    public static JSONArray getAllServices() throws SQLException {
        return new JSONArray(lista("SELECT nome FROM servizi"));
    }

    public static JSONArray getServicesInUseByDomain(String domain) throws SQLException {
        return new JSONArray(lista("SELECT servizio FROM utilizza WHERE dominio = ?", domain));
    }
}
