/*
 * Shows weather forecasts for one record at a time in a ViewSwitcher, lets the user fling between
 * records, and applies results that a ForecastLoader delivers asynchronously. Requests go out
 * through requestForecast and requestRefresh under request codes. onForecastLoaded and
 * onForecastUpdated receive the results: they keep the forecast and location cursors, reload one
 * PageLoader per page type, and bind page data into the current or next switcher view. Whenever
 * the selection moves, a ContentObserver is re-registered on the selected record's URI. It is
 * unregistered in onPause, together with the broadcast receivers that onResume registers.
 * Subclasses supply the switcher, the current page, the page items and the binding of cursors to
 * views.
 */
package com.syvanex.forecaweather.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.autoupdate.AutoUpdateSettings;
import com.syvanex.forecaweather.provider.ForecastBundle;
import com.syvanex.forecaweather.provider.ForecastContract;
import com.syvanex.forecaweather.provider.ForecastEntry;
import com.syvanex.forecaweather.provider.ForecastEvent;
import com.syvanex.forecaweather.provider.ForecastListener;
import com.syvanex.forecaweather.provider.ForecastLoader;
import com.syvanex.forecaweather.provider.ForecastPageData;
import com.syvanex.forecaweather.provider.ForecastPageRequest;
import com.syvanex.forecaweather.provider.ForecastQuery;
import com.syvanex.forecaweather.provider.ForecastResult;
import com.syvanex.forecaweather.provider.ForecastSelectionListener;
import com.syvanex.forecaweather.provider.PageLoader;
import com.syvanex.forecaweather.provider.WeatherDialogFactory;
import com.syvanex.forecaweather.provider.WeatherIcon;
import com.syvanex.forecaweather.provider.WeatherNotifier;
import com.syvanex.forecaweather.provider.WeatherSettings;
import com.syvanex.forecaweather.provider.WeatherUpdater;
import com.syvanex.forecaweather.util.AppUtils;
import com.syvanex.forecaweather.util.ForecastState;
import com.syvanex.forecaweather.util.ResourceUtils;
import com.syvanex.forecaweather.util.ServiceBinding;
import com.syvanex.forecaweather.widget.ForecastHeader;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseViewForecastActivity extends AppCompatActivity implements GestureDetector.OnGestureListener,
		View.OnClickListener, ForecastSelectionListener, ForecastListener {

	protected ContentResolver contentResolver;
	protected GestureDetector gestureDetector;
	protected WeatherDialogFactory dialogFactory;
	/**
	 * Created with the no-argument constructor while the activity is being constructed, so it
	 * posts to that thread's looper. PageLoaders and the ForecastObserver are handed this handler.
	 */
	protected final Handler handler = new Handler();

	private Animation scaleInAnimation;
	private Animation scaleOutAnimation;
	/**
	 * Slide transitions for pages that contain an icon switcher. They are built once in onCreate
	 * and reset before each use in onForecastUpdated.
	 */
	private SlideAnimation forwardInAnimation, forwardOutAnimation;
	private SlideAnimation backwardInAnimation, backwardOutAnimation;
	/**
	 * XML slide transitions for pages without an icon switcher. Each is loaded lazily the first
	 * time that direction is used.
	 */
	private Animation slideLeftInAnimation, slideLeftOutAnimation;
	private Animation slideRightInAnimation, slideRightOutAnimation;
	
	private ServiceConnection serviceConnection;
	private ServiceBinding serviceBinding;
	
	/**
	 * One loader per page type, keyed by the type read from column 3 of the page cursor. Loaders
	 * are reused across loads and only dropped in reset.
	 */
	private final HashMap<Integer, PageLoader> itemLoaders = new HashMap<Integer, PageLoader>();
	
	private ForecastObserver observer;
	
	protected ForecastState forecastState;
	private ForecastLoader forecastLoader;
	
	/**
	 * Owned by this activity: setForecastCursor closes the previous cursor. Its current row is the
	 * selected record, and switchPage moves through its rows.
	 */
	private Cursor forecastCursor;
	/**
	 * Row data read here: column 1 is the location label and column 2 holds flag bits.
	 * setLocationCursor closes the previous cursor before replacing it.
	 */
	Cursor locationCursor;
	private IntentFilter connectivityFilter;
	private IntentFilter updateFilter;
	private BroadcastReceiver connectivityReceiver;
	private BroadcastReceiver updateReceiver;
	/**
	 * Content URI of the selected record. getSelectedId parses the id from it and the
	 * ContentObserver watches it.
	 */
	private Uri selectedUri;
	private int selectedItem;
	
	/**
	 * Restored only from saved state. While it is non-zero, onResume skips
	 * WeatherNotifier.setNotifyState.
	 */
	int errorCode;
	
	/**
	 * Minimum horizontal fling in pixels, scaled once by display density in onCreate. For example,
	 * density 2.0 turns 50 into 100.
	 */
	private static int minFlingDistance = 50;
	/**
	 * Zero means the density has not been read yet. Because the field is static, the fling
	 * distance is scaled only once per process.
	 */
	private static float displayDensity = 0;

	/**
	 * Creates the connection and receiver objects up front so that onCreate and onResume can bind
	 * and register them. The receivers are not registered until onResume.
	 */
	protected BaseViewForecastActivity() {
		forecastState = new ForecastState();
		serviceConnection = new ForecastServiceConnection(this);
		connectivityReceiver = new ConnectivityReceiver(this);
		updateReceiver = new WeatherUpdateReceiver(this);
	}

	/**
	 * Returns the distance of a slide, using the right edge of the icon
	 * switcher if it reaches beyond the given width
	 */
	static float getSlideDistance(BaseViewForecastActivity activity, boolean current,
			float fraction, int width) {
		// Uses the page view's tag to reach the icon switcher of the current or the incoming page.
		// Example: width 480 and an icon switcher whose visible rect starts at 300 with width 240
		// give right 540, which exceeds 480, so fraction 0.5 returns 270. Otherwise 0.5 returns
		// 240.
		final PageViewHolder viewHolder = (PageViewHolder) ( current ? activity.getSwitcher().getCurrentView()
				: activity.getSwitcher().getNextView() ).getTag();
		if (viewHolder != null && viewHolder.iconSwitcher != null) {
			final Rect rect = new Rect();
			if (viewHolder.iconSwitcher.getGlobalVisibleRect(rect)) {
				final int left = rect.left;
				final int right = viewHolder.iconSwitcher.getWidth() + left;
				if (right > width) {
					return right * fraction;
				}
			}
		}
		return width * fraction;
	}

	/**
	 * Cursor items carry the record id in column 4. Null or any other type yields 0, because
	 * instanceof is false for null.
	 */
	private static int getRecordId(Object item) {
		if (item instanceof Cursor) {
			return ( (Cursor) item ).getInt(4);
		} else if (item instanceof ForecastEntry) {
			return ( (ForecastEntry) item ).recordId;
		}
		return 0;
	}
	
	/**
	 * First gives every existing loader a null cursor, then loads from the new cursor. Loaders
	 * whose type is absent from the new cursor are left holding null.
	 */
	private void refreshPages(ContentResolver contentResolver, Cursor pageCursor) {
		for (PageLoader loader : itemLoaders.values()) {
			loader.load(contentResolver, null);
		}
		loadPages(contentResolver, pageCursor);
	}
	
	/**
	 * Always clears pending state and refreshes the notification. Only when enabling does it also
	 * set the record's status and notify state, so disabling amounts to clearing and refreshing.
	 */
	private static void toggleNotification(Context context,
			ContentResolver contentResolver, long id, boolean enabled) {
		ForecastContract.clearPending(contentResolver);
		if (enabled) {
			ForecastContract.setStatus(contentResolver, id, 4);
			WeatherNotifier.setNotifyState(context, id, 1);
		}
		WeatherUpdater.updateNotification(context, true);
	}

	/**
	 * Apply forecast results to the given page view
	 */
	private void applyForecast(final View pageView, final ForecastResult result,
			final boolean animate) {
		// selectedItem follows the item id of the first page in the result. When the view has no
		// holder tag, the page data is released here, because nothing else will consume it.
		final ArrayList<ForecastPageData> pages = result.pages;
		final int pageCount = pages.size();
		if (pageCount > 0) {
			selectedItem = pages.get(0).itemId;
		}
		final PageViewHolder viewHolder = (PageViewHolder) pageView.getTag();
		if (viewHolder == null) {
			// The view has not been attached, release resources
			for (int i = 0; i < pageCount; i++) {
				pages.get(i).release();
			}
		} else {
			if (viewHolder.locationLabel != null) {
				// Update location label
				updateLocationLabel(viewHolder.locationLabel);
			}
			// Check if we are still in refreshing
			setLoading(viewHolder, AppUtils.isRefreshing());
			// Check if page cursor is in cache
			int loadingType = 0;
			final HashMap<Integer, PageLoader> itemLoaders = this.itemLoaders;
			for (PageLoader loader : itemLoaders.values()) {
				// Only a loader of type 1 is bound in this loop. When one is found, loadingType
				// becomes 1 and the current page's loader is not bound below.
				if (loader.type != 1) continue;
				if (viewHolder.pageState != null) {
					viewHolder.pageState.bind(loader);
				}
				loadingType = loader.type;
				break;
			}
			final int currentPage = getCurrentPage();
			PageLoader pageLoader = itemLoaders.get(currentPage);
			if (viewHolder.pageState != null
					&& loadingType == 0) {
				viewHolder.pageState.bind(pageLoader);
			}
			// The alert badge shows only when the result has alerts and the settings are enabled.
			// The scale-in restarts only if no animation is attached or the last one ended, so
			// repeated results do not interrupt a running animation.
			if (viewHolder.alertView != null) {
				if (result.alertCount > 0
						&& WeatherSettings.getInstance(this).enabled) {
					viewHolder.alertView.setVisibility(View.VISIBLE);
					final Animation animation = viewHolder.alertView.getAnimation();
					if (animation == null) {
						viewHolder.alertView.startAnimation(scaleInAnimation);
					} else if (animation.hasEnded()) {
						viewHolder.alertView.startAnimation(scaleInAnimation);
					}
				} else {
					viewHolder.alertView.setVisibility(View.GONE);
					viewHolder.alertView.clearAnimation();
				}
			}
			// Apply to view holders
			for (int i = 0; i < pageCount; i++) {
				ForecastPageData pageData = pages.get(i);
				final int page = pageData.position;
				final Cursor cursor = pageData.cursor;
				// Only the page matching the current page is bound. It animates only when the
				// caller asked for animation and the page loader is absent or of type 0, and the
				// footer shows only under the same type condition. Every other page's cursor is
				// handed to unbindPageCursor, which closes it by default.
				if (currentPage == page) {
					int type = 0;
					if (pageLoader != null) {
						type = pageLoader.type;
					}
					// Bind and update page
					bindPageCursor(viewHolder, cursor, page, animate
							&& type == 0);
					// Set page item and icon
					updatePage(viewHolder, page, pageData.icon, pageData.flags, animate
							&& type == 0);
					setPageVisibility(viewHolder, isPageReady(viewHolder)
							&& type == 0);
				} else {
					PageLoader loader = itemLoaders.get(page);
					// Unbind the cursor
					unbindPageCursor(viewHolder, cursor, page);
				}
			}
		}
	}

	protected static void setSwitcherDrawable(final ImageSwitcher iconSwitcher,
			final Drawable icon, final boolean animate) {
		// Animated changes put the drawable in the hidden view and flip to it. Otherwise the
		// visible image is replaced in place with no transition.
		if (animate) {
			final ImageView nextIcon = (ImageView) iconSwitcher.getNextView();
			nextIcon.setImageDrawable(icon);
			iconSwitcher.showNext();
		} else {
			final ImageView nextIcon = (ImageView) iconSwitcher.getCurrentView();
			nextIcon.setImageDrawable(icon);
		}
	}

	/**
	 * Falls back to an empty label when the location cursor is missing, closed, empty or not on a
	 * valid row. Flag bit 2 adds the location drawable only while location is enabled in the
	 * default preferences.
	 */
	private void updateLocationLabel(final TextView view) {
		String label = null;
		int flags = 0;
		Cursor locationCursor = this.locationCursor;
		if (locationCursor != null && !locationCursor.isClosed()) {
			int count = locationCursor.getCount();
			if (count > 0) {
				int position = locationCursor.getPosition();
				if (position >= 0 && position < count) {
					label = locationCursor.getString(1);
					flags = locationCursor.getInt(2);
				}
			}
		}
		if (label == null) {
			label = "";
		}
		view.setText(label);

		if ((flags & 2) != 0
				&& AppUtils.isLocationEnabled(PreferenceManager.getDefaultSharedPreferences(this))) {
			view.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
					.getDrawable(R.drawable.blue_location), null);
		} else {
			view.setCompoundDrawables(null, null, null, null);
		}
	}

	static void refreshLocationLabel(BaseViewForecastActivity activity, TextView view) {
		activity.updateLocationLabel(view);
	}

	/**
	 * Shows or hides the loading indicators of the current page
	 */
	static void updateLoadingState(BaseViewForecastActivity activity, boolean loading) {
		// Static entry point that lets helper classes such as receivers toggle both the window
		// progress indicator and the current page's progress bar.
		activity.setProgressBarIndeterminateVisibility(loading);
		final ViewSwitcher pageSwitcher = activity.getSwitcher();
		if (pageSwitcher != null) {
			final View currentView = pageSwitcher.getCurrentView();
			if (currentView != null) {
				final PageViewHolder viewHolder = (PageViewHolder) currentView.getTag();
				if (viewHolder != null && viewHolder.progressBar != null) {
					viewHolder.progressBar.setVisibility(loading ? View.VISIBLE
							: View.GONE);
				}
			}
		}
	}
	
	/**
	 * With animation, the item is bound into the hidden page view and the switcher flips to it.
	 * Without animation, the visible view is rebound and forced visible. The icon changes only
	 * when flag bit 1 is set, which onIconLoaded and requestCurrentPage always pass.
	 */
	private void updatePage(PageViewHolder viewHolder, int page, 
			Drawable icon, int flags, boolean animate) {
		final ViewSwitcher pageSwitcher = viewHolder.pageSwitcher;
		if (pageSwitcher != null) {
			Object item = getPageItem(viewHolder, page);
			if (animate) {
				View nextView = pageSwitcher.getNextView();
				bindPage(nextView, item, page);
				pageSwitcher.showNext();
			} else {
				View currentView = pageSwitcher.getCurrentView();
				bindPage(currentView, item, page);
				currentView.setVisibility(View.VISIBLE);
			}
		}
		final ImageSwitcher iconSwitcher = viewHolder.iconSwitcher;
		if (iconSwitcher != null && (flags & 1) != 0) {
			setSwitcherDrawable(iconSwitcher, icon, animate);
		}
	}

	/**
	 * Clamps the position into the cursor's range before moving. With count 3, position 5 becomes
	 * 2 and position -2 becomes 0. With count 0, the position becomes -1 and then 0, and
	 * moveToPosition fails, so false is returned.
	 */
	protected static boolean moveToSafePosition(Cursor alertCursor, int position) {
		boolean moved = false;
		if (alertCursor != null && !alertCursor.isClosed()) {
			final int count = alertCursor.getCount();
			if (position >= count) {
				position = count - 1;
			}
			if (position < 0) {
				position = 0;
			}
			moved = alertCursor.moveToPosition(position);
		}
		return moved;
	}

	/**
	 * Rewinds to -1 so every row is visited whatever the cursor's prior position. Each loader
	 * receives the cursor positioned on its row. The cursor is closed afterwards, so callers must
	 * not use it again.
	 */
	private void loadPages(ContentResolver contentResolver, Cursor pageCursor) {
		final HashMap<Integer, PageLoader> itemLoaders = this.itemLoaders;
		if (pageCursor != null) {
			final Handler handler = this.handler;
			pageCursor.moveToPosition(-1);
			while (pageCursor.moveToNext()) {
				int type = pageCursor.getInt(3);
				PageLoader pageLoader = itemLoaders.get(type);
				if (pageLoader == null) {
					pageLoader = new PageLoader(handler, this);
					itemLoaders.put(type, pageLoader);
				}
				pageLoader.load(contentResolver, pageCursor);
			}
			pageCursor.close();
		}
	}

	/**
	 * Takes ownership of the new cursor after closing the old one. Only when the new cursor sits
	 * on a valid row are selectedUri and the observer moved to that row's id from column 0. The
	 * observer is unregistered first so it is never registered on two URIs. A null cursor leaves
	 * selectedUri unchanged.
	 */
	private void setForecastCursor(Cursor forecastCursor) {
		if (this.forecastCursor != null) this.forecastCursor.close();
		this.forecastCursor = forecastCursor;
		if (forecastCursor != null) {
			int count = forecastCursor.getCount();
			if (count > 0) {
				int position = forecastCursor.getPosition();
				if (position >= 0 && position < count) {
					long id = forecastCursor.getLong(0);
					selectedUri = ContentUris.withAppendedId(
							ForecastContract.CONTENT_URI, id);
					// Create an observer to monitor changes of the selected
					// record
					ForecastObserver observer = this.observer;
					if (observer == null) {
						observer = this.observer = new ForecastObserver(this, handler);
					} else {
						contentResolver.unregisterContentObserver(observer);
					}
					contentResolver.registerContentObserver(selectedUri,
							false, observer);
				}
			}
		}
	}

	protected static void setClipToPadding(final PageViewHolder viewHolder,
			boolean flag) {
		if (viewHolder == null) return;
		if (viewHolder.pageContainer != null) {
			viewHolder.pageContainer.setClipToPadding(flag);
		}
	}

	/**
	 * Drives both the window's indeterminate progress and the page's own progress bar, so the two
	 * stay in step.
	 */
	private void setLoading(final PageViewHolder viewHolder, boolean loading) {
		setProgressBarIndeterminateVisibility(loading);
		if (viewHolder != null && viewHolder.progressBar != null) {
			viewHolder.progressBar.setVisibility(loading ? View.VISIBLE
					: View.GONE);
		}
	}

	/**
	 * Builds a single query for the current page using the current selectedItem and the page's
	 * type and flags, and maps the page position through mapPagePosition for the request.
	 */
	protected ForecastBundle createForecastRequest(int requestCode, long itemId,
			int currentPage, int commands) {
		ArrayList<ForecastQuery> queries = new ArrayList<ForecastQuery>(1);
		queries.add(new ForecastQuery(currentPage, selectedItem, getPageType(currentPage),
				ForecastPageRequest.getPageFlags(currentPage)));
		return new ForecastPageRequest(itemId, mapPagePosition(currentPage), commands, queries);
	}

	protected abstract Object getPageItem(PageViewHolder viewHolder,
			int page);

	protected final void requestForecast(final int requestCode,
			final Object requester, final long itemId, final int currentPage,
			final int commands) {
		// Needs the loader created in onCreate. Any outstanding request with the same code is
		// cancelled before the new one is submitted.
		final ForecastLoader forecastLoader = this.forecastLoader;
		forecastLoader.cancel(requestCode);
		forecastLoader.replace(requestCode, requester, createForecastRequest(requestCode,
				itemId, currentPage, commands));
	}

	@Override
	public void onForecastLoaded(int requestCode, Object target, ForecastResult result) {
		// A result that arrives while finishing is not applied: state is reset and the result's
		// resources are released.
		if (isFinishing()) {
			reset();
			result.release();
		} else {
			// Stores both cursors (closing the old ones), rebuilds all loaders from the page
			// cursor, then binds the current view without animation.
			setForecastCursor(result.forecastCursor);
			setLocationCursor(result.locationCursor);
			refreshPages(contentResolver, result.pageCursor);
			applyForecast(getSwitcher().getCurrentView(), result, false);
		}
	}

	@Override
	public final void onItemChanged(final long itemId, final int page) {
		// Code 200 makes onForecastUpdated load pages without clearing the loaders and animate the
		// change.
		requestForecast(200, null, itemId, page, 2);
	}

	protected final void setLocationCursor(final Cursor locationCursor) {
		if (this.locationCursor != null) this.locationCursor.close();
		this.locationCursor = locationCursor;
	}

	protected final void setSelectedUri(Uri selectedUri) {
		this.selectedUri = selectedUri;
	}

	/**
	 * Empties both images of the icon switcher so stale drawables are not shown, and stops and
	 * hides the alert badge.
	 */
	protected void clearPage(final View page) {
		final PageViewHolder viewHolder = (PageViewHolder) page.getTag();
		if (viewHolder != null) {
			if (viewHolder.iconSwitcher != null) {
				( (ImageView) viewHolder.iconSwitcher.getCurrentView() )
						.setImageDrawable(null);
				( (ImageView) viewHolder.iconSwitcher.getNextView() )
						.setImageDrawable(null);
			}
			if (viewHolder.alertView != null) {
				viewHolder.alertView.clearAnimation();
				viewHolder.alertView.setVisibility(View.GONE);
			}
		}
	}
	
	protected abstract void bindPage(View pageForecast, Object item,
			int currentPage);

	/**
	 * Default unbinding just closes the cursor. An override must close it or take ownership,
	 * because applyForecast passes every non-current page here.
	 */
	protected void unbindPageCursor(PageViewHolder viewHolder,
			Cursor cursor, int page) {
		if (cursor != null) {
			if (!cursor.isClosed()) cursor.close();
		}
	}

	protected abstract void bindPageCursor(PageViewHolder viewHolder,
			Cursor cursor, int page, boolean animate);

	protected void setPageVisibility(PageViewHolder viewHolder,
			boolean visible) {
		if (viewHolder.footerView != null) {
			if (visible) {
				viewHolder.footerView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.footerView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void applyResult(ForecastResult result) {
		// Ignore the result
		result.release();
	}
	
	/**
	 * The loaded icon is used only if its type equals the current item's record id, with a
	 * resource icon as the fallback. If there is no item, the icon stays null, and updatePage with
	 * flag 1 then clears the image.
	 */
	@Override
	public void onIconLoaded(WeatherIcon weatherIcon) {
		Drawable icon = null;
		final ViewSwitcher pageSwitcher = getSwitcher();
		final View page = pageSwitcher.getCurrentView();
		final int position = getCurrentPage();
		final PageViewHolder viewHolder = (PageViewHolder) page.getTag();
		final Object item = getPageItem(viewHolder, position);
		if (item != null) {
			final int id = getRecordId(item);
			if (weatherIcon != null && id == weatherIcon.type) {
				icon = weatherIcon.drawable;
			}
			if (icon == null) {
				icon = ResourceUtils.getWeatherIcon(this, id, 0);
			}
		}
		updatePage(viewHolder, position, icon, 1, isAnimationEnabled(page));
	}

	/**
	 * Code 101 means the next record and 102 the previous one. onForecastUpdated uses these codes
	 * to pick the slide direction.
	 */
	protected final void requestForecastPage(final boolean next, final long itemId, int currentPage) {
		final int requestCode;
		if (next) {
			requestCode = 101;
		} else {
			requestCode = 102;
		}
		requestForecast(requestCode, null, itemId, currentPage, 0);
	}

	protected abstract boolean isPageReady(PageViewHolder viewHolder);

	/**
	 * Identity by default. Subclasses can override it to map a page index to the position sent in
	 * requests.
	 */
	protected int mapPagePosition(int mappedPage) {
		return mappedPage;
	}
	
	protected abstract String getIntentType();

	/**
	 * Code 200 adds to the existing loaders and animates, while every other code rebuilds them and
	 * does not. Codes 101 and 102 fill the hidden view and slide it in. All other codes update the
	 * visible view in place.
	 */
	@Override
	public void onForecastUpdated(int requestCode, Object target, ForecastResult result) {
		boolean animate;
		if (isFinishing()) {
			reset();
			result.release();
		} else {
			setLocationCursor(result.locationCursor);
			if (requestCode == 200) {
				loadPages(contentResolver, result.pageCursor);
				animate = true;
			} else {
				refreshPages(contentResolver, result.pageCursor);
				animate = false;
			}
			if (requestCode == 102
					|| requestCode == 101) {
				// The incoming view is bound without its own animation because the switcher
				// transition below provides the motion.
				applyForecast(getSwitcher().getNextView(), result, false);
				boolean goNext = requestCode == 101;
				ViewSwitcher parent = getSwitcher();
				ViewGroup current = (ViewGroup) getSwitcher().getCurrentView(), next = (ViewGroup) getSwitcher().getNextView();
				// Pages with an icon switcher use the SlideAnimation pair. Clipping is turned off
				// on the switcher and both pages, and animation caching is disabled, so the slide
				// is drawn rather than clipped or cached.
				boolean clipChildren = ( (PageViewHolder) current.getTag() ).iconSwitcher != null;
				Animation outAnimation, inAnimation;
				if (goNext) {
					if (clipChildren) {
						parent.setClipChildren(false);
						setClipToPadding((PageViewHolder) current.getTag(), false);
						setClipToPadding((PageViewHolder) next.getTag(), false);
						current.setAnimationCacheEnabled(false);
						next.setAnimationCacheEnabled(false);
						// Resetting makes the reused animation start from its beginning for this
						// transition.
						forwardOutAnimation.reset();
						forwardInAnimation.reset();
						outAnimation = forwardOutAnimation;
						inAnimation = forwardInAnimation;
					} else {
						// Only the incoming animation gets the slide listener, matching how the
						// SlideAnimation pairs are set up in onCreate.
						if (slideLeftInAnimation == null) {
							slideLeftInAnimation = AnimationUtils.loadAnimation(
									this, R.anim.slide_left_in);
							slideLeftInAnimation
									.setAnimationListener(new SlideAnimationListener(this));
						}
						if (slideLeftOutAnimation == null) {
							slideLeftOutAnimation = AnimationUtils.loadAnimation(
									this, R.anim.slide_left_out);
						}
						outAnimation = slideLeftOutAnimation;
						inAnimation = slideLeftInAnimation;
					}
				} else {
					if (clipChildren) {
						parent.setClipChildren(false);
						setClipToPadding((PageViewHolder) current.getTag(), false);
						setClipToPadding((PageViewHolder) next.getTag(), false);
						current.setAnimationCacheEnabled(false);
						next.setAnimationCacheEnabled(false);
						backwardOutAnimation.reset();
						backwardInAnimation.reset();
						outAnimation = backwardOutAnimation;
						inAnimation = backwardInAnimation;
					} else {
						if (slideRightInAnimation == null) {
							slideRightInAnimation = AnimationUtils.loadAnimation(
									this, R.anim.slide_right_in);
							slideRightInAnimation
									.setAnimationListener(new SlideAnimationListener(this));
						}
						if (slideRightOutAnimation == null) {
							slideRightOutAnimation = AnimationUtils.loadAnimation(
									this, R.anim.slide_right_out);
						}
						outAnimation = slideRightOutAnimation;
						inAnimation = slideRightInAnimation;
					}
				}
				// Both animations must be set before showNext so the switcher uses them for this
				// flip.
				parent.setOutAnimation(outAnimation);
				parent.setInAnimation(inAnimation);
				getSwitcher().showNext();
			} else {
				// A non-paging update restores the clipping and caching that a previous icon slide
				// may have turned off.
				ViewGroup current = (ViewGroup) getSwitcher().getCurrentView();
				ViewGroup next = (ViewGroup) getSwitcher().getNextView();
				getSwitcher().setClipChildren(true);
				setClipToPadding((PageViewHolder) current.getTag(), true);
				setClipToPadding((PageViewHolder) next.getTag(), true);
				current.setAnimationCacheEnabled(true);
				next.setAnimationCacheEnabled(true);
				applyForecast(current, result, animate);
			}
		}
	}

	/**
	 * Refreshes use code 100 and are enqueued after any previous refresh is cancelled. onResume
	 * calls this on every resume.
	 */
	protected final void requestRefresh(final long itemId, int currentPage) {
		final ForecastLoader forecastLoader = this.forecastLoader;
		forecastLoader.cancel(100);
		forecastLoader.enqueue(100, null, createForecastRequest(
				100, itemId, currentPage, 0));
	}

	/**
	 * Default lets onIconLoaded animate icon changes. Subclasses can turn animation off per view.
	 */
	protected boolean isAnimationEnabled(View view) {
		return true;
	}

	protected abstract int getCurrentPage();
	
	/**
	 * Default page type sent in every query. Subclasses can override it per position.
	 */
	protected int getPageType(int position) {
		return 1;
	}

	protected abstract ViewSwitcher getSwitcher();

	/**
	 * Wraps around at both ends and needs at least two records. With count 3, position 2 and dir
	 * +1 give 0, and position 0 and dir -1 give 2.
	 */
	protected void switchPage(int dir) {
		final Cursor cursor = forecastCursor;
		if (cursor != null) {
			final int count = cursor.getCount();
			if (count > 1) {
				int position = cursor.getPosition();
				int newPosition = position + dir;
				if (newPosition < 0) newPosition = count - 1;
				if (newPosition >= count) newPosition = 0;
				if (position != newPosition && cursor.moveToPosition(newPosition)) {
					final long itemId = cursor.getLong(0);
					// Will be notified if data was changed
					selectedUri = ContentUris.withAppendedId(ForecastContract.CONTENT_URI, itemId);
					ForecastObserver observer = this.observer;
					if (observer == null) {
						observer = this.observer = new ForecastObserver(this, handler);
					} else {
						contentResolver.unregisterContentObserver(observer);
					}
					contentResolver.registerContentObserver(selectedUri, false, observer);
					int currentPage = getCurrentPage();
					// Page 1 drops the old item selection so the request for the new record does
					// not reuse it.
					if (currentPage == 1) {
						selectedItem = 0;
					}
					requestForecastPage(dir > 0, itemId, currentPage);
				}
			}
		}
	}
	/**
	 * Listen the gesture event
	 * 
	 * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The gesture detector only sees events that no view consumed, so flings over views that
		// handle touches do not switch records.
		return super.dispatchTouchEvent(event) ? true
				: gestureDetector.onTouchEvent(event);
	}

	protected final View getCurrentView() {
		return getSwitcher().getCurrentView();
	}

	protected final void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
	}

	protected final View getNextView() {
		return getSwitcher().getNextView();
	}

	/**
	 * Does nothing when the current page has no item. Otherwise it cancels code 201 and dispatches
	 * an event carrying the item's record id.
	 */
	protected final void requestCurrentStatus() {
		final int currentPage = getCurrentPage();
		final PageViewHolder viewHolder = (PageViewHolder) getSwitcher() .getCurrentView().getTag();
		final Object item = getPageItem(viewHolder, currentPage);
		if (item != null) {
			final ForecastLoader forecastLoader = this.forecastLoader;
			forecastLoader.cancel(201);
			final ForecastEvent event = new ForecastEvent(getRecordId(item));
			forecastLoader.dispatch(event);			
		}
	}

	protected void reset() {
		// Order matters: the cursors are closed and the loaders emptied with a null cursor before
		// both pages are cleared and the loaders are dropped.
		final ContentResolver contentResolver = this.contentResolver;
		// Reset information
		setForecastCursor(null);
		setLocationCursor(null);
		refreshPages(contentResolver, null);
		clearPage(getSwitcher().getCurrentView());
		clearPage(getSwitcher().getNextView());
		itemLoaders.clear();
	}

	protected final long getSelectedId() {
		// Returns -1 when nothing is selected. Otherwise the id is the last path segment of the
		// selected URI.
		return selectedUri != null ? ContentUris.parseId(selectedUri) : -1;
	}
	
	protected int getCurrentPageId() {
		return getCurrentPage();
	}
	
	protected final Uri getSelectedUri() {
		return selectedUri;
	}

	protected final Cursor getForecastCursor() {
		return forecastCursor;
	}

	protected final Cursor getLocationCursor() {
		return locationCursor;
	}

	/**
	 * Builds a one-page result with flag 1 and no cursor or icon, then runs applyForecast on the
	 * visible view. That refreshes the label, loading state, alert badge and loader binding, and
	 * rebinds the current page with a null cursor and icon.
	 */
	protected void requestCurrentPage() {
		final View currentView = getSwitcher().getCurrentView();
		final int currentPage = getCurrentPage();
		// Update background or icon
		final ForecastResult result = new ForecastResult();
		final ArrayList<ForecastPageData> pages = new ArrayList<ForecastPageData>(1);
		ForecastPageData pageData = new ForecastPageData();
		pageData.position = currentPage;
		pageData.flags = 1;
		pages.add(pageData);
		result.pages = pages;
		applyForecast(currentView, result, false);
	}

	/**
	 * Uses the same row checks as updateLocationLabel. With no valid row, an empty header is
	 * returned.
	 */
	protected final ForecastHeader getLocationInfo() {
		ForecastHeader header = new ForecastHeader();
		Cursor cursor = locationCursor;
		if (cursor != null && !cursor.isClosed()) {
			int count = cursor.getCount();
			if (count > 0) {
				int position = cursor.getPosition();
				if (position >= 0 && position < count) {
					header.title = cursor.getString(1);
					header.flags = cursor.getInt(2);
				}
			}
		}
		return header;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 31 turns the notification on only if auto-update is enabled. Result code 50
		// finishes the activity when the returned button extra is 5 or 1.
		switch (requestCode) {
		case 31:
			if (AutoUpdateSettings.isEnabled(PreferenceManager
							.getDefaultSharedPreferences(this))) {
				toggleNotification(this, contentResolver, getSelectedId(), true);				
			}
			break;
		case 50:
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					int button = extras.getInt("com.syvanex.forecaweather.EXTRA_EXTRA_BUTTON", 0);
					if (button == 5 || button == 1) {
						finish();
					}
				}
			}
			break;
		}
	}

	/**
	 * Initialize the activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On first launch the selection comes from the intent. After recreation it comes from the
		// saved bundle, which is also the only source of errorCode.
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (savedInstanceState == null) {
			selectedUri = intent.getData();
			selectedItem = (int) intent.getIntExtra("com.syvanex.forecaweather.SELECTED_ITEM", -1);
		} else {
			selectedUri = (Uri) savedInstanceState.getParcelable("com.syvanex.forecaweather.SELECTED_URI");
			selectedItem = (int) savedInstanceState
					.getInt("com.syvanex.forecaweather.SELECTED_ITEM", -1);
			errorCode = savedInstanceState.getInt("com.syvanex.forecaweather.EXTRA_ERROR_CODE", 0);
		}
		contentResolver = getContentResolver();
		forecastLoader = new ForecastLoader(getApplicationContext(), this);
		gestureDetector = new GestureDetector(this, this);
		// Load configured animation
		scaleInAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_in);
		scaleOutAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_out);
		// Each scale listener is handed the opposite animation, and the two animations share the
		// listener class.
		scaleInAnimation.setAnimationListener(new ScaleAnimationListener(this, scaleOutAnimation));
		scaleOutAnimation.setAnimationListener(new ScaleAnimationListener(this, scaleInAnimation));
		SlideAnimationListener slideListener = new SlideAnimationListener(this);
		// The forward and backward pairs differ only in the sign of their fractional arguments and
		// the final boolean. All four run for 400 ms, and only the incoming ones get the slide
		// listener.
		forwardOutAnimation = new SlideAnimation(this, 0, 0.0f, 100, -1.0f, false); 
		forwardInAnimation = new SlideAnimation(this, 100, 1.0f, 0, 0.0f, false); 
		forwardInAnimation.setDuration(400L);
		forwardInAnimation.setAnimationListener(slideListener);
		forwardOutAnimation.setDuration(400L);
		backwardOutAnimation = new SlideAnimation(this, 0, 0.0f, 100, 1.0f, true); 
		backwardInAnimation = new SlideAnimation(this, 100, -1.0f, 0, 0.0f, true); 
		backwardInAnimation.setDuration(400L);
		backwardInAnimation.setAnimationListener(slideListener);
		backwardOutAnimation.setDuration(400L);
		connectivityFilter = new IntentFilter();
		connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		updateFilter = new IntentFilter();
		updateFilter.addAction("com.syvanex.forecaweather.weatherupdate.start");
		updateFilter.addAction("com.syvanex.forecaweather.weatherupdate.complete");
		// Density is read once per process. Skipping the multiplication at density 1 leaves the
		// base value unchanged.
		if (displayDensity == 0) {
			displayDensity = getResources().getDisplayMetrics().density;
			if (displayDensity != 1) {
				minFlingDistance *= displayDensity;
			}
		}
		serviceBinding = AppUtils.bindService(this, serviceConnection);

		// There is hardware menu button on 2.3
		if (Build.VERSION.SDK_INT <= 10
				|| Build.VERSION.SDK_INT >= 14 && ViewConfiguration.get(this).hasPermanentMenuKey()) {
			a().b();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Code 97 builds the display-name dialog through a lazily created factory. Code 98 is the
		// about dialog. Code 99 offers to enable auto-update through AutoUpdateDialogListener.
		switch (id) {
		case 97:
			if (dialogFactory == null) {
				dialogFactory = new WeatherDialogFactory();
			}
			return dialogFactory.createDialog(this, contentResolver, getSelectedId());
		case 98:
			return new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_launcher_weather)
					.setTitle(R.string.menu_about)
					.setView(
							LayoutInflater.from(this).inflate(R.layout.about,
									null)).setPositiveButton(R.string.done,
							null).create();
		case 99:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_autoupdate_disabled_title)
					.setMessage(
							R.string.dialog_autoupdate_disabled_status_bar_message)
					.setNegativeButton(R.string.dialog_autoupdate_disabled_cancel, null)
					.setCancelable(true)
					.setPositiveButton(R.string.dialog_autoupdate_disabled_enable,
							new AutoUpdateDialogListener(this)).create();
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onDestroy() {
		// Resets state and detaches this activity from the loader before unbinding the service
		// that onCreate bound.
		ResourceUtils.clearCache();
		reset();
		forecastLoader.setListener(null);
		AppUtils.unbindService(serviceBinding);
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent
	 * )
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent
	 * , android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A positive diffX means the finger moved left, which selects the next record. Example at
		// density 1: a start x of 300, an end x of 220 and a vertical change of 10 give 80 ≥ 50
		// with horizontal dominant, so switchPage(1) runs.
		if (e1 != null && e2 != null) {
			final int diffX = (int) e1.getX() - (int) e2.getX();
			final int absX = Math.abs(diffX);
			final int absY = Math.abs((int) e1.getY() - (int) e2.getY());
			if (absX >= minFlingDistance && absX > absY) {
				switchPage(diffX > 0 ? 1 : -1);
				return true;
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent
	 * )
	 */
	@Override
	public void onLongPress(MotionEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent
	 * , android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @seeandroid.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opening the locations list also finishes this activity. An update runs only with a
		// network, and otherwise a toast is shown. Enabling the notification first shows dialog 99
		// if auto-update is off.
		switch (item.getItemId()) {
		case R.id.menu_change_display_name:
			showDialog(97);
			return true;
		case R.id.menu_settings:
			WeatherPreferenceActivity.open(this);
			return true;
		case R.id.menu_locations:
			// Back to list
			ForecastLocationsActivity.open(this);
			finish();
			return true;
		case R.id.menu_add:
			AddLocationActivity.start(this, 10);
			return true;
		case R.id.menu_update:
			if (AppUtils.isNetworkAvailable(this)) {
				WeatherNotifier.notifyWeather(this, getSelectedId(), getCurrentPageId());
			} else {
				AppUtils.showToast(this, R.string.no_network_message);
			}
			return true;
		case R.id.menu_about:
			showDialog(98);
			return true;
		case R.id.menu_enable_notification:
			if (!AutoUpdateSettings.isEnabled(PreferenceManager
							.getDefaultSharedPreferences(this))) {
				showDialog(99);
			} else {
				toggleNotification(this, contentResolver, getSelectedId(), true);				
			}
			return true;
		case R.id.menu_disable_notification:
			toggleNotification(this, contentResolver, getSelectedId(), false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Undoes the observer and receiver registrations from onResume. The receivers must stay
		// registered in pairs with onResume, or unregisterReceiver will fail.
		final ForecastObserver observer = this.observer;
		if (observer != null) {
			contentResolver.unregisterContentObserver(observer);
		}
		AppUtils.stopListening();
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(updateReceiver);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 97 is refreshed for the currently selected record each time it is shown.
		switch (id) {
		case 97:
			dialogFactory.prepareDialog((AlertDialog) dialog, this, contentResolver, getSelectedId());
			break;
		}
	}

	/**
	 * Refresh the activity state
	 */
	@Override
	protected void onResume() {
		// Settings are reloaded first because applyForecast reads the alert setting. The footer
		// stays hidden until a result marks the page ready.
		super.onResume();
		WeatherSettings.getInstance(this).load(PreferenceManager
				.getDefaultSharedPreferences(this));
		final PageViewHolder viewHolder = (PageViewHolder) getSwitcher()
				.getCurrentView().getTag();
		// Continue updating
		setLoading(viewHolder, AppUtils.isRefreshing());
		setPageVisibility(viewHolder, false);
		registerReceiver(connectivityReceiver, connectivityFilter);
		registerReceiver(updateReceiver, updateFilter);
		// The observer exists only after a cursor or page switch has created it. Re-registering
		// here restores the watch that onPause removed.
		final ForecastObserver observer = this.observer;
		if (observer != null && selectedUri != null) {
			contentResolver.unregisterContentObserver(observer);
			contentResolver.registerContentObserver(selectedUri, false, observer);
		}
		final long itemId = getSelectedId();
		final int currentPage = getCurrentPage();
		if (errorCode == 0) {
			WeatherNotifier.setNotifyState(this, itemId, getCurrentPageId());
		}
		requestRefresh(itemId, currentPage);
	}

	/*
	 * (non-Javadoc)
	 * @seeandroid.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Also writes the selection and the subclass's intent type into the launching intent
		// before saving the bundle.
		final Intent intent = getIntent();
		intent.setDataAndType(selectedUri, getIntentType());
		super.onSaveInstanceState(outState);
		outState.putParcelable("com.syvanex.forecaweather.SELECTED_URI", selectedUri);
		outState.putInt("com.syvanex.forecaweather.SELECTED_ITEM", selectedItem);
		outState.putInt("com.syvanex.forecaweather.EXTRA_ERROR_CODE", errorCode);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent
	 * )
	 */
	@Override
	public void onShowPress(MotionEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent
	 * )
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		// Empties every loader with a null cursor while keeping the loaders for reuse when the
		// activity returns.
		refreshPages(contentResolver, null);
		super.onStop();
	}

	@Override
	public void onClick(View view) {
	}

	protected final int getSelectedItem() {
		return selectedItem;
	}
}
