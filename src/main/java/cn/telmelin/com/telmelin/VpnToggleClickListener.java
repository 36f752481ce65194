/*
 * When the local VPN service is running, toggles an app's mobile-network permission in the
 * firewall, then updates the icon, toast and data. Otherwise it calls requestVpn() and leaves the
 * switch unchanged.
 */
package cn.telmelin.com.telmelin;

import android.view.View;

import cn.telmelin.com.telmelin.service.firewall.FirewallManager;
import cn.telmelin.com.telmelin.util.CommonUtil;
import cn.telmelin.com.telmelin.util.FlowSettings;
import cn.telmelin.com.telmelin.vpn.core.LocalVpnService;

class VpnToggleClickListener implements android.view.View.OnClickListener {

    final MonthAppDataActivity activity;

    VpnToggleClickListener(MonthAppDataActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        FlowSettings.markFirewallClicked(activity);
        if(LocalVpnService.isRunning())
        {
            // 1 - state flips between 0 and 1: 1 gives 0 and 0 gives 1. Only 1 counts as on in the
            // calls below.
            activity.switchState = 1 - activity.switchState;
            activity.updateSwitchIcon(activity.switchState == 1);
            // FirewallManager receives the new state for this package before the data reload and
            // the change notification run.
            FirewallManager.getInstance().setMobileNetWork(activity.packageName, activity.switchState == 1);
            CommonUtil.showSwitchToast(activity.switchState == 1, activity.appName);
            activity.loadDataAsync();
            CommonUtil.notifyFirewallChanged(activity);
        } else
        {
            activity.requestVpn();
        }
    }
}
