/*
 * Looks up an app's category name by package in a prebuilt SQLite file shipped as the asset "m".
 * The constructor copies the asset into place on first run, then opens the copy read-only.
 * getCategory queries its apps table and turns the stored number into a name through
 * CategoryNames. Every failure along the way ends in a null result, not an exception.
 */
package com.selsarix.i7launcher.helpers.apps.category;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsarix.i7launcher.helpers.core.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CategoryDatabase extends SQLiteOpenHelper {

	private Context context;
	private static String databasePath;
	private SQLiteDatabase database;

	public CategoryDatabase(Context context) {
		super(context, "m", null, 1);
		this.context = context;
		// The paths below append "m" with no separator, so the copy sits beside the files
		// directory rather than inside it.
		databasePath = context.getFilesDir().getPath();
		Logger.logDebug("Check: "+context.getFilesDir().getPath());
		openDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	/**
	 * If the copy or the open fails, database stays null and every getCategory call returns null.
	 * A copy that fails partway is deleted, so the next start copies again.
	 */
	private void openDatabase() {
		if (!databaseFileExists()) {
			Logger.logDebug("Db file not exist");
			try {
				// This makes the helper create or open its own database named m in the app's
				// database folder, which is apart from the copy target. If it throws, the copy is
				// skipped too.
				getReadableDatabase();
				copyDatabaseFromAssets();
			} catch (Exception e) {
				new File(databasePath + "m").delete();
				return;
			}
		} else {
			Logger.logDebug("Db file exist");
		}
		String path = databasePath + "m";
		try {
			// If opening fails, database stays null and lookups return null.
			database = SQLiteDatabase.openDatabase(path, null,
					SQLiteDatabase.OPEN_READONLY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteCantOpenDatabaseException e) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	private boolean databaseFileExists() {
		File dbFile = new File(databasePath + "m");
		return dbFile.exists();
	}

	private void copyDatabaseFromAssets() throws IOException {
		InputStream myInput = context.getAssets().open(
				"m");
		String outFilename = databasePath + "m";
		try (OutputStream myOutput = new FileOutputStream(outFilename)) {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		} finally {
			myInput.close();
		}
	}

	public String getCategory(String packageName) {
		// Null or very short names, under five characters, return null without touching the
		// database.
		if(packageName == null || packageName.length() < 5){
			return null;
		}
		String category = null;
		
		if(database != null){
		String[] columns = { "category" };
		String[] selectionArgs = { packageName };
		Cursor cursor = null;
		try{
		cursor = database
				.query("apps", columns, "package=?", selectionArgs, null, null, null);
		} catch (Exception e) {
			return null;
		}
		// With no matching row the index stays 0, and CATEGORY_NAMES[0] is null, so an unknown
		// package gives null.
		int index = 0;
		try {
			if (cursor.moveToFirst()) {
				index = cursor.getInt(cursor.getColumnIndex("category"));
			}
		} catch (Exception e) {
			return null;
		} finally {
			cursor.close();
		}
		// The stored number picks a name by position, so 3 gives Business. This line is outside
		// both try blocks, so the value must lie between 0 and 14.
		category = CategoryNames.CATEGORY_NAMES[index];
		}
		return category;
	}

	@Override
	public synchronized void close() {
		// The read-only handle is separate from the helper's own one, so both are closed.
		if (database != null)
			database.close();
		super.close();
	}
}
