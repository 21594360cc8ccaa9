/*
 * Lets list rows slide left to show a strip of menu buttons. MenuAdapter wraps each row in a
 * MenuLayout whose strip lies past the row's right edge; scrolling the layout by an offset from 0
 * to the menu width reveals the strip. Both touch methods share the state touchDown records and
 * fix the gesture's direction once. On release they snap the row open or shut, and mOpenLayout
 * remembers the one open row.
 */
package com.dorvanor.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * ListView whose rows slide left to reveal the items a SwipeMenuCreator puts in their SwipeMenu.
 * Each adapter row is wrapped in a MenuLayout: the row, then the menu to its right; swiping scrolls
 * the MenuLayout horizontally. A swipe past half the menu width leaves the menu open.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	/**
	 * TOUCH_NONE until a move passes the slop, then TOUCH_X or TOUCH_Y until the next down or a
	 * horizontal release resets it.
	 */
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_X = 1;
	private static final int TOUCH_Y = 2;

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private int mTouchSlop;
	private int mTouchState = TOUCH_NONE;
	private float mDownX, mDownY;
	/**
	 * Offset of the touched row at the down event, so dragging an open row continues from its
	 * scroll instead of from 0.
	 */
	private int mDownOffset;
	private MenuLayout mTouchLayout;
	private MenuLayout mOpenLayout;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mOpenLayout = null;
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true once the gesture is horizontal takes it from the row's children and
			// sends the rest to onTouchEvent.
			if (mTouchState == TOUCH_NONE) {
				decideDirection(ev);
			}
			if (mTouchState == TOUCH_X) {
				return true;
			}
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// Moves reach here without the intercept when no child took the down, so the direction is
		// decided here too, and a horizontal choice ends the list's own handling.
		if (action == MotionEvent.ACTION_MOVE && mTouchState == TOUCH_NONE) {
			decideDirection(ev);
			if (mTouchState == TOUCH_X) {
				cancelListTouch(ev);
			}
		}
		if (mTouchState != TOUCH_X) {
			return super.onTouchEvent(ev);
		}
		// The offset grows as the finger moves left: a closed row dragged 120 px left gets 0 + 120
		// = 120, which setOffset clamps to 0..menu width.
		mTouchLayout.setOffset(mDownOffset + (int) (mDownX - ev.getX()));
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Integer half-way rule: with a 200 px menu, 120 passes 100 and opens fully, while 100
			// or less closes the row.
			if (mTouchLayout.getOffset() > mTouchLayout.getMenuWidth() / 2) {
				mTouchLayout.setOffset(mTouchLayout.getMenuWidth());
				mOpenLayout = mTouchLayout;
			} else {
				mTouchLayout.setOffset(0);
				if (mOpenLayout == mTouchLayout) {
					mOpenLayout = null;
				}
			}
			// ListView never receives this up, so the cancel is what ends its tracking before the
			// state clears for the next gesture.
			cancelListTouch(ev);
			mTouchState = TOUCH_NONE;
		}
		return true;
	}

	private void touchDown(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mTouchState = TOUCH_NONE;
		int position = pointToPosition((int) mDownX, (int) mDownY);
		// getChildAt takes a child index, so the first visible position is subtracted: position 12
		// with 10 first visible is child 2.
		View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
		mTouchLayout = row instanceof MenuLayout ? (MenuLayout) row : null;
		// A down anywhere except the open row, empty space included, closes that row.
		if (mOpenLayout != null && mOpenLayout != mTouchLayout) {
			mOpenLayout.setOffset(0);
			mOpenLayout = null;
		}
		mDownOffset = mTouchLayout == null ? 0 : mTouchLayout.getOffset();
	}

	private void decideDirection(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		// Vertical wins once it passes the slop and outweighs dx; horizontal also needs a touched
		// row with a non-empty menu, otherwise the state stays TOUCH_NONE and the next move
		// retries.
		if (dy > mTouchSlop && dy > dx) {
			mTouchState = TOUCH_Y;
		} else if (dx > mTouchSlop && mTouchLayout != null && mTouchLayout.getMenuWidth() > 0) {
			mTouchState = TOUCH_X;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	/** Ends the list's own press/click handling of the current gesture. */
	private void cancelListTouch(MotionEvent ev) {
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	/**
	 * Row view: child 0 is the adapter's content and the next child is the menu strip, which the
	 * constructor builds once from the menu's items.
	 */
	private class MenuLayout extends ViewGroup {
		private View mContent;
		private LinearLayout mMenuView;
		private SwipeMenu mMenu;
		private int mPosition;

		MenuLayout(View content, SwipeMenu menu) {
			super(SwipeMenuListView.this.getContext());
			mMenu = menu;
			mMenuView = new LinearLayout(getContext());
			mMenuView.setOrientation(LinearLayout.HORIZONTAL);
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				mMenuView.addView(createItemView(items.get(i), i),
						new LinearLayout.LayoutParams(items.get(i).getWidth(), LayoutParams.MATCH_PARENT));
			}
			setContent(content);
			addView(mMenuView);
		}

		private View createItemView(SwipeMenuItem item, final int index) {
			LinearLayout view = new LinearLayout(getContext());
			view.setOrientation(LinearLayout.VERTICAL);
			view.setGravity(Gravity.CENTER);
			view.setBackground(item.getBackground());
			if (item.getIcon() != 0) {
				ImageView icon = new ImageView(getContext());
				icon.setImageResource(item.getIcon());
				view.addView(icon);
			}
			if (item.getTitle() != null) {
				TextView title = new TextView(getContext());
				title.setText(item.getTitle());
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				title.setTextColor(item.getTitleColor());
				title.setGravity(Gravity.CENTER);
				view.addView(title);
			}
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// mPosition is refreshed on each bind, so a recycled row reports the position
					// it shows now.
					setOffset(0);
					if (mOpenLayout == MenuLayout.this) {
						mOpenLayout = null;
					}
					if (mOnMenuItemClickListener != null) {
						mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index);
					}
				}
			});
			return view;
		}

		void setContent(View content) {
			if (mContent != null) {
				removeView(mContent);
			}
			mContent = content;
			// onMeasure reads the content's LayoutParams, so they are filled in when missing;
			// index 0 keeps the content ahead of the strip.
			ViewGroup.LayoutParams lp = content.getLayoutParams();
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			addView(content, 0, lp);
		}

		int getMenuWidth() {
			int width = 0;
			for (SwipeMenuItem item : mMenu.getMenuItems()) {
				width += item.getWidth();
			}
			return width;
		}

		int getOffset() {
			return getScrollX();
		}

		void setOffset(int offset) {
			scrollTo(Math.max(0, Math.min(offset, getMenuWidth())), 0);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			ViewGroup.LayoutParams lp = mContent.getLayoutParams();
			mContent.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
					getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
			// The row takes the content's height, and the strip is measured at exactly the summed
			// item widths and that height, so its entries fill the row.
			int width = resolveSize(mContent.getMeasuredWidth(), widthMeasureSpec);
			int height = mContent.getMeasuredHeight();
			mMenuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			mContent.layout(0, 0, width, height);
			mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), height);
		}
	}

	/**
	 * Forwards every call but getView; forwarding the view types keeps a recycled MenuLayout's
	 * content of the same type as the row being bound.
	 */
	private class MenuAdapter implements WrapperListAdapter {
		private ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuLayout layout;
			if (convertView == null) {
				// A new row gets a menu filled once by the creator; with no creator the menu is
				// empty, its width is 0 and the row never swipes.
				SwipeMenu menu = new SwipeMenu(getContext());
				if (mMenuCreator != null) {
					mMenuCreator.create(menu);
				}
				layout = new MenuLayout(mAdapter.getView(position, null, parent), menu);
			} else {
				layout = (MenuLayout) convertView;
				// A recycled row now shows another position, so it is shut and dropped as the open
				// row before its old content is offered back for reuse.
				if (mOpenLayout == layout) {
					mOpenLayout = null;
				}
				layout.setOffset(0);
				View content = mAdapter.getView(position, layout.mContent, parent);
				if (content != layout.mContent) {
					layout.setContent(content);
				}
			}
			layout.mPosition = position;
			return layout;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}
	}
}
