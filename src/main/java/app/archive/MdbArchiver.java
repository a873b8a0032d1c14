/*
 * Collects .mdb files from a source folder and writes them into a zip archive. listRootMdbFiles
 * takes two named files from the folder itself, and listCompanyFolhaFiles takes folha.mdb from
 * each direct subfolder. Both results are appended to the inherited fileList before compressFiles
 * writes the entries and closes the archive. File names are matched ignoring case.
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

public class MdbArchiver extends BaseTask {

    public MdbArchiver(String folderEmpresas) {
        super(folderEmpresas);
    }

    @Override
    public void run() {
        try {
            progressView.begin();
            fileList.addAll(listRootMdbFiles());
            fileList.addAll(listCompanyFolhaFiles());

            progressView.setProgressMaximum(fileList.size());
            compressFiles();
            progressView.finish();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(progressView, ex, "ERRO", JOptionPane.ERROR_MESSAGE);
        }
    }

    public List<String> listRootMdbFiles() {
        List<String> filter = Arrays.asList("empresas.mdb", "auxiliarfolha.mdb");

        return listMatchingFiles(sourceFolder, filter);
    }

    public List<String> listCompanyFolhaFiles() {
        List<String> files = new ArrayList<>();
        List<String> filter = Arrays.asList("folha.mdb");

        // Only direct subfolders are searched, not deeper levels.
        listSubdirectories(sourceFolder).forEach(dir -> {
            String folderEmpresa = String.join("/", sourceFolder, dir);
            files.addAll(listMatchingFiles(folderEmpresa, filter));
        });

        return files;
    }

    private List<String> listMatchingFiles(String folder, List<String> filter) {
        List<String> files = new ArrayList<>();
        // listFiles returns null when the folder is not a directory or cannot be read, which
        // yields an empty list here.
        File[] filesList = new File(folder).listFiles();

        if (filesList != null) {
            for (File file : filesList) {
                if (file.isFile()) {
                    // The real name is lower-cased for the comparison, so "Folha.MDB" matches,
                    // while the stored path keeps the name as found on disk.
                    if (filter.contains(file.getName().toLowerCase())) {
                        files.add(String.join("/", folder, file.getName()));
                    }
                }
            }
        }

        return files;
    }

    private List<String> listSubdirectories(String folder) {
        List<String> dirs = new ArrayList<>();
        File[] filesList = new File(folder).listFiles();

        if (filesList != null) {
            for (File dir : filesList) {
                if (dir.isDirectory()) {
                    dirs.add(dir.getName());
                }
            }
        }

        return dirs;
    }

    private void compressFiles() throws IOException {
        for (String fileStr : fileList) {
            File file = new File(fileStr);

            // Each folha.mdb entry is prefixed with its folder name, e.g. ".../0012/folha.mdb"
            // becomes "0012\folha.mdb", so the per-folder copies do not collide; root files go
            // through addToZip.
            if (Paths.get(fileStr).getFileName().toString().toLowerCase().equals("folha.mdb")) {
                Path pathFile = Paths.get(fileStr).getParent().getFileName();
                BaseTask.addZipEntry(String.join("\\", pathFile.toString(),
                        file.getName()), file, progressView);
            } else {
                BaseTask.addToZip(file, progressView);
            }
        }

        BaseTask.closeZip();
    }
}
