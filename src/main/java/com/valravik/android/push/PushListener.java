package com.valravik.android.push;

import com.valravik.android.push.model.PushMessage;

/**
 * When a listener is registered, PushNotifier.deliver passes messages here and posts no
 * notification.
 */
public interface PushListener {
	/**
	 * Receives push messages in place of the default notification.
	 * @param msg
	 */	
	void onMessage(PushMessage msg);
	
}
