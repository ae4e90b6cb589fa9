/*
 * Keeps a local list of programs, each under an alias, and launches one only after the server
 * accepts a one-time password. onCreate loads the saved state: locale, device id, the decoded
 * secret, proxy settings, the auth URL, the local IP and the app list. Add runs checkInput, which
 * fills the static appAlias and appFilePath, and then appends an alias>path pair to the
 * properties. A row's Launch button checks the PIN and the secret and posts to the server through
 * registerApp. If the server replies with code 0 and a session id, it starts the program and a
 * ProcessChecker thread. That thread waits, then reports through registerStatus whether the
 * program is still running.
 */
package jp.co.quanetro.spass;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

import jp.co.quanetro.lib.AES_PBE_BC;
import jp.co.quanetro.lib.MD5;
import jp.co.quanetro.lib.QuanetroCommon;
import jp.co.quanetro.lib.QuanetroUtils;

public class QuanetroPassRC extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates new form QuanetroPassRC
	 */
	public QuanetroPassRC() {
		// initComponents must run first, because onCreate relabels and reads the components it
		// creates. onCreate then loads the saved state and builds the app list rows.
		initComponents();
		onCreate();
	}

	/**
	 * Builds every widget with placeholder captions. setLocale replaces most of them from the
	 * resource bundle on each onCreate, so caption changes belong in the bundle rather than here.
	 */
	private void initComponents() {

		// One warning dialog is reused for every error in this frame. Callers set
		// inputWarningLabel's text, center the dialog and show it. Because the dialog is modal,
		// setVisible(true) blocks the caller until the OK button disposes the dialog.
		inputWarningDialog = new JDialog();
		inputWarningLabel = new JLabel();
		inputWarningButton = new JButton();
		appFileChooser = new JFileChooser();
		pinLabel = new JLabel();
		addButton = new JButton();
		pinPasswordField = new JPasswordField();
		secretStatusLabel = new JLabel();
		referButton = new JButton();
		aliasLabel = new JLabel();
		aliasTextField = new JTextField();
		applistPanel = new JPanel();
		mainMenuBar = new JMenuBar();
		optionMenu = new JMenu();
		settingsSecretMenuItem = new JMenuItem();
		settingsOthersMenuItem = new JMenuItem();
		settingsLanguageMenuItem = new JMenu();
		settingsEnglishMenuItem = new JMenuItem();
		settingsJapaneseMenuItem = new JMenuItem();
		settingsChineseMenuItem = new JMenuItem();
		helpMenu = new JMenu();
		switchMenuItem = new JMenuItem();
		aboutMenuItem = new JMenuItem();

		inputWarningDialog.setTitle("QuanetroPass - \u8b66\u544a");
		inputWarningDialog.setBounds(new java.awt.Rectangle(0, 0, 240, 100));
		inputWarningDialog.setFocusable(false);
		inputWarningDialog.setModal(true);
		inputWarningDialog.setName(""); // NOI18N
		inputWarningDialog.setResizable(false);

		inputWarningLabel.setText("inputWarningLabel");

		inputWarningButton.setText("\u78ba\u5b9a");
		inputWarningButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				inputWarningButtonActionPerformed(evt);
			}
		});

		GroupLayout inputWarningDialogLayout = new GroupLayout(inputWarningDialog.getContentPane());
		inputWarningDialog.getContentPane().setLayout(inputWarningDialogLayout);
		inputWarningDialogLayout
		.setHorizontalGroup(inputWarningDialogLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						inputWarningDialogLayout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								inputWarningDialogLayout
								.createParallelGroup(
										GroupLayout.Alignment.CENTER)
										.addComponent(inputWarningLabel)
										.addComponent(inputWarningButton,
												GroupLayout.PREFERRED_SIZE,
												60,
												GroupLayout.PREFERRED_SIZE))
												.addContainerGap(
														GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)));
		inputWarningDialogLayout
		.setVerticalGroup(inputWarningDialogLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						inputWarningDialogLayout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(inputWarningLabel)
						.addPreferredGap(
								LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(inputWarningButton)
								.addContainerGap(GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)));

		// Closing this frame ends the JVM, and with it any ProcessChecker thread that is still
		// sleeping.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setTitle("QuanetroPass");
		setName(""); // NOI18N
		setResizable(false);

		pinLabel.setText("PIN\u5165\u529b (8\u6841)");

		addButton.setText("\u8ffd\u52a0");
		addButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				addButtonActionPerformed(evt);
			}
		});

		// The PIN is not read when Enter is pressed. checkPin reads the field each time a launch
		// or the secret settings is requested.
		pinPasswordField.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				pinPasswordFieldActionPerformed(evt);
			}
		});

		secretStatusLabel.setText("\u30b7\u30fc\u30af\u30ec\u30c3\u30c8\u767b\u9332\u6e08");

		referButton.setText("\u53c2\u7167");
		referButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				referButtonActionPerformed(evt);
			}
		});

		aliasLabel.setText("\u30d1\u30b9/\u5225\u540d");

		aliasTextField
		.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				aliasTextFieldActionPerformed(evt);
			}
		});

		// The panel starts with an empty, zero-size layout. initAppList gives it a new layout with
		// one row per saved app.
		GroupLayout applistPanelLayout = new GroupLayout(applistPanel);
		applistPanel.setLayout(applistPanelLayout);
		applistPanelLayout.setHorizontalGroup(applistPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 0, Short.MAX_VALUE));
		applistPanelLayout.setVerticalGroup(applistPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 0, Short.MAX_VALUE));

		optionMenu.setText("\u30aa\u30d7\u30b7\u30e7\u30f3");

		settingsSecretMenuItem.setText("\u30b7\u30fc\u30af\u30ec\u30c3\u30c8\u8a2d\u5b9a");
		settingsSecretMenuItem.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				settingsSecretMenuItemActionPerformed(evt);
			}
		});
		optionMenu.add(settingsSecretMenuItem);

		settingsOthersMenuItem.setText("\u305d\u306e\u4ed6\u8a2d\u5b9a");
		settingsOthersMenuItem.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				settingsOthersMenuItemActionPerformed(evt);
			}
		});
		optionMenu.add(settingsOthersMenuItem);

		settingsLanguageMenuItem.setText("\u8a00\u8a9e\u8a2d\u5b9a");

		settingsEnglishMenuItem.setText("English");
		settingsEnglishMenuItem.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				settingsEnglishMenuItemActionPerformed(evt);
			}
		});
		settingsLanguageMenuItem.add(settingsEnglishMenuItem);

		settingsJapaneseMenuItem.setText("\u65e5\u672c\u8a9e");
		settingsJapaneseMenuItem.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				settingsJapaneseMenuItemActionPerformed(evt);
			}
		});
		settingsLanguageMenuItem.add(settingsJapaneseMenuItem);

		settingsChineseMenuItem.setText("\u4e2d\u6587");
		settingsChineseMenuItem.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				settingsChineseMenuItemActionPerformed(evt);
			}
		});
		settingsLanguageMenuItem.add(settingsChineseMenuItem);

		optionMenu.add(settingsLanguageMenuItem);

		mainMenuBar.add(optionMenu);

		helpMenu.setText("\u30d8\u30eb\u30d7");

		switchMenuItem.setText("QuanetroPass\u3078\u5207\u66ff");
		switchMenuItem
		.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				switchMenuItemActionPerformed(evt);
			}
		});
		helpMenu.add(switchMenuItem);

		aboutMenuItem.setText("\u30d0\u30fc\u30b8\u30e7\u30f3\u60c5\u5831");
		aboutMenuItem
		.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				aboutMenuItemActionPerformed(evt);
			}
		});
		helpMenu.add(aboutMenuItem);

		mainMenuBar.add(helpMenu);

		setJMenuBar(mainMenuBar);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Rows from top to bottom: the PIN label and field, the app list panel, the path/alias
		// field with the Refer and Add buttons, and the secret status label. Only the text field
		// and the panel stretch horizontally.
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.LEADING)
										.addComponent(secretStatusLabel,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
												.addComponent(
														applistPanel,
														GroupLayout.Alignment.TRAILING,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)
														.addGroup(
																GroupLayout.Alignment.TRAILING,
																layout.createSequentialGroup()
																.addComponent(aliasLabel)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				aliasTextField,
																				GroupLayout.DEFAULT_SIZE,
																				157,
																				Short.MAX_VALUE)
																				.addPreferredGap(
																						LayoutStyle.ComponentPlacement.RELATED)
																						.addComponent(
																								referButton)
																								.addPreferredGap(
																										LayoutStyle.ComponentPlacement.RELATED)
																										.addComponent(
																												addButton))
																												.addGroup(
																														layout.createSequentialGroup()
																														.addComponent(
																																pinLabel)
																																.addGap(18,
																																		18,
																																		18)
																																		.addComponent(
																																				pinPasswordField)))
																																				.addContainerGap()));
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.CENTER)
										.addComponent(pinLabel)
										.addComponent(pinPasswordField,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
												.addPreferredGap(
														LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(applistPanel,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																		.addGroup(
																				layout.createParallelGroup(
																						GroupLayout.Alignment.BASELINE)
																						.addComponent(
																								referButton)
																								.addComponent(
																										aliasLabel)
																										.addComponent(
																												aliasTextField,
																												GroupLayout.PREFERRED_SIZE,
																												GroupLayout.DEFAULT_SIZE,
																												GroupLayout.PREFERRED_SIZE)
																												.addComponent(
																														addButton))
																														.addPreferredGap(
																																LayoutStyle.ComponentPlacement.RELATED,
																																GroupLayout.DEFAULT_SIZE,
																																Short.MAX_VALUE)
																																.addComponent(
																																		secretStatusLabel)
																																		.addContainerGap()));

		// initAppList calls pack again after rebuilding the rows, so the frame grows or shrinks
		// with the number of saved apps.
		pack();
	}

	/**
	 * Validates the field through checkInput, which also sets appAlias and appFilePath. It then
	 * appends "alias>path>" to the stored list and rebuilds the rows. For example, the stored
	 * "calc>C:\calc.exe>" plus alias notepad.exe and path C:\w\notepad.exe becomes
	 * "calc>C:\calc.exe>notepad.exe>C:\w\notepad.exe>".
	 */
	private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {

		// check user input
		int result = checkInput();
		// Any nonzero result from checkInput shows a message from the bundle and stores nothing,
		// so the list only grows with input that passed the checks.
		if (result > 0) {
			// error message
			String err;
			switch (result) {
			case 1:
				err = resource
						.getString("seciosspass.inputWarningLabel.path");
				break;
			case 2:
				err = resource
						.getString("seciosspass.inputWarningLabel.path");
				break;
			case 3:
				err = resource
						.getString("seciosspass.inputWarningLabel.path");
				break;
			default:
				err = resource
						.getString("seciosspass.inputWarningLabel.path");
				break;
			}
			inputWarningLabel.setText(err);
			QuanetroUtils.center(this, inputWarningDialog);
			inputWarningDialog.setVisible(true);
			return;
		}
		// The "" default lets the first entry start from an empty list.
		String appList = QuanetroUtils.readProperties(KEY_APP_LIST, "",
				"quanetro.properties");
		// Every pair ends with a separator, so splitting always gives an even number of fields.
		// initAppList depends on that when it reads entries i and i+1.
		appList = appList + appAlias + APP_SEPARATOR + appFilePath
				+ APP_SEPARATOR;
		QuanetroUtils.writeProperties(KEY_APP_LIST, appList,
				"quanetro.properties");
		// initAppList also clears the field and the static alias and path, so the next Add starts
		// from empty state.
		initAppList();
	}

	/**
	 * Resets the input state, then rebuilds applistPanel from scratch with a new GroupLayout. Each
	 * stored pair becomes a row with a name label, a Launch button and a Remove button.
	 */
	private void initAppList() {

		aliasTextField.setText("");
		appAlias = "";
		appFilePath = "";
		// The old rows must be removed before the new layout is set; otherwise the old components
		// would stay in the panel.
		applistPanel.removeAll();
		GroupLayout applistPanelLayout = new GroupLayout(applistPanel);
		applistPanel.setLayout(applistPanelLayout);
		GroupLayout.ParallelGroup hpg = applistPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING);
		GroupLayout.ParallelGroup vpg = applistPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING);
		GroupLayout.SequentialGroup hsg;
		GroupLayout.ParallelGroup vpgi;
		GroupLayout.SequentialGroup vsg = applistPanelLayout
				.createSequentialGroup();

		// Get app list
		String strRawAppList = QuanetroUtils.readProperties(KEY_APP_LIST, "",
				"quanetro.properties");
		// With an empty stored list both groups stay empty, so the panel collapses to zero height.
		if (!"".equals(strRawAppList)) {
			// Split app list into alias/path pairs
			final String[] aryRawAppList = strRawAppList.split(APP_SEPARATOR);
			// Steps two fields at a time. The alias is at i and the path at i+1.
			for (int i = 0; i < aryRawAppList.length; i = i + 2) {
				// The final copies are captured by the listeners, so each row's buttons keep their
				// own index and path.
				final int index = i;
				final String alias = aryRawAppList[i];
				final String path = aryRawAppList[i + 1];
				final JLabel nameLabel = new JLabel();
				final JButton launchButton = new JButton();
				final JButton removeButton = new JButton();
				nameLabel.setText(alias);
				launchButton.setText(resource
						.getString("seciosspass.launchButton"));
				launchButton.setFont(new java.awt.Font("Monospaced", java.awt.Font.BOLD, 12)); // NOI18N
				launchButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						// Passes the stored path as is, including any surrounding quotes and
						// options typed by the user.
						launchButtonActionPerformed(path);
					}
				});
				removeButton.setText(resource
						.getString("seciosspass.removeButton"));
				removeButton.setFont(new java.awt.Font("Monospaced", java.awt.Font.BOLD, 12)); // NOI18N
				removeButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						// The removed pair is blanked in the array the whole panel was built from,
						// and then the list is rebuilt from the pairs that are still non-empty.
						aryRawAppList[index] = "";
						aryRawAppList[index + 1] = "";
						String appListNew = "";
						for (int i = 0; i < aryRawAppList.length; i = i + 2) {
							if (!"".equals(aryRawAppList[i])
									&& !"".equals(aryRawAppList[i + 1])) {
								appListNew = appListNew + aryRawAppList[i]
										+ APP_SEPARATOR
										+ aryRawAppList[i + 1]
										+ APP_SEPARATOR;
							}
						}
						QuanetroUtils.writeProperties(KEY_APP_LIST, appListNew,
								"quanetro.properties");
						// The rebuild creates a new array and new listeners. The indexes captured
						// by the old buttons are discarded with those buttons.
						initAppList();
					}
				});
				// Horizontally, the label keeps its preferred width, and a stretchable gap pushes
				// the two buttons to the right edge.
				hsg = applistPanelLayout.createSequentialGroup();
				hsg.addComponent(nameLabel,
						GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE);
				hsg.addContainerGap(GroupLayout.DEFAULT_SIZE,
						Short.MAX_VALUE);
				hsg.addComponent(launchButton);
				hsg.addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED);
				hsg.addComponent(removeButton);
				hpg.addGroup(hsg);
				// Vertically, each row is aligned on the text baseline, and rows are stacked in
				// one sequential group with gaps between them.
				vpgi = applistPanelLayout
						.createParallelGroup(GroupLayout.Alignment.BASELINE);
				vpgi.addComponent(nameLabel);
				vpgi.addComponent(launchButton);
				vpgi.addComponent(removeButton);
				vsg.addGroup(vpgi);
				vsg.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,
						GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
				vsg.addContainerGap(GroupLayout.DEFAULT_SIZE,
						Short.MAX_VALUE);
			}
		}

		// The groups are installed only after the loop, once every row has been added.
		applistPanelLayout.setHorizontalGroup(hpg);
		vpg.addGroup(vsg);
		applistPanelLayout.setVerticalGroup(vpg);
		pack();
	}

	private String getAppListFromServer() {
		// get authurl
		String authurl = QuanetroUtils.readProperties("authurl", "",
				getSecretPropertiesFilename());
		if ("".equals(authurl)) {
			inputWarningLabel
			.setText(resource
					.getString("seciosspass.inputWarningLabel.authurl"));
			QuanetroUtils.center(this, inputWarningDialog);
			inputWarningDialog.setVisible(true);
		}
		String appxmlurl = "https://" + authurl + "/api/applist.xml";
		return QuanetroCommon.postData(appxmlurl, "", proxyinfo);
	}

	/**
	 * Refuses to launch unless the PIN field holds 8 digits and a secret was decoded in onCreate.
	 * It then checks that the file exists, derives the ssoid and registers with the server. The
	 * program is started only when the server reply carries code 0 and a session id.
	 */
	private void launchButtonActionPerformed(String path) {

		int pinResult = checkPin();
		if (pinResult != 0) {
			inputWarningLabel.setText(resource
					.getString("seciosspass.inputWarningLabel.pinnum"));
			QuanetroUtils.center(this, inputWarningDialog);
			inputWarningDialog.setVisible(true);
			return;
		}
		if ("".equals(secret)) {
			inputWarningLabel.setText(resource
					.getString("seciosspass.inputWarningLabel.secret"));
			QuanetroUtils.center(this, inputWarningDialog);
			inputWarningDialog.setVisible(true);
			return;
		}

		int err = 0;
		String filePath = path;
		String appName;
		String ssoid = null;
		// Handles the form where the path is quoted and followed by options. For example, "\"C:\a
		// b\x.exe\" -s" gives filePath C:\a b\x.exe, the text between the first quote and the last
		// one.
		if (filePath.indexOf("\"") == 0 && filePath.lastIndexOf("\"") > 1) {// app path & options include ""
			filePath = filePath.substring(1,
					filePath.lastIndexOf("\""));
			File targetApp = new File(filePath);
			// Windows needs a regular file. Mac only needs the path to exist, since .app bundles
			// are directories. On any other os value neither test applies, so err stays 0.
			if ((os.startsWith("Windows") && !targetApp.isFile())
					|| (os.startsWith("Mac") && !targetApp.exists())) {
				err = 2;
			}
			// In the quoted case appName drops the quotes and the options. Launching still uses
			// the full original path.
			appName = filePath;
		} else {
			File targetApp = new File(path);
			if ((os.startsWith("Windows") && !targetApp.isFile())
					|| (os.startsWith("Mac") && !targetApp.exists())) {
				err = 1;
			}
			appName = path;
		}
		// Both error codes lead to the same log line and the same message.
		if (err > 0) {
			LOG.log(Level.SEVERE, "Launch \"{0}\" failed: File does not exist", path);
			inputWarningLabel.setText("File does not exist or has been moved");
			QuanetroUtils.center(this, inputWarningDialog);
			inputWarningDialog.setVisible(true);
			return;
		}

		// On Windows and Mac the ssoid is the file name without its extension, for example
		// C:\\apps\\foo.exe gives foo and /Applications/Foo.app gives Foo. On other systems the
		// whole path is sent.
		if (os.startsWith("Windows")) {
			// appName is replaced by the bare file name here. ProcessChecker later looks for that
			// name in the process list.
			appName = appName.substring(appName.lastIndexOf("\\") + 1);
			// A file name without a dot is taken whole.
			ssoid = appName.lastIndexOf(".") < 0 ? appName : appName.substring(0, appName.lastIndexOf("."));
		} else if (os.startsWith("Mac")) {
			appName = appName
					.substring(appName.lastIndexOf("/") + 1);
			ssoid = appName.lastIndexOf(".") < 0 ? appName : appName.substring(0, appName.lastIndexOf("."));
		} else {
			ssoid = appName;
		}

		// register application
		String response = registerApp(ssoid);
		// registerApp returns "" after showing its own warning when there is no app name or URL
		// encoding fails. An empty reply from the post also ends up in the else branch.
		if (!"".equals(response)) {
			String code = "";
			// Takes the text between the first <code> and the first </code>; 6 is the length of
			// "<code>". For example, "<r><code>0</code></r>" gives "0".
			int startIndexOfCode = response.indexOf("<code>");
			int endIndexOfCode = response.indexOf("</code>");
			// A tag at index 0, in a response that begins with <code>, counts as well.
			if (0 <= startIndexOfCode && startIndexOfCode < endIndexOfCode) {
				code = response.substring(startIndexOfCode + 6,
						endIndexOfCode);
			}
			// The field is cleared before parsing, so a reply without a session id leaves ""
			// rather than the id of an earlier launch. 8 is the length of "<sessid>".
			sessid = "";
			int startIndexOfSessid = response.indexOf("<sessid>");
			int endIndexOfSessid = response.indexOf("</sessid>");
			if (0 <= startIndexOfSessid
					&& startIndexOfSessid < endIndexOfSessid) {
				sessid = response.substring(startIndexOfSessid + 8,
						endIndexOfSessid);
			}
			if ("0".equals(code) && !"".equals(sessid)) {
				LOG.log(Level.INFO, "registerApp succeeded");
				// Launch application
				if (launchApp(path, appName) > 0) {
					return;
				}
				LOG.log(Level.INFO, "Launch {0} succeeded", path);
				// Call register status thread
				ProcessChecker pc = new ProcessChecker();
				pc.processName = appName;
				pc.sessid = sessid;
				Thread checkerThread = new Thread(pc);
				checkerThread.start();
			} else if ("1".equals(code)) {
				LOG.log(Level.SEVERE, "registerApp failed({0},{1}): Authentication error", new String[]{ssoid, code});
				inputWarningLabel
				.setText(resource
						.getString("seciosssettingssecret.settingResultLabel.result_error01"));
				QuanetroUtils.center(null, inputWarningDialog);
				inputWarningDialog.setVisible(true);
			} else if ("2".equals(code)) {
				LOG.log(Level.SEVERE, "registerApp failed({0},{1}): OTP expired", new String[]{ssoid, code});
				inputWarningLabel
				.setText(resource
						.getString("seciosssettingssecret.settingResultLabel.result_error02"));
				QuanetroUtils.center(null, inputWarningDialog);
				inputWarningDialog.setVisible(true);
			} else if ("3".equals(code)) {
				LOG.log(Level.SEVERE, "registerApp failed({0},{1}}): OTP expired", new String[]{ssoid, code});
				inputWarningLabel
				.setText(resource
						.getString("seciosssettingssecret.settingResultLabel.result_error03"));
				QuanetroUtils.center(null, inputWarningDialog);
				inputWarningDialog.setVisible(true);
			} else if ("-1".equals(code)) {
				LOG.log(Level.SEVERE, "registerApp failed({0},{1}): Other error", new String[]{ssoid, code});
				inputWarningLabel
				.setText(resource
						.getString("seciosssettingssecret.settingResultLabel.result_error_1"));
				QuanetroUtils.center(null, inputWarningDialog);
				inputWarningDialog.setVisible(true);
			} else if ("-2".equals(code)) {
				LOG.log(Level.SEVERE, "registerApp failed({0},{1}): Application Unsupported", new String[]{ssoid, code});
				inputWarningLabel
				.setText(resource
						.getString("seciosssettingssecret.settingResultLabel.result_error_2"));
				QuanetroUtils.center(null, inputWarningDialog);
				inputWarningDialog.setVisible(true);
			} else {
				LOG.log(Level.SEVERE, "registerApp failed({0},{1}): Unkonw error", new String[]{ssoid, code});
				inputWarningLabel
				.setText(resource
						.getString("seciosssettingssecret.settingResultLabel.result_ipregfail")
						+ "("
						+ code
						+ ")");
				QuanetroUtils.center(null, inputWarningDialog);
				inputWarningDialog.setVisible(true);
			}
		} else {
			LOG.log(Level.SEVERE, "registerApp failed: Previous occured error");
			inputWarningLabel
			.setText(resource
					.getString("seciosssettingssecret.settingResultLabel.result_ipregfail"));
			QuanetroUtils.center(null, inputWarningDialog);
			inputWarningDialog.setVisible(true);
		}
	}

	/**
	 * Runs off the event thread and uses the enclosing frame's checkAppAlive and registerStatus.
	 * Through them it also uses os, fullAuthurl and proxyinfo.
	 */
	class ProcessChecker implements Runnable {

		String processName;
		// The session of this launch, kept here because a later launch overwrites the field.
		String sessid;

		@Override
		public void run() {
			try {
				// The wait is read in seconds from the waittime key, defaulting to "120". For
				// example, "30" sleeps 30000 ms. A value that is not a number is caught below and
				// only logged, and no status is sent.
				long waitTime = Long.parseLong(QuanetroUtils.readProperties(
						KEY_WAITTIME, DEFAULT_WAITTIME, "quanetro.properties"));
				Thread.sleep(waitTime * 1000);// unit:milliseconds(1/1000s)
				// status is 0 when a running process matches the name and -1 otherwise. It is sent
				// to the server as the code parameter.
				int status = checkAppAlive(processName);
				registerStatus(processName, status, sessid);
			} catch (InterruptedException ex) {
				Thread.interrupted();
				LOG.log(Level.SEVERE, "Thread sleep failed: InterruptedException:\n{0}", ex);
			} catch (NumberFormatException ex) {
				Thread.interrupted();
				LOG.log(Level.SEVERE, "Thread sleep failed: NumberFormatException:\n{0}", ex);
			}
		}
	}

	/**
	 * Sends the liveness result to the server under the session id that registerApp gave this
	 * launch. On Windows and Mac the app name has its extension removed, so foo.exe is sent as foo;
	 * elsewhere the whole path is sent. Either way it matches the ssoid sent at registration.
	 */
	private void registerStatus(String app, int status, String sessid) {
		// Only a non-empty name has its extension stripped. A null or empty name shows the warning
		// dialog.
		if (null != app && !"".equals(app)) {
			// Strips only the last extension. "foo.exe" becomes "foo" and "my.app.exe" becomes
			// "my.app", which matches the ssoid sent at registration.
			if ((os.startsWith("Windows") || os.startsWith("Mac")) && app.lastIndexOf(".") >= 0) {
				app = app
						.substring(0, app.lastIndexOf("."));
			}
		} else {
			LOG.log(Level.SEVERE, "registerStatus failed: no app");
			inputWarningLabel
			.setText(resource
					.getString("seciosssettingssecret.settingResultLabel.result_error_2"));
			QuanetroUtils.center(this, inputWarningDialog);
			inputWarningDialog.setVisible(true);
		}

		if ("".equals(fullAuthurl)) {
			inputWarningLabel
			.setText(resource
					.getString("seciosspass.inputWarningLabel.authurl"));
			QuanetroUtils.center(this, inputWarningDialog);
			inputWarningDialog.setVisible(true);
		}
		// Register status
		String authurl = fullAuthurl + "?action=result";
		// The app name is URL-encoded, as in registerApp.
		String params = "sessid=" + sessid + "&app=" + URLEncoder.encode(app, StandardCharsets.UTF_8) + "&code="
				+ status;
		String response = QuanetroCommon.postData(authurl, params, proxyinfo);
		String code = "";
		// Uses the same first-tag scan as the launch handler. A result other than "0" is logged at
		// INFO and is not shown to the user.
		int startIndexOfCode = response.indexOf("<code>");
		int endIndexOfCode = response.indexOf("</code>");
		if (0 <= startIndexOfCode && startIndexOfCode < endIndexOfCode) {
			code = response.substring(startIndexOfCode + 6,
					endIndexOfCode);
		}
		if ("0".equals(code)) {
			LOG.log(Level.INFO, "register status({0}) succeeded", status);
		} else {
			LOG.log(Level.INFO, "register status({0}) failed", status);
		}
	}

	// Returns 0 if a running process matches the given app name, otherwise -1
	private int checkAppAlive(String path) {
		int alive = -1;
		Process proc = null;
		BufferedReader bufferedReader = null;
		try {
			if (os.startsWith("Windows")) {
				proc = Runtime.getRuntime().exec("tasklist /fo csv");
			} else {
				proc = Runtime.getRuntime().exec("ps -ef");
			}
			if (proc != null) {
				bufferedReader = new BufferedReader(new InputStreamReader(
						proc.getInputStream()));
				path = path.toLowerCase();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					line = line.toLowerCase();
					// Only the text after the last backslash is matched. A name without a
					// backslash is used whole, since lastIndexOf gives -1 and +1 gives index 0.
					if (line.contains(path.substring(path.lastIndexOf("\\") + 1))) {
						alive = 0;
						break;
					}
				}
			} else {
				LOG.log(Level.SEVERE, "get process list failed: unable to get system processes.");
			}
		} catch (IOException ex) {
			LOG.log(Level.SEVERE, "get process list failed: IOException:\n{0}", ex);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException ex) {
					LOG.log(Level.SEVERE, "close bufferedReader failed: IOException:\n{0}", ex);
				}
			}
			if (proc != null) {
				proc.destroy();
			}
		}
		return alive;
	}

	/**
	 * Builds a form body of username, password, app and ia, each URL-encoded in UTF-8. The
	 * username is the MD5 class's asHex of the device id, then "#" and the stored userid. The
	 * password is a one-time password from the secret and the PIN, and ia is asHex of the local
	 * IP. The raw reply is returned.
	 */
	private String registerApp(String app) {
		String retstr = "";
		if (null != app && !"".equals(app)) {
			if ("".equals(fullAuthurl)) {
				inputWarningLabel.setText(resource
						.getString("seciosspass.inputWarningLabel.authurl"));
				QuanetroUtils.center(this, inputWarningDialog);
				inputWarningDialog.setVisible(true);
			}
			String params;
			String userid = QuanetroUtils.readProperties("userid", "",
					getSecretPropertiesFilename());
			// strPin was just set by checkPin in the launch handler, so the one-time password uses
			// the PIN currently typed, not a stored one.
			String otpVal = QuanetroCommon.generateOTP(secret, strPin);
			String username = new MD5(deviceid).asHex() + "#" + userid;
			try {
				params = "username=" + URLEncoder.encode(username, "UTF-8")
						+ "&password=" + URLEncoder.encode(otpVal, "UTF-8")
						+ "&app=" + URLEncoder.encode(app, "UTF-8") + "&ia="
						+ URLEncoder.encode(new MD5(strIPAddr).asHex(), "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				LOG.log(Level.SEVERE, "Encode URL failed: UnsupportedEncodingException\n{0}", ex);
				retstr = "UnsupportedEncodingException";
				inputWarningLabel.setText(retstr);
				QuanetroUtils.center(null, inputWarningDialog);
				inputWarningDialog.setVisible(true);
				return "";
			}
			// The reply is returned unparsed. The launch handler extracts the code and sessid tags
			// from it.
			retstr = QuanetroCommon.postData(fullAuthurl, params, proxyinfo);
		} else {
			LOG.log(Level.SEVERE, "registerApp failed: no app");
			inputWarningLabel
			.setText(resource
					.getString("seciosssettingssecret.settingResultLabel.result_error_2"));
			QuanetroUtils.center(this, inputWarningDialog);
			inputWarningDialog.setVisible(true);
			return "";
		}
		return retstr;
	}

	/**
	 * Starts the program without waiting for it. Windows runs it through "cmd /c" with the whole
	 * path as one argument, so quoted paths with options reach cmd as typed. Mac uses "open -a".
	 * Other systems pass the path as the only array element. An IOException shows a warning and
	 * returns 1; success returns 0.
	 */
	private int launchApp(String path, String appName) {
		if (os.startsWith("Windows")) {
			try {
				String[] cmd = new String[3];
				cmd[0] = "cmd";
				cmd[1] = "/c";
				cmd[2] = path;
				Runtime.getRuntime().exec(cmd);
			} catch (IOException ex) {
				LOG.log(Level.SEVERE, "launchApp ({0}) failed: IOException:\n{1}", new Object[]{path, ex});
				inputWarningLabel.setText("Open " + appName + " failed");
				QuanetroUtils.center(this, inputWarningDialog);
				inputWarningDialog.setVisible(true);
				return 1;
			}
		} else if (os.startsWith("Mac")) {
			try {
				String[] cmd = new String[3];
				cmd[0] = "open";
				cmd[1] = "-a";
				cmd[2] = path;
				Runtime.getRuntime().exec(cmd);
			} catch (IOException ex) {
				LOG.log(Level.SEVERE, "launchApp ({0}) failed: IOException:\n{1}", new Object[]{path, ex});
				inputWarningLabel.setText("Open " + appName + " failed");
				QuanetroUtils.center(this, inputWarningDialog);
				inputWarningDialog.setVisible(true);
				return 1;
			}

		} else {
			try {
				String[] cmd = new String[1];
				cmd[0] = path;
				Runtime.getRuntime().exec(cmd);
			} catch (IOException ex) {
				LOG.log(Level.SEVERE, "launchApp ({0}) failed: IOException:\n{1}", new Object[]{path, ex});
				inputWarningLabel.setText("Open " + appName + " failed");
				QuanetroUtils.center(this, inputWarningDialog);
				inputWarningDialog.setVisible(true);
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Filters the chooser by os. Windows uses extension[0] and Mac uses extension[1]; any other
	 * system shows every file. Names are lower-cased before matching, so "APP.EXE" passes.
	 */
	class FileTypeFilter extends FileFilter {
		private String[] extension;
		private String description;
		private String os;

		public FileTypeFilter(String[] extension, String description, String os) {
			this.extension = extension;
			this.description = description;
			this.os = os;
		}

		@Override
		public boolean accept(File file) {
			// Directories are always listed so the user can navigate. On Mac this also shows .app
			// bundles, which are directories.
			if (file.isDirectory()) {
				return true; // 如果是文件夹就显示
			}
			if (os.startsWith("Windows")) {
				return file.getName().toLowerCase().endsWith(extension[0]);
			} else if (os.startsWith("Mac")) {
				return file.getName().toLowerCase().endsWith(extension[1]);
			} else {
				return true;
			}
		}

		@Override
		public String getDescription() {
			if (os.startsWith("Windows")) {
				// Appends the active pattern to the label, for example " (*.exe)" on Windows.
				return description + String.format(" (*%s)", extension[0]);
			} else if (os.startsWith("Mac")) {
				return description + String.format(" (*%s)", extension[1]);
			} else {
				return description;
			}
		}
	}

	/**
	 * Validates the path/alias field. It returns 0 on success, 1 for empty text, a missing file or
	 * a path-like name, 2 for a quoted path whose file is missing, and 3 for text containing the
	 * separator. On success it sets appAlias and, depending on the branch, appFilePath. On failure
	 * it clears appFilePath. The branch depends on how the text relates to appFilePath, which the
	 * Refer button sets.
	 */
	private int checkInput() {
		if ("".equals(aliasTextField.getText())) {
			Logger.getLogger("slinkpass.logger").log(Level.WARNING, "File path is empty");
			appFilePath = "";
			return 1;
		} else if (aliasTextField.getText().contains(APP_SEPARATOR)) {
			Logger.getLogger("slinkpass.logger").log(Level.WARNING, "File path contains illegal character(s)");
			appFilePath = "";
			return 3;
		} else if ("".equals(appFilePath)) {// input path not choose by appChooser (input by hand)
			String filePath = aliasTextField.getText();
			// For example, the typed text "\"C:\t\x.exe\" -s" gives options " -s" and filePath
			// C:\t\x.exe. The alias becomes "x.exe -s", and the whole typed text is stored as the
			// path.
			if (filePath.indexOf("\"") == 0
					&& filePath.lastIndexOf("\"") > 1) {// app path & options included ""
				String options = filePath.substring(filePath
						.lastIndexOf("\"") + 1);
				filePath = filePath.substring(1,
						filePath.lastIndexOf("\""));
				File enteredFile = new File(filePath);
				// Only Windows and Mac can pass this check. On any other os value this branch
				// returns 2.
				if ((os.startsWith("Windows") && enteredFile
						.isFile())
						|| (os.startsWith("Mac") && enteredFile.exists())) {
					appFilePath = aliasTextField.getText();
					appAlias = getFilenameFromPath(filePath) + options;
				} else {
					Logger.getLogger("slinkpass.logger").log(Level.WARNING, "File not exist or wrong option parameter (non-selected)");
					appFilePath = "";
					return 2;
				}
			} else {
				File enteredFile = new File(
						aliasTextField.getText());
				if ((os.startsWith("Windows") && enteredFile
						.isFile())
						|| (os.startsWith("Mac") && enteredFile.exists())) {
					appFilePath = aliasTextField.getText();
					appAlias = getFilenameFromPath(filePath);
				} else {
					Logger.getLogger("slinkpass.logger").log(Level.WARNING, "File not exist (non-selected)");
					appFilePath = "";
					return 1;
				}
			}
		} else if (aliasTextField.getText().equals(appFilePath)) {
			File selectedFile = new File(appFilePath);
			if ((os.startsWith("Windows") && selectedFile
					.isFile())
					|| (os.startsWith("Mac") && selectedFile.exists())) {
				appAlias = getFilenameFromPath(appFilePath);
			} else {
				Logger.getLogger("slinkpass.logger").log(Level.WARNING, "File not exist (selected)");
				appFilePath = "";
				return 1;
			}
		} else {
			File enteredFile = new File(aliasTextField.getText());
			if ((os.startsWith("Windows") && enteredFile.isFile())
					|| (os.startsWith("Mac") && enteredFile.exists())) {
				appFilePath = aliasTextField.getText();
				appAlias = getFilenameFromPath(appFilePath);
			} else {// 手动输入（有引号）
				String filePath = aliasTextField.getText();
				if (filePath.indexOf("\"") == 0
						&& filePath.lastIndexOf("\"") > 1) {
					String options = filePath.substring(filePath
							.lastIndexOf("\"") + 1);
					filePath = filePath.substring(1,
							filePath.lastIndexOf("\""));
					File editedFile = new File(filePath);
					if ((os.startsWith("Windows") && editedFile
							.isFile())
							|| (os.startsWith("Mac") && editedFile
							.exists())) {
						appFilePath = aliasTextField.getText();
						appAlias = getFilenameFromPath(filePath) + options;
					} else {
						Logger.getLogger("slinkpass.logger").log(Level.WARNING, "File not exist or wrong option parameter (selected+)");
						appFilePath = "";
						return 2;
					}
				} else {
					// Text with no quotes and no slashes is taken as a new alias for the file
					// already chosen. For example, choosing C:\x\a.exe and then typing Editor
					// stores alias Editor with path C:\x\a.exe.
					String aliasTextFieldText = aliasTextField.getText();
					if (aliasTextFieldText.contains("\\")
							|| aliasTextFieldText.contains("/")) {
						Logger.getLogger("slinkpass.logger").log(Level.WARNING, "File not exist (selected+)");
						appFilePath = "";
						return 1;
					} else {
						appAlias = aliasTextField.getText();
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the text after the last backslash on Windows, or after the last slash elsewhere. A
	 * path without a separator is returned whole, because lastIndexOf gives -1 and the substring
	 * starts at 0.
	 */
	private String getFilenameFromPath(String path) {
		String alias;
		if (os.startsWith("Windows")) {
			alias = path.substring(path.lastIndexOf("\\") + 1);
		} else if (os.startsWith("Mac")) {
			alias = path.substring(path.lastIndexOf("/") + 1);
		} else {
			alias = path.substring(path.lastIndexOf("/") + 1);
		}
		return alias;
	}

	/**
	 * The about window is created once and reused. setLocale relabels it so its captions follow
	 * the current language.
	 */
	private void aboutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
		if (null == aboutJFrame) {
			aboutJFrame = new QuanetroAbout();
			QuanetroUtils.center(this, aboutJFrame);
		}
		setLocale();
		aboutJFrame.setVisible(true);
	}

	private void settingsSecretMenuItemActionPerformed(
			java.awt.event.ActionEvent evt) {
		// The PIN must be valid and a device id must exist before the secret settings window
		// opens. The window gets this frame and the current key object.
		int pinResult = checkPin();

		if (pinResult == 0) {
			if ("".equals(deviceid)) {
				inputWarningLabel
				.setText(resource
						.getString("seciosspass.inputWarningLabel.device"));
				QuanetroUtils.center(this, inputWarningDialog);
				inputWarningDialog.setVisible(true);
			} else {
				// The counter lets only one secret settings window exist at a time. It is reset
				// when that window closes, which also reloads state through onCreate.
				if (intSettingsSecretJFrame == 0) {
					intSettingsSecretJFrame++;
					settingsSecretJFrameRC = new QuanetroSettingsSecretRC(
							this, secretdecodeKey);
					QuanetroUtils.center(this, settingsSecretJFrameRC);
					settingsSecretJFrameRC.setVisible(true);
					settingsSecretJFrameRC
					.addWindowListener(new WindowListener() {
						@Override
						public void windowOpened(WindowEvent e) {
						}

						@Override
						public void windowClosing(WindowEvent e) {
						}

						@Override
						public void windowClosed(WindowEvent e) {
							intSettingsSecretJFrame = 0;
							onCreate();
						}

						@Override
						public void windowIconified(WindowEvent e) {
						}

						@Override
						public void windowDeiconified(WindowEvent e) {
						}

						@Override
						public void windowActivated(WindowEvent e) {
						}

						@Override
						public void windowDeactivated(WindowEvent e) {
						}
					});
				} else {
					settingsSecretJFrameRC.requestFocus();
				}
				// Relabels the child window just opened. This includes its save button, whose text
				// depends on whether a secret is stored.
				setLocale();
			}
		} else {
			inputWarningLabel.setText(resource
					.getString("seciosspass.inputWarningLabel.pinnum"));
			QuanetroUtils.center(this, inputWarningDialog);
			inputWarningDialog.setVisible(true);
		}
	}

	private void inputWarningButtonActionPerformed(
			java.awt.event.ActionEvent evt) {
		// Disposing the modal dialog returns control to whichever caller showed it.
		inputWarningDialog.dispose();
	}

	private void pinPasswordFieldActionPerformed(java.awt.event.ActionEvent evt) {
	}

	private void settingsEnglishMenuItemActionPerformed(
			java.awt.event.ActionEvent evt) {
		// Stores Locale.toString(), here "en_US". onCreate maps that string back and reloads all
		// state, not only the captions.
		locale = Locale.US;
		QuanetroUtils.writeProperties(KEY_LOCALE, locale.toString(),
				"quanetro.properties");
		onCreate();
	}

	private void settingsJapaneseMenuItemActionPerformed(
			java.awt.event.ActionEvent evt) {
		locale = Locale.JAPAN;
		QuanetroUtils.writeProperties(KEY_LOCALE, locale.toString(),
				"quanetro.properties");
		onCreate();
	}

	private void settingsChineseMenuItemActionPerformed(
			java.awt.event.ActionEvent evt) {
		locale = Locale.CHINA;
		QuanetroUtils.writeProperties(KEY_LOCALE, locale.toString(),
				"quanetro.properties");
		onCreate();
	}

	/**
	 * Opens a new chooser for each click. The cancel caption is put into UIManager before the
	 * chooser is created so that it takes effect. The chooser starts in the directory typed in the
	 * field, if the text is one, and otherwise in the home directory.
	 */
	private void referButtonActionPerformed(java.awt.event.ActionEvent evt) {
		UIManager.put("FileChooser.cancelButtonText", appChooserCancel);
		appFileChooser = new JFileChooser();
		appFileChooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
		// Allowing directories lets a Mac .app bundle, which is a directory, be selected.
		appFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		FileFilter exeFilter = new FileTypeFilter(new String[] { ".exe",".app" },
				resource.getString("seciosspass.appChooser.description"), os);
		appFileChooser.setFileFilter(exeFilter);
		String defaultPath = aliasTextField.getText();
		File defaultFile = new File(defaultPath);
		if (!defaultFile.isDirectory()) {
			defaultFile = FileSystemView.getFileSystemView()
					.getHomeDirectory();
		}
		appFileChooser.setCurrentDirectory(defaultFile);
		int result = appFileChooser.showDialog(this, appChooserApprove);
		if (result == JFileChooser.APPROVE_OPTION) {
			File file = appFileChooser.getSelectedFile();
			// The field, appFilePath and appAlias all receive the full path. If the text is left
			// unchanged, checkInput later reduces the alias to the file name.
			appFilePath = file.getPath();
			aliasTextField.setText(appFilePath);
			appAlias = appFilePath;
		}
	}

	private void aliasTextFieldActionPerformed(java.awt.event.ActionEvent evt) {
	}

	private void switchMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
		quanetroPassRC.dispose();
		quanetroPass = new QuanetroPass();
		QuanetroUtils.center(null, quanetroPass);
		quanetroPass.setVisible(true);
	}

	private void settingsOthersMenuItemActionPerformed(
			java.awt.event.ActionEvent evt) {
		// The counter lets only one other-settings window exist at a time. The browser path
		// controls are hidden in this window. It is reset when that window closes, which also
		// reloads the saved settings through onCreate.
		if (intSettingsOthersJFrame == 0) {
			intSettingsOthersJFrame++;
			settingsOthersJFrame = new QuanetroSettingsOthers();
			settingsOthersJFrame.getBrowserPathLabel().setVisible(false);
			settingsOthersJFrame.getReferBrowserPathButton()
			.setVisible(false);
			settingsOthersJFrame.getBrowserPathTextField()
			.setVisible(false);
			// Packing again after hiding the browser controls shrinks the window to the controls
			// that are still visible.
			settingsOthersJFrame.pack();
			QuanetroUtils.center(this, settingsOthersJFrame);
			settingsOthersJFrame.setVisible(true);
			settingsOthersJFrame.addWindowListener(new WindowListener() {

				@Override
				public void windowOpened(WindowEvent e) {

				}

				@Override
				public void windowClosing(WindowEvent e) {

				}

				@Override
				public void windowClosed(WindowEvent e) {
					intSettingsOthersJFrame = 0;
					onCreate();
				}

				@Override
				public void windowIconified(WindowEvent e) {

				}

				@Override
				public void windowDeiconified(WindowEvent e) {

				}

				@Override
				public void windowActivated(WindowEvent e) {

				}

				@Override
				public void windowDeactivated(WindowEvent e) {

				}
			});
		} else {
			settingsOthersJFrame.requestFocus();
		}
		// Relabels the other-settings window in the current language, whether it was just created
		// or already open.
		setLocale();
	}

	private int checkPin() {
		// strPin is updated even when the check fails. The launch path reads it only after a 0
		// result.
		strPin = new String(pinPasswordField.getPassword());
		if (strPin.length() != 8) {
			return 1;
		} else {
			try {
				// Any 8-character text that parseInt accepts passes, including one with a leading
				// sign such as "-1234567". Eight digits, at most 99999999, always fit in an int.
				Integer.parseInt(strPin);
			} catch (java.lang.NumberFormatException ex) {
				LOG.log(Level.SEVERE, "NumberFormatException", ex);
				return 2;
			}
		}
		return 0;
	}

	/**
	 * Sets the static os and the secret properties file name before the frame is created, because
	 * onCreate and every os test read them. The GUI is then built on the event dispatch thread.
	 */
	public static void main(String args[]) {

		os = System.getProperty("os.name");
		// Get Properties file name
		secretPropertiesFilename = QuanetroUtils.getSecretPropertiesFilename();

		// A log value of 0 disables the file log. 1 means SEVERE, 2 means INFO, 3 means
		// everything, and any other number means INFO. Text that is not a number is printed and
		// leaves the file log off, as 0 does.
		String logFlag = QuanetroUtils.readProperties("log", "0", "quanetro.properties");
		if (!"0".equals(logFlag)) {
			try {
				int loglevel = Integer.parseInt(logFlag);
				/*
				 * Max size per log file: 500000 bytes
				 * Max number of log files: 5
				 */
				FileHandler fileHandler = new FileHandler(LOG_FILENAME, 500000, 5, true);
				switch (loglevel) {
				case 1:
					fileHandler.setLevel(Level.SEVERE);
					break;
				case 2:
					fileHandler.setLevel(Level.INFO);
					break;
				case 3:
					fileHandler.setLevel(Level.ALL);
					break;
				default:
					fileHandler.setLevel(Level.INFO);
					break;
				}
				// Each line reads "yyyy/MM/dd HH:mm:ss Class.method LEVEL - message". The time is
				// taken when the record is formatted, not from the record.
				fileHandler.setFormatter(new Formatter() {
					@Override
					public String format(LogRecord record) {
						StringBuilder sb = new StringBuilder();
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy/MM/dd HH:mm:ss");
						String logTime = sdf.format(new Date());
						sb.append(logTime);
						sb.append(" ");
						sb.append(record.getSourceClassName());
						sb.append(".");
						sb.append(record.getSourceMethodName());
						sb.append(" ");
						sb.append(record.getLevel());
						sb.append(" - ");
						sb.append(this.formatMessage(record));
						sb.append("\n");
						return sb.toString();
					}
				});
				LOG.addHandler(fileHandler);
				// Marks the ".lck" lock file that FileHandler creates next to the log as hidden.
				QuanetroUtils.setHidden(null, LOG_FILENAME + ".lck", true);
			} catch (IOException ex) {
				System.out.println(ex);
			} catch (NumberFormatException ex) {
				System.out.println(ex);
			} catch (SecurityException ex) {
				System.out.println(ex);
				throw ex;
			}
		}

		java.awt.EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The instance is kept in a static field so the switch handler can dispose it.
				quanetroPassRC = new QuanetroPassRC();
				QuanetroUtils.center(null, quanetroPassRC);
				quanetroPassRC.setVisible(true);
			}
		});
	}

	private void setPin() {
		// 获取pin
		strPin = QuanetroUtils.readProperties(KEY_PIN, "",
				getSecretPropertiesFilename());
		if ("".equals(strPin)) {
			strPin = "" + new SecureRandom().nextInt(100000000);
			if (QuanetroUtils.writeProperties(KEY_PIN, strPin,
					getSecretPropertiesFilename()) > 0) {
				inputWarningLabel
				.setText(resource
						.getString("seciosssettingssecret.settingResultLabel.result_properr"));
				QuanetroUtils.center(this, inputWarningDialog);
				inputWarningDialog.setVisible(true);
			}
		}
	}

	private void doDataMigration() {
	}

	/**
	 * Reloads all persistent state: locale, device id, salt, decoded secret, proxy settings, auth
	 * URL, local IP, and the app list. It runs at startup, after a language change, and when the
	 * secret settings or other settings window closes.
	 */
	private void onCreate() {

		// Removes the switch item on every reload, so the help menu keeps only the about item.
		helpMenu.remove(switchMenuItem);

		// Settings locale
		String strLocale = QuanetroUtils.readProperties(KEY_LOCALE, "",
				"quanetro.properties");
		// These strings match Locale.toString() of the three locales written by the language
		// handlers. Any other stored value falls back to the JVM default locale.
		if ("en_US".equals(strLocale)) {
			locale = Locale.US;
		} else if ("ja_JP".equals(strLocale)) {
			locale = Locale.JAPAN;
		} else if ("zh_CN".equals(strLocale)) {
			locale = Locale.CHINA;
		} else {
			locale = Locale.getDefault();
		}
		// The bundle must be loaded before the status and app list texts below are looked up.
		setLocale();

		referButton.setFont(new java.awt.Font("Monospaced", java.awt.Font.BOLD, 12)); // NOI18N
		addButton.setFont(new java.awt.Font("Monospaced", java.awt.Font.BOLD, 12)); // NOI18N

		// Data Migration
		doDataMigration();

		// Get QuanetroSecret
		String device = QuanetroUtils.readProperties("device", "",
				getSecretPropertiesFilename());
		// The first element of the returned array is the device id. Without one, the secret is not
		// decoded and stays "", so launches are refused.
		String[] deviceInfo = QuanetroUtils.getDeviceID(device, null);
		deviceid = deviceInfo[0];
		// secret is reset on each reload, so a missing device id or a failed decode leaves it
		// empty.
		secret = "";
		if ("".equals(deviceid)) {
			secretStatusLabel.setText(resource
					.getString("seciosspass.secretStatusLabel.error")); // NOI18N
			secretStatusLabel.setForeground(Color.red);
		} else {
			// Get salt and decode secret
			String strSalt = QuanetroUtils.readProperties("salt", "",
					getSecretPropertiesFilename());
			// generate new salt
			if ("".equals(strSalt)) {
				secretdecodeKey = new AES_PBE_BC(deviceid.toCharArray(),
						"".getBytes());
				// The salt reported by the key object is stored as text. On later runs it is read
				// back with getBytes and passed to the same constructor with the device id.
				byte[] salt = secretdecodeKey.getSalt();
				QuanetroUtils.writeProperties("salt", new String(salt),
						getSecretPropertiesFilename());
			} else {
				byte[] salt = strSalt.getBytes();
				secretdecodeKey = new AES_PBE_BC(
						deviceid.toCharArray(), salt);
			}
			// Decode secret
			String encodedSecret = QuanetroUtils.readProperties("secret", "",
					getSecretPropertiesFilename());
			if ("".equals(encodedSecret)) {
				secretStatusLabel
				.setText(resource
						.getString("seciosspass.secretStatusLabel.empty")); // NOI18N
				secretStatusLabel.setForeground(Color.red);
			} else {
				secretStatusLabel.setText(resource
						.getString("seciosspass.secretStatusLabel.ready")); // NOI18N
				secretStatusLabel.setForeground(Color.blue);
				secret = QuanetroCommon.decodeString(
						secretdecodeKey, encodedSecret.getBytes());
				// An empty decode result is reported as a wrong secret, and secret stays "", which
				// blocks launching.
				if ("".equals(secret)) {
					secretStatusLabel
					.setText(resource
							.getString("seciosspass.secretStatusLabel.wrong")); // NOI18N
					secretStatusLabel.setForeground(Color.red);
				}
			}
		}

		// Get proxyinfo
		String proxytype = QuanetroUtils.readProperties("proxytype", "",
				"quanetro.properties");
		String proxyhost = QuanetroUtils.readProperties("proxyhost", "",
				"quanetro.properties");
		String proxyport = QuanetroUtils.readProperties("proxyport", "",
				"quanetro.properties");
		String proxyuser = QuanetroUtils.readProperties("proxyuser", "",
				"quanetro.properties");
		String proxypass = QuanetroUtils.readProperties("proxypass", "",
				"quanetro.properties");
		// Order: type, host, port, user, pass. Every post in this class passes this array to
		// QuanetroCommon.postData.
		proxyinfo = new String[] { proxytype, proxyhost, proxyport, proxyuser,
				proxypass };
		// Generate fullAuthurl
		String savedAuthurl = QuanetroUtils.readProperties("authurl", "",
				getSecretPropertiesFilename());
		if (!"".equals(savedAuthurl)) {
			fullAuthurl = "https://" + savedAuthurl + IPAUTH_PATH;
		} else {
			fullAuthurl = "";
		}

		// Get IP address
		strIPAddr = QuanetroCommon.getLocalIpAddress();
		LOG.log(Level.INFO, "IP Address: {0}", strIPAddr);

		// The list is rebuilt last so its Launch and Remove captions come from the bundle just
		// loaded.
		initAppList();
	}

	/**
	 * Folds every Chinese locale variant into Locale.CHINA before loading the bundle, then
	 * relabels this frame. It also relabels the about, other-settings and secret-settings windows
	 * if they have been created.
	 */
	private void setLocale() {
		if (locale.equals(Locale.CHINESE)
				|| locale.equals(Locale.SIMPLIFIED_CHINESE)
				|| locale.equals(Locale.TRADITIONAL_CHINESE)
				|| locale.equals(Locale.CHINA)
				|| locale.equals(Locale.TAIWAN)
				) {
			locale = Locale.CHINA;
		}
		resource = ResourceBundle.getBundle("SlinkPass", locale);
		setTitle(resource.getString("seciosspass.title.rc"));
		aboutMenuItem.setText(resource.getString("seciosspass.aboutMenuItem"));
		helpMenu.setText(resource.getString("seciosspass.helpMenu"));
		inputWarningButton.setText(resource
				.getString("seciosspass.inputWarningButton"));
		inputWarningDialog.setTitle(resource
				.getString("seciosspass.inputWarningDialog.rc"));
		// Resets the warning label to its default text. Every caller sets its own message before
		// showing the dialog.
		inputWarningLabel.setText(resource
				.getString("seciosspass.inputWarningLabel"));
		addButton.setText(resource.getString("seciosspass.addButton"));
		aliasLabel.setText(resource.getString("seciosspass.aliasLabel"));
		referButton.setText(resource.getString("seciosspass.referButton"));
		appChooserApprove = resource
				.getString("seciosspass.appChooser.approve");
		appChooserCancel = resource.getString("seciosspass.appChooser.cancel");
		optionMenu.setText(resource.getString("seciosspass.optionMenu"));
		pinLabel.setText(resource.getString("seciosspass.pinLabel"));
		settingsLanguageMenuItem.setText(resource
				.getString("seciosspass.settingsLanguageMenuItem"));
		settingsOthersMenuItem.setText(resource
				.getString("seciosspass.settingsBrowserMenuItem"));
		settingsSecretMenuItem.setText(resource
				.getString("seciosspass.settingsSecretMenuItem"));
		if (null != aboutJFrame) {
			aboutJFrame.setTitle(resource
					.getString("seciossabout.aboutJFrame.rc"));
			aboutJFrame.getOkButton().setText(
					resource.getString("seciossabout.jButton1"));
			aboutJFrame.getVersionLabel().setText(
					resource.getString("seciossabout.jLabel1.rc"));
		}
		if (null != settingsOthersJFrame) {
			settingsOthersJFrame
			.setTitle(resource
					.getString("seciosssettingsothers.settingsOthersJFrame.rc"));
			settingsOthersJFrame
			.getBrowserPathLabel()
			.setText(
					resource.getString("seciosssettingsothers.browserPathLabel"));
			settingsOthersJFrame
			.setBrowserPathChooserDialogBtn(resource
					.getString("seciosssettingsothers.browserPathChooser.dialogBtn"));
			settingsOthersJFrame.getReferBrowserPathButton().setText(
					resource.getString("seciosssettingsothers.referBrowserPathButton"));
			settingsOthersJFrame
			.setFilepathErrorLabelErrorText(resource
					.getString("seciosssettingsothers.filepathErrorLabel"));
			settingsOthersJFrame
			.getFilepathErrorDialog()
			.setTitle(
					resource.getString("seciosssettingsothers.filepathErrorDialog.rc"));
			settingsOthersJFrame.getFilepathErrorButton().setText(
					resource.getString("seciosssettingsothers.filepathErrorButton"));
			settingsOthersJFrame.getProxyLabel().setText(
					resource.getString("seciosssettingsothers.proxyLabel"));
			settingsOthersJFrame
			.getProxyNONERadioButton()
			.setText(
					resource.getString("seciosssettingsothers.proxyNONERadioButton"));
			settingsOthersJFrame
			.getProxyHTTPRadioButton()
			.setText(
					resource.getString("seciosssettingsothers.proxyHTTPRadioButton"));
			settingsOthersJFrame
			.getProxySOCKSRadioButton()
			.setText(
					resource.getString("seciosssettingsothers.proxySOCKSRadioButton"));
			settingsOthersJFrame.getProxyHostLabel().setText(
					resource.getString("seciosssettingsothers.proxyHostLabel"));
			settingsOthersJFrame.getProxyPortLabel().setText(
					resource.getString("seciosssettingsothers.proxyPortLabel"));
			settingsOthersJFrame.getProxyUserLabel().setText(
					resource.getString("seciosssettingsothers.proxyUserLabel"));
			settingsOthersJFrame.getProxyPassLabel().setText(
					resource.getString("seciosssettingsothers.proxyPassLabel"));
			settingsOthersJFrame
			.getSaveBrowserSettingsButton()
			.setText(
					resource.getString("seciosssettingsothers.saveBrowserSettingsButton"));
		}
		if (null != settingsSecretJFrameRC) {
			settingsSecretJFrameRC
			.setTitle(resource
					.getString("seciosssettingssecret.settingsSecretJFrame.rc"));
			settingsSecretJFrameRC.getDeviceidLabel().setText(
					resource.getString("seciosssettingssecret.deviceidLabel"));
			settingsSecretJFrameRC
			.getUseridLabel()
			.setText(
					resource.getString("seciosssettingssecret.useridLabel"));
			settingsSecretJFrameRC.getPasswordLabel().setText(
					resource.getString("seciosssettingssecret.passwordLabel"));
			settingsSecretJFrameRC.getAuthurlLabel().setText(
					resource.getString("seciosssettingssecret.authurlLabel"));
			settingsSecretJFrameRC.getDelSecretButton().setText(
					resource.getString("seciosssettingssecret.delSecretButton"));
			settingsSecretJFrameRC
			.getDelSecretDialog()
			.setTitle(
					resource.getString("seciosssettingssecret.delSecretDialog.rc"));
			settingsSecretJFrameRC
			.getDelSecretLabel()
			.setText(
					resource.getString("seciosssettingssecret.delSecretLabel"));
			settingsSecretJFrameRC
			.getDelConfirmButton()
			.setText(
					resource.getString("seciosssettingssecret.delConfirmButton"));
			settingsSecretJFrameRC.getDelCancelButton().setText(
					resource.getString("seciosssettingssecret.delCancelButton"));
			settingsSecretJFrameRC
			.getSettingResultDialog()
			.setTitle(
					resource.getString("seciosssettingssecret.settingResultDialog.rc"));
			settingsSecretJFrameRC.getSettingResultButton().setText(
					resource.getString("seciosssettingssecret.settingResultButton"));
			String storedSecret = QuanetroUtils.readProperties("secret", "",
					getSecretPropertiesFilename());
			// The save button reads "apply" when no secret is stored yet and "ok" once one exists.
			if ("".equals(storedSecret)) {
				settingsSecretJFrameRC
				.getSaveButton()
				.setText(
						resource.getString("seciosssettingssecret.saveButton.apply"));
			} else {
				settingsSecretJFrameRC
				.getSaveButton()
				.setText(
						resource.getString("seciosssettingssecret.saveButton.ok"));
			}
		}
	}

	/*
	 * getter & setter for properties which do not exist in Swing Designer
	 */
	public String getSecretPropertiesFilename() {
		return secretPropertiesFilename;
	}

	public String getPin() {
		return strPin;
	}

	public void setPin(String strPin) {
		this.strPin = strPin;
	}

	public ResourceBundle getResource() {
		return resource;
	}

	public void setResource(ResourceBundle resource) {
		this.resource = resource;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	/**
	 * Logger that main attaches the optional file handler to. Every LOG call in this class goes
	 * through it.
	 */
	public static final Logger LOG = Logger.getLogger("SlinkPass");
	public static QuanetroPass quanetroPass;
	/**
	 * Set in main and disposed by the switch handler.
	 */
	public static QuanetroPassRC quanetroPassRC;
	private QuanetroSettingsSecretRC settingsSecretJFrameRC;
	private QuanetroSettingsOthers settingsOthersJFrame;
	private QuanetroAbout aboutJFrame;
	/**
	 * Holds 0 or 1. It is set when the secret settings window opens and reset by its windowClosed
	 * listener. intSettingsOthersJFrame works the same way for the other-settings window.
	 */
	private int intSettingsSecretJFrame;
	private int intSettingsOthersJFrame;
	/**
	 * Built in onCreate from the device id and salt. It decodes the stored secret and is handed to
	 * the secret settings window.
	 */
	private AES_PBE_BC secretdecodeKey;
	/**
	 * Set by checkPin from the PIN field and used as an input of the one-time password in
	 * registerApp.
	 */
	private String strPin;
	/**
	 * "" means no usable secret, and the launch handler refuses to run in that case.
	 */
	private String secret = "";
	private String deviceid;
	private Locale locale = Locale.getDefault();
	private ResourceBundle resource;
	private String appChooserApprove;
	private String appChooserCancel;
	private String fullAuthurl;
	private String strIPAddr;
	/**
	 * Session id from the most recent registration. ProcessChecker keeps its own copy, because a
	 * later launch overwrites this field.
	 */
	private String sessid;
	private String[] proxyinfo;

	/**
	 * Value of the os.name property. The code only tests whether it starts with "Windows" or
	 * "Mac"; every other value takes the generic branches.
	 */
	private static String os;
	private static String secretPropertiesFilename;
	/**
	 * appFilePath and appAlias are shared between the Refer handler, checkInput and the Add
	 * handler. initAppList clears them after each rebuild.
	 */
	private static String appFilePath = "";
	private static String appAlias = "";
	private static final String IPAUTH_PATH = "/api/registerip.php";
	private static final String LOG_FILENAME = ".QuanetroPass.log";
	private static final String DEFAULT_WAITTIME = "120";
	/**
	 * Separator between aliases and paths in the stored list. checkInput rejects any text that
	 * contains it.
	 */
	private static final String APP_SEPARATOR = ">";
	private static final String KEY_APP_LIST = "applications";
	private static final String KEY_PIN = "pi";
	private static final String KEY_VERSION = "vi";
	/**
	 * Key for the wait in seconds before ProcessChecker checks the process list. DEFAULT_WAITTIME
	 * is used when the key is absent.
	 */
	private static final String KEY_WAITTIME = "waittime";
	private static final String KEY_LOCALE = "language";
	private javax.swing.JMenuItem aboutMenuItem;
	private javax.swing.JButton addButton;
	private javax.swing.JLabel aliasLabel;
	private javax.swing.JTextField aliasTextField;
	private javax.swing.JFileChooser appFileChooser;
	private javax.swing.JPanel applistPanel;
	private javax.swing.JMenu helpMenu;
	private javax.swing.JButton inputWarningButton;
	private javax.swing.JDialog inputWarningDialog;
	private javax.swing.JLabel inputWarningLabel;
	private javax.swing.JMenuBar mainMenuBar;
	private javax.swing.JMenu optionMenu;
	private javax.swing.JLabel pinLabel;
	private javax.swing.JPasswordField pinPasswordField;
	private javax.swing.JButton referButton;
	private javax.swing.JLabel secretStatusLabel;
	private javax.swing.JMenuItem settingsChineseMenuItem;
	private javax.swing.JMenuItem settingsEnglishMenuItem;
	private javax.swing.JMenuItem settingsJapaneseMenuItem;
	private javax.swing.JMenu settingsLanguageMenuItem;
	private javax.swing.JMenuItem settingsOthersMenuItem;
	private javax.swing.JMenuItem settingsSecretMenuItem;
	private javax.swing.JMenuItem switchMenuItem;

}
