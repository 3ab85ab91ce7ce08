/*
 * Adapts IcsSpinner for XML layouts, styling it from the theme's action drop-down style by
 * default.
 */
package com.ralmeto.holy.quran.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.ralmeto.holy.quran.R;

public class CustomSpinner extends IcsSpinner {

    public CustomSpinner(Context context, AttributeSet attrs) {
        // Uses the theme's actionDropDownStyle when the layout gives no style.
        this(context, attrs, R.attr.actionDropDownStyle);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
