/*
 * Callback pair: done receives a result, cancelled signals cancellation.
 */
package com.pelnono.chat.app.task;

public interface CallbackTask {

    void done(Object result);

    void cancelled();

}
