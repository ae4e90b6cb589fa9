/*
 * Editor for a VPN entry made up of a name, a connection name stored as the path, and a command
 * template held in the parameter field. The constructor hides the scheme label and Refer, locks
 * the parameter field, and fills it with a template chosen by operating system. Save requires only
 * a name and a path, then inserts a row when the id is null or updates the row with that id, and
 * closes the dialog.
 */
package jp.co.quanetro.spass;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import jp.co.quanetro.lib.SQLiteAdapter;

/**
 * IDaaS パスワードワンタイム化ツール(SlinkPass for OSS) VPNクライアントエディタ
 */
public class SlinkPassEditorVpn extends SlinkPassEditorAbstract {

    private static final long serialVersionUID = 1L;
    /** 親画面 */
    private SlinkPass mParent;
    /** SQLite アダプタ */
    private SQLiteAdapter mSQLiteAdapter;
    /** ID */
    private String mId;

    /**
     * コンストラクタ
     * @param parent 親画面
     * @param data ID、名前、パス、パラメータ
     */
    public SlinkPassEditorVpn(SlinkPass parent, String[] data) {
        // エディタ抽象クラス
        super(parent, data[1], data[2], data[3]);
        mParent = parent;
        mSQLiteAdapter = mParent.getSQLiteAdapter();
        // A null id marks a new entry, which decides between insert and update when saving.
        mId = data[0];

        getLabelScheme().setVisible(false);
        // Refer is hidden, which is why its handler below does nothing.
        getButtonRefer().setVisible(false);
        this.setTitle(mParent.getResourceBundle().getString("SlinkPassEditorVpn.title")); //$NON-NLS-1$
        getLabelName().setText(mParent.getResourceBundle().getString("SlinkPassEditorVpn.mLabelName.text")); //$NON-NLS-1$
        getLabelPath().setText(mParent.getResourceBundle().getString("SlinkPassEditorVpn.mLabelPath.text")); //$NON-NLS-1$
        getButtonSave().setText(mParent.getResourceBundle().getString("SlinkPassEditorVpn.mButtonSave.text")); //$NON-NLS-1$
        getLabelParam().setText(mParent.getResourceBundle().getString("SlinkPassEditorVpn.mLabelParam.text")); //$NON-NLS-1$
        // Read-only, so on Windows and macOS only the template set below is saved.
        getTextParam().setEditable(false);

        String os = System.getProperty("os.name"); //$NON-NLS-1$
        // These assignments replace the parameter passed in from the data array, so an edited
        // entry always takes the current template.
        if (os.startsWith("Windows")) { //$NON-NLS-1$
            getTextParam().setText("rasdial profile %{id} %{pw}"); //$NON-NLS-1$
        } else if (os.startsWith("Mac")) { //$NON-NLS-1$
            getTextParam().setText("scutil --nc start profile --user %{id} --password %{pw}"); //$NON-NLS-1$
        } else {
            // On other systems the parameter row is hidden, but the field keeps the value passed
            // in and that value is still saved.
            getLabelParam().setVisible(false);
            getTextParam().setVisible(false);
        }
    }

    /**
     * パスボタン押下
     * @param evt アクションイベント
     */
    @Override
    public void buttonReferActionPerformed(ActionEvent evt) {
    }

    /**
     * 保存ボタン押下
     * @param evt アクションイベント
     */
    @Override
    public void buttonSaveActionPerformed(ActionEvent evt) {
        String result = checkInput();
        if (null != result) {
            JOptionPane.showOptionDialog(this,
                                         new JLabel(result),
                                         mParent.getResourceBundle().getString("SlinkPass.dialog.title.error"), //$NON-NLS-1$
                                         JOptionPane.DEFAULT_OPTION ,
                                         JOptionPane.ERROR_MESSAGE,
                                         UIManager.getIcon("OptionPane.errorIcon"), //$NON-NLS-1$
                                         mParent.getButtonsMessageDialog(),
                                         mParent.getButtonsMessageDialog()[0]);
            return;
        }
        // Every value is stored trimmed, including the fixed template.
        if (null == mId) {
            mSQLiteAdapter.insertVpnClient(getTextName().getText().trim(),
                                           getTextPath().getText().trim(),
                                           getTextParam().getText().trim());
        } else {
            mSQLiteAdapter.updateVpnClient(mId,
                                           getTextName().getText().trim(),
                                           getTextPath().getText().trim(),
                                           getTextParam().getText().trim());
        }
        this.dispose();
    }

    /**
     * VPN情報チェック
     * @return エラーメッセージ
     */
    private String checkInput() {

        // Only emptiness is checked, in order, so only the first missing value is reported.
        if ("".equals(getTextName().getText().trim())) { //$NON-NLS-1$
            return mParent.getResourceBundle().getString("SlinkPassEditorVpn.dialog.error.noname"); //$NON-NLS-1$
        }

        if ("".equals(getTextPath().getText().trim())) { //$NON-NLS-1$
            return mParent.getResourceBundle().getString("SlinkPassEditorVpn.dialog.error.nopath"); //$NON-NLS-1$
        }

        return null;
    }
}
