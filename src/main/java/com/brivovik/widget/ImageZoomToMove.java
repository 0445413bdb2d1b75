package com.brivovik.widget;

import android.content.Context;

/**
 * 켜진 동작(확대/축소, 이동)만 손가락으로 할 수 있는 이미지 View.
 */
public class ImageZoomToMove extends ViewTouchImage {

	public ImageZoomToMove(Context context) {
		super(context);
		setAdjustViewBounds(false);
	}

	public void setTouchSetting(boolean zoom, boolean move) {
		mZoomEnabled = zoom;
		mMoveEnabled = move;
	}
}
