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
        initComponents();
        // the table is shown without a header row
        jTable1.setTableHeader(null);
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jTable1 = new JTable();

        jTable1.setBackground(new Color(240, 240, 240));
        jTable1.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jTable1.setGridColor(new Color(240, 240, 240));
        // Rows are 32 pixels high, giving room for per-row operation controls.
        jTable1.setRowHeight(32);
        // Row selection is turned off so a click on a row does not highlight it.
        jTable1.setRowSelectionAllowed(false);
        jScrollPane1.setViewportView(jTable1);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane1)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane1)
        );
    }

    public JTable getJTable1() {
        return this.jTable1;
    }

    /**
     * Subclasses receive the row's cell values as a string array for the edit, delete and open
     * actions.
     */
    public abstract void doEdit(String[] row);

    public abstract void doDele(String[] row);

    public abstract void doOpen(String[] row);

    private JScrollPane jScrollPane1;
    private JTable jTable1;
    /**
     * Column name for the operations column of the table.
     */
    public static final String COL_TABLE_OPERATION = "operation";
}
