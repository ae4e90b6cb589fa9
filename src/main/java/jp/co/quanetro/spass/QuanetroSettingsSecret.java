/*
 * A Swing window for setting up and removing a device secret. On save it validates the user ID and
 * authentication URL and writes both to the secret properties file named by the parent. If a
 * password was typed, it then generates a secret and posts it with the device details to the
 * server endpoint, reading a status code from the reply. On code "0" the secret is encrypted with
 * the supplied key and stored with the device fields. A modal dialog shows each outcome, and
 * closing it after a success disposes this window and calls the parent's onCreate. Delete clears
 * the three stored keys and refreshes the parent the same way.
 */
package jp.co.quanetro.spass;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.quanetro.lib.AES_PBE_BC;
import jp.co.quanetro.lib.QuanetroCommon;
import jp.co.quanetro.lib.QuanetroUtils;

/**
 * Every handler and onCreate read the secret properties filename, resources, logger, device ID and
 * PIN through parent, so the instance needs parent set before onCreate runs.
 */
public final class QuanetroSettingsSecret extends javax.swing.JFrame {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;
	// form component declare
	private javax.swing.JButton delCancelButton;
	private javax.swing.JButton delConfirmButton;
	private javax.swing.JButton delSecretButton;
	private javax.swing.JDialog delSecretDialog;
	private javax.swing.JLabel delSecretLabel;
	private javax.swing.JButton saveButton;
	private javax.swing.JButton settingResultButton;
	private javax.swing.JDialog settingResultDialog;
	private javax.swing.JLabel settingResultLabel;
	private javax.swing.JLabel authurlLabel;
	private javax.swing.JTextField authurlTextField;
	private javax.swing.JPasswordField ssoPasswordField;
	private javax.swing.JLabel passwordLabel;
	private javax.swing.JTextField useridTextField;
	private javax.swing.JLabel useridLabel;
	private javax.swing.JLabel authSchemeLabel;
	private javax.swing.JTextField deviceidTextField;
	private javax.swing.JLabel deviceidLabel;
	private javax.swing.JPanel confirmBtnPanel;
	// other field declare
	private AES_PBE_BC secretdecodeKey;			/* secret decrypt key */
	/**
	 * Set by registerSecret to the freshly generated secret, or to "" when no device ID is
	 * available. It is read in the save handler only when the server answers "0".
	 */
	private String strSecret;					/* generated secret */
	/**
	 * Holds element 1 of the array from QuanetroUtils.getDeviceID. It is stored under "device" on
	 * success and fed back into getDeviceID on the next registration.
	 */
	private String strDevice;					/* device string */
	/**
	 * Holds element 2 of the getDeviceID array. It is sent as the "raw" parameter and stored under
	 * "deviceinfo" on success.
	 */
	private String rawDevice;					/* raw device info */
	private QuanetroPass parent;					/* quanetroPass */
	private SlinkPass mParent;					/* slinkPass */
	/**
	 * Holds the last code from registerSecret. The result dialog's button reads it to decide
	 * whether to close this window, so it is reset to null after each showing.
	 */
	private String secretResult;				/* secret register result */
	/**
	 * Set by onCreate from the "secret" property, with "" meaning none is stored. checkInput uses
	 * it to decide whether a password is required.
	 */
	private String storedSecret;				/* stored secret */
	
	// api parameter
	private static final String SECRET_PATH = "/api/spass.php";
	/**
	 * Sent as the "device" parameter without URL encoding, which is fine because it is a fixed
	 * plain word.
	 */
	private static final String DEVICE_TYPE = "computer";
	
	/**
	 * Creates new form QuanetroPassSecret
	 */
	public QuanetroSettingsSecret() {
		// Builds the widgets first, because onCreate fills and enables the fields that
		// initComponents creates.
		initComponents();
		onCreate();
	}
	
	/**
	 * Creates new form SlinkPassSecret
	 */
	public QuanetroSettingsSecret(SlinkPass parent) {
		// Only mParent is assigned here. onCreate still reads through parent as in the other
		// constructors.
		mParent = parent;
		initComponents();
		onCreate();
	}

	/**
	 * Creates new form QuanetroPassSecret
	 */
	public QuanetroSettingsSecret(QuanetroPass parent,
									AES_PBE_BC secretdecodeKey) {
		// Both fields are assigned before onCreate, which reads the properties filename and
		// resources through parent. The save path later needs the key.
		this.parent = parent;
		this.secretdecodeKey = secretdecodeKey;
		initComponents();
		onCreate();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		// Every component is created before any layout refers to it. The two dialogs are built
		// here but shown only by the handlers.
		delSecretDialog = new javax.swing.JDialog();
		delSecretLabel = new javax.swing.JLabel();
		confirmBtnPanel = new javax.swing.JPanel();
		delCancelButton = new javax.swing.JButton();
		delConfirmButton = new javax.swing.JButton();
		settingResultDialog = new javax.swing.JDialog();
		settingResultLabel = new javax.swing.JLabel();
		settingResultButton = new javax.swing.JButton();
		useridLabel = new javax.swing.JLabel();
		passwordLabel = new javax.swing.JLabel();
		authurlLabel = new javax.swing.JLabel();
		useridTextField = new javax.swing.JTextField();
		authurlTextField = new javax.swing.JTextField();
		saveButton = new javax.swing.JButton();
		ssoPasswordField = new javax.swing.JPasswordField();
		delSecretButton = new javax.swing.JButton();
		authSchemeLabel = new javax.swing.JLabel();
		deviceidLabel = new javax.swing.JLabel();
		deviceidTextField = new javax.swing.JTextField();

		delSecretDialog.setTitle("QuanetroPass - 警告");
		delSecretDialog.setBounds(new java.awt.Rectangle(0, 0, 240, 100));
		// A modal dialog makes setVisible(true) block the caller until the dialog is disposed by
		// one of its buttons.
		delSecretDialog.setModal(true);
		delSecretDialog.setName("");
		delSecretDialog.setResizable(false);

		delSecretLabel.setText("シークレットを消去しますか？");

		delCancelButton.setText("キャンセル");
		delCancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				delCancelButtonActionPerformed(evt);
			}
		});

		delConfirmButton.setText("確定");
		delConfirmButton
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						delConfirmButtonActionPerformed(evt);
					}
				});

		javax.swing.GroupLayout confirmBtnPanelLayout = new javax.swing.GroupLayout(
				confirmBtnPanel);
		confirmBtnPanel.setLayout(confirmBtnPanelLayout);
		confirmBtnPanelLayout
				.setHorizontalGroup(confirmBtnPanelLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								confirmBtnPanelLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addComponent(delConfirmButton)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(delCancelButton)
										.addGap(0, 0, 0)));

		// Linking the sizes gives the confirm and cancel buttons the same width, and the vertical
		// link below gives them the same height.
		confirmBtnPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL,
				new java.awt.Component[] { delCancelButton, delConfirmButton });

		confirmBtnPanelLayout
				.setVerticalGroup(confirmBtnPanelLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								confirmBtnPanelLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addGroup(
												confirmBtnPanelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.CENTER)
														.addComponent(
																delCancelButton)
														.addComponent(
																delConfirmButton))
										.addGap(0, 0, 0)));
		confirmBtnPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL,
				new java.awt.Component[] { delCancelButton, delConfirmButton });

		javax.swing.GroupLayout delSecretDialogLayout = new javax.swing.GroupLayout(
				delSecretDialog.getContentPane());
		delSecretDialog.getContentPane().setLayout(delSecretDialogLayout);
		// The two flexible container gaps with Short.MAX_VALUE share the spare width equally, so
		// the label and button panel stay centred however wide the dialog is.
		delSecretDialogLayout
				.setHorizontalGroup(delSecretDialogLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								delSecretDialogLayout
										.createSequentialGroup()
										.addContainerGap(
												javax.swing.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addGroup(
												delSecretDialogLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.CENTER)
														.addComponent(
																confirmBtnPanel,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(
																delSecretLabel))
										.addContainerGap(
												javax.swing.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));

		delSecretDialogLayout
				.setVerticalGroup(delSecretDialogLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								delSecretDialogLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(delSecretLabel)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(
												confirmBtnPanel,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addContainerGap()));

		settingResultDialog.setTitle("QuanetroPass - シークレット登録結果");
		settingResultDialog.setBounds(new java.awt.Rectangle(0, 0, 240, 100));
		settingResultDialog.setFocusable(false);
		// Modal like the delete dialog, so each handler that shows it waits here until
		// settingResultButton disposes it.
		settingResultDialog.setModal(true);
		settingResultDialog.setName("");
		settingResultDialog.setResizable(false);

		// Placeholder text only; every path that shows this dialog first sets the label to a
		// resource message.
		settingResultLabel.setText("settingResultLabel");

		settingResultButton.setText("確定");
		settingResultButton
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						settingResultButtonActionPerformed(evt);
					}
				});

		javax.swing.GroupLayout settingResultDialogLayout = new javax.swing.GroupLayout(
				settingResultDialog.getContentPane());
		settingResultDialog.getContentPane().setLayout(settingResultDialogLayout);
		settingResultDialogLayout
				.setHorizontalGroup(settingResultDialogLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								settingResultDialogLayout
										.createSequentialGroup()
										.addContainerGap(
												javax.swing.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addGroup(
												settingResultDialogLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.CENTER)
														.addComponent(
																settingResultLabel)
														.addComponent(
																settingResultButton))
										.addContainerGap(
												javax.swing.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));
		settingResultDialogLayout
				.setVerticalGroup(settingResultDialogLayout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								settingResultDialogLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(settingResultLabel)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(settingResultButton)
										.addContainerGap()));

		// Closing the frame with the window button disposes it without calling parent.onCreate,
		// unlike the success and delete paths.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("QuanetroPass - シークレット設定");
		setName("");
		setResizable(false);

		useridLabel.setText("ユーザID");

		passwordLabel.setText("パスワード");

		authurlLabel.setText("認証URL");

		authurlTextField.setColumns(20);
		authurlTextField
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						authurlTextFieldActionPerformed(evt);
					}
				});

		saveButton.setText("保存");
		saveButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				saveButtonActionPerformed(evt);
			}
		});

		delSecretButton.setText("シークレット消去");
		delSecretButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				delSecretButtonActionPerformed(evt);
			}
		});

		authSchemeLabel.setText("https://");

		deviceidLabel.setText("端末ID");

		// Placeholder text; onCreate replaces it with the parent's device ID and makes the field
		// read-only.
		deviceidTextField.setText("Device ID");

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		// The horizontal layout has a button row with delete pushed left and save right by a
		// stretchable gap. Under it sit a label column and a field column. The URL entry is the
		// scheme label and the text field joined by a 1-pixel gap.
		layout.setHorizontalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup().addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												javax.swing.GroupLayout.Alignment.LEADING)
												.addGroup(
														layout.createSequentialGroup()
																.addComponent(delSecretButton)
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.UNRELATED,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		Short.MAX_VALUE)
																.addComponent(
																		saveButton))
												.addGroup(
														layout.createSequentialGroup()
																.addGroup(
																		layout.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING)
																				.addComponent(
																						useridLabel)
																				.addComponent(
																						authurlLabel)
																				.addComponent(
																						passwordLabel)
																				.addComponent(
																						deviceidLabel))
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
																.addGroup(
																		layout.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING)
																				.addComponent(
																						useridTextField,
																						javax.swing.GroupLayout.Alignment.TRAILING)
																				.addComponent(
																						ssoPasswordField)
																				.addGroup(
																						layout.createSequentialGroup()
																								.addComponent(
																										authSchemeLabel)
																								.addGap(1,
																										1,
																										1)
																								.addComponent(
																										authurlTextField))
																				.addComponent(
																						deviceidTextField))))
								.addContainerGap()));
		// Rows run top to bottom as device ID, user ID, password, URL and then the buttons, each
		// baseline-aligned so labels line up with their fields.
		layout.setVerticalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(deviceidLabel)
												.addComponent(
														deviceidTextField,
														javax.swing.GroupLayout.PREFERRED_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addGroup(
										layout.createParallelGroup(
												javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(useridLabel)
												.addComponent(
														useridTextField,
														javax.swing.GroupLayout.PREFERRED_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addGroup(
										layout.createParallelGroup(
												javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(passwordLabel)
												.addComponent(
														ssoPasswordField,
														javax.swing.GroupLayout.PREFERRED_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addGroup(
										layout.createParallelGroup(
												javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(
														authurlTextField,
														javax.swing.GroupLayout.PREFERRED_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addComponent(authurlLabel)
												.addComponent(authSchemeLabel))
								.addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addGroup(
										layout.createParallelGroup(
												javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(saveButton)
												.addComponent(delSecretButton))
								.addContainerGap()));

		// Sizes the non-resizable frame to the preferred sizes from the layout above.
		pack();
	}

	// event handler
	private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {
		
		// The values are read once here, so the user ID and URL written to the file are exactly
		// what checkInput validated.
		String userid = useridTextField.getText();
		String authurl = authurlTextField.getText();
		
		// checkInput has already put the message of the last failed check on the result label.
		// secretResult is not "0", so closing the dialog leaves this window open for correction.
		if (checkInput() < 0) {
			QuanetroUtils.center(this, settingResultDialog);
			settingResultDialog.setVisible(true);
			return;
		}
		
		// write properties
		String[] keys = new String[]{"userid",
										"authurl"};
		String[] values = new String[]{userid,
										authurl};
		// The user ID and URL are saved before any registration attempt, so they stay on disk even
		// if the server later rejects the request.
		int saveResult = QuanetroUtils.writeProperties(keys, values, parent.getSecretPropertiesFilename());
		if (saveResult != 0) {
			// error
			settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_properr"));
			QuanetroUtils.center(this, settingResultDialog);
			settingResultDialog.setVisible(true);
			return;
		}
		// checkInput rejects an empty password when no secret is stored. Reaching here with an
		// empty password therefore means a secret already exists, and the window just closes
		// without contacting the server.
		if (ssoPasswordField.getPassword().length == 0) {
			// SECRETが変更されていない場合
			dispose();
			return;
		} else {
			secretResult = registerSecret();
		}
		// Only code "0" stores anything. The other branches only choose a message, and the window
		// stays open because secretResult is not "0".
		if ("0".equals(secretResult)) {
			// SECRETを暗号化
			String encodedSecret = QuanetroCommon.encodeString(getSecretdecodeKey(), strSecret);
			// SECRETを保存
			keys = new String[]{"secret", "device", "deviceinfo"};
			// The three values are written together in one call, and the same keys are cleared by
			// the delete handler.
			values = new String[]{encodedSecret, strDevice, rawDevice};
			if (QuanetroUtils.writeProperties(keys, values, parent.getSecretPropertiesFilename()) != 0) {
				// error: the window stays open, as on any other failure
				secretResult = null;
				settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_properr"));
			} else {
				settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_success"));
				// The device string and raw device info fill the {0} and {1} placeholders of the
				// log message.
				parent.getLogger().log(java.util.logging.Level.INFO, "succeeded to register secret {0} {1}", new String[]{strDevice, rawDevice});
			}

		} else if ("1".equals(secretResult)) {
			//SSOパスワードが間違っています
			settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_error01"));
		} else if ("2".equals(secretResult)) {
			//認証URLが間違っています
			settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_error02"));
		} else if ("3".equals(secretResult)) {
			//入力情報に誤りがあります
			settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_error03"));
		} else if ("4".equals(secretResult)) {
			//PINコードの変換に失敗しました
			settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_error04"));
		} else if ("-1".equals(secretResult)) {
			// "-1" is one of the codes compared against what registerSecret returns and gets its
			// own resource message.
			settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_error_1"));
		} else if ("97".equals(secretResult)) {
			// "97" comes from registerSecret when the response text contains "Exception".
			settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_error97"));
		} else if ("98".equals(secretResult)) {
			// "98" comes from registerSecret when no device ID could be obtained, before any
			// request is sent.
			settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_error98"));
		} else if ("99".equals(secretResult)) {
			// "99" comes from registerSecret when the whole response is exactly "99".
			settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_error99"));
		} else {
			//登録に失敗しました
			settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_regfail"));
		}
		// Every path that reaches this point shows the result dialog, which blocks until its
		// button is pressed.
		QuanetroUtils.center(this, settingResultDialog);
		settingResultDialog.setVisible(true);

	}

	/**
	 * Only shows the confirmation; nothing is cleared until delConfirmButton is pressed.
	 */
	private void delSecretButtonActionPerformed(java.awt.event.ActionEvent evt) {
		QuanetroUtils.center(this, delSecretDialog);
		delSecretDialog.setVisible(true);
	}

	private void settingResultButtonActionPerformed(
			java.awt.event.ActionEvent evt) {
		// The dialog is disposed first, so a success can then close this frame and refresh the
		// parent behind it.
		settingResultDialog.dispose();
		if ("0".equals(secretResult)) {
			dispose();
			// 再表示
			parent.onCreate();
		}
		// Resetting prevents a later showing of the dialog, for example after a validation error,
		// from being read as a success and closing the window.
		secretResult = null;
	}

	private void delCancelButtonActionPerformed(
			java.awt.event.ActionEvent evt) {
		delSecretDialog.dispose();
	}

	private void delConfirmButtonActionPerformed(
			java.awt.event.ActionEvent evt) {
		
		// Each key is written with its own call and the return values are added, so any non-zero
		// sum is treated as a failure. Keys written before the failing one stay cleared.
		int saveResult = 0;
		saveResult += QuanetroUtils.writeProperties("secret", "", parent.getSecretPropertiesFilename());
		saveResult += QuanetroUtils.writeProperties("device", "", parent.getSecretPropertiesFilename());
		saveResult += QuanetroUtils.writeProperties("deviceinfo", "", parent.getSecretPropertiesFilename());
		
		// On failure the confirmation dialog is still open underneath, and the result dialog is
		// shown over it.
		if (saveResult != 0) {
			// error
			settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_properr"));
			QuanetroUtils.center(this, settingResultDialog);
			settingResultDialog.setVisible(true);
			return;
		}
		
		// Logged at CONFIG, a lower level than the INFO used for a successful registration.
		parent.getLogger().log(java.util.logging.Level.CONFIG, "succeeded to delete secret");
		
        // The modal confirmation dialog is disposed before the frame, and parent.onCreate then
        // rebuilds the parent's view now that the secret is empty.
        delSecretDialog.dispose();
		dispose();
		// 再表示
		parent.onCreate();
	}

	/**
	 * Pressing Enter in the URL field runs this handler, which has an empty body, so nothing
	 * happens.
	 */
	private void authurlTextFieldActionPerformed(java.awt.event.ActionEvent evt) {

	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {

		// The frame is built on the event dispatch thread, as Swing requires for component
		// creation.
		java.awt.EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				new QuanetroSettingsSecret().setVisible(true);
			}
		});
	}

	/**
	 * check input
	 * @return result 0:OK, 0>:NG
	 */
	private int checkInput() {
		// Each failing check lowers the result by one and overwrites the label. The caller
		// therefore sees a negative count, but only the message of the last failure. For example,
		// an empty URL with a non-alphanumeric user ID gives -2 and the user ID message.
		int result = 0;
		
		if ("".equals(authurlTextField.getText())) {
			result--;
			//有効なURLを入力してください
            settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_authurl_"));
		} else if (QuanetroCommon.checkUrl("https://" + authurlTextField.getText()) != 0) {
			result--;
			//正しいURLを入力してください
			settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_authurl"));
		}
		// A password is demanded only when nothing is stored. With a secret stored, the field is
		// read-only and empty, and save simply closes.
		if ("".equals(storedSecret)
				&& ssoPasswordField.getPassword().length == 0) {
			result--;
			settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_password"));
		}
		if ("".equals(useridTextField.getText())) {
			result--;
			//有効なユーザIDを入力してください
			settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_useride_"));
		} else if (QuanetroCommon.checkUserid(useridTextField.getText()) != 0) {
			result--;
			//半角英数字で入力してください
			settingResultLabel.setText(parent.getResource().getString("seciosssettingssecret.settingResultLabel.result_useride"));
		}
		
		return result;
	}

	/**
	 * onCreate
	 */
	public void onCreate() {
		
		// Both fields default to "" when the key is absent. The same properties file is used for
		// reading and writing throughout.
		useridTextField.setText(QuanetroUtils.readProperties("userid", "", parent.getSecretPropertiesFilename()));
		authurlTextField.setText(QuanetroUtils.readProperties("authurl", "", parent.getSecretPropertiesFilename()));
		
		// Clearing the password means a reopened or refreshed form never carries an old password
		// into the next save.
		ssoPasswordField.setText("");
		
		deviceidTextField.setText(parent.getDeviceid());
		// The device ID comes from the parent and is only displayed. registerSecret obtains the ID
		// it sends on its own.
		deviceidTextField.setEditable(false);

		// The stored secret selects the mode. With none stored, the fields are editable, delete is
		// disabled and the button applies. With one stored, the fields are locked, delete is
		// enabled, and the button just confirms and closes.
		storedSecret = QuanetroUtils.readProperties("secret", "", parent.getSecretPropertiesFilename());
		if ("".equals(storedSecret)) {
			delSecretButton.setEnabled(false);
			useridTextField.setEditable(true);
			authurlTextField.setEditable(true);
			ssoPasswordField.setEditable(true);
			saveButton.setText(parent.getResource().getString("seciosssettingssecret.saveButton.apply"));
		} else {
			delSecretButton.setEnabled(true);
			useridTextField.setEditable(false);
			authurlTextField.setEditable(false);
			ssoPasswordField.setEditable(false);
			saveButton.setText(parent.getResource().getString("seciosssettingssecret.saveButton.ok"));
		}
	}

	/**
	 * secret register
	 * @return result
	 */
	private String registerSecret() {
		
		String userid = useridTextField.getText();
		// The password is taken from the char array of JPasswordField.
		String ldapsso = new String(ssoPasswordField.getPassword());
		String authurl = "https://" + authurlTextField.getText();

		String result = "";
		String strResponse = "";
		// The user ID travels in the query string, while the secret, device data, password and PIN
		// go in the POST body built below.
		String strUrlVal = authurl + SECRET_PATH + "?userid=" + userid;

		String os = System.getProperty("os.name");
		String device = QuanetroUtils.readProperties("device", "", parent.getSecretPropertiesFilename());
		// The previously stored device value is passed in. The returned array holds the device ID,
		// the device string and the raw device info at indices 0, 1 and 2.
		String[] deviceInfo = QuanetroUtils.getDeviceID(device, null);
		String deviceid = deviceInfo[0];
		strDevice = deviceInfo[1];
		rawDevice = deviceInfo[2];
		// With no device ID the method returns "98" before generating a secret or contacting the
		// server. It clears strSecret and strDevice so nothing from an earlier attempt can be
		// stored.
		if ("".equals(deviceid)) {
			strDevice = "";
			strSecret = "";
			return "98";
		}

		//　生成したSecret
		strSecret = QuanetroCommon.generateSecret(16, 2);
		String params = "";
		try {
			// Each value is URL-encoded as UTF-8, except the PIN and the fixed device type, which
			// are appended as returned. UTF-8 is a charset every Java platform must support.
			params = "&secret=" + URLEncoder.encode(strSecret, "UTF-8") + "&deviceid="
					+ URLEncoder.encode(deviceid, "UTF-8")
					+ "&password=" + URLEncoder.encode(ldapsso, "UTF-8")
					+ "&os=" + URLEncoder.encode(os, "UTF-8")
					+ "&raw=" + URLEncoder.encode(rawDevice, "UTF-8")
					+ "&pin=" + parent.getPin()
					+ "&device=" + DEVICE_TYPE;
		} catch (UnsupportedEncodingException ex) {
			// If this were ever reached, params would still be "" and the request would go out
			// without body parameters.
			parent.getLogger().log(java.util.logging.Level.SEVERE, "UnsupportedEncodingException", ex);
		}

		//　プロキシを読み込む
		String proxytype = QuanetroUtils.readProperties("proxytype", "", "quanetro.properties");
		String proxyhost = QuanetroUtils.readProperties("proxyhost", "", "quanetro.properties");
		String proxyport = QuanetroUtils.readProperties("proxyport", "", "quanetro.properties");
		String proxyuser = QuanetroUtils.readProperties("proxyuser", "", "quanetro.properties");
		String proxypass = QuanetroUtils.readProperties("proxypass", "", "quanetro.properties");
		String[] proxyinfo = { proxytype, proxyhost, proxyport, proxyuser,
				proxypass };

		//　シークレット登録APIのコール
		strResponse = QuanetroCommon.postData(strUrlVal, params, proxyinfo);

		// The checks run in order. A bare "99" first, then any reply containing "Exception" gives
		// "97", and otherwise the code between the code tags is used.
		if ("99".equals(strResponse)) {
			// error
			result = "99";
		} else if (strResponse.contains("Exception")) {
			// error
			result = "97";
		} else {
			// extract <code></code>
			int sIndex = strResponse.indexOf("<code>");
			int eIndex = strResponse.indexOf("</code>");
			// The code is taken from the text between "<code>" and "</code>". For example,
			// "<r><code>1</code></r>" gives sIndex 3, so the substring runs from 9 up to eIndex
			// and yields "1". If "<code>" is missing or after "</code>", the result
			// is "", which the save handler shows as a registration failure.
			result = (0 <= sIndex && sIndex < eIndex) ? strResponse.substring(sIndex + 6, eIndex) : "";
		}

		// The string returned is "99", "97", "98" or whatever the server put in the code tags. The
		// save handler maps each known value to a message and everything else to a registration
		// failure.
		return result;
	}

	/**
	 * @return the useridLabel
	 */
	public javax.swing.JLabel getUseridLabel() {
		// Returns the component created in initComponents. The setters below only replace the
		// field reference, not the component placed in the layout.
		return useridLabel;
	}

	/**
	 * @param useridLabel the useridLabel to set
	 */
	public void setUseridLabel(javax.swing.JLabel useridLabel) {
		this.useridLabel = useridLabel;
	}

	/**
	 * @return the passwordLabel
	 */
	public javax.swing.JLabel getPasswordLabel() {
		return passwordLabel;
	}

	/**
	 * @param passwordLabel the passwordLabel to set
	 */
	public void setPasswordLabel(javax.swing.JLabel passwordLabel) {
		this.passwordLabel = passwordLabel;
	}

	/**
	 * @return the authurlLabel
	 */
	public javax.swing.JLabel getAuthurlLabel() {
		return authurlLabel;
	}

	/**
	 * @param authurlLabel the authurlLabel to set
	 */
	public void setAuthurlLabel(javax.swing.JLabel authurlLabel) {
		this.authurlLabel = authurlLabel;
	}

	/**
	 * @return the delSecretButton
	 */
	public javax.swing.JButton getDelSecretButton() {
		return delSecretButton;
	}

	/**
	 * @param delSecretButton the delSecretButton to set
	 */
	public void setDelSecretButton(javax.swing.JButton delSecretButton) {
		this.delSecretButton = delSecretButton;
	}

	/**
	 * @return the saveButton
	 */
	public javax.swing.JButton getSaveButton() {
		return saveButton;
	}

	/**
	 * @param saveButton the saveButton to set
	 */
	public void setSaveButton(javax.swing.JButton saveButton) {
		this.saveButton = saveButton;
	}

	/**
	 * @return the settingResultDialog
	 */
	public javax.swing.JDialog getSettingResultDialog() {
		// The save, delete and validation paths all use this same dialog instance, changing only
		// its label text.
		return settingResultDialog;
	}

	/**
	 * @param settingResultDialog the settingResultDialog to set
	 */
	public void setSettingResultDialog(javax.swing.JDialog settingResultDialog) {
		this.settingResultDialog = settingResultDialog;
	}

	/**
	 * @return the delSecretDialog
	 */
	public javax.swing.JDialog getDelSecretDialog() {
		// Shown by delSecretButton and closed by either its cancel or confirm button.
		return delSecretDialog;
	}

	/**
	 * @param delSecretDialog the delSecretDialog to set
	 */
	public void setDelSecretDialog(javax.swing.JDialog delSecretDialog) {
		this.delSecretDialog = delSecretDialog;
	}

	/**
	 * @return the delSecretLabel
	 */
	public javax.swing.JLabel getDelSecretLabel() {
		return delSecretLabel;
	}

	/**
	 * @param delSecretLabel the delSecretLabel to set
	 */
	public void setDelSecretLabel(javax.swing.JLabel delSecretLabel) {
		this.delSecretLabel = delSecretLabel;
	}

	/**
	 * @return the delConfirmButton
	 */
	public javax.swing.JButton getDelConfirmButton() {
		return delConfirmButton;
	}

	/**
	 * @param delConfirmButton the delConfirmButton to set
	 */
	public void setDelConfirmButton(javax.swing.JButton delConfirmButton) {
		this.delConfirmButton = delConfirmButton;
	}

	/**
	 * @return the delCancelButton
	 */
	public javax.swing.JButton getDelCancelButton() {
		return delCancelButton;
	}

	/**
	 * @param delCancelButton the delCancelButton to set
	 */
	public void setDelCancelButton(javax.swing.JButton delCancelButton) {
		this.delCancelButton = delCancelButton;
	}

	/**
	 * @return the settingResultButton
	 */
	public javax.swing.JButton getSettingResultButton() {
		return settingResultButton;
	}

	/**
	 * @param settingResultButton the settingResultButton to set
	 */
	public void setSettingResultButton(javax.swing.JButton settingResultButton) {
		this.settingResultButton = settingResultButton;
	}

	/**
	 * @return the settingResultLabel
	 */
	public javax.swing.JLabel getSettingResultLabel() {
		return settingResultLabel;
	}

	/**
	 * @param settingResultLabel the settingResultLabel to set
	 */
	public void setSettingResultLabel(javax.swing.JLabel settingResultLabel) {
		this.settingResultLabel = settingResultLabel;
	}

	/**
	 * @return the deviceidLabel
	 */
	public javax.swing.JLabel getDeviceidLabel() {
		return deviceidLabel;
	}

	/**
	 * @param deviceidLabel the deviceidLabel to set
	 */
	public void setDeviceidLabel(javax.swing.JLabel deviceidLabel) {
		this.deviceidLabel = deviceidLabel;
	}

	/**
	 * @return the secretdecodeKey
	 */
	public AES_PBE_BC getSecretdecodeKey() {
		// The save handler reads the key through this getter, so a key given to setSecretdecodeKey
		// after construction is the one used for the next encryption.
		return secretdecodeKey;
	}

	/**
	 * @param secretdecodeKey the secretdecodeKey to set
	 */
	public void setSecretdecodeKey(AES_PBE_BC secretdecodeKey) {
		this.secretdecodeKey = secretdecodeKey;
	}

}
