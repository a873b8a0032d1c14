/*
 * Runs the fortes job once for the class and shares its result. importExport writes a text export,
 * runs Main with it, checks the finish message and keeps the archive's entries. The tests then
 * check the archived text files and the AC.FDB database the import leaves in the user directory.
 * The export lists tables: a [TABLE] line, a [NAME:type;...] line, then rows split on |.
 */
package app.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.Ui;
import app.archive2.AppConstants;
import app.database.EmbeddedFirebirdConnector;

class FirebirdImporterTest {

    static Map<String, String> archive;

    @BeforeAll
    static void importExport(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("exportacao.txt");
        // Written as ISO-8859-1. @ marks a null value. Dates come as yyyyMMdd or yyyyMMddHHmmss.
        // Types i, s, d, r, m and b become INTEGER, VARCHAR, TIMESTAMP, DOUBLE, LONGVARCHAR and
        // LONGVARBINARY columns, as checked below.
        Files.write(file, String.join("\n",
                "[EMPRESA]", "[CODIGO:i;NOME:s;ABERTURA:d;CAPITAL:r]",
                "1|  Padaria São João |20200115|1500.5",
                "2|@|20210301123000|@",
                "[CONTA]", "[CODIGO:s;OBS:m;FOTO:b;QTD:i;DATA:d]",
                "1.01|memo|AB|@|@",
                "").getBytes(StandardCharsets.ISO_8859_1));
        Files.createDirectories(Path.of(AppConstants.userDir, "Extract"));
        // A leftover file in Extract that the job is expected to remove.
        Files.write(Path.of(AppConstants.userDir, "Extract", "velho.txt"), new byte[1]);
        Ui.main("fortes", file.toString()).join();
        assertEquals("Arquivo gerado com sucesso!\n" + BaseTask.ZIP_FILE, Ui.message());
        archive = Ui.zip();
    }

    @Test
    void fortesJobImportsAndArchivesTheScripts() throws Exception {
        assertEquals("CODIGO|NOME|ABERTURA|CAPITAL\n"
                + "1|Padaria São João|2020-01-15 00:00:00.0|1500.5\n"
                + "2||2021-03-01 12:30:00.0|\n", archive.get("empresas.txt"));
        assertEquals(Set.of("empresas.txt", "contas.txt"), archive.keySet());
        assertEquals("CODIGO|OBS|FOTO|QTD|DATA\n1.01|memo|AB||\n", archive.get("contas.txt"));
        // Extract ends up empty, the old file included.
        assertArrayEquals(new String[0], Path.of(AppConstants.userDir, "Extract").toFile().list());
    }

    @Test
    void columnsTakeTheTypeAndSizeOfTheExport() throws Exception {
        try (Connection conn = EmbeddedFirebirdConnector.connectWithEncoding(AppConstants.userDir + "/AC.FDB", "WIN1252");
                ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM EMPRESA ORDER BY CODIGO")) {
            ResultSetMetaData meta = rs.getMetaData();
            assertArrayEquals(new int[] { Types.INTEGER, Types.VARCHAR, Types.TIMESTAMP, Types.DOUBLE },
                    new int[] { meta.getColumnType(1), meta.getColumnType(2), meta.getColumnType(3), meta.getColumnType(4) });
            // The width fits the longest trimmed value: "Padaria São João" has 16 characters.
            assertEquals(16, meta.getPrecision(2));
            rs.next();
            assertEquals(Timestamp.valueOf("2020-01-15 00:00:00"), rs.getTimestamp("ABERTURA"));
            rs.next();
            assertEquals(Timestamp.valueOf("2021-03-01 12:30:00"), rs.getTimestamp("ABERTURA"));
            assertEquals(null, rs.getString("NOME"));
            assertEquals(null, rs.getObject("CAPITAL"));
            ResultSet conta = conn.createStatement().executeQuery("SELECT * FROM CONTA");
            meta = conta.getMetaData();
            assertArrayEquals(new int[] { Types.VARCHAR, Types.LONGVARCHAR, Types.LONGVARBINARY },
                    new int[] { meta.getColumnType(1), meta.getColumnType(2), meta.getColumnType(3) });
            // The only value, "1.01", sets the width to 4.
            assertEquals(4, meta.getPrecision(1));
            conta.next();
            // An @ in an integer or date column is stored as null.
            assertEquals(null, conta.getObject("QTD"));
            assertEquals(null, conta.getObject("DATA"));
            // Counts user attachments other than this one; 0 means the import closed every
            // connection it opened.
            ResultSet others = conn.createStatement().executeQuery("SELECT COUNT(*) FROM MON$ATTACHMENTS"
                    + " WHERE MON$SYSTEM_FLAG = 0 AND MON$ATTACHMENT_ID <> CURRENT_CONNECTION");
            others.next();
            assertEquals(0, others.getInt(1));
        }
    }
}
