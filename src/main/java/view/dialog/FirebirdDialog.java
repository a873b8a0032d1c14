/*
 * Dialog for a Firebird server, prefilled with host localhost, port 3050 and user SYSDBA. All five
 * fields must be non-empty and are checked in form order, with user and password sharing one
 * message. A first connection then reads the database encoding and is closed, and a second
 * connection using that encoding is kept. A port that is not a whole number surfaces as
 * NumberFormatException and is reported like a failed connection.
 */
package view.dialog;

import java.awt.Frame;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import app.database.FirebirdConnector;
import view.connection.BaseDialog;

public class FirebirdDialog extends BaseDialog {

    private final JTextField hostField = new JTextField("localhost", 20);
    private final JTextField portField = new JTextField("3050");
    private final JTextField databaseField = new JTextField();
    private final JTextField userField = new JTextField("SYSDBA");
    private final JPasswordField passwordField = new JPasswordField();

    public FirebirdDialog(Frame parent, boolean modal) {
        super(parent, modal);
        buildForm("Conexão Firebird",
                new String[] { "Host:", "Porta:", "Banco:", "Usuário:", "Senha:" },
                new JTextField[] { hostField, portField, databaseField, userField, passwordField },
                this::connect);
    }

    private void connect() {
        // || stops at the first empty field, so only one warning shows per click.
        if (warnEmpty(hostField, "Por favor, informe o host!")
                || warnEmpty(portField, "Por favor, informe a porta!")
                || warnEmpty(databaseField, "Por favor, informe o nome do banco de dados!")
                || warnEmpty(userField, "Por favor, informe o usuário e senha!")
                || warnEmpty(passwordField, "Por favor, informe o usuário e senha!")) {
            return;
        }
        try {
            String encoding;
            try (Connection conn = FirebirdConnector.connectWithDialog(this)) {
                encoding = FirebirdConnector.readDatabaseEncoding(conn);
            }
            connection = FirebirdConnector.connectWithDialogEncoding(this, encoding);
            connected();
        } catch (SQLException | NumberFormatException ex) {
            showError(ex);
        }
    }

    public String getHost() {
        return hostField.getText();
    }

    /**
     * Integer.valueOf throws NumberFormatException for text such as 30a0 or a port with
     * surrounding spaces.
     */
    public Integer getPort() {
        return Integer.valueOf(portField.getText());
    }

    public String getDatabase() {
        return databaseField.getText();
    }

    public String getUser() {
        return userField.getText();
    }

    public String getPassword() {
        return new String(passwordField.getPassword());
    }
}
