/*
 * Wraps one Android Spinner so it can be kept and fetched later through getSpinner.
 */
package com.mitevel.intensify.model.hall;

import android.widget.Spinner;

public class CouponSpinnersHolder {
    private Spinner spinner;

    public Spinner getSpinner() { return spinner; }

    public CouponSpinnersHolder(Spinner spinner) {
        this.spinner = spinner;
    }
}
