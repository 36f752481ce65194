/*
 * Shows a small dialog-style window at the bottom of the screen that tells the user an app's
 * network access is blocked, with allow, deny and remember buttons. `start` packs the app name,
 * uid and source into the intent. `onCreate` strips the title, wires the three click listeners and
 * starts a one-second timer task. `bindIntentData` then fills the message text and positions the
 * window. The back key is swallowed, so it cannot close the window.
 */
package cn.telmelin.com.telmelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telmelin.com.telmelin.util.DisplayUtil;

import com.cmcm.flowmonitor_cn.R;

import java.util.Timer;

public class FlowDialogActivity extends Activity {

    Timer timer;
    boolean dismissed = false;
    int tickCount = 0;
    TextView appNameView;
    int uid;
    /** "记住我"开关的状态 */
    boolean remember = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside the window do not close it.
        this.setFinishOnTouchOutside(false);
        this.setContentView(R.layout.activity_flow_dialog);

        setupViews();
        bindIntentData();

    }
    public void setupViews(){
        appNameView = (TextView)findViewById(R.id.appname);

        findViewById(R.id.allow_btn).setOnClickListener(new AllowClickListener(this));
        findViewById(R.id.deny_btn).setOnClickListener(new DenyClickListener(this));
        findViewById(R.id.switch_btn).setOnClickListener(new SwitchClickListener(this));

        this.timer = new Timer();
        // The first tick runs at once and later ticks every 1000 ms, on the Timer's own background
        // thread rather than the UI thread.
        this.timer.schedule(new DismissCountdownTask(this), 0, 1000);
    }

    private void bindIntentData(){
        Intent intent = this.getIntent();
        String appName = intent.getStringExtra("_appname");
        // A missing uid extra reads as 0.
        uid = intent.getIntExtra("_uid", 0);

        // String concatenation turns a missing app name into "[null]" rather than failing.
        appNameView.setText("["+appName+"] "+getString(R.string.deny_network));

        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // With bottom gravity, y is the offset up from the bottom edge: 30 dp converted to pixels
        // for this screen's density.
        lp.y = DisplayUtil.dip2px(GApplication.instance, 30.0F);
        window.setAttributes(lp);
    }

    final void setRememberImage(ImageView rememberImgView, boolean remember){
        if(remember){
            rememberImgView.setImageDrawable(getResources().getDrawable(R.drawable.rember_me_press));
        }else{
            rememberImgView.setImageDrawable(getResources().getDrawable(R.drawable.rember_me_normal));
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning true consumes the back press without calling super, so the window
                // stays open.
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 拦截消息
     * @param context
     * @param name
     * @param uid
     * @param source 来源
     */
    public static void start(Context context, String name, int uid, int source){
        Intent intent=new Intent(context, FlowDialogActivity.class);
        intent.putExtra(":source", source);
        intent.putExtra("_appname",name);
        intent.putExtra("_uid", uid);
        // `NEW_TASK` is needed because `context` may be a service or the application rather than
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }



}
