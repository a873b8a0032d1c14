/*
 * Presents a Swing form for host, port, database and credentials, and when the connect button is
 * pressed opens a SQL Server connection through SqlServerConnector, storing it in the connection
 * field inherited from BaseDialog. Before showing the dialog, callers can prefill fields with
 * fillFields, fillHostPort or setHost, and can switch the port and database fields off with
 * portEnable and databaseEnable. Those enabled flags, together with the authentication combo's
 * selected index, decide which of eight connector calls connect makes. The combo also toggles the
 * user and password fields. On success the dialog disposes itself. On failure connection is reset
 * to null, the error is shown, and the dialog stays open.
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

import app.database.SqlServerConnector;

/**
 * connect assigns the inherited connection field only after a connector call returns normally, and
 * sets it to null on a caught failure. A caller can therefore read it once the dialog has closed.
 */
public class SqlServerConnectDialog extends BaseDialog {
    /**
     * Builds every component before returning, so the fill, enable and accessor methods can be
     * used as soon as construction finishes.
     */
    public SqlServerConnectDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }
    
    /**
     * Overwrites all five fields. The port goes through String.valueOf, so a null port becomes the
     * literal text null; port() later fails to parse it, and connect reports that as a
     * NumberFormatException.
     */
    public void fillFields(String host, Integer port, String database, String user, String password) {
        hostField.setText(host);
        portField.setText(String.valueOf(port));
        databaseField.setText(database);        
        userField.setText(user);
        passwordField.setText(password);
    }
    
    /**
     * Leaves the database and credential fields untouched, which suits callers that only know the
     * server address.
     */
    public void fillHostPort(String host, Integer port) {
        hostField.setText(host);
        portField.setText(String.valueOf(port));
    }
        
    /**
     * Replaces only the host text; port, database and credentials keep whatever they held.
     */
    public void setHost(String host) {
        hostField.setText(host);
    }
    
    /**
     * Validates the form, picks a connector call from the enabled state of the port and database
     * fields, and reports the outcome in a message box. Each early return leaves connection
     * unchanged.
     */
    private void connect() {
        try {
            
            // An empty database name blocks the attempt only while the database field is enabled.
            // When the field is disabled, a server-level call is chosen and the name is never
            // read.
            if("".equals(database()) && databaseField.isEnabled()) {
                JOptionPane.showMessageDialog(this, "Por favor, informe o nome do banco de dados!",
                        "Aviso", JOptionPane.WARNING_MESSAGE);
                
                databaseField.requestFocus();
                return;
            }
            
            // Index 0 is the first combo entry, Windows authentication, so these calls send no
            // user or password.
            if(authCombo.getSelectedIndex() == 0) {
                // The four branches cover every combination of the two enabled flags, so exactly
                // one call runs. For example, with the port disabled and the database enabled,
                // connectTrustedToDatabaseByName receives only host and database, and the port
                // text is never parsed.
                if(portField.isEnabled() && databaseField.isEnabled())
                    connection = SqlServerConnector.connectTrustedToDatabase(host(), port(), database());                
                else if(!portField.isEnabled() && databaseField.isEnabled())
                     connection = SqlServerConnector.connectTrustedToDatabaseByName(host(), database());
                else if(portField.isEnabled() && !databaseField.isEnabled())
                    connection = SqlServerConnector.connectTrustedToServer(host(), port());
                else if(!portField.isEnabled() && !databaseField.isEnabled())
                    connection = SqlServerConnector.connectTrustedToServerByName(host());
                
            } else {
                // Credentials are checked only for SQL Server authentication. Focus goes to the
                // user field even when only the password is missing.
                if("".equals(user()) || "".equals(password())) {
                    JOptionPane.showMessageDialog(this, "Por favor, informe o usuário e senha!",
                        "Aviso", JOptionPane.WARNING_MESSAGE);
                
                    userField.requestFocus();
                    return;
                }         
                
                // Uses the same port and database selection as the trusted branch, adding user and
                // password to each call.
                if(portField.isEnabled() && databaseField.isEnabled())
                    connection = SqlServerConnector.connectToDatabase(host(), port(), database(), user(), password());                
                else if(!portField.isEnabled() && databaseField.isEnabled())
                    connection = SqlServerConnector.connectToDatabaseByName(host(), database(), user(), password());
                else if(portField.isEnabled() && !databaseField.isEnabled())
                    connection = SqlServerConnector.connectToServer(host(), port(), user(), password());
                else if(!portField.isEnabled() && !databaseField.isEnabled()) {
                    connection = SqlServerConnector.connectToServerByName(host(), user(), password());
                }
            }
            
            // Reached only when the chosen connector call returned without throwing.
            JOptionPane.showMessageDialog(this, "Conectado com sucesso!",
                        "Sucesso", JOptionPane.INFORMATION_MESSAGE);
            // Closes the dialog so that a modal caller resumes and can read connection.
            dispose();
        } catch (SQLException | NumberFormatException ex) {
            // Clears any earlier connection so callers see null after a failure. A
            // NumberFormatException comes from port() when an enabled port field holds non-numeric
            // text, for example an empty field or 14a33.
            connection= null;
            // Passes the exception object itself as the message, so the box displays its toString
            // text, which includes the exception class.
            JOptionPane.showMessageDialog(this, ex, "Erro", JOptionPane.WARNING_MESSAGE);
        }
    }
    
    public String host() { return hostField.getText(); }
    /**
     * Parses the text on every call without trimming it. Empty text, letters or a value with
     * surrounding spaces such as " 1433" all throw NumberFormatException.
     */
    public Integer port() { return Integer.valueOf(portField.getText()); }
    public String database() { return databaseField.getText(); }
    /**
     * Disabling the database field makes connect use the server-level calls and skip the
     * empty-name check.
     */
    public void databaseEnable(boolean enable) { databaseField.setEnabled(enable); }
    /**
     * Disabling the port field makes connect use the ByName calls, which never call port(), so the
     * port text may then be anything.
     */
    public void portEnable(boolean enable) { portField.setEnabled(enable); }
    
    public String user() { return userField.getText(); }
    /**
     * Builds a new String from the char array that JPasswordField returns, on each call.
     */
    public String password() { return new String(passwordField.getPassword()); }
    
    /**
     * Creates the components, wires their listeners and lays them out with GroupLayout. Every
     * component field is first assigned here, so this must run before any other method touches
     * them.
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

        // Closing the window disposes it without running connect, so connection keeps whatever
        // value it already had.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Conexão SQL Server");

        connectionPanel.setBorder(BorderFactory.createTitledBorder("Conexão:"));

        hostLabel.setText("Host:");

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

        // User and password start disabled to match the combo's default selection, index 0
        // (Windows authentication). onAuthChanged enables them when index 1 is chosen.
        userField.setEnabled(false);

        passwordLabel.setText("Senha:");

        passwordField.setEnabled(false);

        // The order of entries matters: connect and onAuthChanged test indexes 0 and 1, so
        // reordering these strings swaps the authentication behaviour.
        authCombo.setModel(new DefaultComboBoxModel<>(new String[] { "Autenticação do Windows", "Autenticação do SQL Server" }));
        authCombo.setFocusable(false);
        authCombo.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onAuthChanged(evt);
            }
        });

        authLabel.setText("Autenticação:");

        // Places the labels in one column, and the stretching combo plus the fixed 220-pixel
        // credential fields in the next.
        GroupLayout authPanelLayout = new GroupLayout(authPanel);
        authPanel.setLayout(authPanelLayout);
        authPanelLayout.setHorizontalGroup(
            authPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, authPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(authPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(authLabel)
                    .addComponent(userLabel)
                    .addComponent(passwordLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(authPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(authCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(authPanelLayout.createSequentialGroup()
                        .addGroup(authPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(passwordField, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE)
                            .addComponent(userField, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 0, Short.MAX_VALUE)))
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
                .addContainerGap(28, Short.MAX_VALUE))
        );

        // The first row holds the host field at 217 pixels followed by the port label and an
        // 80-pixel port field. The database field stretches beneath it, followed by the auth panel
        // and a right-aligned connect button.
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
                        .addGap(17, 17, 17)
                        .addGroup(connectionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(databaseField)
                            .addGroup(connectionPanelLayout.createSequentialGroup()
                                .addComponent(hostField, GroupLayout.PREFERRED_SIZE, 217, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(portLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(portField, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE)))))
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
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 17, Short.MAX_VALUE)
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

        // pack sizes the window from the preferred sizes above before it is positioned. Passing
        // null centres it on the screen rather than over the parent frame.
        pack();
        setLocationRelativeTo(null);
    }

    private void onConnectClicked(ActionEvent evt) {
        connect();
    }

    /**
     * Only index 1, SQL Server authentication, enables credential entry. Disabling the fields
     * keeps their text, but connect does not read it under Windows authentication.
     */
    private void onAuthChanged(ActionEvent evt) {
        boolean enable = authCombo.getSelectedIndex() == 1;

        userField.setEnabled(enable);
        passwordField.setEnabled(enable);
    }

    /**
     * All component fields are assigned only in initComponents and are read by connect and the
     * accessors.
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
