package com.obmedor.music;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * The base of the app's screens: the content view, the toolbar as the action bar, and the hooks
 * that each screen fills in.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/**
	 * Tells whether Up can lead somewhere: the screen list names a first screen other than this one.
	 */
	static class ParentChecker {
		/**
		 * Up is possible only when the list is non-empty and its first entry, taken relative to
		 * the package, is not this class. For example, package p and entry "Main" give "p.Main".
		 */
		boolean isReachable(AndromoActivity activity, String navigationStyle) {
			String[] classNames = activity.getParentClassNamesArray();
			return classNames.length > 0 &&
					!activity.getClass().getName().equals(activity.getPackageName() + "." + classNames[0]);
		}
	}

	/**
	 * This must set the layout. onCreate calls it before looking up R.id.toolbar in that layout.
	 */
	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Called with the toolbar's background and text colours once they are known. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView();
		// A screen whose layout has no toolbar returns false from isToolbarEnabled, which skips
		// both the lookup and the Up setup.
		if (isToolbarEnabled()) {
			setActionBar((Toolbar) findViewById(R.id.toolbar));
			getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle bundle) {
		super.onPostCreate(bundle);
		// The screen has built its views by now, so it can colour them to match the toolbar.
		if (isToolbarEnabled()) {
			// The text colour is read from the theme that toolbar_theme names, not from the
			// activity's own theme. The background is the activity's colorPrimary.
			int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			onToolbarSwatchReady(ThemeAttrs.colorAttr(this, R.attr.colorPrimary),
					ThemeAttrs.readAccent(ThemeAttrs.themeFor(this, toolbarTheme)));
		}
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * The base ignores the inflater and addCommonItems and only defers to the platform's menu
	 * creation.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}
}
