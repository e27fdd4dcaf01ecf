package com.velterix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import net.velterix.newsgroup.R;

/**
 * A ListView whose rows are dragged by their IV_Drop handle, only while it is VISIBLE. Releasing
 * reports drop(from, to), "to" being the row under the finger; releasing more than half the
 * list's width sideways reports remove(from) instead. Other touches go to the ListView.
 */
public class DraggableListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;

	// Image of the dragged row, null when no drag is running
	private Bitmap mDragBitmap;
	private int mDragPos;
	private int mRowTop;
	private int mDownX, mDownY, mDragX, mDragY;
	private final Paint mPaint = new Paint();

	public DraggableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAlpha(160);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				&& startDrag((int) ev.getX(), (int) ev.getY()))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	private boolean startDrag(int x, int y) {
		int pos = pointToPosition(x, y);
		if (pos == INVALID_POSITION)
			return false;
		View row = getChildAt(pos - getFirstVisiblePosition());
		View handle = row.findViewById(R.id.IV_Drop);
		if (handle == null || handle.getVisibility() != View.VISIBLE)
			return false;
		Rect r = new Rect();
		handle.getDrawingRect(r);
		offsetDescendantRectToMyCoords(handle, r);
		if (!r.contains(x, y))
			return false;

		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(),
				Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		mDragPos = pos;
		mRowTop = row.getTop();
		mDownX = mDragX = x;
		mDownY = mDragY = y;
		getParent().requestDisallowInterceptTouchEvent(true);
		invalidate();
		return true;
	}

	private void stopDrag() {
		mDragBitmap.recycle();
		mDragBitmap = null;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragBitmap == null)
			return super.onTouchEvent(ev);
		mDragX = (int) ev.getX();
		mDragY = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Held near the top or bottom edge, the list scrolls on
			int edge = getHeight() / 8;
			if (mDragY < edge)
				scrollListBy(-edge / 4);
			else if (mDragY > getHeight() - edge)
				scrollListBy(edge / 4);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int from = mDragPos;
			stopDrag();
			if (Math.abs(mDragX - mDownX) > getWidth() / 2) {
				if (mRemoveListener != null)
					mRemoveListener.remove(from);
				break;
			}
			// The row under the finger; above the first row gives the first, below the last the last.
			int to = getLastVisiblePosition();
			for (int i = 0; i < getChildCount(); i++) {
				if (mDragY < getChildAt(i).getBottom()) {
					to = getFirstVisiblePosition() + i;
					break;
				}
			}
			if (to != from && mDropListener != null)
				mDropListener.drop(from, to);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null)
			canvas.drawBitmap(mDragBitmap, mDragX - mDownX, mRowTop + mDragY
					- mDownY, mPaint);
	}
}
