/*
 * Shows a proxy settings window that loads the proxy type, host, port, user and password from the
 * parent's configuration and writes them back through the parent's SQLite adapter. The constructor
 * builds the widgets and layout first, then onCreate fills them and fetches the adapter, so every
 * component field exists before it is touched. Radio clicks only set the mProxyType string.
 * Nothing is stored until Save, which inserts or updates each of the five keys and then disposes
 * the window.
 */
package jp.co.quanetro.spass;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import jp.co.quanetro.lib.SQLiteAdapter;

/**
 * プロキシ設定画面。<br>
 *
 */
public class SlinkPassProxy extends JFrame {
    private static final long serialVersionUID = 1L;
    /**
     * Owner that supplies both the configuration map read in onCreate and in the save handler, and
     * the SQLite adapter; it must be non-null, since onCreate dereferences it at once.
     */
    private SlinkPass         mParent;
    /**
     * Assigned only in onCreate, so the save handler relies on the constructor having run
     * onCreate.
     */
    private SQLiteAdapter     mSQLiteAdapter;

    /** コンストラクタ */
    public SlinkPassProxy(SlinkPass parent) {
        mParent = parent;
        // Must come before onCreate: the component fields are null until initComponents creates
        // them, and onCreate sets their text and selection.
        initComponents();
        onCreate();
    }

    /** Private Property (this class only) */
    private String            mProxyType = "";

    /**
     * Creates every component field, wires each button and radio to its handler, lays them out
     * with GroupLayout and finally packs the frame; nothing here reads the configuration.
     */
    private void initComponents() {
        // for this
        mButtonGroupProxy = new ButtonGroup();
        // All components are created before any is configured, because the ButtonGroup and layout
        // calls below refer to every one of them.
        mButtonSave = new JButton();
        mLabelProxy = new JLabel();
        mLabelProxyHost = new JLabel();
        mLabelProxyPort = new JLabel();
        mLabelProxyUser = new JLabel();
        mLabelProxyPass = new JLabel();
        mTextProxyHost = new JTextField();
        mTextProxyPort = new JTextField();
        mTextProxyUser = new JTextField();
        mTextProxyPass = new JTextField();
        mRadioProxyNone = new JRadioButton();
        mRadioProxyHttp = new JRadioButton();
        mRadioProxySocks = new JRadioButton();

        // for this(JFrame)
        mButtonGroupProxy.add(mRadioProxyNone);
        mButtonGroupProxy.add(mRadioProxyHttp);
        mButtonGroupProxy.add(mRadioProxySocks);
        // Closing the window with its title-bar button disposes it without writing anything; only
        // the Save button persists values.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // getBundle and getString throw MissingResourceException when the bundle or a key is
        // absent, so each key used below must exist in the bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("jp/co/quanetro/res/Bundle");
        setTitle(bundle.getString("SlinkPassProxy.title")); // NOI18N
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/jp/co/quanetro/res/SlinkPass48.png")));
        setName(""); // NOI18N
        // Not resizable, so the size computed by pack at the end stays the window size.
        setResizable(false);

        // for mButtonSave
        mButtonSave.setText(bundle.getString("SlinkPassProxy.mButtonSave.text")); // NOI18N
        mButtonSave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mButtonSaveActionPerformed(evt);
            }
        });

        // for mLabelProxy
        mLabelProxy.setText(bundle.getString("SlinkPassProxy.mLabelProxy.text")); // NOI18N

        // for mLabelProxyHost
        mLabelProxyHost.setText(bundle.getString("SlinkPassProxy.mLabelProxyHost.text")); // NOI18N
        // A null preferred size makes the label report the size computed from its text again.
        mLabelProxyHost.setPreferredSize(null);

        // for mLabelProxyPort
        mLabelProxyPort.setText(bundle.getString("SlinkPassProxy.mLabelProxyPort.text")); // NOI18N

        // for mLabelProxyUser
        mLabelProxyUser.setText(bundle.getString("SlinkPassProxy.mLabelProxyUser.text")); // NOI18N

        // for mLabelProxyPass
        mLabelProxyPass.setText(bundle.getString("SlinkPassProxy.mLabelProxyPass.text")); // NOI18N

        // for mTextProxyHost
        mTextProxyHost.setMaximumSize(new Dimension(80, 19));
        // Host, user and password fields get minimum, maximum and preferred sizes all at 80x19,
        // which fixes their size; the port field instead gets its 80-pixel width from the
        // horizontal layout.
        mTextProxyHost.setMinimumSize(new Dimension(80, 19));
        mTextProxyHost.setPreferredSize(new Dimension(80, 19));

        // for mTextProxyUser
        mTextProxyUser.setMaximumSize(new Dimension(80, 19));
        mTextProxyUser.setMinimumSize(new Dimension(80, 19));
        mTextProxyUser.setPreferredSize(new Dimension(80, 19));

        // for mTextProxyPass
        mTextProxyPass.setMaximumSize(new Dimension(80, 19));
        mTextProxyPass.setMinimumSize(new Dimension(80, 19));
        mTextProxyPass.setPreferredSize(new Dimension(80, 19));

        // for mRadioProxyNone
        mRadioProxyNone.setText(bundle.getString("SlinkPassProxy.mRadioProxyNone.text")); // NOI18N
        // Radio handlers run only on user clicks and just record the chosen type string; the
        // selection is written only when Save is pressed.
        mRadioProxyNone.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mRadioProxyNoneActionPerformed(evt);
            }
        });

        // for mRadioProxyHttp
        mRadioProxyHttp.setText(bundle.getString("SlinkPassProxy.mRadioProxyHttp.text")); // NOI18N
        mRadioProxyHttp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mRadioProxyHttpActionPerformed(evt);
            }
        });

        // for mRadioProxySocks
        mRadioProxySocks.setText(bundle.getString("SlinkPassProxy.mRadioProxySocks.text")); // NOI18N
        mRadioProxySocks.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mRadioProxySocksActionPerformed(evt);
            }
        });

        // for this
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Two horizontal rows share the frame width. In the first, the radios start after a
        // leading gap of at least 147, so they sit to the right of mLabelProxy, which shares their
        // vertical row. The second holds the host and user labels and fields, a stretchable gap,
        // the port and password labels with their 80-pixel fields, and a right-aligned Save
        // button.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap(147, Short.MAX_VALUE).addComponent(mRadioProxyNone).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(mRadioProxyHttp).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(mRadioProxySocks).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGroup(layout
                .createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(mLabelProxyUser).addComponent(mLabelProxyHost,
                        GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout
                .createParallelGroup(GroupLayout.Alignment.LEADING, false).addComponent(mTextProxyHost, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(mTextProxyUser, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addComponent(mLabelProxy)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(mLabelProxyPort).addComponent(mLabelProxyPass)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(mTextProxyPort, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE).addComponent(mTextProxyPass, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE).addComponent(mButtonSave))).addContainerGap()));

        // Linking the widths of host with user, and of port with password, keeps the fields in
        // each column starting at the same x.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] { mLabelProxyHost, mLabelProxyUser });
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] { mLabelProxyPass, mLabelProxyPort });

        // The vertical order is the proxy label with the radios, then the host and port row, then
        // the user and password row, then Save after a wider unrelated gap; each row is
        // center-aligned.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(mLabelProxy).addComponent(mRadioProxyNone).addComponent(mRadioProxyHttp).addComponent(mRadioProxySocks)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(mLabelProxyHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(mTextProxyHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(mLabelProxyPort).addComponent(mTextProxyPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(mLabelProxyUser).addComponent(mTextProxyUser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(mTextProxyPass, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(mLabelProxyPass)).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(mButtonSave).addContainerGap()));

        // All four labels share one height and all four fields share another, so each row's label
        // and field line up.
        layout.linkSize(SwingConstants.VERTICAL, new Component[] { mLabelProxyHost, mLabelProxyPass, mLabelProxyPort, mLabelProxyUser });
        layout.linkSize(SwingConstants.VERTICAL, new Component[] { mTextProxyHost, mTextProxyPass, mTextProxyPort, mTextProxyUser });

        // pack sizes the frame to the layout's preferred size, which stays final since the frame
        // is not resizable.
        pack();
    }

    /** Private method (this class only) */
    private void mButtonSaveActionPerformed(ActionEvent evt) {
        // check proxy type
        if (null == mParent.getConfigure().get("proxytype")) {
            // For each key, the configuration lookup decides the call: null means no stored value,
            // so insert, otherwise update. For example, a first save with no stored proxyport
            // inserts it, and later saves update it. Text values are trimmed first, so " 8080 " is
            // stored as "8080". mProxyType holds NONE, HTTP or SOCKS, set by onCreate or by the
            // last radio click.
            mSQLiteAdapter.insertPreference("proxytype", mProxyType);
        } else {
            mSQLiteAdapter.updatePreference("proxytype", mProxyType);
        }

        // check proxy host
        if (null == mParent.getConfigure().get("proxyhost")) {
            mSQLiteAdapter.insertPreference("proxyhost", mTextProxyHost.getText().trim());
        } else {
            mSQLiteAdapter.updatePreference("proxyhost", mTextProxyHost.getText().trim());
        }

        // check proxy port
        if (null == mParent.getConfigure().get("proxyport")) {
            mSQLiteAdapter.insertPreference("proxyport", mTextProxyPort.getText().trim());
        } else {
            mSQLiteAdapter.updatePreference("proxyport", mTextProxyPort.getText().trim());
        }

        // check proxy user
        if (null == mParent.getConfigure().get("proxyuser")) {
            mSQLiteAdapter.insertPreference("proxyuser", mTextProxyUser.getText().trim());
        } else {
            mSQLiteAdapter.updatePreference("proxyuser", mTextProxyUser.getText().trim());
        }

        // check proxy pass
        if (null == mParent.getConfigure().get("proxypass")) {
            mSQLiteAdapter.insertPreference("proxypass", mTextProxyPass.getText().trim());
        } else {
            mSQLiteAdapter.updatePreference("proxypass", mTextProxyPass.getText().trim());
        }

        // After all five writes the window closes and releases its resources.
        dispose();
    }

    /** Private method (this class only) */
    private void mRadioProxyHttpActionPerformed(ActionEvent evt) {
        // set protocol type
        mProxyType = "HTTP";
    }

    /** Private method (this class only) */
    private void mRadioProxySocksActionPerformed(ActionEvent evt) {
        // set protocol type
        mProxyType = "SOCKS";
    }

    /** Private method (this class only) */
    private void mRadioProxyNoneActionPerformed(ActionEvent evt) {
        // set protocol type
        mProxyType = "NONE";
    }

    /** Private method (this class only) */
    private void onCreate() {
        // インスタンスを取得します。
        mSQLiteAdapter = mParent.getSQLiteAdapter();

        // check protocol type
        mProxyType = mParent.getConfigure().get("proxytype");
        // Matching is exact and case-sensitive, so a stored "http" is not recognised and drops to
        // the fallback branch. The text fields below are filled straight from the configuration; a
        // missing key gives null, which leaves the field empty.
        if ("NONE".equals(mProxyType)) {
            mRadioProxyNone.setSelected(true);
        } else if ("HTTP".equals(mProxyType)) {
            mRadioProxyHttp.setSelected(true);
        } else if ("SOCKS".equals(mProxyType)) {
            mRadioProxySocks.setSelected(true);
        } else {
            // Any missing or unrecognised type falls back to None, on the screen and in what a
            // save stores (setSelected does not fire the button's action listener).
            mProxyType = "NONE";
            mRadioProxyNone.setSelected(true);
        }

        // set proxy host
        mTextProxyHost.setText(mParent.getConfigure().get("proxyhost"));

        // set proxy port
        mTextProxyPort.setText(mParent.getConfigure().get("proxyport"));

        // set proxy user
        mTextProxyUser.setText(mParent.getConfigure().get("proxyuser"));

        // set proxy pass
        mTextProxyPass.setText(mParent.getConfigure().get("proxypass"));
    }

    /**
     * These getters hand out the live components; they are non-null once the constructor has run
     * initComponents.
     */
    public JLabel getLabelProxy() {
        return mLabelProxy;
    }

    public JLabel getLabelProxyHost() {
        return mLabelProxyHost;
    }

    public JLabel getLabelProxyPort() {
        return mLabelProxyPort;
    }

    public JLabel getLabelProxyUser() {
        return mLabelProxyUser;
    }

    public JLabel getLabelProxyPass() {
        return mLabelProxyPass;
    }

    public JRadioButton getRadioProxyNone() {
        return mRadioProxyNone;
    }

    public JButton getButtonSave() {
        return mButtonSave;
    }

    /** ButtonGroup */
    private ButtonGroup mButtonGroupProxy;
    /** JButton */
    private JButton     mButtonSave;
    /** JLabel */
    private JLabel      mLabelProxy;
    /**
     * These fields are declared after the methods but are assigned only in initComponents.
     */
    private JLabel      mLabelProxyHost;
    private JLabel      mLabelProxyPass;
    private JLabel      mLabelProxyPort;
    private JLabel      mLabelProxyUser;
    /** JRadioButton */
    private JRadioButton mRadioProxyHttp;
    /**
     * All three radios are in mButtonGroupProxy, so selecting one deselects the others.
     */
    private JRadioButton mRadioProxyNone;
    private JRadioButton mRadioProxySocks;
    /** JTextField */
    private JTextField  mTextProxyHost;
    private JTextField  mTextProxyPass;
    private JTextField  mTextProxyPort;
    private JTextField  mTextProxyUser;
}
