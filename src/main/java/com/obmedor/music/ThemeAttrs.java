package com.obmedor.music;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and styles from the app's themes. */
final class ThemeAttrs {
	private ThemeAttrs() {
	}

	/** The resource that a theme attribute points at, or 0. */
	static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final resource; 0 when the theme
		// lacks the attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context's theme with a style laid over it. */
	static Resources.Theme themeFor(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	static int readAccent(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
		int color = a.getColor(0, 0xDFFFFFFF);
		a.recycle();
		return color;
	}

	/** The accent at the theme's disabled alpha, for controls that are switched off. */
	static int tintFor(Resources.Theme theme, int accentColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		// Keeps the RGB and replaces the alpha: an alpha of 0.5 gives 128 (0x80), so 0xFF2196F3
		// becomes 0x802196F3.
		return (accentColor & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
	}

	static int colorAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Returns value.data, the resolved value such as a colour, not a resource id; 0 when the
		// attribute is missing.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}
}
