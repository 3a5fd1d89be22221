package app.resource;

import com.quavito.app.widget.ResourceCartLayout;

/**
 * Keeps only the host fragment; the constructor ignores its int argument.
 */
public final class TabCartListener implements com.google.android.material.tabs.c_2.b_2,
        ResourceCartLayout.CloseListener {
    public final FileSelectFragment host;

    public TabCartListener(FileSelectFragment fileSelectFragment, int i) {
        this.host = fileSelectFragment;
    }

}
