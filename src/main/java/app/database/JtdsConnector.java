package app.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class JtdsConnector {

    public static Connection connectTrustedToDatabase(String server, String instance, Integer port, String database) throws SQLException {

        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            String url = String.format("jdbc:jtds:sqlserver://%s:%d/%s;instance=%s", server, port, database, instance);
            Connection conn = DriverManager.getConnection(url);

            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }
    }

    /**
     * Same URL as connectTrustedToDatabase; only the credentials passed to DriverManager differ.
     */
    public static Connection connectToDatabase(String server, String instance, Integer port, String database, String user, String password) throws SQLException {

        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            String url = String.format("jdbc:jtds:sqlserver://%s:%d/%s;instance=%s", server, port, database, instance);
            Connection conn = DriverManager.getConnection(url, user, password);

            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }
    }
}
