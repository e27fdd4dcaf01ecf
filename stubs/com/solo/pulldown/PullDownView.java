// Stand-in for the third-party pull-down list widget, written here from its callers: a ListView
// with a pull-to-refresh header row and a "more" footer row.
package com.solo.pulldown;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PullDownView extends LinearLayout {

	public interface OnPullDownListener {
		void onRefresh();

		void onMore();
	}

	private ListView mListView;
	private TextView mHeader, mFooter;
	private OnPullDownListener mListener;
	private String mLastUpdate = "";
	private boolean mShowHeader = false, mRefreshing = false, mAutoFetchMore = false;
	private int mAutoFetchIndex;
	private float mDownY = -1;

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		final int pad = (int) (8 * getResources().getDisplayMetrics().density);
		final int threshold = pad * 8;

		// The header text sits in a wrapper row, so hiding the text leaves a zero-height row.
		LinearLayout headerRow = new LinearLayout(context);
		mHeader = new TextView(context);
		mHeader.setPadding(pad, pad, pad, pad);
		headerRow.addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mFooter = new TextView(context);
		mFooter.setPadding(pad, pad, pad, pad);
		mFooter.setText("More");
		mFooter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mListener != null)
					mListener.onMore();
			}
		});

		mListView = new ListView(context);
		mListView.addHeaderView(headerRow, null, false);
		mListView.addFooterView(mFooter, null, false);
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		UpdateHeader(null);

		mListView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mDownY = (!mRefreshing && !mListView.canScrollVertically(-1)) ? e.getY() : -1;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mDownY >= 0 && e.getY() - mDownY > pad)
						UpdateHeader(e.getY() - mDownY > threshold ? "Release to refresh" : "Pull down to refresh");
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					boolean pulled = mDownY >= 0 && e.getActionMasked() == MotionEvent.ACTION_UP && e.getY() - mDownY > threshold;
					if (mDownY >= 0)
						UpdateHeader(null);
					mDownY = -1;
					if (pulled && mListener != null)
						mListener.onRefresh();
					break;
				}
				return false;
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mAutoFetchMore && scrollState == SCROLL_STATE_IDLE && mListener != null
						&& view.getLastVisiblePosition() >= view.getCount() - mAutoFetchIndex)
					mListener.onMore();
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/** Shows status (null = none) above the last-update text; the row is hidden when idle unless setShowHeader. */
	private void UpdateHeader(String status) {
		mHeader.setText(status == null ? mLastUpdate : status + "\n" + mLastUpdate);
		mHeader.setVisibility((status != null || mShowHeader) ? View.VISIBLE : View.GONE);
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		mListener = listener;
	}

	public ListView getListView() {
		return mListView;
	}

	public void setHideFooter() {
		mListView.removeFooterView(mFooter);
	}

	public void setShowHeader() {
		mShowHeader = true;
		UpdateHeader(mRefreshing ? "Refreshing..." : null);
	}

	/** When enabled, onMore is called once scrolling stops within index rows of the list's end. */
	public void enableAutoFetchMore(boolean enable, int index) {
		mAutoFetchMore = enable;
		mAutoFetchIndex = index;
	}

	public void SetString_LastUpdateTime(String str) {
		mLastUpdate = str;
		UpdateHeader(mRefreshing ? "Refreshing..." : null);
	}

	public void Show_Refreshing() {
		mRefreshing = true;
		UpdateHeader("Refreshing...");
	}

	/** May be called from a worker thread. */
	public void RefreshComplete(final String lastUpdate) {
		post(new Runnable() {
			public void run() {
				mRefreshing = false;
				SetString_LastUpdateTime(lastUpdate);
			}
		});
	}
}
