/*
 * Runs every bundled SQL script under the given resource path with {text} replaced by the
 * companies string. Each result is written to a text file under Extract. The extract folder is
 * then compressed and the program ends through System.exit.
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

public class QueryExporter extends BaseTask {

    private final boolean headerUpper;
    private final String nullDefault;
    private final String companies;

    public QueryExporter(
            Connection conn, boolean headerUpper,
            String nullDefault, String pathSQLs, String companies
    ) {
        super(conn, AppUtils.listResources(pathSQLs, ".sql"));
        this.headerUpper = headerUpper;
        this.nullDefault = nullDefault;
        this.companies = companies;
    }

    @Override
    public void run() {
        try (Connection conn = connection) {
            AppUtils.prepareDirectory(extractPath);
            progressView.setProgressMaximum(sqlScripts.size());
            exportQueries();

            AppUtils.closeConnection(connection);

            BaseTask.compressFolder(extractPath, progressView);
            AppUtils.prepareDirectory(extractPath);
            progressView.finish();
            // The JVM stops here after a successful run; on error the dialog is shown instead and
            // the program keeps running.
            System.exit(0);
        } catch (SQLException | IOException ex) {
            JOptionPane.showMessageDialog(progressView, ex, "ERRO", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void exportQueries() throws SQLException, IOException {
        for (String file : sqlScripts) {
            String nameFile = AppUtils.getFileName(file);
            progressView.advance(String.format("Exportando: %s", nameFile));

            String query = AppUtils.readResource(file);
            // Every {text} occurrence is replaced with the companies value exactly as given.
            query = query.replace("{text}", companies);

            // A failing script throws out of the loop, so the remaining scripts are not exported
            // and no archive is made.
            List<Map<String, String>> rows = AppUtils.executeQuery(
                    query,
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
}
