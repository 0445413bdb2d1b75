/*
 * Lets the user pinch-zoom and drag the image by editing a Matrix that replaces the fit-centre
 * layout on the first touch. The zoom is kept between 1x and 4x of that starting fit and tracked
 * in mScale. A drag applies the finger's movement since the last event. Setting a new image
 * restores fit-centre, so the next touch starts again from the fitted layout.
 */
package com.brivovik.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 두 손가락으로 확대/축소하고 한 손가락으로 끌어 옮길 수 있는 ImageView.
 */
public class ViewTouchImage extends ImageView {

	private static final float MIN_SCALE = 1.0f;
	private static final float MAX_SCALE = 4.0f;

	protected boolean mZoomEnabled = true;
	protected boolean mMoveEnabled = true;

	private Matrix mMatrix = new Matrix();
	private float mScale = 1.0f;
	private float mLastX;
	private float mLastY;
	private ScaleGestureDetector mScaleDetector;

	public ViewTouchImage(Context context) {
		super(context);
		setAdjustViewBounds(true);
		setScaleType(ScaleType.FIT_CENTER);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// The running scale is clamped and the step is worked out again from it: at 3.5, a
				// factor of 1.5 would give 5.25, so the step becomes 4/3.5, about 1.14.
				float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * factor));
				factor = scale / mScale;
				mScale = scale;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetMatrix();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		resetMatrix();
	}

	private void resetMatrix() {
		mScale = 1.0f;
		// mMatrix is not cleared here; the next touch overwrites it from the fitted image matrix.
		setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ((mZoomEnabled == false && mMoveEnabled == false) || getDrawable() == null) {
			return false;
		}

		// 처음 만질 때 화면에 맞춘 배치에서 출발한다.
		if (getScaleType() != ScaleType.MATRIX) {
			mMatrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(mMatrix);
		}

		if (mZoomEnabled) {
			mScaleDetector.onTouchEvent(event);
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Drags move the image only with one finger and outside a pinch. The last point is
			// still updated, so a drag that resumes after a pinch does not jump.
			if (mMoveEnabled && event.getPointerCount() == 1 && mScaleDetector.isInProgress() == false) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				setImageMatrix(mMatrix);
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 남은 손가락 기준으로 다시 끈다.
			int index = (event.getActionIndex() == 0) ? 1 : 0;
			// With two pointers down, pointer 1 is used when pointer 0 lifts, and pointer 0
			// otherwise.
			mLastX = event.getX(index);
			mLastY = event.getY(index);
			break;
		}
		// Every touch is consumed once either gesture is enabled and an image is set.
		return true;
	}
}
