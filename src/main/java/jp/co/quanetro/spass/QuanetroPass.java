/*
 * Runs the main sign-in window: the user enters an 8-digit PIN and a destination host and path,
 * the input is checked, and a browser is opened on a sign-on URL that carries a device-derived
 * user name, a password value computed from the stored secret and the PIN, and the destination as
 * a back parameter. Most state is held in static fields shared by all calls: locale, resource
 * bundle, scale, decoded secret, device ID, key object, and the three secondary frames that `main`
 * creates after this frame. The constructor builds the components and then loads the resource
 * bundle, version and secret. `main` then calls `setScale`, which rebuilds all frames for the
 * chosen font size and calls `setLocale`. `setLocale` relabels every frame and reloads the secret.
 * Settings are saved through `QuanetroUtils` properties, split between a general file and a
 * separate secret file.
 */
package jp.co.quanetro.spass;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import jp.co.quanetro.lib.AES_PBE_BC;
import jp.co.quanetro.lib.MD5;
import jp.co.quanetro.lib.QuanetroCommon;
import jp.co.quanetro.lib.QuanetroUtils;

/**
 * シークレット登録・アクセス先指定を行うGUIのメインクラス。
 */
public final class QuanetroPass extends JFrame {

    /**
     * Java Beans serial verison ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * QuanetroPassのインスタンス。
     */
    private static QuanetroPass quanetroPass;

    /**
     * シークレット登録画面のインスタンス。
     */
    private static QuanetroSettingsSecret settingsSecretJFrame;

    /**
     * その他のオプション設定画面のインスタンス。
     */
    private static QuanetroSettingsOthers settingsOthersJFrame;

    /**
     * バージョン情報画面のインスタンス。
     */
    private static QuanetroAbout aboutJFrame;

    /**
     * スケール。<br>
     * -1:読込前、0:自動判定、1:等倍表示、2:2倍表示、4:4倍表示。
     */
    private static int scale = -1;

    /**
     * ロケール。
     */
    private static Locale locale;

    /**
     * ロガー。
     */
    private static Logger logger;

    /**
     * 暗号化クラスのインスタンス。
     */
    private static AES_PBE_BC secretdecodeKey;

    /**
     * PIN番号文字列。
     */
    private static String strPin;

    /**
     * シークレット文字列。
     */
    private static String secret = "";

    /**
     * デバイスID。
     */
    private static String deviceid;

    /**
     * 言語ごとのリソース。
     */
    private static ResourceBundle resource;

    /**
     * シークレットファイル名。
     */
    private static String secretPropertiesFilename;

    /**
     * ログインAPIパス。
     */
    private static final String SIGNON_PATH = "/pub/computerlogin.cgi";

    /**
     * バージョンのプロパティーキー。
     */
    private static final String KEY_VERSION = "version";

    /**
     * ロケールのプロパティーキー。
     */
    private static final String KEY_LOCALE = "language";

    /**
     * スケールのプロパティーキー。
     */
    private static final String KEY_SCALE = "scale";

    private JMenuItem aboutMenuItem;

    private JLabel accessLabel;

    private JLabel accessSchemeLabel;

    /**
     * Holds the destination without its scheme. `setScale` saves its text before rebuilding and
     * writes it back afterwards, so the typed value survives a scale change.
     */
    private JTextField accessTextField;

    private JMenuItem fourMenuItem;

    private JMenu helpMenu;

    /**
     * The button, dialog and label below form one modal warning dialog. Every validation failure
     * reuses it: a handler sets the label text, centers the dialog and shows it.
     */
    private JButton inputWarningButton;

    private JDialog inputWarningDialog;

    private JLabel inputWarningLabel;

    private JMenuBar mainMenuBar;

    private JMenuItem manualMenuItem;

    private JMenuItem oneMenuItem;

    private JButton openButton;

    private JMenu optionMenu;

    private JLabel pinLabel;

    /**
     * Read by `checkPin` on each open or secret-settings request, and saved and restored by
     * `setScale` around a component rebuild.
     */
    private JPasswordField pinPasswordField;

    /**
     * Text and color are set by `setSecret` to show whether the device ID, stored secret and
     * decryption succeeded.
     */
    private JLabel secretStatusLabel;

    private JMenuItem settingsChineseMenuItem;

    private JMenuItem settingsEnglishMenuItem;

    private JMenuItem settingsJapaneseMenuItem;

    private JMenu settingsLanguageMenuItem;

    private JMenuItem settingsOthersMenuItem;

    private JMenuItem settingsSecretMenuItem;

    private JMenuItem twoMenuItem;

    private JMenu windowMenu;

    /**
     * QuanetroPassのコンストラクタ。<br>
     * コンポーネントを初期化し、開始処理を行う。
     */
    public QuanetroPass() {
        // The order matters: `onCreate` ends in `setSecret`, which writes to `secretStatusLabel`,
        // so the components must exist first.
        initComponents();
        onCreate();
    }

    /**
     * ウィンドウを構成するコンポーネントを初期化するメソッド。
     */
    private void initComponents() {

        // Every component is created anew on each call. `setScale` calls this method again, so the
        // fields then point at fresh instances with fresh listeners, sized for the new default
        // font.
        inputWarningDialog = new JDialog();
        inputWarningLabel = new JLabel();
        inputWarningButton = new JButton();
        pinLabel = new JLabel();
        accessLabel = new JLabel();
        openButton = new JButton();
        accessTextField = new JTextField();
        pinPasswordField = new JPasswordField();
        secretStatusLabel = new JLabel();
        accessSchemeLabel = new JLabel();
        mainMenuBar = new JMenuBar();
        optionMenu = new JMenu();
        settingsSecretMenuItem = new JMenuItem();
        settingsOthersMenuItem = new JMenuItem();
        settingsLanguageMenuItem = new JMenu();
        settingsEnglishMenuItem = new JMenuItem();
        settingsJapaneseMenuItem = new JMenuItem();
        settingsChineseMenuItem = new JMenuItem();
        windowMenu = new JMenu();
        oneMenuItem = new JMenuItem();
        twoMenuItem = new JMenuItem();
        fourMenuItem = new JMenuItem();
        helpMenu = new JMenu();
        aboutMenuItem = new JMenuItem();
        manualMenuItem = new JMenuItem();

        // These Japanese literals are only initial texts; `setLocale` replaces them from the
        // resource bundle after each build.
        inputWarningDialog.setTitle("QuanetroPass - 警告"); // NOI18N
        // Starting bounds only; `setScale` sets the size again for the chosen scale (for example
        // 450x150 at 2x).
        inputWarningDialog.setBounds(new Rectangle(0, 0, 240, 100));
        // Because the dialog is modal, `setVisible(true)` in the handlers blocks until the confirm
        // button disposes it, and only then does the handler return.
        inputWarningDialog.setModal(true);
        inputWarningDialog.setName(""); // NOI18N
        inputWarningDialog.setResizable(false);

        inputWarningLabel.setText("inputWarningLabel"); // NOI18N

        inputWarningButton.setText("確定"); // NOI18N
        inputWarningButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                inputWarningButtonActionPerformed(evt);
            }
        });

        // The label and the confirm button sit centered in one column, with stretchable gaps on
        // both sides that keep them in the middle of the fixed-size dialog.
        GroupLayout inputWarningDialogLayout = new GroupLayout(inputWarningDialog.getContentPane());
        inputWarningDialog.getContentPane().setLayout(inputWarningDialogLayout);
        inputWarningDialogLayout.setHorizontalGroup(
                inputWarningDialogLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(inputWarningDialogLayout.createSequentialGroup().addContainerGap(-1, Short.MAX_VALUE)
                                .addGroup(inputWarningDialogLayout
                                        .createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(inputWarningLabel).addComponent(inputWarningButton))
                                .addContainerGap(-1, Short.MAX_VALUE)));
        inputWarningDialogLayout
                .setVerticalGroup(inputWarningDialogLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(inputWarningDialogLayout.createSequentialGroup().addContainerGap()
                                .addComponent(inputWarningLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(inputWarningButton).addContainerGap()));

        // Closing the main window ends the whole application, including any open secondary frames.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("QuanetroPass"); // NOI18N
        setName(""); // NOI18N
        setResizable(false);

        pinLabel.setText("PIN入力 (8桁)"); // NOI18N

        accessLabel.setText("アクセス先URL"); // NOI18N

        openButton.setText("開く"); // NOI18N
        openButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openButtonActionPerformed(evt);
            }
        });

        // Eighteen columns set the field's preferred width, which `pack` uses for the window
        // width.
        accessTextField.setColumns(18);
        accessTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                accessTextFieldActionPerformed(evt);
            }
        });

        // Enter in the PIN field or URL field goes to handlers that do nothing, so only the open
        // button starts sign-in.
        pinPasswordField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pinPasswordFieldActionPerformed(evt);
            }
        });

        // Placeholder text; `setSecret` always overwrites it from the bundle during construction.
        secretStatusLabel.setText("シークレット登録済"); // NOI18N

        accessSchemeLabel.setText("https://"); // NOI18N

        optionMenu.setText("オプション"); // NOI18N

        settingsSecretMenuItem.setText("シークレット設定"); // NOI18N
        settingsSecretMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                settingsSecretMenuItemActionPerformed(evt);
            }
        });
        optionMenu.add(settingsSecretMenuItem);

        settingsOthersMenuItem.setText("その他設定"); // NOI18N
        settingsOthersMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                settingsOthersMenuItemActionPerformed(evt);
            }
        });
        optionMenu.add(settingsOthersMenuItem);

        settingsLanguageMenuItem.setText("言語設定"); // NOI18N

        settingsEnglishMenuItem.setText("English"); // NOI18N
        settingsEnglishMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                settingsEnglishMenuItemActionPerformed(evt);
            }
        });
        settingsLanguageMenuItem.add(settingsEnglishMenuItem);

        settingsJapaneseMenuItem.setText("日本語"); // NOI18N
        settingsJapaneseMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                settingsJapaneseMenuItemActionPerformed(evt);
            }
        });
        settingsLanguageMenuItem.add(settingsJapaneseMenuItem);

        settingsChineseMenuItem.setText("中文"); // NOI18N
        settingsChineseMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                settingsChineseMenuItemActionPerformed(evt);
            }
        });
        settingsLanguageMenuItem.add(settingsChineseMenuItem);

        optionMenu.add(settingsLanguageMenuItem);

        mainMenuBar.add(optionMenu);

        windowMenu.setText("ウィンドウ"); // NOI18N

        oneMenuItem.setText("1x"); // NOI18N
        oneMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                oneMenuItemActionPerformed(evt);
            }
        });
        windowMenu.add(oneMenuItem);

        twoMenuItem.setText("2x"); // NOI18N
        twoMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                twoMenuItemActionPerformed(evt);
            }
        });
        windowMenu.add(twoMenuItem);

        fourMenuItem.setText("4x"); // NOI18N
        fourMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fourMenuItemActionPerformed(evt);
            }
        });
        windowMenu.add(fourMenuItem);

        mainMenuBar.add(windowMenu);

        helpMenu.setText("ヘルプ"); // NOI18N

        aboutMenuItem.setText("バージョン情報"); // NOI18N
        aboutMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                aboutMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(aboutMenuItem);

        manualMenuItem.setText("マニュアル"); // NOI18N
        manualMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                manualMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(manualMenuItem);

        mainMenuBar.add(helpMenu);

        setJMenuBar(mainMenuBar);

        // Horizontally, the two labels share a left column and the PIN field and scheme-plus-URL
        // pair share a right column. Below them, the status label and the open button are pushed
        // apart by a stretchable gap.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup().addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(GroupLayout.Alignment.TRAILING,
                                                layout.createSequentialGroup()
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addComponent(accessLabel).addComponent(pinLabel))
                                                        .addPreferredGap(
                                                                LayoutStyle.ComponentPlacement.UNRELATED)
                                                        .addGroup(layout
                                                                .createParallelGroup(
                                                                        GroupLayout.Alignment.TRAILING)
                                                                .addComponent(pinPasswordField)
                                                                .addGroup(GroupLayout.Alignment.LEADING,
                                                                        layout.createSequentialGroup()
                                                                                .addComponent(
                                                                                        accessSchemeLabel)
                                                                                .addGap(1, 1, 1).addComponent(
                                                                                        accessTextField))))
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(secretStatusLabel).addPreferredGap(
                                                        LayoutStyle.ComponentPlacement.UNRELATED, -1,
                                                        Short.MAX_VALUE)
                                                .addComponent(openButton)))
                                .addContainerGap()));
        // Vertically there are three baseline-aligned rows: PIN, URL, then status and open button.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout
                .createSequentialGroup().addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(pinLabel)
                        .addComponent(pinPasswordField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(accessLabel)
                        .addComponent(accessTextField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                        .addComponent(accessSchemeLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(openButton)
                        .addComponent(secretStatusLabel))
                .addContainerGap()));

        // The window takes its preferred size, which depends on the default font size that
        // `setScale` set before calling `initComponents`.
        pack();
    }

    /**
     * 「開く」ボタン押下。<br>
     * ログイン処理をキックする。
     * 
     * @param evt イベント
     */
    private void openButtonActionPerformed(ActionEvent evt) {
        // 各項目をチェック
        // 1)PIN入力
        int pinResult = checkPin();
        // Any nonzero code rejects the PIN, whether the length is wrong (1) or the text is not
        // numeric (2); both show the same message.
        if (pinResult != 0) {
            // PIN入力不正時の処理
            inputWarningLabel.setText(resource.getString("seciosspass.inputWarningLabel.pinnum"));
            // The dialog is centered on this frame and shown modally, and `return` stops the
            // sign-in so nothing is saved or launched.
            QuanetroUtils.center(this, inputWarningDialog);
            inputWarningDialog.setVisible(true);
            return;
        }

        // 2)アクセス先URL入力
        String accessurl = "https://" + accessTextField.getText();
        // 入力がない場合
        if ("".equals(accessTextField.getText())) {
            // 入力がない場合の処理
            inputWarningLabel.setText(resource.getString("seciosspass.inputWarningLabel.access"));
            // The emptiness test is on the raw field text, because `accessurl` already carries the
            // scheme prefix and is never empty.
            QuanetroUtils.center(this, inputWarningDialog);
            inputWarningDialog.setVisible(true);
            return;
        }
        // アクセス先URL構文チェック
        if (0 != QuanetroCommon.checkUrl(accessurl)) {
            // URL入力不正時の処理
            inputWarningLabel.setText(resource.getString("seciosspass.inputWarningLabel.urlerr"));
            // `checkUrl` is applied to the full URL with scheme; any nonzero result is treated as
            // a syntax error.
            QuanetroUtils.center(this, inputWarningDialog);
            inputWarningDialog.setVisible(true);
            return;
        }

        // アクセス先URLの保存
        QuanetroUtils.writeProperties("accessurl", accessTextField.getText(), "quanetro.properties");

        // The destination was saved before this check, so a valid URL is kept for the next start
        // even when no secret is available to sign in.
        if ("".equals(secret)) {
            // 入力がない場合の処理
            inputWarningLabel.setText(resource.getString("seciosspass.inputWarningLabel.secret"));
            QuanetroUtils.center(this, inputWarningDialog);
            inputWarningDialog.setVisible(true);
            return;
        }

        // 各項目のチェッククリア時の処理
        String userid = QuanetroUtils.readProperties("userid", "", secretPropertiesFilename);
        String tenant = userid.substring(userid.indexOf("@") + 1);

        // LOGIN URLの編集 OTPを付加してGETで渡す
        String otpVal = QuanetroCommon.generateOTP(secret, strPin);

        // The sign-on user name is the `asHex` string of an `MD5` built from the current device
        // ID, then '#', then the stored user ID.
        String strDevice = new MD5(deviceid).asHex();
        String username = strDevice + "#" + userid;
        String backUrl = "&back=";
        if (accessurl.indexOf("?") > 0) {
            accessurl += "&tenant=" + tenant;
        } else {
            accessurl += "?tenant=" + tenant;
        }

        // Percent-encoding keeps '#', '@', '?' and '&' inside the user name and back URL from
        // splitting the sign-on query. If encoding throws, the user name stays raw and `backUrl`
        // stays just "&back=".
        try {
            username = URLEncoder.encode(username, "UTF-8");
            backUrl = backUrl + URLEncoder.encode(accessurl, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            logger.log(Level.SEVERE, "fail to encode url", ex);
        }

        // The authentication host is kept without a scheme in the secret properties file; an empty
        // value stops sign-in with its own warning.
        String authurl = QuanetroUtils.readProperties("authurl", "", secretPropertiesFilename);
        if ("".equals(authurl)) {
            inputWarningLabel.setText(resource.getString("seciosspass.inputWarningLabel.authurl"));
            QuanetroUtils.center(this, inputWarningDialog);
            inputWarningDialog.setVisible(true);
            return;
        }
        authurl = "https://" + authurl;
        authurl = authurl + SIGNON_PATH;
        authurl = authurl + "?username=" + username;
        authurl = authurl + "&password=" + otpVal;
        authurl = authurl + "&version=" + resource.getString("seciosspass.version");

        // The URL is built fully before launch so that one string goes to the browser.
        final String strUrl = authurl + backUrl;

        // 基準ブラウザパスの取得
        final String browser = QuanetroUtils.readProperties("browser", "", "quanetro.properties");

        // ブラウザの起動（URLにはワンタイムパスワードを含むためログに出さない）
        try {
            // The browser path comes from the general properties file with an empty default;
            // `launchBrowser` receives it unchanged. Only the browser path is logged here, never
            // the URL.
            QuanetroUtils.launchBrowser(browser, strUrl);
            logger.log(Level.INFO, "DEBUG - Launch browser succeeded: {0}", browser);
        } catch (HeadlessException ex) {
            logger.log(Level.SEVERE, "fail to start browser HeadlessException: " + browser, ex);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "fail to start browser IOException: " + browser, ex);
        } catch (URISyntaxException ex) {
            logger.log(Level.SEVERE, "fail to start browser URISyntaxException: " + browser, ex);
        }
    }

    /**
     * メニューバー「ヘルプ」→「バージョン情報」の処理。<br>
     * バージョン情報を表示する。
     * 
     * @param evt イベント
     */
    private void aboutMenuItemActionPerformed(ActionEvent evt) {
        // The frame is centered only when it is not already showing, so an open window keeps its
        // place.
        if (!aboutJFrame.isVisible()) {
            QuanetroUtils.center(this, aboutJFrame);
        }
        aboutJFrame.setVisible(true);
        // Relabels every frame in the current locale and re-runs `setSecret`.
        setLocale();
    }

    /**
     * メニューバー「オプション」→「シークレット設定」の処理。<br>
     * シークレット設定画面を表示する。
     * 
     * @param evt イベント
     */
    private void settingsSecretMenuItemActionPerformed(ActionEvent evt) {
        // PIN入力
        int pinResult = checkPin();
        // A valid PIN is required before the secret settings frame opens.
        if (pinResult == 0) {
            // `deviceid` is the value loaded by the last `setSecret`. When it is empty there is no
            // key to protect a secret with, so the frame is not shown.
            if ("".equals(deviceid)) {
                // デバイスIDが取得できずシークレットを保存できない時
                inputWarningLabel.setText(resource.getString("seciosspass.inputWarningLabel.device"));
                QuanetroUtils.center(this, inputWarningDialog);
                inputWarningDialog.setVisible(true);
                return;
            }
            // シークレット設定画面を表示
            if (!settingsSecretJFrame.isVisible()) {
                QuanetroUtils.center(this, settingsSecretJFrame);
            }
            // The settings frame's `onCreate` runs on every open, including when the frame is
            // already visible.
            settingsSecretJFrame.onCreate();
            settingsSecretJFrame.setVisible(true);
        } else {
            inputWarningLabel.setText(resource.getString("seciosspass.inputWarningLabel.pinnum"));
            QuanetroUtils.center(this, inputWarningDialog);
            inputWarningDialog.setVisible(true);
        }
        // Runs on both branches; on the warning branch it runs only after the modal dialog has
        // been dismissed.
        setLocale();
    }

    /**
     * 警告画面の確定ボタン押下の処理。<br>
     * 画面を閉じる。
     * 
     * @param evt イベント
     */
    private void inputWarningButtonActionPerformed(ActionEvent evt) {
        // Disposing only hides and releases the dialog; the same object is shown again by the next
        // warning.
        inputWarningDialog.dispose();
    }

    /**
     * PIN入力にてEnter押下の処理。<br>
     * 未処理。
     * 
     * @param evt イベント
     */
    private void pinPasswordFieldActionPerformed(ActionEvent evt) {
    }

    /**
     * アクセス先URL欄にてEnter押下の処理。<br>
     * 未処理。
     * 
     * @param evt イベント
     */
    private void accessTextFieldActionPerformed(ActionEvent evt) {
    }

    /**
     * メニューバー「オプション」→「言語設定」→「English」の処理。<br>
     * 画面表示言語を英語に変更する。
     * 
     * @param evt イベント
     */
    private void settingsEnglishMenuItemActionPerformed(ActionEvent evt) {
        // `setLocale` reloads the bundle, saves `locale.toString()` ("en_US" here) and relabels.
        // On the next start, `setResource` maps "en_US" back to `Locale.US`.
        locale = Locale.US;
        setLocale();
    }

    /**
     * メニューバー「オプション」→「言語設定」→「日本語」の処理。<br>
     * 画面表示言語を日本語に変更する。
     * 
     * @param evt イベント
     */
    private void settingsJapaneseMenuItemActionPerformed(ActionEvent evt) {
        // "ja_JP" is saved, which `setResource` recognizes on the next start.
        locale = Locale.JAPAN;
        setLocale();
    }

    /**
     * メニューバー「オプション」→「言語設定」→「中文」の処理。<br>
     * 画面表示言語を中国語に変更する。
     * 
     * @param evt イベント
     */
    private void settingsChineseMenuItemActionPerformed(ActionEvent evt) {
        // "zh_CN" is saved, which `setResource` recognizes on the next start.
        locale = Locale.CHINA;
        setLocale();
    }

    /**
     * メニューバー「ウィンドウ」→「1X」の処理。<br>
     * フォントスケールを1倍に変更する。
     * 
     * @param evt イベント
     */
    private void oneMenuItemActionPerformed(ActionEvent evt) {
        // If the stored scale is already "1", `setScale` returns at once and nothing is rebuilt or
        // relabeled.
        scale = 1;
        setScale();
    }

    /**
     * メニューバー「ウィンドウ」→「2X」の処理。<br>
     * フォントスケールを2倍に変更する。
     * 
     * @param evt イベント
     */
    private void twoMenuItemActionPerformed(ActionEvent evt) {
        // Same flow with scale 2, which selects a 24-point default font.
        scale = 2;
        setScale();
    }

    /**
     * メニューバー「ウィンドウ」→「4X」の処理。<br>
     * フォントスケールを4倍に変更する。
     * 
     * @param evt イベント
     */
    private void fourMenuItemActionPerformed(ActionEvent evt) {
        // Same flow with scale 4, which selects a 48-point default font.
        scale = 4;
        setScale();
    }

    /**
     * メニューバー「ヘルプ」→「マニュアル」の処理。<br>
     * マニュアルページを表示する。
     * 
     * @param evt イベント
     */
    private void manualMenuItemActionPerformed(ActionEvent evt) {
        // マニュアル部分のURL
        final String strUrl = "http://manual.example/home/user_manual";

        // 基準ブラウザパスの取得
        final String browser = QuanetroUtils.readProperties("browser", "", "quanetro.properties");

        // ブラウザの起動
        try {
            // Uses the same saved browser path as sign-in. Unlike sign-in, the URL is logged here
            // too.
            QuanetroUtils.launchBrowser(browser, strUrl);
            logger.log(Level.INFO, "DEBUG - Launch browser succeeded: {0} {1}", new Object[] { browser, strUrl });
        } catch (HeadlessException ex) {
            logger.log(Level.SEVERE, "fail to start browser HeadlessException: " + browser + strUrl, ex);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "fail to start browser IOException: " + browser + strUrl, ex);
        } catch (URISyntaxException ex) {
            logger.log(Level.SEVERE, "fail to start browser URISyntaxException: " + browser + strUrl, ex);
        }
    }

    /**
     * メニューバー「オプション」→「その他設定」の処理。<br>
     * その他設定画面を表示する。
     * 
     * @param evt イベント
     */
    private void settingsOthersMenuItemActionPerformed(ActionEvent evt) {
        // The frame is centered only when hidden, then refreshed with its own `onCreate`, shown
        // and relabeled; no PIN is needed for this frame.
        if (!settingsOthersJFrame.isVisible()) {
            QuanetroUtils.center(this, settingsOthersJFrame);
        }
        settingsOthersJFrame.onCreate();
        settingsOthersJFrame.setVisible(true);
        setLocale();
    }

    /**
     * PINの妥当性をチェックする。
     * 
     * @return PINの妥当性([0:正常、1:桁数誤り、2:整数にできない])
     */
    private int checkPin() {
        // The PIN is kept in the static `strPin` before any check, so `getPin` returns the last
        // typed text even when it failed validation.
        strPin = new String(pinPasswordField.getPassword());
        // Exactly 8 characters are required; "1234567" returns 1.
        if (strPin.length() != 8) {
            return 1;
        }
        try {
            // `parseInt` accepts any 8-character text that forms an int, so "12345678" passes and
            // so does a signed form such as "-1234567" or "+1234567". The largest 8-digit value,
            // 99999999, fits in an int, so digit-only input never overflows.
            Integer.parseInt(strPin);
        } catch (NumberFormatException ex) {
            logger.log(Level.SEVERE, "NumberFormatException", ex);
            return 2;
        }
        return 0;
    }

    /**
     * QuanetroPassを起動する。
     * 
     * @param args 引数
     */
    public static void main(String args[]) {

        // シークレット保存ファイル名を取得
        secretPropertiesFilename = QuanetroUtils.getSecretPropertiesFilename();

        /* Create and display the form */
        EventQueue.invokeLater(new Runnable() {

            // On the event thread, the order is: logger, main frame, secondary frames, then the
            // scale. `secretdecodeKey` is passed at this point because the constructor's
            // `setSecret` has just set it; it is null when no device ID was found.
            @Override
            public void run() {
                // The logger must exist before `setScale` and `setLocale` run, because both log.
                initLogger();
                // The constructor loads the bundle and secret while the secondary frames are still
                // null. Their null checks in `setLocale` and `setScale` allow for that.
                quanetroPass = new QuanetroPass();
                aboutJFrame = new QuanetroAbout();
                settingsOthersJFrame = new QuanetroSettingsOthers(quanetroPass);
                settingsSecretJFrame = new QuanetroSettingsSecret(quanetroPass, secretdecodeKey);
                // On this first call `scale` is still -1, so the stored value is read and, if it
                // is not 1, 2 or 4, the scale is chosen from the screen size.
                quanetroPass.setScale();
                QuanetroUtils.center(null, quanetroPass);
                quanetroPass.setVisible(true);
            }
        });
    }

    /**
     * ロガー初期化。
     */
    private static void initLogger() {
        // ロガーの取得
        int level = 0;

        try {
            // The level defaults to "3" when the property is missing. Non-numeric text leaves
            // `level` at 0, and the exception is only printed to standard output.
            level = Integer.parseInt(QuanetroUtils.readProperties("log", "3", "quanetro.properties"));
        } catch (NumberFormatException ex) {
            // 数値に変換できない場合は、初期値にする
            System.out.println(ex);
        }
        String logFilename = "QuanetroPass.log";
        // The logger writes through a file handler to the fixed log file name at the parsed level.
        logger = QuanetroUtils.initLoggerHandler(QuanetroUtils.LOG_HANDLER_FILE, level, logFilename);
    }

    /**
     * このクラスの作成時の開始処理。<br>
     * リソース・バージョン・シークレットを設定する。
     */
    public void onCreate() {
        // The bundle must be loaded first, because `setVersion` reads the version code from it and
        // `setSecret` sets status texts from it.
        setResource();
        setVersion();
        setSecret();
    }

    /**
     * リソースバンドルを選択する。
     */
    private void setResource() {
        // The stored language is consulted only while `locale` is null, which is the first call.
        // After that, any locale chosen from the menu is kept.
        String orgLocale = QuanetroUtils.readProperties(KEY_LOCALE, "", "quanetro.properties");
        if (locale == null) {
            if ("".equals(orgLocale)) {
                // 初期値はOS設定
                locale = Locale.getDefault();
            } else if ("en_US".equals(orgLocale)) {
                // 以前に設定されたものを継続
                locale = Locale.US;
            } else if ("ja_JP".equals(orgLocale)) {
                // 以前に設定されたものを継続
                locale = Locale.JAPAN;
            } else if ("zh_CN".equals(orgLocale)) {
                // 以前に設定されたものを継続
                locale = Locale.CHINA;
            } else {
                // その他はOS設定
                locale = Locale.getDefault();
            }
            // 中国語は簡体字に一本化
            if (locale.equals(Locale.CHINESE) || locale.equals(Locale.SIMPLIFIED_CHINESE)
                    || locale.equals(Locale.TRADITIONAL_CHINESE) || locale.equals(Locale.CHINA)
                    || locale.equals(Locale.TAIWAN)) {

                locale = Locale.CHINA;
            }
        }
        // Loaded on every call, using the remembered or newly chosen locale.
        resource = ResourceBundle.getBundle("QuanetroPass", locale);
    }

    /**
     * バージョン情報を書き込む。
     */
    private void setVersion() {
        // The version code from the bundle is written into the secret properties file on each
        // construction.
        QuanetroUtils.writeProperties(KEY_VERSION, resource.getString("seciosspass.versionCode"), secretPropertiesFilename);
    }

    /**
     * 倍率プロパティの読み取りと画面サイズの設定。
     */
    private void setScale() {
        // 現在の設定値を取得
        String orgPin = new String(pinPasswordField.getPassword());
        // A missing value reads as "0", which means automatic sizing.
        String orgScale = QuanetroUtils.readProperties(KEY_SCALE, "0", "quanetro.properties");
        // This compares the stored text with the current field. At start-up -1 never equals a
        // stored "0", "1", "2" or "4", so loading proceeds. Choosing the scale that is already
        // stored returns here, skipping the rebuild and the relabel.
        if (orgScale.equals(String.valueOf(scale))) {
            // 読込対象の設定値と同じ場合は読み込まない
            return;
        }
        String orgUrl;

        // Only the start-up call has -1: the stored value is parsed, and non-numeric text becomes
        // 0. The URL is read from the properties file because the new field is still empty; on
        // later calls it is taken from the field that is about to be replaced.
        if (scale == -1) {
            try {
                scale = Integer.parseInt(orgScale);
            } catch (NumberFormatException e) {
                scale = 0;
            }
            orgUrl = QuanetroUtils.readProperties("accessurl", "", "quanetro.properties");
        } else {
            orgUrl = accessTextField.getText();
        }
        // Any value other than 1, 2 or 4 (0, or stored text such as "3") falls to automatic
        // sizing.
        if (scale != 1 && scale != 2 && scale != 4) {
            // 自動判定の場合
            // 画面解像度の幅・高さから判定
            double width = Toolkit.getDefaultToolkit().getScreenSize().getWidth();
            double height = Toolkit.getDefaultToolkit().getScreenSize().getHeight();

            logger.log(Level.INFO, "ScreenSize: {0} x {1}", new Object[] { width, height });

            // A screen must exceed 3840 wide or 2160 high for 4x, or exceed 2560 or 1440 for 2x.
            // For example, 5120x2880 gives 4, 3840x2160 gives 2 (because width > 2560) and
            // 1920x1080 gives 1.
            if (width > 3840 || height > 2160) {
                scale = 4;
            } else if (width > 2560 || height > 1440) {
                scale = 2;
            } else {
                scale = 1;
            }
        }
        logger.log(Level.CONFIG, "scale: {0}", scale);
        // 自動判定の場合は上記で設定した値を保存する
        QuanetroUtils.writeProperties(KEY_SCALE, String.valueOf(scale), "quanetro.properties");

        // The default font is 12 points times the scale: 12, 24 or 48.
        switch (scale) {
            case 1:
                QuanetroUtils.setDefaultFontSize(12);
                break;
            case 2:
                QuanetroUtils.setDefaultFontSize(24);
                break;
            case 4:
                QuanetroUtils.setDefaultFontSize(48);
                break;
        }
        // `quanetroPass` is the instance that `main` created and that the menu handlers run on. It
        // is already set when `main` calls this method, so this rebuild of the root pane and
        // components also happens at start-up.
        if (null != quanetroPass) {
            // setScale runs from the constructor chain only after main has assigned quanetroPass,
            // so on the very first call this block is skipped; later calls rebuild the frame's
            // components, which is why the old PIN and URL are captured first and restored at the
            // end.
            quanetroPass.frameInit();
            initComponents();
            pack();
        }
        // The frame is recreated so that it uses the new default font. Its location and visibility
        // are copied over, and a frame that was hidden stays hidden at the default position.
        if (null != aboutJFrame) {
            // 現在の場所を記憶、開いているか確認、削除、再生成、元の場所に配置
            Point p = aboutJFrame.getLocation();
            boolean visible = aboutJFrame.isVisible();
            aboutJFrame.dispose();
            aboutJFrame = new QuanetroAbout();
            if (visible) {
                aboutJFrame.setLocation(p);
                aboutJFrame.setVisible(true);
            }
        }
        if (null != settingsOthersJFrame) {
            // 現在の場所を記憶、開いているか確認、削除、再生成、元の場所に配置
            Point p = settingsOthersJFrame.getLocation();
            boolean visible = settingsOthersJFrame.isVisible();
            settingsOthersJFrame.dispose();
            // The new frame is given this window as its owner, just as `main` does.
            settingsOthersJFrame = new QuanetroSettingsOthers(this);
            if (visible) {
                settingsOthersJFrame.setLocation(p);
                settingsOthersJFrame.setVisible(true);
            }
        }
        if (null != settingsSecretJFrame) {
            // 現在の場所を記憶、開いているか確認、削除、再生成、元の場所に配置
            Point p = settingsSecretJFrame.getLocation();
            boolean visible = settingsSecretJFrame.isVisible();
            settingsSecretJFrame.dispose();
            // The new frame gets the current key object, which may have been replaced by a later
            // `setSecret`.
            settingsSecretJFrame = new QuanetroSettingsSecret(this, secretdecodeKey);
            if (visible) {
                settingsSecretJFrame.setLocation(p);
                settingsSecretJFrame.setVisible(true);
            }
        }
        
        // Dialog sizes scale with the font: 240x110, 450x150 or 910x210. The file chooser's
        // preferred size also grows.
        switch (scale) {
            case 1:
                inputWarningDialog.setBounds(new Rectangle(0, 0, 240, 110));
                if (null != settingsOthersJFrame) {
                    settingsOthersJFrame.getFilepathErrorDialog().setBounds(new Rectangle(0, 0, 240, 110));
                    settingsOthersJFrame.getBrowserPathChooser().setPreferredSize(new Dimension(600, 400));
                }
                if (null != settingsSecretJFrame) {
                    settingsSecretJFrame.getDelSecretDialog().setBounds(new Rectangle(0, 0, 240, 110));
                    settingsSecretJFrame.getSettingResultDialog().setBounds(new Rectangle(0, 0, 240, 110));
                }
                break;
            case 2:
                inputWarningDialog.setBounds(new Rectangle(0, 0, 450, 150));
                if (null != settingsOthersJFrame) {
                    settingsOthersJFrame.getFilepathErrorDialog().setBounds(new Rectangle(0, 0, 450, 150));
                    settingsOthersJFrame.getBrowserPathChooser().setPreferredSize(new Dimension(800, 600));
                }
                if (null != settingsSecretJFrame) {
                    settingsSecretJFrame.getDelSecretDialog().setBounds(new Rectangle(0, 0, 450, 150));
                    settingsSecretJFrame.getSettingResultDialog().setBounds(new Rectangle(0, 0, 450, 150));
                }
                break;
            case 4:
                inputWarningDialog.setBounds(new Rectangle(0, 0, 910, 210));
                if (null != settingsOthersJFrame) {
                    settingsOthersJFrame.getFilepathErrorDialog().setBounds(new Rectangle(0, 0, 910, 210));
                    settingsOthersJFrame.getBrowserPathChooser().setPreferredSize(new Dimension(1200, 1000));
                }
                if (null != settingsSecretJFrame) {
                    settingsSecretJFrame.getDelSecretDialog().setBounds(new Rectangle(0, 0, 910, 210));
                    settingsSecretJFrame.getSettingResultDialog().setBounds(new Rectangle(0, 0, 910, 210));
                }
                break;
        }
        // The saved URL and PIN are written into the fresh fields so that a rebuild does not clear
        // the user's input.
        accessTextField.setText(orgUrl);
        pinPasswordField.setText(orgPin);
        // The rebuilt components carry the Japanese literal texts from `initComponents`, so
        // relabeling is needed after every rebuild.
        setLocale();
    }

    /**
     * ロケールに応じて、各コンポーネントのテキストを変更する。
     */
    private void setLocale() {
        // ロケールに対するリソースのみ取得
        resource = ResourceBundle.getBundle("QuanetroPass", locale);
        // Each call saves `locale.toString()` to the general properties file, so `setResource` can
        // restore it on the next start.
        logger.log(Level.CONFIG, "locale: {0}", locale);

        // ロケールの保存を行う
        QuanetroUtils.writeProperties(KEY_LOCALE, locale.toString(), "quanetro.properties");

        // The menus, labels and dialog of this frame get their texts from the bundle keys.
        setTitle(resource.getString("seciosspass.title"));
        aboutMenuItem.setText(resource.getString("seciosspass.aboutMenuItem"));
        accessLabel.setText(resource.getString("seciosspass.accessLabel"));
        helpMenu.setText(resource.getString("seciosspass.helpMenu"));
        inputWarningButton.setText(resource.getString("seciosspass.inputWarningButton"));
        inputWarningDialog.setTitle(resource.getString("seciosspass.inputWarningDialog"));
        inputWarningLabel.setText(resource.getString("seciosspass.inputWarningLabel"));
        manualMenuItem.setText(resource.getString("seciosspass.manualMenuItem"));
        openButton.setText(resource.getString("seciosspass.openButton"));
        optionMenu.setText(resource.getString("seciosspass.optionMenu"));
        pinLabel.setText(resource.getString("seciosspass.pinLabel"));
        settingsOthersMenuItem.setText(resource.getString("seciosspass.settingsBrowserMenuItem"));
        settingsLanguageMenuItem.setText(resource.getString("seciosspass.settingsLanguageMenuItem"));
        settingsSecretMenuItem.setText(resource.getString("seciosspass.settingsSecretMenuItem"));
        windowMenu.setText(resource.getString("seciosspass.windowMenu"));
        // Each secondary frame is relabeled only if it exists, since these frames are created
        // after the main frame and recreated by `setScale`.
        if (null != aboutJFrame) {
            aboutJFrame.setTitle(resource.getString("seciossabout.aboutJFrame"));
            aboutJFrame.getOkButton().setText(resource.getString("seciossabout.jButton1"));
            aboutJFrame.getVersionLabel().setText(resource.getString("seciossabout.jLabel1"));
        }
        if (null != settingsOthersJFrame) {
            settingsOthersJFrame.setTitle(resource.getString("seciosssettingsothers.settingsOthersJFrame"));
            settingsOthersJFrame.getBrowserPathLabel().setText(resource.getString("seciosssettingsothers.browserPathLabel"));
            settingsOthersJFrame.getIgnoreNicLabel().setText(resource.getString("seciosssettingsothers.ignoreNicLabel"));
            settingsOthersJFrame.setBrowserPathChooserDialogBtn(resource.getString("seciosssettingsothers.browserPathChooser.dialogBtn"));
            settingsOthersJFrame.getReferBrowserPathButton().setText(resource.getString("seciosssettingsothers.referBrowserPathButton"));
            settingsOthersJFrame.setFilepathErrorLabelErrorText(resource.getString("seciosssettingsothers.filepathErrorLabel"));
            settingsOthersJFrame.getFilepathErrorDialog().setTitle(resource.getString("seciosssettingsothers.filepathErrorDialog"));
            settingsOthersJFrame.getFilepathErrorButton().setText(resource.getString("seciosssettingsothers.filepathErrorButton"));
            settingsOthersJFrame.getProxyLabel().setText(resource.getString("seciosssettingsothers.proxyLabel"));
            settingsOthersJFrame.getProxyNONERadioButton().setText(resource.getString("seciosssettingsothers.proxyNONERadioButton"));
            settingsOthersJFrame.getProxyHTTPRadioButton().setText(resource.getString("seciosssettingsothers.proxyHTTPRadioButton"));
            settingsOthersJFrame.getProxySOCKSRadioButton().setText(resource.getString("seciosssettingsothers.proxySOCKSRadioButton"));
            settingsOthersJFrame.getProxyHostLabel().setText(resource.getString("seciosssettingsothers.proxyHostLabel"));
            settingsOthersJFrame.getProxyPortLabel().setText(resource.getString("seciosssettingsothers.proxyPortLabel"));
            settingsOthersJFrame.getProxyUserLabel().setText(resource.getString("seciosssettingsothers.proxyUserLabel"));
            settingsOthersJFrame.getProxyPassLabel().setText(resource.getString("seciosssettingsothers.proxyPassLabel"));
            settingsOthersJFrame.getSaveBrowserSettingsButton().setText(resource.getString("seciosssettingsothers.saveBrowserSettingsButton"));
        }
        if (null != settingsSecretJFrame) {
            settingsSecretJFrame.setTitle(resource.getString("seciosssettingssecret.settingsSecretJFrame"));

            settingsSecretJFrame.getDeviceidLabel().setText(resource.getString("seciosssettingssecret.deviceidLabel"));
            settingsSecretJFrame.getUseridLabel().setText(resource.getString("seciosssettingssecret.useridLabel"));
            settingsSecretJFrame.getPasswordLabel().setText(resource.getString("seciosssettingssecret.passwordLabel"));
            settingsSecretJFrame.getAuthurlLabel().setText(resource.getString("seciosssettingssecret.authurlLabel"));
            settingsSecretJFrame.getDelSecretButton().setText(resource.getString("seciosssettingssecret.delSecretButton"));
            settingsSecretJFrame.getDelSecretDialog().setTitle(resource.getString("seciosssettingssecret.delSecretDialog"));
            settingsSecretJFrame.getDelSecretLabel().setText(resource.getString("seciosssettingssecret.delSecretLabel"));
            settingsSecretJFrame.getDelConfirmButton().setText(resource.getString("seciosssettingssecret.delConfirmButton"));
            settingsSecretJFrame.getDelCancelButton().setText(resource.getString("seciosssettingssecret.delCancelButton"));
            settingsSecretJFrame.getSettingResultDialog().setTitle(resource.getString("seciosssettingssecret.settingResultDialog"));
            settingsSecretJFrame.getSettingResultButton().setText(resource.getString("seciosssettingssecret.settingResultButton"));

            // The save button label depends on whether an encrypted secret is already stored in
            // the secret file.
            String storedSecret = QuanetroUtils.readProperties("secret", "", getSecretPropertiesFilename());
            if ("".equals(storedSecret)) {
                settingsSecretJFrame.getSaveButton().setText(resource.getString("seciosssettingssecret.saveButton.apply"));
            } else {
                settingsSecretJFrame.getSaveButton().setText(resource.getString("seciosssettingssecret.saveButton.ok"));
            }
        }

        // Every relabel reloads the secret as well, so the status label appears in the new
        // language and `secret` and `deviceid` are up to date.
        setSecret();
    }

    /**
     * シークレットを読み込んで画面に反映。
     */
    private void setSecret() {
        // シークレット初期化
        secret = "";

        // プロパティファイルからデバイスIDを取得
        String device = QuanetroUtils.readProperties("device", "", secretPropertiesFilename);
        // Only the first element of the returned array is used as the device ID; an empty string
        // means no ID could be determined.
        String[] deviceInfo = QuanetroUtils.getDeviceID(device, null);
        deviceid = deviceInfo[0];

        // Without a device ID no key is built. `secretdecodeKey` keeps its previous value and
        // `secret` stays cleared.
        if ("".equals(deviceid)) {
            // デバイスIDが取得できずシークレットを保存できない時
            secretStatusLabel.setText(resource.getString("seciosspass.secretStatusLabel.error"));
            secretStatusLabel.setForeground(Color.red);
        } else {
            // 暗号鍵作成（ソルトはファイルから取得する）
            String strSalt = QuanetroUtils.readProperties("salt", "", secretPropertiesFilename);
            // When no salt is stored, the key object is built with a zero-length byte array and
            // the salt it reports is saved, so later runs build the key from that stored salt.
            if ("".equals(strSalt)) {
                secretdecodeKey = new AES_PBE_BC(deviceid.toCharArray(), "".getBytes());
                // ソルトを保存する
                byte[] salt = secretdecodeKey.getSalt();
                // The salt bytes are stored as a string using the platform default charset and
                // read back with `getBytes` on the other branch.
                QuanetroUtils.writeProperties("salt", new String(salt), secretPropertiesFilename);
            } else {
                byte[] salt = strSalt.getBytes();
                secretdecodeKey = new AES_PBE_BC(deviceid.toCharArray(), salt);
            }
            // The secret frame is updated only if it exists. During construction it does not yet
            // exist, so `main` passes the key through its constructor instead.
            if (settingsSecretJFrame != null) {
                settingsSecretJFrame.setSecretdecodeKey(secretdecodeKey);
            }

            // プロパティファイルからシークレットを取得
            String encodedSecret = QuanetroUtils.readProperties("secret", "", secretPropertiesFilename);
            // With no stored secret, `secret` stays empty and sign-in stops at its secret check.
            if ("".equals(encodedSecret)) {
                // シークレットが保存されていない時
                secretStatusLabel.setText(resource.getString("seciosspass.secretStatusLabel.empty"));
                secretStatusLabel.setForeground(Color.red);
            } else {
                // シークレットを復号化
                secretStatusLabel.setText(resource.getString("seciosspass.secretStatusLabel.ready"));
                secretStatusLabel.setForeground(Color.blue);
                // The stored text is converted to bytes and decoded with the key built from the
                // device ID and salt. The code treats an empty result as a failure to decrypt.
                secret = QuanetroCommon.decodeString(secretdecodeKey, encodedSecret.getBytes());
                if ("".equals(secret)) {
                    // 復号化できなかった場合
                    secretStatusLabel.setText(resource.getString("seciosspass.secretStatusLabel.wrong"));
                    secretStatusLabel.setForeground(Color.red);
                }
            }
        }
    }

    public String getSecretPropertiesFilename() {
        return secretPropertiesFilename;
    }

    public ResourceBundle getResource() {
        return resource;
    }

    public String getDeviceid() {
        return deviceid;
    }

    /**
     * Returns the text last read by `checkPin`, which is null before the first check and may be a
     * rejected value.
     */
    public String getPin() {
        return strPin;
    }

    /**
     * Empty when there is no device ID, no stored secret, or decoding produced nothing.
     */
    public String getSecret() {
        return secret;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Static so other code can reach the current secret frame, which `setScale` replaces with a
     * new instance.
     */
    public static QuanetroSettingsSecret getSettingsSecretJFrame() {
        return settingsSecretJFrame;
    }
}
