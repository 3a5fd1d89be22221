/*
 * A breadcrumb entry: the loader key plus either a literal title or a string resource, resolved
 * when the title is displayed.
 */
package app.path;

import android.text.TextUtils;

import com.quavito.app.QSApplication;

/**
 * One step of a browsed path: the key the directory loader lists ("disk:", "inbox:", "sd-tree:",
 * "sd-file:", "sd-recent:", "scoped-storage:", a folder path or a document URI) and its title.
 */
public class PathCrumb {
    public String key;
    public String title;
    /**
     * 0 means no resource; getTitle then uses title.
     */
    public int titleRes;

    public static PathCrumb create(int titleRes, String key) {
        PathCrumb crumb = new PathCrumb();
        crumb.titleRes = titleRes;
        crumb.key = key;
        return crumb;
    }

    public String getTitle() {
        // A non-empty title wins. For example, title "Photos" with titleRes 5 gives "Photos". With
        // title null and titleRes 0 the result is null, so callers must handle a missing title.
        return !TextUtils.isEmpty(title) || titleRes == 0 ? title : QSApplication.instance.getString(titleRes);
    }
}
