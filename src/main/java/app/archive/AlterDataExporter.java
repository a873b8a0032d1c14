/*
 * Exports database tables to text files by running bundled SQL resource scripts chosen by driver
 * name: first a general set, then a per-company set. run prepares the extract folder, loads the
 * company codes, sizes the progress bar, runs the SQL Server function scripts when needed, writes
 * the general and per-company exports, and compresses the extract folder. The somenteFolha flag
 * decides whether some scripts in both sets are skipped. Every step uses the one shared
 * connection, which run closes when it ends.
 */
package app.archive;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import app.archive2.AppConstants;
import app.archive2.AppUtils;

public class AlterDataExporter extends BaseTask {

    /**
     * Resource subfolder under sql/alterdata/, also used to pick the fallback depto_servicos
     * script.
     */
    private final String driverName;
    /**
     * Zero-padded codes filled by loadCompanyCodes; empty until run starts.
     */
    private final List<String> companyCodes;
    private boolean somenteFolha = false;
    /**
     * Each of these scripts runs once per company, with {codi_emp} replaced.
     */
    private List<String> companySqlFiles;

    public AlterDataExporter(Connection conn, String driverName) {
        super(conn);
        this.sqlScripts = AppUtils.listResources(
                "sql/alterdata/" + driverName + "/", ".sql");
        this.companySqlFiles = AppUtils.listResources(
                "sql/alterdata/" + driverName + "/empresas/", ".sql");
        this.driverName = driverName;
        this.companyCodes = new ArrayList<>();
    }

    @Override
    public void run() {
        // try-with-resources closes the shared connection on exit, also when an exception ends the
        // run.
        try (Connection conn = connection) {
            AppUtils.prepareDirectory(extractPath);

            loadCompanyCodes();
            // Ten steps are reserved per company on top of one per general script, e.g. 20 scripts
            // and 3 companies give a maximum of 50.
            progressView.setProgressMaximum(
                    sqlScripts.size() + (companyCodes.size() * 10)
            );

            if (driverName.equalsIgnoreCase("sqlserver")) {
                List<String> executeFiles = AppUtils.listResources(
                        "sql/alterdata/sqlserver/functions/", ".sql"
                );

                // These execute before any export script; a failing one ends run through the catch
                // below.
                for (String file : executeFiles) {
                    AppUtils.executeScript(AppUtils.readResource(file), connection);
                }
            }

            exportFiles();
            exportCompanyFiles();

            AppUtils.closeConnection(connection);

            BaseTask.compressFolder(extractPath, progressView);
            progressView.finish();
        } catch (SQLException | IOException ex) {
            JOptionPane.showMessageDialog(progressView, ex, "ERRO", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void loadCompanyCodes() throws SQLException {
        // Codes arrive in ascending order and are padded to five digits, so 42 becomes "00042"; a
        // non-numeric cdempresa throws NumberFormatException, which run does not catch.
        for (Map<String, String> row : AppUtils.executeQuery("SELECT cdempresa FROM wphd.empresa ORDER BY cdempresa", false, null, connection)) {
            companyCodes.add(String.format("%05d", Integer.valueOf(row.get("cdempresa"))));
        }
    }

    private void exportFiles() throws IOException {
        for (String file : this.sqlScripts) {
            String nameFile = AppUtils.getFileName(file);

            // While somenteFolha is false these six general scripts are not exported; when it is
            // true they are.
            if (!somenteFolha && (nameFile.equals("contas.sql") || 
                    nameFile.equals("ef_fornecedores.sql") || 
                    nameFile.equals("ef_pro_for.sql") || 
                    nameFile.equals("empresas_plcontas.sql") ||
                    nameFile.equals("historicos.sql") ||
                    nameFile.equals("planosct_empresas.sql"))) {
                continue;
            }
            
            progressView.advance(String.format("Exportando: %s", nameFile));
            String pathFile = String.format(
                    "%s/Extract/%s",
                    AppConstants.userDir, nameFile.replace(".sql", ".txt")
            );

            try {
                // If the main depto_servicos query throws SQLException, the driver-specific script
                // under sql/exception runs instead; continue then skips the general export below,
                // so the file is not written twice.
                if (nameFile.equals("depto_servicos.sql")) {
                    try {
                        AppUtils.exportQuery(
                                pathFile, AppUtils.readResource(file),
                                false, null, connection
                        );
                    } catch (SQLException ex) {
                        // fall back to the alternative query for this driver
                        AppUtils.exportQuery(
                                pathFile,
                                AppUtils.readResource("sql/exception/alterdata/" + driverName + "/depto_servicos.sql"),
                                false, null, connection
                        );
                    }

                    continue;
                }
                AppUtils.exportQuery(
                        pathFile, AppUtils.readResource(file),
                        false, null, connection
                );
            } catch (SQLException ex) {
                // a failing script is skipped
            }
        }
    }

    private void exportCompanyFiles() throws IOException, SQLException {
        for (String company : companyCodes) {
            String pathCompany = String.format(
                    "%s/Extract/%s/",
                    AppConstants.userDir, company
            );
            // Each company gets its own folder, e.g. Extract/00042/, holding one text file per
            // company script.
            AppUtils.prepareDirectory(pathCompany);

            for (String file : companySqlFiles) {
                String nameFile = AppUtils.getFileName(file);
                String pathFile = String.join(
                        "/",
                        pathCompany,
                        nameFile.replace(".sql", ".txt")
                );

                // Same rule as in exportFiles: with somenteFolha false these two company scripts
                // are skipped.
                if (!somenteFolha && (nameFile.equals("ef_clientes.sql") || nameFile.equals("ef_produtos.sql"))) {
                    continue;
                }

                try {
                    // A read or query failure skips only this file for this company; the loop goes
                    // on.
                    AppUtils.exportQuery(
                            pathFile,
                            AppUtils.readResource(file).replace("{codi_emp}", company),
                            false, null, connection
                    );
                } catch (IOException | SQLException ex) {
                    // a failing script is skipped
                }
            }
        }
    }
    
    /**
     * Takes effect only if called before run.
     */
    public void setSomenteFolha(boolean extractSomenteFolha){
        this.somenteFolha = extractSomenteFolha;
    }
}
