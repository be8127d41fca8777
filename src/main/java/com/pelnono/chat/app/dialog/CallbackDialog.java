/*
 * Receives a dialog's result as an array whose layout each dialog defines.
 */
package com.pelnono.chat.app.dialog;

public interface CallbackDialog {
    void done(Object[] mensagem);
}
