/*
 * Collects a fixed set of .btr files from a source folder and writes them into a zip archive.
 * listGeralFiles picks named files from the Geral subfolder. listEmpresasFiles picks another named
 * set from Empresas/<dir>/0 for each company folder given to the constructor. run appends both
 * lists to the inherited fileList, and compressFiles writes the entries and closes the archive.
 * Only files that exist are collected, so absent names are left out without error.
 */
package app.archive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

public class BtrArchiver extends BaseTask {

    /**
     * Folder names under Empresas, one per company, as supplied by the caller.
     */
    List<String> companyFolders;

    public BtrArchiver(String folderPhoenix, List<String> listFolderCompay) {
        super(folderPhoenix);
        this.companyFolders = listFolderCompay;
    }

    @Override
    public void run() {
        try {
            progressView.startWaiting("Localizando os arquivos... Por favor, aguarde!");
            fileList.addAll(listGeralFiles());
            fileList.addAll(listEmpresasFiles());

            progressView.stopWaiting();
            // Replaces the per-company maximum set during listing with the number of files found.
            progressView.setProgressMaximum(fileList.size());
            progressView.startWaiting("Compactando... Por favor, aguarde!");
            compressFiles();
            progressView.finish();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(progressView, ex, "ERRO", JOptionPane.ERROR_MESSAGE);
        }
    }

    public List<String> listGeralFiles() throws IOException {
        String folderGeral = String.join("/", sourceFolder, "Geral");

        List<String> filter = Arrays.asList(
                "bancos.btr", "cadgw.btr", "cadgwsld.btr", "cargos.btr",
                "cargoaux.btr", "contador.btr", "empfolha.btr",
                "fpas.btr", "fpaslnk.btr", "fpassit.btr", "horaraux.btr",
                "horarios.btr", "sindicat.btr", "fersind.btr",
                "termo.btr", "esochemp.btr", "medicos.btr", "instensi.btr", "agenteint.btr",
                "hpadrao.btr", "eventos.btr", "histfpas.btr", "convenio.btr", "esocemp.btr", 
                "npcctb2.btr", "npcctbg.btr", "plcontag.btr"
        );

        return filterFiles(folderGeral, filter);
    }

    public List<String> listEmpresasFiles() throws IOException {
        String folderEmpresas = String.join("/", sourceFolder, "Empresas");
        List<String> files = new ArrayList<>();

        List<String> filter = Arrays.asList(
                "autonomo.btr", "afastfun.btr", "cadsocio.btr", "cargofun.btr",
                "cargodom.btr", "depto.btr", "depemp.btr", "depenaux.btr", "depfun.btr",
                "dephistf.btr", "dom.btr", "feriadom.btr", "feriafun.btr",
                "func.btr", "funcaux.btr", "funcaux1.btr", "funcaux2.btr", 
                "funcaux3.btr", "histhora.btr", "histrisc.btr", "histsal.btr", 
                "histsind.btr", "local.btr", "localfol.btr", "sociosld.btr", 
                "saldom.btr", "setor.btr", "secao.btr", "esochfun.btr", 
                "esochaff.btr", "esochhor.btr", "esochloc.btr", "esochcar.btr",
                "esochsoc.btr", "lctfolha.btr", "conveven.btr", "conveveh.btr",
                "respemp.btr", "respempa.btr", "respemph.btr", "autovig.btr"
        );

        // While files are being listed, the progress bar counts company folders, one step each.
        progressView.setProgressMaximum(companyFolders.size());

        for (String dir : companyFolders) {
            // Company files are read only from the "0" subfolder of each company folder.
            String folderEmpresa = String.join("/", folderEmpresas, dir, "0");
            // With sourceFolder "C:/P" and dir "ABC": folderEmpresa is "C:/P/Empresas/ABC/0" and
            // removing sourceFolder leaves "/Empresas/ABC/0". The substring drops the leading
            // slash and the trailing "/0", giving "Empresas/ABC", and the replace shows "Empresas:
            // ABC".
            String companyCurrent = folderEmpresa.replace(sourceFolder, "");
            companyCurrent = companyCurrent.substring(1, companyCurrent.length() - 2);
            companyCurrent = companyCurrent.replace("/", ": ");                       
            progressView.advance(String.format("Localizando arquivos %s", companyCurrent));
            
            files.addAll(filterFiles(folderEmpresa, filter));
        }

        return files;
    }

    private List<String> filterFiles(String folder, List<String> filter) throws IOException {
        List<String> files = new ArrayList<>();

        // Results follow filter order, and a name is kept only if it exists as a regular file, so
        // absent files and directories are skipped.
        filter.forEach(fileStr -> {
            File file = new File(String.join("/", folder, fileStr));
            if (file.isFile()) {
                files.add(file.toString());
            }
        });

        return files;
    }

    private void compressFiles() throws IOException {
        for (String fileStr : fileList) {
            File file = new File(fileStr);

            // Paths containing "empresas" in any letter case get an entry name that keeps the
            // company folder.
            if (fileStr.toLowerCase().contains("empresas")) {
                // For ".../Empresas/ABC/0/func.btr" the parent is "0" and its parent is "ABC", so
                // the entry is "ABC\func.btr", and same-named files from different companies stay
                // apart.
                Path pathFile = Paths.get(fileStr).getParent().getParent().getFileName();
                BaseTask.addZipEntry(String.join("\\", pathFile.toString(),
                        file.getName()), file, progressView);
            } else {
                BaseTask.addToZip(file, progressView);
            }
        }

        // Closed once, after every collected file has been added.
        BaseTask.closeZip();
    }
}
