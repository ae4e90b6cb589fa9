/*
 * Tab panel that lists the saved web client entries from the SQLite adapter in a two-column table
 * and implements the open, edit and delete callbacks the cell editor calls. The renderer receives
 * each row as a six-element String array (id, name, path, param, create_time, update_time). Edit
 * and delete reload the whole table through initTable once the editor window closes or a delete is
 * confirmed. Open builds a sign-on URL carrying a one-time password from the stored secret and
 * hands it to the configured browser.
 */
package jp.co.quanetro.spass;

import java.awt.HeadlessException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.table.TableModel;

import jp.co.quanetro.lib.MD5;
import jp.co.quanetro.lib.SQLiteAdapter;
import jp.co.quanetro.lib.QuanetroCommon;
import jp.co.quanetro.lib.QuanetroUtils;
import jp.co.quanetro.spass.components.SlinkPassTableCellEditorAndRenderer;
import jp.co.quanetro.spass.components.SlinkPassTableModel;

/**
 * Web クライアント タブのパネルクラスです。
 *
 */
public class SlinkTabPanelWc extends SlinkTabPanelAbstract {

    private static final long serialVersionUID = 1L;
    private SlinkPass mParent;
    private SQLiteAdapter mSQLiteAdapter;
    /**
     * Read once at construction; doOpen and the table's secret flag both use this copy.
     */
    private String mSecret;

    /**
     * コンストラクタです。
     *
     * @param parent 親
     */
    public SlinkTabPanelWc(SlinkPass parent) {
        mParent = parent;
        mSQLiteAdapter = parent.getSQLiteAdapter();
        mSecret = mParent.getConfigure().get("_dsc");

        initTable();
    }

    /**
     * テーブルを初期化します。
     * １． 一覧を取得し、テーブルに設定する。
     * ２． セルエディター、セルレンダラーを設定する。
     */
    private void initTable() {
        // １． 一覧を取得し、テーブルに設定する。
        List<Map<String, String>> list = mSQLiteAdapter.selectWebClient(null);
        int count = list.size();
        // One row more than the list: the last row stays all null, which the renderer shows as
        // "Add", and doEdit then receives that array, still of length 6.
        String[][] rows = new String[count + 1][6];
        for (int i = 0; i < count; i++) {
            Map<String, String> map = list.get(i);
            rows[i][0] = map.get("id");
            rows[i][1] = map.get("name");
            rows[i][2] = map.get("path");
            rows[i][3] = map.get("param");
            rows[i][4] = map.get("create_time");
            rows[i][5] = map.get("update_time");
        }

        String[] cols = new String[]{"name", "operation"};
        Class<?>[] types = new Class<?>[]{String.class, JPanel.class};
        TableModel model = new SlinkPassTableModel(rows, cols, types,
                null != mSecret && !"".equals(mSecret));
        getTable().setModel(model);
        getTable().getColumnModel().getColumn(cols.length - 1).setPreferredWidth(0);

        // ２． セルエディター、セルレンダラーを設定する。
        getTable().getColumn("name").setCellEditor(new SlinkPassTableCellEditorAndRenderer(this));
        getTable().getColumn("name").setCellRenderer(new SlinkPassTableCellEditorAndRenderer(this));
        getTable().getColumn("operation").setCellEditor(new SlinkPassTableCellEditorAndRenderer(this));
        getTable().getColumn("operation").setCellRenderer(new SlinkPassTableCellEditorAndRenderer(this));
    }

    /**
     * 編集押下。
     *
     * @param data SQLite DB のデータ
     */
    @Override
    public void doEdit(String[] data) {
        if (null == data || data.length != 6) {
            return;
        }

        // Web クライアントの編集を表示
        SlinkPassEditorWc slinkPassEditorWc = new SlinkPassEditorWc(mParent, data);
        QuanetroUtils.center(mParent, slinkPassEditorWc);
        // windowClosed fires only after dispose, and the table reloads whether the editor saved or
        // not.
        slinkPassEditorWc.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                initTable();
            }
        });
        slinkPassEditorWc.setVisible(true);
    }

    /**
     * 削除押下。
     *
     * @param data SQLite DB のデータ
     */
    @Override
    public void doDele(String[] data) {
        if (null == data || data.length != 6) {
            return;
        }

        // Returns the chosen button's index, or -1 when the dialog is closed, so only the first
        // button deletes; the second is preselected.
        int i = JOptionPane.showOptionDialog(this,
                new JLabel(mParent.getResourceBundle().getString("SlinkTabPanelWc.dialog.confirm")),
                mParent.getResourceBundle().getString("SlinkPass.dialog.title.confirm"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                UIManager.getIcon("OptionPane.questionIcon"),
                mParent.getButtonsConfirmDialog(),
                mParent.getButtonsConfirmDialog()[1]);
        if (i == 0) {
            // delete
            mSQLiteAdapter.deleteWebClient(data[0]);
            // remove line
            initTable();
        }
    }

    /**
     * 開く押下。ワンタイムパスワードを付けたログインURLをブラウザで開き、ログイン後に登録先へ戻ります。
     *
     * @param data SQLite DB のデータ
     */
    @Override
    public void doOpen(String[] data) {
        if (null == data || data.length != 6) {
            return;
        }

        String pinnum = mParent.getConfigure().get("pn");
        String device = mParent.getConfigure().get("_device");
        String userid = mParent.getConfigure().get("uid");
        // "u1@t1" gives tenant "t1"; with no "@" indexOf is -1, so the whole userid is used.
        String tenant = userid.substring(userid.indexOf("@") + 1);
        // 32 hex digits of the device hash, "#", then the userid; URLEncoder below turns "#" into
        // "%23" and "@" into "%40".
        String username = new MD5(device).asHex() + "#" + userid;
        // Valid for the current 10-second window only.
        String password = QuanetroCommon.generateOTP(mSecret, pinnum);
        String version = mParent.getConfigure().get("vn");

        String backUrl = "https://" + data[2];
        backUrl += (backUrl.indexOf("?") > 0 ? "&" : "?") + "tenant=" + tenant;

        String url;
        try {
            // The password is hex digits and needs no encoding; version is appended as stored.
            url = "https://" + mParent.getConfigure().get("server")
                    + QuanetroUtils.URI_PATH_SIGNON
                    + "?username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + password
                    + "&version=" + version
                    + "&back=" + URLEncoder.encode(backUrl, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "UnsupportedEncodingException", ex);
            return;
        }

        // ブラウザの起動（URLにはワンタイムパスワードを含むためログに出さない）
        String browser = mParent.getConfigure().get("scheme");
        try {
            QuanetroUtils.launchBrowser(browser, url);
            Logger.getLogger("slinkpass.logger").log(Level.INFO, "Launch browser succeeded: {0}", browser);
        } catch (IOException ex) {
            Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "Launch browser failed", ex);
        } catch (HeadlessException ex) {
            Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "Launch browser failed", ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "Launch browser failed", ex);
        }
    }
}
