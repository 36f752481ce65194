/*
 * Creates a titleless Dialog showing the caller's already-inflated view. The no-title feature must
 * be requested before setContentView.
 */
package cn.telmelin.com.telmelin.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * 无标题对话框, 内容是调用方从 layoutId 填好的 view.
 */
public class CommonDialog extends Dialog {

    public CommonDialog(Context context, int layoutId, View view) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
    }
}
