package jp.co.quanetro.spass;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import jp.co.quanetro.lib.SQLiteAdapter;
import jp.co.quanetro.lib.QuanetroCommon;

/**
 * IDaaS パスワードワンタイム化ツール(SlinkPass for OSS) Webクライアントエディタ
 */
public class SlinkPassEditorWc extends SlinkPassEditorAbstract {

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
    public SlinkPassEditorWc(SlinkPass parent, String[] data) {
        // エディタ抽象クラス
        super(parent, data[1], data[2], data[3]);
        mParent = parent;
        mSQLiteAdapter = mParent.getSQLiteAdapter();
        // A null id marks a new entry, which decides between insert and update when saving.
        mId = data[0];

        getLabelParam().setVisible(false);
        // Hidden, yet the field still holds the parameter passed in and it is saved with the
        // entry.
        getTextParam().setVisible(false);
        getButtonRefer().setVisible(false);
        this.setTitle(mParent.getResourceBundle().getString("SlinkPassEditorWc.title")); //$NON-NLS-1$
        getLabelName().setText(mParent.getResourceBundle().getString("SlinkPassEditorWc.mLabelName.text")); //$NON-NLS-1$
        getLabelPath().setText(mParent.getResourceBundle().getString("SlinkPassEditorWc.mLabelPath.text")); //$NON-NLS-1$
        // Uses a key from the account screen's section of the bundle rather than this editor's
        // section.
        getLabelScheme().setText(mParent.getResourceBundle().getString("SlinkPassAccount.mLabelScheme.text")); //$NON-NLS-1$
        getButtonSave().setText(mParent.getResourceBundle().getString("SlinkPassEditorWc.mButtonSave.text")); //$NON-NLS-1$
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
        if (null == mId) {
            mSQLiteAdapter.insertWebClient(getTextName().getText().trim(),
                                           getTextPath().getText().trim(),
                                           getTextParam().getText().trim());
        } else {
            mSQLiteAdapter.updateWebClient(mId,
                                           getTextName().getText().trim(),
                                           getTextPath().getText().trim(),
                                           getTextParam().getText().trim());
        }
        this.dispose();
    }

    /**
     * Webクライアント情報チェック
     * @return エラーメッセージ
     */
    private String checkInput() {

        // Name and path are required, checked in order, so only the first failure is reported.
        if ("".equals(getTextName().getText().trim())) { //$NON-NLS-1$
            return mParent.getResourceBundle().getString("SlinkPassEditorWc.dialog.error.noname"); //$NON-NLS-1$
        }

        if ("".equals(getTextPath().getText().trim())) { //$NON-NLS-1$
            return mParent.getResourceBundle().getString("SlinkPassEditorWc.dialog.error.nopath"); //$NON-NLS-1$
        }

        if (0 != QuanetroCommon.checkUrl("https://" + getTextPath().getText().trim())) { //$NON-NLS-1$
            return mParent.getResourceBundle().getString("SlinkPassEditorWc.dialog.error.path"); //$NON-NLS-1$
        }

        return null;
    }
}
