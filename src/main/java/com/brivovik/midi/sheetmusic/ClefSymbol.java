/*
 * Keeps four clef bitmaps in static fields that every caller shares. LoadImages decodes them from
 * resources once, and Draw picks the treble or bass image, taking the blue one when asked, and
 * scales it into the given rectangle. Draw draws nothing while the chosen image is still null, so
 * calling it before LoadImages leaves the canvas unchanged.
 */
package com.brivovik.midi.sheetmusic;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.brivovik.player.hymnlite.R;

/**
 * @class ClefSymbol
 * Draws the treble or bass clef image, in blue for the selected part.
 */
public class ClefSymbol {
	private static Bitmap mTreble = null;
	private static Bitmap mBass = null;
	private static Bitmap mBlueTreble = null;
	private static Bitmap mBlueBass = null;

	/** Load the clef images once */
	public static void LoadImages(Context context) {
		// mTreble is assigned last, so this guard passes only after all four decodes have run.
		if (mTreble != null) {
			return;
		}
		Resources res = context.getResources();
		mBass = BitmapFactory.decodeResource(res, R.drawable.img_part_bass);
		mBlueTreble = BitmapFactory.decodeResource(res, R.drawable.img_part_blue_treble);
		mBlueBass = BitmapFactory.decodeResource(res, R.drawable.img_part_blue_bass);
		mTreble = BitmapFactory.decodeResource(res, R.drawable.img_part_treble);
	}

	static void Draw(Canvas canvas, Clef clef, boolean blue, RectF dest) {
		Bitmap image;
		if (clef == Clef.Treble) {
			image = blue ? mBlueTreble : mTreble;
		} else {
			image = blue ? mBlueBass : mBass;
		}
		if (image != null) {
			canvas.drawBitmap(image, null, dest, null);
		}
	}
}
