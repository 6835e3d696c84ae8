/*
 * Checks that AspectRatioImageView sizes itself from its drawable's shape within a limit taken
 * from an ancestor it names by id, not from the measure specs it is handed.
 */
package com.obmedor.music;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	@Test
	public void sizesTheImageFromTheDrawableCappedByTheNamedAncestor() {
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView image = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectRatioBasis, "width|height")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "0.5")
				.addAttribute(R.attr.parentId, "@id/recycler")
				.build());
		image.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
				Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		// The image is attached before it is measured, so the named ancestor is already above it
		// when measure runs.
		ancestor.addView(image);

		// The AT_MOST 1000 specs leave far more room than 200, so the expected size can only come
		// from the named ancestor's cap.
		image.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));

		// The ancestor caps both sides at 200; the 2:1 drawable fits at 200x100.
		assertEquals(200, image.getMeasuredWidth());
		assertEquals(100, image.getMeasuredHeight());
	}
}
