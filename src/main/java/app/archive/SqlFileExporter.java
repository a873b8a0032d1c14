/*
 * Runs every bundled SQL script under the given resource path against the connection and writes
 * each result set to a text file under Extract. Depending on the compress flag, it then either
 * compresses the extract folder or leaves the files as they are.
 */
package app.archive;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import app.archive2.AppConstants;
import app.archive2.AppUtils;

public class SqlFileExporter extends BaseTask {

    private final boolean headerUpper;
    private final String nullDefault;
    /**
     * True unless setCompress changes it before run.
     */
    private boolean compress;

    public SqlFileExporter(
            Connection conn, boolean headerUpper,
            String nullDefault, String pathSQLs
    ) {
        super(conn, AppUtils.listResources(pathSQLs, ".sql"));
        this.headerUpper = headerUpper;
        this.nullDefault = nullDefault;
        this.compress = true;
    }

    @Override
    public void run() {
        try (Connection conn = connection) {
            AppUtils.prepareDirectory(extractPath);
            progressView.setProgressMaximum(sqlScripts.size());
            exportQueries();

            AppUtils.closeConnection(connection);

            if (compress) {
                BaseTask.compressFolder(extractPath, progressView);
                progressView.finish();
            } else {
                // Without compression the progress window is disposed rather than finished, and
                // the text files remain in place.
                progressView.dispose();
            }
        } catch (SQLException | IOException ex) {
            JOptionPane.showMessageDialog(progressView, ex, "ERRO", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void exportQueries() throws SQLException, IOException {
        for (String file : sqlScripts) {
            String nameFile = AppUtils.getFileName(file);
            progressView.advance(String.format("Exportando: %s", nameFile));

            // headerUpper and nullDefault pass through unchanged; the first failing script stops
            // the loop and skips compression.
            List<Map<String, String>> rows = AppUtils.executeQuery(
                    AppUtils.readResource(file),
                    headerUpper,
                    nullDefault,
                    connection
            );

            AppUtils.writeRows(
                    String.format(
                            "%s/Extract/%s",
                            AppConstants.userDir, nameFile.replace(".sql", ".txt")
                    ),
                    rows
            );
        }
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }
}
