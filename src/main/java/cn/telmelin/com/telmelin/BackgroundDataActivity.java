/*
 * Opens the firewall list under its own title with mode 0 in offline mode and 2 otherwise. The
 * flows and source travel as extras built by FireWallActivity.intent.
 */
package cn.telmelin.com.telmelin;

import android.content.Context;
import android.content.Intent;

import com.cmcm.flowmonitor_cn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 后台偷跑流量: 给定应用的后台流量和移动网络开关 (主页卡片, 偷跑提醒通知).
 * mode 见 FireWallDataAdapter: 0 断网 (单机) 应用列表, 1 今日, 2 本月.
 */
public class BackgroundDataActivity extends FireWallActivity {

    public static void start(Context context, ArrayList flows, boolean offlineMode, int source) {
        context.startActivity(createIntent(context, flows, offlineMode ? 0 : 2, source));
    }

    public static Intent createIntent(Context context, List flows, int mode, int source) {
        return intent(context, BackgroundDataActivity.class, flows, mode, source);
    }

    @Override
    protected int getTitleId() {
        return R.string.fw_background_title;
    }

    /** 列出流量; 断网 (单机) 应用列表没有流量, 行上显示开关状态 */
    @Override
    protected boolean isShowFlow(int mode) {
        // Every mode except 0 shows flow figures, unlike the firewall base, which returns false
        // for all modes.
        return mode != 0;
    }
}
