package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the support library's LocalBroadcastManager: broadcasts within this process,
 * delivered later on the main thread to each registered receiver whose filter matches.
 */
public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<>();

	private LocalBroadcastManager(Context context) {
		this.context = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		if (instance == null) {
			instance = new LocalBroadcastManager(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		List<IntentFilter> filters = receivers.get(receiver);
		if (filters == null) {
			filters = new ArrayList<>();
			receivers.put(receiver, filters);
		}
		filters.add(filter);
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		receivers.remove(receiver);
	}

	public boolean sendBroadcast(final Intent intent) {
		final List<BroadcastReceiver> matched = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
				for (IntentFilter filter : entry.getValue()) {
					// Only the intent's explicit type is matched; the support library resolves the
					// type through the content resolver when the intent carries just a data URI.
					if (filter.match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(),
							intent.getCategories(), "LocalBroadcastManager") >= 0) {
						matched.add(entry.getKey());
						break;
					}
				}
			}
		}
		if (matched.isEmpty()) {
			return false;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (BroadcastReceiver receiver : matched) {
					boolean registered;
					synchronized (LocalBroadcastManager.this) {
						registered = receivers.containsKey(receiver);
					}
					if (registered) {
						receiver.onReceive(context, intent);
					}
				}
			}
		});
		return true;
	}
}
