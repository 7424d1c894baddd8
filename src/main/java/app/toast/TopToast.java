/*
 * Toast using the view_toast_top_layout layout; showMessage lets the base class handle the
 * message, then fills the window_text view with AdSizeHelper's formatted version of the content.
 */
package app.toast;

import android.content.Context;
import android.widget.TextView;

import app.ads.util.AdSizeHelper;

import com.android.R;
import com.android.natives.mod.widget.ToastBase;

public class TopToast extends ToastBase {

    public TopToast(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_toast_top_layout;
    }

    @Override
    public void setupView() {
    }

    @Override
    public void showMessage(String content) {
        super.showMessage(content);
        TextView tv = findViewById(R.id.window_text);
        tv.setText(AdSizeHelper.getInstance().formatText(content));
    }
}
