package app;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import app.archive.BaseTask;
import view.connection.BaseDialog;

/** Drives the program's windows as a user would, from the test thread. */
public final class Ui {

    private static final long TIMEOUT = 60_000;

    /** Runs Main with the given arguments in its own thread, as the modal dialogs block it. */
    public static Thread main(String... args) {
        Thread thread = new Thread(() -> Main.main(args));
        thread.start();
        return thread;
    }

    /** Waits for a showing window of the given type. */
    public static <T extends Window> T window(Class<T> type) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()
                        && (type != javax.swing.JDialog.class || !all(window, JOptionPane.class).isEmpty())) {
                    return type.cast(window);
                }
            }
            pause();
        }
        throw new AssertionError("Janela não apareceu: " + type.getSimpleName());
    }

    /** Closes the next message box and gives its message. */
    public static String message() {
        Window dialog = window(javax.swing.JDialog.class);
        JOptionPane pane = all(dialog, JOptionPane.class).get(0);
        SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
        while (dialog.isShowing()) {
            pause();
        }
        return String.valueOf(pane.getMessage());
    }

    /** Types the texts into the window's text fields, in their order, and picks the combo entry. */
    public static void fill(Container window, int comboIndex, String... texts) {
        onEdt(() -> {
            List<JTextComponent> fields = all(window, JTextComponent.class);
            for (int i = 0; i < texts.length; i++) {
                fields.get(i).setText(texts[i]);
            }
            all(window, JComboBox.class).forEach(combo -> combo.setSelectedIndex(comboIndex));
        });
    }

    /**
     * Shows the dialog, connects with the given combo entry, checks that it stays open with no
     * connection, closes it and gives the message it showed.
     */
    public static String refusedConnect(BaseDialog dialog, int comboIndex) {
        onEdt(() -> dialog.setVisible(true));
        fill(dialog, comboIndex);
        click(dialog, "Conectar");
        String message = message();
        assertTrue(dialog.isShowing());
        assertNull(dialog.getConnection());
        onEdt(dialog::dispose);
        return message;
    }

    public static void click(Container window, String text) {
        AbstractButton button = all(window, AbstractButton.class).stream()
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
        SwingUtilities.invokeLater(button::doClick);
    }

    public static void onEdt(Runnable action) {
        try {
            SwingUtilities.invokeAndWait(action);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The archive's entries, name to content. */
    public static Map<String, String> zip() throws IOException {
        Map<String, String> entries = new TreeMap<>();
        try (ZipFile zip = new ZipFile(BaseTask.ZIP_FILE)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                try (InputStream in = zip.getInputStream(entry)) {
                    entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return entries;
    }

    public static <T> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
