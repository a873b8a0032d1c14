/*
 * Checks the mdb, btr and arq archive jobs. Each test lays out zero-filled files under a temporary
 * folder and runs Main with the job name and that folder. run waits for Main's thread to end,
 * closes the success message, and returns the zip's entry names for comparison. Files that a job
 * must skip sit next to those it keeps.
 */
package app.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.Ui;

class ArchiverTest {

    @TempDir
    Path folder;

    /**
     * Only names and sizes matter; each file holds the given number of zero bytes.
     */
    private void file(String name, int size) throws IOException {
        Path file = folder.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[size]);
    }

    private Set<String> run(String... args) throws Exception {
        Ui.main(args).join();
        assertTrue(Ui.message().startsWith("Arquivo gerado com sucesso!"));
        return Ui.zip().keySet();
    }

    @Test
    void mdbJobArchivesRootAndCompanyFiles() throws Exception {
        file("empresas.mdb", 1);
        file("AuxiliarFolha.MDB", 1);
        file("outro.mdb", 1);
        file("0001/folha.mdb", 1);
        file("0001/empresas.mdb", 1);
        // outro.mdb and the empresas.mdb inside 0001 are left out. Entries from company folders
        // use a backslash separator, as in 0001\folha.mdb.
        assertEquals(Set.of("empresas.mdb", "AuxiliarFolha.MDB", "0001\\folha.mdb"), run("mdb", folder.toString()));
    }

    @Test
    void btrJobArchivesGeralAndChosenCompanies() throws Exception {
        file("Geral/bancos.btr", 1);
        file("Geral/outro.btr", 1);
        file("Empresas/C1/0/func.btr", 1);
        file("Empresas/C2/0/depto.btr", 1);
        file("Empresas/C3/0/func.btr", 1);
        // C3 is not chosen and outro.btr is not taken from Geral. Company entries drop the
        // Empresas and 0 folders, giving C1\func.btr.
        assertEquals(Set.of("bancos.btr", "C1\\func.btr", "C2\\depto.btr"), run("btr", folder.toString(), "C1", "C2"));

        BtrArchiver task = new BtrArchiver(folder.toString(), Arrays.asList("C1", "C3"));
        // Listing C1 and C3 finds C1/0/func.btr and C3/0/func.btr, so 2.
        assertEquals(2, task.listEmpresasFiles().size());
        // An empty task on the event thread lets label updates queued before it run first.
        Ui.onEdt(() -> { });
        // The label names the last company searched.
        assertEquals("Localizando arquivos Empresas: C3", Ui.all(task.progressView, JLabel.class).get(0).getText());
    }

    @Test
    void arqJobArchivesSystemAndCompanyFiles() throws Exception {
        for (String name : new String[] { "ARQEMP", "ARQEMP.idx", "ARQTAB", "ARQSIN.idx", "OUTRO", "EMP001/F-ARQTOM",
                "EMP001/F-ARQTOM.idx", "EMP001/F-ARQCCT", "EMP001/F-ARQALT.idx", "EMP001/F-ARQPAR", "EMP001/OUTRO" }) {
            file(name, 1);
        }
        // Files without an extension gain .dat. In EMP001 the F-ARQ prefix becomes a company
        // suffix, so F-ARQTOM turns into TOM001.dat; both OUTRO files are left out.
        assertEquals(Set.of("ARQEMP.dat", "ARQEMP.idx", "ARQTAB.dat", "ARQSIN.idx", "TOM001.dat", "TOM001.idx",
                "CCT001.dat", "ALT001.idx", "PAR001.dat"), run("arq", folder.toString()));
    }

    @Test
    void arqKeepsLargeFunFilesOfTheLatestYearUpToThisYear() throws Exception {
        // Years are relative to today, so the expected names shift each year.
        int year = LocalDate.now().getYear();
        for (String ext : new String[] { "", ".idx" }) {
            file("EMP001/F" + (year - 2) + "FUN" + ext, 1024);
            file("EMP001/F" + (year - 1) + "FUN" + ext, 1024);
            // In EMP001 the current year's 1023-byte files are too small and year-2 is older, so
            // year-1 is kept as FUN001_<year-1>. In EMP22 year+1 is in the future, so the current
            // year is kept.
            file("EMP001/F" + year + "FUN" + ext, 1023);
            file("EMP22/F" + year + "FUN" + ext, 1024);
            file("EMP22/F" + (year + 1) + "FUN" + ext, 1024);
        }
        // This name does not match the F<year>FUN pattern and is not archived.
        file("EMP001/XF2020FUN.idx", 1);
        Set<String> expected = new TreeSet<>(Set.of("FUN001_" + (year - 1) + ".dat", "FUN001_" + (year - 1) + ".idx",
                "FUN22_" + year + ".dat", "FUN22_" + year + ".idx"));
        assertEquals(expected, run("arq", folder.toString()));
    }
}
