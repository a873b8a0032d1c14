// Stand-in for SQL Server, which can't run on this machine: answers the URLs of mssql-jdbc and
// jTDS with the H2 databases of StandInDriver, and sys.databases with the databases it holds.
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerStandIn extends StandInDriver {

    private static final Pattern DATABASE_NAME = Pattern.compile("(?i);databaseName=([^;]+)");

    static {
        register(new SqlServerStandIn(), "jdbc:sqlserver://localhost", "jdbc:jtds:sqlserver://localhost/master");
    }

    @Override
    protected String database(String url) {
        if (url.startsWith("jdbc:jtds:sqlserver://")) {
            String[] hostAndDatabase = url.substring(22).split(";")[0].split("/");
            return hostAndDatabase.length > 1 ? hostAndDatabase[1] : "master";
        }
        if (url.startsWith("jdbc:sqlserver://")) {
            Matcher matcher = DATABASE_NAME.matcher(url);
            return matcher.find() ? matcher.group(1) : "master";
        }
        return null;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Connection conn = super.connect(url, info);
        if (conn != null) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("CREATE SCHEMA IF NOT EXISTS sys");
                // Here sys.databases is a plain table with only a name column, rebuilt on each
                // connection from the .mv.db files in the folder. In SQL Server it is a system
                // view with many more columns.
                stmt.execute("CREATE TABLE IF NOT EXISTS sys.databases (name VARCHAR(128))");
                stmt.execute("DELETE FROM sys.databases");
            }
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO sys.databases (name) VALUES (?)")) {
                for (String file : folder().list()) {
                    if (file.endsWith(".mv.db")) {
                        insert.setString(1, file.substring(0, file.length() - 6));
                        insert.executeUpdate();
                    }
                }
            }
        }
        return conn;
    }
}
