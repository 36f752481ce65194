package cn.telmelin.com.telmelin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cm.kinfoc.report.FeedbackReport;
import com.cmcm.flowmonitor_cn.R;

/**
 * A text field and send. The maker's feedback service cannot be had, so the text goes to the
 * reporting stand-in (FeedbackReport) and the screen closes.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    EditText textEdit;

    public static void start(Context context, int source) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.putExtra(":source", source);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initViews();
        setTitleText(getString(R.string.feedback_title));
    }

    @Override
    protected void initViews() {
        super.initViews();
        textEdit = (EditText) findViewById(R.id.feedback_text);
        findViewById(R.id.feedback_send).setOnClickListener(this);
    }

    /** Empty text is not sent; the screen stays open. */
    @Override
    public void onClick(View v) {
        String text = textEdit.getText().toString().trim();
        if (text.length() == 0) {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        new FeedbackReport().setContent(text).report();
        Toast.makeText(this, R.string.feedback_thanks, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected String getPageName() {
        return "Feedback_View";
    }
}
