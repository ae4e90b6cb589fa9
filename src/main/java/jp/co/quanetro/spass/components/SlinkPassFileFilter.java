/*
 * The extension is fixed at construction from os.name, and matching lower-cases the file name, so
 * "SETUP.EXE" passes on Windows. With no extension set every file passes and the description is
 * shown as given.
 */
package jp.co.quanetro.spass.components;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * 実行ファイル選択用のフィルタ: フォルダ、Windows は .exe、Mac は .app、それ以外は全ファイル。
 */
public class SlinkPassFileFilter extends FileFilter {

    private String mDescription;
    private String mExtension;

    public SlinkPassFileFilter(String description) {
        mDescription = description;
        String os = System.getProperty("os.name");
        if (os.startsWith("Windows")) {
            mExtension = ".exe";
        } else if (os.startsWith("Mac")) {
            mExtension = ".app";
        }
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() || null == mExtension || file.getName().toLowerCase().endsWith(mExtension);
    }

    @Override
    public String getDescription() {
        return null == mExtension ? mDescription : mDescription + String.format(" (*%s)", mExtension);
    }
}
