package android.support.v4.app;

import android.app.Activity;

/** Stand-in for the support library's FragmentActivity: the retained-instance hook. */
public class FragmentActivity extends Activity {
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}
}
