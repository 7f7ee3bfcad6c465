package com.garrotor.amreader.dispatch;

import android.os.Handler;

/**
 * Something screens register Handlers with to receive its events.
 */
public interface Dispatcher {
	void addHandler(Handler handler);

	void removeHandler(Handler handler);

	void clear();
}
