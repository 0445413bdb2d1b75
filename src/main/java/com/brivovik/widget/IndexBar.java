/*
 * Draws labels in equal-height rows. As a finger touches or slides, it highlights the row under
 * the finger and scrolls the attached ListView. setIndex supplies labels and targets as parallel
 * arrays, and setListView must be called before touches can move the list. A target is a list
 * position or, with useIndexer, a section number that the adapter turns into a position.
 */
package com.brivovik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * 목록 옆의 세로 색인. 라벨을 누르면 목록이 그 라벨의 대상 위치로 이동한다.
 */
public class IndexBar extends View {

	private String[] mLabels = null;
	private String[] mTargets = null;
	private int mRows = 0;
	private boolean mUseIndexer = false;

	private ListView mListView = null;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Highlighted row; -1 while no finger is down.
	 */
	private int mSelected = -1;

	public IndexBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
	}

	/**
	 * @param labels 표시할 라벨
	 * @param targets 라벨별 대상 (null 이면 이동하지 않는다)
	 * @param rows 목록의 전체 줄 수
	 * @param useIndexer true 이면 대상은 adapter(SectionIndexer)의 section 번호, false 이면 목록 위치
	 */
	public void setIndex(String[] labels, String[] targets, int rows, boolean useIndexer) {
		mLabels = labels;
		mTargets = targets;
		mRows = rows;
		mUseIndexer = useIndexer;
		mSelected = -1;
		invalidate();
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mLabels == null || mLabels.length == 0) {
			return;
		}
		float itemHeight = (float) getHeight() / mLabels.length;
		float x = getWidth() / 2f;
		for (int i = 0; i < mLabels.length; i++) {
			if (mLabels[i] == null) {
				continue;
			}
			mPaint.setColor(i == mSelected ? Color.RED : Color.DKGRAY);
			// ascent is negative, so this baseline centres the glyphs in the row: 10 px rows with
			// ascent -9 and descent 2 put the baseline 8.5 px into the row.
			float y = itemHeight * i + (itemHeight - mPaint.ascent() - mPaint.descent()) / 2f;
			canvas.drawText(mLabels[i], x, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mLabels == null || mLabels.length == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Row under the finger: y 125 in a 260 px bar with 26 labels gives 12. Touches past
			// either end are clamped to the first or last row.
			int index = (int) (event.getY() * mLabels.length / getHeight());
			index = Math.max(0, Math.min(mLabels.length - 1, index));
			// The list moves only when the row changes, so sliding within one row does not scroll
			// it again.
			if (index != mSelected) {
				mSelected = index;
				moveTo(index);
				invalidate();
			}
			// Returning true keeps the following MOVE and UP events coming to this view.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mSelected = -1;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void moveTo(int index) {
		if (mListView == null || mTargets == null || index >= mTargets.length || mTargets[index] == null) {
			return;
		}
		int position;
		try {
			// Targets are text; spaces around the number are allowed, and anything non-numeric
			// leaves the list where it is.
			position = Integer.parseInt(mTargets[index].trim());
		} catch (NumberFormatException e) {
			return;
		}

		ListAdapter adapter = mListView.getAdapter();
		if (mUseIndexer) {
			if ((adapter instanceof SectionIndexer) == false) {
				return;
			}
			position = ((SectionIndexer) adapter).getPositionForSection(position);
		}
		// The bound is the row count passed to setIndex, not the adapter's count.
		if (position < 0 || position >= mRows) {
			return;
		}
		mListView.setSelection(position);
	}
}
