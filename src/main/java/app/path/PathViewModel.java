/*
 * Keeps a breadcrumb stack and points a DirectoryLoader at its top crumb. Every change to the
 * stack goes through load, which sets the loader's source and reloads only while someone observes
 * the results.
 */
package app.path;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import app.data.DataHub;
import app.media.DirectoryLoader;

/**
 * The path of the file browser as a list of crumbs, the root first; the directory loader lists the
 * last one.
 */
public class PathViewModel extends DataHub {
    /**
     * The last element is always the folder being shown; the list must not be empty when load
     * runs.
     */
    public final List<PathCrumb> crumbs = new ArrayList<>();

    public PathViewModel(Application application) {
        super(application, new DirectoryLoader(application));
    }

    /**
     * Clearing first makes root the only crumb, so the browser starts at its top.
     */
    public void setRoot(PathCrumb root) {
        crumbs.clear();
        push(root);
    }

    public void push(PathCrumb crumb) {
        crumbs.add(crumb);
        load();
    }

    public void popCrumb() {
        // Needs at least one crumb. Popping the only crumb leaves an empty list, and load then
        // fails on get(-1).
        crumbs.remove(crumbs.size() - 1);
        load();
    }

    /** Goes back to crumb index; false when it is already the last one. */
    public boolean navigateTo(int index) {
        // With 3 crumbs, index 2 returns false and nothing changes. Index 0 removes crumbs 1 and 2
        // and loads crumb 0.
        if (index >= crumbs.size() - 1) {
            return false;
        }
        // Clearing the subList view removes those crumbs from the backing list itself.
        crumbs.subList(index + 1, crumbs.size()).clear();
        load();
        return true;
    }

    public void load() {
        // The cast holds because the constructor always passes a DirectoryLoader.
        DirectoryLoader loader = (DirectoryLoader) repository;
        loader.source = crumbs.get(crumbs.size() - 1).key;
        // without an observer the first observe loads it
        if (loader.results.hasActiveObservers()) {
            // Reloads right away only when the source changes under a live observer.
            loader.reload();
        }
    }
}
