/*
 * Shows a settings window where the user edits a browser path, a comma-separated list of NICs to
 * ignore, and a proxy type with host, port, user and password. Each value is kept under its own
 * key in quanetro.properties through QuanetroUtils. onCreate loads every key into its field and
 * selects the matching radio button, and the radio handlers only update the proxyType field. The
 * save handler checks the browser path, writes every key back, closes the window and, if the
 * ignored-NIC text changed, asks the parent QuanetroPass to reload. initComponents must run before
 * onCreate, because onCreate writes into the components that initComponents builds.
 */
package jp.co.quanetro.spass;

import java.io.File;

import javax.swing.JFileChooser;

import jp.co.quanetro.lib.QuanetroUtils;

/**
 * その他の設定ウィンドウです
 */
public final class QuanetroSettingsOthers extends javax.swing.JFrame {

    /**
     * Fixed version id for the frame's Serializable form; changing it makes instances serialized
     * under the old id unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates new form QuanetroSettingsOthers
     */
    public QuanetroSettingsOthers() {
        // Without a parent the frame works on its own, as main uses it; a save still writes every
        // key but skips the parent refresh because parent stays null.
        initComponents();
        onCreate();

    }

    /**
     * QuanetroPassクラスのThisを受け取る
     */
    public QuanetroSettingsOthers(QuanetroPass parent) {
        // The parent is assigned before onCreate and is used only by the save handler, to refresh
        // the parent windows after the ignored-NIC text changes.
        this.parent = parent;
        // initComponents comes first because onCreate fills the text fields and selects the radio
        // buttons that it creates; in the reverse order those fields would still be null.
        initComponents();
        onCreate();

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every component is created before any is configured, because the layout groups below
        // refer to several of them at once.
        browserPathChooser = new javax.swing.JFileChooser();
        filepathErrorDialog = new javax.swing.JDialog();
        filepathErrorLabel = new javax.swing.JLabel();
        filepathErrorButton = new javax.swing.JButton();
        proxyButtonGroup = new javax.swing.ButtonGroup();
        jTextField1 = new javax.swing.JTextField();
        browserPathLabel = new javax.swing.JLabel();
        browserPathTextField = new javax.swing.JTextField();
        saveBrowserSettingsButton = new javax.swing.JButton();
        referBrowserPathButton = new javax.swing.JButton();
        proxyUserTextField = new javax.swing.JTextField();
        proxyHostLabel = new javax.swing.JLabel();
        proxyPortLabel = new javax.swing.JLabel();
        proxyPassTextField = new javax.swing.JTextField();
        proxyUserLabel = new javax.swing.JLabel();
        proxyPassLabel = new javax.swing.JLabel();
        proxyPortTextField = new javax.swing.JTextField();
        proxyHostTextField = new javax.swing.JTextField();
        proxyNONERadioButton = new javax.swing.JRadioButton();
        proxyHTTPRadioButton = new javax.swing.JRadioButton();
        proxySOCKSRadioButton = new javax.swing.JRadioButton();
        proxyLabel = new javax.swing.JLabel();
        ignoreNicLabel = new javax.swing.JLabel();
        ignoreNicTextField = new javax.swing.JTextField();

        // A null current directory makes the chooser open in the user's default directory.
        browserPathChooser.setCurrentDirectory(null);
        // Directories can be picked as well as files, so a Mac application, which checkBrowserPath
        // accepts when it is a directory, can be chosen.
        browserPathChooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_AND_DIRECTORIES);

        filepathErrorDialog.setTitle("QuanetroPass - 警告");
        // Gives the dialog a fixed 240 by 100 size; the save handler passes this frame and the
        // dialog to QuanetroUtils.center before each display.
        filepathErrorDialog.setBounds(new java.awt.Rectangle(0, 0, 240, 100));
        filepathErrorDialog.setFocusable(false);
        // Because the dialog is modal, setVisible(true) in the save handler blocks until the
        // dialog is closed, and only then does the return after it run.
        filepathErrorDialog.setModal(true);
        filepathErrorDialog.setName(""); // NOI18N
        filepathErrorDialog.setResizable(false);

        // Placeholder text; the save handler replaces it with filepathErrorLabelErrorText each
        // time it shows the dialog.
        filepathErrorLabel.setText("inputWarningLabel");

        filepathErrorButton.setText("確定");
        filepathErrorButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The dialog's only button just disposes the dialog, which ends the modal wait in
                // the save handler.
                filepathErrorButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout filepathErrorDialogLayout = new javax.swing.GroupLayout(filepathErrorDialog.getContentPane());
        filepathErrorDialog.getContentPane().setLayout(filepathErrorDialogLayout);
        filepathErrorDialogLayout.setHorizontalGroup(
            filepathErrorDialogLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(filepathErrorDialogLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(filepathErrorDialogLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(filepathErrorLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(filepathErrorButton))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        filepathErrorDialogLayout.setVerticalGroup(
            filepathErrorDialogLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(filepathErrorDialogLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(filepathErrorLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(filepathErrorButton)
                .addContainerGap())
        );

        // Putting the three radio buttons in one group makes them mutually exclusive, so a
        // setSelected(true) in onCreate clears the other two.
        proxyButtonGroup.add(proxyNONERadioButton);
        proxyButtonGroup.add(proxyHTTPRadioButton);
        proxyButtonGroup.add(proxySOCKSRadioButton);

        jTextField1.setText("jTextField1");

        // Closing the window with its title-bar button disposes it without writing anything, so
        // unsaved edits are dropped.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("QuanetroPass - その他設定");
        setName("QuanetroSettngsOthers");
        // With resizing off, the size set by pack at the end of this method is the final window
        // size.
        setResizable(false);

        browserPathLabel.setText("ブラウザのインストールパスを設定する"); // NOI18N

        browserPathTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browserPathTextFieldActionPerformed(evt);
            }
        });

        saveBrowserSettingsButton.setText("保存"); // NOI18N
        saveBrowserSettingsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveBrowserSettingsButtonActionPerformed(evt);
            }
        });

        referBrowserPathButton.setText("参照"); // NOI18N
        referBrowserPathButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                referBrowserPathButtonActionPerformed(evt);
            }
        });

        proxyUserTextField.setColumns(10);
        proxyUserTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                proxyUserTextFieldActionPerformed(evt);
            }
        });

        proxyHostLabel.setText("ホスト名"); // NOI18N

        proxyPortLabel.setText("ポート"); // NOI18N

        proxyPassTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                proxyPassTextFieldActionPerformed(evt);
            }
        });

        proxyUserLabel.setText("ユーザ名");

        proxyPassLabel.setText("パスワード");

        proxyPortTextField.setColumns(10);
        proxyPortTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                proxyPortTextFieldActionPerformed(evt);
            }
        });

        proxyHostTextField.setColumns(10);
        proxyHostTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                proxyHostTextFieldActionPerformed(evt);
            }
        });

        proxyNONERadioButton.setText("使用しない"); // NOI18N
        proxyNONERadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                proxyNONERadioButtonActionPerformed(evt);
            }
        });

        proxyHTTPRadioButton.setText("HTTP"); // NOI18N
        proxyHTTPRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                proxyHTTPRadioButtonActionPerformed(evt);
            }
        });

        proxySOCKSRadioButton.setText("SOCKS"); // NOI18N
        proxySOCKSRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                proxySOCKSRadioButtonActionPerformed(evt);
            }
        });

        proxyLabel.setText("プロキシを設定する"); // NOI18N

        ignoreNicLabel.setText("無視するNICを設定する(カンマ区切り)");

        ignoreNicTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ignoreNicTextFieldActionPerformed(evt);
            }
        });

        // Horizontally, the main content pane puts every row in one column between container gaps.
        // The host/user and port/password text fields stretch to fill the width, with a 1-pixel
        // gap after each label.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(browserPathTextField)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(proxyUserLabel)
                            .addComponent(proxyHostLabel))
                        .addGap(1, 1, 1)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(proxyHostTextField, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                            .addComponent(proxyUserTextField, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(proxyPassLabel, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(proxyPortLabel, javax.swing.GroupLayout.Alignment.TRAILING))
                        .addGap(1, 1, 1)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(proxyPassTextField, javax.swing.GroupLayout.Alignment.TRAILING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(proxyPortTextField, javax.swing.GroupLayout.Alignment.TRAILING, 0, 0, Short.MAX_VALUE)))
                    .addComponent(saveBrowserSettingsButton, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(referBrowserPathButton, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(proxyLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(proxyNONERadioButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(proxyHTTPRadioButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(proxySOCKSRadioButton))
                    .addComponent(ignoreNicTextField)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(browserPathLabel)
                            .addComponent(ignoreNicLabel))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );

        // Linking sizes gives the host and user labels one common width, so their text fields
        // start at the same x position; the next call does the same for the port and password
        // labels.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {proxyHostLabel, proxyUserLabel});

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {proxyPassLabel, proxyPortLabel});

        // Vertically, the rows run from top to bottom: browser label beside the refer button,
        // browser path field, ignored-NIC label and field, proxy label with the three radio
        // buttons, host and port row, user and password row, then the save button.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(browserPathLabel)
                    .addComponent(referBrowserPathButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(browserPathTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(ignoreNicLabel)
                .addGap(2, 2, 2)
                .addComponent(ignoreNicTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(proxySOCKSRadioButton)
                    .addComponent(proxyHTTPRadioButton)
                    .addComponent(proxyNONERadioButton)
                    .addComponent(proxyLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(proxyHostLabel)
                    .addComponent(proxyPortLabel)
                    .addComponent(proxyPortTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(proxyHostTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(proxyUserLabel)
                    .addComponent(proxyPassLabel)
                    .addComponent(proxyPassTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(proxyUserTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(saveBrowserSettingsButton)
                .addContainerGap())
        );

        // pack sizes the frame to the preferred sizes worked out by the layout above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * ブラウザパスの保存ボタンが押下されたときの処理
     * @param evt 保存ボタン押下イベント
     */
    private void saveBrowserSettingsButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveBrowserSettingsButtonActionPerformed
        //ブラウザのフルパス

        String browser = browserPathTextField.getText();
        //入力内容を確認
        if (!checkBrowserPath(browser)) {
            //エラーメッセージ取得
            filepathErrorLabel.setText(filepathErrorLabelErrorText);
            //エラーダイアログのフレームの中央位置設定
            QuanetroUtils.center(this, this.getFilepathErrorDialog());
            //エラーウインドウ表示
            this.getFilepathErrorDialog().setVisible(true);
            // Nothing has been written at this point, so a rejected browser path leaves every
            // stored key unchanged, proxy and NIC values included.
            return;
        }
        // The text is stored exactly as typed, quotes and any text after the closing quote
        // included; checkBrowserPath only reads a copy of it.
        QuanetroUtils.writeProperties("browser", browser, "quanetro.properties");
        
        // The stored ignored-NIC value is read before the new text overwrites it, so that after
        // dispose the handler can tell whether it changed.
        String ignoreNicOrg = QuanetroUtils.readProperties("ignorenic", "","quanetro.properties");
        String ignoreNic = ignoreNicTextField.getText();
        QuanetroUtils.writeProperties("ignorenic", ignoreNic, "quanetro.properties");
        
        //保存処理
        QuanetroUtils.writeProperties("proxytype", proxyType, "quanetro.properties");

        // Host, port, user and password are written as raw text with no format check; a port such
        // as "abc" or an empty host is stored as it stands.
        String proxyhost = proxyHostTextField.getText();
        QuanetroUtils.writeProperties("proxyhost", proxyhost, "quanetro.properties");

        String proxyport = proxyPortTextField.getText();
        QuanetroUtils.writeProperties("proxyport", proxyport, "quanetro.properties");

        String proxyuser = proxyUserTextField.getText();
        QuanetroUtils.writeProperties("proxyuser", proxyuser, "quanetro.properties");

        String proxypass = proxyPassTextField.getText();
        QuanetroUtils.writeProperties("proxypass", proxypass, "quanetro.properties");

        // All keys are written before this point, so the parent refresh below runs only after the
        // file holds the new values.
        this.dispose();
        
        // The parent window and its secret-settings frame are rebuilt only when the ignored-NIC
        // text differs from the stored value. The comparison is on the raw string, so "eth0,eth1"
        // and "eth0, eth1" count as a change. Without a parent there is nothing to refresh.
        if (!ignoreNicOrg.equals(ignoreNic) && null != this.parent){
            // The parent's onCreate runs first, then onCreate on the frame returned by
            // getSettingsSecretJFrame; both run after the window has been disposed.
            this.parent.onCreate();
            this.parent.getSettingsSecretJFrame().onCreate();
        }

    }//GEN-LAST:event_saveBrowserSettingsButtonActionPerformed

    /**
     * ブラウザパスの参照ボタンが押下されたときの処理
     * @param evt 参照ボタン押下イベント
     */
    private void referBrowserPathButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_referBrowserPathButtonActionPerformed
        //ブラウザチューザ
        JFileChooser browserPathChooser = this.getBrowserPathChooser();
        //カスタムダイアログとして表示する
        browserPathChooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
        //ブラウザチューザを表示
        int result
                = browserPathChooser.showDialog(this,
                        this.getBrowserPathChooserDialogBtn());
        //ブラウザチューザを表示されたのフラグを処理
        if (result == JFileChooser.APPROVE_OPTION) {
            //選択された内容フルパスを取得
            File file = browserPathChooser.getSelectedFile();
            //選択された内容のパスを表示
            this.getBrowserPathTextField().setText(file.getPath());
        }
    }//GEN-LAST:event_referBrowserPathButtonActionPerformed

    /**
     * Pressing Enter in the browser path field does nothing; the path is read only when the save
     * button is pressed.
     */
    private void browserPathTextFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_browserPathTextFieldActionPerformed
    }//GEN-LAST:event_browserPathTextFieldActionPerformed

    /**
     * パス設定の確定ボタンが押下された時の処理
     * 
     * @param evt 確定ボタン押下イベント
     */
    private void filepathErrorButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_filepathErrorButtonActionPerformed
        //エラーウインドウを非表示
        this.getFilepathErrorDialog().dispose();
    }//GEN-LAST:event_filepathErrorButtonActionPerformed

    /**
     * Enter in the password field does nothing; the value is read at save time.
     */
    private void proxyPassTextFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_proxyPassTextFieldActionPerformed
    }//GEN-LAST:event_proxyPassTextFieldActionPerformed

    /**
     * Enter in the user field does nothing; the value is read at save time.
     */
    private void proxyUserTextFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_proxyUserTextFieldActionPerformed
    }//GEN-LAST:event_proxyUserTextFieldActionPerformed

    /**
     * Enter in the port field does nothing; the port is read as text at save time.
     */
    private void proxyPortTextFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_proxyPortTextFieldActionPerformed
    }//GEN-LAST:event_proxyPortTextFieldActionPerformed

    /**
     * Enter in the host field does nothing; the host is read at save time.
     */
    private void proxyHostTextFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_proxyHostTextFieldActionPerformed
    }//GEN-LAST:event_proxyHostTextFieldActionPerformed

    /**
     * Each proxy radio button records its type string in proxyType. That field is what the save
     * handler persists.
     */
    private void proxyHTTPRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_proxyHTTPRadioButtonActionPerformed
        // onCreate matches these exact, case-sensitive strings when it reloads the file, so a
        // change to one here needs the same change in onCreate.
        proxyType = "HTTP";
    }//GEN-LAST:event_proxyHTTPRadioButtonActionPerformed

    private void proxySOCKSRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_proxySOCKSRadioButtonActionPerformed
        proxyType = "SOCKS";
    }//GEN-LAST:event_proxySOCKSRadioButtonActionPerformed

    private void proxyNONERadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_proxyNONERadioButtonActionPerformed
        proxyType = "NONE";
    }//GEN-LAST:event_proxyNONERadioButtonActionPerformed

    /**
     * Enter in the ignored-NIC field does nothing; the save handler reads the text and compares it
     * with the stored value.
     */
    private void ignoreNicTextFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ignoreNicTextFieldActionPerformed
    }//GEN-LAST:event_ignoreNicTextFieldActionPerformed


    /**
     * ブラウザのチェック
     * @param browser ブラウザのフルパス
     * @return true or false boolean型でチェックの結果を返す
     */
    private boolean checkBrowserPath(String browser) {
        //ブラウザパスが空でない場合
        if(!"".equals(browser)){
            // An empty path skips every check and passes. Text with no quote is used whole as the
            // path. Text with quotes must start with a quote and contain another quote at index 2
            // or later; the path is whatever lies between the first two quotes.
            String fullpath = "";
            // A path without quotes is checked as typed, spaces and all, so a path followed by
            // arguments but no quotes fails the file check.
            if(!browser.contains("\"")){
                fullpath = browser;
            } else {
                //先頭の引用符で囲まれた部分をパスとして取り出す
                if(browser.indexOf("\"") == 0 
                        &&  browser.lastIndexOf("\"") > 1){
                    
                    // Worked example: the input "/opt/b/run" -x, quotes included, becomes
                    // /opt/b/run" -x here, and the next line cuts it at the quote found at index
                    // 10, leaving /opt/b/run.
                    fullpath = browser.substring(1);
                    // The remainder always holds a quote at this point, since lastIndexOf found
                    // one at index 2 or later, so indexOf cannot return -1 here.
                    fullpath = fullpath.substring(0, fullpath.indexOf("\""));
                } else {
                    // Reached when a quote appears but not first, as in a/b"c, or when the only
                    // quotes sit at index 0 or 1, as in "x or "".
                    return false;
                }
            }
            //ブラウザパスを検査
            File file = new File(fullpath);

            //OS名が"Mac"で始まる場合はMacの環境です
            String os = System.getProperty("os.name");
            // os.name is read on every check; a name that begins with "Mac" picks the
            // existence-only rule.
            if (os.startsWith("Mac")) {
                //Macの環境の場合、Appはディレクトリなので存在のみ確認する
                if (!file.exists()) {
                    return false;
                }
            } else {
                // On other systems a directory fails, so a folder picked through the chooser,
                // which allows directories, is rejected when the user saves.
                if (!file.exists() || !file.isFile()) {
                    return false;
                }
            }            
        }
        // Also reached for an empty path, so clearing the field stores an empty browser value
        // without showing the error dialog.
        return true;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                // The frame is built on the event dispatch thread with no parent, so a save from
                // this window never refreshes another window.
                new QuanetroSettingsOthers().setVisible(true);
            }
        });
    }    
    
    /**
     * 画面がオープンする時の処理
     */
    public void onCreate() {

        // Every field is overwritten from its stored key, so calling onCreate again on an open
        // window throws away unsaved edits and shows the file's values.
        String browser = QuanetroUtils.readProperties("browser", "","quanetro.properties");
        this.getBrowserPathTextField().setText(browser);
        
        String ignoreNic = QuanetroUtils.readProperties("ignorenic", "","quanetro.properties");
        this.getIgnoreNicTextField().setText(ignoreNic);

        //プロキシタイプ
        proxyType = QuanetroUtils.readProperties("proxytype", "","quanetro.properties");
        // The comparison is case-sensitive: a stored "http" falls through to the else branch,
        // shows NONE and is saved back as NONE.
        if ("NONE".equals(proxyType)) {
            this.getProxyNONERadioButton().setSelected(true);
        } else if ("HTTP".equals(proxyType)) {
            this.getProxyHTTPRadioButton().setSelected(true);
        } else if ("SOCKS".equals(proxyType)) {
            this.getProxySOCKSRadioButton().setSelected(true);
        } else {
            // An empty or unrecognised stored value falls back to NONE, on the screen and in what
            // a save writes (setSelected does not fire the button's action listener).
            proxyType = "NONE";
            this.getProxyNONERadioButton().setSelected(true);
        }

        String proxyhost = QuanetroUtils.readProperties("proxyhost", "","quanetro.properties");
        // The proxy fields are filled directly, not through getters, and no parsing is done, so
        // the port appears exactly as it was stored.
        proxyHostTextField.setText(proxyhost);

        String proxyport = QuanetroUtils.readProperties("proxyport", "","quanetro.properties");
        proxyPortTextField.setText(proxyport);

        String proxyuser = QuanetroUtils.readProperties("proxyuser", "","quanetro.properties");
        proxyUserTextField.setText(proxyuser);

        String proxypass = QuanetroUtils.readProperties("proxypass", "","quanetro.properties");
        proxyPassTextField.setText(proxypass);
    }

    /**
     * プロキシのタイプ
     */
    private String proxyType = "";
// Variables declaration - do not modify//GEN-BEGIN:variables
    /**
     * ブラウザファイルを選択ダイアログのBtn
     */
    private String browserPathChooserDialogBtn;
    /**
     * エラーを特定し,エラーメッセージ
     */
    private String filepathErrorLabelErrorText;
    
    /**
     * Null when the frame is built with the no-argument constructor; the save handler checks for
     * that before any refresh.
     */
    private QuanetroPass parent;

    private javax.swing.JFileChooser browserPathChooser;
    private javax.swing.JLabel browserPathLabel;
    /**
     * Holds the browser path as typed, possibly in quotes with trailing text; checkBrowserPath
     * checks it only when the user saves.
     */
    private javax.swing.JTextField browserPathTextField;
    private javax.swing.JButton filepathErrorButton;
    private javax.swing.JDialog filepathErrorDialog;
    private javax.swing.JLabel filepathErrorLabel;
    private javax.swing.JLabel ignoreNicLabel;
    /**
     * The comma-separated NIC list is stored as one string, with no splitting or trimming in this
     * class.
     */
    private javax.swing.JTextField ignoreNicTextField;
    private javax.swing.JTextField jTextField1;
    /**
     * Holds the three proxy radio buttons so that only one of them can be selected at a time.
     */
    private javax.swing.ButtonGroup proxyButtonGroup;
    private javax.swing.JRadioButton proxyHTTPRadioButton;
    private javax.swing.JLabel proxyHostLabel;
    private javax.swing.JTextField proxyHostTextField;
    private javax.swing.JLabel proxyLabel;
    private javax.swing.JRadioButton proxyNONERadioButton;
    private javax.swing.JLabel proxyPassLabel;
    private javax.swing.JTextField proxyPassTextField;
    private javax.swing.JLabel proxyPortLabel;
    private javax.swing.JTextField proxyPortTextField;
    private javax.swing.JRadioButton proxySOCKSRadioButton;
    private javax.swing.JLabel proxyUserLabel;
    private javax.swing.JTextField proxyUserTextField;
    private javax.swing.JButton referBrowserPathButton;
    private javax.swing.JButton saveBrowserSettingsButton;

    /**
     * @return the browserPathLabel
     */
    public javax.swing.JLabel getBrowserPathLabel() {
        return browserPathLabel;
    }

    /**
     * @param browserPathLabel the browserPathLabel to set
     */
    public void setBrowserPathLabel(javax.swing.JLabel browserPathLabel) {
        this.browserPathLabel = browserPathLabel;
    }

    /**
     * @return the browserPathChooserDialogBtn
     */
    public String getBrowserPathChooserDialogBtn() {
        // The refer handler passes this value to showDialog as the text of the chooser's approve
        // button.
        return browserPathChooserDialogBtn;
    }

    /**
     * @param browserPathChooserDialogBtn the browserPathChooserDialogBtn to set
     */
    public void setBrowserPathChooserDialogBtn(String browserPathChooserDialogBtn) {
        // The value in place when the refer button is pressed becomes the approve-button text for
        // that chooser dialog.
        this.browserPathChooserDialogBtn = browserPathChooserDialogBtn;
    }

    /**
     * @return the referBrowserPathButton
     */
    public javax.swing.JButton getReferBrowserPathButton() {
        return referBrowserPathButton;
    }

    /**
     * @param referBrowserPathButton the referBrowserPathButton to set
     */
    public void setReferBrowserPathButton(javax.swing.JButton referBrowserPathButton) {
        this.referBrowserPathButton = referBrowserPathButton;
    }

    /**
     * @return the filepathErrorDialog
     */
    public javax.swing.JDialog getFilepathErrorDialog() {
        // The save handler gets the dialog through this getter both to center it and to show it.
        return filepathErrorDialog;
    }

    /**
     * @param filepathErrorDialog the filepathErrorDialog to set
     */
    public void setFilepathErrorDialog(javax.swing.JDialog filepathErrorDialog) {
        // Only the reference changes; the button inside the original dialog still disposes the
        // dialog it was created with.
        this.filepathErrorDialog = filepathErrorDialog;
    }

    /**
     * @return the filepathErrorButton
     */
    public javax.swing.JButton getFilepathErrorButton() {
        return filepathErrorButton;
    }

    /**
     * @param filepathErrorButton the filepathErrorButton to set
     */
    public void setFilepathErrorButton(javax.swing.JButton filepathErrorButton) {
        this.filepathErrorButton = filepathErrorButton;
    }

    /**
     * @return the proxyLabel
     */
    public javax.swing.JLabel getProxyLabel() {
        return proxyLabel;
    }

    /**
     * @param proxyLabel the proxyLabel to set
     */
    public void setProxyLabel(javax.swing.JLabel proxyLabel) {
        this.proxyLabel = proxyLabel;
    }

    /**
     * @return the proxyNONERadioButton
     */
    public javax.swing.JRadioButton getProxyNONERadioButton() {
        // onCreate selects this button for a stored NONE and for any value it does not recognise.
        return proxyNONERadioButton;
    }

    /**
     * @param proxyNONERadioButton the proxyNONERadioButton to set
     */
    public void setProxyNONERadioButton(javax.swing.JRadioButton proxyNONERadioButton) {
        this.proxyNONERadioButton = proxyNONERadioButton;
    }

    /**
     * @return the proxyHTTPRadioButton
     */
    public javax.swing.JRadioButton getProxyHTTPRadioButton() {
        return proxyHTTPRadioButton;
    }

    /**
     * @param proxyHTTPRadioButton the proxyHTTPRadioButton to set
     */
    public void setProxyHTTPRadioButton(javax.swing.JRadioButton proxyHTTPRadioButton) {
        this.proxyHTTPRadioButton = proxyHTTPRadioButton;
    }

    /**
     * @return the proxySOCKSRadioButton
     */
    public javax.swing.JRadioButton getProxySOCKSRadioButton() {
        // onCreate selects this button only when the stored type is exactly "SOCKS".
        return proxySOCKSRadioButton;
    }

    /**
     * @param proxySOCKSRadioButton the proxySOCKSRadioButton to set
     */
    public void setProxySOCKSRadioButton(javax.swing.JRadioButton proxySOCKSRadioButton) {
        this.proxySOCKSRadioButton = proxySOCKSRadioButton;
    }

    /**
     * @return the proxyHostLabel
     */
    public javax.swing.JLabel getProxyHostLabel() {
        return proxyHostLabel;
    }

    /**
     * @param proxyHostLabel the proxyHostLabel to set
     */
    public void setProxyHostLabel(javax.swing.JLabel proxyHostLabel) {
        this.proxyHostLabel = proxyHostLabel;
    }

    /**
     * @return the proxyPortLabel
     */
    public javax.swing.JLabel getProxyPortLabel() {
        return proxyPortLabel;
    }

    /**
     * @param proxyPortLabel the proxyPortLabel to set
     */
    public void setProxyPortLabel(javax.swing.JLabel proxyPortLabel) {
        this.proxyPortLabel = proxyPortLabel;
    }

    /**
     * @return the proxyUserLabel
     */
    public javax.swing.JLabel getProxyUserLabel() {
        return proxyUserLabel;
    }

    /**
     * @param proxyUserLabel the proxyUserLabel to set
     */
    public void setProxyUserLabel(javax.swing.JLabel proxyUserLabel) {
        this.proxyUserLabel = proxyUserLabel;
    }

    /**
     * @return the proxyPassLabel
     */
    public javax.swing.JLabel getProxyPassLabel() {
        return proxyPassLabel;
    }

    /**
     * @param proxyPassLabel the proxyPassLabel to set
     */
    public void setProxyPassLabel(javax.swing.JLabel proxyPassLabel) {
        this.proxyPassLabel = proxyPassLabel;
    }

    /**
     * @return the saveBrowserSettingsButton
     */
    public javax.swing.JButton getSaveBrowserSettingsButton() {
        return saveBrowserSettingsButton;
    }

    /**
     * @param saveBrowserSettingsButton the saveBrowserSettingsButton to set
     */
    public void setSaveBrowserSettingsButton(javax.swing.JButton saveBrowserSettingsButton) {
        this.saveBrowserSettingsButton = saveBrowserSettingsButton;
    }

    /**
     * @return the filepathErrorLabelErrorText
     */
    public String getFilepathErrorLabelErrorText() {
        // The save handler copies this text into the error label each time a path is rejected, so
        // a change here takes effect at the next failed save.
        return filepathErrorLabelErrorText;
    }

    /**
     * @param filepathErrorLabelErrorText the filepathErrorLabelErrorText to set
     */
    public void setFilepathErrorLabelErrorText(String filepathErrorLabelErrorText) {
        // The value in place at the moment a save fails is the one shown in the dialog.
        this.filepathErrorLabelErrorText = filepathErrorLabelErrorText;
    }

    /**
     * @return the browserPathTextField
     */
    public javax.swing.JTextField getBrowserPathTextField() {
        // onCreate writes the stored path through this getter, while the save handler reads
        // browserPathTextField directly.
        return browserPathTextField;
    }

    /**
     * @param browserPathTextField the browserPathTextField to set
     */
    public void setBrowserPathTextField(javax.swing.JTextField browserPathTextField) {
        // Only the reference changes; the field added to the layout in initComponents stays in the
        // window, and both onCreate and the save handler then use the new reference.
        this.browserPathTextField = browserPathTextField;
    }

    /**
     * @return the browserPathChooser
     */
    public javax.swing.JFileChooser getBrowserPathChooser() {
        // The refer handler sets this chooser to a custom dialog type each time before showing it,
        // so a type set from outside does not last.
        return browserPathChooser;
    }

    /**
     * @param browserPathChooser the browserPathChooser to set
     */
    public void setBrowserPathChooser(javax.swing.JFileChooser browserPathChooser) {
        // The replacement chooser keeps none of the directory and selection-mode settings made in
        // initComponents unless the caller sets them.
        this.browserPathChooser = browserPathChooser;
    }


	public javax.swing.JLabel getIgnoreNicLabel() {
		return ignoreNicLabel;
	}


	public void setIgnoreNicLabel(javax.swing.JLabel ignoreNicLabel) {
		this.ignoreNicLabel = ignoreNicLabel;
	}


	/**
	 * onCreate writes the stored ignored-NIC text through this getter, while the save handler
	 * reads ignoreNicTextField directly.
	 */
	public javax.swing.JTextField getIgnoreNicTextField() {
		return ignoreNicTextField;
	}


	/**
	 * Only the reference changes; the field shown in the window is still the one that
	 * initComponents laid out.
	 */
	public void setIgnoreNicTextField(javax.swing.JTextField ignoreNicTextField) {
		this.ignoreNicTextField = ignoreNicTextField;
	}
    

    // End of variables declaration//GEN-END:variables
}
