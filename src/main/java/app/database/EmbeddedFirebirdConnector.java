/*
 * Opens embedded Firebird connections to a database path, taken from a dialog or passed in
 * directly, and can add an encoding parameter to the URL. It also reads the database's default
 * character set, so a caller can reconnect with that encoding. Every connect method loads the
 * driver class by name first and returns null if that fails, while SQLException from the connect
 * reaches the caller.
 */
package app.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import view.dialog.EmbeddedDatabaseDialog;

public class EmbeddedFirebirdConnector {

    public static Connection connectWithDialog(EmbeddedDatabaseDialog dialog) throws SQLException {

        try {
            // Instantiating the driver class runs its registration with DriverManager, so
            // getConnection below can find a driver for the URL.
            Class.forName("org.firebirdsql.jdbc.FBDriver").newInstance();
            String url = String.format("jdbc:firebirdsql:embedded:%s", dialog.getDatabase());
            Connection conn = DriverManager.getConnection(url, "SYSDBA", "masterkey");
            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }
    }

    public static Connection connectWithDialogEncoding(EmbeddedDatabaseDialog dialog, String encode) throws SQLException {

        try {
            Class.forName("org.firebirdsql.jdbc.FBDriver").newInstance();
            // For path data/app.fdb and encode UTF8 this builds
            // jdbc:firebirdsql:embedded:data/app.fdb?encoding=UTF8, and a null encode is written
            // as the text null.
            String url = String.format("jdbc:firebirdsql:embedded:%s?encoding=%s", dialog.getDatabase(), encode);
            Connection conn = DriverManager.getConnection(url, "SYSDBA", "masterkey");
            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }
    }

    public static Connection connectWithEncoding(String database, String encode) throws SQLException {

        try {
            Class.forName("org.firebirdsql.jdbc.FBDriver").newInstance();
            String url = String.format("jdbc:firebirdsql:embedded:%s?encoding=%s", database, encode);
            Connection conn = DriverManager.getConnection(url, "SYSDBA", "masterkey");
            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }
    }

    /**
     * Reads the single row of rdb$database and trims padding from the name. NONE is reported as
     * WIN1252, and null comes back only when no row is returned.
     */
    public static String readDatabaseEncoding(Connection conn) throws SQLException {

        try ( Statement stmt = conn.createStatement();  ResultSet rs = stmt.executeQuery("SELECT rdb$character_set_name FROM rdb$database")) {

            if (rs.next()) {
                String encode = rs.getString(1).trim();
                if (Objects.equals("NONE", encode)) {
                    encode = "WIN1252";
                }
                return encode;
            }
        }
        return null;
    }
}
