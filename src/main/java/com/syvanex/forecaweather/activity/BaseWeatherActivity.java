/*
 * Base Android activity that shows a weather forecast page for one saved location at a time and
 * switches between locations with a horizontal fling. onResume queues updates and starts loader
 * 100 through restartLoad. The loader callbacks install pageCursor (one row per location) and
 * weatherCursor (the shown location's row), rebuild the per-page ContentRowWatcher map, and then
 * call bindForecast, which fills a page held in a ViewSwitcher through abstract hooks that
 * subclasses supply. A fling advances pageCursor, moves the LocationObserver to the new row and
 * starts loader 101 or 102, whose result is bound into the hidden page and animated in. The
 * activity owns both cursors: it closes each one when it is replaced and in clearData.
 */
package com.syvanex.forecaweather.activity;

import static com.syvanex.forecaweather.util.AppLog.log;
import static com.syvanex.forecaweather.util.AppLog.logDebug;
import static com.syvanex.forecaweather.util.AppLog.logException;
import static com.syvanex.forecaweather.util.AppLog.logWarning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.ContentRowWatcher;
import com.syvanex.forecaweather.provider.DisplayNameEditor;
import com.syvanex.forecaweather.provider.ForecastCursors;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.provider.WeatherPrefs;
import com.syvanex.forecaweather.provider.WeatherUpdater;
import com.syvanex.forecaweather.widget.ChartWidget;
import com.syvanex.forecaweather.widget.LastUpdateView;

import ads.AdBannerHelper;

import prefs.ForecastPrefs;

import app.weather.AppPreferences;
import app.weather.WidgetUtils;

import weather.ui.ForecastLoader;
import weather.ui.IconLoader;
import weather.ui.IconResult;
import weather.ui.QuerySource;

import org.shredzone.commons.suncalc.SunTimes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

public abstract class BaseWeatherActivity extends AppCompatActivity implements ForecastLoader.LoaderCallback, ContentRowWatcher.RowChangeListener,
        GestureDetector.OnGestureListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Swipe threshold in pixels. onCreate multiplies it by the display density only once per
     * process, because displayDensity is static and 0 only until it is first read; for example,
     * density 2.0 turns 50 into 100.
     */
    public static int minFlingDistance = 50;
    /**
     * 0 means the density has not been read yet; see onCreate.
     */
    public static float displayDensity = 0;
    /**
     * Created on first use by the change-display-name menu action and reused by onPrepareDialog
     * for dialog id 97.
     */
    public DisplayNameEditor displayNameDialog;

    public GestureDetector gestureDetector;

    public IntentFilter connectivityFilter;
    public IntentFilter updateFilter;

    /**
     * Content URI of the shown location row; getSelectedId parses its id, and gives -1 while it is
     * null.
     */
    public Uri selectedUri;

    /**
     * Last error code received from an update-complete broadcast. It is compared with the next one
     * so that the same error opens the report screen only once, and it is kept across recreation
     * through the saved state.
     */
    public int errorCode;

    /**
     * One row per location, with the location id in column 0; the cursor's position is the shown
     * location, and loadLocationInfo uses that position as an index.
     */
    public Cursor pageCursor;

    /**
     * Row for the shown location: column 1 is its name and column 2 a flag word, of which bit 2
     * selects the title icon in updateTitle.
     */
    public Cursor weatherCursor;
    public LocationObserver locationObserver;
    public TextView subtitleView;

    public ContentResolver contentResolver;
    public String sunriseText;
    public String sunsetText;
    /**
     * Item index stored in saved state; bindForecast overwrites it with the first slot's position.
     */
    public int selectedItem;
    public final Handler handler = new Handler();
    /**
     * One watcher per page index, taken from column 3 of the types cursor; watchers are created on
     * demand and only removed by clearData.
     */
    public final HashMap<Integer, ContentRowWatcher> locationStates = new HashMap<>();
    /**
     * The four SlideAnimation fields are used when the current page has a background switcher, so
     * the wide background slides along with the page.
     */
    public SlideAnimation slideInAnimation;
    public SlideAnimation slideOutAnimation;
    public SlideAnimation reverseSlideInAnimation;
    public SlideAnimation reverseSlideOutAnimation;
    /**
     * These four animations are loaded from resources on first use by animatePageSwitch, for pages
     * that have no background switcher.
     */
    public Animation slideLeftIn;
    public Animation slideLeftOut;
    public Animation slideRightIn;
    public Animation slideRightOut;
    public ForecastLoader weatherLoader;
    public AdBannerHelper adHelper;
    public AdView adView = null;

    /**
     * When the network comes back, meaning EXTRA_NO_CONNECTIVITY is false or absent, this queues
     * an update check for the shown location and page, but only while no error code is stored.
     */
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    if (getErrorCode(BaseWeatherActivity.this) == 0)
                        WeatherContract.enqueueCheckUpdate(context, getSelectedId(), getCurrentPageIndex());
                }
            }
        }
    };

    /**
     * Hides the loading indicator for every received action; only the complete action is handled
     * further.
     */
    public final BroadcastReceiver weatherUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            setProgressVisible(BaseWeatherActivity.this, false);
            if ("com.syvanex.forecaweather.weatherupdate.complete".equals(action)) {
                final long locationId = intent.getLongExtra("com.syvanex.forecaweather.EXTRA_LOCATION", 0);
                final int errorCode = intent.getIntExtra("com.syvanex.forecaweather.EXTRA_ERROR_CODE", 0);
                if (!isFinishing()) {
                    // The report screen opens only for a non-zero error that differs from the
                    // stored one and belongs to the shown location; request code 50 lets
                    // onActivityResult finish the activity, depending on the button chosen there.
                    if (errorCode != 0 && errorCode != getErrorCode(BaseWeatherActivity.this) && locationId == getSelectedId()) {
                        ReportActivity.startReportForResult(BaseWeatherActivity.this,
                                50, errorCode,
                                intent.getStringExtra("com.syvanex.forecaweather.EXTRA_SUBJECT"),
                                intent.getStringExtra("com.syvanex.forecaweather.EXTRA_MESSAGE"));
                    } else {
                        // On success, a further check is queued with -1 as the location id when
                        // the extra status is 0, or when it is -1 and the broadcast names a real
                        // location (id > 0).
                        final int updateStatus = intent.getIntExtra("com.syvanex.forecaweather.EXTRA_ERROR", 0);
                        if (errorCode == 0 && (updateStatus == 0
                                || (updateStatus == -1 && locationId > 0))) {
                            WeatherContract.enqueueCheckUpdate(context, -1, getCurrentPageIndex());
                        }
                    }
                }
                // The code is stored even while finishing, and a zero result clears it, so the
                // next different error can be reported again.
                setErrorCode(BaseWeatherActivity.this, errorCode);
            } else {
                "com.syvanex.forecaweather.weatherupdate.start".equals(action);
            }
        }
    };

    /**
     * Clamps the position into [0, count-1] before moving. For example, count 3 and position 7
     * moves to row 2, and an empty cursor ends with moveToPosition(0), which returns false. It
     * returns false for null or closed cursors.
     */
    public static boolean moveCursorSafely(Cursor cursor, int position) {
        logDebug(BaseWeatherActivity.class, "");
        boolean result = false;
        if (cursor != null && !cursor.isClosed()) {
            int count = cursor.getCount();
            if (position >= count) {
                position = count - 1;
            }
            if (position < 0) {
                position = 0;
            }
            result = cursor.moveToPosition(position);
        }
        return result;
    }

    /**
     * Null-safe helper that changes padding clipping on a page's container; animatePageSwitch
     * turns clipping off and onQueryLoaded turns it back on.
     */
    public static void setPageClipToPadding(PageHolder pageHolder, boolean clipToPadding) {
        logDebug(BaseWeatherActivity.class, "");
        if (pageHolder != null && pageHolder.pageContainer != null) {
            pageHolder.pageContainer.setClipToPadding(clipToPadding);
        }
    }

    /**
     * With animation, the image goes into the hidden view and showNext runs the switcher's
     * transition; without it, the visible image is replaced in place.
     */
    public static void setSwitcherImage(ImageSwitcher switcher, Drawable image, boolean useAnimation) {
        logDebug(BaseWeatherActivity.class, "animate = " + useAnimation);
        if (useAnimation) {
            setImage((ImageView) switcher.getNextView(), image);
            switcher.showNext();
        } else {
            setImage((ImageView) switcher.getCurrentView(), image);
        }
    }

    public static void setImage(ImageView imageView, Drawable image) {
        logDebug(BaseWeatherActivity.class, "");
        imageView.setImageDrawable(image);
    }

    /**
     * These static accessors give receivers, observers and animations access to activity state, as
     * the outer instance is passed in explicitly.
     */
    public static int getErrorCode(BaseWeatherActivity activity) {
        return activity.errorCode;
    }

    public static Cursor getWeatherCursorOf(BaseWeatherActivity activity) {
        return activity.weatherCursor;
    }

    public static void setErrorCode(BaseWeatherActivity activity, int errorCode) {
        activity.errorCode = errorCode;
    }

    public static float getSlideOffset(BaseWeatherActivity activity, boolean isIn, float percent, int parentWidth) {
        return activity.computeSlideDistance(isIn, percent, parentWidth);
    }

    /**
     * Flag 4 is first cleared from every location row, so at most one row carries it afterwards,
     * and is then set on rowId only when enabling. Either way, an update for the row is queued and
     * the temperature notification is refreshed.
     */
    public static void setNotificationEnabled(Context context, ContentResolver contentResolver, long rowId, boolean isEnabled) {
        WeatherContract.ForecastLocationTable.clearFlags(contentResolver, 4);
        if (isEnabled) {
            WeatherContract.ForecastLocationTable.addFlags(contentResolver, rowId, 4);
        }
        WeatherContract.enqueueUpdate(context, rowId, 1);
        WeatherUpdater.updateTemperatureNotification(context, true);
    }

    public static void refreshTitle(BaseWeatherActivity activity, TextView textView) {
        activity.updateTitle(textView);
    }

    public static void setProgressVisible(BaseWeatherActivity activity, boolean isVisible) {
        activity.setLoadingVisible(isVisible);
    }

    /**
     * One slot carrying the page index in type, flags 1 and no cursor. Flags 1 sets bit 1, which
     * makes bindPage update the background.
     */
    public static ArrayList<ForecastCursors.ForecastSlot> buildSinglePageList(int pageType) {
        ArrayList<ForecastCursors.ForecastSlot> slots = new ArrayList<>(1);
        ForecastCursors.ForecastSlot slot = new ForecastCursors.ForecastSlot();
        slot.type = pageType;
        slot.flags = 1;
        slots.add(slot);
        return slots;
    }

    /**
     * Only slots is set; reloadCurrentPage uses this to rebind the current page without any
     * cursor.
     */
    public static ForecastCursors buildPageData(int pageType) {
        ForecastCursors cursors = new ForecastCursors();
        cursors.slots = buildSinglePageList(pageType);
        return cursors;
    }

    /**
     * The flags argument serves as the item key, the page-type input and the query selector;
     * callers pass a page index here. The request carries exactly one SlotSpec that uses the
     * current selectedItem.
     */
    public QuerySource createLoadRequest(int loaderId, long rowId, int flags, int pageType) {
        ArrayList<com.syvanex.forecaweather.provider.ForecastLoader.SlotSpec> requests = new ArrayList<>(1);
        requests.add(new com.syvanex.forecaweather.provider.ForecastLoader.SlotSpec(flags, getSelectedItem(), getPageType(flags),
                com.syvanex.forecaweather.provider.ForecastLoader.queryForType(flags)));
        return new com.syvanex.forecaweather.provider.ForecastLoader(rowId, getItemKey(flags), pageType, requests);
    }

    /**
     * By default the page index is itself the key.
     */
    public int getItemKey(int pageIndex) {
        return pageIndex;
    }

    /**
     * Gives the icon id, read from column 4 of a cursor or from a ForecastEntry's icon field, and
     * 0 for anything else including null; it is compared with IconResult.iconId in
     * onDrawableLoaded.
     */
    public final int extractItemId(Object pageData) {
        logDebug(BaseWeatherActivity.class, "");
        if (pageData instanceof Cursor) {
            return ((Cursor) pageData).getInt(4);
        } else if (pageData instanceof WeatherContract.ForecastEntry) {
            return ((WeatherContract.ForecastEntry) pageData).icon;
        } else {
            return 0;
        }
    }

    public Cursor getWeatherCursor() {
        return weatherCursor;
    }

    public long getSelectedId() {
        return selectedUri == null ? -1L : ContentUris.parseId(selectedUri);
    }

    public Cursor getPageCursor() {
        return pageCursor;
    }

    public View getNextPageView() {
        return getViewSwitcher().getNextView();
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    /**
     * Reads the label from column 1 and the value from column 2 of the shown location row; an
     * empty ChartInfo comes back when the cursor is null, closed, empty or not on a valid row.
     */
    public ChartWidget.ChartInfo getChartData() {
        logDebug(BaseWeatherActivity.class, "");
        ChartWidget.ChartInfo chartInfo = new ChartWidget.ChartInfo();
        final Cursor cursor = weatherCursor;
        if (cursor != null && !cursor.isClosed()) {
            final int count = cursor.getCount();
            if (count > 0) {
                int position = cursor.getPosition();
                if (position >= 0 && position < count) {
                    chartInfo.label = cursor.getString(1);
                    chartInfo.value = cursor.getInt(2);
                }
            }
        }
        return chartInfo;
    }

    public int getCurrentPageIndex() {
        return getPageIndex();
    }

    public Uri getSelectedUri() {
        return selectedUri;
    }

    /**
     * The || short-circuits, so the gesture detector sees only events that the view hierarchy did
     * not consume; a swipe that starts on a view that consumes touches does not switch pages.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        logDebug(BaseWeatherActivity.class, "");
        return super.dispatchTouchEvent(ev) || gestureDetector.onTouchEvent(ev);
    }

    /**
     * Moves pageCursor by delta with wrap-around and then loads that location into the hidden
     * page. For example, with 3 locations at row 2 and delta +1, the position becomes 3 and wraps
     * to 0. With one location or none, nothing happens.
     */
    public void moveToAdjacentPage(int delta) {
        logDebug(BaseWeatherActivity.class, "");
        final Cursor cursor = pageCursor;
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 1) {
                int position = cursor.getPosition();
                position += delta;
                if (position < 0) {
                    position = count - 1;
                }
                if (position >= count) {
                    position = 0;
                }
                // After wrapping, the target can equal the current row, for example when delta
                // equals the count; no reload is done then.
                if (position != cursor.getPosition()) {
                    if (cursor.moveToPosition(position)) {
                        final long locationId = cursor.getLong(0);
                        selectedUri = ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI,
                                locationId);
                        // The observer is moved from the old URI to the new one, so only the shown
                        // location's changes refresh the title.
                        if (locationObserver == null) {
                            locationObserver = new LocationObserver(handler);
                        } else {
                            contentResolver.unregisterContentObserver(locationObserver);
                        }
                        contentResolver.registerContentObserver(selectedUri, false, locationObserver);

                        // The selection is reset before the load because createLoadRequest reads
                        // selectedItem.
                        final int currentPageType = getPageIndex();
                        onSelectionReset(currentPageType);

                        loadAdjacentPage(delta > 0, locationId, currentPageType);
                    }
                }
            }
        }
    }

    /**
     * On page type 1 a location change restarts at item 0; other types keep the item.
     */
    public void onSelectionReset(int pageType) {
        if (pageType == 1) {
            setSelectedItem(0);
        }
    }

    /**
     * Rebinds the current page from a single slot with no cursor and flags 1, so bindPageData gets
     * a null cursor and bindPage updates the background.
     */
    public void reloadCurrentPage() {
        logDebug(BaseWeatherActivity.class, "");
        bindForecast(getCurrentPageView(), buildPageData(getPageIndex()), false);
    }

    /**
     * The title is empty unless weatherCursor is open and on a valid row. The action bar gets it
     * with a leading space, the page's title view gets it plain, and bit 2 of column 2 shows the
     * location icon.
     */
    public final void updateTitle(TextView titleView) {
        logDebug(BaseWeatherActivity.class, "");
        String title = "";
        int flags = 0;
        final Cursor cursor = weatherCursor;
        if (cursor != null && !cursor.isClosed()) {
            final int count = cursor.getCount();
            if (count > 0) {
                int position = cursor.getPosition();
                if (position >= 0 && position < count) {
                    title = cursor.getString(1);
                    flags = cursor.getInt(2);
                }
            }
        }
        String barTitle = ' ' + title;
        // requireNonNull throws if the activity has no action bar, so this method needs one.
        Objects.requireNonNull(getSupportActionBar()).setTitle(barTitle);
        if (titleView != null) {
            titleView.setText(title);
        }
        if ((flags & 2) != 0) {
            getSupportActionBar().setIcon(R.drawable.blue_location);
        } else {
            getSupportActionBar().setIcon((Drawable) null);
        }
    }

    public void setUpdatedTime(TextView updatedTimeView, long timestamp, String systemID) {
        logDebug(BaseWeatherActivity.class, "");
        if (updatedTimeView != null) {
            updatedTimeView.setText(WidgetUtils.formatObtainedTime(this, timestamp));
        }
    }

    public void setSelectedItem(int item) {
        selectedItem = item;
    }

    public void setSelectedUri(Uri newUri) {
        selectedUri = newUri;
    }

    /**
     * With animation the data is bound into the hidden child and shown with showNext; otherwise
     * the visible child is rebound and forced visible. The background image changes only when bit
     * 1 of flags is set.
     */
    public void bindPage(PageHolder pageHolder, int pageType, Drawable icon, int flags, boolean animate) {
        logDebug(BaseWeatherActivity.class, "");
        if (pageHolder.pageSwitcher != null) {
            Object pageData = getItemData(pageHolder, pageType);
            // Remembers the subtitle view of the page that was bound last.
            subtitleView = pageHolder.subtitleView;

            if (animate) {
                View nextView = pageHolder.pageSwitcher.getNextView();
                bindItemView(nextView, pageData, pageType);
                pageHolder.pageSwitcher.showNext();
            } else {
                View currentView = pageHolder.pageSwitcher.getCurrentView();
                bindItemView(currentView, pageData, pageType);
                currentView.setVisibility(View.VISIBLE);
            }
        }

        if (pageHolder.backgroundSwitcher != null && (flags & 1) != 0) {
            setSwitcherImage(pageHolder.backgroundSwitcher, icon, animate);
        }
    }

    public abstract boolean isPageEmpty(PageHolder pageHolder, int pageType);

    public abstract void bindItemView(View currentView, Object pageData, int pageType);

    public abstract Object getItemData(PageHolder pageHolder, int pageType);

    /**
     * Binds loaded slots to the page whose PageHolder is the view's tag. The sunrise and sunset
     * texts are computed first so the hooks can use them. If the view has no holder, every slot
     * cursor is closed, since nothing else would close it. Each watcher with non-zero flags turns
     * off animation for its slot.
     */
    public final void bindForecast(View view, ForecastCursors cursors, boolean animate) {
        logDebug(BaseWeatherActivity.class, "");
        ArrayList<ForecastCursors.ForecastSlot> slots = cursors.slots;

        loadLocationInfo();
        final int slotsSize = slots.size();
        if (slotsSize > 0) {
            setSelectedItem(slots.get(0).position);
        }

        final PageHolder pageHolder = (PageHolder) view.getTag();
        if (pageHolder == null) {
            for (int i = 0; i < slotsSize; i++) {
                slots.get(i).close();
            }
        } else {
            updateTitle(pageHolder.titleView);

            int currentContentFlags = 0;
            final Collection<ContentRowWatcher> watchers = locationStates.values();
            // The first watcher in the map's iteration order with flags 1 drives the last-update
            // view; if there is none, the current page's watcher is used, which may be null.
            for (ContentRowWatcher row : watchers) {
                if (row.flags == 1) {
                    if (pageHolder.lastUpdateView != null) {
                        pageHolder.lastUpdateView.set(row);
                    }
                    currentContentFlags = row.flags;
                    break;
                }
            }

            final int currentPageIndex = getPageIndex();
            ContentRowWatcher rowState = locationStates.get(currentPageIndex);
            if (pageHolder.lastUpdateView != null && currentContentFlags == 0) {
                pageHolder.lastUpdateView.set(rowState);
            }

            // Only the slot whose type equals the current page index is bound. The others go to
            // clearPage, whose default closes their cursors, so each slot cursor is used by
            // exactly one of the two paths.
            for (int i = 0; i < slotsSize; i++) {
                ForecastCursors.ForecastSlot slot = slots.get(i);
                int pageType1 = slot.type;
                Cursor cursor1 = slot.cursor;
                if (currentPageIndex == pageType1) {
                    int flags = rowState != null ? rowState.flags : 0;
                    bindPageData(pageHolder, cursor1, pageType1, animate && flags == 0);
                    bindPage(pageHolder, pageType1, slot.icon, slot.flags, animate && flags == 0);
                    // The update indicator shows only when the hook reports the page empty and its
                    // watcher has no flags.
                    setLastUpdateVisible(pageHolder, isPageEmpty(pageHolder, pageType1) && (flags == 0));
                } else {
                    ContentRowWatcher otherState = locationStates.get(pageType1);
                    int flags = otherState != null ? otherState.flags : 0;
                    clearPage(pageHolder, cursor1, pageType1, animate && flags == 0);
                }
            }
        }
    }

    public abstract void bindPageData(PageHolder pageHolder, Cursor cursor, int pageType, boolean animate);

    public abstract int getPageIndex();

    public abstract ViewSwitcher getViewSwitcher();

    public void showNextPage() {
        getViewSwitcher().showNext();
    }

    /**
     * Starts the transition to the hidden page; isNext picks the direction. Pages with a
     * background switcher use the SlideAnimation pair with clipping and animation caches turned
     * off, so the background can be drawn beyond the page bounds while sliding. The pair is reset
     * because the same instances are reused on every switch. Other pages use the resource
     * animations.
     */
    public final void animatePageSwitch(boolean isNext) {
        logDebug(BaseWeatherActivity.class, "");
        final ViewSwitcher viewSwitcher = getViewSwitcher();
        ViewGroup currentPage = (ViewGroup) getCurrentPageView();
        ViewGroup nextPage = (ViewGroup) getNextPageView();
        boolean isAnimateBackground = ((PageHolder) currentPage.getTag()).backgroundSwitcher != null;
        Animation inAnimation;
        Animation outAnimation;
        if (isNext) {
            if (isAnimateBackground) {
                viewSwitcher.setClipChildren(false);
                setPageClipToPadding(((PageHolder) currentPage.getTag()), false);
                setPageClipToPadding(((PageHolder) nextPage.getTag()), false);
                currentPage.setAnimationCacheEnabled(false);
                nextPage.setAnimationCacheEnabled(false);

                slideOutAnimation.reset();
                slideInAnimation.reset();

                outAnimation = slideOutAnimation;
                inAnimation = slideInAnimation;
            } else {
                if (slideLeftIn == null) {
                    slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
                    // Only in-animations get a PageSwitchListener, so the end-of-switch work runs
                    // once per switch and not twice.
                    slideLeftIn.setAnimationListener(new PageSwitchListener());
                }

                if (slideLeftOut == null)
                    slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);

                inAnimation = slideLeftIn;
                outAnimation = slideLeftOut;
            }
        } else {
            if (isAnimateBackground) {
                viewSwitcher.setClipChildren(false);
                setPageClipToPadding(((PageHolder) currentPage.getTag()), false);
                setPageClipToPadding(((PageHolder) nextPage.getTag()), false);
                currentPage.setAnimationCacheEnabled(false);
                nextPage.setAnimationCacheEnabled(false);

                reverseSlideOutAnimation.reset();
                reverseSlideInAnimation.reset();

                outAnimation = reverseSlideOutAnimation;
                inAnimation = reverseSlideInAnimation;
            } else {
                if (slideRightIn == null) {
                    slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
                    slideRightIn.setAnimationListener(new PageSwitchListener());
                }
                if (slideRightOut == null)
                    slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
                inAnimation = slideRightIn;
                outAnimation = slideRightOut;
            }
        }
        // The out and in animations must be set before showNextPage for the switcher to use them
        // on this switch.
        viewSwitcher.setOutAnimation(outAnimation);
        viewSwitcher.setInAnimation(inAnimation);
        showNextPage();
    }

    /**
     * Any watcher change reloads under id 200 with page type 2; onQueryLoaded treats 200 as an
     * update of the current page that merges watchers and animates.
     */
    @Override
    public void onRowUpdated(long rowId, int flags) {
        logDebug(BaseWeatherActivity.class, "");
        startLoad(200, null, rowId, flags, 2);
    }

    /**
     * Any pending request under the same id is cancelled before the new one is queued; restartLoad
     * does the same through requestPrimary instead of requestSecondary.
     */
    public void startLoad(int loaderId, Object argument, long rowId, int flags, int pageType) {
        logDebug(BaseWeatherActivity.class, "");
        weatherLoader.cancel(loaderId);
        weatherLoader.requestSecondary(loaderId, argument, createLoadRequest(loaderId, rowId, flags, pageType));
    }

    /**
     * Asks for the current item's icon under id 201, and only when the page has data; the result
     * arrives in onDrawableLoaded.
     */
    public void requestForecastRefresh() {
        logDebug(BaseWeatherActivity.class, "");
        int pageIndex = getPageIndex();
        Object pageData = getItemData((PageHolder) getCurrentPageView().getTag(), pageIndex);
        if (pageData != null) {
            weatherLoader.cancel(201);
            weatherLoader.requestDrawable(
                    201, null, new IconLoader(extractItemId(pageData)));
        }
    }

    public void restartLoad(int loaderId, Object argument, long rowId, int flags, int pageType) {
        logDebug(BaseWeatherActivity.class, "");
        weatherLoader.cancel(loaderId);
        weatherLoader.requestPrimary(loaderId, argument, createLoadRequest(loaderId, rowId, flags, pageType));
    }

    /**
     * When finishing, all state is released and the delivered cursors are closed instead of bound.
     * Otherwise pageCursor is set before bindForecast because loadLocationInfo reads its position;
     * the old cursors are closed by the setters.
     */
    @Override
    public void onCursorLoaded(int loaderId, Object argument, ForecastCursors cursors) {
        logDebug(BaseWeatherActivity.class, "");
        if (isFinishing()) {
            clearData();
            cursors.close();
            return;
        }
        setPageCursor(cursors.locationIds);
        setWeatherCursor(cursors.location);
        resetLocations(contentResolver, cursors.types);
        bindForecast(getCurrentPageView(), cursors, false);
    }

    /**
     * The current page index is passed as the flags argument and 0 as the page type.
     */
    public void loadAdjacentPage(boolean isNext, long rowId, int currentPage) {
        logDebug(BaseWeatherActivity.class, "");
        // 101 loads the next location, 102 the previous one
        startLoad(
                isNext ? 101 : 102,
                null, rowId, currentPage, 0);
    }

    public void setLastUpdateVisible(PageHolder pageHolder, boolean updateIsVisible) {
        logDebug(BaseWeatherActivity.class, "");
        View updateIndicator = pageHolder.updateIndicator;
        if (updateIndicator != null) {
            if (updateIsVisible) {
                updateIndicator.setVisibility(View.VISIBLE);
            } else {
                updateIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads every row of typesCursor, rewinding first, and binds the watcher for the page index in
     * column 3, creating it if needed. If two rows share an index, the later one rebinds the same
     * watcher. The cursor is closed here, so callers hand over ownership.
     */
    public final void updateLocationsFrom(ContentResolver contentResolver, Cursor typesCursor) {
        logDebug(BaseWeatherActivity.class, "");
        final HashMap<Integer, ContentRowWatcher> states = locationStates;
        if (typesCursor != null) {
            typesCursor.moveToPosition(-1);
            while (typesCursor.moveToNext()) {
                int pageIndex = typesCursor.getInt(3);
                ContentRowWatcher row = states.get(pageIndex);
                if (row == null) {
                    row = new ContentRowWatcher(handler, this);
                    states.put(pageIndex, row);
                }
                row.bind(contentResolver, typesCursor);
            }
            typesCursor.close();
        }
    }

    public abstract String getMimeType();

    /**
     * Fills sunriseText and sunsetText for the location at pageCursor's position. Both are cleared
     * first, so they stay empty when the query fails, the row is missing, the sun does not rise or
     * set that day, or reading throws.
     */
    public void loadLocationInfo() {
        logDebug(BaseWeatherActivity.class, "");
        String[] projection = new String[]{
                "_id",
                "latitude",
                "longitude",
                "time_offset"
        };

        sunriseText = "";
        sunsetText = "";

        if (contentResolver != null && pageCursor != null) {
            Cursor cursor = contentResolver.query(WeatherContract.ForecastLocationTable.WITH_CURRENT_CONDITIONS_URI,
                    projection, null, null, "sort_order ASC");

            if (cursor == null) {
                if (cursor != null) cursor.close();
                return;
            }

            try {
                int position = pageCursor.getPosition();
                // moveToFirst followed by move(position) lands on row position, for example row 2
                // for position 2; it fails when the query has fewer rows. The two queries must
                // list locations in the same order for the rows to match.
                if (position > -1 && cursor.moveToFirst() && cursor.move(position)) {
                    double latitude;
                    double longitude;
                    long timeOffset;
                    Date sunrise;
                    Date sunset;
                    StringBuilder stringBuilder;
                    try {
                        latitude = cursor.getDouble(1);
                        longitude = cursor.getDouble(2);
                        timeOffset = cursor.getLong(3);

                        // Computes today's rise and set for the row's coordinates; getRise or
                        // getSet gives null when that event does not happen in the search window,
                        // and the matching text then stays empty.
                        SunTimes sunTimeCalculator =
                                SunTimes.compute().today()
                                        .at(latitude, longitude)
                                        .execute();

                        sunrise = sunTimeCalculator.getRise();
                        sunset = sunTimeCalculator.getSet();
                        stringBuilder = new StringBuilder();


                        if (sunrise != null) {
                            stringBuilder.setLength(0);
                            // The epoch time is formatted using the row's time_offset column.
                            WidgetUtils.appendDateTime(this, stringBuilder, sunrise.getTime() , timeOffset, 1024);
                            sunriseText = stringBuilder.toString();
                        }
                        if (sunset != null) {
                            stringBuilder.setLength(0);
                            WidgetUtils.appendDateTime(this, stringBuilder, sunset.getTime(), timeOffset, 1024);
                            sunsetText = stringBuilder.toString();
                        }
                    } catch (Exception e) {
                        logWarning(WeatherContract.class, e.getLocalizedMessage());
                        log(WeatherContract.class, "Exception while trying get current location info from cursor");
                        logException(WeatherContract.class, e);
                    }
                } else {
                    log(WeatherContract.class, "Empty cursor");
                }
            } finally {
                // The query cursor is closed on every path once it is non-null.
                cursor.close();
            }

        }
    }

    /**
     * Turns the window's progress indicator on or off and passes the state to the current page's
     * holder through onLoadingStateChanged, which subclasses can override.
     */
    public final void setLoadingVisible(boolean isVisible) {
        logDebug(BaseWeatherActivity.class, "" + isVisible);
        setProgressBarIndeterminateVisibility(isVisible);
        ViewAnimator animator = getViewSwitcher();
        if (animator != null) {
            View currentView = animator.getCurrentView();
            if (currentView != null) {
                PageHolder pageHolder = (PageHolder) currentView.getTag();
                if (pageHolder != null) {
                    onLoadingStateChanged(pageHolder, isVisible);
                }
            }
        }
    }

    public void onLoadingStateChanged(PageHolder pageHolder, boolean isVisible) {
        View progressBar = pageHolder.progressBar;
        if (progressBar != null) {
            progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Gives a slide distance: the larger of parentWidth and the background's right edge in window
     * coordinates (left + width), times percent. For example, parent 1080 with the background at
     * left 0 and width 1400 gives 1400, and percent -1 gives -1400. SlideAnimation passes its
     * reverse flag as isIn, so forward slides measure the hidden page and reverse slides the
     * visible one.
     */
    public final float computeSlideDistance(boolean isIn, float percent, int parentWidth) {
        logDebug(BaseWeatherActivity.class, "");
        View page = isIn ? getCurrentPageView() : getNextPageView();
        PageHolder pageHolder = (PageHolder) page.getTag();
        float result = parentWidth;
        if (pageHolder != null && pageHolder.backgroundSwitcher != null) {
            Rect bounds = new Rect();
            if (pageHolder.backgroundSwitcher.getGlobalVisibleRect(bounds)) {
                int imageWidth = bounds.left + pageHolder.backgroundSwitcher.getWidth();
                if (imageWidth > parentWidth) {
                    result = imageWidth;
                }
            }
        }
        return result * percent;
    }

    /**
     * Default used by onDrawableLoaded: always animate the background change.
     */
    public boolean shouldAnimatePage(View currentPage, int currentPageIndex) {
        return true;
    }

    public boolean canSelectItem(View details, int selectedItem) {
        return true;
    }

    /**
     * Replaces only weatherCursor; pageCursor stays as it is. Id 200 merges watchers into the
     * existing map and animates, and any other id unbinds all watchers first and binds without
     * animation. For 101 and 102 the data goes into the hidden page, which is then slid in.
     */
    @Override
    public void onQueryLoaded(int loaderId, Object argument, ForecastCursors cursors) {
        logDebug(BaseWeatherActivity.class, "");
        if (isFinishing()) {
            clearData();
            cursors.close();
            return;
        }

        setWeatherCursor(cursors.location);

        final boolean animate;
        if (loaderId == 200) {
            updateLocationsFrom(contentResolver, cursors.types);
            animate = true;
        } else {
            resetLocations(contentResolver, cursors.types);
            animate = false;
        }

        if (loaderId == 101
                || loaderId == 102) {
            bindForecast(getNextPageView(), cursors, false);
            animatePageSwitch(loaderId == 101);
        } else {
            ViewGroup currentPage = (ViewGroup) getCurrentPageView();
            ViewGroup nextPage = (ViewGroup) getNextPageView();

            // Restores the clipping and caching that animatePageSwitch turned off, before binding
            // in place.
            getViewSwitcher().setClipChildren(true);
            setPageClipToPadding((PageHolder) currentPage.getTag(), true);
            setPageClipToPadding((PageHolder) nextPage.getTag(), true);
            currentPage.setAnimationCacheEnabled(true);
            nextPage.setAnimationCacheEnabled(true);

            bindForecast(currentPage, cursors, animate);
        }
    }

    /**
     * Unbinds every known watcher with a null cursor, then binds those named by typesCursor;
     * watchers not named stay in the map, unbound. Passing null only unbinds.
     */
    public final void resetLocations(ContentResolver contentResolver, Cursor typesCursor) {
        logDebug(BaseWeatherActivity.class, "");
        final Collection<ContentRowWatcher> states = locationStates.values();
        for (ContentRowWatcher state : states) {
            state.bind(contentResolver, null);
        }
        updateLocationsFrom(contentResolver, typesCursor);
    }

    /**
     * A loaded icon is used only if its id matches the current item; a stale result, or no result,
     * falls back to IconLoader.loadIcon. Flags 1 makes bindPage update the background.
     */
    @Override
    public void onDrawableLoaded(int loaderId, Object argument, IconResult loadResult) {
        logDebug(BaseWeatherActivity.class, "");
        final View currentPage = getCurrentPageView();
        final int currentPageType = getPageIndex();
        final PageHolder pageHolder = (PageHolder) currentPage.getTag();

        Object pageData = getItemData(pageHolder, currentPageType);
        Drawable icon = null;
        if (pageData != null) {
            int iconId = extractItemId(pageData);
            if (loadResult != null && iconId == loadResult.iconId) {
                icon = loadResult.icon;
            }
            if (icon == null) {
                icon = IconLoader.loadIcon(this, iconId);
            }
        }

        boolean animate = shouldAnimatePage(currentPage, currentPageType);
        bindPage(pageHolder, currentPageType, icon, 1, animate);
    }

    /**
     * A failed query still delivers cursors, which are closed here because nothing binds them.
     */
    @Override
    public void onQueryFailed(int loaderId, Object argument, ForecastCursors cursors) {
        logDebug(BaseWeatherActivity.class, "");
        cursors.close();
    }

    /**
     * Takes ownership of newCursor and closes the previous one; null just releases it.
     */
    public void setWeatherCursor(Cursor newCursor) {
        logDebug(BaseWeatherActivity.class, "");
        if (weatherCursor != null) {
            weatherCursor.close();
        }
        weatherCursor = newCursor;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logDebug(BaseWeatherActivity.class, "");

        // Code 50 is the report screen started by weatherUpdateReceiver; extra button 5 or 1 ends
        // this activity. On code 31 the selected location is flagged for the notification if the
        // preference enables it.
        switch (requestCode) {
            case 31:
                if (ForecastPrefs.isNotificationEnabled(PreferenceManager.getDefaultSharedPreferences(this))) {
                    setNotificationEnabled(this, contentResolver, getSelectedId(), true);
                }
                break;
            case 50:
                if (data != null) {
                    final Bundle extras = data.getExtras();
                    if (extras != null) {
                        final int extraButton = extras.getInt("com.syvanex.forecaweather.EXTRA_EXTRA_BUTTON", 0);

                        if (extraButton == 5 || extraButton == 1) {
                            finish();
                        }
                    }
                }
                break;
        }
    }

    /**
     * State comes from the saved bundle if there is one, otherwise from the launching intent's
     * data and extra; errorCode is only restored from saved state. The receivers' filters are
     * built here and registered in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        logDebug(BaseWeatherActivity.class, "");
        super.onCreate(savedInstanceState);

        adHelper = new AdBannerHelper(this);

        final Intent intent = getIntent();
        if (savedInstanceState == null) {
            selectedUri = intent.getData();
            selectedItem = intent.getIntExtra("com.syvanex.forecaweather.SELECTED_ITEM", -1);
        } else {
            selectedUri = savedInstanceState.getParcelable("com.syvanex.forecaweather.SELECTED_URI");
            selectedItem = savedInstanceState.getInt("com.syvanex.forecaweather.SELECTED_ITEM", -1);
            errorCode = savedInstanceState.getInt("com.syvanex.forecaweather.EXTRA_ERROR_CODE", 0);
        }

        contentResolver = getContentResolver();
        weatherLoader = new ForecastLoader(getApplicationContext(), this);
        gestureDetector = new GestureDetector(this, this);

        Animation popIn = AnimationUtils.loadAnimation(this, R.anim.scale_in);
        Animation popOut = AnimationUtils.loadAnimation(this, R.anim.scale_out);
        popIn.setAnimationListener(new ChainedAnimationListener(popOut));
        popOut.setAnimationListener(new ChainedAnimationListener(popIn));

        PageSwitchListener pageSwitchListener = new PageSwitchListener();

        // size type 100 is resolved against the width of the page background
        slideOutAnimation = new SlideAnimation(Animation.ABSOLUTE,
                0F, 100, -1F, false);

        // Forward slide: the new page starts one background-width to the right and the old one
        // leaves to the left; the reverse pair mirrors this. All four run for 400 ms.
        slideInAnimation = new SlideAnimation(100,
                1F, Animation.ABSOLUTE, 0F, false);
        slideInAnimation.setDuration(400);
        slideInAnimation.setAnimationListener(pageSwitchListener);

        slideOutAnimation.setDuration(400);

        reverseSlideOutAnimation = new SlideAnimation(Animation.ABSOLUTE,
                0F, 100, 1F, true);

        reverseSlideInAnimation = new SlideAnimation(100,
                -1F, Animation.ABSOLUTE, 0F, true);
        reverseSlideInAnimation.setDuration(400);
        reverseSlideInAnimation.setAnimationListener(pageSwitchListener);

        reverseSlideOutAnimation.setDuration(400);

        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        updateFilter = new IntentFilter();
        updateFilter.addAction("com.syvanex.forecaweather.weatherupdate.start");
        updateFilter.addAction("com.syvanex.forecaweather.weatherupdate.complete");


        // For example, density 1.5 turns 50 into 75; the int field takes the truncated product.
        if (displayDensity == 0) {
            displayDensity = getResources().getDisplayMetrics().density;
            if (displayDensity != 1) {
                minFlingDistance *= displayDensity;
            }
        }

        // The reminder flag is written and committed on every creation, before the defaults are
        // applied.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hide_autoupdate_reminder", true);
        editor.commit();

        ForecastPrefs.applyDefaults(prefs, true, true,
                127,
                60,
                0L,
                0L);

        ForecastPrefs.initialize(this);

        WeatherUpdater.updateTemperatureNotification(this, false);
    }

    /**
     * clearData closes the cursors and unbinds watchers; clearing the loader callback keeps late
     * results from reaching this activity.
     */
    @Override
    public void onDestroy() {
        logDebug(BaseWeatherActivity.class, "");
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        adHelper = null;
        clearData();
        weatherLoader.setCallback(null);
        super.onDestroy();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * A fling counts when it moves at least minFlingDistance pixels and more horizontally than
     * vertically. For example, x going from 500 to 300 gives deltaX 200, which is positive, so the
     * next location (+1) loads; a rightward fling goes to the previous one.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        logDebug(BaseWeatherActivity.class, "");
        boolean result = false;

        if (e1 != null && e2 != null) {

            int deltaX = (int) e1.getX() - (int) e2.getX();
            int swipeX = Math.abs(deltaX);
            int swipeY = Math.abs((int) e1.getY() - (int) e2.getY());

            if (swipeX >= minFlingDistance && swipeX > swipeY) {
                moveToAdjacentPage(deltaX > 0 ? 1 : -1);
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        logDebug(BaseWeatherActivity.class, "");
        boolean result = false;
        // Home and Back are consumed and passed to the ad helper, so the default Back handling in
        // super is skipped.
        if (keyCode == KeyEvent.KEYCODE_HOME
                || keyCode == KeyEvent.KEYCODE_BACK) {
            result = true;
            adHelper.handleExit(true, this);
        } else
            result = super.onKeyDown(keyCode, msg);

        return result;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * The locations list replaces this activity by finishing it; adding a location starts a pick
     * with request code 10.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logDebug(BaseWeatherActivity.class, "");
        switch (item.getItemId()) {
            case R.id.menu_locations:
                ForecastLocationsActivity.showLocations(this);
                finish();
                return true;
            case R.id.menu_settings:
                WeatherPreferenceActivity.start(this);
                return true;
            case R.id.menu_add:
                AddLocationActivity.launchPick(this, 10);
                return true;
            case R.id.menu_disable_notification:
                setNotificationEnabled(this, contentResolver, getSelectedId(), false);
                return true;
            case R.id.menu_enable_notification:
                setNotificationEnabled(this, contentResolver, getSelectedId(), true);
                return true;
            case R.id.menu_change_display_name:
                if (displayNameDialog == null)
                    displayNameDialog = new DisplayNameEditor();
                displayNameDialog.createDialog(this, contentResolver, getSelectedId()).show();
                return true;
            case R.id.menu_update:
                // A manual update is queued only when a network is available; otherwise a toast
                // explains why.
                if (WidgetUtils.isNetworkAvailable(this)) {
                    WeatherContract.enqueueUpdate(this, getSelectedId(), getCurrentPageIndex());
                } else {
                    WidgetUtils.showToast(this, R.string.no_network_message, true);
                }
                return true;
            case R.id.menu_about:
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_launcher_weather)
                        .setTitle(R.string.menu_about)
                        .setView(LayoutInflater.from(this).inflate(R.layout.about, null))
                        .setPositiveButton(R.string.done, null).create().show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes onResume's registrations; the two receivers must be registered at this point, which
     * onResume ensures.
     */
    @Override
    public void onPause() {
        logDebug(BaseWeatherActivity.class, "");
        if (locationObserver != null)
            contentResolver.unregisterContentObserver(locationObserver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(weatherUpdateReceiver);
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        logDebug(BaseWeatherActivity.class, "");
        switch (id) {
            // Relies on displayNameDialog having been created by the change-display-name menu
            // action before dialog 97 is prepared.
            case 97:
                displayNameDialog.refreshDialog((AlertDialog) dialog, this, contentResolver, getSelectedId());
                break;
        }
    }

    /**
     * Preferences are reloaded and the update indicator hidden before the receivers are
     * registered. A reschedule and an update for the shown location are then queued, and loader
     * 100 is restarted so the page binds fresh data.
     */
    @Override
    public void onResume() {
        logDebug(BaseWeatherActivity.class, "");
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        WeatherPrefs.getInstance(this).load(PreferenceManager.getDefaultSharedPreferences(this));

        setLastUpdateVisible((PageHolder) getCurrentPageView().getTag(), false);

        registerReceiver(connectivityReceiver, connectivityFilter);
        WidgetUtils.registerAppReceiver(this, weatherUpdateReceiver, updateFilter);

        final long rowId = getSelectedId();
        final int pageIndex = getPageIndex();

        WeatherContract.enqueueReschedule(this);
        WeatherContract.enqueueUpdate(this, rowId, pageIndex);

        restartLoad(100, null, rowId, pageIndex, 0);
    }

    /**
     * Also writes the current URI and MIME type into the launching intent, so an activity rebuilt
     * from that intent opens the shown location.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        logDebug(BaseWeatherActivity.class, "");
        final Intent intent = getIntent();
        final Uri currentUri = selectedUri;
        final String mimeType = getMimeType();
        intent.setDataAndType(currentUri, mimeType);
        super.onSaveInstanceState(outState);
        outState.putParcelable("com.syvanex.forecaweather.SELECTED_URI", currentUri);
        outState.putInt("com.syvanex.forecaweather.SELECTED_ITEM", selectedItem);
        outState.putInt("com.syvanex.forecaweather.EXTRA_ERROR_CODE", errorCode);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        logDebug(BaseWeatherActivity.class, "");
        // A change of the stored last-location latitude redraws the content view.
        if (key.equals(AppPreferences.lastLocationLatKey)) {
            getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * onStart and onStop pair the preference listener registration; onStop also unbinds every
     * watcher.
     */
    @Override
    public void onStart() {
        logDebug(BaseWeatherActivity.class, "");
        super.onStart();
        AppPreferences.getInstance().registerListener(this);
        WidgetUtils.showWhatsNewDialog(this);
    }

    @Override
    public void onStop() {
        logDebug(BaseWeatherActivity.class, "");
        resetLocations(contentResolver, null);
        AppPreferences.getInstance().unregisterListener(this);
        super.onStop();
    }

    /**
     * Views of one page, stored as that page's view tag; any field may be null, and callers check
     * each before use.
     */
    public static class PageHolder {
        public ViewSwitcher pageSwitcher;
        public View updateIndicator;
        public LastUpdateView lastUpdateView;
        public ImageSwitcher backgroundSwitcher;

        public TextView titleView;
        public TextView subtitleView;
        public ProgressBar progressBar;
        public ViewGroup pageContainer;
    }

    /**
     * Takes ownership of newCursor and closes the previous cursor. When the new cursor is on a
     * valid row, selectedUri follows its column 0 id and the observer moves to that URI; a cursor
     * at position -1 leaves the selection unchanged.
     */
    public final void setPageCursor(Cursor newCursor) {
        logDebug(BaseWeatherActivity.class, "");
        if (pageCursor != null) {
            pageCursor.close();
        }
        pageCursor = newCursor;
        if (newCursor != null) {
            int count = newCursor.getCount();
            if (count > 0) {
                int position = newCursor.getPosition();
                if (position >= 0 && position < count) {
                    selectedUri = ContentUris.withAppendedId(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI,
                            newCursor.getLong(0));
                    if (locationObserver == null) {
                        locationObserver = new LocationObserver(handler);
                    } else {
                        contentResolver.unregisterContentObserver(locationObserver);
                    }
                    contentResolver.registerContentObserver(selectedUri, false, locationObserver);
                }
            }
        }
    }

    /**
     * The default only closes the slot cursor that bindForecast did not bind.
     */
    public void clearPage(PageHolder holder, Cursor cursor, int pageType, boolean animate) {
        logDebug(BaseWeatherActivity.class, "");
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Cursors are released and watchers unbound before the map is cleared, so no watcher stays
     * bound after it is dropped.
     */
    public void clearData() {
        logDebug(BaseWeatherActivity.class, "");
        final ContentResolver contentResolver = this.contentResolver;
        setPageCursor(null);
        setWeatherCursor(null);
        resetLocations(contentResolver, null);
        clearImages(getCurrentPageView());
        clearImages(getNextPageView());
        locationStates.clear();
    }

    public void clearImages(View view) {
        logDebug(BaseWeatherActivity.class, "");
        PageHolder pageHolder = (PageHolder) view.getTag();
        if (pageHolder != null && pageHolder.backgroundSwitcher != null) {
            setImage((ImageView) pageHolder.backgroundSwitcher.getCurrentView(), null);
            setImage((ImageView) pageHolder.backgroundSwitcher.getNextView(), null);
        }
    }

    public View getCurrentPageView() {
        return getViewSwitcher().getCurrentView();
    }

    /**
     * Returns 1 for every input.
     */
    public int getPageType(int pageType) {
        return 1;
    }


    /**
     * When a switch ends, the page that slid out (now the hidden child) loses its background
     * images, and an update check is queued for the location now shown.
     */
    public class PageSwitchListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            logDebug(PageSwitchListener.class, "");
            BaseWeatherActivity.this.clearImages(getNextPageView());
            WeatherContract.enqueueCheckUpdate(BaseWeatherActivity.this, getSelectedId(), getCurrentPageIndex());
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * Stores the animation given at construction; its callbacks only log the end.
     */
    public static class ChainedAnimationListener implements Animation.AnimationListener {
        public Animation chainedAnimation;

        public ChainedAnimationListener(Animation animation) {
            super();
            chainedAnimation = animation;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            logDebug(ChainedAnimationListener.class, "");

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * Watches the shown location's row. On a change it requeries weatherCursor, puts it back on
     * its earlier position if that row still exists, and refreshes the title. Nothing happens
     * while the page has no title view or the cursor is empty.
     */
    public class LocationObserver extends ContentObserver {

        public LocationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            logDebug(LocationObserver.class, "");
            PageHolder pageHolder = (PageHolder) getCurrentPageView().getTag();
            if (pageHolder == null || pageHolder.titleView == null) {
                return;
            }
            Cursor cursor = getWeatherCursorOf(BaseWeatherActivity.this);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                int position = cursor.getPosition();
                // requery can move the cursor, so the saved position is restored afterwards when
                // it is still in range.
                cursor.requery();
                int count = cursor.getCount();
                if (position >= 0 && position < count) {
                    cursor.moveToPosition(position);
                }
                refreshTitle(BaseWeatherActivity.this, pageHolder.titleView);
            }
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    }

    /**
     * Horizontal translation whose start and end can use size type 100, which resolveSize measures
     * against the page background.
     */
    public class SlideAnimation extends Animation {
        public float startOffset;
        public float endOffset;
        public final int endType;
        public final int startType;
        public final float endValue;
        public final float startValue;
        public final boolean reverse;

        public SlideAnimation(int startType, float startValue, int endType, float endValue, boolean reverse) {
            super();
            this.startValue = startValue;
            this.endValue = endValue;
            this.startType = startType;
            this.endType = endType;
            this.reverse = reverse;
        }

        @Override
        public float resolveSize(int type, float value, int size, int parentSize) {
            logDebug(SlideAnimation.class, "");
            // 100: a fraction of the parent width, widened to the page background when it is wider
            if (type == 100) {
                return getSlideOffset(BaseWeatherActivity.this, reverse, value, parentSize);
            }
            return super.resolveSize(type, value, size, parentSize);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            logDebug(SlideAnimation.class, "");
            super.initialize(width, height, parentWidth, parentHeight);

            // Offsets are resolved once, each time the animation is initialized, so the background
            // width is measured at the start of each run.
            startOffset = resolveSize(startType, startValue, width, parentWidth);
            endOffset = resolveSize(endType, endValue, width, parentWidth);
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            logDebug(SlideAnimation.class, "");
            // Linear interpolation between the offsets; for example, start 1400, end 0 and time
            // 0.25 give dx 1050.
            float dx = startOffset;
            if (startOffset != endOffset) {
                dx += (endOffset - startOffset) * interpolatedTime;
            }
            t.getMatrix().setTranslate(dx, 0);
        }
    }

}
