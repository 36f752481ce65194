package cn.telmelin.com.telmelin;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class SoftKeyboardShower implements Runnable {

    final FlowSetupActivity activity;

    SoftKeyboardShower(FlowSetupActivity flowsetupactivity) {
        activity = flowsetupactivity;
    }

    public void run() {
        // The field must hold focus before the soft keyboard is shown for it.
        activity.dataLimitEdit.requestFocus();
        EditText edittext = activity.dataLimitEdit;
        // Puts the caret after any existing text; null text puts it at 0.
        int i;
        if(activity.dataLimitEdit.getText() == null)
            i = 0;
        else
            i = activity.dataLimitEdit.getText().length();
        edittext.setSelection(i);
        ((InputMethodManager)activity.getSystemService("input_method")).showSoftInput(activity.dataLimitEdit, 1);
    }
}
