/*
 * Dialog for a local Firebird database file, which needs only its path. Connecting takes two
 * steps: a first connection reads the database encoding and is closed, then a second one opened
 * with that encoding becomes the dialog's connection.
 */
package view.dialog;

import java.awt.Frame;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JTextField;

import app.database.EmbeddedFirebirdConnector;
import view.connection.BaseDialog;

public class EmbeddedDatabaseDialog extends BaseDialog {

    private final JTextField databaseField = new JTextField(30);

    public EmbeddedDatabaseDialog(Frame parent, boolean modal) {
        super(parent, modal);
        buildForm("Banco de dados Firebird local", new String[] { "Arquivo do banco:" },
                new JTextField[] { databaseField }, this::connect);
    }

    private void connect() {
        if (warnEmpty(databaseField, "Por favor, informe o arquivo do banco de dados!")) {
            return;
        }
        try {
            String encoding;
            // try-with-resources closes the first connection even when reading the encoding fails.
            try (Connection conn = EmbeddedFirebirdConnector.connectWithDialog(this)) {
                encoding = EmbeddedFirebirdConnector.readDatabaseEncoding(conn);
            }
            connection = EmbeddedFirebirdConnector.connectWithDialogEncoding(this, encoding);
            connected();
        } catch (SQLException ex) {
            showError(ex);
        }
    }

    public String getDatabase() {
        return databaseField.getText();
    }
}
