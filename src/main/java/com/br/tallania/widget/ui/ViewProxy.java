package com.br.tallania.widget.ui;

import android.view.View;

/**
 * Alpha and position of a view, for the record panel's slide-to-cancel text.
 */
public class ViewProxy {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static float getX(View view) {
        return view.getX();
    }
}
