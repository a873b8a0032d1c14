// Stand-in, not the real thing: the database servers that can't run on this machine (SQL Server,
// the ODBC bridge) are answered by JDBC drivers that hand each connection on to an H2 database,
// one file per database in the folder named by the setting -Dstandin.dir (default ./standin).
package standin;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class StandInDriver implements Driver {

    /** The database a URL names, or null when the URL is not for this driver. */
    protected abstract String database(String url);

    public static File folder() {
        return new File(System.getProperty("standin.dir", "standin")).getAbsoluteFile();
    }

    /** Registers the driver ahead of every other one that accepts the given URLs. */
    protected static void register(Driver driver, String... urls) {
        try {
            DriverManager.registerDriver(driver);
            for (Driver other : Collections.list(DriverManager.getDrivers())) {
                for (String url : urls) {
                    if (other != driver && other.acceptsURL(url)) {
                        DriverManager.deregisterDriver(other);
                        DriverManager.registerDriver(other);
                        break;
                    }
                }
            }
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        String database = database(url);
        if (database == null) {
            return null;
        }
        // no user stands for Windows authentication: the account that runs the program
        String user = info.getProperty("user", "");
        Properties login = new Properties();
        login.setProperty("user", user.isEmpty() ? System.getProperty("user.name") : user);
        login.setProperty("password", user.isEmpty() ? "" : info.getProperty("password", ""));
        return org.h2.Driver.load().connect("jdbc:h2:" + new File(folder(), database)
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IFEXISTS=TRUE", login);
    }

    @Override
    public boolean acceptsURL(String url) {
        return database(url) != null;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
