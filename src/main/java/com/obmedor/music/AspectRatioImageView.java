/*
 * An ImageView that sizes itself to keep its drawable's proportions. The constructor reads the
 * layout attributes once into final fields: which sides form the basis, two ratios and an optional
 * ancestor id. onMeasure first narrows the space it may use to a fraction of that ancestor's size,
 * when one is named. It then sets exact measure specs from the drawable's intrinsic size: with
 * both basis bits it fits inside both bounds, with only the width bit it derives the height, and
 * with only the height bit it derives the width. With no basis bit, no drawable or no usable
 * intrinsic size, it measures like a plain ImageView.
 */
package com.obmedor.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	// Flag bits of the aspect ratio basis attribute
	private static final int WIDTH_BASED = 1;
	private static final int HEIGHT_BASED = 2;

	/**
	 * Set when the basis attribute has the WIDTH_BASED bit; together with heightBased it selects
	 * the mode that fits inside both bounds.
	 */
	private final boolean widthBased;
	private final boolean heightBased;
	/**
	 * Fraction of the ancestor's width used as a cap; the ancestor search runs only when this or
	 * heightRatio differs from the default 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * Id of the ancestor whose size caps this view; View.NO_ID turns the cap off.
	 */
	private final int parentId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The basis is a bit mask: 3 sets both flags, and the default 0 sets neither, so onMeasure
		// falls back to ImageView.
		widthBased = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioBasis, 0) & WIDTH_BASED) == WIDTH_BASED;
		heightBased = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioBasis, 0) & HEIGHT_BASED) == HEIGHT_BASED;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// Every value is already copied into fields, because the TypedArray must not be read after
		// recycle.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int paddingW = getPaddingLeft() + getPaddingRight();
		int paddingH = getPaddingTop() + getPaddingBottom();
		// Space left for the image is the spec size minus padding, and it is only ever narrowed
		// below.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;
		if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			// Climbs the ancestors until one has parentId or getParent returns null; only the
			// first match is used.
			View p = (View)getParent();
			while (p != null)
			{
				if (p.getId() == parentId)
				{
					ViewGroup.LayoutParams params = p.getLayoutParams();
					if (params != null)
					{
						double width = maxWidth, height = maxHeight;
						// A positive layout width is a fixed size and is used directly.
						// MATCH_PARENT and WRAP_CONTENT are negative, so those fall back to the
						// ancestor's last measured width. Example: width 600, ratio 0.5, padding
						// 20 gives 280.
						if (params.width > 0)
							width = (params.width * widthRatio) - paddingW;
						else
							width = (p.getMeasuredWidth() * widthRatio) - paddingW;
						if (params.height > 0)
							height = (params.height * heightRatio) - paddingH;
						else
							height = (p.getMeasuredHeight() * heightRatio) - paddingH;
						// The cap only shrinks: a derived size is taken when it is positive and
						// smaller than the space from the spec.
						if ((width > 0) && (maxWidth > width))
							maxWidth = width;
						if ((height > 0) && (maxHeight > height))
							maxHeight = height;
					}
					break;
				}
				else
					p = (View)p.getParent();
			}
		}
		Drawable d = getDrawable();
		if (d != null)
		{
			double photoWidth, photoHeight;
			if ((widthBased) && (heightBased))
			{
				photoWidth = d.getIntrinsicWidth();
				photoHeight = d.getIntrinsicHeight();
				// Drawables with no intrinsic size report -1, which sends them to the plain
				// measurement.
				if ((photoWidth > 0) && (photoHeight > 0))
				{
					// Uses the smaller scale so both bounds hold. Example: an 800x600 drawable in
					// 400x400 gives scales 0.5 and 0.667, so it picks 0.5 and measures 400x300
					// plus padding, both EXACTLY.
					double ratio = Math.min(Math.abs(maxWidth / photoWidth), Math.abs(maxHeight / photoHeight));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)((photoWidth * ratio) + 0.5) + paddingW, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)((photoHeight * ratio) + 0.5) + paddingH, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (widthBased)
			{
				photoWidth = d.getIntrinsicWidth();
				photoHeight = d.getIntrinsicHeight();
				// Keeps the width spec and forces the height to photoHeight*maxWidth/photoWidth,
				// rounded by +0.5. Example: 800x600 at width 400 gives height 300 plus padding.
				if (photoWidth > 0)
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(((photoHeight * maxWidth) / photoWidth) + 0.5) + paddingH, MeasureSpec.EXACTLY));
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (heightBased)
			{
				photoWidth = d.getIntrinsicWidth();
				photoHeight = d.getIntrinsicHeight();
				// Mirrors the width case. Example: 800x600 at height 300 gives width 400 plus
				// padding.
				if (photoHeight > 0)
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(((photoWidth * maxHeight) / photoHeight) + 0.5) + paddingW, MeasureSpec.EXACTLY), heightMeasureSpec);
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
