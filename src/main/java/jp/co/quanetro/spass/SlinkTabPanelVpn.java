/*
 * Shows the stored VPN client entries in a table and, when one is opened, fetches one-time
 * credentials from the configured server and then runs the entry's command with them filled in.
 * The constructor reads the shared secret and proxy settings from the parent's configuration once;
 * both are reused by every later open. Opening goes through three steps in order: a background
 * credential request, response parsing on the event thread, then a second background task that
 * starts the external process and streams its output into a modal progress dialog. Editing and
 * deleting both end by rebuilding the table from the database.
 */
package jp.co.quanetro.spass;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.table.TableModel;

import jp.co.quanetro.lib.MD5;
import jp.co.quanetro.lib.SQLiteAdapter;
import jp.co.quanetro.lib.QuanetroCommon;
import jp.co.quanetro.lib.QuanetroUtils;
import jp.co.quanetro.spass.components.SlinkPassTableCellEditorAndRenderer;
import jp.co.quanetro.spass.components.SlinkPassTableModel;

/**
 * VPN タブのパネルクラスです。
 *
 */
public class SlinkTabPanelVpn extends SlinkTabPanelAbstract {

    private static final long serialVersionUID = 1L;
    /**
     * Owner window that supplies configuration, the resource bundle, dialog button sets and the
     * database adapter.
     */
    private SlinkPass mParent;
    private SQLiteAdapter mSQLiteAdapter;
    /**
     * Proxy settings in the fixed order type, host, port, user, password, handed unchanged to
     * every credential request.
     */
    private String[] mProxy;
    /**
     * Secret read from the "_dsc" configuration key; it seeds the one-time password and decides
     * the last argument of the table model.
     */
    private String mSecret;

    /**
     * コンストラクタです。
     *
     * @param parent 親
     */
    public SlinkTabPanelVpn(SlinkPass parent) {
        mParent = parent;
        mSQLiteAdapter = parent.getSQLiteAdapter();
        // Read before initTable runs, because the table model's last argument depends on whether
        // this value is non-null and non-empty.
        mSecret = mParent.getConfigure().get("_dsc");

        // Table first, then proxy settings; initNetwork touches only the parent's configuration,
        // so neither step depends on the other.
        initTable();
        initNetwork();
    }

    /**
     * テーブルを初期化します。
     * １． 一覧を取得し、テーブルに設定する。
     * ２． セルエディター、セルレンダラーを設定する。
     */
    private void initTable() {
        // １． 一覧を取得し、テーブルに設定する。
        List<Map<String, String>> list = mSQLiteAdapter.selectVpnClient(null);
        // Each map from the adapter becomes one six-column row whose order (id, name, path, param,
        // create time, update time) is the layout that doEdit, doDele and doOpen index into.
        int count = list.size();
        // With no stored entries the model still gets one row of nulls rather than an empty array.
        String[][] rows = new String[1][6];
        if (count > 0) {
            // One more row than entries is allocated and that last row is left all null; for
            // example, three entries give four rows.
            rows = new String[count + 1][6];
            for (int i = 0; i < count; i++) {
                Map<String, String> map = list.get(i);
                rows[i][0] = map.get("id");
                rows[i][1] = map.get("name");
                rows[i][2] = map.get("path");
                rows[i][3] = map.get("param");
                rows[i][4] = map.get("create_time");
                rows[i][5] = map.get("update_time");
            }
        }

        // Only two columns are shown, while each row keeps all six values for the editor and
        // renderer.
        String[] cols = new String[]{"name", "operation"};
        Class<?>[] types = new Class<?>[]{String.class, JPanel.class};
        TableModel model = new SlinkPassTableModel(rows, cols, types, 
                null != mSecret && !"".equals(mSecret));
        getTable().setModel(model);
        // The last column is the operation column; its preferred width is set to zero here.
        getTable().getColumnModel().getColumn(cols.length - 1).setPreferredWidth(0);

        // ２． セルエディター、セルレンダラーを設定する。
        getTable().getColumn("name").setCellEditor(new SlinkPassTableCellEditorAndRenderer(this));
        getTable().getColumn("name").setCellRenderer(new SlinkPassTableCellEditorAndRenderer(this));
        getTable().getColumn("operation").setCellEditor(new SlinkPassTableCellEditorAndRenderer(this));
        getTable().getColumn("operation").setCellRenderer(new SlinkPassTableCellEditorAndRenderer(this));
    }

    /**
     * ネットワークを初期化します。
     */
    private void initNetwork() {
        String proxytype = mParent.getConfigure().get("proxytype");
        String proxyhost = mParent.getConfigure().get("proxyhost");
        String proxyport = mParent.getConfigure().get("proxyport");
        String proxyuser = mParent.getConfigure().get("proxyuser");
        String proxypass = mParent.getConfigure().get("proxypass");
        mProxy = new String[]{proxytype, proxyhost, proxyport, proxyuser, proxypass};
    }

    /**
     * 編集押下。
     *
     * @param data SQLite DB のデータ
     */
    @Override
    public void doEdit(String[] data) {
        // Only a complete six-value row is accepted, matching the row layout built in initTable;
        // anything else is ignored without a message.
        if (null == data || data.length != 6) {
            return;
        }

        // VPN の編集を表示
        SlinkPassEditorVpn slinkPassEditorVpn = new SlinkPassEditorVpn(mParent, data);
        QuanetroUtils.center(mParent, slinkPassEditorVpn);
        // The table is rebuilt only after the editor window is closed (disposed), so saved changes
        // show up then.
        slinkPassEditorVpn.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                initTable();
            }
        });
        slinkPassEditorVpn.setVisible(true);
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

        // showOptionDialog returns the index of the chosen button, so the comparison with
        // OK_OPTION (zero) means the first confirm button; closing the dialog returns -1 and
        // deletes nothing. The second button is the default focus.
        int i = JOptionPane.showOptionDialog(this,
                new JLabel(mParent.getResourceBundle().getString("SlinkTabPanelVpn.dialog.confirm")),
                mParent.getResourceBundle().getString("SlinkPass.dialog.title.confirm"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                UIManager.getIcon("OptionPane.questionIcon"),
                mParent.getButtonsConfirmDialog(),
                mParent.getButtonsConfirmDialog()[1]);
        if (i == JOptionPane.OK_OPTION) {
            // delete
            mSQLiteAdapter.deleteVpnClient(data[0]);
            // remove line
            initTable();
        }
    }

    /**
     * アカウント開く押下。
     *
     * @param data SQLite DB のデータ
     */
    @Override
    public void doOpen(String[] data) {
        if (null == data || data.length != 6) {
            return;
        }

        // Only the path (index 2) and param (index 3) are carried forward; both are passed through
        // to the second step after the credentials arrive.
        fetchCredentialAsync(data[2], data[3]);        
    }

    /**
     * 認証情報の取得（非同期）
     *
     * @param path
     * @param param
     */
    private void fetchCredentialAsync(String path, String param) {
        Logger.getLogger("slinkpass.logger").log(Level.FINE, "DEBUG - fetchCredentialAsync start");

        String server = "https://" + mParent.getConfigure().get("server")
                + "/api/credential.php";
        String pinnum = mParent.getConfigure().get("pn");
        String device = mParent.getConfigure().get("_device");
        String userid = mParent.getConfigure().get("uid");
        // Takes everything after the first '@'; for "user@example" this gives "example", and with
        // no '@' indexOf returns -1 so the whole user id is used.
        String tenant = userid.substring(userid.indexOf("@") + 1);
        // The user name is the MD5 hex of the device value, a '#', then the user id.
        String username = new MD5(device).asHex() + "#" + userid;
        // A fresh one-time password is made from the stored secret and the configured PIN on each
        // call.
        String password = QuanetroCommon.generateOTP(mSecret, pinnum);
        String version = mParent.getConfigure().get("vn");
        String os = System.getProperty("os.name");

        String params;
        try {
            params = "username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&tenant=" + URLEncoder.encode(tenant, "UTF-8")
                    + "&version=" + version
                    + "&os=" + URLEncoder.encode(os, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger("slinkpass.logger").log(Level.SEVERE,
                    "UnsupportedEncodingException", ex);
            // A null response makes onFetchCredentialResult return at once, so this failure is
            // only logged and no dialog is shown.
            onFetchCredentialResult(null, null, null);
            return;
        }

        final JOptionPane optionPane = new JOptionPane(
                mParent.getResourceBundle().getString("SlinkPassAccount.dialog.cancel"),
                JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION,
                new ImageIcon(getClass().getResource("/jp/co/quanetro/res/loading.gif")),
                mParent.getButtonsCancelDialog());
        // createDialog gives a modal dialog, so setVisible below blocks this thread until the
        // dialog is disposed.
        final JDialog dialog = optionPane.createDialog(mParent,
                mParent.getResourceBundle().getString("SlinkPass.dialog.title.result"));
        final SlinkSwingWorker slinkSwingWorker = new SlinkSwingWorker(server, params, mProxy) {
            @Override
            public void done() {
                Logger.getLogger("slinkpass.logger").log(Level.INFO, "DEBUG - fetchCredentialAsync finish");
                // Disposing the dialog is what ends the blocking setVisible call in the enclosing
                // method.
                dialog.dispose();

                String result = null;
                try {
                    // done runs after the task has finished or been cancelled, so get returns or
                    // throws immediately; on cancellation or failure result stays null and nothing
                    // further is shown.
                    result = get(TIMEOUT, TimeUnit.SECONDS);
                } catch (CancellationException ex) {
                    Logger.getLogger("slinkpass.logger").log(Level.INFO, "DEBUG - Fetch credential canceled");
                } catch (InterruptedException ex) {
                    Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "Fetch credential failed", ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "Fetch credential failed", ex);
                } catch (TimeoutException ex) {
                    Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "Fetch credential failed", ex);
                }
                SlinkTabPanelVpn.this.onFetchCredentialResult(result, path, param);
            }
        };
        // The worker must be started before the blocking setVisible, otherwise nothing would ever
        // dispose the dialog.
        slinkSwingWorker.execute();
        dialog.setVisible(true);
        if (null != optionPane.getValue()) {
            // The first cancel-dialog button means the user aborted; cancel(true) interrupts the
            // request, and done then sees a CancellationException.
            if (mParent.getButtonsCancelDialog()[0].equals(optionPane.getValue())) {
                slinkSwingWorker.cancel(true);
            }
        }
    }
    /**
     * 認証情報の取得結果
     *
     * @param response
     * @param path
     * @param param
     */
    private void onFetchCredentialResult(String response, String path, String param) {
        // Null means cancelled or failed before a response; those cases are logged elsewhere and
        // get no dialog.
        if (null == response) {
            return;
        }
        String message;
        if ("".equals(response)) {
            message = mParent.getResourceBundle().getString("SlinkPassAccount.dialog.error.");
        } else {
            int sIndex = response.indexOf("<code>");
            int eIndex = response.indexOf("</code>");
            // Plain text search, not XML parsing: for "<code>0</code>" sIndex is 0 and eIndex is
            // 7, so substring(6, 7) gives "0". A missing or misordered tag yields "".
            String code = 0 <= sIndex && sIndex < eIndex ? response.substring(sIndex + 6, eIndex)
                    : "";
            // Code "0" is the only success path; it skips the error dialog entirely and goes on to
            // connecting.
            if ("0".equals(code)) {
                Logger.getLogger("slinkpass.logger").log(Level.INFO, "Fetch Credential succeeded");
                sIndex = response.indexOf("<id>");
                eIndex = response.indexOf("</id>");
                // The offset 4 is the length of "<id>"; a missing id is only logged and connecting
                // still goes ahead with "".
                String id = 0 <= sIndex && sIndex < eIndex ? response.substring(sIndex + 4,
                        eIndex) : "";
                if ("".equals(id)) {
                    Logger.getLogger("slinkpass.logger").log(Level.CONFIG, "DEBUG - no id");
                }
                sIndex = response.indexOf("<password>");
                eIndex = response.indexOf("</password>");
                // The offset 10 is the length of "<password>".
                String pw = 0 <= sIndex && sIndex < eIndex ? response.substring(sIndex + 10,
                        eIndex) : "";
                if ("".equals(pw)) {
                    Logger.getLogger("slinkpass.logger").log(Level.CONFIG, "DEBUG - no password");
                }

                connectVpnAsync(path, param, id, pw);
                return;
            } else if (response.endsWith("Exception")) {
                code = "97";
            } else if ("".equals(code)) {
                // With no code tag, the whole response text is used as the code.
                code = response;
            }

            // Only codes in ERROR_CODES get their own message key; any other code falls back to
            // the generic key ending in a dot.
            if (Arrays.asList(QuanetroUtils.ERROR_CODES).contains(code)) {
                message = mParent.getResourceBundle().getString("SlinkPassAccount.dialog.error." + code);
            } else {
                message = mParent.getResourceBundle().getString("SlinkPassAccount.dialog.error.");
            }
        }
        Logger.getLogger("slinkpass.logger").log(Level.WARNING, message);
        JOptionPane.showOptionDialog(this, message, mParent.getResourceBundle().getString("SlinkPass.dialog.title.error"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
                UIManager.getIcon("OptionPane.errorIcon"),
                mParent.getButtonsMessageDialog(),
                mParent.getButtonsMessageDialog()[0]);
    }

    /**
     * VPN 接続（非同期）
     *
     * @param path
     * @param param
     * @param id
     * @param pw
     */
    private void connectVpnAsync(String path, String param, String id, String pw) {
        Logger.getLogger("slinkpass.logger").log(Level.FINE, "DEBUG - connectVpnAsync start");
        final JOptionPane optionPane = new JOptionPane(
                mParent.getResourceBundle().getString("SlinkTabPanelVpn.dialog.connect"),
                JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION,
                new ImageIcon(getClass().getResource("/jp/co/quanetro/res/loading.gif")),
                mParent.getButtonsCancelDialog());
        final JDialog dialog = optionPane.createDialog(mParent,
                mParent.getResourceBundle().getString("SlinkPass.dialog.title.result"));

        // Built on the event thread before the worker starts; cmd is null when the entry has no
        // path.
        final String[] cmd = prepareCmd(path, id, pw);
        SwingWorker<String, String> swingWorker = new SwingWorker<String, String>() {
            String os = System.getProperty("os.name");
            Process process = null;
            BufferedReader bufferedReader = null;

            @Override
            protected String doInBackground() {
                String result = "";
                try {
                    // On every system the command runs without a shell, and its error output is
                    // discarded so that a full pipe cannot stop it.
                    process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();

                    // Only standard output is read, decoded with the charset named by the
                    // sun.jnu.encoding system property.
                    bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(),
                            System.getProperty("sun.jnu.encoding")));
                    String line = bufferedReader.readLine();
                    while (null != line) {
                        if (!"".equals(line)) {
                            // Empty lines are dropped, and result holds all output so far, so each
                            // publish carries the full text rather than just the new line.
                            result += line + "\n";
                        }
                        // Publishing happens for every line read, including empty ones, which
                        // resend unchanged text.
                        publish(result);
                        line = bufferedReader.readLine();
                    }
                    process.waitFor();
                    // After a normal end the returned value is the exit code as text, not the
                    // output; on IOException or interruption the accumulated output (or "") is
                    // returned instead.
                    result = String.valueOf(process.exitValue());
                } catch (CancellationException ex) {
                    Logger.getLogger("slinkpass.logger").log(Level.INFO, "DEBUG - Connect VPN canceled 1");
                } catch (IOException ex) {
                    Logger.getLogger("slinkpass.logger").log(Level.INFO, "Connect VPN failed 1", ex);
                } catch (InterruptedException ex) {
                    Logger.getLogger("slinkpass.logger").log(Level.INFO, "Connect VPN failed 1", ex);
                } finally {
                    if (null != bufferedReader) {
                        try {
                            bufferedReader.close();
                        } catch (IOException ex) {
                            Logger.getLogger("slinkpass.logger").log(Level.SEVERE,
                                    "DEBUG - Close bufferedReader failed", ex);
                        }
                    }

                    // The process is destroyed in every case once reading stops, even after a
                    // normal exit.
                    if (null != process) {
                        process.destroy();
                    }
                }
                return result;
            }

            @Override
            public void process(java.util.List<String> chunks) {
                // Each chunk is the full output so far, so after the loop the dialog shows the
                // newest text, resized and re-centred.
                for (String str : chunks) {
                    optionPane.setMessage(str);
                    dialog.setContentPane(optionPane);
                    dialog.pack();
                    QuanetroUtils.center(mParent, dialog);
                }
            }

            @Override
            public void done() {
                try {
                    String result = get(300L, TimeUnit.SECONDS);

                    // On systems whose os.name starts with "Mac" the shown output is replaced by a
                    // fixed "started" message.
                    if (os.startsWith("Mac")) {
                        optionPane.setMessage(mParent.getResourceBundle().getString("SlinkTabPanelVpn.dialog.started"));
                    }
                    // An exit code of "0" gets the information icon; any other value, including
                    // leftover output after a failure, gets the warning icon.
                    if ("0".equals(result)) {
                        optionPane.setIcon(UIManager.getIcon("OptionPane.informationIcon"));
                    } else {
                        optionPane.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
                    }
                    // The dialog stays open with the message-dialog buttons, so the user closes
                    // it; unlike the credential step, done never disposes it.
                    optionPane.setOptions(mParent.getButtonsMessageDialog());
                    dialog.setContentPane(optionPane);
                    dialog.pack();
                    QuanetroUtils.center(mParent, dialog);
                    Logger.getLogger("slinkpass.logger").log(Level.INFO,
                            "Connect VPN result: {0}", result);
                } catch (CancellationException ex) {
                    Logger.getLogger("slinkpass.logger").log(Level.INFO, "DEBUG - Connect VPN canceled 2");
                    // On cancellation the process started in the background is destroyed here too.
                    if (null != process) {
                        process.destroy();
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "Connect VPN failed 2", ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "Connect VPN failed 2", ex);
                } catch (TimeoutException ex) {
                    Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "Connect VPN failed 2", ex);
                }
            }
        };
        swingWorker.execute();
        // Blocks until the user presses a button, since done only changes the dialog's content and
        // never closes it.
        dialog.setVisible(true);
        if (null != optionPane.getValue()) {
            // Cancellation is requested only when the chosen value equals the first cancel-dialog
            // button.
            if (mParent.getButtonsCancelDialog()[0].equals(optionPane.getValue())) {
                swingWorker.cancel(true);
            }
        }
    }

    /**
     * コマンドを組み立てます。
     *
     * @param path
     * @param id
     * @param pw
     * @return 組み立てたコマンド（引数ごとの配列）、パスが空の場合は null
     */
    private String[] prepareCmd(String path, String id, String pw) {

        // A null or empty path gives no command at all.
        if (null == path || "".equals(path)) {
            return null;
        }
        // The command is split into its arguments before id and pw go in, so each value stays
        // within its own argument whatever characters it holds.
        String[] cmd = QuanetroUtils.buildCommand(new String[0], path);

        // In each argument only the first "%{id}" and then the first "%{pw}" are replaced; both
        // tokens are five characters long, hence sIndex + 5. For "-u%{id}", sIndex is 2 and eIndex
        // is 7, giving "-u" plus the id.
        for (int i = 0; i < cmd.length; i++) {
            int sIndex = cmd[i].indexOf("%{id}");
            int eIndex = sIndex + 5;
            if (sIndex >= 0) {
                cmd[i] = cmd[i].substring(0, sIndex) + id + cmd[i].substring(eIndex);
            }
            sIndex = cmd[i].indexOf("%{pw}");
            eIndex = sIndex + 5;
            if (sIndex >= 0) {
                cmd[i] = cmd[i].substring(0, sIndex) + pw + cmd[i].substring(eIndex);
            }
        }

        // パスワードを含めないよう、置換前のコマンドを出力する
        Logger.getLogger("slinkpass.logger").log(Level.CONFIG, "DEBUG - Command: {0}", path);
        return cmd;
    }
}
