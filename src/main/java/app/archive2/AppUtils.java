/*
 * Static helpers for classpath resources, directory setup and SQL. Queries become ordered maps
 * from column label to text through executeQuery, which writeRows turns into a pipe-separated file
 * with a header; exportQuery chains the two.
 */
package app.archive2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AppUtils {

    /**
     * Lists resources directly inside folder whose names end with ext, from a jar or a plain
     * directory, as sorted names prefixed with folder; a missing folder gives an empty list.
     * folder is joined straight to file names, so it needs its trailing slash.
     */
    public static List<String> listResources(String folder, String ext) {
        List<String> resources = new ArrayList<>();
        URL url = AppUtils.class.getClassLoader().getResource(folder);
        if (url == null) {
            return resources;
        }
        try {
            if ("jar".equals(url.getProtocol())) {
                JarURLConnection conn = (JarURLConnection) url.openConnection();
                // Without caching, the JarFile is a private instance, so closing it below leaves
                // the class loader's copy open.
                conn.setUseCaches(false);
                try (JarFile jar = conn.getJarFile()) {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                        String name = entries.nextElement().getName();
                        // Keeps direct children only: sql/a.sql passes for folder sql/, while
                        // sql/x/b.sql has a slash after the prefix and is skipped.
                        if (name.startsWith(folder) && name.indexOf('/', folder.length()) < 0 && name.endsWith(ext)) {
                            resources.add(name);
                        }
                    }
                }
            } else {
                File[] files = new File(url.toURI()).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    if (file.isFile() && file.getName().endsWith(ext)) {
                        resources.add(folder + file.getName());
                    }
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException(ex);
        }
        // Neither jar enumeration nor listFiles has a fixed order, so sorting makes the list
        // repeatable.
        Collections.sort(resources);
        return resources;
    }

    public static String readResource(String path) throws IOException {
        try (InputStream in = openResource(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void copyResource(String resource, String dest) throws IOException {
        try (InputStream in = openResource(resource)) {
            Files.copy(in, Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Turns a missing resource into an IOException naming the path, instead of a null stream.
     */
    private static InputStream openResource(String path) throws IOException {
        InputStream in = AppUtils.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("Recurso não encontrado: " + path);
        }
        return in;
    }

    /**
     * With no slash, lastIndexOf is -1 and the whole path comes back; a trailing slash gives an
     * empty string.
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Empties path but keeps the folder itself, or creates it with its parents when absent.
     */
    public static void prepareDirectory(String path) throws IOException {
        Path dir = Paths.get(path);
        if (Files.isDirectory(dir)) {
            List<Path> contents;
            try (Stream<Path> walk = Files.walk(dir)) {
                // Reverse order puts children before their parents, since Files.delete refuses a
                // non-empty directory.
                contents = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            }
            for (Path item : contents) {
                if (!item.equals(dir)) {
                    Files.delete(item);
                }
            }
        }
        Files.createDirectories(dir);
    }

    /**
     * Values are read as strings, SQL NULL becomes nullDefault, and each LinkedHashMap keeps
     * column order; two columns with the same label share one key holding the later value.
     */
    public static List<Map<String, String>> executeQuery(String sql, boolean headerUpper, String nullDefault, Connection conn) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String label = meta.getColumnLabel(i);
                    String value = rs.getString(i);
                    row.put(headerUpper ? label.toUpperCase() : label, value == null ? nullDefault : value);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static void executeScript(String sql, Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    public static void writeRows(String path, List<Map<String, String>> rows) throws IOException {
        Path file = Paths.get(path);
        Files.createDirectories(file.getParent());
        // Files.newBufferedWriter writes UTF-8 and replaces an existing file; an empty result
        // leaves an empty file with no header.
        try (BufferedWriter writer = Files.newBufferedWriter(file)) {
            if (!rows.isEmpty()) {
                // The header is the first row's keys, which executeQuery gives every row in the
                // same order.
                writer.write(String.join("|", rows.get(0).keySet()));
                writer.newLine();
            }
            for (Map<String, String> row : rows) {
                writer.write(row.values().stream().map(v -> Objects.toString(v, "")).collect(Collectors.joining("|")));
                writer.newLine();
            }
        }
    }

    /**
     * All rows are held in memory before the file is written.
     */
    public static void exportQuery(String path, String sql, boolean headerUpper, String nullDefault, Connection conn) throws SQLException, IOException {
        writeRows(path, executeQuery(sql, headerUpper, nullDefault, conn));
    }

    public static void closeConnection(Connection conn) throws SQLException {
        if (conn != null) {
            conn.close();
        }
    }

    /**
     * Blank or null gives null, and anything else is trimmed: " ab " gives "ab".
     */
    public static String normalizeValue(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }
}
