/*
 * Common base that holds a Context and a Handler for its subclasses; each subclass supplies
 * handleMessage.
 */
package app.floatwindow;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public abstract class HandlerBase {
    protected Handler handler;
    protected Context context;

    public HandlerBase(
            Context context,
            Handler handler) {

        this.context = context;
        this.handler = handler;
    }

    public abstract void handleMessage(Message msg);
}
