/*
 * Provides a base panel for tabs that shows a headerless, non-selectable JTable inside a scroll
 * pane filling the panel. Subclasses supply the row actions doEdit, doDele and doOpen, each given
 * a row as a String array, and reach the table through getTable.
 */
package jp.co.quanetro.spass;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public abstract class SlinkTabPanelAbstract extends JPanel {

    private static final long serialVersionUID = 1L;

    public SlinkTabPanelAbstract() {
        // The header is removed only after initComponents, because the table exists only from then
        // on.
        initComponents();
        // the table is shown without a header row
        mTable.setTableHeader(null);
    }

    private void initComponents() {
        mScrollPane = new JScrollPane();
        mTable = new JTable();

        // Background and grid share one color, so the grid lines blend into the cells.
        mTable.setBackground(new Color(240, 240, 240));
        mTable.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        mTable.setGridColor(new Color(240, 240, 240));
        mTable.setRowHeight(32);
        mTable.setRowSelectionAllowed(false);
        mScrollPane.setViewportView(mTable);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(mScrollPane)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(mScrollPane)
        );
    }

    public JTable getTable() {
        return this.mTable;
    }

    public abstract void doEdit(String[] row);

    public abstract void doDele(String[] row);

    public abstract void doOpen(String[] row);

    private JScrollPane mScrollPane;
    private JTable mTable;
    public static final String COL_TABLE_OPERATION = "operation";
}
