/*
 * Lets the user pick the browser the program records under the "scheme" preference, then validates
 * the entry and stores it through the parent's SQLite adapter. The constructor keeps the parent,
 * builds the widgets and then loads the current "scheme" value from the parent's configuration.
 * Refer fills the text field from a file chooser. Save runs checkInput; if that returns a message
 * it is shown, otherwise the trimmed text is inserted or updated and the frame closes.
 */
package jp.co.quanetro.spass;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

import jp.co.quanetro.lib.SQLiteAdapter;
import jp.co.quanetro.spass.components.SlinkPassFileFilter;

/**
 * IDaaS パスワードワンタイム化ツール(SlinkPass for OSS) ブラウザ設定
 */
public class SlinkPassBrowser extends JFrame {

    private static final long serialVersionUID = 1L;
    /** 親画面 */
    private SlinkPass mParent;
    /** SQLite アダプタ */
    private SQLiteAdapter mSQLiteAdapter;
    /** ブラウザ表示ラベル */
    private JLabel mLabelBrowser;
    /** ブラウザ指定ボタン */
    private JButton mButtonRefer;
    /** 保存ボタン */
    private JButton mButtonSave;
    /** ブラウザ指定入力欄 */
    private JTextField mTextBrowser;

    /**
     * コンストラクタ
     * @param parent SlinkPass
     */
    public SlinkPassBrowser(SlinkPass parent) {
        // SlinkPass Frame
        this.mParent = parent;

        // Preference Frame
        initComponents();
        // Must run after initComponents, which creates mTextBrowser, and after mParent is set,
        // because it takes the adapter from the parent; the save handler relies on that adapter
        // being in place.
        onCreate();
    }

    /**
     * 部品初期化
     */
    private void initComponents() {
        mLabelBrowser = new JLabel();
        mTextBrowser = new JTextField();
        mButtonSave = new JButton();
        mButtonRefer = new JButton();

        // Closing with the window control only disposes this frame, so unsaved edits are dropped
        // and nothing is written.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("jp/co/quanetro/res/Bundle"); //$NON-NLS-1$
        setTitle(bundle.getString("SlinkPassBrowser.title")); //$NON-NLS-1$
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/jp/co/quanetro/res/SlinkPass48.png"))); //$NON-NLS-1$
        // Minimum and maximum are the same and resizing is off, so the frame keeps one fixed size.
        setMaximumSize(new java.awt.Dimension(360, 97));
        setMinimumSize(new java.awt.Dimension(360, 97));
        setName(""); //$NON-NLS-1$
        setResizable(false);

        mLabelBrowser.setText(bundle.getString("SlinkPassBrowser.mLabelBrowser.text")); //$NON-NLS-1$

        mButtonSave.setText(bundle.getString("SlinkPassBrowser.mButtonSave.text")); //$NON-NLS-1$
        mButtonSave.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                mButtonSaveActionPerformed(evt);
            }
        });

        mButtonRefer.setText(bundle.getString("SlinkPassBrowser.mButtonRefer.text")); //$NON-NLS-1$
        mButtonRefer.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mButtonReferActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Row one puts the label on the left and Refer on the right; row two is the full-width
        // text field; row three pushes Save to the right.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(mLabelBrowser)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 135, Short.MAX_VALUE)
                        .addComponent(mButtonRefer))
                    .addComponent(mTextBrowser, GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(mButtonSave)))
                .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(mLabelBrowser)
                    .addComponent(mButtonRefer))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mTextBrowser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(mButtonSave)
                .addContainerGap())
        );
        pack();
    }

    /**
     * 保存ボタン押下
     * @param evt アクションイベント
     */
    private void mButtonSaveActionPerformed(ActionEvent evt) {
        // A null result means the input passed; any other value is the message to show.
        String resultInput = checkInput();
        if (null != resultInput) {
            // Uses the parent's button labels, with the first as the default, and returns without
            // saving.
            JOptionPane.showOptionDialog(this,
                                         new JLabel(resultInput),
                                         mParent.getResourceBundle().getString("SlinkPass.dialog.title.warning"), //$NON-NLS-1$
                                         JOptionPane.DEFAULT_OPTION ,
                                         JOptionPane.ERROR_MESSAGE,
                                         UIManager.getIcon("OptionPane.errorIcon"), //$NON-NLS-1$
                                         mParent.getButtonsMessageDialog(),
                                         mParent.getButtonsMessageDialog()[0]);
            return;
        }

        // A missing "scheme" key in the parent's configuration means no row exists yet, so it
        // inserts; otherwise it updates.
        if (null == mParent.getConfigure().get("scheme")) { //$NON-NLS-1$
            // Stores the whole trimmed text, including any quotes and any arguments after the
            // closing quote, not just the path that checkInput checked.
            mSQLiteAdapter.insertPreference("scheme", mTextBrowser.getText().trim()); //$NON-NLS-1$
        } else {
            mSQLiteAdapter.updatePreference("scheme", mTextBrowser.getText().trim()); //$NON-NLS-1$
        }
        // Reached only after a successful check and write.
        this.dispose();
    }

    /**
     * ブラウザ指定ボタン押下
     * @param evt アクションイベント
     */
    private void mButtonReferActionPerformed(ActionEvent evt) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
        fileChooser.setFileFilter(new SlinkPassFileFilter(mParent.getResourceBundle().getString("SlinkPassBrowser.dialog.msg.filefilter"))); //$NON-NLS-1$

        int result = fileChooser.showDialog(this, mParent.getResourceBundle().getString("SlinkPassBrowser.dialog.button.select")); //$NON-NLS-1$
        // On cancel the field keeps its previous text.
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            // The chosen path is set without quotes; with no quote present, checkInput treats the
            // whole text as the path.
            mTextBrowser.setText(file.getPath());
        }
    }

    /**
     * 入力チェック
     * @return エラーメッセージ
     */
    private String checkInput() {

        // 空文字を許可する
        String browser = mTextBrowser.getText().trim();
        // Empty or blank input skips every check and is saved as an empty string.
        if (!"".equals(browser)) {

            String fullpath;
            // Without a double quote the entire trimmed text is taken as the path.
            if (!browser.contains("\"")) { //$NON-NLS-1$
                fullpath = browser;
            } else {
                // The first quote must be at index 0 and the last beyond index 1, so at least one
                // character lies between them; for example, "" alone fails because its last quote
                // is at index 1.
                if (!(browser.indexOf("\"") == 0 && browser.lastIndexOf("\"") > 1)) { //$NON-NLS-1$ //$NON-NLS-2$
                    return mParent.getResourceBundle().getString("SlinkPassBrowser.dialog.error.path"); //$NON-NLS-1$
                }
                // Removing the leading quote and cutting at the next quote yields the path; for
                // example, "C:\b x\a.exe" -x gives C:\b x\a.exe.
                fullpath = browser.substring(1);
                fullpath = fullpath.substring(0, fullpath.indexOf("\"")); //$NON-NLS-1$
            }

            File file = new File(fullpath);

            String os = System.getProperty("os.name"); //$NON-NLS-1$
            // On macOS only existence is checked, so a directory is accepted as well as a file.
            if (os.startsWith("Mac")) { //$NON-NLS-1$
                if (!file.exists()){
                    return mParent.getResourceBundle().getString("SlinkPassBrowser.dialog.error.path"); //$NON-NLS-1$
                }
            } else {
                // On other systems the path must exist and be a regular file; a directory is
                // rejected.
                if (!file.exists() || !file.isFile()){
                    return mParent.getResourceBundle().getString("SlinkPassBrowser.dialog.error.path"); //$NON-NLS-1$
                }
            }
        }
        return null;
    }

    /**
     * JFrame利用開始。
     */
    private void onCreate() {
        // Kept here because the save handler writes through it.
        mSQLiteAdapter = mParent.getSQLiteAdapter();

        // スキーマ
        mTextBrowser.setText(mParent.getConfigure().get("scheme")); //$NON-NLS-1$
    }

    /**
     * ブラウザ表示ラベルを取得。
     * @return ブラウザ表示ラベル
     */
    public JLabel getLabelBrowser() {
        return mLabelBrowser;
    }

    /**
     * 保存ボタンを取得。
     * @return 保存ボタン
     */
    public JButton getButtonSave() {
        return mButtonSave;
    }

    /**
     * ブラウザ指定ボタンを取得。
     * @return ブラウザ指定ボタン
     */
    public JButton getButtonRefer() {
        return mButtonRefer;
    }
}
