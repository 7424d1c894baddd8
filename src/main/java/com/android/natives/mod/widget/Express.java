package com.android.natives.mod.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view that holds a native or banner ad in a Flutter platform view.
 */
public class Express extends FrameLayout {
    /**
     * With only this constructor, XML layouts cannot inflate the view.
     */
    public Express(Context context) {
        super(context);
    }
}
