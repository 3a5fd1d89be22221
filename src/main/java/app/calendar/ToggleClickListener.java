/*
 * Click handler that, in order, sets A0's enabled state from p0.u(), toggles y0, passes y0 to D0
 * and then calls B0 on the held picker.
 */
package app.calendar;

import android.view.View;

public class ToggleClickListener implements View.OnClickListener {
    public final com.google.android.material.datepicker.c_2 picker;

    public ToggleClickListener(com.google.android.material.datepicker.c_2 picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View v) {
        picker.A0.setEnabled(picker.p0.u());
        picker.y0.toggle();

        picker.D0(picker.y0);
        picker.B0();
    }
}
