/*
 * A desktop window that loads stored preferences from a SQLite-backed adapter, applies the chosen
 * language, checks the stored version, makes a random pin if none exists, and decrypts a stored
 * secret using a device identifier. The constructor runs initComponents, then onCreate, then
 * onResume, and every reload goes back through onResume. onResume rebuilds the shared mConfigure
 * map, the resource bundle and dialog button labels, then recreates the three tab panels, which
 * get this frame as their owner. Menu items open one settings dialog of each kind at a time, write
 * language choices, or show help. Settings dialogs closed without a close request trigger a fresh
 * onResume.
 */
package jp.co.quanetro.spass;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import jp.co.quanetro.lib.AESCrypto;
import jp.co.quanetro.lib.SQLiteAdapter;
import jp.co.quanetro.lib.QuanetroUtils;

/**
 * Main frame and owner of the shared state read by the tab panels and settings dialogs through the
 * public getters at the end of the class.
 */
public class SlinkPass extends javax.swing.JFrame {

    private static final long serialVersionUID = 1L;
    
    /**
     * Keys for rows in the preference table and for entries in mConfigure; the values loaded by
     * onResume are looked up with these strings.
     */
    public static final String PREF_KEY_SCHEME = "scheme";
    public static final String PREF_KEY_LOCALE = "locale";
    public static final String PREF_KEY_PINNUM = "pn";
    public static final String PREF_KEY_USERID = "uid";
    public static final String PREF_KEY_SERVER = "server";
    /**
     * Unlike the keys above, this entry is only put into mConfigure by initSecret and is not
     * written to the adapter in this class.
     */
    public static final String PREF_KEY_DEVICE = "_device";
    /**
     * Holds the decrypted secret in memory only; initSecret sets it when decryption succeeds and
     * leaves it absent otherwise.
     */
    public static final String PREF_KEY_DECODED = "_dsc";
    public static final String PREF_KEY_ENCODED = "esc";
    public static final String PREF_KEY_BROWSER = "scheme";
    public static final String PREF_KEY_VERSION = "vn";
    public static final String PREF_KEY_DEVICE_TYPE = "type";
    public static final String PREF_KEY_DEVICE_DATA = "data";
    public static final String PREF_KEY_PROXY_TYPE = "proxytype";
    public static final String PREF_KEY_PROXY_HOST = "proxyhost";
    public static final String PREF_KEY_PROXY_PORT = "proxyport";
    public static final String PREF_KEY_PROXY_USER = "proxyuser";
    public static final String PREF_KEY_PROXY_PASS = "proxypass";
    
    /**
     * Values stored under PREF_KEY_LOCALE and matched by initLocale; any other value, including
     * the empty string written by the default menu item, falls back to the JVM default locale.
     */
    public static final String PREF_VAL_LOCALE_EN = "en"; // English
    public static final String PREF_VAL_LOCALE_JA = "ja"; // Japanese
    public static final String PREF_VAL_LOCALE_ZH = "zh"; // Chinese
    
    /**
     * Compared as an integer against the stored PREF_KEY_VERSION in initVersion, so it must stay a
     * plain decimal number.
     */
    public static final String PREF_VAL_VERSION = "1410";
    
    public static final String URL_TERM_OF_USE = "https://www.vendor.example/privacy/";
    
    /**
     * Replaced by a new empty list and the error label cleared on every onResume, so errors
     * collected by panels last only until the next reload.
     */
    private ArrayList<String> mErrorList;

    /**
     * Option labels for JOptionPane dialogs, rebuilt in the current language by each initLocale
     * call; the message array has one entry, the OK label.
     */
    private String[] mButtonsCancelDialog;
    private String[] mButtonsMessageDialog;
    private String[] mButtonsConfirmDialog;

    /**
     * Open-dialog guards: 0 means no dialog of that kind is open, 1 means one is open; the menu
     * handler raises it and the dialog's windowClosed resets it.
     */
    private int mIntSlinkPassAccount;
    private int mIntSlinkPassProxy;
    private int mIntSlinkPassBrowser;
    
    private SlinkPassAccount mSlinkPassAccount;
    private SlinkPassProxy mSlinkPassProxy;
    private SlinkPassBrowser mSlinkPassBrowser;
    private SlinkTabPanelWc mSlinkTabPanelWc;
    private SlinkTabPanelRc mSlinkTabPanelRc;
    private SlinkTabPanelVpn mSlinkTabPanelVpn;
    private SQLiteAdapter mSQLiteAdapter;
    /**
     * Snapshot of the stored preferences plus in-memory entries derived from them; replaced
     * wholesale on each onResume.
     */
    private Map<String, String> mConfigure;
    /**
     * Bundle for the language chosen in initLocale; null until onResume first runs.
     */
    private ResourceBundle mBundle;
    
    private javax.swing.JLabel mLabelErrors;
    private javax.swing.JLabel mLabelStatus;
    private javax.swing.JMenu mMenuAccount;
    private javax.swing.JMenu mMenuNetwork;
    private javax.swing.JMenu mMenuLanguage;
    private javax.swing.JMenu mMenuHelp;
    private javax.swing.JMenuBar mMenuBar;
    private javax.swing.JMenuItem mMenuItemAccount;
    private javax.swing.JMenuItem mMenuItemProxy;
    private javax.swing.JMenuItem mMenuItemBrowser;
    private javax.swing.JMenuItem mMenuItemDefault;
    private javax.swing.JMenuItem mMenuItemEnglish;
    private javax.swing.JMenuItem mMenuItemJapanese;
    private javax.swing.JMenuItem mMenuItemChinese;
    private javax.swing.JMenuItem mMenuItemAbout;
    private javax.swing.JMenuItem mMenuItemTerms;
    private javax.swing.JPanel mPanelFooter;
    private javax.swing.JTabbedPane mTabbedPane;

    /**
     * The order matters: onResume needs the widgets from initComponents and the adapter created in
     * onCreate.
     */
    public SlinkPass() {
        initComponents();
        
        onCreate();
        onResume();
    }

    private void initComponents() {

        mTabbedPane = new javax.swing.JTabbedPane();
        mPanelFooter = new javax.swing.JPanel();
        mLabelStatus = new javax.swing.JLabel();
        mLabelErrors = new javax.swing.JLabel();
        mMenuBar = new javax.swing.JMenuBar();
        mMenuAccount = new javax.swing.JMenu();
        mMenuItemAccount = new javax.swing.JMenuItem();
        mMenuNetwork = new javax.swing.JMenu();
        mMenuItemProxy = new javax.swing.JMenuItem();
        mMenuItemBrowser = new javax.swing.JMenuItem();
        mMenuLanguage = new javax.swing.JMenu();
        mMenuItemDefault = new javax.swing.JMenuItem();
        mMenuItemEnglish = new javax.swing.JMenuItem();
        mMenuItemJapanese = new javax.swing.JMenuItem();
        mMenuItemChinese = new javax.swing.JMenuItem();
        mMenuHelp = new javax.swing.JMenu();
        mMenuItemAbout = new javax.swing.JMenuItem();
        mMenuItemTerms = new javax.swing.JMenuItem();

        // Closing does nothing by default; main adds a listener that exits the process on a close
        // request.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // Loaded with the default locale only to give the widgets initial text; onResume calls
        // initLocale right after, which replaces every text set here.
        ResourceBundle bundle = ResourceBundle.getBundle("jp/co/quanetro/res/Bundle");
        setTitle(bundle.getString("SlinkPass.title"));
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/jp/co/quanetro/res/SlinkPass48.png")));
        // Keeps the frame at least 360 by 400 pixels whatever size pack computes.
        setMinimumSize(new java.awt.Dimension(360, 400));
        setName(""); // NOI18N

        mPanelFooter.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));

        mLabelStatus.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));

        mLabelErrors.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        mLabelErrors.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // Only double clicks are acted on in mLabelErrorsMouseClicked.
        mLabelErrors.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                mLabelErrorsMouseClicked(evt);
            }
        });

        javax.swing.GroupLayout mPanelFooterLayout = new javax.swing.GroupLayout(mPanelFooter);
        mPanelFooter.setLayout(mPanelFooterLayout);
        mPanelFooterLayout.setHorizontalGroup(
                mPanelFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, mPanelFooterLayout.createSequentialGroup()
                        .addGap(0, 0, 0)
                        .addComponent(mLabelStatus)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(mLabelErrors))
        );
        mPanelFooterLayout.setVerticalGroup(
                mPanelFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(mPanelFooterLayout.createSequentialGroup()
                        .addGap(0, 0, 0)
                        .addGroup(mPanelFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                                .addComponent(mLabelStatus)
                                .addComponent(mLabelErrors))
                        .addGap(0, 0, 0))
        );

        mMenuBar.setBackground(new java.awt.Color(0, 255, 255));

        mMenuAccount.setText(bundle.getString("SlinkPass.mMenu1.text"));

        mMenuItemAccount.setText(bundle.getString("SlinkPass.mMenuItem1_1.text"));
        mMenuItemAccount.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mMenuItemAccountActionPerformed(evt);
            }
        });
        mMenuAccount.add(mMenuItemAccount);

        mMenuBar.add(mMenuAccount);

        mMenuNetwork.setText(bundle.getString("SlinkPass.mMenu2.text"));

        mMenuItemProxy.setText(bundle.getString("SlinkPass.mMenuItem2_1.text"));
        mMenuItemProxy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mMenuItemProxyActionPerformed(evt);
            }
        });
        mMenuNetwork.add(mMenuItemProxy);

        mMenuItemBrowser.setText(bundle.getString("SlinkPass.mMenuItem2_2.text"));
        mMenuItemBrowser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mMenuItemBrowserActionPerformed(evt);
            }
        });
        mMenuNetwork.add(mMenuItemBrowser);

        mMenuBar.add(mMenuNetwork);

        mMenuLanguage.setText(bundle.getString("SlinkPass.mMenu3.text"));

        mMenuItemDefault.setText(bundle.getString("SlinkPass.mMenuItem3_1.text"));
        mMenuItemDefault.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mMenuItemDefaultActionPerformed(evt);
            }
        });
        mMenuLanguage.add(mMenuItemDefault);

        mMenuItemEnglish.setText(bundle.getString("SlinkPass.mMenuItem3_2.text"));
        mMenuItemEnglish.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mMenuItemEnglishActionPerformed(evt);
            }
        });
        mMenuLanguage.add(mMenuItemEnglish);

        mMenuItemJapanese.setText(bundle.getString("SlinkPass.mMenuItem3_3.text"));
        mMenuItemJapanese.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mMenuItemJapaneseActionPerformed(evt);
            }
        });
        mMenuLanguage.add(mMenuItemJapanese);

        mMenuItemChinese.setText(bundle.getString("SlinkPass.mMenuItem3_4.text"));
        mMenuItemChinese.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mMenuItemChineseActionPerformed(evt);
            }
        });
        mMenuLanguage.add(mMenuItemChinese);

        mMenuBar.add(mMenuLanguage);

        mMenuHelp.setText(bundle.getString("SlinkPass.mMenu4.text"));

        mMenuItemAbout.setText(bundle.getString("SlinkPass.mMenuItem4_1.text"));
        mMenuItemAbout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mMenuItemAboutActionPerformed(evt);
            }
        });
        mMenuHelp.add(mMenuItemAbout);

        mMenuItemTerms.setText(bundle.getString("SlinkPass.mMenuItem4_2.text"));
        mMenuItemTerms.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mMenuItemTermsActionPerformed(evt);
            }
        });
        mMenuHelp.add(mMenuItemTerms);

        mMenuBar.add(mMenuHelp);

        setJMenuBar(mMenuBar);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(mTabbedPane)
                .addComponent(mPanelFooter, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(mTabbedPane)
                        .addGap(0, 0, 0)
                        .addComponent(mPanelFooter, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        pack();
    }

    /**
     * Opens the account dialog if none is open, otherwise brings the open one forward; the counter
     * blocks a second copy.
     */
    private void mMenuItemAccountActionPerformed(ActionEvent evt) {
        if ( 0 == mIntSlinkPassAccount ) {
            mIntSlinkPassAccount++;
            mSlinkPassAccount = new SlinkPassAccount(this);
            QuanetroUtils.center(this, mSlinkPassAccount);
            mSlinkPassAccount.setVisible(true);
            // The rs flag tells a close requested by the user from a dialog disposed any other
            // way: only the second reloads the preferences through onResume.
            mSlinkPassAccount.addWindowListener(new WindowListener() {
                boolean rs = true;
                public void windowOpened(WindowEvent e) {}
                // A close request from the window frame clears rs, so closing without saving does
                // not reload.
                public void windowClosing(WindowEvent e) { rs = false; }
                // Resets the guard so the menu item can open a new dialog next time.
                public void windowClosed(WindowEvent e) {
                    mIntSlinkPassAccount = 0;
                    if (rs) {
                        onResume();
                    }
                }
                public void windowIconified(WindowEvent e) {}
                public void windowDeiconified(WindowEvent e) {}
                public void windowActivated(WindowEvent e) {}
                public void windowDeactivated(WindowEvent e) {}
            });
            
            // Runs after the dialog exists so that initLocale, which relabels any non-null dialog
            // field, puts the new dialog's texts in the chosen language.
            initLocale(mConfigure.get(PREF_KEY_LOCALE));
            
        } else {
            // The field still holds the dialog opened earlier, since the guard is nonzero only
            // while it is open.
            mSlinkPassAccount.requestFocus();
        }
    }

    /**
     * Same single-instance pattern as the account handler, for the proxy dialog.
     */
    private void mMenuItemProxyActionPerformed(ActionEvent evt) {
        if ( 0 == mIntSlinkPassProxy ) {
            mIntSlinkPassProxy++;
            mSlinkPassProxy = new SlinkPassProxy(this);
            QuanetroUtils.center(this, mSlinkPassProxy);
            mSlinkPassProxy.setVisible(true);
            mSlinkPassProxy.addWindowListener(new WindowListener() {
                boolean rs = true;
                public void windowOpened(WindowEvent e) {}
                public void windowClosing(WindowEvent e) { rs = false; }
                public void windowClosed(WindowEvent e) {
                    mIntSlinkPassProxy = 0;
                    if (rs) {
                        onResume();
                    }
                }
                public void windowIconified(WindowEvent e) {}
                public void windowDeiconified(WindowEvent e) {}
                public void windowActivated(WindowEvent e) {}
                public void windowDeactivated(WindowEvent e) {}
            });
            
            initLocale(mConfigure.get(PREF_KEY_LOCALE));
            
        } else {
            mSlinkPassProxy.requestFocus();
        }
    }

    /**
     * Same single-instance pattern as the account handler, for the browser dialog.
     */
    private void mMenuItemBrowserActionPerformed(ActionEvent evt) {
        if ( 0 == mIntSlinkPassBrowser ) {
            mIntSlinkPassBrowser++;
            mSlinkPassBrowser = new SlinkPassBrowser(this);
            QuanetroUtils.center(this, mSlinkPassBrowser);
            mSlinkPassBrowser.setVisible(true);
            mSlinkPassBrowser.addWindowListener(new WindowListener() {
                boolean rs = true;
                public void windowOpened(WindowEvent e) {}
                public void windowClosing(WindowEvent e) { rs = false; }
                public void windowClosed(WindowEvent e) {
                    mIntSlinkPassBrowser = 0;
                    if (rs) {
                        onResume();
                    }
                }
                public void windowIconified(WindowEvent e) {}
                public void windowDeiconified(WindowEvent e) {}
                public void windowActivated(WindowEvent e) {}
                public void windowDeactivated(WindowEvent e) {}
            });
            
            initLocale(mConfigure.get(PREF_KEY_LOCALE));
            
        } else {
            mSlinkPassBrowser.requestFocus();
        }
    }

    /**
     * Stores the empty string, which initLocale maps to the JVM default locale; inserts when the
     * key was absent at the last load, updates otherwise, then reloads so the change shows at
     * once.
     */
    private void mMenuItemDefaultActionPerformed(ActionEvent evt) {
        if ( null == mConfigure.get(PREF_KEY_LOCALE) ) {
            mSQLiteAdapter.insertPreference(PREF_KEY_LOCALE, "");
        } else {
            mSQLiteAdapter.updatePreference(PREF_KEY_LOCALE, "");
        }
        onResume();
    }

    /**
     * Insert or update depends on whether the key was loaded, as in mMenuItemDefaultActionPerformed.
     */
    private void mMenuItemEnglishActionPerformed(ActionEvent evt) {
        if ( null == mConfigure.get(PREF_KEY_LOCALE) ) {
            mSQLiteAdapter.insertPreference(PREF_KEY_LOCALE, 
                    PREF_VAL_LOCALE_EN);
        } else {
            mSQLiteAdapter.updatePreference(PREF_KEY_LOCALE, 
                    PREF_VAL_LOCALE_EN);
        }
        onResume();
    }

    /**
     * Insert or update depends on whether the key was loaded, as in mMenuItemDefaultActionPerformed.
     */
    private void mMenuItemJapaneseActionPerformed(ActionEvent evt) {
        if ( null == mConfigure.get(PREF_KEY_LOCALE) ) {
            mSQLiteAdapter.insertPreference(PREF_KEY_LOCALE, 
                    PREF_VAL_LOCALE_JA);
        } else {
            mSQLiteAdapter.updatePreference(PREF_KEY_LOCALE, 
                    PREF_VAL_LOCALE_JA);
        }
        onResume();
    }

    /**
     * Insert or update depends on whether the key was loaded, as in mMenuItemDefaultActionPerformed.
     */
    private void mMenuItemChineseActionPerformed(ActionEvent evt) {
        if ( null == mConfigure.get(PREF_KEY_LOCALE) ) {
            mSQLiteAdapter.insertPreference(PREF_KEY_LOCALE, 
                    PREF_VAL_LOCALE_ZH);
        } else {
            mSQLiteAdapter.updatePreference(PREF_KEY_LOCALE, 
                    PREF_VAL_LOCALE_ZH);
        }
        onResume();
    }

    /**
     * Shows the about text with the application icon and a single OK button from the current
     * bundle.
     */
    private void mMenuItemAboutActionPerformed(ActionEvent evt) {
        JOptionPane.showOptionDialog(this, new JLabel(mBundle.getString("SlinkPass.dialog.msg.about")), 
                mBundle.getString("SlinkPass.dialog.title.about"), 
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, 
                new ImageIcon(getClass().getResource("/jp/co/quanetro/res/SlinkPass48.png")), 
                mButtonsMessageDialog, mButtonsMessageDialog[0]);
    }

    /**
     * Opens the terms page with the browser setting stored under PREF_KEY_SCHEME; failures are
     * only logged and the user sees no dialog.
     */
    private void mMenuItemTermsActionPerformed(ActionEvent evt) {
        try {
            QuanetroUtils.launchBrowser(mConfigure.get(PREF_KEY_SCHEME), URL_TERM_OF_USE);
            
        } catch (IOException ex) {
            Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "DEBUG - Launch browser failed", ex);
            
        } catch (HeadlessException ex) {
            Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "DEBUG - Launch browser failed", ex);
            
        } catch (URISyntaxException ex) {
            Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "DEBUG - Launch browser failed", ex);
        }
    }

    /**
     * Single clicks are ignored; a double click only prints to standard output.
     */
    private void mLabelErrorsMouseClicked(MouseEvent evt) {
        if ( evt.getClickCount() == 2 ) {
            System.out.println("Error label double clicked");
        }
    }
    
    /**
     * Gets the device identifier, then uses it as the key to decrypt the stored encoded secret,
     * and reports the outcome in the status label as red for none or failed, blue for ready.
     */
    private void initSecret() {
        String deviceType = mConfigure.get(PREF_KEY_DEVICE_TYPE);
        String deviceData = mConfigure.get(PREF_KEY_DEVICE_DATA);
        // Only the first element of the returned array is used, as the device identifier.
        String[] deviceInfo = QuanetroUtils.getDeviceID(deviceType, deviceData);
        String device = deviceInfo[0];
        
        // An empty identifier shows an error and returns before the status label is set, so it
        // keeps its earlier text and no decoded secret is put in mConfigure.
        if ( "".equals(device) ) {
            JOptionPane.showOptionDialog(this, new JLabel(mBundle.getString("SlinkPass.dialog.error.device")), 
                    mBundle.getString("SlinkPass.dialog.title.error"), 
                    JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, 
                    UIManager.getIcon("OptionPane.errorIcon"), 
                    mButtonsMessageDialog, mButtonsMessageDialog[0]);
            return;
        }
        // Kept in memory so other code can read the identifier from getConfigure.
        mConfigure.put(PREF_KEY_DEVICE, device);
        
        String encoded = mConfigure.get(PREF_KEY_ENCODED);
        
        // A missing or empty stored secret is reported as empty, not as a decryption failure.
        if ( null == encoded || "".equals(encoded) ) {
            mLabelStatus.setText(mBundle.getString("SlinkPass.mLabelStatus.empty"));
            mLabelStatus.setForeground(Color.RED);
            
        } else {
            try {
                // The device identifier acts as the decryption key, so a secret stored with
                // another identifier fails here and lands in the catch below.
                String secret = AESCrypto.decrypt(device, encoded);
                mConfigure.put(PREF_KEY_DECODED, secret);
                mLabelStatus.setText(mBundle.getString("SlinkPass.mLabelStatus.ready"));
                mLabelStatus.setForeground(Color.BLUE);
                
            } catch (Exception ex) {
                Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "DEBUG - decode failed", ex);
                
                mLabelStatus.setText(mBundle.getString("SlinkPass.mLabelStatus.wrong"));
                mLabelStatus.setForeground(Color.RED);
            }
        }
    }
    
    /**
     * Makes sure a pin exists: a missing or empty stored value is replaced by a random one, which
     * is saved and also put in mConfigure so the current load sees it.
     */
    private void initPinnum() {
        String pinnum = mConfigure.get(PREF_KEY_PINNUM);
        if ( null == pinnum || "".equals(pinnum) ) {
            // nextInt(100000000) gives 0 to 99999999, written as decimal with no leading zeros, so
            // the pin has 1 to 8 digits; a draw of 4203 becomes "4203".
            pinnum = new SecureRandom().nextInt(100000000) + "";
            // Inserts when the key has no row and updates when a row holds the empty string, so
            // the table keeps at most one row for this key.
            if ( null == mConfigure.get(PREF_KEY_PINNUM) ) {
                mSQLiteAdapter.insertPreference(PREF_KEY_PINNUM, pinnum);
            } else {
                mSQLiteAdapter.updatePreference(PREF_KEY_PINNUM, pinnum);
            }
            mConfigure.put(PREF_KEY_PINNUM, pinnum);
        } 
    }
    
    /**
     * Returns 0, which initVersion treats as success and follows by recording the new version.
     */
    private int doUpgrade() {
        return 0;
    }
    
    /**
     * Records the current version on first run, advances the stored version when it is older, and
     * leaves a newer stored version untouched.
     */
    private void initVersion() {
        String version = mConfigure.get(PREF_KEY_VERSION);
        // No stored version means a first run, so the current code is inserted with no upgrade
        // step.
        if ( null == version ) {
            version = PREF_VAL_VERSION;
            mSQLiteAdapter.insertPreference(PREF_KEY_VERSION, version);
            mConfigure.put(PREF_KEY_VERSION, version);
        } else {
            try {
                int curcode = Integer.parseInt(version);
                int newcode = Integer.parseInt(PREF_VAL_VERSION);
                // For example a stored "1300" is below 1410, so doUpgrade runs and the row becomes
                // "1410"; a stored "1500" changes nothing.
                if ( newcode > curcode ) {
                    if ( doUpgrade() == 0 ) { 
                        mSQLiteAdapter.updatePreference(PREF_KEY_VERSION, PREF_VAL_VERSION);
                        mConfigure.put(PREF_KEY_VERSION, PREF_VAL_VERSION);
                    } else {
                        // The error mark is written to mConfigure only, so the next onResume
                        // reloads the unmarked stored value and checks it again.
                        mConfigure.put(PREF_KEY_VERSION, "error_" + version);
                        JOptionPane.showOptionDialog(this, new JLabel(mBundle.getString("SlinkPass.dialog.error.upgrade")), 
                                mBundle.getString("SlinkPass.dialog.title.error"), 
                                JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, 
                                UIManager.getIcon("OptionPane.errorIcon"), 
                                mButtonsMessageDialog, mButtonsMessageDialog[0]);
                    }
                }
            } catch (NumberFormatException ex) {
                mConfigure.put(PREF_KEY_VERSION, "error_" + version);
                JOptionPane.showOptionDialog(this, new JLabel(mBundle.getString("SlinkPass.dialog.error.upgrade")), 
                        mBundle.getString("SlinkPass.dialog.title.error"), 
                        JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, 
                        UIManager.getIcon("OptionPane.errorIcon"), 
                        mButtonsMessageDialog, mButtonsMessageDialog[0]);
            }
        }
    }
    
    /**
     * Chooses a locale from the stored preference, reloads the bundle, and relabels this frame,
     * any dialog field that is non-null, and the file chooser.
     */
    private void initLocale(String strLocale) {
        Locale locale;
        if ( PREF_VAL_LOCALE_EN.equals(strLocale) ) {
            locale = Locale.US;
        } else 
        if ( PREF_VAL_LOCALE_JA.equals(strLocale) ) {
            locale = Locale.JAPAN;
        } else
        if ( PREF_VAL_LOCALE_ZH.equals(strLocale) ) {
            locale = Locale.CHINA;
        } else {
            // Reached for null, the empty string, or any unknown value.
            locale = Locale.getDefault();
        }
        // Folds every Chinese variant into mainland Chinese, so a default of zh_TW loads the same
        // bundle as the "zh" choice.
        if ( 
                locale.equals(Locale.CHINESE) || 
                locale.equals(Locale.SIMPLIFIED_CHINESE) || 
                locale.equals(Locale.TRADITIONAL_CHINESE) || 
                locale.equals(Locale.CHINA) || 
                locale.equals(Locale.TAIWAN) 
        ) {
            locale = Locale.CHINA;
        }

        // Must come before the dialog button arrays and the tab titles in onResume, because they
        // all read from mBundle.
        mBundle = ResourceBundle.getBundle("jp/co/quanetro/res/Bundle", locale);
        
        // New arrays each time, so an array fetched earlier through a getter keeps its old
        // language.
        mButtonsCancelDialog = new String[] { mBundle.getString("SlinkPass.dialog.button.cancel") };
        mButtonsMessageDialog = new String[] { mBundle.getString("SlinkPass.dialog.button.ok") };
        mButtonsConfirmDialog = new String[] { 
            mBundle.getString("SlinkPass.dialog.button.yes"), 
            mBundle.getString("SlinkPass.dialog.button.no") 
        };
        
        setTitle(mBundle.getString("SlinkPass.title"));
        
        mMenuAccount.setText(mBundle.getString("SlinkPass.mMenu1.text"));
        mMenuItemAccount.setText(mBundle.getString("SlinkPass.mMenuItem1_1.text"));
        
        mMenuNetwork.setText(mBundle.getString("SlinkPass.mMenu2.text"));
        mMenuItemProxy.setText(mBundle.getString("SlinkPass.mMenuItem2_1.text"));
        mMenuItemBrowser.setText(mBundle.getString("SlinkPass.mMenuItem2_2.text"));
        
        mMenuLanguage.setText(mBundle.getString("SlinkPass.mMenu3.text"));
        mMenuItemDefault.setText(mBundle.getString("SlinkPass.mMenuItem3_1.text"));
        mMenuItemEnglish.setText(mBundle.getString("SlinkPass.mMenuItem3_2.text"));
        mMenuItemJapanese.setText(mBundle.getString("SlinkPass.mMenuItem3_3.text"));
        mMenuItemChinese.setText(mBundle.getString("SlinkPass.mMenuItem3_4.text"));
        
        mMenuHelp.setText(mBundle.getString("SlinkPass.mMenu4.text"));
        mMenuItemAbout.setText(mBundle.getString("SlinkPass.mMenuItem4_1.text"));
        mMenuItemTerms.setText(mBundle.getString("SlinkPass.mMenuItem4_2.text"));
        
        // Dialog fields keep their last reference after the dialog closes, so these blocks also
        // run for dialogs no longer shown.
        if ( null != mSlinkPassAccount ) {
            mSlinkPassAccount.setTitle(mBundle.getString("SlinkPassAccount.title"));
            mSlinkPassAccount.getLabelDevice().setText(mBundle.getString("SlinkPassAccount.mLabelDevice.text"));
            mSlinkPassAccount.getLabelUserid().setText(mBundle.getString("SlinkPassAccount.mLabelUserid.text"));
            mSlinkPassAccount.getLabelPassword().setText(mBundle.getString("SlinkPassAccount.mLabelPassword.text"));
            mSlinkPassAccount.getLabelServer().setText(mBundle.getString("SlinkPassAccount.mLabelServer.text"));
            mSlinkPassAccount.getButtonReset().setText(mBundle.getString("SlinkPassAccount.mButtonReset.text"));
            // The save button text depends on whether an encoded secret is already stored.
            if ( null == mConfigure.get(PREF_KEY_ENCODED) ||"".equals(mConfigure.get(PREF_KEY_ENCODED)) ) { 
                mSlinkPassAccount.getButtonSave().setText(mBundle.getString("SlinkPassAccount.mButtonSave.text"));
            } else {
                mSlinkPassAccount.getButtonSave().setText(mBundle.getString("SlinkPassAccount.mButtonSave.okey"));
            }
        }
        
        if ( null != mSlinkPassProxy ) {
            mSlinkPassProxy.setTitle(mBundle.getString("SlinkPassProxy.title"));
            mSlinkPassProxy.getLabelProxy().setText(mBundle.getString("SlinkPassProxy.mLabelProxy.text"));
            mSlinkPassProxy.getRadioProxyNone().setText(mBundle.getString("SlinkPassProxy.mRadioProxyNone.text"));
            mSlinkPassProxy.getLabelProxyHost().setText(mBundle.getString("SlinkPassProxy.mLabelProxyHost.text"));
            mSlinkPassProxy.getLabelProxyPort().setText(mBundle.getString("SlinkPassProxy.mLabelProxyPort.text"));
            mSlinkPassProxy.getLabelProxyUser().setText(mBundle.getString("SlinkPassProxy.mLabelProxyUser.text"));
            mSlinkPassProxy.getLabelProxyPass().setText(mBundle.getString("SlinkPassProxy.mLabelProxyPass.text"));
            mSlinkPassProxy.getButtonSave().setText(mBundle.getString("SlinkPassProxy.mButtonSave.text"));
        }
        
        if ( null != mSlinkPassBrowser ) {
            mSlinkPassBrowser.setTitle(mBundle.getString("SlinkPassBrowser.title"));
            mSlinkPassBrowser.getLabelBrowser().setText(mBundle.getString("SlinkPassBrowser.mLabelBrowser.text"));
            mSlinkPassBrowser.getButtonSave().setText(mBundle.getString("SlinkPassBrowser.mButtonSave.text"));
            mSlinkPassBrowser.getButtonRefer().setText(mBundle.getString("SlinkPassBrowser.mButtonRefer.text"));
        }
        
        // UIManager defaults apply only to file choosers created afterwards, not to ones already
        // on screen.
        UIManager.put("FileChooser.lookInLabelText", mBundle.getString("FileChooser.lookInLabelText"));
        UIManager.put("FileChooser.fileNameLabelText", mBundle.getString("FileChooser.fileNameLabelText"));
        UIManager.put("FileChooser.filesOfTypeLabelText", mBundle.getString("FileChooser.filesOfTypeLabelText"));
        UIManager.put("FileChooser.acceptAllFileFilterText", mBundle.getString("FileChooser.acceptAllFileFilterText"));
        UIManager.put("FileChooser.cancelButtonText", mBundle.getString("FileChooser.cancelButtonText"));
    }
    
    /**
     * Reloads the preferences and rebuilds all dependent state; it is called at startup, after a
     * language change, and when a settings dialog is disposed without a close request.
     */
    private void onResume() {
        // Replaces the map, so entries added in memory, such as the device and decoded secret, are
        // gone until initSecret sets them again.
        mConfigure = mSQLiteAdapter.selectPreference(null);
        
        // Runs first so that the dialogs shown by the steps below use the chosen language.
        initLocale(mConfigure.get(PREF_KEY_LOCALE));
        initVersion();
        initPinnum();
        // Comes after initLocale because its status texts and error dialog read from mBundle.
        initSecret();
        
        // Reset before the panels are built, so new panels start with no errors.
        mErrorList = new ArrayList<String>();
        mLabelErrors.setText("");
        
        // Discards the old panels and builds new ones, so each panel reads the freshly loaded
        // configuration and bundle in its constructor.
        mTabbedPane.removeAll();
        mSlinkTabPanelWc = new SlinkTabPanelWc(this);
        mSlinkTabPanelRc = new SlinkTabPanelRc(this);
        mSlinkTabPanelVpn = new SlinkTabPanelVpn(this);
        mTabbedPane.addTab(mBundle.getString("SlinkPass.SlinkTabPanelWc.tabTitle"), mSlinkTabPanelWc);
        mTabbedPane.addTab(mBundle.getString("SlinkPass.SlinkTabPanelRc.tabTitle"), mSlinkTabPanelRc);
        mTabbedPane.addTab(mBundle.getString("SlinkPass.SlinkTabPanelVpn.tabTitle"), mSlinkTabPanelVpn);
    }
    
    /**
     * Reads the log level from the properties file, keeps 0 when the value is not an integer, and
     * sends logging to a file.
     */
    private void initLogger() {
        int level = 0;
        try {
            // A missing "log" property gives the default "0".
            level = Integer.parseInt(QuanetroUtils.readProperties("log", "0", QuanetroUtils.getSecretPropertiesFilename()));
            System.out.println("LOG LEVEL: " + level);
        } catch (NumberFormatException ex) {
            System.out.println(ex);
        }
        String logFilename = "SlinkPass.log";
        QuanetroUtils.initLoggerHandler(QuanetroUtils.LOG_HANDLER_FILE, level, logFilename);
    }
    
    /**
     * Sets up logging and the preference adapter; onResume depends on the adapter created here.
     */
    private void onCreate() {
        initLogger();
        mSQLiteAdapter = new SQLiteAdapter();
    }
    
    /**
     * Builds and shows the frame on the Swing event thread, as Swing components require.
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                SlinkPass slinkPass = new SlinkPass();
                QuanetroUtils.center(null, slinkPass);
                slinkPass.setVisible(true);
                // Because the frame ignores close requests by default, this listener is what ends
                // the process when the window is closed.
                slinkPass.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        System.out.println("exit");
                        System.exit(0);
                    }
                });
            }
        });
    }

    public SQLiteAdapter getSQLiteAdapter() {
        return mSQLiteAdapter;
    }

    /**
     * Read-only view of the map current at call time; after the next onResume replaces mConfigure,
     * a view obtained earlier still shows the old map.
     */
    public Map<String, String> getConfigure() {
        return Collections.unmodifiableMap(mConfigure);
    }

    public ResourceBundle getResourceBundle() {
        return mBundle;
    }

    public javax.swing.JLabel getLabelErrors() {
        return mLabelErrors;
    }

    public String[] getButtonsCancelDialog() {
        return mButtonsCancelDialog;
    }

    public String[] getButtonsMessageDialog() {
        return mButtonsMessageDialog;
    }

    public String[] getButtonsConfirmDialog() {
        return mButtonsConfirmDialog;
    }

    /**
     * Returns the live list, which panels may add to; onResume replaces it, so a reference held
     * across a reload points to the old list.
     */
    public ArrayList<String> getErrorList() {
        return mErrorList;
    }
}
