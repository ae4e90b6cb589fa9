/*
 * Base for the modal name/path/parameter editor dialogs. It builds a fixed-size layout: a name
 * field, a path row made of a scheme label, the path field and a Refer button, a parameter field,
 * and a Save button. The constructor fills the three fields from its arguments and wires Refer and
 * Save to the abstract handlers. Subclasses then relabel, hide or lock parts of the form through
 * the getters and implement the two handlers, which run only when a button is clicked.
 */
package jp.co.quanetro.spass;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * IDaaS パスワードワンタイム化ツール(SlinkPass for OSS) エディタ抽象クラス
 */
public abstract class SlinkPassEditorAbstract extends javax.swing.JDialog {

    private static final long serialVersionUID = 1L;
    /** 名前ラベル */
    private JLabel mLabelName;
    /** 保存ボタン */
    private JButton mButtonSave;
    /** パラメータテキストフィールド */
    private JTextField mTextParam;
    /** パスラベル */
    private JLabel mLabelPath;
    /** スキームラベル */
    private JLabel mLabelScheme;
    /** パスパネル */
    private JPanel mPanelPath;
    /** 名前テキストフィールド */
    private JTextField mTextName;
    /** パスボタン */
    private JButton mButtonRefer;
    /** パラメータラベル */
    private JLabel mLabelParam;
    /** パステキストフィールド */
    private JTextField mTextPath;

    /**
     * コンストラクタ
     * @param parent 親画面
     * @param name 名前
     * @param path パス
     * @param param パラメータ
     */
    public SlinkPassEditorAbstract(SlinkPass parent, String name, String path, String param) {
        // SlinkPass Frame
        super(parent);

        // Components must exist before onCreate writes into the fields and adds listeners.
        initComponents();
        // Subclass constructor code runs only after this returns, but the handlers wired here run
        // only on a click, so subclass fields are set by the time they are used.
        onCreate(name, path, param);
    }

    /**
     * 部品初期化
     */
    private void initComponents() {

        mLabelName = new JLabel();
        mLabelPath = new JLabel();
        mLabelParam = new JLabel();
        mTextName = new JTextField();
        mTextParam = new JTextField();
        mButtonSave = new JButton();
        mPanelPath = new JPanel();
        mTextPath = new JTextField();
        mButtonRefer = new JButton();
        mLabelScheme = new JLabel();

        // Closing the dialog through the window control disposes it without calling the save
        // handler.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/jp/co/quanetro/res/SlinkPass48.png"))); //$NON-NLS-1$
        // Equal minimum and maximum sizes and no resizing fix the dialog at 360 by 130.
        setMaximumSize(new java.awt.Dimension(360, 130));
        setMinimumSize(new java.awt.Dimension(360, 130));
        // Being modal, showing the dialog blocks input to the parent until it is disposed.
        setModal(true);
        setName(""); //$NON-NLS-1$
        setResizable(false);

        // English defaults that the subclasses replace with resource-bundle text through the
        // getters.
        mLabelName.setText("Name"); //$NON-NLS-1$
        mLabelPath.setText("Path"); //$NON-NLS-1$
        mLabelParam.setText("Param"); //$NON-NLS-1$
        mButtonSave.setText("Save"); //$NON-NLS-1$
        mButtonRefer.setText("Refer"); //$NON-NLS-1$
        // Shown directly before the path field, so a path is entered without this prefix.
        mLabelScheme.setText("https://"); //$NON-NLS-1$

        // The panel keeps the scheme label, the path field and Refer on one row inside the form's
        // path column.
        GroupLayout mPanelPathLayout = new GroupLayout(mPanelPath);
        mPanelPath.setLayout(mPanelPathLayout);
        // A zero gap joins the scheme label to the path field so they read as one address; Refer
        // follows after a related gap.
        mPanelPathLayout.setHorizontalGroup(mPanelPathLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mPanelPathLayout.createSequentialGroup()
                .addComponent(mLabelScheme)
                .addGap(0, 0, 0)
                .addComponent(mTextPath)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mButtonRefer))
        );
        // Centre alignment keeps the label, field and button vertically level within the panel.
        mPanelPathLayout.setVerticalGroup(mPanelPathLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, mPanelPathLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(mPanelPathLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(mButtonRefer)
                    .addComponent(mTextPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(mLabelScheme))
            )
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The labels share one leading-aligned column and the inputs another; the path panel may
        // stretch to fill the width, and Save is aligned to the trailing edge.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(mButtonSave)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(mLabelParam)
                            .addComponent(mLabelPath)
                            .addComponent(mLabelName))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(mTextName)
                            .addComponent(mPanelPath, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(mTextParam))))
                .addContainerGap())
        );
        // The path row is centre aligned because it pairs a label with a panel rather than with a
        // single text field.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(mLabelName)
                    .addComponent(mTextName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(mLabelPath)
                    .addComponent(mPanelPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(mLabelParam)
                    .addComponent(mTextParam, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 8, Short.MAX_VALUE)
                .addComponent(mButtonSave)
                .addContainerGap())
        );
        pack();
    }

    /**
     * JDialog利用開始。
     * @param name 名前
     * @param path パス
     * @param param パラメータ
     */
    private void onCreate(String name, String path, String param) {
        // The fields take the caller's values as given; each subclass passes its data array
        // entries here.
        mTextName.setText(name);
        mTextPath.setText(path);
        mTextParam.setText(param);

        // Listeners are attached after the fields are filled, so the handlers see the initial
        // values if invoked.
        mButtonRefer.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                buttonReferActionPerformed(evt);
            }
        });
        mButtonSave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                buttonSaveActionPerformed(evt);
            }
        });
    }

    /**
     * ボタン押下
     * @param evt アクションイベント
     */
    public abstract void buttonReferActionPerformed(ActionEvent evt);

    /**
     * ボタン押下
     * @param evt アクションイベント
     */
    public abstract void buttonSaveActionPerformed(ActionEvent evt);

    /**
     * 名前ラベルを取得。
     * @return 名前ラベル
     */
    public JLabel getLabelName() {
        return mLabelName;
    }

    /**
     * パスラベルを取得。
     * @return パスラベル
     */
    public JLabel getLabelPath() {
        return mLabelPath;
    }

    /**
     * スキームラベルを取得。
     * @return スキームラベル
     */
    public JLabel getLabelScheme() {
        return mLabelScheme;
    }

    /**
     * パラメータラベルを取得。
     * @return パラメータラベル
     */
    public JLabel getLabelParam() {
        return mLabelParam;
    }

    /**
     * 名前テキストを取得。
     * @return 名前テキスト
     */
    public JTextField getTextName() {
        return this.mTextName;
    }

    /**
     * パステキストを取得。
     * @return パステキスト
     */
    public JTextField getTextPath() {
        return this.mTextPath;
    }

    /**
     * パラメータテキストを取得。
     * @return パラメータテキスト
     */
    public JTextField getTextParam() {
        return this.mTextParam;
    }

    /**
     * パスボタンを取得。
     * @return パスボタン
     */
    public JButton getButtonRefer() {
        return mButtonRefer;
    }

    /**
     * 保存ボタンを取得。
     * @return 保存ボタン
     */
    public JButton getButtonSave() {
        return mButtonSave;
    }
}
