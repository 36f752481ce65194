/*
 * Asks the system for VPN permission and, once it is granted or was already held, starts
 * LocalVpnService. Either way it hands the result code back to its caller and finishes. A static
 * reference to the live instance lets finishDialog close it from any thread by posting to the main
 * looper.
 */
package cn.telmelin.com.telmelin;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.telmelin.com.telmelin.util.LogUtil;
import cn.telmelin.com.telmelin.vpn.core.LocalVpnService;

import com.cmcm.flowmonitor_cn.R;

/**
 * 开启防火墙的授权框 (LocalVpnService.prepare 返回它): 向系统要 VPN 授权, 同意后 (或早已同意)
 * 启动 LocalVpnService 并关闭自己. 系统授权框离开时 TestService 用 finishDialog 关掉它.
 */
public class VPNDialogActivity extends BaseActivity {

    private static final int REQUEST_VPN = 1;
    /**
     * The most recently created instance. onDestroy clears it only when it still points to the
     * instance being destroyed, so a newer dialog keeps its reference.
     */
    private static VPNDialogActivity current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_dialog);
        current = this;
        if (savedInstanceState != null) {
            // 重建时系统授权框的结果还会送回来
            return;
        }
        // prepare returns null when this app already holds VPN permission, so no system dialog is
        // shown and the flow continues as if the user had accepted.
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            onConsent(Activity.RESULT_OK);
        } else {
            // The user's answer comes back in onActivityResult under REQUEST_VPN.
            startActivityForResult(consent, REQUEST_VPN);
        }
    }

    /** 对话框样式, 不要标题栏 */
    @Override
    protected boolean shouldShowTitle() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN) {
            onConsent(resultCode);
        }
    }

    private void onConsent(int resultCode) {
        LogUtil.log("vpn", "consent:" + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            LocalVpnService.start(this);
        }
        // The result is set before finish so the caller gets the same code whether consent was
        // given or refused.
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    /** 关掉还开着的授权框; 任何线程都可调用 */
    public static void finishDialog() {
        // finish must run on the main thread. The check runs when the post executes, so an
        // instance that has been destroyed or is already finishing by then is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (current != null && !current.isFinishing()) {
                    current.finish();
                }
            }
        });
    }
}
