/*
 * Shows the rich-client application list from the SQLite store as a table and handles its edit,
 * delete and open actions. Opening an entry posts a credential query to the server's
 * registerip.php. On a reply with code 0 and a non-empty sessid, it launches the local
 * application. After a configured number of minutes it checks the process list for that
 * application and posts the alive-or-not result back under the session id captured at launch. The
 * fields mSecret, mProxy and mSessid are set here and shared by these steps.
 */
package jp.co.quanetro.spass;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
 * RichClient タブパネル
 */
public class SlinkTabPanelRc extends SlinkTabPanelAbstract {
	// Generated serialVersionUID
	private static final long serialVersionUID = 1L;

	/** 親 */
	private SlinkPass mParent;

	/** SQLite ADAPTER */
	private SQLiteAdapter mSQLiteAdapter;

	/** ネットワーク */
	private String[] mProxy;

	/** APP XML */
	private String mAppxml;

	/** シークレットキー */
	private String mSecret;

	/** 端末のIPアドレス */
	private String mIPAddr;

	/** セッション識別子 */
	private String mSessid;

	/**
	 * パネル構築
	 * @param parent 親
	 */
	public SlinkTabPanelRc(SlinkPass parent) {
		// 親
		mParent = parent;
		// SQLite ADAPTER
		mSQLiteAdapter = parent.getSQLiteAdapter();
		// シークレットキー
		mSecret = mParent.getConfigure().get("_dsc");
		// 端末IPアドレス
		mIPAddr = QuanetroCommon.getLocalIpAddress();

		// テーブル初期化
		initTable();
		// ネットワーク初期化
		initNetwork();
		// APP XML を非同期で取得する
		initAppxmlAsync();
	}

	/**
	 * テーブル初期化
	 */
	private void initTable() {
		// テーブルモデル
		List<Map<String, String>> list = mSQLiteAdapter.selectRichClient(null);
		// With no stored rows, rows stays a single row of six nulls; with rows, the array gets
		// count+1 rows, so the last row is always all nulls.
		int count = list.size();
		String[][] rows = new String[1][6];
		if (count > 0) {
			rows = new String[count + 1][6];
			for (int i = 0; i < count; i++) {
				Map<String, String> map = list.get(i);
				// Column order 0..5 is id, name, path, param, create_time, update_time; doEdit,
				// doDele and doOpen require exactly these six entries and read data[0], data[2]
				// and data[3] by position.
				rows[i][0] = map.get("id");
				rows[i][1] = map.get("name");
				rows[i][2] = map.get("path");
				rows[i][3] = map.get("param");
				rows[i][4] = map.get("create_time");
				rows[i][5] = map.get("update_time");
			}
		}

		// テーブルカラムモデル
		String[] cols = new String[2];
		cols[0] = "name";
		cols[1] = "operation";

		Class<?>[] types = new Class[2];
		types[0] = String.class;
		types[1] = JPanel.class;

		// The last argument is true only when a non-null, non-empty secret key is configured, the
		// same test initAppxmlAsync uses to decide whether to fetch.
		TableModel model = new SlinkPassTableModel(rows, cols, types, null != mSecret && !"".equals(mSecret));

		getTable().setModel(model);
		// The last column, operation, is given a preferred width of 0.
		getTable().getColumnModel().getColumn(cols.length - 1).setPreferredWidth(0);
		getTable().getColumn("name").setCellEditor(new SlinkPassTableCellEditorAndRenderer(this));
		getTable().getColumn("name").setCellRenderer(new SlinkPassTableCellEditorAndRenderer(this));
		getTable().getColumn("operation").setCellEditor(new SlinkPassTableCellEditorAndRenderer(this));
		getTable().getColumn("operation").setCellRenderer(new SlinkPassTableCellEditorAndRenderer(this));
	}

	/**
	 * ネットワーク初期化
	 */
	private void initNetwork() {
		// プロキシタイプ
		String proxytype = mParent.getConfigure().get("proxytype");
		// プロキシサーバ
		String proxyhost = mParent.getConfigure().get("proxyhost");
		// プロキシポート
		String proxyport = mParent.getConfigure().get("proxyport");
		// プロキシユーザ(ID)
		String proxyuser = mParent.getConfigure().get("proxyuser");
		// プロキシユーザ(パスワード)
		String proxypass = mParent.getConfigure().get("proxypass");

		// SlinkSwingWorker receives these values by position, so the order type, host, port, user,
		// password must not change.
		mProxy = new String[] { proxytype, proxyhost, proxyport, proxyuser, proxypass };
	}

	/**
	 * APP XML を非同期で取得する
	 */
	private void initAppxmlAsync() {
		// Without a secret key nothing is fetched and mAppxml keeps its default null rather than
		// the empty string set below.
		if (null == mSecret || "".equals(mSecret)) {
			return;
		}

		// APP XML
		mAppxml = "";

		// API URI
		String server = "https://" + mParent.getConfigure().get("server") + "/api/applist.xml";
		// パラメータ
		String params = "";

		// 非同期処理
		SlinkSwingWorker slinkSwingWorker = new SlinkSwingWorker(server, params, mProxy) {
			@Override
			public void done() {
				try {
					// done runs on the event thread only after the background work has finished,
					// so get returns the finished result rather than waiting out TIMEOUT; an empty
					// string is treated as a failed fetch and shown in the parent's error label.
					mAppxml = get(TIMEOUT, TimeUnit.SECONDS);
					if (!"".equals(mAppxml)) {
						Logger.getLogger("slinkpass.logger").log(Level.FINE, "DEBUG - Fetch appxml succeeded");
					} else {
						mParent.getLabelErrors().setText(mParent.getResourceBundle().getString("SlinkPass.mLabelErrors.appxml"));
					}
				} catch (InterruptedException e) {
					Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "DEBUG - Fetch appxml failed", e);
				} catch (ExecutionException e) {
					Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "DEBUG - Fetch appxml failed", e);
				} catch (TimeoutException e) {
					Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "DEBUG - Fetch appxml failed", e);
				}
			}
		};
		slinkSwingWorker.execute();
	}

	/**
	 * 編集処理
	 * @param data テーブルのデータ
	 */
	@Override
	public void doEdit(String[] data) {
		// Any array that is not exactly six entries, the width built by initTable, is ignored.
		if (null == data || data.length != 6) {
			return;
		}

		// 編集 ダイアログ
		SlinkPassEditorRc slinkPassEditorRc = new SlinkPassEditorRc(mParent, data);
		// センター配置
		QuanetroUtils.center(mParent, slinkPassEditorRc);
		// ウィンドウクローズ イベント ハンドラ
		slinkPassEditorRc.addWindowListener(new WindowAdapter() {
			// Reloading on close makes the table show whatever the editor saved; the reload runs
			// only once the dialog is disposed, not when it is merely hidden.
			@Override
			public void windowClosed(WindowEvent e) {
				// テーブル初期化
				initTable();
			}
		});
		// 編集 ダイアログ 表示
		slinkPassEditorRc.setVisible(true);
	}

	/**
	 * 削除処理
	 * @param data テーブルのデータ
	 */
	@Override
	public void doDele(String[] data) {
		// The confirm dialog preselects button index 1, and only index 0 deletes the row by its id
		// in data[0] and then reloads the table; closing the dialog returns -1 and deletes
		// nothing.
		if (null == data || data.length != 6) {
			return;
		}

		// 削除確認モーダルダイアログ
		int i = JOptionPane.showOptionDialog(
			this,
			new JLabel(mParent.getResourceBundle().getString("SlinkTabPanelRc.dialog.confirm")),
			mParent.getResourceBundle().getString("SlinkPass.dialog.title.confirm"),
			JOptionPane.DEFAULT_OPTION,
			JOptionPane.QUESTION_MESSAGE,
			UIManager.getIcon("OptionPane.questionIcon"),
			mParent.getButtonsConfirmDialog(),
			mParent.getButtonsConfirmDialog()[1]
		);

		// 「はい」の場合、削除処理を行う
		if (i == 0) {
			// テーブルデータを削除する
			mSQLiteAdapter.deleteRichClient(data[0]);
			// テーブルを初期化する
			initTable();
		}
	}

	/**
	 * 開く
	 * @param data テーブルのデータ
	 */
	@Override
	public void doOpen(String[] data) {
		// data[2] is the application path and data[3] its launch parameter, both passed on
		// unchanged.
		if (null == data || data.length != 6) {
			return;
		}

		// RichClient アプリ登録非同期
		registerApplicationAsync(data[2], data[3]);
	}

	/**
	 * 認証単位となる文字列(SSOID Microsoft Windows)をAPP名から求める
	 *
	 * @param filename APP名
	 * @return 認証単位となる文字列(SSOID)
	 */
	private String parseSsoid(String filename) {
		// A null or empty name gives null, unlike the empty string returned on non-Windows
		// systems.
		if (null == filename || "".equals(filename)) {
			return null;
		}

		String ssoid = "";
		String filenameWithoutExtension = filename; // 拡張子除いたファイル名
		// The test is > 0, not >= 0, so a name whose only dot is its first character, such as
		// ".profile", keeps its full text; "tool.exe" becomes "tool".
		if (filename.lastIndexOf(".") > 0) {
			filenameWithoutExtension = filename.substring(0, filename.lastIndexOf("."));
		}

		String os = System.getProperty("os.name");
		// Only on Windows does the ssoid become the base name; elsewhere it stays "", so
		// "tool.exe" gives "tool" on Windows and "" on other systems.
		if (os.startsWith("Windows")) {
			ssoid = filenameWithoutExtension;
		}

		Logger.getLogger("slinkpass.logger").log(Level.FINE, "DEBUG - Parse ssoid succeeded - name:{0} ssoid:{1}", new String[] { filenameWithoutExtension, ssoid });

		return ssoid;
	}

	/**
	 * クエリストリングを作成する
	 * @param path パス
	 * @return パラメータ
	 */
	private String prepareUriParams(String path) {
		String params = "";

		String pinnum = mParent.getConfigure().get("pn");    // PIN
		String device = mParent.getConfigure().get("_device"); // デバイスID
		String userid = mParent.getConfigure().get("uid");   // ユーザーID
		// Takes the text after the first "@": "user@tenant1" gives "tenant1"; with no "@", indexOf
		// returns -1 and the whole user id is used.
		String tenant = userid.substring(userid.indexOf("@") + 1);      // テナント名
		// The user name sent is the MD5 hex of the device id, then "#", then the full user id.
		String username = new MD5(device).asHex() + "#" + userid;       // ユーザー名
		String password = QuanetroCommon.generateOTP(mSecret, pinnum);   // パスワード
		String version = mParent.getConfigure().get("vn");   // バージョン
		String os = System.getProperty("os.name");      // OS

		// APPファイル名
		String filename = QuanetroUtils.parseFilename(path);
		// 認証単位となる文字列(SSOID Microsoft Windows)
		String ssoid = parseSsoid(filename);

		// Every value except version is URL-encoded; the IP address is sent only as its MD5 hex,
		// under "ia".
		try {
			// クエリストリングを作成する
			params = "username="
				+ URLEncoder.encode(username, "UTF-8")
				+ "&password="
				+ URLEncoder.encode(password, "UTF-8")
				+ "&tenant="
				+ URLEncoder.encode(tenant, "UTF-8")
				+ "&app="
				+ URLEncoder.encode(ssoid, "UTF-8")
				+ "&ia="
				+ URLEncoder.encode(new MD5(mIPAddr).asHex(), "UTF-8")
				+ "&version="
				+ version
				+ "&os="
				+ URLEncoder.encode(os, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// A null response makes onRegisterApplicationResult return at once, so the effect here
			// is only that params stays "" and registerApplicationAsync stops before contacting
			// the server.
			Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "UnsupportedEncodingException", e);

			// Rich ClientのAPPを登録する結果を処理する
			onRegisterApplicationResult(null, null, null);
		}

		return params;
	}

	/**
	 * Rich ClientのAPPを起動する
	 * @param path パス
	 * @param param パラメータ
	 */
	private void registerApplicationAsync(String path, String param) {
		Logger.getLogger("slinkpass.logger").log(Level.FINER, "DEBUG - registerApplicationAsync start");

		// API URI
		String server = "https://" + mParent.getConfigure().get("server") + "/api/registerip.php";
		// パラメータ
		String params = prepareUriParams(path);
		// パラメータが空の場合、処理中断
		if ("".equals(params)) {
			// An empty parameter string, from a failed encoding, ends the launch before any dialog
			// or request.
			return;
		}

		// モーダルダイアログ
		JOptionPane optionPane = new JOptionPane(
			mParent.getResourceBundle().getString("SlinkPassAccount.dialog.cancel"),
			JOptionPane.WARNING_MESSAGE,
			JOptionPane.YES_NO_CANCEL_OPTION,
			new ImageIcon(getClass().getResource("/jp/co/quanetro/res/loading.gif")),
			mParent.getButtonsCancelDialog()
		);
		// The dialog is modal, so the setVisible call below blocks until done() disposes it or the
		// user presses a button; execute must therefore come before setVisible.
		JDialog dialog = optionPane.createDialog(
			mParent,
			mParent.getResourceBundle().getString("SlinkPass.dialog.title.result")
		);

		// dialog and optionPane are read from inside done, so they must stay effectively final
		// locals.
		SlinkSwingWorker slinkSwingWorker = new SlinkSwingWorker(server, params, mProxy) {
			@Override
			public void done() {
				// Disposing first releases the blocked setVisible call whatever the outcome of the
				// request.
				Logger.getLogger("slinkpass.logger").log(Level.INFO, "DEBUG - registerApplicationAsync finish");

				// モーダルダイアログ非表示
				dialog.dispose();

				// 認証結果
				String result = null;

				try {
					// After cancel(true) get throws CancellationException; result then stays null
					// and onRegisterApplicationResult returns without any dialog, as it does after
					// errors and timeouts.
					result = get(TIMEOUT, TimeUnit.SECONDS);
				} catch (CancellationException e) {
					Logger.getLogger("slinkpass.logger").log(Level.INFO, "DEBUG - Launch application canceled");
				} catch (InterruptedException e) {
					Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "Launch application failed", e);
				} catch (ExecutionException e) {
					Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "Launch application failed", e);
				} catch (TimeoutException e) {
					Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "Launch application failed", e);
				}

				// Rich ClientのAPPを登録する結果を処理する
				onRegisterApplicationResult(result, path, param);
			}
		};
		// The worker starts before the modal dialog opens, because opening it blocks this thread.
		slinkSwingWorker.execute();
		// モーダルダイアログ 表示
		dialog.setVisible(true);
		// キャンセル処理
		if (null != optionPane.getValue() && mParent.getButtonsCancelDialog()[0].equals(optionPane.getValue())) {
			// Pressing button 0 of the cancel buttons interrupts the worker; its done still runs
			// and disposes the dialog.
			slinkSwingWorker.cancel(true);
		}
	}

	/**
	 * Rich ClientのAPPを登録する結果を処理する
	 * @param response
	 * @param path パス
	 * @param param パラメータ
	 */
	private void onRegisterApplicationResult(String response, String path, String param) {
		// Null comes from cancellation, timeout or failure and deliberately shows nothing to the
		// user.
		if (null == response) {
			return;
		}

		String message;

		// The code is the text between the first "<code>" and "</code>"; the +6 skips the opening
		// tag, so "<code>0</code>" yields "0", and missing or reversed tags yield "".
		if (!"".equals(response)) {
			// code 要素の開始位置
			int sIndex = response.indexOf("<code>");
			// code 要素の終了位置
			int eIndex = response.indexOf("</code>");
			// code の値
			String code = 0 <= sIndex && sIndex < eIndex ? response.substring(sIndex + 6, eIndex) : "";

			// 成功の場合
			if ("0".equals(code)) {
				// Same extraction for sessid, where 8 is the length of "<sessid>":
				// "<sessid>ab12</sessid>" yields "ab12", stored in the field for the status report
				// later.
				sIndex = response.indexOf("<sessid>");	// sessid 要素の開始位置
				eIndex = response.indexOf("</sessid>");	// sessid 要素の終了位置
				// sessid の値
				mSessid = 0 <= sIndex && sIndex < eIndex ? response.substring(sIndex + 8, eIndex) : "";
				// 本当に成功の場合
				if (!"".equals(mSessid)) {
					Logger.getLogger("slinkpass.logger").log(Level.INFO, "Register application succeeded");

					try {
						// APPを起動する
						QuanetroUtils.launchApplication(path, param, path.contains("/") || path.contains("\\"));
						Logger.getLogger("slinkpass.logger").log(Level.INFO, "Launch Application succeeded: {0} {1}", new String[] { path, param });

						// アプリケーションの状態を非同期で取得しに行く
						startApplicationTimerAsync(path);

						// Returning here skips the error dialog, which every other branch ends
						// with.
						return;
					} catch (IOException e) {
						Logger.getLogger("slinkpass.logger").log(Level.INFO, "Launch Application failed", e);

						// エラーメッセージ
						message = "Launch Application failed: " + e.getMessage();
					}
				// Webサーバーエラーの場合
				} else {
					// エラーメッセージ
					message = "Server error: Invalid session";
				}
			// エラーの場合
			} else {
				// 例外の場合、コードを 97 (Exception) に設定する
				if (response.endsWith("Exception")) {
					// A response ending in "Exception" is mapped to code 97.
					code = "97";
				// それ以外の場合、Webサーバーから戻ったコードをそのまま設定する
				// code 要素がない場合 (postData の 99 など) は、応答全体をコードとする
				} else if ("".equals(code)) {
					// Without a code element the whole response text becomes the code, so a reply
					// of just "99" is looked up as error 99.
					code = response;
				}
				// コードが正規化されている場合、コードのエラー内容に応じてエラーメッセージを設定する
				if (Arrays.asList(QuanetroUtils.ERROR_CODES).contains(code)) {
					// Only codes listed in QuanetroUtils.ERROR_CODES are looked up, so unlisted
					// text never forms a missing bundle key.
					message = mParent.getResourceBundle().getString("SlinkPassAccount.dialog.error." + code);
				// それ以外の場合、「不明なエラー」のエラーメッセージを設定する
				} else {
					// Unlisted codes use the key with nothing after the final dot as the generic
					// error message.
					message = mParent.getResourceBundle().getString("SlinkPassAccount.dialog.error.");
				}
			}
		// Webサーバーエラーの場合
		} else {
			// エラーメッセージ
			message = mParent.getResourceBundle().getString("SlinkPassAccount.dialog.error.");
		}

		// Every path that reaches this point is a failure, logged and then shown in an error
		// dialog.
		Logger.getLogger("slinkpass.logger").log(Level.WARNING, message);

		// エラーのモーダルダイアログを表示する
		JOptionPane.showOptionDialog(
			this,
			message,
			mParent.getResourceBundle().getString("SlinkPass.dialog.title.error"),
			JOptionPane.DEFAULT_OPTION,
			JOptionPane.ERROR_MESSAGE,
			UIManager.getIcon("OptionPane.errorIcon"),
			mParent.getButtonsMessageDialog(),
			mParent.getButtonsMessageDialog()[0]
		);
	}

	/**
	 * 指定回数の間待機してから、アプリケーションの状態を非同期で取得しに行く
	 * @param path パス
	 */
	private void startApplicationTimerAsync(String path) {
		// The timer runs off the event thread, so the launch itself returns at once.
		Logger.getLogger("slinkpass.logger").log(Level.INFO, "startApplicationTimerAsync start");

		// APPファイル名
		final String filename = QuanetroUtils.parseFilename(path);
		// 認証単位となる文字列(SSOID Microsoft Windows)
		final String ssoid = parseSsoid(filename);
		// この起動のセッションID (次の起動で mSessid が上書きされても、この起動の分で報告する)
		final String sessid = mSessid;

		new SwingWorker<Integer, Integer>() {
			// Written in doInBackground and read in process on the event thread to compute the
			// minutes left.
			int timemin;

			@Override
			protected Integer doInBackground() {
				// 最大実行回数
				try {
					// The wait length in minutes comes from the "rcstatus" property, with
					// QuanetroUtils' default when absent; non-numeric text falls back to 10.
					timemin = Integer.parseInt(QuanetroUtils.readProperties("rcstatus", QuanetroUtils.DEFAULT_RCSTATUS_TIMEMIN, QuanetroUtils.getSecretPropertiesFilename()));
				} catch (NumberFormatException e) {
					Logger.getLogger("slinkpass.logger").log(Level.WARNING, "Invalid rcstatus", e);

					timemin = 10;
				}

				try {
					// 実行回数までスリープする
					for (int i = 0; i < timemin; i++) {
						// Publishing i before each sleep makes process log timemin - i, so with
						// timemin 10 the logs count 10, 9, ..., 1 minutes left.
						publish(new Integer[] { i });
						// Each pass sleeps one minute, so the whole wait is timemin minutes.
						Thread.sleep(60000L);
					}
					// The returned count is not read by done, which starts the check whether the
					// wait finished or was interrupted.
					return timemin;
				} catch (InterruptedException e) {
					Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "", e);
				}

				return 0;
			}

			@Override
			public void process(List<Integer> chunks) {
				for (int i : chunks) {
					// Chunks may arrive batched, so one call can log several countdown steps.
					Logger.getLogger("slinkpass.logger").log(Level.INFO, "Time to check {0} status: {1} minute(s)", new Object[] { ssoid, timemin - i });
				}
			}

			@Override
			public void done() {
				// filename, ssoid and sessid are the values captured when this timer started, not
				// the current fields.
				Logger.getLogger("slinkpass.logger").log(Level.INFO, "startApplicationTimerAsync finish");

				// アプリケーション状態を取得する結果を処理する
				onApplicationTimerResult(filename, ssoid, sessid);
			}
		}.execute();
	}

	/**
	 * アプリケーション状態を取得する
	 * @param filename パス
	 * @param ssoid 認証単位となる文字列
	 * @param sessid 起動時のセッションID
	 */
	private void onApplicationTimerResult(String filename, String ssoid, String sessid) {
		// アプリケーションの状態を非同期で取得しに行く
		getApplicationStatusAsync(filename, ssoid, sessid);
	}

	/**
	 * APPの状態を取得し、サーバーへチェック結果を送信する
	 * @param filename パス
	 * @param ssoid 認証単位となる文字列
	 * @param sessid 起動時のセッションID
	 */
	private void getApplicationStatusAsync(final String filename, final String ssoid, final String sessid) {
		Logger.getLogger("slinkpass.logger").log(Level.INFO, "getApplicationStatusAsync start");

		new SwingWorker<Integer, Void>() {
			// The OS name picks the command: tasklist with CSV output on Windows, ps -ef
			// elsewhere.
			String os = System.getProperty("os.name");

			@Override
			protected Integer doInBackground() {
				// 指定アプリが生きているかどうか (0:生きている, それ以外:死んでいる)
				BufferedReader bufferedReader = null;
				Process process = null;

				try {
					if (os.startsWith("Windows")) {
						process = Runtime.getRuntime().exec("tasklist /fo csv");
					} else {
						process = Runtime.getRuntime().exec("ps -ef");
					}

					// The output is decoded with the JVM's sun.jnu.encoding property so process
					// names in the platform charset read correctly.
					bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), System.getProperty("sun.jnu.encoding")));
					for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
						// Each line is lowercased before the substring test against filename as
						// given; the first matching line ends the scan with 0, meaning alive.
						if (line.toLowerCase().contains(filename)) {
							try {
								bufferedReader.close();
							} catch (IOException e) {
								Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "DEBUG - Close bufferedReader failed", e);
							}
							process.destroy();

							return 0;
						}
					}

					// プロセスの終了を待つ
					process.waitFor();
				} catch (IOException e) {
					Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "DEBUG - Get process list failed", e);
				} catch (InterruptedException e) {
				} finally {
					if (null != bufferedReader) {
						try {
							bufferedReader.close();
						} catch (IOException e) {
							Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "DEBUG - Close bufferedReader failed", e);
						}
					}
					if (null != process) {
						process.destroy();
					}
				}

				// 1 covers both "not running" and "could not read the process list".
				return 1;
			}

			@Override
			public void done() {
				Logger.getLogger("slinkpass.logger").log(Level.INFO, "getApplicationStatusAsync finish");

				// 状態
				int status = 1;

				try {
					// The status defaults to 1, so a failed or timed-out result is reported as not
					// alive.
					status = get(10L, TimeUnit.SECONDS).intValue();
					Logger.getLogger("slinkpass.logger").log(Level.INFO, "Application {0} is " + (0 == status ? "" : "not ") + "alive", filename);
				} catch (InterruptedException e) {
					Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "DEBUG - Get process list failed", e);
				} catch (ExecutionException e) {
					Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "DEBUG - Get process list failed", e);
				} catch (TimeoutException e) {
					Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "DEBUG - Get process list failed", e);
				}

				// アプリケーションの状態を非同期で取得する結果を処理する
				onApplicationStatusResult(ssoid, status, sessid);
			}
		}.execute();
	}

	/**
	 * アプリケーションの状態を非同期で取得する結果を処理する
	 * @param ssoid
	 * @param status
	 * @param sessid 起動時のセッションID
	 */
	private void onApplicationStatusResult(String ssoid, int status, String sessid) {
		// Rich Clientの状態を登録する
		registerApplicationStatusAsync(ssoid, status, sessid);
	}

	/**
	 * Rich Clientの状態を登録する
	 * @param ssoid
	 * @param status
	 * @param sessid 起動時のセッションID
	 */
	private void registerApplicationStatusAsync(String ssoid, int status, String sessid) {
		// The status is posted to the same endpoint as registration, with action=result added to
		// the URL.
		Logger.getLogger("slinkpass.logger").log(Level.INFO, "DEBUG - registerApplicationStatusAsync start");

		// API URI
		String server = "https://" + mParent.getConfigure().get("server") + "/api/registerip.php" + "?action=result";
		// パラメータ
		String params = "sessid=" + sessid + "&app=" + URLEncoder.encode(ssoid, StandardCharsets.UTF_8) + "&code=" + status;

		// The session id is the one captured at launch, so a later launch that overwrites mSessid
		// does not change this report.
		new SlinkSwingWorker(server, params, mProxy) {
			@Override
			public void done() {
				Logger.getLogger("slinkpass.logger").log(Level.INFO, "DEBUG - registerApplicationStatusAsync finish");

				// 認証結果
				String result = null;
				try {
					result = get(TIMEOUT, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "", e);
				} catch (ExecutionException e) {
					Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "", e);
				} catch (TimeoutException e) {
					Logger.getLogger("slinkpass.logger").log(Level.SEVERE, "", e);
				}

				// Rich Clientの状態を登録する結果を処理する
				onRegisterApplicationStatusResult(result);
			}
		}.execute();
	}

	/**
	 * Rich Clientの状態を登録する結果を処理する
	 * @param response
	 */
	private void onRegisterApplicationStatusResult(String response) {
		// As with registration, a null response from failure or timeout is dropped without any
		// message.
		if (null == response) {
			return;
		}

		String message;

		// Success requires the code element to hold exactly "0"; an empty body or any other code
		// counts as failure, and either way the result is only logged, never shown in a dialog.
		if (!"".equals(response)) {
			// code 要素の開始位置
			int sIndex = response.indexOf("<code>");
			// code 要素の終了位置
			int eIndex = response.indexOf("</code>");
			// code の値
			String code = 0 <= sIndex && sIndex < eIndex ? response.substring(sIndex + 6, eIndex) : "";
			// 成功の場合
			if ("0".equals(code)) {
				message = "Register application status succeeded";
			// 失敗の場合
			} else {
				message = "Register application status failed";
			}
		// Webサーバーエラーの場合
		} else {
			message = "Register application status failed";
		}

		Logger.getLogger("slinkpass.logger").log(Level.INFO, message);
	}
}
