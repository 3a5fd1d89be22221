/*
 * A row of tabs built by setTabCount, each tagged with its own index and clicked through this
 * view. A click on a tab that is not already selected updates the selection and tells
 * tabSelectListener; selectTab alone only changes the visual state. setTabCount must run before
 * selectTab or setTabText, since both read the tabs array.
 */
package com.quavito.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.qshareapp.android.R;

public class TabHostView extends LinearLayout implements View.OnClickListener {

  public TabView[] tabs;
  public TabHostView.TabSelectListener tabSelectListener;
  /**
   * The value -1 means nothing is selected, so the first click on any tab is reported.
   */
  public int selectedIndex = -1;

  public TabHostView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onClick(View view) {
    // The tag is the Integer that setTabCount attached, so only tab views may use this listener.
    int index = (Integer) view.getTag();
    if (index != this.selectedIndex) {
      this.selectTab(index);
      TabHostView.TabSelectListener listener = this.tabSelectListener;
      if (listener != null) {
        listener.onTabSelected(this, index);
      }
    }

  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
  }

  public void selectTab(int index) {
    TabView[] tabViews = this.tabs;
    int count = tabViews.length;

    int i;
    TabView tab;
    for (i = 0; i < count; ++i) {
      tab = tabViews[i];
      // The tag is an Integer, so equals compares it with the boxed index; exactly the tab holding
      // that index is selected.
      if (!tab.getTag().equals(index)) {
        tab.setSelected(false);
      } else {
        tab.setSelected(true);
      }
    }

    this.selectedIndex = index;
  }

  public void setOnTabSelectListener(TabHostView.TabSelectListener listener) {
    this.tabSelectListener = listener;
  }

  public void setTabCount(int count) {
    LayoutInflater inflater = LayoutInflater.from(this.getContext());
    this.tabs = new TabView[count];

    for (int i = 0; i < count; ++i) {
      TabView tab = (TabView) inflater.inflate(R.layout.tab_view, null);
      // -2 and -1 are WRAP_CONTENT width and MATCH_PARENT height.
      this.addView(tab, -2, -1);
      tab.setTag(Integer.valueOf(i));
      tab.setOnClickListener(this);
      this.tabs[i] = tab;
    }

  }

  public void setTabText(int index, String text) {
    TabView[] tabViews = this.tabs;
    // Indices at or past the tab count are ignored.
    if (index < tabViews.length) {
      TabView tab = tabViews[index];
      tab.setText(text);
    }

  }

  public interface TabSelectListener {

    void onTabSelected(View view, int index);
  }
}
