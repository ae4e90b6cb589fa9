/*
 * Keeps the row, header and type arrays passed to the constructor, without copying them, and
 * serves them to a Swing table. The array lengths give the row and column counts, and the secret
 * flag is fixed when the model is built.
 */
package jp.co.quanetro.spass.components;

import javax.swing.table.AbstractTableModel;

/**
 * 一覧のテーブルモデル。各行は保存された6項目(id, name, path, param, create_time, update_time)で、
 * 最終行はすべて null の追加用の行です。どの列の値も行全体の配列です。
 */
public class SlinkPassTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;
    private String[][] mRows;
    private String[] mCols;
    private Class<?>[] mTypes;
    private boolean mSecretReady;

    public SlinkPassTableModel(String[][] rows, String[] cols, Class<?>[] types, boolean secretReady) {
        mRows = rows;
        mCols = cols;
        mTypes = types;
        mSecretReady = secretReady;
    }

    @Override
    public int getRowCount() {
        return mRows.length;
    }

    @Override
    public int getColumnCount() {
        return mCols.length;
    }

    @Override
    public String getColumnName(int column) {
        return mCols[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // mTypes must have at least as many entries as mCols, or the table's lookup of a column's
        // class fails with an index error.
        return mTypes[column];
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // 操作列のボタンを押せるようにする
        return column == mCols.length - 1;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // column is not used, so every cell of one row gets the same array; row must be below
        // mRows.length.
        return mRows[row];
    }

    /**
     * シークレットが使えるとき true、そのときだけ「開く」を押せます。
     */
    public boolean isSecretReady() {
        return mSecretReady;
    }
}
