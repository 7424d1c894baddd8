package com.android.natives.mod.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

/**
 * A toast with a layout of its own: inflates getLayoutId(), lets setupView() prepare it, and
 * shows it at the top unless another gravity is set.
 */
public abstract class ToastBase {
    private final Context context;
    private final View view;
    private int gravity;

    public ToastBase(Context context) {
        this.context = context;
        // getLayoutId and setupView run inside this constructor, before a subclass's own fields
        // are set, so they must not rely on them.
        this.view = LayoutInflater.from(context).inflate(getLayoutId(), null);
        setupView();
    }

    public abstract int getLayoutId();

    public abstract void setupView();

    public <T extends View> T findViewById(int id) {
        return view.findViewById(id);
    }

    /** An android.view.Gravity value; 0 keeps the top. */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void showMessage(String content) {
        Toast toast = new Toast(context);
        // Every toast from this object shows the same view.
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        // Gravity 0 falls back to top center; both offsets are 0.
        toast.setGravity(gravity != 0 ? gravity : Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }
}
