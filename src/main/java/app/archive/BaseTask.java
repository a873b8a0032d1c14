/*
 * Base thread for the archive jobs, holding whichever source a constructor received plus a
 * progress dialog that is shown when start is called. All jobs share one static zip stream to
 * dados.zip in the working directory. Entries are added under a lock, and the stream is reset to
 * null after closing or after a failed write, so the next entry starts a fresh archive.
 */
package app.archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.archive2.AppConstants;
import view.dialog.ProgressDialog;

public abstract class BaseTask extends Thread {

    public static final File ZIP_FILE = new File(AppConstants.userDir, "dados.zip");

    private static ZipOutputStream zip;

    protected Connection connection;
    protected List<String> sqlScripts = new ArrayList<>();
    protected String sourceFolder;
    protected File sourceFile;
    protected List<String> fileList = new ArrayList<>();
    protected String extractPath = AppConstants.userDir + "/Extract";
    protected ProgressDialog progressView = new ProgressDialog();

    public BaseTask(Connection conn) {
        this.connection = conn;
    }

    public BaseTask(Connection conn, List<String> sqlScripts) {
        this.connection = conn;
        this.sqlScripts = sqlScripts;
    }

    public BaseTask(String sourceFolder) {
        this.sourceFolder = sourceFolder;
    }

    public BaseTask(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    @Override
    public synchronized void start() {
        progressView.setVisible(true);
        super.start();
    }

    public static void addToZip(File file, ProgressDialog view) throws IOException {
        addZipEntry(file.getName(), file, view);
    }

    /** The archive being written, opened (and so replaced) by its first entry or its closing. */
    private static ZipOutputStream zip() throws IOException {
        if (zip == null) {
            zip = new ZipOutputStream(new FileOutputStream(ZIP_FILE));
        }
        return zip;
    }

    /**
     * Synchronized so that entries from concurrent jobs do not interleave. On failure the broken
     * stream is closed by try-with-resources and cleared before the exception is rethrown, and
     * progress advances only for an entry that was written.
     */
    public static synchronized void addZipEntry(String entryName, File file, ProgressDialog view) throws IOException {
        try {
            zip().putNextEntry(new ZipEntry(entryName));
            Files.copy(file.toPath(), zip);
            zip.closeEntry();
        } catch (IOException ex) {
            try (ZipOutputStream failed = zip) {
                zip = null;
                throw ex;
            }
        }
        view.advance(String.format("Compactando: %s", entryName));
    }

    /**
     * If no entry was written, zip() opens a new stream here, so closing leaves an empty archive
     * in place of the old file.
     */
    public static synchronized void closeZip() throws IOException {
        zip().close();
        zip = null;
    }

    /**
     * Adds every regular file under folder in sorted path order, named relative to it with forward
     * slashes (a\b.txt becomes a/b.txt), then closes the archive.
     */
    public static void compressFolder(String folder, ProgressDialog view) throws IOException {
        Path root = Paths.get(folder);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        view.setProgressMaximum(files.size());
        for (Path file : files) {
            addZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/'), file.toFile(), view);
        }
        closeZip();
    }
}
