// Stand-in for the JDBC-ODBC bridge driver, which no registry serves: jdbc:odbc:dsn=NAME opens
// the H2 database NAME of StandInDriver, with the user and password that H2 checks.
package ianywhere.ml.jdbcodbc.jdbc4;

import standin.StandInDriver;

public class IDriver extends StandInDriver {

    static {
        register(new IDriver());
    }

    @Override
    protected String database(String url) {
        return url.startsWith("jdbc:odbc:dsn=") ? url.substring(14) : null;
    }
}
