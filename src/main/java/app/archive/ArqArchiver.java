/*
 * Gathers a data folder into the shared zip archive: fixed system files from the folder itself,
 * then chosen files from each company subfolder, after which every collected path is added under a
 * renamed entry. run fills fileList in that order, resets the progress bar to its size and
 * compresses, and only an IOException is shown in an error dialog. In company folders FUN files
 * are trimmed so that only those of at least 1024 bytes and of a single year survive, together
 * with their .idx files.
 */
package app.archive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

public class ArqArchiver extends BaseTask {

    public ArqArchiver(String folderFiles) {
        super(folderFiles);
    }

    @Override
    public void run() {

        try {

            progressView.startWaiting("Localizando os arquivos... Por favor, aguarde!");
            fileList.addAll(listSystemFiles());
            fileList.addAll(listCompanyFiles());
            progressView.stopWaiting();

            // listCompanyFiles sets the maximum to the folder count while locating, so it is set
            // again here to the number of files to compress.
            progressView.setProgressMaximum(fileList.size());
            progressView.startWaiting("Compactando... Por favor, aguarde!");
            compressFiles();
            progressView.finish();

        } catch (IOException ex) {
            JOptionPane.showMessageDialog(progressView, ex, "ERRO", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Matches the exact names in any letter case, since listMatchingFiles upper-cases both sides;
     * a missing folder yields an empty list.
     */
    public List<String> listSystemFiles() {

        List<String> filter = Arrays.asList("ARQEMP", "ARQEMP.idx",
            "ARQTAB", "ARQTAB.idx", "ARQSIN", "ARQSIN.idx");

        return listMatchingFiles(sourceFolder,
            filter.stream().map(String::toUpperCase).collect(Collectors.toList()));

    }

    public List<String> listCompanyFiles() {

        LocalDate today = LocalDate.now();
        List<String> filesCompany = new ArrayList<>();
        List<String> filter = Arrays.asList(
            "F-ARQTOM", "F-ARQTOM.idx",
            "F-ARQCCT", "F-ARQCCT.idx",
            "F-ARQALT", "F-ARQALT.idx",
            "F-ARQPAR", "F-ARQPAR.idx"
        );

        List<String> companys = listSubdirectories(sourceFolder);
        progressView.setProgressMaximum(companys.size());

        companys.forEach(company -> {
            String pathCompany = String.join("/", sourceFolder, company);
            // Keeps the four fixed files and their .idx in any case, plus every file whose name
            // ends in fun or fun.idx regardless of case.
            List<String> filesComp = listMatchingFiles(pathCompany,
                filter.stream().map(String::toUpperCase).collect(Collectors.toList()),
                "FUN", "FUN.idx");
            progressView.advance(String.format("Localizando arquivos da empresa: %s", company));

            // separar FUN dos idx            
            List<String> listFun = new ArrayList<>();
            filesComp.forEach(file -> {

                String fileName = new File(file).getName();
                String fileidx = fileName.toLowerCase().replace(".idx", "");
                // Only an upper-case FUN name of eight characters once any .idx text is removed,
                // such as A1234FUN, counts for the year choice; characters 1 to 4 are later parsed
                // as its year and must be digits.
                if (fileName.endsWith("FUN") && fileidx.length() == 8) {
                    listFun.add(fileName);
                }
            });

            // Iterates over a copy because filesComp shrinks inside the loop, which would break
            // iteration over the list itself.
            List<String> filesPath = new ArrayList<>(filesComp);
            filesPath.forEach(filePath -> {
                File file = new File(filePath);
                String fileName = file.getName();

                // remover arquivos com nome maior que 12 caracteres
                if (fileName.length() > 12) {
                    filesComp.remove(filePath);
                }
                // remover arquivos FUN menores que 1024 bytes e seus idx
                if (fileName.endsWith("FUN") && file.length() < 1024) {
                    listFun.remove(fileName);
                    filesComp.remove(filePath);
                    filesComp.remove(String.format("%s.idx", filePath));
                }
            });

            // Picks the counted FUN name with the highest year; orElse("") marks a company with
            // none, which skips the year filter.
            String maxYear = listFun.stream().max(
                Comparator.comparing(s -> Integer.parseInt(s.substring(1, 5)))).orElse("");

            if (!maxYear.isEmpty()) {
                int recentYear = Integer.parseInt(maxYear.substring(1, 5));
                // A year ahead of the current one is capped, so then only current-year files are
                // kept, and if there are none every counted FUN file is dropped.
                if (today.getYear() < recentYear) {
                    recentYear = today.getYear();
                }
                // remover arquivos FUN com ano diferente do ano mais recente
                for (Iterator<String> iterator = listFun.iterator(); iterator.hasNext();) {
                    String next = iterator.next();
                    int year = Integer.parseInt(next.substring(1, 5));
                    if (year != recentYear) {
                        // Removes the file and its .idx from the result by name suffix, and
                        // iterator.remove keeps listFun in step.
                        filesComp.removeIf(file -> file.endsWith(next));
                        filesComp.removeIf(file -> file.endsWith(String.format("%s.idx", next)));

                        iterator.remove();
                    }
                }

            }

            filesCompany.addAll(filesComp);
        });

        return filesCompany;
    }

    /**
     * Returns folder/name paths for plain files whose upper-cased name is in filter or whose
     * lower-cased name ends with any of ends; a file meeting several of these is added once per
     * match, and an unlisted folder gives an empty list.
     */
    private List<String> listMatchingFiles(String folder, List<String> filter, String... ends) {

        List<String> files = new ArrayList<>();
        File[] filesList = new File(folder).listFiles();

        if (filesList != null) {
            for (File file : filesList) {
                if (file.isFile()) {

                    if (filter.contains(file.getName().toUpperCase())) {
                        files.add(String.join("/", folder, file.getName()));
                    }
                    if (ends != null) {
                        for (String end : ends) {
                            String fileName = file.getName().toLowerCase();
                            end = end.toLowerCase();
                            if (fileName.endsWith(end)) {
                                files.add(String.join("/", folder, file.getName()));
                            }
                        }
                    }

                }
            }
        }
        return files;
    }

    /**
     * Returns bare directory names, not paths; callers join them to sourceFolder.
     */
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

    /**
     * Each entry is named by the file name, with .dat appended when the name has no dot.
     */
    private void compressFiles() throws IOException {

        for (String fileStr : fileList) {

            File file = new File(fileStr);
            String zipEntryName = file.getName();
            if (!zipEntryName.contains(".")) {
                zipEntryName = String.format("%s.dat", zipEntryName);
            }

            // renomear entradas dos arquivos da empresa com o código da empresa
            if (fileStr.toUpperCase().contains("/EMP")) {
                // The company code is every digit of the parent folder's name: EMP012 gives 012,
                // so F-ARQTOM.idx becomes TOM012.idx and F-ARQTOM becomes TOM012.dat.
                Path pathFile = Paths.get(fileStr).getParent().getFileName();
                String codigoEmpresa = pathFile.toString().replaceAll("[^\\d]", "");

                zipEntryName = zipEntryName.replaceAll("F-ARQTOM",
                    String.format("%s%s", "TOM", codigoEmpresa));
                zipEntryName = zipEntryName.replaceAll("F-ARQCCT",
                    String.format("%s%s", "CCT", codigoEmpresa));
                zipEntryName = zipEntryName.replaceAll("F-ARQALT",
                    String.format("%s%s", "ALT", codigoEmpresa));
                zipEntryName = zipEntryName.replaceAll("F-ARQPAR",
                    String.format("%s%s", "PAR", codigoEmpresa));

                if (fileStr.toUpperCase().endsWith("FUN")
                    || fileStr.toUpperCase().endsWith("FUN.IDX")) {

                    // Example: A1234FUN, already A1234FUN.dat, gives ano 1234, loses its first
                    // five characters to FUN.dat and ends as FUN012_1234.dat; ano takes every
                    // digit in the name, not only positions 1 to 4.
                    String ano = zipEntryName.replaceAll("[^\\d]", "");
                    zipEntryName = zipEntryName.substring(5, zipEntryName.length());
                    zipEntryName = zipEntryName.replaceAll("FUN",
                        String.format("FUN%s_%s", codigoEmpresa, ano));
                }
            }

            addZipEntry(zipEntryName, file, progressView);
        }

        // The archive is complete only once closed, after every entry has been written.
        closeZip();
    }

}
