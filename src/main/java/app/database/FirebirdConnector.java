/*
 * Opens Firebird server connections from a host, port and database read from a FirebirdDialog or
 * passed in, and can add an encoding parameter to the URL. It also reads a database's default
 * character set. Each connect method registers the driver by loading its class and gives null if
 * that fails, while SQLException from DriverManager passes to the caller. The encoding that
 * readDatabaseEncoding returns can be fed back into connectWithEncoding or
 * connectWithDialogEncoding to open a second connection.
 */
package app.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import view.dialog.FirebirdDialog;

public class FirebirdConnector {

    public static Connection connectWithDialog(FirebirdDialog dialog) throws SQLException {

        try {
            Class.forName("org.firebirdsql.jdbc.FBDriver").newInstance();
            // Host srv, port 3050 and database app.fdb give jdbc:firebirdsql:srv/3050:app.fdb.
            // Unlike the embedded form, user and password come from the dialog.
            String url = String.format("jdbc:firebirdsql:%s/%d:%s", dialog.getHost(), dialog.getPort(), dialog.getDatabase());
            Connection conn = DriverManager.getConnection(url, dialog.getUser(), dialog.getPassword());
            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }
    }

    public static Connection connectWithDialogEncoding(FirebirdDialog dialog, String encode) throws SQLException {

        try {
            Class.forName("org.firebirdsql.jdbc.FBDriver").newInstance();
            String url = String.format("jdbc:firebirdsql:%s/%d:%s?encoding=%s", dialog.getHost(), dialog.getPort(), dialog.getDatabase(), encode);
            Connection conn = DriverManager.getConnection(url, dialog.getUser(), dialog.getPassword());
            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }
    }

    /**
     * The port is a boxed Integer, so a null port is formatted as the text null inside the URL
     * rather than failing while the string is built.
     */
    public static Connection connect(String host, Integer port, String banco, String user, String password) throws SQLException {

        try {
            Class.forName("org.firebirdsql.jdbc.FBDriver").newInstance();
            String url = String.format("jdbc:firebirdsql:%s/%d:%s", host, port, banco);
            Connection conn = DriverManager.getConnection(url, user, password);
            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }
    }

    public static Connection connectWithEncoding(String host, Integer port, String banco, String user, String password, String encode) throws SQLException {

        try {
            Class.forName("org.firebirdsql.jdbc.FBDriver").newInstance();
            String url = String.format("jdbc:firebirdsql:%s/%d:%s?encoding=%s", host, port, banco, encode);
            Connection conn = DriverManager.getConnection(url, user, password);
            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }
    }

    /**
     * Queries the one row of rdb$database and trims the column's padding. A character set of NONE
     * is answered as WIN1252 and an empty result gives null. Try-with-resources closes the
     * statement and result set whether the query succeeds or throws.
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
