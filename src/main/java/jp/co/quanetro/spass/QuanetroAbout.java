/*
 * A small window with one label and an OK button whose texts the caller sets after construction
 * through getVersionLabel and getOkButton. A listener on the "text" property of both components
 * re-packs the frame at every change, so the window follows the latest wording. OK and the close
 * box both only dispose the window.
 */
package jp.co.quanetro.spass;

/**
 * バージョン情報ウィンドウです。文言は呼び出し元が設定します。
 */
public final class QuanetroAbout extends javax.swing.JFrame {

    private static final long serialVersionUID = 1L;

    private javax.swing.JLabel versionLabel;

    private javax.swing.JButton okButton;

    public QuanetroAbout() {
        initComponents();
    }

    private void initComponents() {
        versionLabel = new javax.swing.JLabel();
        okButton = new javax.swing.JButton();

        // 閉じてもアプリケーションは終了しない
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("QuanetroPass - バージョン情報");
        setName("");
        // Size comes only from pack, here and in the text listener.
        setResizable(false);

        versionLabel.setText("QuanetroPass");

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        // 呼び出し元が文言を設定するたびに、ウィンドウを文言に合わせる
        java.beans.PropertyChangeListener textListener = new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                // 通知は部品の再検証より前に届くため、先に大きさを計算し直させる
                ((java.awt.Component) evt.getSource()).invalidate();
                // Recomputes the frame size from the components' preferred sizes, now that the
                // changed one is invalid.
                pack();
            }
        };
        // Only "text" changes trigger a re-pack; font or icon changes do not.
        versionLabel.addPropertyChangeListener("text", textListener);
        okButton.addPropertyChangeListener("text", textListener);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                        .addComponent(versionLabel)
                        .addComponent(okButton))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(versionLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(okButton)
                .addContainerGap()
        );
        // Sizes the window for the default texts; later texts re-pack through the listener.
        pack();
    }

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Releases the window; with DISPOSE_ON_CLOSE the close box does the same.
        dispose();
    }

    /**
     * Returns the live label, so text set on it shows at once.
     */
    public javax.swing.JLabel getVersionLabel() {
        return versionLabel;
    }

    public javax.swing.JButton getOkButton() {
        return okButton;
    }
}
