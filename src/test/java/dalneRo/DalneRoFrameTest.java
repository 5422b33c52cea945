/*
 * Runs the program as a user does: DalneRoFrame.main, the connection dialog answered with the
 * scratch database that .ci/run starts (TEST_DB_URL, TEST_DB_USER, TEST_DB_PASSWORD), then barcodes
 * typed into the frame. Each message dialog is read and closed, and the database is checked with
 * the test's own connection. Components are found by walking the windows.
 */
package dalneRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dbconnectivity.DBConnector;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DalneRoFrameTest {
    static Connection db;

    static String connectMessage;

    static DalneRoFrame frame;

    @BeforeAll
    static void start() throws Exception {
        db = DriverManager.getConnection(System.getenv("TEST_DB_URL"), System.getenv("TEST_DB_USER"),
                System.getenv("TEST_DB_PASSWORD"));
        DalneRoFrame.main(new String[0]);
        connect(System.getenv("TEST_DB_PASSWORD"));
        connectMessage = nextMessage();
        frame = (DalneRoFrame) waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof DalneRoFrame && w.isShowing()) {
                    return w;
                }
            }
            return null;
        });
    }

    @BeforeEach
    void emptyTables() throws Exception {
        exec("truncate document, cir_transaction, cir_odn");
    }

    @Test
    void connectsAndShowsFrame() throws Exception {
        assertEquals("Connection established", connectMessage);
        assertEquals(1, components(frame, JTextField.class).size());
        button(frame, "Go");
        button(frame, "Exit");
    }

    @Test
    void wrongPasswordLeavesNoConnection() throws Exception {
        AtomicReference<DBConnector> dialog = new AtomicReference<>();
        SwingUtilities.invokeLater(() -> {
            dialog.set(new DBConnector(frame, true));
            dialog.get().show();
        });
        connect("wrong");
        assertNull(dialog.get().getCon());
    }

    @Test
    void deletesDuplicateOpenTransactionsAndFixesStatus() throws Exception {
        exec("insert into document values (?, '1', 'B')", "B1");
        // The transactions' own library id differs from the document's: the deletes key on it.
        for (String[] t : new String[][] { { "t1", null }, { "t2", "" }, { "t3", null }, { "t4", "c4" } }) {
            exec("insert into cir_transaction values (?, '2', 'B1', '1', ?, null)", t[0], t[1]);
            exec("insert into cir_odn values (?, '2')", t[0]);
        }
        exec("insert into cir_transaction values ('t5', '2', 'B1', '1', null, current_date)");
        exec("insert into cir_odn values ('t5', '2')");

        assertEquals(List.of("System found multiple transactions for a single checkout, it'll delete unwanted transactions",
                "Though the book has been Checked-out, its status is as available, this will be rectified",
                "All the possibilities for this bug have been rectified, using NewGenLib application, please verify"),
                go("B1", false, 3));
        String left = query("select string_agg(ta_id, ',' order by ta_id) from cir_transaction");
        assertTrue(left.matches("t[123],t4,t5"), left);
        assertEquals(left, query("select string_agg(ta_id, ',' order by ta_id) from cir_odn"));
        assertEquals("A", query("select status from document where accession_number='B1'"));
    }

    @Test
    void leavesOtherStatusAndSingleTransaction() throws Exception {
        exec("insert into document values (?, '1', 'C')", "B2");
        exec("insert into cir_transaction values ('t6', '1', ?, '1', null, null)", "B2");

        assertEquals(List.of("All the possibilities for this bug have been rectified, using NewGenLib application, please verify"),
                go("B2", true, 1));
        assertEquals("C", query("select status from document where accession_number='B2'"));
        assertEquals("1", query("select count(*) from cir_transaction where accession_number='B2'"));
    }

    @Test
    void rejectsEmptyAndUnknownBarcodes() throws Exception {
        exec("insert into cir_transaction values ('t7', '1', 'B3', '1', null, null), ('t8', '1', 'B3', '1', null, null)");

        assertEquals(List.of("Please enter barcode"), go("  ", false, 1));
        assertEquals(List.of("Invalid Barcode"), go("B3", false, 1));
        assertEquals("2", query("select count(*) from cir_transaction where accession_number='B3'"));
    }

    /** Types the barcode, presses Go (or Enter in the field) and reads the messages that follow. */
    static List<String> go(String barcode, boolean enter, int messages) throws Exception {
        JTextField field = components(frame, JTextField.class).get(0);
        AbstractButton bnGo = button(frame, "Go");
        SwingUtilities.invokeLater(() -> {
            field.setText(barcode);
            if (enter) {
                field.postActionEvent();
            } else {
                bnGo.doClick();
            }
        });
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < messages; i++) {
            seen.add(nextMessage());
        }
        // The handler has returned once the event queue runs this.
        SwingUtilities.invokeAndWait(() -> {
        });
        return seen;
    }

    /** Fills the showing connection dialog with the scratch database and presses Connect. */
    static void connect(String password) throws Exception {
        Window dialog = waitFor(() -> showing(DBConnector.class));
        List<JTextField> fields = components(dialog, JTextField.class);
        SwingUtilities.invokeAndWait(() -> {
            fields.get(0).setText(System.getenv("TEST_DB_URL"));
            fields.get(1).setText(System.getenv("TEST_DB_USER"));
            fields.get(2).setText(password);
            button(dialog, "Connect").doClick();
        });
        waitFor(() -> dialog.isShowing() ? null : dialog);
    }

    /** Waits for the next message dialog, presses its button and returns its message. */
    static String nextMessage() throws Exception {
        Window dialog = waitFor(() -> {
            Window w = showing(JDialog.class);
            return w != null && !components(w, JOptionPane.class).isEmpty() ? w : null;
        });
        JOptionPane pane = components(dialog, JOptionPane.class).get(0);
        SwingUtilities.invokeAndWait(() -> components(pane, AbstractButton.class).get(0).doClick());
        return String.valueOf(pane.getMessage());
    }

    static Window showing(Class<? extends Window> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return w;
            }
        }
        return null;
    }

    interface Probe {
        Window get() throws Exception;
    }

    static Window waitFor(Probe probe) throws Exception {
        for (int i = 0; i < 200; i++) {
            Window w = probe.get();
            if (w != null) {
                return w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("window not seen");
    }

    static AbstractButton button(Container in, String text) {
        for (AbstractButton b : components(in, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    static <T> List<T> components(Container in, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : in.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(components((Container) c, type));
            }
        }
        return found;
    }

    static void exec(String sql, Object... values) throws Exception {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    static String query(String sql) throws Exception {
        try (PreparedStatement ps = db.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getString(1);
        }
    }
}
