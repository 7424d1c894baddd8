// Stand-in, part of the AnyThink SDK's: the plain view a stand-in ad shows in place of the
// network's creative, one solid block with the ad's kind and placement.
package com.anythink.core.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public final class AdContent {
    public static TextView create(Context context, String kind, String placementId) {
        TextView view = new TextView(context);
        view.setText(kind + " ad " + placementId);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x1E, 0x5A, 0xA8));
        return view;
    }
}
