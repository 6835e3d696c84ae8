package com.obmedor.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class LabelHelper {
	private LabelHelper() {
	}

	/** The label of the screen at an index of activity_000_classes; the app's label when there is none. */
	static String getActivityLabel(Context context, int index) {
		PackageManager pm = context.getPackageManager();
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		// An index outside the array also falls back to the app's label.
		if (index >= 0 && index < classNames.length) {
			try {
				// The entries are class names relative to the package: "Main" names
				// <package>.Main.
				ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
				return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// Falls back to the app's label
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
