/*
 * Lets a user reorder ListView rows by dragging. A touch-down to the right of a row's icon
 * snapshots the row into a bitmap shown in a separate floating window. Move events then track that
 * window, compute the insert position, resize rows to show a gap and auto-scroll near the top and
 * bottom. On up or cancel, the floating window is removed and either the move is cancelled or a
 * DropTask reports the origin and target to the DropListener off the UI thread, then restores the
 * rows on the UI thread. Dragging is active only while a DropListener is set and no DropTask is
 * running.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvanex.forecaweather.R;

/**
 * TouchInterceptor is a ListView that lets you drag and drop items in the list
 */
public class TouchInterceptor extends ListView {
	public interface DragListener {}

	/**
	 * Interface notified when a dragged item is dropped.
	 */
	public interface DropListener {
		/**
		 * Called on a background thread when an element has been dropped.
		 *
		 * @param from The position where the element being dragged originated
		 * @param to The position where the element was dropped
		 */
		void onDrop(int from, int to);

		/**
		 * Called on the UI thread once the drop has been handled.
		 */
		void onDropFinished();
	}

	public interface RemoveListener {}

	/**
	 * Dragged item is translucent
	 */
	private static final int TRANSLUCENT = 1;

	/**
	 * Drag and drop asynchronous task
	 */
	public class DropTask extends AsyncTask<Integer, Void, Void> {
		@Override
		public Void doInBackground(Integer... params) {
			final int count = params[0];
			// params[0] is the item count passed by stopDrag; the drop is reported only while
			// srcPosition, the last computed insert position, lies within it. dropPosition still
			// holds the row where the drag began.
			if (dropListener != null
					&& srcPosition >= 0 && srcPosition < count) {
				dropListener.onDrop(dropPosition, srcPosition);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground, so the rows are reset only after the
			// listener has handled the drop.
			if (dropListener != null) {
				dropListener.onDropFinished();
			}
			restoreItemViews(false);
		}
	}

	public DropListener dropListener;

	public ImageView dragView;

	public WindowManager windowManager;

	public WindowManager.LayoutParams dragLayoutParams;

	public Bitmap dragBitmap;

	/**
	 * Current insert position while dragging; it starts at the touched row and is replaced as the
	 * finger moves.
	 */
	public int srcPosition;

	/**
	 * Compared with TRANSLUCENT; any other value turns off the fade and the release-to-cancel
	 * behaviour.
	 */
	public int dragMode = -1;

	/**
	 * Distance from the touch point to the top of the touched row, which keeps the floating image
	 * at the same offset under the finger.
	 */
	public int touchOffset;

	/**
	 * Difference between raw screen y and list y at touch-down, used to turn list coordinates into
	 * the floating window's position.
	 */
	public int windowOffset;

	public int normalHeight;

	public int expandedHeight;

	public GestureDetector gestureDetector;

	/**
	 * Adapter position of the row where the drag started; it is set at touch-down and stays
	 * unchanged while moving.
	 */
	public int dropPosition;

	public int listHeight;

	public final int touchSlop;

	public Rect hitRect = new Rect(); // for checking if item is hit

	/**
	 * Auto-scroll starts when the finger goes above upperScrollBound or below lowerScrollBound.
	 */
	public int upperScrollBound;

	public int lowerScrollBound;

	public DropTask dropTask;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		Resources r = getResources();
		normalHeight = r.getDimensionPixelSize(R.dimen.normal_height);
		expandedHeight = r.getDimensionPixelSize(R.dimen.expanded_height);
	}

	/**
	 * A drag that begins inside a scroll zone gets a bound just past the finger; once the finger
	 * crosses the usual third line, the bound snaps to it. With listHeight 900, those lines are
	 * 300 and 600.
	 */
	public final void updateScrollBounds(int y) {
		if (y >= listHeight / 3) {
			upperScrollBound = listHeight / 3;
		}
		if (y <= listHeight * 2 / 3) {
			lowerScrollBound = listHeight * 2 / 3;
		}
	}

	public final void updateItemLayout() {
		int count = 0;

		// The collapsed origin row still takes a child slot, so when the target is below it the
		// gap opens one child further down. Example: first visible 0, origin 2 and target 5 give
		// child 2 height 1 and child 6 expandedHeight.
		int expanded = this.srcPosition - getFirstVisiblePosition();
		if (this.srcPosition > this.dropPosition)
			expanded++;

		View first = getChildAt(this.dropPosition - getFirstVisiblePosition());

		while (true) {
			View c = getChildAt(count);
			if (c == null)
				break;
			int height = this.normalHeight;
			int visibility = View.VISIBLE;
			// When the target equals the origin, the origin row keeps its height but is hidden, so
			// its own space serves as the gap.
			if (c.equals(first)) {
				if (this.srcPosition == this.dropPosition) {
					visibility = View.INVISIBLE;
				} else {
					height = 1;
					visibility = View.VISIBLE;
				}
			} else if (count == expanded
					&& this.srcPosition < getCount() - 1) {
				height = this.expandedHeight;
			}
			ViewGroup.LayoutParams params = c.getLayoutParams();
			params.height = height;
			c.setLayoutParams(params);
			c.setVisibility(visibility);

			count++;
		}
	}

	public final void updateDragView(int x, int y) {
		if (this.dragMode == TRANSLUCENT) {
			// Alpha falls linearly once x passes half the drag view's width: a width of 400 and x
			// of 300 give (400 - 300) / 200 = 0.5.
			final int width = this.dragView.getWidth() / 2;
			final float alpha = x > width ? (float) (this.dragView.getWidth() - x) / width : 1f;
			this.dragLayoutParams.alpha = alpha;
		}
		// Uses the same formula as startDrag, so the image stays at the grab offset from the
		// finger.
		this.dragLayoutParams.y = y - this.touchOffset + this.windowOffset;
		this.windowManager.updateViewLayout(this.dragView, this.dragLayoutParams);
	}

	public final int getInsertPosition(int y) {
		// Probes half a row above the top of the floating image. Hits at or above the origin row
		// shift one down, so with origin 4 a hit on row 2 returns 3.
		int pos = findChildPosition(0, y - this.touchOffset - this.normalHeight / 2);
		if (pos < 0) {
			// A miss above the list means insert at the first visible row. Any other miss stays
			// -1, and callers ignore it.
			if (y - this.touchOffset - this.normalHeight / 2 < 0) {
				pos = getFirstVisiblePosition();
			}
		} else if (pos <= this.dropPosition) {
			pos++;
		}
		return pos;
	}

	public final boolean isDropTaskFinished() {
		return dropTask == null
				|| dropTask.getStatus() == AsyncTask.Status.FINISHED;
	}

	/**
	 * pos is an adapter index. Find the list child (a row in the ListView)
	 * that's under point x, y (in local coordinate) or -1 if there is none
	 */
	public final int findChildPosition(int x, int y) {
		final Rect frame = this.hitRect;
		// Searches from the last child down, so where hit rects overlap the later row wins.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View c = getChildAt(i);
			c.getHitRect(frame);
			if (frame.contains(x, y)) {
				return getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}

	public final void stopDrag(int x) {
		final Rect rect = hitRect;
		// The drag view's bounds must be read before removeDragView clears the field.
		this.dragView.getDrawingRect(rect);
		removeDragView();
		// In translucent mode, releasing beyond three quarters of the view width cancels the move;
		// with a width of 400, that means x past 300.
		final boolean canceled = this.dragMode == TRANSLUCENT && x > rect.right * 3 / 4;
		if (canceled) {
			restoreItemViews(true);
		} else if (isDropTaskFinished()) {
			// A new task starts only if none is running; otherwise the rows are just reset.
			dropTask = (DropTask) new DropTask().execute(getCount());
		} else {
			restoreItemViews(false);
		}
	}

	public final void startDrag(Bitmap bm, int y) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = Gravity.TOP;
		params.x = 0;
		params.y = y - touchOffset + windowOffset;

		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// The floating window neither takes focus nor receives touches, so events keep reaching
		// the list.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		params.format = PixelFormat.TRANSLUCENT;
		params.windowAnimations = 0;

		Context context = getContext();
		ImageView v = new ImageView(context);
		int backGroundColor = context.getResources().getColor(R.color.dragndrop_background);
		v.setBackgroundColor(backGroundColor);
		v.setImageBitmap(bm);
		this.dragBitmap = bm;

		this.windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		this.windowManager.addView(v, params);
		this.dragView = v;
		this.dragLayoutParams = params;
	}

	/**
	 * Each field is nulled after cleanup, so repeated calls do nothing further.
	 */
	public final void removeDragView() {
		if (this.dragView != null) {
			WindowManager wm = (WindowManager) getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(this.dragView);
			this.dragView.setImageDrawable(null);
			this.dragView = null;
		}
		if (this.dragBitmap != null) {
			this.dragBitmap.recycle();
			this.dragBitmap = null;
		}
	}

	public final void restoreItemViews(boolean expandHeights) {
		int count = 0;
		while (true) {
			View c = getChildAt(count);
			if (c == null) {
				// Shrunk rows can expose new rows, so when the children run out the list lays out
				// again and continues. With expandHeights, the adapter is reset first and the
				// scroll position is restored from the first visible row's top.
				if (expandHeights) {
					final int first = getFirstVisiblePosition();
					final View firstChild = getChildAt(0);

					setAdapter(getAdapter());
					setSelectionFromTop(first, firstChild.getTop());
				}
				layoutChildren(); // force children to be recreated where needed
				c = getChildAt(count);
				if (c == null)
					break;
			}
			ViewGroup.LayoutParams params = c.getLayoutParams();
			params.height = this.normalHeight;
			c.setLayoutParams(params);
			c.setVisibility(View.VISIBLE);
			count++;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A drag can start only on a touch-down, with a drop listener set and no drop task in
		// progress.
		if (dropListener != null && isDropTaskFinished() && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != AdapterView.INVALID_POSITION) {
				ViewGroup item = (ViewGroup) getChildAt(position - getFirstVisiblePosition());
				this.touchOffset = y - item.getTop();
				this.windowOffset = (int) ev.getRawY() - y;
				View iconView = item.findViewById(R.id.icon);
				Rect hitRect = this.hitRect;
				iconView.getHitRect(hitRect);

				// Touches right of the icon's left edge start a drag, so each row layout must
				// contain an R.id.icon child. The drawing cache is rebuilt first so the snapshot
				// shows the current row.
				if (x > hitRect.left) {
					item.destroyDrawingCache();
					item.setDrawingCacheEnabled(true);
					Bitmap b = Bitmap.createBitmap(item.getDrawingCache());
					startDrag(b, y);
					this.srcPosition = this.dropPosition = position;
					int height = this.listHeight = getHeight();
					// Each initial bound takes whichever lies further from the touch, the touch
					// slop or the third line: height 900, y 200 and slop 16 give upper 184 and
					// lower 600.
					this.upperScrollBound = Math.min(y - touchSlop, height / 3);
					this.lowerScrollBound = Math.max(y + touchSlop, 2 * height / 3);
					// Returns false without passing the down event to ListView's own interception.
					return false;
				}
				// Touches left of the icon clear any floating view left over.
				removeDragView();
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		GestureDetector gd = this.gestureDetector;
		if (gd != null) {
			gd.onTouchEvent(ev);
		}
		if (dropListener != null) {
			// While a drag is active, every event is consumed here and the list's own touch
			// handling is bypassed.
			if (dragView != null && isDropTaskFinished()) {
				int action = ev.getAction();
				switch (action) {
				case MotionEvent.ACTION_UP:
					stopDrag((int) ev.getX());
					break;

				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					int x = (int) ev.getX();
					int y = (int) ev.getY();
					updateDragView(x, y);
					int position = getInsertPosition(y);
					if (position >= 0) {
						// A down event forces a relayout even when the insert position is
						// unchanged.
						if (action == MotionEvent.ACTION_DOWN ||
								position != this.srcPosition) {
							this.srcPosition = position;
							updateItemLayout();
						}
						updateScrollBounds(y);
						int adjust = 0;
						// Past the lower bound, the list scrolls a quarter row per event in the
						// far half of the zone and a sixteenth otherwise: with listHeight 900,
						// bound 600 and y 800, y exceeds 750, so adjust is normalHeight / 4.
						if (y > this.lowerScrollBound) {
							if (y > (this.listHeight + this.lowerScrollBound) / 2) {
								adjust = this.normalHeight / 4;
							} else {
								adjust = this.normalHeight / 16;
							}
						} else if (y < this.upperScrollBound) {
							// Scroll up
							if (y < this.upperScrollBound / 2) {
								adjust = -this.normalHeight / 4;
							} else {
								adjust = -this.normalHeight / 16;
							}
						}
						if (adjust != 0) {
							// Scrolling anchors on the row at the middle of the list and shifts
							// its top by adjust; if the middle point lands on a divider, a point
							// one row further down is probed.
							int pos = pointToPosition(0, this.listHeight / 2);
							if (pos == AdapterView.INVALID_POSITION) {
								pos = pointToPosition(0, this.listHeight / 2 + getDividerHeight() + normalHeight);
							}
							View v = getChildAt(pos - getFirstVisiblePosition());
							if (v != null) {
								int top = v.getTop() - adjust;
								setSelectionFromTop(pos, top);
							}
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					stopDrag((int) ev.getX());
					break;
				default:
					break;
				}
				return true;
			}
		}
		return super.onTouchEvent(ev);
	}

	public void setDragListener(DragListener l) {}

	public void setDropListener(DropListener l) {
		this.dropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {}
}
