package com.cynorix.iptvsmarterstvbox.view.utility;

import android.widget.EditText;

import com.titanium.tv.R;

public class ViewUtils {
    /** A background that marks the field when it has focus; the field's focus listener stays. */
    public static void applyFocusStyle(EditText editText) {
        editText.setBackgroundResource(R.drawable.selector_edittext);
    }
}
