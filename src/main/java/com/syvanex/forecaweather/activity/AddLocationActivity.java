/*
 * Lets the user search for a place by typed or spoken text, lists the matches held by
 * LocationManager, and stores the chosen one in the forecast location table. Editing the field
 * turns the go button on or off. Enter, the search key or the go button submit the trimmed text,
 * which is sent to the searcher only when the network is up. The adapter observes the searcher and
 * redraws when its entries change. A click on a result either adds it or, when a row with the same
 * key already exists, first asks through a dialog. When opened for pick or get-content, the screen
 * returns the new row's URI and closes after a successful insert.
 */
package com.syvanex.forecaweather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.LocationManager;
import com.syvanex.forecaweather.provider.PWLocation;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.util.AppLog;

import app.weather.WidgetUtils;

import java.util.ArrayList;

/**
 * Activity for adding additional locations, including voice search.
 */
public class AddLocationActivity extends AppCompatActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Stored in resultMode for pick launches; the default of zero means view mode, where adding a
	 * location leaves the screen open.
	 */
	private static final int RESULT_PICK = 2;
	/**
	 * Shares the value 1 with MENU_CURRENT_LOCATION, which is harmless because dialog ids and menu
	 * item ids are separate id spaces.
	 */
	private static final int DIALOG_DUPLICATE = 1;
	private static final int MENU_CURRENT_LOCATION = 1;
	/**
	 * Lets onActivityResult recognise the speech recognizer's reply among other results.
	 */
	private static final int REQUEST_VOICE_SEARCH = 1235;

	/**
	 * Bundle key under which pendingLocation survives recreation, so the duplicate dialog can
	 * still add and name the same location.
	 */
	private static final String STATE_LOCATION_TO_ADD =
			"com.syvanex.forecaweather.search.locationtoadd";

	public LocationManager searcher;
	public SearchResultAdapter resultsAdapter;
	public ContentResolver contentResolver;
	public EditText searchText;
	public Button searchGoButton;
	public ImageButton voiceButton;
	public int resultMode;

	/**
	 * The result clicked last, kept so the duplicate dialog's confirm button can add it after the
	 * click handler has returned.
	 */
	public PWLocation pendingLocation;
	/**
	 * Bare recognizer intent with no extras; it is used to test whether any recognizer is
	 * installed and, as a copy with a prompt, to start one.
	 */
	public Intent voiceIntent;

	public final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(
				CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			onSearchTextChanged();
		}
	};

	public final View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// The "enter" key starts the search when it is released.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					v.cancelLongPress();
					submitSearch();
				}
				// Returning true for both press and release consumes enter, so the text field
				// never handles it itself.
				return true;
			}
			return false;
		}
	};

	/**
	 * View mode: added locations are stored, but nothing is returned to the caller.
	 */
	public static void launchView(Context context) {
		Intent intent = new Intent(context, AddLocationActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		context.startActivity(intent);
	}

	/**
	 * After a successful insert the caller receives RESULT_OK and the new location's URI under
	 * requestCode.
	 */
	public static void launchPick(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, AddLocationActivity.class);
		intent.setAction(Intent.ACTION_PICK);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * insertLocation returns the new row id; any value above zero counts as success, and anything
	 * else shows the error toast and leaves the screen open.
	 */
	public final void addLocation(final PWLocation location) {
		long locationId = WeatherContract.ForecastLocationTable
				.insertLocation(this, contentResolver, location);
		if (locationId > 0) {
			// In pick mode the screen closes after a successful insert and returns the new row's URI,
			// which the locations list passes on. finish() only schedules closing, so the toast
			// below is still shown.
			if (resultMode == RESULT_PICK) setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(
					WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, locationId)));
			if (resultMode == RESULT_PICK) finish();

			// notify user the location has been successfully added.
			WidgetUtils.showFormattedToast(this, R.string.success_added, location.getFullName());
		} else {
			// notify user with error
			WidgetUtils.showFormattedToast(this, R.string.error_adding_location,
					location.getFullName());
		}
	}

	/**
	 * Stops any running query and clears the searcher's entries.
	 */
	public final void releaseSearcher() {
		searcher.cancelSearch();
		searcher.clearEntries();
	}

	/**
	 * Copies the intent so the stored voiceIntent stays free of extras, then asks for free-form
	 * speech with a localized prompt.
	 */
	public final Intent withVoicePrompt(Intent intent) {
		intent = new Intent(intent);
		intent.putExtra(
				RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				getResources().getString(R.string.voice_search_prompt));
		return intent;
	}

	/**
	 * Whitespace-only text counts as empty; for example, "   " has a trimmed length of 0.
	 */
	public final boolean isSearchTextEmpty() {
		return TextUtils.getTrimmedLength(searchText.getText()) == 0;
	}

	/**
	 * Must run after setContentView because it looks up views; the go button starts disabled
	 * because the field starts empty.
	 */
	private void initViews() {
		contentResolver = getContentResolver();

		searchGoButton = (Button) findViewById(R.id.search_go_btn);
		searchGoButton.setOnClickListener(this);
		searchGoButton.setEnabled(false);

		voiceButton = (ImageButton) findViewById(R.id.search_voice_btn);
		voiceButton.setOnClickListener(this);

		searchText = (EditText) findViewById(R.id.search_src_text);
		searchText.addTextChangedListener(textWatcher);
		searchText.setOnKeyListener(keyListener);

		searcher = LocationManager.getInstance(this);

		resultsAdapter = new SearchResultAdapter(this);
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(resultsAdapter);
		listView.setOnItemClickListener(this);

		voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		updateVoiceButtonVisibility();
	}

	/**
	 * Also drops focusability, so keyboard navigation skips the disabled button.
	 */
	public final void onSearchTextChanged() {
		boolean empty = isSearchTextEmpty();
		searchGoButton.setEnabled(!empty);
		searchGoButton.setFocusable(!empty);
	}

	/**
	 * Hides the microphone when no activity can handle the recognition intent, so voiceSearch can
	 * only start when a recognizer exists.
	 */
	public final void updateVoiceButtonVisibility() {
		PackageManager pm = getPackageManager();
		voiceButton.setVisibility(
				pm.resolveActivity(voiceIntent, PackageManager.MATCH_DEFAULT_ONLY) != null
						? View.VISIBLE : View.GONE);
	}

	/**
	 * The query is trimmed, so "  Oslo " is searched as "Oslo".
	 */
	public final void submitSearch() {
		if (isSearchTextEmpty()) return;
		searchLocations(searchText.getText().toString().trim());
	}

	/**
	 * Results come back through the searcher's observers rather than a return value; without a
	 * network nothing is requested and only a toast appears.
	 */
	public final void searchLocations(String query) {
		if (WidgetUtils.isNetworkAvailable(this))
			searcher.requestWeatherForQuery(query);
		else
			WidgetUtils.showToast(this, R.string.no_network_message, true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The first match is written into the field, which also updates the go button through the
		// text watcher, and is then searched at once.
		if (requestCode == REQUEST_VOICE_SEARCH && resultCode == RESULT_OK) {
			ArrayList<String> matches =
					data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			searchText.setText(matches.get(0));
			submitSearch();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.search_go_btn:
				submitSearch();
				break;
			case R.id.search_voice_btn:
				voiceSearch();
				break;
			default:
				break;
		}
	}

	private void voiceSearch() {
		startActivityForResult(withVoicePrompt(voiceIntent), REQUEST_VOICE_SEARCH);
	}

	/**
	 * Both ACTION_PICK and ACTION_GET_CONTENT select pick mode; any other action, including
	 * ACTION_VIEW from launchView, leaves resultMode at 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_PICK.equals(action)) {
			resultMode = RESULT_PICK;
		} else if (Intent.ACTION_GET_CONTENT.equals(action)) {
			resultMode = RESULT_PICK;
		}
		setContentView(R.layout.add_location);
		initViews();
	}

	/**
	 * A managed dialog is built once and then cached, so its title here is only the first value;
	 * onPrepareDialog refreshes it. A single space stands in for a missing location.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		if (id == DIALOG_DUPLICATE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			return builder
					.setTitle(pendingLocation != null ? pendingLocation.getFullName() : " ")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.dialog_location_exists_message)
					.setPositiveButton(R.string.dialog_add_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							addPendingLocation();
						}
					})
					.setNegativeButton(R.string.dialog_add_cancel, null)
					.setCancelable(true)
					.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_CURRENT_LOCATION, 0,
				R.string.menu_my_location)
				.setAlphabeticShortcut('0')
				.setIcon(android.R.drawable.ic_menu_mylocation);
		return true;
	}

	/**
	 * The adapter's observer is unregistered on every destroy, but the searcher is cleared only
	 * when finishing, so a configuration change keeps the results.
	 */
	@Override
	public void onDestroy() {
		resultsAdapter.close();
		if (isFinishing()) {
			releaseSearcher();
		}
		super.onDestroy();
	}

	/**
	 * pendingLocation is set before the key check. getLocationIdByCity returns -1 when no row has
	 * that key; any other id counts as a duplicate, and the add waits for the dialog's confirm
	 * button.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LocationManager.LocationEntry entry =
				(LocationManager.LocationEntry) resultsAdapter.getItem(position);
		if (entry == null) return;
		PWLocation location = entry.location;
		pendingLocation = location;
		if (location == null || TextUtils.isEmpty(location.key)) return;
		if (WeatherContract.ForecastLocationTable.getLocationIdByCity(
				contentResolver, location.key) != -1) {
			showDialog(DIALOG_DUPLICATE);
		} else {
			addPendingLocation();
		}
	}

	private void addPendingLocation() {
		addLocationIfNonNull(pendingLocation);
	}

	/**
	 * Back finishes directly; in pick mode with nothing added, no result was set, so the caller
	 * gets RESULT_CANCELED.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				submitSearch();
				return true;
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public final void addLocationIfNonNull(PWLocation location) {
		if (location != null) {
			addLocation(location);
		}
	}

	/**
	 * Only the my-location entry is handled; other items return false so the framework can handle
	 * them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case MENU_CURRENT_LOCATION:
				WeatherContract.requestUpdate(this, this, getSupportFragmentManager(), 0, 0);
				break;
			default:
				handled = false;
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Runs before every showing of the cached dialog, so the title follows the latest
	 * pendingLocation.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_DUPLICATE)
			dialog.setTitle(
					pendingLocation != null ? pendingLocation.getFullName() : " ");
	}

	/**
	 * Restores the location that was waiting on the duplicate dialog; the value is null when none
	 * was saved.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		pendingLocation = savedInstanceState.getParcelable(STATE_LOCATION_TO_ADD);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingLocation != null) {
			outState.putParcelable(STATE_LOCATION_TO_ADD, pendingLocation);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

/**
 * {@link BaseAdapter} implementation for displaying the search results from the
 * {@link LocationManager}.
 */
	public static class SearchResultAdapter extends BaseAdapter {
		/**
		 * The adapter keeps no copy of the results; counts and items are read from the searcher on
		 * every call.
		 */
		public final LocationManager searcher;
		public final LayoutInflater inflater;
		public final ResultsObserver observer;

		/**
		 * Registration happens here, so close must be called when the list is no longer needed or
		 * the searcher keeps a reference to this adapter.
		 */
		public SearchResultAdapter(Context context) {
			searcher = LocationManager.getInstance(context);
			inflater = LayoutInflater.from(context);
			observer = new ResultsObserver();
			searcher.registerObserver(observer);
		}

		public void close() {
			searcher.unregisterObserver(observer);
		}

		@Override
		public int getCount() {
			return searcher.getEntryCount();
		}

		@Override
		public Object getItem(int position) {
			return searcher.getEntry(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, which matches hasStableIds returning false, since entries
			// can change between refreshes.
			return position;
		}

		/**
		 * Recycled row views keep their holder in the tag; the progress stub is inflated at most
		 * once per row view and only hidden afterwards.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.search_result_location, parent, false);

				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.regionView = (TextView) convertView.findViewById(R.id.region);
				holder.progressStub = (ViewStub) convertView.findViewById(R.id.stub_progress);
				holder.progressView = null;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LocationManager.LocationEntry entry =
					(LocationManager.LocationEntry) getItem(position);
			// An entry with neither a location nor a name is a placeholder for a result that has
			// not arrived yet.
			if (entry.location == null && entry.displayName == null) {
				// show a progress view for an entry that has no result yet
				if (holder.progressView == null) {
					holder.progressView = holder.progressStub.inflate();
				}
				holder.titleView.setVisibility(View.GONE);
				holder.regionView.setVisibility(View.GONE);
				holder.progressView.setVisibility(View.VISIBLE);
			} else {
				holder.titleView.setText(entry.displayName);
				holder.regionView.setText(entry.locationKey);

				if (holder.progressView != null)
					holder.progressView.setVisibility(View.GONE);
				holder.titleView.setVisibility(View.VISIBLE);
				// The region line is hidden when the key is empty, so a name-only entry shows a
				// single line.
				holder.regionView.setVisibility(TextUtils.isEmpty(entry.locationKey) ? View.GONE :
						View.VISIBLE);
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Rows are clickable only when both fields are set; for example, an entry with a name but
		 * no location is shown but cannot be picked.
		 */
		@Override
		public boolean isEnabled(int position) {
			LocationManager.LocationEntry entry =
					(LocationManager.LocationEntry) getItem(position);
			return entry.location != null && entry.displayName != null;
		}

		/**
		 * Forwards the searcher's change and invalidation notices to the list, which then re-reads
		 * the count and rows.
		 */
		public class ResultsObserver extends DataSetObserver {
			@Override
			public void onChanged() {
				AppLog.logDebug(getClass(), "");
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				AppLog.logDebug(getClass(), "");
				notifyDataSetInvalidated();
			}
		}

		/**
		 * Caches row views to avoid repeated lookups; progressView stays null until a placeholder
		 * first needs it.
		 */
		public static class ViewHolder {
			public TextView titleView;
			public TextView regionView;
			public ViewStub progressStub;
			public View progressView;
		}
	}
}
