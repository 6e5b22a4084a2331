/*
 * Exposes a local SQLite weather store through a content provider. A static UriMatcher turns each
 * URI into an integer code, and query, insert, bulkInsert, update and delete switch on that code
 * to choose a table or join, plus a projection map that renames columns. The nested DatabaseHelper
 * creates seven tables, with triggers that cascade deletes from locations to forecast types to
 * their condition and forecast rows. On every open it rebuilds the InsertHelper fields that insert
 * and bulkInsert write through, so those methods open the database before they use the helpers.
 * Writes run in transactions and, when they succeed, notify observers of the request URI, which
 * query registers on the cursors it returns. When the provider starts, it also schedules a
 * broadcast to UpdateReceiver one second later, if auto update is enabled in the default
 * preferences.
 */
package com.syvanex.forecaweather.provider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.AlarmManagerCompat;

import app.weather.WidgetUtils;
import prefs.ForecastPrefs;

import com.syvanex.forecaweather.autoupdate.UpdateReceiver;
import com.syvanex.forecaweather.util.AppLog;

import java.util.HashMap;

/**
 * Every public entry point first gets a database from dbHelper, which opens the file on first use
 * and fills the inserter fields through DatabaseHelper.onOpen.
 */
public class ForecaWeatherProvider extends ContentProvider {

    /**
     * Constructed with -1, so a URI that no pattern matches yields -1 and falls to the default
     * branch of each switch, which throws.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(-1);

    /**
     * Keys are the column names a caller may request, and values are the SQL expressions
     * SQLiteQueryBuilder puts into the SELECT. The maps are built by the static blocks below, with
     * later maps copying earlier ones.
     */
    public static final HashMap<String, String> dataProjectionMap;
    public static final HashMap<String, String> forecastLocationProjectionMap;
    public static final HashMap<String, String> forecastTypeProjectionMap;
    public static final HashMap<String, String> currentConditionsProjectionMap;
    public static final HashMap<String, String> detailedForecastProjectionMap;
    public static final HashMap<String, String> expandedForecastProjectionMap;
    public static final HashMap<String, String> appWidgetProjectionMap;

    /**
     * These are null until the database is first opened, because only DatabaseHelper.onOpen
     * assigns them. Each one is bound to the SQLiteDatabase that was open at that time.
     */
    public DatabaseUtils.InsertHelper dataInserter;
    public DatabaseUtils.InsertHelper forecastLocationInserter;
    public DatabaseUtils.InsertHelper forecastTypeInserter;
    public DatabaseUtils.InsertHelper detailedForecastInserter;
    public DatabaseUtils.InsertHelper expandedForecastInserter;
    public DatabaseUtils.InsertHelper currentConditionsInserter;
    public DatabaseUtils.InsertHelper appWidgetInserter;

    public DatabaseHelper dbHelper;

    /**
     * Inner (non-static) class, so onOpen can assign the provider's inserter fields directly.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Schema version 1. A stored database with a different version goes through onUpgrade,
            // which wipes all data.
            super(context, "foreca.db", null, 1);
        }

        /**
         * Removes all seven tables. Dropping a table also drops the triggers defined on it, so
         * onCreate can recreate everything afterwards without name clashes.
         */
        public final void dropTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS CurrentConditions;");
            db.execSQL("DROP TABLE IF EXISTS DetailedForecasts;");
            db.execSQL("DROP TABLE IF EXISTS ExpandedForecasts;");
            db.execSQL("DROP TABLE IF EXISTS ForecastLocations;");
            db.execSQL("DROP TABLE IF EXISTS ForecastTypes;");
            db.execSQL("DROP TABLE IF EXISTS AppWidget;");
            db.execSQL("DROP TABLE IF EXISTS Data;");
        }

        /**
         * The UNIQUE ... ON CONFLICT REPLACE clause makes an insert with an existing appwidget_id
         * replace that widget's row rather than fail. The replaced row gets a new _id.
         */
        public final void createAppWidgetTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE AppWidget (_id INTEGER PRIMARY KEY, appwidget_id INTEGER, "
                    + "appwidget_forecast_location_id INTEGER, appwidget_type INTEGER, appwidget_style INTEGER, "
                    + "appwidget_state INTEGER, appwidget_flags INTEGER, appwidget_status INTEGER, "
                    + "appwidget_icon TEXT, appwidget_background_opacity INTEGER, cc_font_size INTEGER, "
                    + "num_days_in_daily INTEGER, UNIQUE (appwidget_id) ON CONFLICT REPLACE);");
        }

        /**
         * Runs only when the database file does not exist yet. The order matters: each REFERENCES
         * clause points at a table created earlier, and the triggers need the tables they touch.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            //data table is used to store some data for own use
            db.execSQL("CREATE TABLE Data (_id INTEGER PRIMARY KEY, data_id INTEGER, data TEXT, "
                    + "UNIQUE (data_id) ON CONFLICT REPLACE);");

            //special row with data_id = 1 holds the database creation timestamp
            db.execSQL("INSERT INTO data (data_id, data) VALUES (1, '" + System.currentTimeMillis() + "');");

            // update_status is a counter, moved up and down by the set_status and clear_status
            // codes in update.
            db.execSQL("CREATE TABLE ForecastLocations (_id INTEGER PRIMARY KEY, city_id TEXT, title TEXT, "
                    + "name TEXT, state TEXT, country_name TEXT, region TEXT, latitude REAL, longitude REAL, "
                    + "flags INTEGER, display_name TEXT, update_status INTEGER, sort_order INTEGER);");

            // Each row ties one forecast kind to a location. The queries below select by type,
            // using 1 for current conditions, 4 for detailed and 2 for expanded forecasts.
            db.execSQL("CREATE TABLE ForecastTypes (_id INTEGER PRIMARY KEY, "
                    + "forecast_location_id INTEGER REFERENCES ForecastLocations(_id), _dirty INTEGER, "
                    + "status INTEGER, type INTEGER, update_time INTEGER, last_modified INTEGER, expires INTEGER);");

            db.execSQL("CREATE TABLE CurrentConditions (_id INTEGER PRIMARY KEY, "
                    + "forecast_type_id INTEGER REFERENCES ForecastTypes(_id), time INTEGER, time_offset INTEGER, "
                    + "icon INTEGER, wind_speed REAL, wind_dir INTEGER, description TEXT, temp REAL, "
                    + "feels_like REAL, baro_pressure REAL, sea_level_baro_pressure REAL, humidity INTEGER, "
                    + "visibility REAL, distance REAL, observation_name TEXT, location_name TEXT);");

            db.execSQL("CREATE TABLE DetailedForecasts (_id INTEGER PRIMARY KEY, "
                    + "forecast_type_id INTEGER REFERENCES ForecastTypes(_id), time INTEGER, time_offset INTEGER, "
                    + "icon INTEGER, wind_speed REAL, wind_dir INTEGER, description TEXT, temp REAL, "
                    + "feels_like REAL, baro_pressure REAL, sea_level_baro_pressure REAL, humidity INTEGER, "
                    + "cloudiness INTEGER, thunderstorm_prob INTEGER, precip_prob INTEGER, precip REAL);");

            db.execSQL("CREATE TABLE ExpandedForecasts (_id INTEGER PRIMARY KEY, "
                    + "forecast_type_id INTEGER REFERENCES ForecastTypes(_id), time INTEGER, time_offset INTEGER, "
                    + "icon INTEGER, wind_speed REAL, wind_dir INTEGER, description TEXT, low_temp REAL, "
                    + "high_temp REAL, uv_index INTEGER, day INTEGER, sun_rise INTEGER, sun_set INTEGER, "
                    + "cloudiness INTEGER, thunderstorm_prob INTEGER, precip_prob INTEGER, precip REAL);");

            createAppWidgetTable(db);

            // Deleting a location deletes its ForecastTypes rows. Each of those deletes fires the
            // second trigger, which clears the matching CurrentConditions, DetailedForecasts and
            // ExpandedForecasts rows, so one location delete removes its whole subtree.
            db.execSQL("CREATE TRIGGER forecast_locations_cleanup_delete DELETE ON ForecastLocations "
                    + "BEGIN DELETE FROM ForecastTypes WHERE forecast_location_id=old._id; END");

            db.execSQL("CREATE TRIGGER forecast_cleanup_delete DELETE ON ForecastTypes "
                    + "BEGIN DELETE FROM CurrentConditions WHERE forecast_type_id=old._id; "
                    + "DELETE FROM DetailedForecasts WHERE forecast_type_id=old._id; "
                    + "DELETE FROM ExpandedForecasts WHERE forecast_type_id=old._id; END");
        }

        /**
         * Called on every open, after onCreate or onUpgrade when those run. The helpers created
         * here are what insert and bulkInsert use, so they must be rebuilt whenever a new database
         * object is opened.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            currentConditionsInserter = new DatabaseUtils.InsertHelper(db, "CurrentConditions");

            dataInserter = new DatabaseUtils.InsertHelper(db, "Data");

            detailedForecastInserter = new DatabaseUtils.InsertHelper(db, "DetailedForecasts");

            expandedForecastInserter = new DatabaseUtils.InsertHelper(db, "ExpandedForecasts");

            forecastTypeInserter = new DatabaseUtils.InsertHelper(db, "ForecastTypes");
            forecastLocationInserter = new DatabaseUtils.InsertHelper(db, "ForecastLocations");
            appWidgetInserter = new DatabaseUtils.InsertHelper(db, "AppWidget");

            addAppWidgetColumns(db);
        }

		/**
		 * Runs on each open and passes the table, column name, SQL type and the string "2" to
		 * WidgetUtils for the two newest AppWidget columns.
		 */
		public void addAppWidgetColumns(SQLiteDatabase db) {
			WidgetUtils.ColumnUtils.addColumnIfMissing(db, "AppWidget", "cc_font_size", "integer", "2");
			WidgetUtils.ColumnUtils.addColumnIfMissing(db, "AppWidget", "num_days_in_daily", "integer", "2");
		}

        /**
         * Discards every stored row. The database is rebuilt empty by calling onCreate again.
         */
        @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            AppLog.log(getClass(), 
                "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
            dropTables(db);
            onCreate(db);
        }
    }

    /**
     * Returning true reports a successful start. The update alarm is set for one second after the
     * provider is created.
     */
    @Override
	public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        rescheduleUpdates(System.currentTimeMillis() + 1000L);
        return true;
    }

    /**
     * Builds one SELECT from the matched code. Path ids are added as WHERE terms, joins are passed
     * as the table string, and the caller's projection is translated through the chosen map. On an
     * SQLite error it logs the message and returns null.
     */
    @Override
	public Cursor query(Uri uri, String[] projection, String selection, 
           String[] selectionArgs, String sortOrder) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();

        // Codes follow the registrations in the first static block. Codes 31, 41 and 51 are not
        // handled here and throw as unknown.
        switch (uriMatcher.match(uri)) {
          case 2: // data/#
            // The "#" pattern only matches digits, so the second path segment appended here is
            // numeric. For "data/7" the builder adds "Data._id=7".
            sqb.appendWhere("Data._id=");
            sqb.appendWhere(uri.getPathSegments().get(1));
            sqb.setTables("Data");
            sqb.setProjectionMap(dataProjectionMap);
            break;

          case 1: // data
            sqb.setTables("Data");
            sqb.setProjectionMap(dataProjectionMap);
            break;

          case 61: // forecast_location/#
            sqb.appendWhere("ForecastLocations._id=");
            sqb.appendWhere(uri.getPathSegments().get(1));
            sqb.setTables("ForecastLocations");
            sqb.setProjectionMap(forecastLocationProjectionMap);
            break;
          
          case 60: // forecast_location
            sqb.setTables("ForecastLocations");
            sqb.setProjectionMap(forecastLocationProjectionMap);
            break;

          case 71: // forecast_types/#
            sqb.appendWhere("ForecastTypes._id=");
            sqb.appendWhere(uri.getPathSegments().get(1));
            // The inner join drops forecast types whose location row is missing. It also lets
            // forecastTypeProjectionMap expose location columns such as name and display_title.
            sqb.setTables("ForecastTypes INNER JOIN ForecastLocations "
                    + "ON (ForecastTypes.forecast_location_id=ForecastLocations._id)");
            sqb.setProjectionMap(forecastTypeProjectionMap);
            break;
          
          case 70: // forecast_types
            sqb.setTables("ForecastTypes INNER JOIN ForecastLocations "
                    + "ON (ForecastTypes.forecast_location_id=ForecastLocations._id)");
            sqb.setProjectionMap(forecastTypeProjectionMap);
            break;

          case 30: // current_conditions
            sqb.setTables(currentConditionsJoin());
            sqb.setProjectionMap(currentConditionsProjectionMap);
            break;

          // Uses the same join and projection as the plain current_conditions code.
          case 32: // current_conditions_by_time/*
            sqb.setTables(currentConditionsJoin());
            sqb.setProjectionMap(currentConditionsProjectionMap);
            break;

          case 40: // detailed_forecast
            sqb.setTables(detailedForecastJoin());
            sqb.setProjectionMap(detailedForecastProjectionMap);
            break;

          case 42: // detailed_forecast_by_time/*
            // The join keeps only rows with time greater than the path's time.
            sqb.setTables(detailedForecastJoinSince(timeSegment(uri)));
            sqb.setProjectionMap(detailedForecastProjectionMap);
            break;

          case 50: // expanded_forecast
            sqb.setTables(expandedForecastJoin());
            sqb.setProjectionMap(expandedForecastProjectionMap);
            break;

          case 53: // expanded_forecast_by_time/*
            // The time filter goes in as a bound argument. For "expanded_forecast_by_time/5000"
            // with the caller selection "type=2", the selection becomes "(type=2) AND
            // (ExpandedForecasts.time>?)", and "5000" is appended to selectionArgs.
            selection = DatabaseUtils.concatenateWhere(selection, "ExpandedForecasts.time>?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] {String.valueOf(timeSegment(uri))});
            sqb.setTables(expandedForecastJoin());
            sqb.setProjectionMap(expandedForecastProjectionMap);
            break;

          case 64: // forecast_location_with_current_conditions
            // The query is led by locations, so every location appears once. The left joins add
            // its type-1 forecast row and at most one CurrentConditions row, the one with the
            // lowest _id. A location without these rows still appears, with nulls in those
            // columns.
            sqb.setTables(
            	"ForecastLocations LEFT OUTER JOIN ForecastTypes ON ("
            		+ "ForecastLocations._id=ForecastTypes.forecast_location_id AND ForecastTypes.type=1)"
            	+ "LEFT OUTER JOIN CurrentConditions ON (CurrentConditions._id IN ("
            		+ "SELECT CurrentConditions._id FROM CurrentConditions "
            		+ "WHERE CurrentConditions.forecast_type_id=ForecastTypes._id "
            		+ "ORDER BY CurrentConditions._id ASC LIMIT 1))");
            sqb.setProjectionMap(currentConditionsProjectionMap);
            break;
          
          case 65: // forecast_location_with_detailed_forecast
        	  // Read once per query, so the filter below moves with the clock. The subquery picks,
        	  // for each location's type-4 row, the detailed forecast with the smallest time that
        	  // is later than this moment.
        	  long curTime = System.currentTimeMillis();
              sqb.setTables(
              	"ForecastLocations LEFT OUTER JOIN ForecastTypes ON ("
              		+ "ForecastLocations._id = ForecastTypes.forecast_location_id AND ForecastTypes.type=4) "
              	+ "LEFT OUTER JOIN DetailedForecasts ON (DetailedForecasts._id IN ("
              		+ "SELECT DetailedForecasts._id FROM DetailedForecasts "
              		+ "WHERE DetailedForecasts.forecast_type_id=ForecastTypes._id AND ("
              			+ "(time<=" + curTime + " AND time>" + curTime + ")"
              			+ " OR (time>" + curTime + ")"
              		+ ") ORDER BY time ASC LIMIT 1))");
              sqb.setProjectionMap(detailedForecastProjectionMap);
              break;

          case 66: // forecast_location_with_expanded_forecast
              // Like the current-conditions variant, but for type 2. It picks the
              // ExpandedForecasts row with the earliest time, with no time filter.
              sqb.setTables(
              	"ForecastLocations LEFT OUTER JOIN ForecastTypes ON ("
              		+ "ForecastLocations._id = ForecastTypes.forecast_location_id AND ForecastTypes.type=2) "
              	+ "LEFT OUTER JOIN ExpandedForecasts ON (ExpandedForecasts._id IN ("
              		+ "SELECT ExpandedForecasts._id FROM ExpandedForecasts "
              		+ "WHERE ExpandedForecasts.forecast_type_id=ForecastTypes._id "
              		+ "ORDER BY time ASC LIMIT 1))");
              sqb.setProjectionMap(expandedForecastProjectionMap);
              break;

          case 201: // appwidget/#
            sqb.appendWhere("AppWidget._id=");
            sqb.appendWhere(uri.getPathSegments().get(1));
            sqb.setTables("AppWidget");
            sqb.setProjectionMap(appWidgetProjectionMap);
            break;

          case 200: // appwidget
            sqb.setTables("AppWidget");
            sqb.setProjectionMap(appWidgetProjectionMap);
            break;

          default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // Stays null if the builder throws, and null is what the caller then receives.
        Cursor c = null;
        try {
        	// Grouping and having are not used, so requests through num_locations, which maps to
        	// count(*), count all rows the selection matches.
        	c = sqb.query(db, projection, selection, 
                           selectionArgs, null, null, sortOrder);
        	// Registers the cursor on the request URI, so a notifyChange on that exact URI from
        	// the write methods lets the cursor's observers know to requery.
        	c.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (SQLiteException e) {
			AppLog.log(getClass(), e.getLocalizedMessage());
		}
        return c;
    }
    
    /**
     * Inserts every value set in one transaction and returns values.length on success. An empty
     * array inserts nothing, returns 0 and still notifies.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	// Everything below runs inside this transaction. Any early return or exception skips
    	// setTransactionSuccessful, so endTransaction in the finally block rolls back every row
    	// inserted so far.
    	db.beginTransaction();
    	int valuesLen;
    	try {
	    	switch(uriMatcher.match(uri)) {
	    	case 30: // current_conditions
	    		valuesLen = values.length;
	    		for(int i = 0; i < valuesLen; i++) {
	    			long id;
	
	    			// Each child row must name its parent. One bad entry throws and undoes the
	    			// earlier entries of the same call.
	    			if(!values[i].containsKey("forecast_type_id")) {
	    				throw new IllegalArgumentException("CurrentConditions values must contain a forecast_type_id");
	    			}
	    			id = currentConditionsInserter.insert(values[i]);
	
	    			// InsertHelper returns -1 when a row cannot be inserted. Returning here rolls
	    			// back the whole batch, so the caller sees 0 rather than a partial count.
	    			if(id < 0) {
	    				return 0;
	    			}
	    		}
	    		break;
	
	    	case 40: // detailed_forecast
	    		valuesLen = values.length;
	    		for(int i = 0; i < valuesLen; i++) {
	    			long id;
	
	    			if(!values[i].containsKey("forecast_type_id")) {
	    				throw new IllegalArgumentException("DetailedForecasts values must contain a forecast_type_id");
	    			}
	    			
	    			id = detailedForecastInserter.insert(values[i]);
	    			
	    			if(id < 0) {
	    				return 0;
	    			}
	    		}
	    		break;
	
	    	case 50: // expanded_forecast
	    		valuesLen = values.length;
	    		for(int i = 0; i < valuesLen; i++) {
	    			long id;
	
	    			if(!values[i].containsKey("forecast_type_id")) {
	    				throw new IllegalArgumentException("ExpandedForecasts values must contain a forecast_type_id");
	    			}
	    			id = expandedForecastInserter.insert(values[i]);
	    			
	    			if(id < 0) {
	    				return 0;
	    			}
	    		}
	    		break;
	
	    	case 70: // forecast_types
	    		valuesLen = values.length;
	    		for(int i = 0; i < valuesLen; i++) {
	    			long id;
	
	    			if(!values[i].containsKey("forecast_location_id")) {
	    				throw new IllegalArgumentException("ForecastTypes values must contain a forecast_location_id");
	    			}
	    			id = forecastTypeInserter.insert(values[i]);
	
	    			if(id < 0) {
	    				return 0;
	    			}
	    		}
	    		break;
	
	    	default:
	    		throw new UnsupportedOperationException("Cannot bulkInsert into URL: " + uri);
	    	}
			// Only reached when every row went in. Observers are told about the request URI once
			// per batch, not once per row.
			db.setTransactionSuccessful();
	    	getContext().getContentResolver().notifyChange(uri, null);
    	} finally {
    		db.endTransaction();
    	}
    	// Every branch that reaches this line has assigned valuesLen, because the default branch
    	// throws.
    	return valuesLen;
    }

    /**
     * Gives a MIME type only for the listed codes. Others, such as data, forecast_types or the
     * by-time and joined-location codes, throw IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case 30:
            return "vnd.syvanex.cursor.dir/forecaweather.current-conditions";

        case 31:
            return "vnd.syvanex.cursor.item/forecaweather.current-conditions";

        case 40:
            return "vnd.syvanex.cursor.dir/forecaweather.detailed-forecast";

        case 41:
            return "vnd.syvanex.cursor.item/forecaweather.detailed-forecast";

        case 50:
            return "vnd.syvanex.cursor.dir/forecaweather.expanded-forecast";

        case 51:
            return "vnd.syvanex.cursor.item/forecaweather.expanded-forecast";

        case 60:
            return "vnd.syvanex.cursor.dir/forecaweather.forecast-location";

        case 61:
            return "vnd.syvanex.cursor.item/forecaweather.forecast-location";

        case 200:
            return "vnd.syvanex.cursor.dir/forecaweather.appwidget";
            
        case 201:
            return "vnd.syvanex.cursor.item/forecaweather.appwidget";

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Inserts one row and returns its content URI, built from the contract's base URI plus "/" and
     * the new row id. It returns null when the insert produces no positive id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	// Opening the writable database here also runs onOpen if needed, so the inserter fields
    	// are set before the switch uses them.
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	db.beginTransaction();
    	Uri resultUri = null;
        try {
        	
	        long id;
	    	
	        switch (uriMatcher.match(uri)) {
	          case 1: // data
	            id = dataInserter.insert(values);
	            // Only ids above zero count as success. On failure resultUri stays null, and no
	            // notification is sent.
	            if (id > 0) {
	            	resultUri = Uri.parse(WeatherContract.DataTable.DATA_URI + "/" + id);
	            }
	            break;
	
	          case 60: // forecast_location
	            id = forecastLocationInserter.insert(values);
	            if (id > 0) {
	            	resultUri = 
	                    Uri.parse(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI + "/" + id);
	            }
	            break;
	
	          case 70: // forecast_types
	            // A forecast type without a location would not be reached by the location joins or
	            // the delete triggers, so it is rejected before anything is written.
	            if (!values.containsKey("forecast_location_id")) {
	              throw new IllegalArgumentException(
	                  "ForecastTypes values must contain a forecast_location_id");
	            }
	            id = forecastTypeInserter.insert(values);
	            if (id > 0) {
	            	resultUri = Uri.parse(
	            			WeatherContract.ForecastTypeTable.FORECAST_TYPES_URI + "/" + id);
	            }
	            break;
	
	          case 30: // current_conditions
	            if (!values.containsKey("forecast_type_id")) {
	              throw new IllegalArgumentException(
	                  "CurrentConditions values must contain a forecast_type_id");
	            }
	            id = currentConditionsInserter.insert(values);
	            if (id > 0) {
	            	resultUri = Uri
	                    .parse(WeatherContract.CurrentConditions.CURRENT_CONDITIONS_URI + "/" + id);
	            }
	            break;
	
	          case 40: // detailed_forecast
	            if (!values.containsKey("forecast_type_id")) {
	              throw new IllegalArgumentException(
	                  "DetailedForecasts values must contain a forecast_type_id");
	            }
	            id = detailedForecastInserter.insert(values);
	            if (id > 0) {
	            	resultUri = Uri
	                    .parse(WeatherContract.DetailedForecast.DETAILED_FORECAST_URI + "/" + id);
	            }
	            break;
	
	          case 50: // expanded_forecast
	            if (!values.containsKey("forecast_type_id")) {
	              throw new IllegalArgumentException("ExpandedForecasts values must contain a forecast_type_id");
	            }
	            id = expandedForecastInserter.insert(values);
	            if (id > 0) {
	            	resultUri = Uri
	                    .parse(WeatherContract.ExpandedForecast.EXPANDED_FORECAST_URI + "/" + id);
	            }
	            break;
	
	          case 200: // appwidget
	            id = appWidgetInserter.insert(values);
	            if (id > 0) {
	            	resultUri = Uri
	                    .parse(WeatherContract.AppWidgetTable.APPWIDGET_URI + "/" + id);
	            }
	            break;
	
	          default:
	            throw new UnsupportedOperationException("Cannot insert into URL: " + uri);
	        }
	        // The transaction is committed even when the insert returned no row, since there is
	        // nothing to undo in that case.
	        db.setTransactionSuccessful();
	
	        // The notification is sent for the request URI, not for resultUri, so cursors
	        // registered on the collection URI are the ones that see it.
	        if(resultUri != null) {
	        	getContext().getContentResolver().notifyChange(uri, null);
	        }
        } finally {
    		db.endTransaction();
    	}

        return resultUri;
    }

    /**
     * Resolves the code to a table and an optional row id, then deletes the rows that match both
     * the id and the caller's selection. It returns the count SQLite reports.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	db.beginTransaction();
    	try {
	        String id = null;
	        String table = null;
	
	        switch(uriMatcher.match(uri)) {
	        // The id cases fall through on purpose into the collection case below, which sets the
	        // table. For "data/4", id becomes "4" and table becomes "Data".
	        case 2: // data/#
	          id = uri.getLastPathSegment();
	        case 1: // data
	          table = "Data";
	          break;
	
	        case 61: // forecast_location/#
	          id = uri.getLastPathSegment();
	        case 60: // forecast_location
	        	table = "ForecastLocations";
	          break;
	
	        case 71: // forecast_types/#
	          id = uri.getLastPathSegment();
	        case 70: // forecast_types
	        	table = "ForecastTypes";
	          break;
	
	        case 31: // current_conditions/#
	          id = uri.getLastPathSegment();
	        case 30: // current_conditions
	        	table = "CurrentConditions";
	          break;
	
	        case 41: // detailed_forecast/#
	          id = uri.getLastPathSegment();
	        case 40: // detailed_forecast
	        	table = "DetailedForecasts";
	          break;
	
	        case 51: // expanded_forecast/#
	          id = uri.getLastPathSegment();
	        case 50: // expanded_forecast
	        	table = "ExpandedForecasts";
	          break;
	
	        case 201: // appwidget/#
	        	id = uri.getLastPathSegment();
	        case 200: // appwidget
	        	table = "AppWidget";
	          break;
	
	        default:
	          throw new UnsupportedOperationException("Cannot delete that URL: " + uri);
	      }
	
	      // With no id and an empty selection, the whole table is cleared. Deleting locations or
	      // forecast types also removes child rows through the schema's triggers, and those rows
	      // are not counted in affected.
	      int affected = db.delete(table, appendIdSelection(id, selection), selectionArgs);
	      db.setTransactionSuccessful();
	      
	      // Sent even when nothing was deleted, unlike update, which only notifies when rows
	      // changed.
	      getContext().getContentResolver().notifyChange(uri, null);
	      return affected;
    	} finally {
    		db.endTransaction();
    	}
    }

    /**
     * Same table resolution as delete, plus the two status counter codes, which return 0 without
     * touching values. The method returns the number of rows updated.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, 
                      String[] selectionArgs) {

    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	db.beginTransaction();
    	try {
	        String id = null;
	        String table = null;
	
	        switch(uriMatcher.match(uri)) {
	        case 2: // data/#
	          id = uri.getLastPathSegment();
	        case 1: // data
	          table = "Data";
	          break;
	
	        case 61: // forecast_location/#
	          id = uri.getLastPathSegment();
	        case 60: // forecast_location
	        	table = "ForecastLocations";
	          break;
	
	        case 62: // forecast_location_set_status/#
	          // Raises the location's update_status by one. This runs as raw SQL rather than
	          // through db.update, because ContentValues cannot express a value computed from the
	          // column itself.
	          db.execSQL("UPDATE ForecastLocations SET update_status=update_status+1 WHERE _id="
	                          + uri.getLastPathSegment() + ";");
	          db.setTransactionSuccessful();
	          return 0;
	
	        case 63: // forecast_location_clear_status/#
	          db.execSQL("UPDATE ForecastLocations SET update_status=update_status-1 WHERE _id="
	                          + uri.getLastPathSegment() + " AND update_status>0;");
	          db.setTransactionSuccessful();
	          return 0;
	
	        case 71: // forecast_types/#
	          id = uri.getLastPathSegment();
	        case 70: // forecast_types
	        	table = "ForecastTypes";
	          break;
	
	        case 31: // current_conditions/#
	          id = uri.getLastPathSegment();
	        case 30: // current_conditions
	        	table = "CurrentConditions";
	          break;
	
	        //detailed and expanded forecasts CANNOT be updated
	
	        case 201: // appwidget/#
	        	id = uri.getLastPathSegment();
	        case 200: // appwidget
	        	table = "AppWidget";
	          break;
	
	        default:
	          throw new UnsupportedOperationException("Cannot update URL: " + uri);
	      }
	
	      // The row id from the path is combined with the caller's selection through
	      // appendIdSelection, so both limits apply.
	      int affected = db.update(table, values, 
	                                   appendIdSelection(id, selection), selectionArgs);
	      db.setTransactionSuccessful();
	      // Observers are only woken when a row changed, which avoids needless requeries when a
	      // selection matches nothing.
	      if(affected > 0) {
	    	  getContext().getContentResolver().notifyChange(uri, null);
	      }
	      return affected;
    	} finally {
    		db.endTransaction();
    	}
    }

    /**
     * Builds "_id=<id>" and keeps any caller selection as a bracketed AND term. For id "5" and
     * selection "type=1" the result is "_id=5 AND (type=1)". A null id returns the selection
     * unchanged, which may be null. The _id column is left unqualified, so it suits single-table
     * statements.
     */
    public static String appendIdSelection(String id, String selection) {
        if(id != null) {
          StringBuilder sb = new StringBuilder("_id=").append(id);
          if(!TextUtils.isEmpty(selection)) {
            sb.append(" AND (").append(selection).append(')');
          }
          selection = sb.toString();
        }
        return selection;
    }

    /**
     * Inner joins from a current-conditions row up to its forecast type and location. Only rows
     * whose parents both exist are returned, and all three tables' columns can be reached through
     * the projection map.
     */
    public static String currentConditionsJoin() {
    	return "CurrentConditions INNER JOIN ForecastTypes ON ("
        	+ "CurrentConditions.forecast_type_id=ForecastTypes._id) "
        	+ "INNER JOIN ForecastLocations ON ("
        	+ "ForecastTypes.forecast_location_id=ForecastLocations._id)";
    }
    
    public static String detailedForecastJoin() {
    	return "DetailedForecasts INNER JOIN ForecastTypes ON ("
        	+ "DetailedForecasts.forecast_type_id=ForecastTypes._id ) "
        	+ "INNER JOIN ForecastLocations ON ("
        	+ "ForecastTypes.forecast_location_id=ForecastLocations._id)";
    }
    
    /**
     * The path segment of a by-time URI is a time in milliseconds. If it does not parse, for
     * example "abc", the current time is used instead.
     */
    public static long timeSegment(Uri uri) {
    	try {
    		return Long.parseLong(uri.getPathSegments().get(1));
    	} catch(NumberFormatException e) {
    		return System.currentTimeMillis();
    	}
    }

    /**
     * The time bound sits in the ON clause of an inner join, where it filters rows just as a WHERE
     * would. For t=5000 only detailed rows with time>5000 are kept. The value is a long, so it is
     * written into the SQL as digits.
     */
    public static String detailedForecastJoinSince(long t) {
    	return "DetailedForecasts INNER JOIN ForecastTypes ON ("
        	+ "DetailedForecasts.forecast_type_id=ForecastTypes._id AND time>" + t + ") "
        	+ "INNER JOIN ForecastLocations ON ("
        	+ "ForecastTypes.forecast_location_id=ForecastLocations._id)";
    }
    
    /**
     * Same chain as the detailed join, used by both expanded_forecast and
     * expanded_forecast_by_time. The latter adds its own bound time filter to the selection.
     */
    public static String expandedForecastJoin() {
    	return "ExpandedForecasts INNER JOIN ForecastTypes ON ("
    		+ "ExpandedForecasts.forecast_type_id=ForecastTypes._id ) "
        	+ "INNER JOIN ForecastLocations ON ("
        	+ "ForecastTypes.forecast_location_id=ForecastLocations._id)";
    }
    
    static {
        // Codes are grouped by resource: the collection URI uses a round number, "/#" adds 1, and
        // the by-time and status patterns use other offsets. The switches above depend on these
        // exact numbers.
        uriMatcher.addURI("com.syvanex.forecaweather", "data", 1);
        uriMatcher.addURI("com.syvanex.forecaweather", "data/#", 2);

        uriMatcher.addURI("com.syvanex.forecaweather", "current_conditions", 30);
        uriMatcher.addURI("com.syvanex.forecaweather", "current_conditions/#", 31);
        uriMatcher.addURI("com.syvanex.forecaweather", "current_conditions_by_time/*", 32);

        uriMatcher.addURI("com.syvanex.forecaweather", "forecast_location", 60);
        uriMatcher.addURI("com.syvanex.forecaweather", "forecast_location/#", 61);
        uriMatcher.addURI("com.syvanex.forecaweather", 
            "forecast_location_with_current_conditions", 64);
        uriMatcher.addURI("com.syvanex.forecaweather", 
            "forecast_location_with_detailed_forecast", 65);
        uriMatcher.addURI("com.syvanex.forecaweather", 
            "forecast_location_with_expanded_forecast", 66);
        uriMatcher.addURI("com.syvanex.forecaweather", 
            "forecast_location_set_status/#", 62);
        uriMatcher.addURI("com.syvanex.forecaweather", 
            "forecast_location_clear_status/#", 63);

        uriMatcher.addURI("com.syvanex.forecaweather", "forecast_types", 70);
        uriMatcher.addURI("com.syvanex.forecaweather", "forecast_types/#", 71);

        uriMatcher.addURI("com.syvanex.forecaweather", "detailed_forecast", 40);
        uriMatcher.addURI("com.syvanex.forecaweather", "detailed_forecast/#", 41);
        uriMatcher.addURI("com.syvanex.forecaweather", "detailed_forecast_by_time/*", 42);

        uriMatcher.addURI("com.syvanex.forecaweather", "expanded_forecast", 50);
        uriMatcher.addURI("com.syvanex.forecaweather", "expanded_forecast/#", 51);
        uriMatcher.addURI("com.syvanex.forecaweather", "expanded_forecast_by_time/*", 53);

        uriMatcher.addURI("com.syvanex.forecaweather", "appwidget", 200);
        uriMatcher.addURI("com.syvanex.forecaweather", "appwidget/#", 201);
    }

    static {
        // Data is always queried alone, so its columns need no table prefix.
        dataProjectionMap = new HashMap<String, String>();
        dataProjectionMap.put("_id", "_id");
        dataProjectionMap.put("data_id", "data_id");
        dataProjectionMap.put("data", "data");
    }

    static {
        appWidgetProjectionMap = new HashMap<String, String>();
        // The table prefix on _id leaves no doubt which column it names, even though the AppWidget
        // query uses a single table.
        appWidgetProjectionMap.put("_id", "AppWidget._id AS _id");
        appWidgetProjectionMap.put("appwidget_id", "appwidget_id");
        appWidgetProjectionMap.put("appwidget_forecast_location_id", "appwidget_forecast_location_id");
        appWidgetProjectionMap.put("appwidget_type", "appwidget_type");
        appWidgetProjectionMap.put("appwidget_style", "appwidget_style");
        appWidgetProjectionMap.put("appwidget_state", "appwidget_state");
        appWidgetProjectionMap.put("appwidget_flags", "appwidget_flags");
        appWidgetProjectionMap.put("appwidget_status", "appwidget_status");
        appWidgetProjectionMap.put("appwidget_icon", "appwidget_icon");
        appWidgetProjectionMap.put("appwidget_background_opacity", "appwidget_background_opacity");
        appWidgetProjectionMap.put("cc_font_size", "cc_font_size");
        appWidgetProjectionMap.put("num_days_in_daily", "num_days_in_daily");
    }

    static {
        forecastLocationProjectionMap = new HashMap<String, String>();
        // Accepting the qualified key lets callers request "ForecastLocations._id", which comes
        // back aliased as _id in the same way as a plain _id request.
        forecastLocationProjectionMap.put("ForecastLocations._id", "ForecastLocations._id AS _id");
        forecastLocationProjectionMap.put("_id", "ForecastLocations._id AS _id");
        forecastLocationProjectionMap.put("city_id", "city_id");
        forecastLocationProjectionMap.put("title", "title");
        forecastLocationProjectionMap.put("name", "name");
        forecastLocationProjectionMap.put("country_name", "country_name");
        forecastLocationProjectionMap.put("state", "state");
        forecastLocationProjectionMap.put("region", "region");
        forecastLocationProjectionMap.put("latitude", "latitude");
        forecastLocationProjectionMap.put("longitude", "longitude");
        forecastLocationProjectionMap.put("flags", "flags");
        forecastLocationProjectionMap.put("display_name", "display_name");
        forecastLocationProjectionMap.put("sort_order", "sort_order");
        // An aggregate: requesting it in a query without grouping folds every matching location
        // into one row holding the count.
        forecastLocationProjectionMap.put("num_locations", "count(*) AS num_locations");
        // With flags bit 1 set and a non-empty display_name, the value is display_name. Otherwise
        // it is title, or '' if title is null or empty. For example, flags=1, display_name "Home"
        // and title "Paris" give "Home"; with flags=0 they give "Paris".
        forecastLocationProjectionMap.put("display_title", 
            "(CASE WHEN ((flags&1)=1 AND display_name IS NOT NULL AND display_name != '') "
            + "THEN display_name "
            + "ELSE (CASE WHEN (title IS NOT NULL AND title != '') "
                + "THEN title "
              + "ELSE '' END) END)  "
            + "AS display_title");
        forecastLocationProjectionMap.put("update_status", "update_status");
    }

    static {
        // Starts as a snapshot copy of the location map, because forecast-type queries join
        // ForecastLocations. Then _id is redirected to ForecastTypes._id. This block must run
        // after the location block, and static blocks run in source order.
        forecastTypeProjectionMap = new HashMap<String, String>(forecastLocationProjectionMap);
        forecastTypeProjectionMap.put("_id", "ForecastTypes._id AS _id");
        forecastTypeProjectionMap.put("forecast_location_id", "forecast_location_id");
        forecastTypeProjectionMap.put("_dirty", "_dirty");
        forecastTypeProjectionMap.put("status", "status");
        forecastTypeProjectionMap.put("type", "type");
        forecastTypeProjectionMap.put("update_time", "update_time");
        forecastTypeProjectionMap.put("last_modified", "last_modified");
        forecastTypeProjectionMap.put("expires", "expires");
    }
    static {
        // Copies the forecast-type map, so location and type columns stay available through the
        // current-conditions joins. Columns common to the three data tables come first.
        currentConditionsProjectionMap = new HashMap<String, String>(forecastTypeProjectionMap);
        currentConditionsProjectionMap.put("forecast_type_id", "forecast_type_id");
        currentConditionsProjectionMap.put("time", "time");
        currentConditionsProjectionMap.put("time_offset", "time_offset");
        currentConditionsProjectionMap.put("icon", "icon");
        currentConditionsProjectionMap.put("wind_speed", "wind_speed");
        currentConditionsProjectionMap.put("wind_dir", "wind_dir");
        currentConditionsProjectionMap.put("description", "description");
    }
    static {
        // This second block overwrites _id inherited from the type map, so _id names the
        // CurrentConditions row. The alias current_conditions_description makes the row's own
        // description column explicit.
        currentConditionsProjectionMap.put("_id", "CurrentConditions._id AS _id");
        currentConditionsProjectionMap.put("temp", "temp");
        currentConditionsProjectionMap.put("feels_like", "feels_like");
        currentConditionsProjectionMap.put("baro_pressure", "baro_pressure");
        currentConditionsProjectionMap.put("sea_level_baro_pressure", "sea_level_baro_pressure");
        currentConditionsProjectionMap.put("humidity", "humidity");
        currentConditionsProjectionMap.put("observation_name", "observation_name");
        currentConditionsProjectionMap.put("location_name", "location_name");
        currentConditionsProjectionMap.put("visibility", "visibility");
        currentConditionsProjectionMap.put("distance", "distance");
        currentConditionsProjectionMap.put("current_conditions_description", 
            "CurrentConditions.description AS current_conditions_description");
    }

    static {
        // Built the same way as the current-conditions map: a copy of the type map plus the shared
        // data columns, then _id redirected to the DetailedForecasts row.
        detailedForecastProjectionMap = new HashMap<String, String>(forecastTypeProjectionMap);
        detailedForecastProjectionMap.put("forecast_type_id", "forecast_type_id");
        detailedForecastProjectionMap.put("time", "time");
        detailedForecastProjectionMap.put("time_offset", "time_offset");
        detailedForecastProjectionMap.put("icon", "icon");
        detailedForecastProjectionMap.put("wind_speed", "wind_speed");
        detailedForecastProjectionMap.put("wind_dir", "wind_dir");
        detailedForecastProjectionMap.put("description", "description");
    }
    static {
        detailedForecastProjectionMap.put("_id", "DetailedForecasts._id AS _id");
        detailedForecastProjectionMap.put("temp", "temp");
        detailedForecastProjectionMap.put("feels_like", "feels_like");
        detailedForecastProjectionMap.put("baro_pressure", "baro_pressure");
        detailedForecastProjectionMap.put("sea_level_baro_pressure", "sea_level_baro_pressure");
        detailedForecastProjectionMap.put("humidity", "humidity");
        detailedForecastProjectionMap.put("cloudiness", "cloudiness");
        detailedForecastProjectionMap.put("precip_prob", "precip_prob");
        detailedForecastProjectionMap.put("thunderstorm_prob", "thunderstorm_prob");
        detailedForecastProjectionMap.put("precip", "precip");
        detailedForecastProjectionMap.put("detailed_forecast_description", 
            "DetailedForecasts.description AS detailed_forecast_description");
    }

    static {
        // Same layering for expanded forecasts, with _id taken from ExpandedForecasts in the next
        // block and low and high temperatures in place of temp.
        expandedForecastProjectionMap = new HashMap<String, String>(forecastTypeProjectionMap);
        expandedForecastProjectionMap.put("forecast_type_id", "forecast_type_id");
        expandedForecastProjectionMap.put("time", "time");
        expandedForecastProjectionMap.put("time_offset", "time_offset");
        expandedForecastProjectionMap.put("icon", "icon");
        expandedForecastProjectionMap.put("wind_speed", "wind_speed");
        expandedForecastProjectionMap.put("wind_dir", "wind_dir");
        expandedForecastProjectionMap.put("description", "description");
    }
    static {
        expandedForecastProjectionMap.put("_id", "ExpandedForecasts._id AS _id");
        expandedForecastProjectionMap.put("low_temp", "low_temp");
        expandedForecastProjectionMap.put("high_temp", "high_temp");
        expandedForecastProjectionMap.put("uv_index", "uv_index");
        expandedForecastProjectionMap.put("day", "day");
        expandedForecastProjectionMap.put("sun_rise", "sun_rise");
        expandedForecastProjectionMap.put("sun_set", "sun_set");
        expandedForecastProjectionMap.put("cloudiness", "cloudiness");
        expandedForecastProjectionMap.put("precip_prob", "precip_prob");
        expandedForecastProjectionMap.put("thunderstorm_prob", "thunderstorm_prob");
        expandedForecastProjectionMap.put("precip", "precip");
        expandedForecastProjectionMap.put("expanded_forecast_description", 
            "ExpandedForecasts.description AS expanded_forecast_description");
    }
    /**
     * Replaces any pending update alarm with one that fires at the wall-clock time when, in
     * milliseconds. It does nothing if there is no context, if auto update is off in the default
     * preferences, or if the alarm service is unavailable.
     */
    public final void rescheduleUpdates(long when) {
        Context context = getContext();
        if(context != null) {
          SharedPreferences prefs = 
              PreferenceManager.getDefaultSharedPreferences(context);
          // When auto update is off, the method returns before touching AlarmManager, so an alarm
          // set earlier is left as it is.
          if(!ForecastPrefs.isAutoUpdateEnabled(prefs)) {
            AppLog.logDebug(getClass(), "Autoupdeate is disabled, return");
            return;
          }

          AlarmManager alarmMgr = 
              (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
          if(alarmMgr != null) {
            Intent alarmIntent = 
                new Intent("com.syvanex.forecaweather.ACTION_RESCHEDULE_UPDATES");
            alarmIntent.setClass(context, UpdateReceiver.class);

            // FLAG_NO_CREATE only looks up an existing matching PendingIntent and returns null if
            // there is none. This step cancels an alarm that is already scheduled without creating
            // a new one.
            PendingIntent myReschedulePI = 
                PendingIntent.getBroadcast(context, 0, alarmIntent, 
                    PendingIntent.FLAG_NO_CREATE | 
                    PendingIntent.FLAG_MUTABLE);
            if(myReschedulePI != null) {
              alarmMgr.cancel(myReschedulePI);
            }

            // The same action, target class and request code 0 are used as in the lookup above, so
            // this PendingIntent matches the one a later call will find and cancel.
            // FLAG_CANCEL_CURRENT discards any stale instance.
            myReschedulePI = PendingIntent.getBroadcast(context, 0, alarmIntent, 
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

            // RTC_WAKEUP reads when as wall-clock time and wakes the device. The AndroidX helper
            // sets an alarm that may fire in idle modes on platform versions that support it.
            AlarmManagerCompat.setAndAllowWhileIdle(alarmMgr, AlarmManager.RTC_WAKEUP, when, myReschedulePI); 
          } else {
            AppLog.logWarning(getClass(), 
                "rescheduleUpdates() cannot get AlarmManager, return");
          }
        } else {
          AppLog.logWarning(getClass(), 
              "rescheduleUpdates() cannot get Context, return");
        }
    }
}
