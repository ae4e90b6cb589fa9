/*
 * Editor for a rich-client entry: a name, an executable path and optional parameters. The
 * constructor takes an array of id, name, path and parameter, passes the last three to the base
 * form, hides the scheme prefix and applies bundle labels. Refer fills the path from a file
 * chooser. Save validates and then inserts a new row when the id is null or updates the row with
 * that id, and closes the dialog.
 */
package jp.co.quanetro.spass;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import jp.co.quanetro.lib.SQLiteAdapter;
import jp.co.quanetro.spass.components.SlinkPassFileFilter;

/**
 * IDaaS パスワードワンタイム化ツール(SlinkPass for OSS) リッチクライアントエディタ
 */
public class SlinkPassEditorRc extends SlinkPassEditorAbstract {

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
    public SlinkPassEditorRc(SlinkPass parent, String[] data) {
        // エディタ抽象クラス
        super(parent, data[1], data[2], data[3]);
        // Parent, adapter and id are assigned only after the base constructor returns; the
        // handlers that use them run only on clicks.
        mParent = parent;
        mSQLiteAdapter = mParent.getSQLiteAdapter();
        // A null id marks a new entry, which decides between insert and update when saving.
        mId = data[0];

        // The scheme prefix is hidden because this path is a local file, not a web address.
        getLabelScheme().setVisible(false);
        this.setTitle(mParent.getResourceBundle().getString("SlinkPassEditorRc.title")); //$NON-NLS-1$
        getLabelName().setText(mParent.getResourceBundle().getString("SlinkPassEditorRc.mLabelName.text")); //$NON-NLS-1$
        getLabelPath().setText(mParent.getResourceBundle().getString("SlinkPassEditorRc.mLabelPath.text")); //$NON-NLS-1$
        getLabelParam().setText(mParent.getResourceBundle().getString("SlinkPassEditorRc.mLabelParam.text")); //$NON-NLS-1$
        getButtonRefer().setText(mParent.getResourceBundle().getString("SlinkPassEditorRc.mButtonRefer.text")); //$NON-NLS-1$
        getButtonSave().setText(mParent.getResourceBundle().getString("SlinkPassEditorRc.mButtonSave.text")); //$NON-NLS-1$
    }

    /**
     * パスボタン押下
     * @param evt アクションイベント
     */
    @Override
    public void buttonReferActionPerformed(ActionEvent evt) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
        fileChooser.setFileFilter(new SlinkPassFileFilter(mParent.getResourceBundle().getString("SlinkPassEditorRc.dialog.msg.filefilter"))); //$NON-NLS-1$

        int result = fileChooser.showDialog(this, mParent.getResourceBundle().getString("SlinkPassEditorRc.dialog.button.select")); //$NON-NLS-1$
        // Cancelling leaves the current path unchanged.
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            getTextPath().setText(file.getPath());
        }
    }

    /**
     * 保存ボタン押下
     * @param evt アクションイベント
     */
    @Override
    public void buttonSaveActionPerformed(ActionEvent evt) {
        String result = checkInput();
        if (null != result) {
            // Shows the message with the parent's button labels, the first as default, and returns
            // without writing.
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
        // Every value is stored trimmed.
        if (null == mId) {
            mSQLiteAdapter.insertRichClient(getTextName().getText().trim(),
                                            getTextPath().getText().trim(),
                                            getTextParam().getText().trim());
        } else {
            mSQLiteAdapter.updateRichClient(mId,
                                            getTextName().getText().trim(),
                                            getTextPath().getText().trim(),
                                            getTextParam().getText().trim());
        }
        this.dispose();
    }

    /**
     * 実行ファイルチェック
     * @return エラーメッセージ
     */
    private String checkInput() {

        // Name and path are required; the checks run in order, so only the first failure is
        // reported.
        if ("".equals(getTextName().getText().trim())) { //$NON-NLS-1$
            return mParent.getResourceBundle().getString("SlinkPassEditorRc.dialog.error.noname"); //$NON-NLS-1$
        }

        if ("".equals(getTextPath().getText().trim())) { //$NON-NLS-1$
            return mParent.getResourceBundle().getString("SlinkPassEditorRc.dialog.error.nopath"); //$NON-NLS-1$
        }

        // The path is checked on disk only when the parameter field is empty; with parameters, any
        // non-empty path passes.
        if ("".equals(getTextParam().getText().trim())) { //$NON-NLS-1$
            File file = new File(getTextPath().getText().trim());
            String os = System.getProperty("os.name"); //$NON-NLS-1$
            // On macOS existence is enough, so a directory passes; elsewhere it must be a regular
            // file.
            if (os.startsWith("Mac")) { //$NON-NLS-1$
                if (!file.exists()){
                    return mParent.getResourceBundle().getString("SlinkPassEditorRc.dialog.error.path"); //$NON-NLS-1$
                }
            } else {
                if (!file.exists() || !file.isFile()){
                    return mParent.getResourceBundle().getString("SlinkPassEditorRc.dialog.error.path"); //$NON-NLS-1$
                }
            }
        }
        return null;
    }
}
