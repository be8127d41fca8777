/*
 * Holds the context, positional parameters and result callback that every dialog subclass reads;
 * each subclass builds, shows and returns its dialog in onCreateDialog.
 */
package com.pelnono.chat.app.dialog;

import android.app.Dialog;
import android.content.Context;

public abstract class BaseDialog {
    protected CallbackDialog callback;
    protected Context context;
    protected Object[] params;
    protected Dialog instance;

    public BaseDialog(Context context, Object[] params, CallbackDialog callback) {
        this.context = context;
        this.params = params;
        this.callback = callback;
    }

    public Dialog getInstance() {
        return instance;
    }

    public abstract Dialog onCreateDialog();
}
