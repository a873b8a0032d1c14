/*
 * Opens SQL Server connections and lists the databases on a server. The public user-and-password
 * methods try a plain URL first, and on any SQLException they retry once through a private
 * counterpart. That counterpart adds encrypt, integratedSecurity and trustServerCertificate but
 * still passes the same credentials, and its error reaches the caller. The trusted methods go
 * straight to the encrypted integrated-security URL and send no credentials. Every connect method
 * returns null when the driver class cannot be loaded or instantiated.
 */
package app.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class SqlServerConnector {

    public static Connection connectToDatabase(String host, Integer port, String database, String user, String password) throws SQLException {

        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
            String url = String.format("jdbc:sqlserver://%s:%d;databaseName=%s", host, port, database);
            Connection conn = DriverManager.getConnection(url, user, password);

            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;

        } catch (SQLException ex) {
            return connectEncryptedToDatabase(host, port, database, user, password);
        }

    }

    /**
     * Connects without naming a database, so the session starts in the login's default database. A
     * failed attempt falls back to connectEncryptedToServer.
     */
    public static Connection connectToServer(String host, Integer port, String user, String password) throws SQLException {

        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
            String url = String.format("jdbc:sqlserver://%s:%d", host, port);
            Connection conn = DriverManager.getConnection(url, user, password);

            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;

        } catch (SQLException ex) {
            return connectEncryptedToServer(host, port, user, password);
        }

    }

    public static Connection connectToDatabaseByName(String host, String database, String user, String password) throws SQLException {

        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
            String url = String.format("jdbc:sqlserver://%s;databaseName=%s", host, database);
            Connection conn = DriverManager.getConnection(url, user, password);

            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;

        } catch (SQLException ex) {
            return connectEncryptedToDatabaseByName(host, database, user, password);
        }

    }

    public static Connection connectToServerByName(String host, String user, String password) throws SQLException {

        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
            String url = String.format("jdbc:sqlserver://%s", host);
            Connection conn = DriverManager.getConnection(url, user, password);

            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;

        } catch (SQLException ex) {
            return connectEncryptedToServerByName(host, user, password);
        }

    }

    // nova tentativa com conexão criptografada e segurança integrada
    private static Connection connectEncryptedToDatabase(String host, Integer port, String database, String user, String password) throws SQLException {

        // SQLException is not caught here, so the retry's error is the one the original caller
        // receives. User and password are still sent alongside integratedSecurity=true.
        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
            String url = String.format(
                "jdbc:sqlserver://%s:%d;encrypt=true;databaseName=%s;integratedSecurity=true;trustServerCertificate=true",
                host, port, database);
            Connection conn = DriverManager.getConnection(url, user, password);

            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }

    }

    /**
     * Retry target for connectToServer, with the same host and port, no database and the encrypted
     * integrated-security properties.
     */
    private static Connection connectEncryptedToServer(String host, Integer port, String user, String password) throws SQLException {
        
        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();            
            String url = String.format(
                "jdbc:sqlserver://%s:%d;encrypt=true;integratedSecurity=true;trustServerCertificate=true",
                host, port);
            
            Connection conn = DriverManager.getConnection(url, user, password);

            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }

    }

    /**
     * Retry target for connectToDatabaseByName. It keeps the portless host and places the database
     * name between the encryption and security properties.
     */
    private static Connection connectEncryptedToDatabaseByName(String host, String database, String user, String password) throws SQLException {

        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
            String url = String.format(
                "jdbc:sqlserver://%s;encrypt=true;databaseName=%s;integratedSecurity=true;trustServerCertificate=true",
                host, database);
            
            Connection conn = DriverManager.getConnection(url, user, password);

            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }

    }
    
    /**
     * Retry target for connectToServerByName, whose URL is only the host followed by the three
     * properties.
     */
    private static Connection connectEncryptedToServerByName(String host, String user, String password) throws SQLException {

        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
            String url = String.format(
                "jdbc:sqlserver://%s;encrypt=true;integratedSecurity=true;trustServerCertificate=true",
                host);
            
            Connection conn = DriverManager.getConnection(url, user, password);

            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }

    }

    /**
     * Builds the same URL as connectEncryptedToDatabase but calls the one-argument getConnection,
     * so no user or password is sent. There is no plain first attempt, and SQLException propagates
     * directly.
     */
    public static Connection connectTrustedToDatabase(String host, Integer port, String database) throws SQLException {

        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
            String url = String.format(
                "jdbc:sqlserver://%s:%d;encrypt=true;databaseName=%s;integratedSecurity=true;trustServerCertificate=true",
                host, port, database);
            
            Connection conn = DriverManager.getConnection(url);

            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }
    }

    /**
     * Portless form of connectTrustedToDatabase, matching the URL of
     * connectEncryptedToDatabaseByName, with no credentials.
     */
    public static Connection connectTrustedToDatabaseByName(String host, String database) throws SQLException {

        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
            String url = String.format(
                "jdbc:sqlserver://%s;encrypt=true;databaseName=%s;integratedSecurity=true;trustServerCertificate=true",
                host, database);
            
            Connection conn = DriverManager.getConnection(url);

            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }
    }

    /**
     * Trusted connection to the server by host and port, with no database name and no credentials.
     */
    public static Connection connectTrustedToServer(String host, Integer port) throws SQLException {

        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
            String url = String.format(
                "jdbc:sqlserver://%s:%d;encrypt=true;integratedSecurity=true;trustServerCertificate=true",
                host, port);
            
            Connection conn = DriverManager.getConnection(url);

            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }
    }

    /**
     * Trusted counterpart of connectToServerByName, sending only the host and the three
     * properties.
     */
    public static Connection connectTrustedToServerByName(String host) throws SQLException {

        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
            String url = String.format(
                "jdbc:sqlserver://%s;encrypt=true;integratedSecurity=true;trustServerCertificate=true",
                host);
            
            Connection conn = DriverManager.getConnection(url);

            return conn;

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            return null;
        }
    }

    /**
     * Collects the name column of every row of sys.databases in the order the server returns them,
     * since the query has no ORDER BY. An empty result gives an empty list, never null. Only the
     * statement and result set are closed, so conn stays open for the caller.
     */
    public static List<String> listDatabases(Connection conn) throws SQLException {

        List<String> databases = new ArrayList<>();
        String sql = "SELECT name FROM sys.databases";

        try ( Statement state = conn.createStatement();  ResultSet rs = state.executeQuery(sql)) {
            while (rs.next()) {
                databases.add(rs.getString("name"));
            }
        }
        return databases;
    }

}
