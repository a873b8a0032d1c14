/*
 * Exercises the Firebird export jobs against a running Firebird server. Each test first calls
 * create for a fresh database file in the temporary folder. It then either drives the job's
 * connection dialog through Ui or calls FirebirdConnector and SqlFileExporter directly. In
 * exportThroughDialog the order is fixed: start the job, wait for its dialog, fill it, click
 * Conectar, then close the connection message and the finish message one after the other before
 * reading the zip.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.firebirdsql.management.FBManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.archive.BaseTask;
import app.archive.SqlFileExporter;
import app.archive2.AppConstants;
import app.database.FirebirdConnector;
import view.connection.BaseDialog;
import view.dialog.EmbeddedDatabaseDialog;
import view.dialog.FirebirdDialog;

/** Needs the Firebird server on localhost:3050, its SYSDBA password in FIREBIRD_PASSWORD. */
class FirebirdJobsTest {

    /**
     * Read once when the class loads; the refused-login case builds a wrong password by appending
     * "x" to it.
     */
    static final String PASSWORD = System.getenv("FIREBIRD_PASSWORD");

    @TempDir
    Path folder;

    /** A database of character set NONE with the tables that sql/fortes/firebird/ reads. */
    private String create(String type, String name) throws Exception {
        String file = folder.resolve(name).toString();
        // The type string picks how Jaybird reaches the database ("PURE_JAVA" or "EMBEDDED"), so
        // each job's test creates its file the same way its dialog will open it.
        FBManager manager = new FBManager(type);
        manager.setServer("localhost");
        // The manager has to be started before createDatabase and stopped afterwards; the tables
        // are then added over a normal connection.
        manager.start();
        manager.createDatabase(file, "SYSDBA", PASSWORD);
        manager.stop();
        // The rows are written through a WIN1252 connection, so the accented name is stored as
        // WIN1252 bytes in the NONE database, and the export must read it back as "São João".
        try (Connection conn = FirebirdConnector.connectWithEncoding("localhost", 3050, file, "SYSDBA", PASSWORD, "WIN1252")) {
            // The quoted name keeps its lower case in Firebird, yet the export header expected
            // below is NOME.
            conn.createStatement().execute("CREATE TABLE EMPRESA (CODIGO INTEGER, \"nome\" VARCHAR(40))");
            // CONTA is left empty, so contas.txt is expected to be an empty string, without even a
            // header line.
            conn.createStatement().execute("CREATE TABLE CONTA (CODIGO VARCHAR(10))");
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO EMPRESA VALUES (?, ?)")) {
                insert.setInt(1, 1);
                insert.setString(2, "São João");
                insert.execute();
            }
        }
        return file;
    }

    /**
     * The texts go into the dialog's text fields in order, and combo entry 0 is selected.
     */
    private void exportThroughDialog(String job, Class<? extends BaseDialog> type, String... fields) throws Exception {
        Ui.main(job);
        BaseDialog dialog = Ui.window(type);
        Ui.fill(dialog, 0, fields);
        Ui.click(dialog, "Conectar");
        assertEquals("Conectado com sucesso!", Ui.message());
        // Ui.message closes each box before returning, so this second call waits for the finish
        // message, which ends with the archive path.
        assertEquals("Arquivo gerado com sucesso!\n" + BaseTask.ZIP_FILE, Ui.message());
        assertEquals("CODIGO|NOME\n1|São João\n", Ui.zip().get("empresas.txt"));
        assertEquals("", Ui.zip().get("contas.txt"));
    }

    @Test
    void firebirdJobExportsTheServerDatabase() throws Exception {
        String file = create("PURE_JAVA", "SERVIDOR.FDB");
        exportThroughDialog("firebird", FirebirdDialog.class, "localhost", "3050", file, "SYSDBA", PASSWORD);
    }

    @Test
    void embeddedJobExportsTheLocalFile() throws Exception {
        String file = create("EMBEDDED", "LOCAL.FDB");
        exportThroughDialog("embedded", EmbeddedDatabaseDialog.class, file);
    }

    @Test
    void refusedLoginOrMissingFileKeepsTheDialogOpen() throws Exception {
        String file = create("PURE_JAVA", "RECUSA.FDB");
        BaseDialog[] dialogs = { new FirebirdDialog(null, false), new EmbeddedDatabaseDialog(null, false) };
        // The server refuses this password; the second dialog gets a file that create never made.
        // Both are expected to report a java.sql.SQL... exception.
        Ui.fill(dialogs[0], 0, "localhost", "3050", file, "SYSDBA", PASSWORD + "x");
        Ui.fill(dialogs[1], 0, folder.resolve("NADA.FDB").toString());
        for (BaseDialog dialog : dialogs) {
            assertTrue(Ui.refusedConnect(dialog, 0).startsWith("java.sql.SQL"));
        }
        FirebirdDialog wrongPort = new FirebirdDialog(null, false);
        // The port text is parsed as a number before any connection, so "30a0" fails with
        // NumberFormatException rather than an SQL error.
        Ui.fill(wrongPort, 0, "localhost", "30a0", file, "SYSDBA", PASSWORD);
        assertTrue(Ui.refusedConnect(wrongPort, 0).startsWith("java.lang.NumberFormatException"));
    }

    @Test
    void noneCharsetIsReadAsWin1252() throws Exception {
        String file = create("PURE_JAVA", "NONE.FDB");
        try (Connection conn = FirebirdConnector.connect("localhost", 3050, file, "SYSDBA", PASSWORD)) {
            assertEquals("WIN1252", FirebirdConnector.readDatabaseEncoding(conn));
        }
    }

    @Test
    void withoutCompressTheFilesStayAndNoArchiveIsMade() throws Exception {
        String file = create("PURE_JAVA", "SEMZIP.FDB");
        // Deleting first keeps an archive left by an earlier test from making the last assertion
        // meaningless.
        Files.deleteIfExists(BaseTask.ZIP_FILE.toPath());
        SqlFileExporter exporter = new SqlFileExporter(
                FirebirdConnector.connectWithEncoding("localhost", 3050, file, "SYSDBA", PASSWORD, "WIN1252"), true, "", "sql/fortes/firebird/");
        // Must be set before start, since the export runs on its own thread; join then waits for
        // that thread to finish.
        exporter.setCompress(false);
        exporter.start();
        exporter.join();
        // Without compression the text files stay in the Extract folder under the user directory.
        assertTrue(Files.exists(Path.of(AppConstants.userDir, "Extract", "empresas.txt")));
        assertFalse(BaseTask.ZIP_FILE.exists());
    }
}
