/*
 * Exercises the SQL Server jobs, the connection dialogs and SqlServerConnector against H2
 * databases that the stubs/standin drivers open. createDatabases runs once for the class. It
 * points standin.dir at a temporary folder and builds three databases: master with no tables,
 * empresa with wphd.servico, and semservico without it. Tests either start a job through Ui.main
 * and drive its dialog, or build exporters and dialogs directly. They then close the message boxes
 * in the order they appear and check the archive's entries.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.archive.AlterDataExporter;
import app.archive.BaseTask;
import app.database.SqlServerConnector;
import view.connection.BaseDialog;
import view.connection.SqlServerConnectDialog;
import view.connection.SqlServerLoginDialog;

/** Runs against the SQL Server stand-in in stubs/. */
class SqlServerJobsTest {

    /**
     * Shared by every test that waits for the export's final message box, which ends with the
     * archive path.
     */
    static final String FINISHED = "Arquivo gerado com sucesso!\n" + BaseTask.ZIP_FILE;

    @BeforeAll
    static void createDatabases(@TempDir Path folder) throws Exception {
        // Set before any connection, because the driver resolves each database name to a file
        // under this folder on every connect.
        System.setProperty("standin.dir", folder.toString());
        // Shared by empresa and semservico. Companies 1 and 3 are what produce the per-company
        // folders 00001 and 00003 expected in the folha export.
        String tables = "CREATE SCHEMA wphd;"
                + "CREATE TABLE wphd.empresa (cdempresa INT, nmempresa VARCHAR(40));"
                + "CREATE TABLE wphd.conta (cdempresa INT, cdconta VARCHAR(10), nmconta VARCHAR(40));"
                + "CREATE TABLE wphd.fornecedor (cdempresa INT, cdfornecedor INT, nmfornecedor VARCHAR(40));"
                + "CREATE TABLE wphd.produto (cdempresa INT, cdproduto INT, dsproduto VARCHAR(40), cdfornecedor INT);"
                + "CREATE TABLE wphd.historico (cdhistorico INT, dshistorico VARCHAR(40));"
                + "CREATE TABLE wphd.cliente (cdempresa INT, cdcliente INT, nmcliente VARCHAR(40));"
                + "CREATE TABLE wphd.departamento (cdempresa INT, cddepartamento INT, nmdepartamento VARCHAR(40));"
                + "INSERT INTO wphd.empresa VALUES (1, 'Alfa'), (3, 'Gama');"
                + "INSERT INTO wphd.conta VALUES (1, '1.01', 'Caixa');"
                + "INSERT INTO wphd.cliente VALUES (1, 10, 'Cliente A'), (3, 30, 'Cliente C');"
                + "INSERT INTO wphd.departamento VALUES (1, 2, 'Vendas');";
        // master holds only logins. It is what a connection without a database name opens, so
        // queries for the wphd schema fail there.
        create(folder, "master", "");
        // Only this database has wphd.servico, and depto_servicos.txt gains its dsservico column
        // from it.
        create(folder, "empresa", tables + "CREATE TABLE wphd.servico (cddepartamento INT, dsservico VARCHAR(40));"
                + "INSERT INTO wphd.servico VALUES (2, 'Entrega')");
        create(folder, "semservico", tables);
    }

    /** The way the README makes a database for the stand-in: H2 with its settings, an sa login. */
    private static void create(Path folder, String name, String sql) throws Exception {
        // Connecting as the OS user with an empty password creates the H2 file with that user as
        // its admin. The driver maps an empty login to the same name, so combo entry 0 can log in.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:" + folder.resolve(name)
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE",
                System.getProperty("user.name"), "")) {
            // The sa login with password senha serves combo entry 1 and the connector calls that
            // pass a user and password.
            conn.createStatement().execute("CREATE USER sa PASSWORD 'senha' ADMIN;" + sql);
        }
    }

    /**
     * With no texts, fill only selects the combo entry. click queues the button press and returns
     * without waiting, so callers wait through Ui.message.
     */
    private static <T extends BaseDialog> T connectThrough(T dialog, int auth) {
        Ui.fill(dialog, auth);
        Ui.click(dialog, "Conectar");
        return dialog;
    }

    @Test
    void sqlserverJobWithFolhaExportsEveryScriptAndCompany() throws Exception {
        // With folha this job writes eleven files, against only depto_servicos.txt for the jtds
        // job started without it.
        Ui.main("sqlserver", "folha");
        SqlServerConnectDialog dialog = Ui.window(SqlServerConnectDialog.class);
        // User and password stay empty; combo entry 0 is selected, so the login is the OS user.
        Ui.onEdt(() -> dialog.fillFields("localhost", 1433, "empresa", "", ""));
        connectThrough(dialog, 0);
        assertEquals("Conectado com sucesso!", Ui.message());
        assertEquals(FINISHED, Ui.message());
        Map<String, String> zip = Ui.zip();
        // Seven files sit at the root and two per company, in folders named by the code padded to
        // five digits: 1 becomes 00001 and 3 becomes 00003.
        assertEquals(Set.of("contas.txt", "depto_servicos.txt", "ef_fornecedores.txt", "ef_pro_for.txt",
                "empresas_plcontas.txt", "historicos.txt", "planosct_empresas.txt", "00001/ef_clientes.txt",
                "00001/ef_produtos.txt", "00003/ef_clientes.txt", "00003/ef_produtos.txt"), zip.keySet());
        // Company 3's file holds only its own client, and the cdempresa column is left out.
        assertEquals("cdcliente|nmcliente\n30|Cliente C\n", zip.get("00003/ef_clientes.txt"));
        // Department 2 of company 1 is joined with servico on cddepartamento 2, adding dsservico
        // "Entrega".
        assertEquals("cdempresa|cddepartamento|nmdepartamento|dsservico\n1|2|Vendas|Entrega\n", zip.get("depto_servicos.txt"));
    }

    @Test
    void jtdsJobWithoutFolhaExportsTheOtherScripts() throws Exception {
        Ui.main("jtds");
        SqlServerLoginDialog dialog = Ui.window(SqlServerLoginDialog.class);
        // Server given as host\instance, with the sa login selected through combo entry 1.
        Ui.onEdt(() -> dialog.fillFields("localhost\\SQLEXPRESS", 1433, "empresa", "sa", "senha"));
        connectThrough(dialog, 1);
        assertEquals("Conectado com sucesso!", Ui.message());
        assertEquals(FINISHED, Ui.message());
        assertEquals(Set.of("depto_servicos.txt"), Ui.zip().keySet());
    }

    @Test
    void deptoServicosFallsBackToTheExceptionScript() throws Exception {
        // semservico has no wphd.servico, so the expected file lacks the dsservico column. Nothing
        // joins the exporter; Ui.message waits until its box appears.
        new AlterDataExporter(SqlServerConnector.connectToDatabase("localhost", 1433, "semservico", "sa", "senha"), "sqlserver").start();
        assertEquals(FINISHED, Ui.message());
        assertEquals("cdempresa|cddepartamento|nmdepartamento\n1|2|Vendas\n", Ui.zip().get("depto_servicos.txt"));
    }

    @Test
    void aFailingCompanyQueryIsShownOverTheProgressDialog() throws Exception {
        // connectToServer names no database, so master opens. It has no wphd schema, and the
        // company query fails with H2's message.
        new AlterDataExporter(SqlServerConnector.connectToServer("localhost", 1433, "sa", "senha"), "sqlserver").start();
        // Ui.window with JDialog returns the box that holds the error JOptionPane; its owner is
        // the progress window. This must be looked up before message() closes the box.
        Window progress = Ui.window(JDialog.class).getOwner();
        assertTrue(Ui.message().contains("Schema \"wphd\" not found"));
        // A WINDOW_CLOSING event is sent on the event thread, and the progress window is expected
        // to be disposed afterwards.
        Ui.onEdt(() -> progress.dispatchEvent(new WindowEvent(progress, WindowEvent.WINDOW_CLOSING)));
        assertFalse(progress.isDisplayable());
    }

    @Test
    void portAndDatabaseFieldsPickTheConnection() throws Exception {
        // Each login kind meets four field states. state 0 enables port and database, 1 only
        // database, 2 only port, and 3 neither.
        for (int auth = 0; auth < 2; auth++) {
            for (int state = 0; state < 4; state++) {
                boolean port = state % 2 == 0;
                boolean database = state < 2;
                // A fresh dialog each round, so no connection from an earlier round is reused.
                SqlServerConnectDialog dialog = new SqlServerConnectDialog(null, false);
                Ui.onEdt(() -> {
                    dialog.fillFields("localhost", 1433, "empresa", "sa", "senha");
                    dialog.portEnable(port);
                    dialog.databaseEnable(database);
                    dialog.setVisible(true);
                });
                connectThrough(dialog, auth);
                assertEquals("Conectado com sucesso!", Ui.message());
                try (Connection conn = dialog.getConnection()) {
                    // With the database field disabled, the connection opens master instead of
                    // empresa.
                    assertEquals(database ? "empresa" : "master", conn.getCatalog().toLowerCase());
                    // Entry 0 logs in as the OS user even though sa was typed; entry 1 logs in as
                    // sa.
                    assertEquals(auth == 0 ? System.getProperty("user.name") : "sa", conn.getMetaData().getUserName().toLowerCase());
                }
            }
        }
    }

    @Test
    void missingFieldsAndRefusedLoginsKeepTheDialogOpen() throws Exception {
        // Each dialog has exactly one bad field. All six are later submitted with combo entry 1,
        // the user-and-password login.
        SqlServerConnectDialog noDatabase = new SqlServerConnectDialog(null, false);
        SqlServerConnectDialog noPassword = new SqlServerConnectDialog(null, false);
        SqlServerConnectDialog wrongPassword = new SqlServerConnectDialog(null, false);
        // A login dialog whose server has no instance part, refused with "Nome do servidor
        // inválido!".
        SqlServerLoginDialog noInstance = new SqlServerLoginDialog(null, false);
        SqlServerConnectDialog noPort = new SqlServerConnectDialog(null, false);
        SqlServerLoginDialog noInstancePort = new SqlServerLoginDialog(null, false);
        Ui.onEdt(() -> {
            noDatabase.fillFields("localhost", 1433, "", "sa", "senha");
            noPassword.fillFields("localhost", 1433, "empresa", "sa", "");
            wrongPassword.fillFields("localhost", 1433, "empresa", "sa", "errada");
            noInstance.fillFields("localhost", 1433, "empresa", "sa", "senha");
            // A null port reaches the parser as the text "null", hence the NumberFormatException
            // message expected below.
            noPort.fillFields("localhost", null, "empresa", "sa", "senha");
            noInstancePort.fillFields("localhost\\SQLEXPRESS", null, "empresa", "sa", "senha");
        });
        // Map.of iterates in no fixed order, so each dialog is checked on its own and its expected
        // text serves as the failure message.
        Map<BaseDialog, String> expected = Map.of(noDatabase, "Por favor, informe o nome do banco de dados!",
                noPassword, "Por favor, informe o usuário e senha!",
                wrongPassword, "org.h2.jdbc.JdbcSQLInvalidAuthorizationSpecException: Wrong user name or password",
                noInstance, "Nome do servidor inválido!",
                noPort, "java.lang.NumberFormatException: For input string: \"null\"",
                noInstancePort, "java.lang.NumberFormatException: For input string: \"null\"");
        for (Map.Entry<BaseDialog, String> entry : expected.entrySet()) {
            assertTrue(Ui.refusedConnect(entry.getKey(), 1).startsWith(entry.getValue()), entry.getValue());
        }
    }

    @Test
    void listDatabasesNamesTheServersDatabases() throws Exception {
        try (Connection conn = SqlServerConnector.connectToServer("localhost", 1433, "sa", "senha")) {
            // The names come from sys.databases, which the driver fills from the .mv.db files in
            // the folder; a set is compared because no order is checked.
            assertEquals(Set.of("empresa", "master", "semservico"), new HashSet<>(SqlServerConnector.listDatabases(conn)));
        }
    }
}
