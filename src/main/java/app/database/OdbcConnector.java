/*
 * Opens a JDBC connection through the ODBC data source named in a DominioDialog, using the
 * dialog's user and password. It returns null if the bridge driver class cannot be loaded, while
 * SQLException propagates.
 */
package app.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import view.dialog.DominioDialog;

public class OdbcConnector {

    public static Connection connect(DominioDialog dialog) throws SQLException {
        
        try {
            String url = String.format("jdbc:odbc:dsn=%s", dialog.getDsn());
            Class.forName("ianywhere.ml.jdbcodbc.jdbc4.IDriver").newInstance();
            Connection conn = DriverManager.getConnection(url, dialog.getUser(), dialog.getPassword());           
            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }

    }

}
