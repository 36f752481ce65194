package cn.telmelin.com.telmelin;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

/**
 * Keeps the ordinal suffix beside the day field in step with the typed number.
 */
class OrdinalSuffixWatcher implements TextWatcher {

    final FlowSetupActivity activity;

    OrdinalSuffixWatcher(FlowSetupActivity activity) {
        this.activity = activity;
    }

    public void afterTextChanged(Editable editable) {
        if(TextUtils.isEmpty(editable))
            activity.dayText.setText("th");
        else
        {
            // Non-numeric text makes parseInt throw. 21, 22, 23 and 31 take the suffix of their
            // last digit, any other value above 3 gets "th"; 0 or a negative value matches no
            // branch and keeps the previous suffix.
            int day = Integer.parseInt(editable.toString());
            if(day > 20 && day % 10 > 0)
                day %= 10;
            if(day > 3)
                activity.dayText.setText("th");
            else
            if(day == 3)
                activity.dayText.setText("rd");
            else
            if(day == 2)
                activity.dayText.setText("nd");
            else
            if(day == 1)
                activity.dayText.setText("st");
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
