/*
 * ODBC connection dialog asking for a DSN, a user and a password. Only the DSN must be filled, and
 * the user and password may stay empty. The dialog itself is handed to OdbcConnector.connect, and
 * any SQLException is shown while the dialog stays open.
 */
package view.dialog;

import java.awt.Frame;
import java.sql.SQLException;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import app.database.OdbcConnector;
import view.connection.BaseDialog;

public class DominioDialog extends BaseDialog {

    private final JTextField dsnField = new JTextField(20);
    private final JTextField userField = new JTextField();
    private final JPasswordField passwordField = new JPasswordField();

    public DominioDialog(Frame parent, boolean modal) {
        super(parent, modal);
        buildForm("Conexão ODBC", new String[] { "DSN:", "Usuário:", "Senha:" },
                new JTextField[] { dsnField, userField, passwordField }, this::connect);
    }

    private void connect() {
        if (warnEmpty(dsnField, "Por favor, informe o DSN!")) {
            return;
        }
        try {
            connection = OdbcConnector.connect(this);
            connected();
        } catch (SQLException ex) {
            showError(ex);
        }
    }

    public String getDsn() {
        return dsnField.getText();
    }

    public String getUser() {
        return userField.getText();
    }

    public String getPassword() {
        // getPassword returns a char array, which is turned into a new String on each call.
        return new String(passwordField.getPassword());
    }
}
