/*
 * Lays out every part of a MidiFile as a stack of staves, wraps the measures into lines by the
 * view's width, and shades the notes sounding at a play position. init takes the parts and time
 * signature, layoutSheet derives all sizes from density, zoom and width, and drawBuffer renders
 * the visible band of the static sheet into an off-screen bitmap. onDraw copies that bitmap and
 * paints the shading on top, so a new play position only repaints, while layout, loop, selection
 * and scroll changes redraw the buffer. Drags scroll the view, and a tap goes to the player.
 */
package com.brivovik.midi.sheetmusic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.brivovik.midi.PlayerService;

import java.util.ArrayList;

/**
 * @class SheetMusic
 * Draws the parts of a midi file as staves, one staff per part, the measures wrapped into
 * lines that fill the view's width. The view scrolls itself up and down.
 * A note's x comes from its start time, its y from its pitch under the measure's clef.
 */
public class SheetMusic extends View {
	private static final int COLOR_PART = Color.rgb(20, 60, 230);
	private static final int COLOR_LOOP_START = Color.rgb(0, 160, 60);
	private static final int COLOR_LOOP_END = Color.rgb(220, 30, 30);
	private static final int TREBLE_TOP = 38;  /* staff step of F5, top line of the treble staff */
	private static final int BASS_TOP = 26;    /* staff step of A3, top line of the bass staff */

	private MidiFile mMidiFile = null;
	private MidiOptions mOptions = null;
	private PlayerService mPlayer = null;
	private ArrayList<ArrayList<MidiNote>> mParts = new ArrayList<ArrayList<MidiNote>>();
	private ArrayList<ClefMeasures> mClefs = new ArrayList<ClefMeasures>();
	private TimeSignature mTime = null;
	private int mMeasures = 1;

	/**
	 * Scale factor, kept between 0.7 and 2.5 by setZoom.
	 */
	private float mZoom = 1.0f;
	private float mLine;          /* distance of two staff lines */
	private float mPulseWidth;    /* pixels per pulse */
	private float mMeasureWidth;
	private float mHeader;        /* room for clef and time signature at a line's start */
	private float mStaffHeight;   /* one staff with room for ledger lines */
	private float mSystemHeight;  /* all staves of one line */
	private int mMeasuresPerLine = 1;
	private int mLines = 1;
	/**
	 * Width the layout was computed for; -1 forces layoutSheet to recompute on its next call.
	 */
	private int mLayoutWidth = -1;

	private Paint mPaint;
	private Bitmap mBuffer = null;
	private Canvas mBufferCanvas = null;
	private boolean mBufferDirty = true;
	/**
	 * Scroll offset the buffer was drawn at; a different scroll makes onDraw redraw it.
	 */
	private int mBufferScrollY = 0;

	private boolean mLoop = false;
	/**
	 * -10 marks an unset position; such a pulse lies before every line's range, so nothing is
	 * drawn for it.
	 */
	private int mLoopStart = -10;
	private int mLoopEnd = -10;
	private int mShadePulse = -10;
	private int mShadeColor = 0;
	private int mCurrentPulse = 0;

	private float mTouchY;
	private float mDownY;
	private boolean mMoved;

	public SheetMusic(Context context) {
		super(context);
		// ClefSymbol decodes its images only on the first call, so later views reuse them.
		ClefSymbol.LoadImages(context);
		TimeSigSymbol.LoadImages(context);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		setBackgroundColor(Color.WHITE);
	}

	public void init(MidiFile file, MidiOptions options) {
		mMidiFile = file;
		mOptions = options;
		mTime = file.getTime();
		mParts.clear();
		mClefs.clear();
		for (int i = 0; i < file.getPartType(); i++) {
			mParts.add(file.getNotes(i));
			// Each part's clefs come from its own notes and the measure length, and are later
			// asked for the clef at a pulse.
			mClefs.add(new ClefMeasures(file.getNotes(i), mTime.getMeasure()));
		}
		// Total pulses divided by the measure length, rounded up and at least 1; e.g. 7000 pulses
		// at 1920 per measure give 4 measures.
		mMeasures = Math.max(1, (file.getTotalPulses() + mTime.getMeasure() - 1) / mTime.getMeasure());
		// Resetting the layout width makes the next layoutSheet recompute every size for the new
		// parts.
		mLayoutWidth = -1;
		requestLayout();
		invalidate();
	}

	public void setPlayer(PlayerService player) {
		mPlayer = player;
	}

	public void setZoom(float zoom) {
		mZoom = Math.max(0.7f, Math.min(2.5f, zoom));
		redraw();
	}

	/** Lay the sheet out again (after a zoom) and draw it */
	public void redraw() {
		mLayoutWidth = -1;
		mBufferDirty = true;
		requestLayout();
		invalidate();
	}

	public void callOnDraw() {
		invalidate();
	}

	/** Draw the sheet again into the buffer, e.g. after the selected part or the loop changed */
	public void createBufferCanvas() {
		mBufferDirty = true;
		// Draws at once when the view has a size, so the next frame only copies; otherwise onDraw
		// draws it later.
		if (mMidiFile != null && getWidth() > 0 && getHeight() > 0) {
			drawBuffer();
		}
		invalidate();
	}

	public void remove() {
		// The bitmap is recycled to free its memory; onDraw does nothing afterwards, since
		// mMidiFile is null.
		if (mBuffer != null) {
			mBuffer.recycle();
			mBuffer = null;
			mBufferCanvas = null;
		}
		mMidiFile = null;
		mOptions = null;
		mPlayer = null;
		mParts.clear();
		mClefs.clear();
	}

	public void setLoop(boolean loop) {
		mLoop = loop;
		createBufferCanvas();
	}

	public void setLoopStartPosition(int pulses) {
		mLoopStart = pulses;
		createBufferCanvas();
	}

	public void setLoopEndPosition(int pulses) {
		mLoopEnd = pulses;
		createBufferCanvas();
	}

	/** The pulse time shaded last */
	public int getCurrentPluses() {
		return mCurrentPulse;
	}

	/**
	 * Shade the notes sounding at curMs (ms of the played file) in the given color; the shading
	 * of prevMs goes. A negative curMs (-10) shades nothing. With scroll, the line of the shaded
	 * notes is scrolled into view.
	 */
	public void ShadeNotes(int curMs, int prevMs, int color, boolean scroll) {
		if (mMidiFile == null) {
			return;
		}
		if (curMs < 0) {
			mShadePulse = -10;
			invalidate();
			return;
		}
		// The pulse comes from this file's tempo map, scaled by the tempo percent of its last
		// ChangeSound.
		mShadePulse = mMidiFile.millicSecToPulses(curMs);
		mCurrentPulse = mShadePulse;
		mShadeColor = color;
		if (scroll && getHeight() > 0) {
			layoutSheet();
			float top = lineTop(mShadePulse / mTime.getMeasure() / mMeasuresPerLine);
			// Scrolls only when the shaded line is not wholly visible, and then puts the line's
			// top one staff space below the view's top.
			if (top < getScrollY() || top + mSystemHeight > getScrollY() + getHeight()) {
				scrollTo(0, clampScroll((int) (top - mLine)));
			}
		}
		invalidate();
	}

	/** The start and end pulse of the note at the point (view coordinates), or null */
	public int[] PulseTimeForPoint(Point point) {
		if (mMidiFile == null) {
			return null;
		}
		layoutSheet();
		float x = point.x + getScrollX();
		float y = point.y + getScrollY();
		// Lines start one staff space down (see lineTop), so that offset is removed before
		// dividing by the line height.
		int line = (int) Math.floor((y - mLine) / mSystemHeight);
		if (line < 0 || line >= mLines) {
			return null;
		}
		// Each line stacks one staff slot per part, mStaffHeight tall, in part order.
		int part = (int) Math.floor((y - lineTop(line)) / mStaffHeight);
		if (part < 0 || part >= mParts.size()) {
			return null;
		}
		MidiNote best = null;
		// Only notes within 1.5 staff spaces horizontally of the point count, and the nearest
		// start wins whatever its pitch.
		float bestdist = 1.5f * mLine;
		for (MidiNote note : mParts.get(part)) {
			if (lineOf(note.getStartTime()) != line) {
				continue;
			}
			float dist = Math.abs(pulseX(note.getStartTime()) - x);
			if (dist < bestdist) {
				bestdist = dist;
				best = note;
			}
		}
		if (best == null) {
			return null;
		}
		return new int[] { best.getStartTime(), best.getStartTime() + best.getDuration() };
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Without a width limit, the screen width is used.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// With an unbounded height, as inside a scroll container, the view asks for the full sheet
		// height, after laying out again at the measured width so contentHeight is current.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			mLayoutWidth = -1;
			layoutSheet(width);
			height = contentHeight();
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size changes the measures per line and the buffer size, so both are redone on the
		// next draw.
		mLayoutWidth = -1;
		mBufferDirty = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = mTouchY = event.getY();
				mMoved = false;
				break;

			case MotionEvent.ACTION_MOVE:
				// Movement counts as a drag only after passing the system touch slop; anything
				// smaller stays a tap.
				if (Math.abs(event.getY() - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					mMoved = true;
				}
				if (mMoved) {
					// Scrolls by the finger's movement since the last event, clamped to the sheet.
					scrollTo(0, clampScroll(getScrollY() + (int) (mTouchY - event.getY())));
					mTouchY = event.getY();
				}
				break;

			case MotionEvent.ACTION_UP:
				// A tap passes view coordinates, not sheet coordinates, to the player.
				if (!mMoved && mPlayer != null) {
					mPlayer.moveToClicked((int) event.getX(), (int) event.getY());
				}
				break;

			default:
				break;
		}
		// Returning true keeps the gesture's move and up events coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMidiFile == null || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		// The buffer holds only the visible band of the sheet, so a scroll change also needs a
		// redraw.
		if (mBufferDirty || mBuffer == null || mBufferScrollY != getScrollY()
				|| mLayoutWidth != getWidth()) {
			drawBuffer();
		}
		// The canvas is already offset by the scroll, so placing the buffer at the scroll position
		// puts it at the view's top-left.
		canvas.drawBitmap(mBuffer, getScrollX(), getScrollY(), null);

		if (mShadePulse < 0) {
			return;
		}
		// In play view with a selected part, only that part is shaded.
		boolean onlySelected = mOptions != null && mOptions.mPlayView && selectedPart() >= 0;
		for (int part = 0; part < mParts.size(); part++) {
			if (onlySelected && !isSelected(part)) {
				continue;
			}
			for (MidiNote note : mParts.get(part)) {
				// Notes are in start order, because MidiFile reads them from tick-ordered events,
				// so the loop can stop at the first note after the position.
				if (note.getStartTime() > mShadePulse) {
					break;
				}
				// A note sounds when it started at or before the position and ends after it.
				if (note.getStartTime() + note.getDuration() > mShadePulse) {
					float x = pulseX(note.getStartTime());
					float y = noteY(part, note);
					mPaint.setStyle(Paint.Style.FILL);
					mPaint.setColor(mShadeColor);
					// A square two staff spaces wide goes behind the head, and the note is drawn
					// again over it so it stays visible.
					canvas.drawRect(x - mLine, y - mLine, x + mLine, y + mLine, mPaint);
					drawNote(canvas, part, note);
				}
			}
		}
	}

	/** Draw the visible lines of the sheet into the buffer bitmap */
	private void drawBuffer() {
		layoutSheet();
		int width = getWidth(), height = getHeight();
		// The bitmap matches the view size and is recreated only when that size changes.
		if (mBuffer == null || mBuffer.getWidth() != width || mBuffer.getHeight() != height) {
			if (mBuffer != null) {
				mBuffer.recycle();
			}
			mBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mBufferCanvas = new Canvas(mBuffer);
		}
		mBufferScrollY = getScrollY();
		mBufferDirty = false;
		mBufferCanvas.drawColor(Color.WHITE);
		mBufferCanvas.save();
		// Shifting by the scroll lets drawing use sheet coordinates; only lines that overlap the
		// visible band are drawn.
		mBufferCanvas.translate(0, -mBufferScrollY);
		for (int line = 0; line < mLines; line++) {
			float top = lineTop(line);
			if (top + mSystemHeight >= mBufferScrollY && top <= mBufferScrollY + height) {
				drawLine(mBufferCanvas, line);
			}
		}
		mBufferCanvas.restore();
	}

	private void drawLine(Canvas canvas, int line) {
		int measure = mTime.getMeasure();
		int first = line * mMeasuresPerLine;
		// The last line may hold fewer measures than the others.
		int count = Math.min(mMeasuresPerLine, mMeasures - first);
		float right = mHeader + count * mMeasureWidth;
		int startPulse = first * measure;
		int endPulse = (first + count) * measure;

		for (int part = 0; part < mParts.size(); part++) {
			int color = isSelected(part) ? COLOR_PART : Color.BLACK;
			float top = staffTop(line, part);
			mPaint.setColor(color);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(Math.max(1, mLine / 8));
			for (int i = 0; i < 5; i++) {
				canvas.drawLine(mLine / 2, top + i * mLine, right, top + i * mLine, mPaint);
			}
			// A vertical line closes the staff at its left edge, and bar lines follow at every
			// measure boundary, the first at the end of the header.
			canvas.drawLine(mLine / 2, top, mLine / 2, top + 4 * mLine, mPaint);
			for (int m = 0; m <= count; m++) {
				float x = mHeader + m * mMeasureWidth;
				canvas.drawLine(x, top, x, top + 4 * mLine, mPaint);
			}

			ClefMeasures clefs = mClefs.get(part);
			// The clef at the line's start is drawn large in the header; a later clef change gets
			// a smaller clef just after that measure's bar line.
			drawClef(canvas, clefs.GetClef(startPulse), isSelected(part), mLine, top, 2.5f * mLine);
			for (int m = 1; m < count; m++) {
				Clef clef = clefs.GetClef((first + m) * measure);
				if (clef != clefs.GetClef((first + m - 1) * measure)) {
					drawClef(canvas, clef, isSelected(part), mHeader + m * mMeasureWidth + mLine / 4, top, mLine);
				}
			}
			// The time signature appears only on the first line, the numerator in the upper half
			// of the staff and the denominator in the lower.
			if (line == 0) {
				float x = 3.75f * mLine;
				mPaint.setStyle(Paint.Style.FILL);
				TimeSigSymbol.Draw(canvas, mTime.getNumerator(), isSelected(part),
						new RectF(x, top, x + 1.5f * mLine, top + 2 * mLine), mPaint);
				TimeSigSymbol.Draw(canvas, mTime.getDenominator(), isSelected(part),
						new RectF(x, top + 2 * mLine, x + 1.5f * mLine, top + 4 * mLine), mPaint);
			}

			for (MidiNote note : mParts.get(part)) {
				if (note.getStartTime() >= endPulse) {
					break;
				}
				// Notes before this line are skipped, and the loop stops at the first note past
				// it.
				if (note.getStartTime() >= startPulse) {
					drawNote(canvas, part, note);
				}
			}
		}

		if (mLoop) {
			drawLoopMark(canvas, line, mLoopStart, COLOR_LOOP_START, startPulse, endPulse);
			drawLoopMark(canvas, line, mLoopEnd, COLOR_LOOP_END, startPulse, endPulse);
		}
	}

	private void drawClef(Canvas canvas, Clef clef, boolean blue, float x, float top, float width) {
		RectF dest;
		if (clef == Clef.Treble) {
			// The treble image reaches one space above and below the staff; the bass image covers
			// the top three spaces.
			dest = new RectF(x, top - mLine, x + width, top + 5 * mLine);
		} else {
			dest = new RectF(x, top, x + width, top + 3 * mLine);
		}
		ClefSymbol.Draw(canvas, clef, blue, dest);
	}

	private void drawLoopMark(Canvas canvas, int line, int pulse, int color, int startPulse, int endPulse) {
		// A mark outside this line's pulses, the unset -10 included, is not drawn here.
		if (pulse < startPulse || pulse >= endPulse) {
			return;
		}
		// The mark stands one staff space left of its pulse's note position and spans every staff
		// of the line.
		float x = pulseX(pulse) - mLine;
		mPaint.setColor(color);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mLine / 3);
		canvas.drawLine(x, lineTop(line), x, lineTop(line) + mParts.size() * mStaffHeight, mPaint);
	}

	/** A note head at its pitch, with ledger lines, stem and accidental */
	private void drawNote(Canvas canvas, int part, MidiNote note) {
		int top = staffTopStep(part, note);
		int step = WhiteNote.fromNumber(note.getNumber(), mMidiFile.isFlatKey()).getStep();
		float x = pulseX(note.getStartTime());
		float y = noteY(part, note);
		// Steps are half a staff space, so this recovers the y of the staff's top line from the
		// note's y.
		float stafftop = y - (top - step) * mLine / 2;
		int quarter = mTime.getQuarter();

		mPaint.setColor(isSelected(part) ? COLOR_PART : Color.BLACK);
		mPaint.setStrokeWidth(Math.max(1, mLine / 8));
		mPaint.setStyle(Paint.Style.STROKE);
		// Ledger lines above the staff fall on every second step, from two steps over the top line
		// up to the note; e.g. treble top 38 and step 41 draw one at 40.
		for (int s = top + 2; s <= step; s += 2) {
			float ly = stafftop - (s - top) * mLine / 2;
			canvas.drawLine(x - mLine, ly, x + mLine, ly, mPaint);
		}
		// The bottom staff line is 8 steps below the top, so ledger lines below start at top - 10
		// and go down to the note.
		for (int s = top - 10; s >= step; s -= 2) {
			float ly = stafftop + (top - s) * mLine / 2;
			canvas.drawLine(x - mLine, ly, x + mLine, ly, mPaint);
		}
		// Notes shorter than four quarters get a stem: up on the right when the note is below the
		// middle line (top - 4), otherwise down on the left.
		if (note.getDuration() < 4 * quarter) {
			if (step < top - 4) {
				canvas.drawLine(x + 0.6f * mLine, y, x + 0.6f * mLine, y - 3.5f * mLine, mPaint);
			} else {
				canvas.drawLine(x - 0.6f * mLine, y, x - 0.6f * mLine, y + 3.5f * mLine, mPaint);
			}
		}
		// Heads of notes shorter than two quarters are filled, longer ones hollow.
		mPaint.setStyle(note.getDuration() < 2 * quarter ? Paint.Style.FILL : Paint.Style.STROKE);
		canvas.drawOval(new RectF(x - 0.65f * mLine, y - 0.5f * mLine, x + 0.65f * mLine, y + 0.5f * mLine), mPaint);

		Accid accid = Accid.None;
		// Every black key gets one accidental, a flat in a flat key and a sharp otherwise;
		// naturals are never drawn.
		if (WhiteNote.isBlack(note.getNumber())) {
			accid = mMidiFile.isFlatKey() ? Accid.Flat : Accid.Sharp;
		}
		if (accid != Accid.None) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setTextSize(1.6f * mLine);
			canvas.drawText(accid == Accid.Flat ? "b" : "#", x - 1.7f * mLine, y + 0.5f * mLine, mPaint);
		}
	}

	private int staffTopStep(int part, MidiNote note) {
		return mClefs.get(part).GetClef(note.getStartTime()) == Clef.Treble ? TREBLE_TOP : BASS_TOP;
	}

	private float noteY(int part, MidiNote note) {
		int step = WhiteNote.fromNumber(note.getNumber(), mMidiFile.isFlatKey()).getStep();
		int line = lineOf(note.getStartTime());
		// E.g. a treble note at step 30 sits 8 half spaces, or four spaces, below the top line,
		// which puts it on the bottom line.
		return staffTop(line, part) + (staffTopStep(part, note) - step) * mLine / 2;
	}

	private boolean isSelected(int part) {
		// A part is selected when its mute entry is true; with no options, no part is selected.
		return mOptions != null && part < mOptions.mute.length && mOptions.mute[part];
	}

	private int selectedPart() {
		for (int part = 0; part < mParts.size(); part++) {
			if (isSelected(part)) {
				return part;
			}
		}
		return -1;
	}

	private int lineOf(int pulse) {
		return pulse / mTime.getMeasure() / mMeasuresPerLine;
	}

	private float lineTop(int line) {
		return mLine + line * mSystemHeight;
	}

	private float staffTop(int line, int part) {
		// Each staff sits 3.5 spaces below the top of its slot, leaving room above it for ledger
		// lines and the clef.
		return lineTop(line) + part * mStaffHeight + 3.5f * mLine;
	}

	private float pulseX(int pulse) {
		int measure = mTime.getMeasure();
		int m = pulse / measure;
		// Two spaces after the bar line come before the measure's first pulse; the third extra
		// space of mMeasureWidth is left after its last pulse.
		return mHeader + (m % mMeasuresPerLine) * mMeasureWidth + 2 * mLine + (pulse % measure) * mPulseWidth;
	}

	private int contentHeight() {
		return (int) (mLines * mSystemHeight + 2 * mLine);
	}

	private int clampScroll(int y) {
		// At the largest scroll the sheet's bottom meets the view's bottom; a sheet shorter than
		// the view stays at 0.
		return Math.max(0, Math.min(y, contentHeight() - getHeight()));
	}

	private void layoutSheet() {
		layoutSheet(getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels);
	}

	/** Sizes from the zoom, and the number of measures per line from the width */
	private void layoutSheet(int width) {
		// Skipped when the width is unchanged, so callers set mLayoutWidth to -1 to force a new
		// layout after a zoom or part change.
		if (mTime == null || width == mLayoutWidth) {
			return;
		}
		mLayoutWidth = width;
		// One staff space is 8 density-independent pixels times the zoom; e.g. density 2 at zoom 1
		// gives 16 pixels.
		mLine = 8 * getResources().getDisplayMetrics().density * mZoom;
		// A quarter note takes four spaces; e.g. 480 pulses per quarter with 16-pixel spaces make
		// a 1920-pulse measure 48 + 256 = 304 pixels wide.
		mPulseWidth = 4 * mLine / mTime.getQuarter();
		mMeasureWidth = 3 * mLine + mTime.getMeasure() * mPulseWidth;
		mHeader = 6 * mLine;
		mStaffHeight = 11 * mLine;
		mSystemHeight = Math.max(1, mParts.size()) * mStaffHeight + 2 * mLine;
		// Whole measures that fit after the header and a one-space margin, at least 1; e.g. (1080
		// - 96 - 16) / 304 gives 3 for a 1080-pixel view.
		mMeasuresPerLine = Math.max(1, (int) ((width - mHeader - mLine) / mMeasureWidth));
		mLines = (mMeasures + mMeasuresPerLine - 1) / mMeasuresPerLine;
		mBufferDirty = true;
		// The sheet may now be shorter, so the scroll is pulled back within range.
		if (getScrollY() > 0) {
			scrollTo(0, clampScroll(getScrollY()));
		}
	}
}
