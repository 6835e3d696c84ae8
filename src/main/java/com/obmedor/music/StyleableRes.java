package com.obmedor.music;

final class StyleableRes {
	private StyleableRes() {
	}

	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
