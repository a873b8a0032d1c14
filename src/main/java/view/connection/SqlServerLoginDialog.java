/*
 * Collects a server name in SERVER\INSTANCE form, a port, a database and optional credentials, and
 * when the connect button is pressed opens a connection through JtdsConnector. The connection is
 * stored in the field inherited from BaseDialog. The host text is split into server and instance
 * parts, and the combo's selected index picks either the trusted call or the credential call; both
 * calls receive the parsed port and the database text. Callers can prefill fields with the fill
 * methods and disable the database field with setDatabaseEnabled before showing the dialog. A
 * successful call disposes the dialog; a caught SQLException or NumberFormatException nulls
 * connection and shows the error.
 */
package view.connection;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import app.database.JtdsConnector;

/**
 * connect assigns the inherited connection field only after JtdsConnector returns normally, and
 * clears it to null when a caught exception occurs.
 */
public class SqlServerLoginDialog extends BaseDialog {

    /**
     * Builds all components before returning, so the fill and getter methods work immediately
     * after construction.
     */
    public SqlServerLoginDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * Overwrites all five fields. A null port becomes the text null through String.valueOf, which
     * getPort later rejects with NumberFormatException.
     */
    public void fillFields(String host, Integer port, String database, String user, String password) {
        hostField.setText(host);
        portField.setText(String.valueOf(port));
        databaseField.setText(database);
        userField.setText(user);
        passwordField.setText(password);
    }

    /**
     * Sets only the server name and port, leaving the database, credentials and authentication
     * choice as they are.
     */
    public void fillHostPort(String host, Integer port) {
        hostField.setText(host);
        portField.setText(String.valueOf(port));
    }

    /**
     * Sets everything except the credentials and the authentication choice.
     */
    public void fillHostPortDatabase(String host, Integer port, String database) {
        hostField.setText(host);
        portField.setText(String.valueOf(port));
        databaseField.setText(database);
    }

    /**
     * Checks the database, then the server name, then the credentials, in that order. The first
     * failure returns early with a warning and moves focus to the offending field, leaving
     * connection untouched.
     */
    private void connect() {
        try {
            // When the database field is disabled, an empty name passes this check and is still
            // handed to JtdsConnector, because both calls below always take the database.
            if ("".equals(getDatabase()) && databaseField.isEnabled()) {
                JOptionPane.showMessageDialog(this, "Por favor, informe o nome do banco de dados!",
                        "Aviso", JOptionPane.WARNING_MESSAGE);

                databaseField.requestFocus();
                return;
            }
            // server name is expected as SERVER\INSTANCE
            String[] host = getHost().split("\\\\");
            // The split pattern is a regex matching one literal backslash. PC01\SQLEXPRESS yields
            // [PC01, SQLEXPRESS], while PC01 alone, or PC01\ (split drops the trailing empty
            // part), yields one element and is rejected here. A name like A\B\C passes, and only
            // its first two parts are used.
            if(host.length < 2) {
                JOptionPane.showMessageDialog(this, "Nome do servidor inválido!\n"
                    + "Por favor acesse o SQL Server Manager e verifique o nome correto!", 
                    "Aviso", JOptionPane.WARNING_MESSAGE);
                hostField.requestFocus();
                return;
            }
            // Index 0 is Windows authentication, so this call sends no credentials. host[0] is the
            // server part and host[1] the instance part.
            if (authCombo.getSelectedIndex() == 0) {

                // getPort is parsed at this point, so a non-numeric or empty port reaches the
                // catch below as a NumberFormatException.
                connection = JtdsConnector.connectTrustedToDatabase(host[0], host[1], getPort(), getDatabase());
                
            } else {
                // Credentials are checked only for SQL Server authentication, before any
                // connection attempt is made. Focus goes to the user field even when only the
                // password is empty.
                if ("".equals(getUser()) || "".equals(getPassword())) {
                    JOptionPane.showMessageDialog(this, "Por favor, informe o usuário e senha!",
                            "Aviso", JOptionPane.WARNING_MESSAGE);

                    userField.requestFocus();
                    return;
                }

                // Uses the same server and instance parts and the same port parsing as the trusted
                // call, adding user and password.
                connection = JtdsConnector.connectToDatabase(host[0], host[1], getPort(), getDatabase(), getUser(), getPassword());
            }
            if (authCombo.getSelectedIndex() != 0 && ("".equals(getUser()) || "".equals(getPassword()))) {
                JOptionPane.showMessageDialog(this, "Por favor, informe o usuário e senha!",
                        "Aviso", JOptionPane.WARNING_MESSAGE);

                userField.requestFocus();
                return;
            }
            // Reached only when the connector call returned without throwing.
            JOptionPane.showMessageDialog(this, "Conectado com sucesso!",
                    "Sucesso", JOptionPane.INFORMATION_MESSAGE);
            // Closes the dialog so that a modal caller resumes and can read connection.
            dispose();
        } catch (SQLException | NumberFormatException ex) {
            // Clears any earlier connection so callers see null after a failed attempt.
            connection = null;
            // The exception object is the message, so the box shows its toString text, including
            // the exception class.
            JOptionPane.showMessageDialog(this, ex, "Erro", JOptionPane.WARNING_MESSAGE);
        }

    }

    /**
     * Returns the raw text, unsplit and untrimmed. connect does the SERVER\INSTANCE split itself.
     */
    public String getHost() {
        return hostField.getText();
    }

    /**
     * Parses on each call without trimming. Empty text, letters or surrounding spaces throw
     * NumberFormatException.
     */
    public Integer getPort() {
        return Integer.valueOf(portField.getText());
    }

    public String getDatabase() {
        return databaseField.getText();
    }

    /**
     * Only affects the empty-name check in connect; the database text is still passed to the
     * connector either way.
     */
    public void setDatabaseEnabled(boolean enable) {
        databaseField.setEnabled(enable);
    }

    public String getUser() {
        return userField.getText();
    }

    /**
     * Builds a new String from the char array that JPasswordField returns, on each call.
     */
    public String getPassword() {
        return new String(passwordField.getPassword());
    }

    /**
     * Creates the components, wires their listeners and lays them out with GroupLayout. Every
     * component field is first assigned here, so this must run before any getter or fill method.
     */
    private void initComponents() {

        connectionPanel = new JPanel();
        hostLabel = new JLabel();
        hostField = new JTextField();
        portField = new JTextField();
        portLabel = new JLabel();
        databaseField = new JTextField();
        databaseLabel = new JLabel();
        connectButton = new JButton();
        authPanel = new JPanel();
        userLabel = new JLabel();
        userField = new JTextField();
        passwordLabel = new JLabel();
        passwordField = new JPasswordField();
        authCombo = new JComboBox<>();
        authLabel = new JLabel();

        // Closing the window disposes it without running connect, so connection keeps its previous
        // value.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Conexão SQL Server JTDS");

        connectionPanel.setBorder(BorderFactory.createTitledBorder("Conexão:"));

        hostLabel.setText("Nome do servidor:");

        portLabel.setText("Porta:");

        databaseLabel.setText("Banco:");

        connectButton.setText("Conectar");
        connectButton.setFocusable(false);
        connectButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onConnectClicked(evt);
            }
        });

        authPanel.setBorder(BorderFactory.createTitledBorder("Tipo de autenticação:"));

        userLabel.setText("Usuário:");

        // User and password start disabled to match the combo's default index 0 (Windows
        // authentication). onAuthChanged enables them for index 1.
        userField.setEnabled(false);

        passwordLabel.setText("Senha:");

        passwordField.setEnabled(false);

        // connect and onAuthChanged test indexes 0 and 1, so the order of these two entries
        // decides which authentication each index selects.
        authCombo.setModel(new DefaultComboBoxModel<>(new String[]{"Autenticação do Windows", "Autenticação do SQL Server"}));
        authCombo.setFocusable(false);
        authCombo.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onAuthChanged(evt);
            }
        });

        authLabel.setText("Autenticação:");

        // Credential fields share a non-resizable column where the password field has a 220-pixel
        // preferred width. The combo row below has a 296-pixel preferred width and can stretch.
        GroupLayout authPanelLayout = new GroupLayout(authPanel);
        authPanel.setLayout(authPanelLayout);
        authPanelLayout.setHorizontalGroup(
                authPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, authPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(authPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(authPanelLayout.createSequentialGroup()
                                                .addGroup(authPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(userLabel)
                                                        .addComponent(passwordLabel))
                                                .addGap(31, 31, 31)
                                                .addGroup(authPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                        .addComponent(passwordField, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                                                        .addComponent(userField))
                                                .addGap(0, 0, Short.MAX_VALUE))
                                        .addGroup(authPanelLayout.createSequentialGroup()
                                                .addComponent(authLabel)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(authCombo, 0, 296, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        authPanelLayout.setVerticalGroup(
                authPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, authPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(authPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(authLabel)
                                        .addComponent(authCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(authPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(userField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(userLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(authPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(passwordLabel))
                                .addGap(0, 25, Short.MAX_VALUE))
        );

        // Unlike a fixed width, the host field here stretches to fill the row beside the 80-pixel
        // port field, which leaves room for long SERVER\INSTANCE names. The database field spans
        // the same column below.
        GroupLayout connectionPanelLayout = new GroupLayout(connectionPanel);
        connectionPanel.setLayout(connectionPanelLayout);
        connectionPanelLayout.setHorizontalGroup(
                connectionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(connectionPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(connectionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(authPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(GroupLayout.Alignment.TRAILING, connectionPanelLayout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addComponent(connectButton))
                                        .addGroup(connectionPanelLayout.createSequentialGroup()
                                                .addGroup(connectionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(hostLabel)
                                                        .addComponent(databaseLabel))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(connectionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(connectionPanelLayout.createSequentialGroup()
                                                                .addComponent(hostField)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                                .addComponent(portLabel)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(portField, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
                                                        .addComponent(databaseField))))
                                .addContainerGap())
        );
        connectionPanelLayout.setVerticalGroup(
                connectionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(connectionPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(connectionPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(hostLabel)
                                        .addComponent(hostField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(portField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(portLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(connectionPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(databaseField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(databaseLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(authPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 20, Short.MAX_VALUE)
                                .addComponent(connectButton)
                                .addContainerGap())
        );

        // The content pane only wraps connectionPanel in standard container gaps, so resizing the
        // window stretches that panel.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(connectionPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(connectionPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );

        // pack sizes the window from the preferred sizes above. Passing null then centres it on
        // the screen rather than over the parent frame.
        pack();
        setLocationRelativeTo(null);
    }

    private void onConnectClicked(ActionEvent evt) {
        connect();
    }

    /**
     * Only index 1, SQL Server authentication, enables credential entry. Disabled fields keep
     * their text, but the trusted call does not read it.
     */
    private void onAuthChanged(ActionEvent evt) {
        boolean enable = authCombo.getSelectedIndex() == 1;

        userField.setEnabled(enable);
        passwordField.setEnabled(enable);
    }

    /**
     * All component fields are assigned only in initComponents and are read by connect and the
     * getters.
     */
    private JButton connectButton;
    private JComboBox<String> authCombo;
    private JLabel hostLabel;
    private JLabel portLabel;
    private JLabel databaseLabel;
    private JLabel userLabel;
    private JLabel passwordLabel;
    private JLabel authLabel;
    private JPanel connectionPanel;
    private JPanel authPanel;
    private JPasswordField passwordField;
    private JTextField hostField;
    private JTextField portField;
    private JTextField databaseField;
    private JTextField userField;
}
