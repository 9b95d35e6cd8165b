/*
 * Defers intent broadcasts through a Handler bound to the constructing thread's looper. A subclass
 * calls broadcastIntent, and handleMessage later passes the intent to the local broadcast manager,
 * so that only the newest intent for each message id is sent once the 10 ms delay has passed.
 */
package pl.com.norveno.android.mapview.components;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;

public abstract class BroadcastingComponentBase
	extends StartableComponentBase
	implements Handler.Callback
{	
	private static final long DEFAULT_DELAY = 10;
	private final Handler handler;
	protected final LocalBroadcastManager localBroadcastManager;
	
	public BroadcastingComponentBase(LocalBroadcastManager localBroadcastManager) {
		this.localBroadcastManager = localBroadcastManager;
		handler = new Handler(this);
	}

	/**
	 * Pending messages with the same id are dropped before the new one is queued. Calls made
	 * within 10 ms of each other therefore collapse into a single broadcast of the last intent.
	 */
	protected void broadcastIntent(int messageId, Intent intent) {
	    /* avoid flooding with same intents */
	    handler.removeMessages(messageId);

	    /* Postpone signal broadcast till app remains inactive */
	    Message msg = Message.obtain(handler, messageId, intent);
	    handler.sendMessageDelayed(msg, DEFAULT_DELAY);
	}

	@Override
	public boolean handleMessage(Message msg) {
	    final Intent intent = (Intent)msg.obj;
	    localBroadcastManager.sendBroadcast(intent);
	    return true;
	}

}
