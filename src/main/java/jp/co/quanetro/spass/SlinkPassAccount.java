/*
 * Builds and runs a fixed-size Swing window that registers this computer with a server account and
 * stores the result in the parent's SQLite preferences. The constructor creates the widgets, then
 * onCreate loads the stored user id, server, device name and proxy settings, and locks the form if
 * a non-empty "esc" value is already stored. Save validates the input, stores "uid" and "server",
 * and builds request parameters that include a new secret and the device hash. It then runs a
 * SlinkSwingWorker behind a modal cancel dialog, and the worker's done() passes the response to
 * onRegisterSecretResult. mDecoded, mDeviceHash, mDeviceType and mDeviceData are set in
 * prepareUriParams and read later in onRegisterSecretResult, so that order must hold.
 */
package jp.co.quanetro.spass;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

import jp.co.quanetro.lib.AESCrypto;
import jp.co.quanetro.lib.SQLiteAdapter;
import jp.co.quanetro.lib.QuanetroCommon;
import jp.co.quanetro.lib.QuanetroUtils;

/**
 * Contains all the components and logic of the configure dialog
 */
public class SlinkPassAccount extends JFrame {
    
    /**
     * Parent application
     */
    private SlinkPass mParent;
    
    /**
     * SQLite adapter
     */
    private SQLiteAdapter mSQLiteAdapter;
    
    /**
     * Encode secret data
     */
    private String mEncoded;
    
    /**
     * Decode secret data
     */
    private String mDecoded;
    
    /**
     * Hash of device Id
     */
    private String mDeviceHash;
    
    /**
     * Type of device
     */
    private String mDeviceType;
    
    /**
     * Device data
     */
    private String mDeviceData;
    
    /**
     * Proxy settings
     */
    private String[] mProxy;
    
    /**
     * Device type
     */
    private static final String DEVICE_TYPE = "computer";

    /**
     * Creates new form SlinkPassAccount
     * @param parent Parent application
     */
    public SlinkPassAccount(final SlinkPass parent) {
        // onCreate reads mParent and fills the widgets that initComponents creates, so these three
        // steps must run in this order.
        mParent = parent;
        initComponents();
        onCreate();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // Every widget is created before the listeners and the GroupLayout below refer to it.
        mLabelDevice = new JLabel();
        mLabelUserid = new JLabel();
        mLabelPassword = new JLabel();
        mLabelServer = new JLabel();
        mLabelScheme = new JLabel();
        mTextDevice = new JTextField();
        mTextUserid = new JTextField();
        mTextPassword = new JPasswordField();
        mTextServer = new JTextField();
        mButtonSave = new JButton();
        mButtonReset = new JButton();

        // DISPOSE_ON_CLOSE closes only this window, not the whole application.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        final ResourceBundle bundle = java.util.ResourceBundle.getBundle("jp/co/quanetro/res/Bundle");
        setTitle(bundle.getString("SlinkPassAccount.title"));
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/jp/co/quanetro/res/SlinkPass48.png")));
        // The maximum and minimum sizes are the same, 360 by 145, and together with
        // setResizable(false) they keep the window from being resized by the user.
        setMaximumSize(new java.awt.Dimension(360, 145));
        setMinimumSize(new java.awt.Dimension(360, 145));
        setName("");
        setResizable(false);

        mLabelDevice.setText(bundle.getString("SlinkPassAccount.mLabelDevice.text"));
        // The four field labels share a fixed 70 by 13 size so the label column lines up.
        mLabelDevice.setMaximumSize(new java.awt.Dimension(70, 13));
        mLabelDevice.setMinimumSize(new java.awt.Dimension(70, 13));
        mLabelDevice.setPreferredSize(new java.awt.Dimension(70, 13));

        mLabelUserid.setText(bundle.getString("SlinkPassAccount.mLabelUserid.text"));
        mLabelUserid.setMaximumSize(new java.awt.Dimension(70, 13));
        mLabelUserid.setMinimumSize(new java.awt.Dimension(70, 13));
        mLabelUserid.setPreferredSize(new java.awt.Dimension(70, 13));

        mLabelPassword.setText(bundle.getString("SlinkPassAccount.mLabelPassword.text"));
        mLabelPassword.setMaximumSize(new java.awt.Dimension(70, 13));
        mLabelPassword.setMinimumSize(new java.awt.Dimension(70, 13));
        mLabelPassword.setPreferredSize(new java.awt.Dimension(70, 13));

        mLabelServer.setText(bundle.getString("SlinkPassAccount.mLabelServer.text"));
        mLabelServer.setMaximumSize(new java.awt.Dimension(70, 13));
        mLabelServer.setMinimumSize(new java.awt.Dimension(70, 13));
        mLabelServer.setPreferredSize(new java.awt.Dimension(70, 13));

        mLabelScheme.setText(bundle.getString("SlinkPassAccount.mLabelScheme.text"));

        mButtonSave.setText(bundle.getString("SlinkPassAccount.mButtonSave.text"));
        // The listener only forwards to mButtonSaveActionPerformed, so the handler runs on the
        // event dispatch thread.
        mButtonSave.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                mButtonSaveActionPerformed(evt);
            }
        });

        mButtonReset.setText(bundle.getString("SlinkPassAccount.mButtonReset.text"));
        mButtonReset.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                mButtonResetActionPerformed(evt);
            }
        });

        // Horizontally, Reset sits left and Save right, both 90 wide, with a stretchable gap
        // between them; below them are a label column and a field column. The server row puts the
        // scheme label and server field side by side, and the field starts at width 163 and may
        // grow to Short.MAX_VALUE.
        final GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(mButtonReset, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(mButtonSave, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(mLabelUserid, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(mLabelServer, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(mLabelPassword, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(mLabelDevice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(mTextUserid, GroupLayout.Alignment.TRAILING)
                            .addComponent(mTextPassword)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(mLabelScheme)
                                .addGap(0, 0, 0)
                                .addComponent(mTextServer, javax.swing.GroupLayout.DEFAULT_SIZE, 163, Short.MAX_VALUE))
                            .addComponent(mTextDevice))))
                .addContainerGap())
        );
        // Vertically, four rows each center a label on its field, then an unrelated-size gap comes
        // before the two buttons, which share a baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(mLabelDevice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(mTextDevice, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(mLabelUserid, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(mTextUserid, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(mLabelPassword, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(mTextPassword, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(mLabelServer, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(mLabelScheme)
                    .addComponent(mTextServer, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(mButtonSave)
                    .addComponent(mButtonReset))
                .addContainerGap())
        );

        getAccessibleContext().setAccessibleName(bundle.getString("SlinkPassAccount.title"));

        // pack sizes the window to the layout's preferred size after all components are added.
        pack();
    }

    /**
     * Handwrite handler for event click
     * @param evt Event
     */
    private void mButtonSaveActionPerformed(final java.awt.event.ActionEvent evt) {
        // A non-empty mEncoded means a secret is already stored and onCreate has locked the
        // fields, so Save just closes the window, with no validation or request.
        if (null != mEncoded && !"".equals(mEncoded)) {
            this.dispose();
            return;
        }
        // Both values are read first, but they are stored only when checkInput returns null.
        final String userid = mTextUserid.getText();
        final String server = mTextServer.getText();
        final String resultInput = checkInput();
        if (null != resultInput) {
            JOptionPane.showOptionDialog(this,
                    new JLabel(resultInput),
                    mParent.getResourceBundle().getString("SlinkPass.dialog.title.warning"),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    UIManager.getIcon("OptionPane.errorIcon"),
                    mParent.getButtonsMessageDialog(),
                    mParent.getButtonsMessageDialog()[0]);
            return;
        }

        /* Save configure */
        if (mSQLiteAdapter.selectPreference("uid").isEmpty()) {
            mSQLiteAdapter.insertPreference("uid", userid);
        } else {
            mSQLiteAdapter.updatePreference("uid", userid);
        }

        if (mSQLiteAdapter.selectPreference("server").isEmpty()) {
            mSQLiteAdapter.insertPreference("server", server);
        } else {
            mSQLiteAdapter.updatePreference("server", server);
        }

        // The user id and server stay saved even if the registration that follows fails.
        registerAccountAsync();
    }

    /**
     * Handwrite handler for event click
     * @param evt Event
     */
    private void mButtonResetActionPerformed(final java.awt.event.ActionEvent evt) {

        // The second confirm button is the default. Only a result of 0, the first button, clears
        // data; closing the dialog returns -1 and leaves everything as is.
        final int i = JOptionPane.showOptionDialog(this,
                new JLabel(mParent.getResourceBundle().getString("SlinkPassAccount.dialog.confirm")),
                mParent.getResourceBundle().getString("SlinkPass.dialog.title.confirm"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                UIManager.getIcon("OptionPane.questionIcon"),
                mParent.getButtonsConfirmDialog(),
                mParent.getButtonsConfirmDialog()[1]);
        if (i == 0) {
            /* Save configure */
            mSQLiteAdapter.updatePreference("pn", "");
            // The keys are blanked, not deleted, and onCreate treats an empty "esc" like a missing
            // one, so the next window opens editable. "uid" and "server" are kept.
            mSQLiteAdapter.updatePreference("esc", "");
            mSQLiteAdapter.updatePreference("type", "");
            mSQLiteAdapter.updatePreference("data", "");
            this.dispose();
        }

    }

    /**
     * Prepare parameter
     * @return paremeter
     */
    private String prepareUriParams() {

        // An empty result is the failure signal: registerAccountAsync sends nothing when it gets
        // one.
        String params = "";
        // getPassword returns a char array, which is copied into a String so it can be
        // URL-encoded.
        final String passwd = new String(mTextPassword.getPassword());
        final String pinnum = mParent.getConfigure().get("pn");
        final String version = mParent.getConfigure().get("vn");
        String osname = System.getProperty("os.name");
        QuanetroUtils.readProperties("ignorenic", "", "quanetro.properties");
        // Index 0 holds the device hash, 1 the type and 2 the data. They are kept in fields
        // because onRegisterSecretResult needs them after the background request ends.
        String[] deviceInfo = QuanetroUtils.getDeviceID(null, null);
        mDeviceHash = deviceInfo[0];
        mDeviceType = deviceInfo[1];
        mDeviceData = deviceInfo[2];

        // With no device hash, no request is made. "98" holds no <code> tag, so
        // onRegisterSecretResult uses it whole as the error code and looks it up in the error
        // table.
        if ("".equals(mDeviceHash)) {
            mDeviceType = "";
            mDecoded = "";
            onRegisterSecretResult("98");
            return params;
        }

        /* Prepare for register GUID */
        // Create a secret seed with 16 bytes
        mDecoded = QuanetroCommon.generateSecret(16, 2);
        try {
            // The string starts with "&" because it is appended after "?userid=…" in
            // registerAccountAsync. The secret, device hash, password and OS name are URL-encoded,
            // while pin and version are inserted as they are.
            params = "&device=" + DEVICE_TYPE + "&secret=" + URLEncoder.encode(
                    mDecoded, "UTF-8") + "&deviceid=" + URLEncoder.encode(mDeviceHash,
                            "UTF-8") + "&password=" + URLEncoder.encode(passwd,
                                    "UTF-8") + "&pin=" + pinnum + "&version=" + version + "&os=" + URLEncoder.encode(osname, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // The exception is thrown before params is assigned, so params stays empty and
            // registerAccountAsync stops, while onRegisterSecretResult("") shows the generic
            // error.
            Logger.getLogger("slinkpass.logger").log(Level.SEVERE,
                    "UnsupportedEncodingException", ex);
            onRegisterSecretResult("");
        }
        return params;
    }

    /**
     * Register account
     */
    private void registerAccountAsync() {
        /* Prepare for register GUID */
        final String userid = mTextUserid.getText();
        final String server = "https://" + mTextServer.getText().trim()
                + "/api/spass.php" + "?userid=" + userid;

        final String params = prepareUriParams();
        // An empty string means prepareUriParams has already shown an error dialog.
        if ("".equals(params)) {
            return;
        }
        // The pane shows a loading animation with the cancel buttons; its chosen value is read
        // once the dialog closes.
        final JOptionPane optionPane = new JOptionPane(mParent.getResourceBundle().getString("SlinkPassAccount.dialog.cancel"),
                JOptionPane.WARNING_MESSAGE,
                JOptionPane.YES_NO_CANCEL_OPTION,
                new ImageIcon(getClass().getResource("/jp/co/quanetro/res/loading.gif")),
                mParent.getButtonsCancelDialog());

        final JDialog dialog = optionPane.createDialog(
                this,
                mParent.getResourceBundle().getString("SlinkPass.dialog.title.result")
        );
        // done() runs on the event dispatch thread after the work ends or is cancelled. It
        // disposes the dialog first so the blocked setVisible call below returns, then hands the
        // response over. A cancelled worker makes get throw CancellationException, which is only
        // logged, with no dialog.
        final SlinkSwingWorker slinkSwingWorker = new SlinkSwingWorker(server, params, mProxy) {
            @Override
            public void done() {
                try {
                    dialog.dispose();
                    onRegisterSecretResult(get(TIMEOUT, TimeUnit.SECONDS));
                } catch (CancellationException ex) {
                    Logger.getLogger("slinkpass.logger").log(Level.INFO,
                            "Register account canceled");
                } catch (InterruptedException ex) {
                    Logger.getLogger("slinkpass.logger").log(Level.SEVERE,
                            "Register account failed", ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger("slinkpass.logger").log(Level.SEVERE,
                            "Register account failed", ex);
                } catch (TimeoutException ex) {
                    Logger.getLogger("slinkpass.logger").log(Level.SEVERE,
                            "Register account failed", ex);
                }
            }
        };

        // The worker must start before setVisible, because setVisible on this modal dialog blocks
        // until done() disposes it or the user presses a button.
        slinkSwingWorker.execute();
        dialog.setVisible(true);
        // Only the first cancel button interrupts the worker. When done() closed the dialog, the
        // value is not that button and nothing happens.
        if (null != optionPane.getValue() && mParent.getButtonsCancelDialog()[0].equals(optionPane.getValue())) {
            slinkSwingWorker.cancel(true);
        }
    }

    /**
     * Result when trying to register account
     * @param response Response data
     */
    private void onRegisterSecretResult(final String response) {
        String code;
        String message;
        if (!"".equals(response)) {
            // The code is the text between the tags; 6 is the length of "<code>". For
            // "<r><code>0</code></r>", sIndex is 3 and eIndex is 10, giving "0". A missing tag or
            // a closing tag placed before the opening one gives "".
            final int sIndex = response.indexOf("<code>");
            final int eIndex = response.indexOf("</code>");
            code = 0 <= sIndex && sIndex < eIndex ? response.substring(sIndex + 6, eIndex) : "";
            if ("0".equals(code)) {
                message = mParent.getResourceBundle().getString("SlinkPassAccount.dialog.success");
                try {
                    // The stored value comes from AESCrypto applied to the device hash and the
                    // plain secret. The "esc", "type" and "data" writes below choose insert or
                    // update from the parent's loaded configuration map, not by querying the
                    // database.
                    mEncoded = AESCrypto.encrypt(mDeviceHash, mDecoded);
                    // Insert configure to DB
                    if (null == mParent.getConfigure().get("esc")) {
                        mSQLiteAdapter.insertPreference("esc", mEncoded);
                    } else {
                        mSQLiteAdapter.updatePreference("esc", mEncoded);
                    }

                    // Save device type
                    if (null == mParent.getConfigure().get("type")) {
                        mSQLiteAdapter.insertPreference("type", mDeviceType);
                    } else {
                        mSQLiteAdapter.updatePreference("type", mDeviceType);
                    }

                    // Save device data
                    if (null == mParent.getConfigure().get("data")) {
                        mSQLiteAdapter.insertPreference("data", mDeviceData);
                    } else {
                        mSQLiteAdapter.updatePreference("data", mDeviceData);
                    }
                    Logger.getLogger("slinkpass.logger").log(Level.INFO, "Register account succeeded");
                    JOptionPane.showOptionDialog(this,
                            new JLabel(message),
                            mParent.getResourceBundle().getString("SlinkPass.dialog.title.result"),
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.INFORMATION_MESSAGE,
                            UIManager.getIcon("OptionPane.informationIcon"),
                            mParent.getButtonsMessageDialog(),
                            mParent.getButtonsMessageDialog()[0]);
                    // Success closes the window and returns, skipping the error dialog and the
                    // clearing of mEncoded.
                    this.dispose();
                    return;
                } catch (Exception ex) {
                    // A failure in encryption or in a database write ends up in the common error
                    // dialog below, with this literal message.
                    Logger.getLogger("slinkpass.logger").log(Level.SEVERE,
                            "Encode account settings failed", ex);
                    message = "Encode account settings failed";
                }
            } else {
                // A response ending in "Exception" is mapped to code "97". The code the server sent
                // is looked up in the error table; a response without one, such as postData's
                // "99", is used whole as the code.
                if (response.endsWith("Exception")) {
                    code = "97";
                } else if ("".equals(code)) {
                    code = response;
                }
    
                // Only codes listed in QuanetroUtils.ERROR_CODES have their own message key. Every
                // other code falls back to the generic key ending in ".".
                if (Arrays.asList(QuanetroUtils.ERROR_CODES).contains(code)) {
                    message = mParent.getResourceBundle().getString("SlinkPassAccount.dialog.error." + code);
                } else {
                    message = mParent.getResourceBundle().getString("SlinkPassAccount.dialog.error.");
                }
            }
        } else {
            // An empty response, sent by prepareUriParams when URL encoding fails, shows the
            // generic error.
            message = mParent.getResourceBundle().getString("SlinkPassAccount.dialog.error.");
        }

        // Every failure path, including an unknown code, an encryption failure and an empty
        // response, reaches this warning and error dialog.
        Logger.getLogger("slinkpass.logger").log(Level.WARNING,
                "Register account failed: {0}", message);
        JOptionPane.showOptionDialog(this,
                new JLabel(message),
                mParent.getResourceBundle().getString("SlinkPass.dialog.title.result"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE,
                UIManager.getIcon("OptionPane.errorIcon"),
                mParent.getButtonsMessageDialog(),
                mParent.getButtonsMessageDialog()[0]);
        // Clearing mEncoded means the next Save click validates and registers again instead of
        // just closing, even if encryption already set it.
        mEncoded = null;
    }

    /**
     * Check input of form
     * @return Error message
     */
    private String checkInput() {
        // Checks run in order and the first failure's message is returned: server empty, server
        // invalid (checkUrl returns non-zero), then the user-id checks or the missing-password
        // message. A null result means all checks passed.
        if ("".equals(mTextServer.getText())) {
            return mParent.getResourceBundle().getString("SlinkPassAccount.dialog.error.noserver");
        }
        if (0 != QuanetroCommon.checkUrl("https://" + mTextServer.getText())) {
            return mParent.getResourceBundle().getString("SlinkPassAccount.dialog.error.server");
        }
        // && binds tighter than ||, so the user-id checks run when a secret is stored or the
        // password is not empty; otherwise the missing-password message is returned.
        if (null != mEncoded && !"".equals(mEncoded) || 0 != mTextPassword.getPassword().length) {
            if ("".equals(mTextUserid.getText())) {
                return mParent.getResourceBundle().getString("SlinkPassAccount.dialog.error.nouserid");
            }
            if (0 != QuanetroCommon.checkUserid(mTextUserid.getText())) {
                return mParent.getResourceBundle().getString("SlinkPassAccount.dialog.error.userid");
            }
        } else {
            return mParent.getResourceBundle().getString("SlinkPassAccount.dialog.error.nopassword");
        }
        return null;
    }

    /**
     * Handle when app created.
     */
    private void onCreate() {
        // The adapter belongs to the parent and is shared with it; the button handlers use it for
        // every preference write.
        mSQLiteAdapter = mParent.getSQLiteAdapter();

        // The device name only displays the parent's "_device" value; it is never read back or
        // saved.
        mTextDevice.setEditable(false);
        mTextDevice.setText(mParent.getConfigure().get("_device"));
        mTextUserid.setText(mParent.getConfigure().get("uid"));
        mTextServer.setText(mParent.getConfigure().get("server"));

        mEncoded = mParent.getConfigure().get("esc");
        // A non-empty stored secret means the account is registered: the inputs are locked, Reset
        // is enabled and Save gets its alternate label, which matches Save acting as a close
        // button. Otherwise the inputs are editable and Reset is disabled.
        if (null != mEncoded && !"".equals(mEncoded)) {
            mButtonReset.setEnabled(true);
            mTextUserid.setEditable(false);
            mTextServer.setEditable(false);
            mTextPassword.setEditable(false);
            mButtonSave.setText(mParent.getResourceBundle().getString(
                    "SlinkPassAccount.mButtonSave.okey"));
        } else {
            mButtonReset.setEnabled(false);
            mTextUserid.setEditable(true);
            mTextServer.setEditable(true);
            mTextPassword.setEditable(true);
            mButtonSave.setText(mParent.getResourceBundle().getString(
                    "SlinkPassAccount.mButtonSave.text"));
        }

        final String proxytype = mParent.getConfigure().get("proxytype");
        final String proxyhost = mParent.getConfigure().get("proxyhost");
        final String proxyport = mParent.getConfigure().get("proxyport");
        final String proxyuser = mParent.getConfigure().get("proxyuser");
        final String proxypass = mParent.getConfigure().get("proxypass");

        // The order is type, host, port, user, password, and the array is passed in that order to
        // SlinkSwingWorker for every request.
        mProxy = new String[]{proxytype, proxyhost, proxyport, proxyuser, proxypass};

    }

    /**
     * @return the mLabelUserid
     */
    public JLabel getLabelUserid() {
        return mLabelUserid;
    }

    /**
     * @return the mLabelPassword
     */
    public JLabel getLabelPassword() {
        return mLabelPassword;
    }

    /**
     * @return the mLabelServer
     */
    public JLabel getLabelServer() {
        return mLabelServer;
    }

    /**
     * @return the mLabelDevice
     */
    public JLabel getLabelDevice() {
        return mLabelDevice;
    }

    /**
     * @return the mButtonReset
     */
    public JButton getButtonReset() {
        return mButtonReset;
    }

    /**
     * @return the mButtonSave
     */
    public JButton getButtonSave() {
        return mButtonSave;
    }

    // Variables declaration
    private static final long serialVersionUID = 1L;
    /**
     * Each component field is assigned in initComponents, which the constructor calls before
     * anything else reads it.
     */
    private JButton mButtonReset;
    private JButton mButtonSave;
    private JLabel mLabelDevice;
    private JLabel mLabelPassword;
    private JLabel mLabelScheme;
    private JLabel mLabelServer;
    private JLabel mLabelUserid;
    private JTextField mTextDevice;
    private JPasswordField mTextPassword;
    private JTextField mTextServer;
    private JTextField mTextUserid;
}
