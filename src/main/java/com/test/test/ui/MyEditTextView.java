/*
 * An EditText that reports AUTOFILL_TYPE_NONE, so on Android 8.0 and later the autofill framework
 * offers no values for it; earlier versions never call this override.
 */
package com.test.test.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.AppCompatEditText;

public class MyEditTextView extends AppCompatEditText {

    public MyEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public int getAutofillType() {
        return AUTOFILL_TYPE_NONE;
    }
}
