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
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Every test shares the static state that start sets once: db, the test's own connection that sql
 * uses for seeding and checks, connectMessage, and the frame. Each test truncates the tables,
 * seeds rows, drives go and compares the messages it reads. Nothing is reached through the frame's
 * fields; every window, field and button is found by polling Window.getWindows and walking
 * component trees, with about ten seconds allowed for each window.
 */
class DalneRoFrameTest {
    static Connection db;

    /**
     * Kept here because the connect message appears only once, during start, before any test runs.
     */
    static String connectMessage;

    static DalneRoFrame frame;

    /**
     * Compared with the first part of a message up to its first comma, as nextMessage returns it.
     */
    static final String DONE = "All the possibilities for this bug have been rectified";

    @BeforeAll
    static void start() throws Exception {
        db = DriverManager.getConnection(System.getenv("TEST_DB_URL"), System.getenv("TEST_DB_USER"),
                System.getenv("TEST_DB_PASSWORD"));
        DalneRoFrame.main(new String[0]);
        // The order follows the program: the dialog is answered, its message is closed, and only
        // then is the frame looked up.
        connect(System.getenv("TEST_DB_PASSWORD"));
        connectMessage = nextMessage();
        frame = (DalneRoFrame) waitFor(() -> showing(DalneRoFrame.class));
    }

    @BeforeEach
    void emptyTables() throws Exception {
        // Truncating before each test lets counts and string_agg see only that test's rows.
        sql("truncate document, cir_transaction, cir_odn");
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
        // invokeLater because show on a modal dialog blocks until dispose; invokeAndWait would
        // hold this thread, and connect could never answer the dialog.
        SwingUtilities.invokeLater(() -> {
            dialog.set(new DBConnector(frame, true));
            dialog.get().show();
        });
        connect("wrong");
        // The reference is set before show, so it is filled once connect has seen the dialog
        // showing and closing.
        assertNull(dialog.get().getCon());
    }

    @Test
    void deletesDuplicateOpenTransactionsAndFixesStatus() throws Exception {
        sql("insert into document values (?, ?, ?)", "B1", "1", "B");
        // The transactions' own library id differs from the document's: the deletes key on it.
        for (String[] t : new String[][] { { "t1", null, null }, { "t2", "", null }, { "t3", null, null },
                { "t4", "c4", null }, { "t5", null, "2026-12-01" } }) {
            // The fifth and sixth values come from t[1] and t[2], so t2 gets an empty string, t4 a
            // text value and t5 a date; the others get null in both.
            sql("insert into cir_transaction values (?, ?, ?, ?, ?, cast(? as date))", t[0], "2", "B1", "1", t[1], t[2]);
            sql("insert into cir_odn values (?, ?)", t[0], "2");
        }

        assertEquals(List.of("System found multiple transactions for a single checkout",
                "Though the book has been Checked-out", DONE), go("B1", false, 3));
        String left = sql("select string_agg(ta_id, ',' order by ta_id) from cir_transaction");
        // The pattern accepts any one of t1, t2 or t3, so it does not fix which duplicate
        // survives; t2 counts as a duplicate, so an empty string is treated like null here. Five
        // rows leave three.
        assertTrue(left.matches("t[123],t4,t5"), left);
        // cir_odn must lose exactly the same ids as cir_transaction.
        assertEquals(left, sql("select string_agg(ta_id, ',' order by ta_id) from cir_odn"));
        assertEquals("A", sql("select status from document"));
    }

    @Test
    void failedStatusUpdateUndoesDeletesAndTellsTheUser() throws Exception {
        sql("insert into document values (?, ?, ?)", "B4", "1", "B");
        for (String ta : new String[] { "t9", "t10" }) {
            sql("insert into cir_transaction values (?, ?, ?, ?, null, null)", ta, "1", "B4", "1");
        }
        // The check makes the update to status A fail. The constraint survives truncate, so
        // finally drops it even when the assertion fails.
        sql("alter table document add constraint not_a check (status <> 'A')");
        try {
            assertEquals(List.of("System found multiple transactions for a single checkout",
                    "Though the book has been Checked-out", "Nothing has been rectified"), go("B4", false, 3));
        } finally {
            sql("alter table document drop constraint not_a");
        }
        // Both rows remain, so the deletes were undone.
        assertEquals("2", sql("select count(*) from cir_transaction"));
    }

    @Test
    void leavesOtherStatusAndSingleTransaction() throws Exception {
        sql("insert into document values (?, ?, ?)", "B2", "1", "C");
        sql("insert into cir_transaction values (?, ?, ?, ?, null, null)", "t6", "1", "B2", "1");

        // The Enter path: status C with a single transaction yields only the final message and
        // changes nothing.
        assertEquals(List.of(DONE), go("B2", true, 1));
        assertEquals("C", sql("select status from document"));
        assertEquals("1", sql("select count(*) from cir_transaction"));
    }

    @Test
    void rejectsEmptyAndUnknownBarcodes() throws Exception {
        for (String ta : new String[] { "t7", "t8" }) {
            sql("insert into cir_transaction values (?, ?, ?, ?, null, null)", ta, "1", "B3", "1");
        }

        // A barcode of spaces counts as empty.
        assertEquals(List.of("Please enter barcode"), go("  ", false, 1));
        // B3 has transactions but no document row.
        assertEquals(List.of("Invalid Barcode"), go("B3", false, 1));
        assertEquals("2", sql("select count(*) from cir_transaction"));
    }

    /** Types the barcode, presses Go (or Enter in the field) and reads the messages that follow. */
    static List<String> go(String barcode, boolean enter, int messages) throws Exception {
        // get(0) relies on the frame having one text field, which connectsAndShowsFrame checks.
        JTextField field = components(frame, JTextField.class).get(0);
        AbstractButton bnGo = button(frame, "Go");
        // invokeLater because the handler shows modal message dialogs that block the event
        // thread's caller until each one is closed.
        SwingUtilities.invokeLater(() -> {
            field.setText(barcode);
            if (enter) {
                field.postActionEvent();
            } else {
                bnGo.doClick();
            }
        });
        List<String> seen = new ArrayList<>();
        // messages must equal the number the handler shows; if it asks for more, waitFor throws
        // after about ten seconds.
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
            // Fields come in add order: URL, user, then the password field, which is a JTextField
            // subclass.
            fields.get(2).setText(password);
            button(dialog, "Connect").doClick();
        });
        // The probe returns the dialog only once it has stopped showing, so waitFor returns when
        // Connect has disposed it.
        waitFor(() -> dialog.isShowing() ? null : dialog);
    }

    /** Waits for the next message dialog, presses its button and returns its message up to the first comma. */
    static String nextMessage() throws Exception {
        Window dialog = waitFor(() -> {
            Window w = showing(JDialog.class);
            // Requiring a JOptionPane skips the DBConnector, which holds none.
            return w != null && !components(w, JOptionPane.class).isEmpty() ? w : null;
        });
        JOptionPane pane = components(dialog, JOptionPane.class).get(0);
        // Message dialogs have one button, so the first is the one that closes it.
        SwingUtilities.invokeAndWait(() -> components(pane, AbstractButton.class).get(0).doClick());
        // For example, "Though the book has been Checked-out, …" yields "Though the book has been
        // Checked-out"; a message without a comma is returned whole.
        return String.valueOf(pane.getMessage()).split(",")[0];
    }

    static Window showing(Class<? extends Window> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return w;
            }
        }
        return null;
    }

    static Window waitFor(Callable<Window> probe) throws Exception {
        // 200 tries of 50 ms give about ten seconds before the AssertionError.
        for (int i = 0; i < 200; i++) {
            Window w = probe.call();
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

    /**
     * Depth first in add order, recursing into every container, including matches, so nested
     * panels are searched too.
     */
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

    /** Runs a statement on the test's own connection; a query returns its first value. */
    static String sql(String sql, Object... values) throws Exception {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            // execute returns false for inserts, deletes and DDL, which yield null here.
            if (!ps.execute()) {
                return null;
            }
            try (ResultSet rs = ps.getResultSet()) {
                // Assumes at least one row; count(*) and string_agg always return one, even on an
                // empty table, where string_agg gives null.
                rs.next();
                return rs.getString(1);
            }
        }
    }
}
