/*
 * A single tab: a label and an indicator found after inflation, with the selected state driving
 * both the label's state and whether the indicator is shown.
 */
package com.quavito.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.qshareapp.android.R;

public class TabView extends FrameLayout {

  public TextView label;
  public View indicator;

  public TabView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    this.label = this.findViewById(R.id.tv);
    this.indicator = this.findViewById(R.id.indicator);
  }

  @Override
  public void setSelected(boolean selected) {
    super.setSelected(selected);
    // Passing the state down lets the label's own state-based styling react; the indicator becomes
    // VISIBLE (0) when the tab is selected and GONE (8) when it is not.
    this.label.setSelected(selected);
    if (selected) {
      this.indicator.setVisibility(0);
    } else {
      this.indicator.setVisibility(8);
    }

  }

  public void setText(int resId) {
    this.label.setText(resId);
  }

  public void setText(String text) {
    this.label.setText(text);
  }
}
