/*
 * Tests the dominio job end to end on an H2 database file named contabil in a shared temporary
 * folder, holding an empresa table of three companies. One test runs this class's main in a child
 * JVM whose working directory is that folder, so dados.zip lands there. It checks for exit code 0
 * and an empresas.txt holding only companies 1 and 3. The other test expects a wrong password to
 * be refused with H2's login error.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import view.dialog.DominioDialog;

/** Runs against the ODBC bridge stand-in in stubs/. */
class DominioJobTest {

    /**
     * Static, so the database built once in createDatabase serves both tests.
     */
    @TempDir
    static Path folder;

    @BeforeAll
    static void createDatabase() throws Exception {
        System.setProperty("standin.dir", folder.toString());
        try (Connection conn = DriverManager.getConnection("jdbc:h2:" + folder.resolve("contabil") + ";MODE=MSSQLServer",
                "usuario", "senha")) {
            conn.createStatement().execute("CREATE TABLE empresa (codi_emp INT, nome_emp VARCHAR(40));"
                    + "INSERT INTO empresa VALUES (1, 'Alfa'), (2, 'Beta'), (3, 'Gama')");
        }
    }

    /** The job in this JVM, which QueryExporter ends: the test runs it in a child JVM. */
    public static void main(String[] args) {
        Ui.main("dominio", "1,3");
        DominioDialog dialog = Ui.window(DominioDialog.class);
        Ui.fill(dialog, 0, "contabil", "usuario", "senha");
        Ui.click(dialog, "Conectar");
        Ui.message();
        Ui.message();
    }

    @Test
    void dominioJobExportsTheChosenCompaniesAndEnds() throws Exception {
        // standin.dir is passed again on the command line because System.setProperty reaches only
        // this JVM.
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dstandin.dir=" + folder, DominioJobTest.class.getName())
                .directory(folder.toFile()).inheritIO().start();
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue());
        try (ZipFile zip = new ZipFile(folder.resolve("dados.zip").toFile())) {
            // Header labels are upper-case, lines end with \n, and only codes 1 and 3 from the
            // "1,3" argument appear.
            assertEquals("CODI_EMP|NOME_EMP\n1|Alfa\n3|Gama\n",
                    new String(zip.getInputStream(zip.getEntry("empresas.txt")).readAllBytes(), "UTF-8"));
        }
    }

    @Test
    void refusedLoginKeepsTheDialogOpen() {
        // Non-modal, so building the dialog does not block the test thread.
        DominioDialog dialog = new DominioDialog(null, false);
        Ui.fill(dialog, 0, "contabil", "usuario", "errada");
        assertTrue(Ui.refusedConnect(dialog, 0).contains("Wrong user name or password"));
    }
}
