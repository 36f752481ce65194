/*
 * Carries no details of the change, so implementers must reread whatever state they show.
 */
package cn.telmelin.com.telmelin.ui;

/**
 * FireWallDataAdapter 改了某个应用的规则或白名单之后回调.
 */
public interface OnSwitchChangedListener {

    void onSwitchChanged();
}
