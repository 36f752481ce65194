/*
 * A dialog-style screen reporting that the VPN has disconnected, and its single button closes it.
 * show may be called with a context that is not an activity, which is why the intent carries
 * FLAG_ACTIVITY_NEW_TASK.
 */
package cn.telmelin.com.telmelin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cmcm.flowmonitor_cn.R;

/**
 * 告诉用户 VPN 断开了, 防火墙不再拦截.
 */
public class DisconnectVpnDialogActivity extends BaseActivity {

    public static void show(Context context, int source) {
        Intent intent = new Intent(context, DisconnectVpnDialogActivity.class);
        intent.putExtra(":source", source);
        // 从服务里打开
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disconnect_vpn_dialog);
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /** 对话框样式, 不要标题栏 */
    @Override
    protected boolean shouldShowTitle() {
        // Returning true keeps BaseActivity from requesting FEATURE_NO_TITLE and from wrapping the
        // layout in TitleBar's bar, so the layout is used as it stands.
        return true;
    }
}
