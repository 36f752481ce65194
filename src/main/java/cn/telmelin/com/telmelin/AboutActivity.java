/*
 * Shows the installed package's label and its version name on a titled screen opened through
 * start. onCreate sets the layout before initViews, because initViews binds BaseActivity's back
 * control and then looks up the two text views; the title is set after that.
 */
package cn.telmelin.com.telmelin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.cmcm.flowmonitor_cn.R;

/**
 * The app's name and version, as the installed package gives them.
 */
public class AboutActivity extends BaseActivity {

    public static void start(Context context, int source) {
        Intent intent = new Intent(context, AboutActivity.class);
        intent.putExtra(":source", source);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
        setTitleText(getString(R.string.about_title));
    }

    @Override
    protected void initViews() {
        super.initViews();
        PackageManager pm = getPackageManager();
        ((TextView) findViewById(R.id.about_name)).setText(getApplicationInfo().loadLabel(pm));
        String version;
        try {
            // If the package is not found, the version is left empty, so the about_version text is
            // still formatted, just with a blank argument.
            version = pm.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
    }

    @Override
    protected String getPageName() {
        // Name reported on each resume in place of the class name.
        return "About_View";
    }
}
