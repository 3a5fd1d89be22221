/*
 * Accepts only names that do not begin with a dot, so dotfiles are left out.
 */
package app.media;

import java.io.File;
import java.io.FilenameFilter;

/**
 *过滤隐藏文件
 */

public class HiddenFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String filename) {
        return !filename.startsWith(".");
    }
}
