/*
 * Draws a time-signature number into a rectangle, using a pre-decoded bitmap when one exists for
 * that number and falling back to centred text otherwise. LoadImages must run first to fill the
 * two static bitmap tables; until it has, Draw always takes the text path.
 */
package com.brivovik.midi.sheetmusic;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.brivovik.player.hymnlite.R;

/**
 * @class TimeSigSymbol
 * Draws the numbers of a time signature. Numbers without an image are drawn as text.
 */
public class TimeSigSymbol {
	/**
	 * Index i here matches index i of both resource id tables and both bitmap arrays, so all four
	 * must keep the same order.
	 */
	private static final int[] NUMBERS = { 2, 3, 4, 6, 8, 9, 12 };
	private static Bitmap[] mImages = null;
	private static Bitmap[] mBlueImages = null;

	/** Load the number images once */
	public static void LoadImages(Context context) {
		if (mImages != null) {
			return;
		}
		Resources res = context.getResources();
		int[] ids = { R.drawable.img_part_two, R.drawable.img_part_three, R.drawable.img_part_four,
				R.drawable.img_part_six, R.drawable.img_part_eight, R.drawable.img_part_nine,
				R.drawable.img_part_twelve };
		int[] blueIds = { R.drawable.img_part_blue_two, R.drawable.img_part_blue_three,
				R.drawable.img_part_blue_four, R.drawable.img_part_blue_six, R.drawable.img_part_blue_eight,
				R.drawable.img_part_blue_nine, R.drawable.img_part_blue_twelve };
		Bitmap[] images = new Bitmap[ids.length];
		mBlueImages = new Bitmap[ids.length];
		for (int i = 0; i < ids.length; i++) {
			images[i] = BitmapFactory.decodeResource(res, ids[i]);
			mBlueImages[i] = BitmapFactory.decodeResource(res, blueIds[i]);
		}
		// Assigned only after the loop, because a non-null mImages is what makes later LoadImages
		// calls return early.
		mImages = images;
	}

	static void Draw(Canvas canvas, int number, boolean blue, RectF dest, Paint paint) {
		for (int i = 0; mImages != null && i < NUMBERS.length; i++) {
			Bitmap image = blue ? mBlueImages[i] : mImages[i];
			if (NUMBERS[i] == number && image != null) {
				canvas.drawBitmap(image, null, dest, null);
				return;
			}
		}
		// Used for numbers without an image, such as 5, or for a bitmap that failed to decode: the
		// text is as tall as the rectangle, with its baseline raised by an eighth of the height (a
		// 40 px box puts it 5 px above the bottom).
		paint.setTextSize(dest.height());
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("" + number, dest.centerX(), dest.bottom - dest.height() / 8, paint);
		// The paint belongs to the caller, so its alignment is put back.
		paint.setTextAlign(Paint.Align.LEFT);
	}
}
