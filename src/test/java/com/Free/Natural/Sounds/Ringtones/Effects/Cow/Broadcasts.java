/*
 * Registers itself with LocalBroadcastManager for the given actions, keeps every matching intent
 * in arrival order, and reads them back as full intents or as short action names. Since local
 * broadcasts are delivered through the main looper, names() and last() idle it first, so the
 * caller sees everything sent so far. unregister() must be called when the owner is done, or the
 * receiver stays registered with the shared manager.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Records the local broadcasts of the given actions, in the order they arrive.
 */
class Broadcasts extends BroadcastReceiver {
	/**
	 * Left open to callers, who clear it to count only the broadcasts that come after a given
	 * point.
	 */
	final List<Intent> received = new ArrayList<Intent>();
	private final Context context;

	Broadcasts(Context context, String... actions) {
		this.context = context;
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Intents carrying the DEFAULT category match only if the filter lists it as well, so it
		// is added alongside the actions.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/**
	 * Delivers what is pending on the main thread, then gives the last name of each action.
	 */
	List<String> names() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<String>();
		for (Intent intent : received) {
			// Keeps the part after the last dot, so ".AudioCache.broadcast.DOWNLOADED" becomes
			// "DOWNLOADED".
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	/**
	 * Throws IndexOutOfBoundsException when nothing has been received.
	 */
	Intent last() {
		names();
		return received.get(received.size() - 1);
	}

	void unregister() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}
}
