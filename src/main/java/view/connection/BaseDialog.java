/*
 * Shared base for the connection dialogs. A subclass builds its form with buildForm and, in its
 * connect action, checks fields with warnEmpty and stores a connection. It then calls connected,
 * which disposes the dialog, or showError, which clears the connection and leaves the dialog open
 * for another try. Callers read getConnection after the modal dialog closes.
 */
package view.connection;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.sql.Connection;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class BaseDialog extends JDialog {

    /**
     * Null until an attempt succeeds, and null again after a failed one.
     */
    protected Connection connection;

    public BaseDialog(Frame parent, boolean modal) {
        super(parent, modal);
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Compact layout of the simple connection dialogs: one label per field and the "Conectar"
     * button, which runs the given action.
     */
    protected void buildForm(String title, String[] labels, JTextField[] fields, Runnable connect) {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(title);
        JPanel labelColumn = new JPanel(new GridLayout(0, 1, 5, 5));
        JPanel fieldColumn = new JPanel(new GridLayout(0, 1, 5, 5));
        // Labels and fields pair by index, so labels needs at least as many entries as fields;
        // each column gets one cell per field, which keeps the rows aligned.
        for (int i = 0; i < fields.length; i++) {
            labelColumn.add(new JLabel(labels[i]));
            fieldColumn.add(fields[i]);
        }
        JPanel form = new JPanel(new BorderLayout(5, 5));
        form.add(labelColumn, BorderLayout.WEST);
        form.add(fieldColumn, BorderLayout.CENTER);
        JButton connectButton = new JButton("Conectar");
        connectButton.addActionListener(evt -> connect.run());
        JPanel buttons = new JPanel();
        buttons.add(connectButton);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createTitledBorder("Conexão:"));
        panel.add(form, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(panel);
        // pack sizes the dialog first, so setLocationRelativeTo centres it at its final size.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Returns true after warning and focusing the field when its text is exactly empty, so calls
     * chain with || and stop at the first gap; spaces count as filled.
     */
    protected boolean warnEmpty(JTextField field, String message) {
        if (!"".equals(field.getText())) {
            return false;
        }
        JOptionPane.showMessageDialog(this, message, "Aviso", JOptionPane.WARNING_MESSAGE);
        field.requestFocus();
        return true;
    }

    protected void connected() {
        JOptionPane.showMessageDialog(this, "Conectado com sucesso!",
                "Sucesso", JOptionPane.INFORMATION_MESSAGE);
        dispose();
    }

    protected void showError(Exception ex) {
        connection = null;
        JOptionPane.showMessageDialog(this, ex, "Erro", JOptionPane.WARNING_MESSAGE);
    }
}
