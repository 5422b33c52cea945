/*
 * Repairs the circulation records of one item in a database. The constructor opens a connection
 * through DBConnector, and the frame then takes a barcode or accession number. The Go handler does
 * all the work. It confirms the item exists, then collects its open transactions, meaning those
 * with no check-in id that are not reported lost. It deletes all but the first, along with their
 * cir_odn rows, and if an open transaction remains it changes a document status of "B" to "A".
 * Every query shares the one connection held in the con field.
 */
package dalneRo;

import dbconnectivity.DBConnector;

import java.awt.GridBagConstraints;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * A utility class to over come circulation bugs
 */

public class DalneRoFrame extends javax.swing.JFrame {
    private javax.swing.JButton bnExit;

    private javax.swing.JButton bnGo;

    private javax.swing.JLabel jLabel1;

    private javax.swing.JLabel jLabel2;

    private javax.swing.JPanel jPanel1;

    private javax.swing.JPanel jPanel2;

    private javax.swing.JTextField tfBarcode;

    /**
     * Set once by the constructor from the connector and read through getCon by every statement
     * that bnGoActionPerformed prepares.
     */
    private Connection con;

    /**
     * constructor to initiate db connections and display db connection
     * successful or unsuccessful msg
     */
    public DalneRoFrame() {
        initComponents();
        // The connector is built with this frame as owner; after show is called, getCon supplies
        // the connection, and a null result counts as failure.
        DBConnector dbcon = new DBConnector(this, true);
        dbcon.show();
        setCon(dbcon.getCon());

        // Nothing in the Go handler can run without a connection, so the program exits instead of
        // showing the frame.
        if (getCon() == null) {
            JOptionPane.showMessageDialog(this,
                    "Could not establish connection with database");
            System.exit(0);
        } else {
            JOptionPane.showMessageDialog(this, "Connection established");
        }
    }

    /**
     * UI elemets intialization
     */
    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        bnExit = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        tfBarcode = new javax.swing.JTextField();
        bnGo = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();

        // Closing the window ends the whole JVM, the same as pressing the Exit button.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        bnExit.setText("Exit");
        bnExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bnExitActionPerformed(evt);
            }
        });

        jPanel1.add(bnExit);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        jPanel2.setLayout(new java.awt.GridBagLayout());

        jPanel2.setBorder(new javax.swing.border.EtchedBorder());
        jLabel1.setText("Accession number / Barcode");

        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // The caption, text field and Go button all use gridy 1 with the default relative gridx,
        // so they line up left to right in that order.
        gridBagConstraints.gridy = 1;
        jPanel2.add(jLabel1, gridBagConstraints);

        tfBarcode.setColumns(15);
        tfBarcode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tfBarcodeActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        jPanel2.add(tfBarcode, gridBagConstraints);

        bnGo.setText("Go");
        bnGo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bnGoActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;

        jPanel2.add(bnGo, gridBagConstraints);

        jLabel2.setFont(new java.awt.Font("MS Sans Serif", java.awt.Font.BOLD, 12));
        jLabel2.setForeground(new java.awt.Color(125, 0, 0));
        jLabel2
            .setText("<html>\nYou should run this only on the server.<br>\nThis functionality rectifies the bugs related to Circulation(Checkouts and Checkins).<br>\nEnter the Barcode / Accession number and press enter.\n</html>\n");
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Spanning three columns lets the warning text stretch across the caption, field and
        // button row.
        gridBagConstraints.gridwidth = 3;

        jPanel2.add(jLabel2, gridBagConstraints);

        getContentPane().add(jPanel2, java.awt.BorderLayout.CENTER);

        pack();
    }

    /**
     * perform barcode action
     * 
     * @param evt
     */
    private void tfBarcodeActionPerformed(java.awt.event.ActionEvent evt) {
        // Pressing Enter in the field goes through doClick, so both inputs run bnGoActionPerformed
        // in the same way.
        bnGo.doClick();// pressed Go button
    }

    /**
     * checks for various bug conditions and rectifys
     * 
     * @param evt
     */
    private void bnGoActionPerformed(java.awt.event.ActionEvent evt) {
        String barcode = tfBarcode.getText().trim();
        // Hard-coded: every query below is limited to library id "1", matched against
        // document.library_id and cir_transaction.document_library_id.
        String libraryId = "1";

        // Empty or whitespace-only input runs no query and only shows "Please enter barcode".
        if (!barcode.equals("")) {
            try {
                PreparedStatement pstat = getCon().prepareStatement(
                    "select count(*) from document where accession_number=? and library_id=?");
                pstat.setString(1, barcode);
                pstat.setString(2, libraryId);
                ResultSet rs = pstat.executeQuery();
                // If no row comes back, count stays 0, and the else branch reports "Invalid
                // Barcode".
                int count = 0;

                while (rs.next()) {
                    count = rs.getInt(1);
                }

                rs.close();
                pstat.close();

                if (count > 0) {
                    // The deletes and the status update below are one transaction: all stay, or none.
                    getCon().setAutoCommit(false);
                    // conditions are
                    // 1.same book issued multiple times.
                    // 2.no check in id though the book has been issued
                    // 3.status is not yet checked out.

                    // first check whether the same book has been issued multiple
                    // times
                    pstat = getCon().prepareStatement(
                        "select ta_id,library_id from cir_transaction where accession_number=?"
                            + " and document_library_id=?"
                            + " and (checkin_id is null or checkin_id='') and date_reported_lost is null");
                    pstat.setString(1, barcode);
                    pstat.setString(2, libraryId);
                    rs = pstat.executeQuery();
                    // Echoes the query to stdout with the values written inline; the query
                    // actually executed uses the bound parameters above.
                    System.out
                        .println("select ta_id,library_id from cir_transaction where accession_number='"
                            + barcode
                            + "' and document_library_id='"
                            + libraryId
                            + "' and (checkin_id is null or checkin_id='') and date_reported_lost is null");
                    // Each element is a two-string array {ta_id, library_id}. The transaction's
                    // own library_id is kept because the deletes below key on it rather than on
                    // the document library id.
                    Vector<String[]> vectids = new Vector<String[]>(1, 1);

                    while (rs.next()) {
                        String taid = rs.getString(1);
                        String libid = rs.getString(2);
                        vectids.addElement(new String[] { taid, libid });
                    }

                    rs.close();
                    pstat.close();

                    // The first row returned is the one kept; the query has no ORDER BY, so the
                    // database decides which row that is.
                    if (vectids.size() > 1)// book has multiple transactions.
                    {
                        JOptionPane
                            .showMessageDialog(
                                this,
                                "System found multiple transactions for a single checkout, it'll delete unwanted transactions");

                        // neglect the first one and delete otherthan the first
                        // one
                        for (int i = 1; i < vectids.size(); i++) {
                            String[] ids = vectids.elementAt(i);
                            String taid = ids[0];
                            String libid = ids[1];
                            // A new Statement is created and closed for each transaction, and the
                            // delete SQL is built from the ta_id and library_id read earlier.
                            Statement stat = getCon().createStatement();
                            stat
                                .addBatch("delete from cir_odn where ta_id='"
                                    + taid + "' and library_id='" + libid + "'");
                            stat
                                .addBatch("delete from cir_transaction where ta_id='"
                                    + taid
                                    + "' and library_id='"
                                    + libid
                                    + "'");
                            stat.executeBatch();
                            System.out
                                .println("delete from cir_transaction where ta_id='"
                                    + taid + "' and library_id='" + libid + "'");
                            stat.close();

                        }
                    }

                    // Uses the size from before the deletes. Since one transaction is always kept,
                    // any size above zero means the item still has an open checkout.
                    if (vectids.size() > 0)// problem with status
                    {
                        pstat = getCon().prepareStatement(
                            "select status from document where accession_number=? and library_id=?");
                        pstat.setString(1, barcode);
                        pstat.setString(2, libraryId);
                        rs = pstat.executeQuery();
                        // With no row the status stays "", which matches nothing and skips the
                        // update; with several rows the last one read wins.
                        String status = "";

                        while (rs.next()) {
                            status = rs.getString(1);
                        }

                        rs.close();
                        pstat.close();

                        // Only the exact value "B" is rewritten, to "A"; any other status is left
                        // as it is.
                        if (status.equals("B")) {
                            JOptionPane
                                .showMessageDialog(
                                    this,
                                    "Though the book has been Checked-out, its status is as available, this will be rectified");
                            pstat = getCon().prepareStatement(
                                "update document set status='A' where accession_number=? and library_id=?");
                            pstat.setString(1, barcode);
                            pstat.setString(2, libraryId);
                            pstat.executeUpdate();

                            pstat.close();
                        }
                    }

                    getCon().commit();
                    getCon().setAutoCommit(true);

                    // Shown whenever the barcode exists, even when nothing was deleted or updated.
                    JOptionPane
                        .showMessageDialog(
                            this,
                            "All the possibilities for this bug have been rectified, using NewGenLib application, please verify");
                } else {
                    JOptionPane.showMessageDialog(this, "Invalid Barcode");
                }
            } catch (Exception exp) {
                exp.printStackTrace();
                try {
                    if (!getCon().getAutoCommit()) {
                        getCon().rollback();
                        getCon().setAutoCommit(true);
                    }
                } catch (Exception rollbackExp) {
                    rollbackExp.printStackTrace();
                }
                JOptionPane.showMessageDialog(this, "Nothing has been rectified, an error occurred: "
                    + exp.getMessage());
            }
        } else {
            JOptionPane.showMessageDialog(this, "Please enter barcode");
        }
    }

    /**
     * Exit button action
     * 
     * @param evt
     */
    private void bnExitActionPerformed(java.awt.event.ActionEvent evt) {
        // Ends the JVM at once, the same as closing the window.
        System.exit(0);
    }

    /**
     * main method
     * 
     * @param args
     */
    public static void main(String args[]) {
        // Builds the frame on the event dispatch thread, so the connector and the constructor's
        // message dialogs also open there.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new DalneRoFrame().setVisible(true);
            }
        });
    }

    /**
     * @return Returns the con.
     */
    public Connection getCon() {
        return con;
    }

    /**
     * @param con
     *            The con to set.
     */
    public void setCon(Connection con) {
        this.con = con;
    }
}
