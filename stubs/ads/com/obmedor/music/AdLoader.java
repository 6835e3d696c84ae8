package com.obmedor.music;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner loader. The ad service is not part of this app, so this
 * loads and shows no ad; the ad area stays empty.
 */
final class AdLoader {
	static void load(Activity activity, LinearLayout adLayout) {
	}

	static void refresh() {
	}
}
