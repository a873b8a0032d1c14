/*
 * Loads a text dump into a fresh embedded Firebird database, exports query results from it to text
 * files, and compresses them. The dump has sections: a bracketed table-name line, a bracketed line
 * of name:type columns separated by ";", then data rows whose fields are separated by "|".
 * readSchema reads the whole file to learn each table's columns and the longest value of each "s"
 * column. buildCreateTables and columnSqlType turn that into CREATE TABLE statements. importData
 * then reads the file again and inserts every row through insertRow, and exportData runs the
 * bundled export scripts against the same shared connection.
 */
package app.archive;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import app.archive2.AppConstants;
import app.archive2.AppUtils;
import app.database.EmbeddedFirebirdConnector;

public class FirebirdImporter extends BaseTask {

    /**
     * Opened in run once the database copy exists, then used by importData, insertRow and
     * exportData.
     */
    private Connection firebirdConnection;

    /**
     * dateFormat parses 8-character date values and timestampFormat longer ones, both in
     * insertRow.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    public FirebirdImporter(File file) {
        super(file);
    }

    @Override
    public void run() {
        try {
            AppUtils.prepareDirectory(extractPath);
            // Every run starts from a copy of the bundled template database at this path.
            String database = String.format("%s/AC.FDB", AppConstants.userDir);
            AppUtils.copyResource("db/firebird/MODELO.FDB", database);
            Path path = Paths.get("Firebird_3_0").toAbsolutePath();
            // JNA looks up native libraries on jna.library.path, so the Firebird_3_0 folder under
            // the working directory is set before the embedded connection opens.
            System.setProperty("jna.library.path", path.toString());

            firebirdConnection = EmbeddedFirebirdConnector.connectWithEncoding(database, "WIN1252");

            progressView.startWaiting("Criando Schema... Por favor, aguarde!");
            // All tables are created before any row is inserted; a failing CREATE ends run through
            // the catch.
            List<String> tables = buildCreateTables(readSchema(sourceFile.toString()));
            for (String table : tables) {
                try (PreparedStatement pstm = firebirdConnection.prepareStatement(table)) {
                    pstm.execute();
                }
            }

            progressView.stopWaiting();
            progressView.startWaiting("Importando dados... Por favor, aguarde!");
            // importData reads the source file twice more: once to count lines and once to insert
            // them.
            importData(sourceFile.toString());
            exportData("sql/fortes/firebird/");
            AppUtils.closeConnection(firebirdConnection);

            BaseTask.compressFolder(extractPath, progressView);
            AppUtils.prepareDirectory(extractPath);
            progressView.finish();
        } catch (IOException | SQLException ex) {
            JOptionPane.showMessageDialog(progressView, ex, "ERRO", JOptionPane.ERROR_MESSAGE);
        } finally {
            try {
                // Runs however run ends, so the connection is also closed after an error; a
                // failure to close is only logged.
                AppUtils.closeConnection(firebirdConnection);
            } catch (SQLException ex) {
                Logger.getLogger(FirebirdImporter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void exportData(String pathSQLs) throws IOException {
        List<String> list = AppUtils.listResources(pathSQLs, ".sql");

        progressView.stopWaiting();
        progressView.startWaiting("Realizando exportação dos dados...");
        // One progress step per export script.
        progressView.setProgressMaximum(list.size());

        for (String file : list) {
            String nameFile = AppUtils.getFileName(file);
            progressView.advance(String.format("Exportando: %s", nameFile));

            try {
                // A script that fails is logged and skipped, and writeRows is not called for it;
                // the other scripts still run.
                List<Map<String, String>> rows = AppUtils.executeQuery(
                        AppUtils.readResource(file),
                        true, "", firebirdConnection
                );

                AppUtils.writeRows(
                        String.format(
                                "%s/Extract/%s",
                                AppConstants.userDir, nameFile.replace(".sql", ".txt")
                        ),
                        rows
                );
            } catch (SQLException ex) {
                Logger.getLogger(FirebirdImporter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private static Map<String, Map<String, Map<String, Integer>>> readSchema(String file) throws IOException {
        // Maps table name to column name to a one-entry map of type code to size; LinkedHashMap
        // keeps the file's column order, which positional row matching relies on.
        Map<String, Map<String, Map<String, Integer>>> schema = new LinkedHashMap<>();
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.ISO_8859_1)) {

            // True while the next bracketed line should be a table name and false while a column
            // line is expected, so the two kinds alternate.
            boolean table = true;
            String nameTable = null;

            String linha;
            while ((linha = reader.readLine()) != null) {
                if (linha.startsWith("[")) {
                    if (table) {
                        nameTable = linha.replace("[", "").replace("]", "");
                        nameTable = nameTable.toUpperCase();
                        schema.put(nameTable, new LinkedHashMap<>());
                        table = false;
                    } else {
                        String[] columns = linha.replace("[", "").replace("]", "").split(";");
                        for (String column : columns) {
                            Map<String, Integer> size = new LinkedHashMap<>();
                            // Each column must be "name:type"; without ":" the [1] access throws
                            // ArrayIndexOutOfBoundsException. Sizes start at 0 for every type.
                            String[] nameAndType = column.split(":");

                            size.put(nameAndType[1].toLowerCase(), 0);
                            schema.get(nameTable).put(nameAndType[0].toUpperCase(), size);
                        }

                        table = true;
                    }
                } else {
                    // Lines before the first table header, and lines without "|", add nothing to
                    // the schema.
                    if (nameTable != null) {
                        if (linha.contains("|")) {
                            // The -1 limit keeps trailing empty fields, so positions stay aligned
                            // with the columns.
                            List<String> values = Arrays.asList(linha.split("\\|", -1));
                            int index = 0;

                            // Fields are matched to columns by position; a row with fewer fields
                            // than columns throws IndexOutOfBoundsException.
                            for (String column : schema.get(nameTable).keySet()) {
                                // Only "s" columns track a size, the longest normalized value
                                // seen: values "Ana" and "Beatriz" leave it at 7. A null from
                                // normalizeValue leaves it unchanged.
                                if (schema.get(nameTable).get(column).keySet().contains("s")) {
                                    Integer size = schema.get(nameTable).get(column).get("s");
                                    String value = AppUtils.normalizeValue(values.get(index));

                                    if (value != null) {
                                        Integer length = value.length();
                                        if (length > size) {
                                            schema.get(nameTable).get(column).put("s", length);
                                        }
                                    }
                                }

                                index++;
                            }
                        }
                    }
                }
            }
        }

        return schema;
    }

    private static List<String> buildCreateTables(Map<String, Map<String, Map<String, Integer>>> schema) {
        List<String> lines = new ArrayList<>();

        schema.entrySet().forEach(table -> {
            StringBuilder sql = new StringBuilder();
            String tableName = table.getKey();
            Map<String, Map<String, Integer>> columns = table.getValue();

            // Table CLI with ID:i and NOME:s of size 7 yields "CREATE TABLE CLI (\n    ID
            // INTEGER,\n    NOME VARCHAR(7)\n);".
            sql.append("CREATE TABLE ").append(tableName).append(" (\n");

            columns.entrySet().forEach(column -> {
                String columnName = column.getKey();
                String columnType = columnSqlType(column.getValue());

                sql.append("    ").append(columnName).append(" ").append(columnType).append(",\n");
            });

            // Removes the ",\n" after the last column before the closing parenthesis.
            sql.setLength(sql.length() - 2);
            sql.append("\n);");

            lines.add(sql.toString());
        });

        return lines;
    }

    private static String columnSqlType(Map<String, Integer> typeSize) {
        String type = "";
        Integer size = 0;

        // Each column map holds a single entry, so the loop only reads that one type and size.
        for (String typeFor : typeSize.keySet()) {
            type = typeFor;
            size = typeSize.get(typeFor);
        }

        // An "s" column whose values never had a length above zero still gets VARCHAR(1).
        if (size == 0) {
            size = 1;
        }

        String sqlType;

        switch (type) {
            case "s":
                sqlType = String.format("VARCHAR(%d)", size);
                break;
            case "m":
                sqlType = "BLOB SUB_TYPE TEXT SEGMENT SIZE 80";
                break;
            case "d":
                sqlType = "TIMESTAMP";
                break;
            case "r":
                sqlType = "DOUBLE PRECISION";
                break;
            case "i":
                sqlType = "INTEGER";
                break;
            case "b":
                sqlType = "BLOB SUB_TYPE BINARY SEGMENT SIZE 80";
                break;
            // Unknown type codes fall back to VARCHAR(255).
            default:
                sqlType = "VARCHAR(255)";
        }

        return sqlType;
    }

    private void importData(String file) throws IOException, SQLException {
        // The first pass only counts lines, so the maximum matches the one advance made per line
        // below, header lines included.
        int size = 0;
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.ISO_8859_1)) {
            while (reader.readLine() != null) {
                size++;
            }
        }

        progressView.setProgressMaximum(size);

        try (BufferedReader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.ISO_8859_1)) {
            boolean table = true;
            String nameTable = null;

            // Column name to type code for the current table, rebuilt at each table header in the
            // same order as the row fields.
            Map<String, String> schema = null;

            String linha;
            while ((linha = reader.readLine()) != null) {
                if (linha.startsWith("[")) {
                    if (table) {
                        nameTable = linha.replace("[", "").replace("]", "").toUpperCase();
                        schema = new LinkedHashMap<>();
                        table = false;
                    } else {
                        String[] columns = linha.replace("[", "").replace("]", "").split(";");
                        for (String column : columns) {
                            String[] nameAndType = column.split(":");
                            schema.put(nameAndType[0].toUpperCase(), nameAndType[1].toLowerCase());
                        }

                        table = true;
                    }
                } else {
                    if (nameTable != null) {
                        if (linha.contains("|")) {
                            // The statement is built and prepared again for every row; table CLI
                            // with ID and NOME gives "INSERT INTO CLI (ID, NOME) VALUES (?,?);".
                            String sql = buildInsertSql(nameTable, schema);
                            insertRow(sql, schema, Arrays.asList(linha.split("\\|", -1)), firebirdConnection);
                        }
                    }
                }

                progressView.advance("Importando registros...");
            }
        }
    }

    private static String buildInsertSql(String nameTable, Map<String, String> schema) {
        StringBuilder sql = new StringBuilder();

        sql.append("INSERT INTO ").append(nameTable).append(" (");
        sql.append(String.join(", ", schema.keySet())).append(") ");

        sql.append("VALUES (");
        schema.keySet().forEach(column -> sql.append("?,"));
        // Drops the comma after the last placeholder.
        sql.setLength(sql.length() - 1);
        sql.append(");");

        return sql.toString();
    }

    private static void insertRow(String sql, Map<String, String> schema, List<String> values, Connection connection) throws SQLException {
        try (PreparedStatement pstm = connection.prepareStatement(sql)) {
            // For text ("s") and binary ("b") columns, a field that is exactly "@" becomes NULL
            // and anything else goes through normalizeValue.
            List<String> typeString = Arrays.asList("s", "b");
            int index = 1;

            for (String column : schema.keySet()) {
                String valueStr = values.get(index - 1);
                Object value;

                if (typeString.contains(schema.get(column))) {
                    if (valueStr.equals("@")) {
                        value = null;
                    } else {
                        value = AppUtils.normalizeValue(valueStr);
                    }
                } else if (schema.get(column).equals("d")) {
                    // For date, real and integer columns every "@" is removed first, and an empty
                    // remainder is stored as NULL.
                    valueStr = valueStr.replace("@", "");
                    if (valueStr.equals("")) {
                        value = null;
                    } else {
                        // More than 8 characters is read as yyyyMMddHHmmss; otherwise as yyyyMMdd
                        // at the start of the day. Text matching neither throws
                        // DateTimeParseException, which run does not catch.
                        if (valueStr.length() > 8) {
                            LocalDateTime date = LocalDateTime.parse(valueStr, timestampFormat);
                            value = Timestamp.valueOf(date);
                        } else {
                            LocalDate date = LocalDate.parse(valueStr, dateFormat);
                            value = Timestamp.valueOf(date.atStartOfDay());
                        }
                    }
                } else if (schema.get(column).equals("r")) {
                    valueStr = valueStr.replace("@", "");
                    if (valueStr.equals("")) {
                        value = null;
                    } else {
                        // Text that is not a number throws NumberFormatException here and in the
                        // integer branch; run does not catch it.
                        value = Double.valueOf(valueStr);
                    }
                } else if (schema.get(column).equals("i")) {
                    valueStr = valueStr.replace("@", "");
                    if (valueStr.equals("")) {
                        value = null;
                    } else {
                        value = Integer.valueOf(valueStr);
                    }
                } else {
                    // Other codes, such as "m", are bound as the raw field text, "@" included.
                    value = valueStr;
                }

                // JDBC parameters count from 1 while the values list counts from 0, hence index -
                // 1 above.
                pstm.setObject(index, value);
                index++;
            }

            pstm.execute();
        }
    }
}
