/*
 * One instance serves as both renderer and editor, and both paths build a fresh component from the
 * row's String array each time, so a painted cell and a clicked cell look the same. Only the
 * editor's buttons receive clicks; each ends editing and then calls the panel with the array
 * captured when that component was built.
 */
package jp.co.quanetro.spass.components;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import jp.co.quanetro.spass.SlinkPass;
import jp.co.quanetro.spass.SlinkTabPanelAbstract;

/**
 * 一覧のセル: 名前列は名前を、操作列は保存済みの行に「開く」「編集」「削除」、最終行に「追加」を表示し、
 * パネルの doOpen、doEdit、doDele を呼びます。
 */
public class SlinkPassTableCellEditorAndRenderer extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

    private static final long serialVersionUID = 1L;
    private SlinkTabPanelAbstract mPanel;

    public SlinkPassTableCellEditorAndRenderer(SlinkTabPanelAbstract panel) {
        mPanel = panel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        return createComponent(table, (String[]) value, column);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        return createComponent(table, (String[]) value, column);
    }

    @Override
    public Object getCellEditorValue() {
        // JTable passes this value to the model's setValueAt when editing stops.
        return null;
    }

    private Component createComponent(JTable table, final String[] data, int column) {
        // Decided by column name; any column other than the operation one shows data[1], the entry
        // name.
        if (!SlinkTabPanelAbstract.COL_TABLE_OPERATION.equals(table.getColumnName(column))) {
            return new JLabel(null == data[1] ? "" : data[1]);
        }
        // 選択された言語の文言
        Component window = SwingUtilities.getWindowAncestor(mPanel);
        ResourceBundle bundle = window instanceof SlinkPass ? ((SlinkPass) window).getResourceBundle()
                : ResourceBundle.getBundle("jp/co/quanetro/res/Bundle");
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
        // A null id marks the extra last row that initTable adds.
        if (null == data[0]) {
            panel.add(createButton(bundle.getString("SlinkPassTableCellEditorAndRenderer.button.add"), true, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    mPanel.doEdit(data);
                }
            }));
            return panel;
        }
        panel.add(createButton(bundle.getString("SlinkPassTableCellEditorAndRenderer.button.open"),
                ((SlinkPassTableModel) table.getModel()).isSecretReady(), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mPanel.doOpen(data);
            }
        }));
        panel.add(createButton(bundle.getString("SlinkPassTableCellEditorAndRenderer.button.edit"), true, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mPanel.doEdit(data);
            }
        }));
        panel.add(createButton(bundle.getString("SlinkPassTableCellEditorAndRenderer.button.dele"), true, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mPanel.doDele(data);
            }
        }));
        return panel;
    }

    private JButton createButton(String text, boolean enabled, final ActionListener listener) {
        JButton button = new JButton(text);
        // 左右の余白をなくし、三つのボタンを操作列の幅に収める
        button.setMargin(new Insets(2, 0, 2, 0));
        button.setEnabled(enabled);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // 編集を終えてからテーブルを作り直す処理を呼ぶ
                fireEditingStopped();
                // By now editing has stopped, so a callback that replaces the table model does not
                // leave an editor attached to it.
                listener.actionPerformed(evt);
            }
        });
        return button;
    }
}
