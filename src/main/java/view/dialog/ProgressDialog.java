/*
 * Non-modal window with a progress bar and a status line. Each update method posts its change to
 * the Swing event thread with invokeLater, so worker threads may call them, and changes apply in
 * the order they are posted. finish instead runs on the caller's thread, blocking it on a message
 * naming the zip file before the window closes.
 */
package view.dialog;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import app.archive.BaseTask;

public class ProgressDialog extends JDialog {

    private final JProgressBar progressBar = new JProgressBar();
    /**
     * A single space keeps the label's height while it shows no text.
     */
    private final JLabel statusLabel = new JLabel(" ");

    public ProgressDialog() {
        setTitle("Processando");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        progressBar.setStringPainted(true);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(progressBar, BorderLayout.CENTER);
        panel.add(statusLabel, BorderLayout.SOUTH);
        getContentPane().add(panel);
        setSize(450, 110);
        setLocationRelativeTo(null);
    }

    public void begin() {
        startWaiting(" ");
    }

    public void startWaiting(String message) {
        SwingUtilities.invokeLater(() -> {
            progressBar.setIndeterminate(true);
            statusLabel.setText(message);
        });
    }

    public void stopWaiting() {
        SwingUtilities.invokeLater(() -> {
            progressBar.setIndeterminate(false);
            statusLabel.setText(" ");
        });
    }

    /**
     * Leaves waiting mode and restarts the count from 0 up to maximum.
     */
    public void setProgressMaximum(int maximum) {
        SwingUtilities.invokeLater(() -> {
            progressBar.setIndeterminate(false);
            progressBar.setMaximum(maximum);
            progressBar.setValue(0);
        });
    }

    /**
     * Adds one per call and reads the current value on the event thread, so every queued advance
     * counts.
     */
    public void advance(String message) {
        SwingUtilities.invokeLater(() -> {
            progressBar.setValue(progressBar.getValue() + 1);
            statusLabel.setText(message);
        });
    }

    public void finish() {
        JOptionPane.showMessageDialog(this, "Arquivo gerado com sucesso!\n" + BaseTask.ZIP_FILE,
                "Concluído", JOptionPane.INFORMATION_MESSAGE);
        dispose();
    }
}
