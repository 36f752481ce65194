/*
 * Focuses the data-limit field, puts the caret after its text, and asks the input method to show
 * the soft keyboard for that field.
 */
package cn.telmelin.com.telmelin;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class SoftKeyboardShower implements Runnable {

    final FlowSetupActivity activity;

    SoftKeyboardShower(FlowSetupActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.dataLimitEdit.requestFocus();
        int caretPosition;
        // A null text gives caret 0. Text "500" gives 3, after the last digit, so typing appends.
        if(activity.dataLimitEdit.getText() == null)
            caretPosition = 0;
        else
            caretPosition = activity.dataLimitEdit.getText().length();
        activity.dataLimitEdit.setSelection(caretPosition);
        ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(activity.dataLimitEdit, InputMethodManager.SHOW_IMPLICIT);
    }
}
