/*
 * The connection dialog that DalneRoFrame opens before it shows itself. It asks for a JDBC URL, a
 * user and a password. Connect opens the connection that getCon then hands to the frame; Cancel,
 * closing the dialog or a failed connect leave it null.
 */
package dbconnectivity;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * A modal dialog to open the database connection
 */

public class DBConnector extends javax.swing.JDialog {
    private javax.swing.JButton bnCancel;

    private javax.swing.JButton bnConnect;

    private javax.swing.JLabel jLabel1;

    private javax.swing.JLabel jLabel2;

    private javax.swing.JLabel jLabel3;

    private javax.swing.JPanel jPanel1;

    private javax.swing.JPanel jPanel2;

    private javax.swing.JPasswordField tfPassword;

    private javax.swing.JTextField tfUrl;

    private javax.swing.JTextField tfUser;

    /**
     * Set by bnConnectActionPerformed when the connection opens; null otherwise.
     */
    private Connection con;

    /**
     * constructor to build the dialog
     * 
     * @param parent
     * @param modal
     */
    public DBConnector(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * UI elements initialization
     */
    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        bnConnect = new javax.swing.JButton();
        bnCancel = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        tfUrl = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        tfUser = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        tfPassword = new javax.swing.JPasswordField();

        // Closing the dialog is the same as Cancel: show returns and the connection stays null.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Database connection");

        jPanel2.setLayout(new java.awt.GridLayout(3, 2));

        jLabel1.setText("JDBC URL");
        jPanel2.add(jLabel1);

        tfUrl.setColumns(30);
        tfUrl.setText("jdbc:postgresql://localhost:5432/postgres");
        jPanel2.add(tfUrl);

        jLabel2.setText("User");
        jPanel2.add(jLabel2);
        jPanel2.add(tfUser);

        jLabel3.setText("Password");
        jPanel2.add(jLabel3);
        jPanel2.add(tfPassword);

        getContentPane().add(jPanel2, java.awt.BorderLayout.CENTER);

        bnConnect.setText("Connect");
        bnConnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bnConnectActionPerformed(evt);
            }
        });

        jPanel1.add(bnConnect);

        bnCancel.setText("Cancel");
        bnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bnCancelActionPerformed(evt);
            }
        });

        jPanel1.add(bnCancel);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        pack();
    }

    /**
     * Connect button action
     * 
     * @param evt
     */
    private void bnConnectActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            con = DriverManager.getConnection(tfUrl.getText().trim(), tfUser.getText(),
                    new String(tfPassword.getPassword()));
        } catch (Exception exp) {
            // The connection stays null, and the frame reports the failure.
            exp.printStackTrace();
        }
        dispose();
    }

    /**
     * Cancel button action
     * 
     * @param evt
     */
    private void bnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    /**
     * @return Returns the con.
     */
    public Connection getCon() {
        return con;
    }
}
