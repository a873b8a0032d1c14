/*
 * Picks a job from the first command-line argument and runs it: folder and file archivers start
 * directly, while the database exports first show a modal connection dialog and run only if it
 * yields a connection. An unknown job, or one that needs a second argument and lacks it, prints
 * the usage text and exits with status 1.
 */
package app;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;

import app.archive.AlterDataExporter;
import app.archive.ArqArchiver;
import app.archive.BtrArchiver;
import app.archive.FirebirdImporter;
import app.archive.MdbArchiver;
import app.archive.QueryExporter;
import app.archive.SqlFileExporter;
import view.connection.BaseDialog;
import view.connection.SqlServerConnectDialog;
import view.connection.SqlServerLoginDialog;
import view.dialog.DominioDialog;
import view.dialog.EmbeddedDatabaseDialog;
import view.dialog.FirebirdDialog;

public class Main {

    private static final String USAGE = "Uso: arq PASTA | btr PASTA EMPRESA... | mdb PASTA | fortes ARQUIVO"
            + " | firebird | embedded | sqlserver [folha] | jtds [folha] | dominio CODIGOS";

    public static void main(String[] args) {
        String job = args.length > 0 ? args[0] : "";
        // True only when the second argument is exactly "folha", as in "sqlserver folha"; the
        // other jobs ignore it.
        boolean folha = args.length > 1 && "folha".equals(args[1]);
        Connection conn;

        // Only firebird, embedded, sqlserver and jtds may come alone; every other job switches on
        // "" when it has no second argument, so "arq" by itself reaches the usage branch instead
        // of failing on args[1].
        switch (args.length > 1 || job.matches("firebird|embedded|sqlserver|jtds") ? job : "") {
            case "arq":
                new ArqArchiver(args[1]).start();
                break;
            case "btr":
                // Every argument after the folder is a company, so "btr PASTA" alone passes an
                // empty list.
                new BtrArchiver(args[1], Arrays.asList(args).subList(2, args.length)).start();
                break;
            case "mdb":
                new MdbArchiver(args[1]).start();
                break;
            case "fortes":
                new FirebirdImporter(new File(args[1])).start();
                break;
            case "firebird":
            case "embedded":
                conn = connect(job.equals("firebird") ? new FirebirdDialog(null, true) : new EmbeddedDatabaseDialog(null, true));
                if (conn != null) {
                    new SqlFileExporter(conn, true, "", "sql/fortes/firebird/").start();
                }
                break;
            case "sqlserver":
            case "jtds":
                conn = connect(job.equals("sqlserver") ? new SqlServerConnectDialog(null, true) : new SqlServerLoginDialog(null, true));
                if (conn != null) {
                    AlterDataExporter exporter = new AlterDataExporter(conn, "sqlserver");
                    exporter.setSomenteFolha(folha);
                    exporter.start();
                }
                break;
            case "dominio":
                conn = connect(new DominioDialog(null, true));
                if (conn != null) {
                    new QueryExporter(conn, true, "", "sql/dominio/", args[1]).start();
                }
                break;
            default:
                System.err.println(USAGE);
                System.exit(1);
        }
    }

    /**
     * The dialogs built here are modal, so setVisible blocks until the dialog is disposed or
     * closed; the connection read afterwards is null unless a connect attempt succeeded.
     */
    private static Connection connect(BaseDialog dialog) {
        dialog.setVisible(true);
        return dialog.getConnection();
    }
}
