package net.dravedex.android.pinhog3.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * This class manages the Articles database (ContentProvider).
 */
public class RSSReaderProvider extends ContentProvider{

	// Content Provider Columns
	/** The Constant KEY_ID. */
	public static final String KEY_ID = "_id";

	/** The Constant KEY_URL. */
	public static final String KEY_URL = "url";

	/** The Constant KEY_TITLE. */
	public static final String KEY_TITLE = "title";

	/** The Constant KEY_SUMMARY. */
	public static final String KEY_SUMMARY = "summary";

	/** The Constant KEY_DESCRIPTION. */
	public static final String KEY_DESCRIPTION = "description";

	/** The Constant KEY_IMAGELINK. */
	public static final String KEY_IMAGELINK = "imglink";

	/** The Constant KEY_PUBDATE. */
	public static final String KEY_PUBDATE = "pubDate";

	/** The Constant KEY_PUBTIME. */
	public static final String KEY_PUBTIME = "pubTime";

	/** The Constant KEY_HASIMAGE. */
	public static final String KEY_HASIMAGE = "hasImage";

	/** The Constant KEY_FEEDNAME. */
	public static final String KEY_FEEDNAME = "feedName";

	/** The Constant KEY_FEEDID. */
	public static final String KEY_FEEDID = "feedId";

	/** The Constant KEY_ARTICLEID. */
	public static final String KEY_ARTICLEID = "articleId";

	/** The Constant KEY_CHANNELNAME. */
	public static final String KEY_CHANNELNAME = "channelName";

	/** The Constant KEY_ISLIKED. */
	public static final String KEY_ISLIKED = "isLiked";

	/** The Constant KEY_ISREAD. */
	public static final String KEY_ISREAD = "isRead";

	/** The Constant KEY_ISSAVED. */
	public static final String KEY_ISSAVED = "isSaved";

	/**
	 * The *_COLUMN indices below follow the column order of DATABASE_CREATE, with _id at 0 and
	 * dndTime at 16. They only hold for cursors that return every column in that order, for
	 * example a query with a null projection.
	 */
	public static final String KEY_DNDTIME = "dndTime";

	/** The Constant URL_COLUMN. */
	public static final int URL_COLUMN = 9;

	/** The Constant TITLE_COLUMN. */
	public static final int TITLE_COLUMN = 4;

	/** The Constant SUMMARY_COLUMN. */
	public static final int SUMMARY_COLUMN = 5;

	/** The Constant DESCRIPTION_COLUMN. */
	public static final int DESCRIPTION_COLUMN = 6;

	/** The Constant IMAGELINK_COLUMN. */
	public static final int IMAGELINK_COLUMN = 7;

	/** The Constant PUBDATE_COLUMN. */
	public static final int PUBDATE_COLUMN = 8;

	/** The Constant PUBTIME_COLUMN. */
	public static final int PUBTIME_COLUMN = 11;

	/** The Constant HASIMAGE_COLUMN. */
	public static final int HASIMAGE_COLUMN = 10;

	/** The Constant FEEDNAME_COLUMN. */
	public static final int FEEDNAME_COLUMN = 3;

	/** The Constant FEEDID_COLUMN. */
	public static final int FEEDID_COLUMN = 2;

	/** The Constant ARTICLEID_COLUMN. */
	public static final int ARTICLEID_COLUMN = 1;

	/** The Constant CHANNELNAME_COLUMN. */
	public static final int CHANNELNAME_COLUMN = 12;

	/** The Constant ISREAD_COLUMN. */
    public static final int ISREAD_COLUMN = 13;

    /** The Constant ISLIKED_COLUMN. */
    public static final int ISLIKED_COLUMN = 14;

    /** The Constant ISSAVED_COLUMN. */
    public static final int ISSAVED_COLUMN = 15;

    /** The Constant DNDTIME_COLUMN. */
    public static final int DNDTIME_COLUMN = 16;

	/** The Constant QUERY_PARAMETER_LIMIT. */
	public static final String QUERY_PARAMETER_LIMIT = "QUERY_PARAMETER_LIMIT";


	/**
	 * Raising DATABASE_VERSION runs onUpgrade, which drops and recreates the articles table, so
	 * every stored article is lost.
	 */
	private static final String DATABASE_NAME = "rssreader.db";

	/** The Constant DATABASE_VERSION. */
	private static final int DATABASE_VERSION = 124;

	/** The Constant ARTICLE_TABLE. */
	private static final String ARTICLE_TABLE = "articles";

	// URI
	/** The Constant AUTHORITY. */
	private static final String AUTHORITY = "net.dravedex.android.pinhog3.provider";

	/** The Constant ARTICLE_BASE_PATH. */
	private static final String ARTICLE_BASE_PATH = "articles";

	/** The Constant CONTENT_URI. */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ARTICLE_BASE_PATH);

	// UriMatcher stuff  
	private static final int ARTICLES = 1;  
	private static final int ARTICLE_ID = 2;  
	private static final UriMatcher uriMatcher;  
	static {  
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Any other path, including a bare authority, gives NO_MATCH.
		uriMatcher.addURI(AUTHORITY, "articles", ARTICLES);  
		// '#' matches only a numeric segment, so for ARTICLE_ID the second path segment is always
		// digits. That is what lets query, delete and update paste it straight into the where
		// clause.
		uriMatcher.addURI(AUTHORITY, "articles/#", ARTICLE_ID);  
	}  

	// Variable to hold the database instance  
	private SQLiteDatabase rssReaderDB;

	/** The Constant TAG. */
	private static final String TAG = "RSSReaderProvider";

	/**
	 * The Class rssReaderDatabaseHelper.
	 */
	private static class rssReaderDatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Instantiates a new rss reader database helper.
		 *
		 * @param context the context
		 * @param name the name
		 * @param factory the factory
		 * @param version the version
		 */
		public rssReaderDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/** The Constant DATABASE_CREATE. */
		// SQL Statement to create a new rssreader database.
		private static final String DATABASE_CREATE =
				"create table " + ARTICLE_TABLE + " (" + KEY_ID +
				" integer primary key autoincrement, " + KEY_ARTICLEID + " INTEGER, " + KEY_FEEDID + " INTEGER, " 
				+ KEY_FEEDNAME + " TEXT, " + KEY_TITLE + " TEXT, " + KEY_SUMMARY + " TEXT, " + KEY_DESCRIPTION +
				" TEXT, " + KEY_IMAGELINK + " TEXT, " + KEY_PUBDATE + " TEXT, " + KEY_URL + " TEXT, " +
				KEY_HASIMAGE + " INTEGER, " + KEY_PUBTIME + " INTEGER, " + KEY_CHANNELNAME + " TEXT, " + KEY_ISREAD + " INTEGER, " 
				+ KEY_ISLIKED + " INTEGER, " + KEY_ISSAVED + " INTEGER, " + KEY_DNDTIME + " INTEGER" + ");";

		/**
		 * On create.
		 *
		 * @param db the db
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Create new RSS Database.
			db.execSQL(DATABASE_CREATE);
		}

		/**
		 * On upgrade.
		 *
		 * @param db the db
		 * @param oldVersion the old version
		 * @param newVersion the new version
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// The table is dropped whatever the old and new versions are; no data is migrated.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			// Delete the old data (if any exists), recreate the database.
			db.execSQL("DROP TABLE IF EXISTS " + ARTICLE_TABLE);
			onCreate(db);
		}
	};

	/**
	 * On create.
	 *
	 * @return true, if successful
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override   
	public boolean onCreate() {

		// Open a new database.
		Context context = getContext();  
		rssReaderDatabaseHelper dbHelper = new rssReaderDatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);   
		// The database is opened here, when the provider is created, so helper onCreate or
		// onUpgrade runs at this point rather than on the first query.
		rssReaderDB = dbHelper.getWritableDatabase(); 

		// If the database is not initialized something went wrong.
		return rssReaderDB != null;
	}

	/**
	 * Query.
	 *
	 * @param uri the uri
	 * @param projection the projection
	 * @param selection the selection
	 * @param selectionArgs the selection args
	 * @param sortOrder the sort order
	 * @return the cursor
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override   
	public Cursor query(Uri uri, String[] projection, String selection,   
			String[] selectionArgs, String sortOrder) {

		String groupBy = null;
		String qpLimit = null;
		qpLimit = uri.getQueryParameter(QUERY_PARAMETER_LIMIT);
		
		// An empty or missing parameter becomes null, which means no LIMIT clause.
		if(TextUtils.isEmpty(qpLimit))
			qpLimit = null;
		
		// Open a new query builder.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();  
		queryBuilder.setTables(ARTICLE_TABLE);  

		// if this is a row lookup, limit the result set to the passed in row.
		switch (uriMatcher.match(uri)) {  
		case ARTICLE_ID :
			// This is ANDed with the caller's selection, so a row lookup never returns more than
			// that one _id.
			queryBuilder.appendWhere(KEY_ID + "=" + uri.getPathSegments().get(1));  
			break;  
		// ARTICLES and any URI the matcher rejects both query the whole table; query never throws
		// for an unknown URI.
		default:
			break;  
		}  

		// If no sort order is specified, sort by id in ascending order.  
		String orderBy;  
		// The default order is _id ascending. With autoincrement keys that is insertion order.
		if (TextUtils.isEmpty(sortOrder)) {  
			orderBy = KEY_ID;  
		} else {  
			orderBy = sortOrder;  
		}
		
		// Apply the query to the database and return the result.  
		Cursor c = queryBuilder.query(rssReaderDB, projection, selection,   
				selectionArgs, groupBy, null, orderBy, qpLimit);   
		   
		
		// Make sure to notify that there is a new cursor delivered by the query.
		c.setNotificationUri(getContext().getContentResolver(), uri);  
		return c;   
	}   

	/**
	 * Insert.
	 *
	 * @param _uri the _uri
	 * @param _initialValues the _initial values
	 * @return the uri
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override   
	public Uri insert(Uri _uri, ContentValues _initialValues){

		// Insert the new row, will return the row number if successful.
		long rowID = rssReaderDB.insert(ARTICLE_TABLE, "article", _initialValues);

		// Return a URI to the newly inserted row on success
		if (rowID > 0){
			// insert returns -1 on failure, and autoincrement row ids start at 1, so any positive
			// id means the row was written.
			Uri uri = ContentUris.withAppendedId(CONTENT_URI, rowID);  
			// Observers of the new row's URI are notified. Observers of CONTENT_URI hear it only
			// if they registered for descendants.
			getContext().getContentResolver().notifyChange(uri, null);   
			return uri;   
		}   
		// The incoming URI is not matched; every insert goes to the articles table, and the URI
		// only appears in this message.
		throw new SQLException("Failed to insert row into " + _uri);   
	}   

	/**
	 * Delete.
	 *
	 * @param _uri the _uri
	 * @param _where the _where
	 * @param _whereArgs the _where args
	 * @return the int
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override   
	public int delete(Uri _uri, String _where, String[] _whereArgs) {

		// Specify the table to operate on.
		int count;
		switch (uriMatcher.match(_uri)) {
		case ARTICLES:
			// A null where clause will delete everything in the table.
			count = rssReaderDB.delete(ARTICLE_TABLE, _where, _whereArgs);
			// A null or empty _where deletes every article.
			break;
		case ARTICLE_ID:
			// Remove a single row.
			String segment = _uri.getPathSegments().get(1);	  
			// The caller's clause is wrapped in parentheses, so an OR inside it cannot widen the
			// delete past this row. For example, _id 5 with "isRead=1 OR isSaved=1" becomes "_id=5
			// AND (isRead=1 OR isSaved=1)".
			count = rssReaderDB.delete(ARTICLE_TABLE, KEY_ID + "=" + segment + 
					(!TextUtils.isEmpty(_where) ? " AND (" + _where +')' : ""), _whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + _uri);
		}

		// Observers are notified even when count is 0.
		getContext().getContentResolver().notifyChange(_uri, null);   
		return count;   
	}  

	/**
	 * Update.
	 *
	 * @param _uri the _uri
	 * @param _values the _values
	 * @param _where the _where
	 * @param _whereArgs the _where args
	 * @return the int
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override   
	public int update(Uri _uri, ContentValues _values, String _where, String[] _whereArgs) {   

		int count;

		switch (uriMatcher.match(_uri)) {
		case ARTICLES:
			// A null _where updates every article.
			count = rssReaderDB.update(ARTICLE_TABLE, _values, _where, _whereArgs);
			break;
		case ARTICLE_ID:
			String segment = _uri.getPathSegments().get(1);	  
			// The parentheses keep the update limited to this row, the same as in delete.
			count = rssReaderDB.update(ARTICLE_TABLE, _values, KEY_ID + "=" + segment
					+ (!TextUtils.isEmpty(_where) ? " AND (" 
							+ _where + ')' : ""), _whereArgs);
			break;
		default: throw new IllegalArgumentException("Unknown URI " + _uri);   
		}   
		// Notification is sent on the URI as given, whether or not any row changed.
		getContext().getContentResolver().notifyChange(_uri, null);   
		return count;   
	}   


	/**
	 * Gets the type.
	 *
	 * @param uri the uri
	 * @return the type
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override  
	public String getType(Uri uri) {
		String mimeType;
		// The dir type is for the whole collection and the item type is for a single row; both use
		// the same subtype.
		switch (uriMatcher.match(uri)) {  
		case ARTICLES:
			// return a list of articles mime type
			mimeType = "vnd.android.cursor.dir/vnd.dravedex.app.rssreader";
			break;
		case ARTICLE_ID:
			// return a single article mime type
			mimeType = "vnd.android.cursor.item/vnd.dravedex.app.rssreader";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return mimeType;
	}
}
