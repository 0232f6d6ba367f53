/*
 * Provides the NIC database as a read-only SQLite file in the app's private files folder,
 * unpacking it on first use from a gzip-compressed raw resource. copyDbToDevice uses openDbRead as
 * an existence probe: only when opening fails is the resource decompressed to nic.db, then opened
 * again as a check and closed.
 */
package com.cylavex.wifi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cylavex.R;

import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * This class wraps the NIC database.
 */
public class Db {

	private static final String TAG = "WifiIntruderDb";

	private static final String DB_NIC = "nic.db";

	/**
	 * Open the NIC database
	 * 
	 * @param ctxt
	 * @return the opened database, or null if it can't be opened
	 */
	public static SQLiteDatabase openDbRead(Context ctxt) {

		// Stays null when openDatabase throws, so callers see null rather than an exception, for
		// example when nic.db has not yet been copied.
		SQLiteDatabase db = null;

		try {
			String path = ctxt.getApplicationContext().getFilesDir()
					.getAbsolutePath()
					+ "/";

			db = SQLiteDatabase.openDatabase(path + DB_NIC, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS
							| SQLiteDatabase.OPEN_READONLY);

		} catch (Exception ex) {

			Log.d(TAG, ex.getMessage());
		}

		return db;
	}

	/**
	 * Copy the database to the application's folder
	 * 
	 * @param ctxt
	 */
	public static void copyDbToDevice(Context ctxt) {

		try {

			SQLiteDatabase db = openDbRead(ctxt);

			if (db == null) {

				Log.d(TAG, "Copy DB...");

				// Copy the database to local
				final GZIPInputStream in = new GZIPInputStream(ctxt
						.getResources().openRawResource(R.raw.nic));

				Log.d(TAG, "Got asset DB...");

				final OutputStream out = ctxt.getApplicationContext()
						.openFileOutput(DB_NIC, Context.MODE_PRIVATE);

				Log.d(TAG, "Created output...");

				final byte[] buffer = new byte[1024];

				int read;

				int total = 0;

				// read returns -1 at end of stream, which ends the loop; total counts the
				// decompressed bytes written, used only in the log line below.
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
					total += read;
				}

				out.flush();

				out.close();

				in.close();

				Log.d(TAG, "Done copy DB (" + total + "). Testing...");

				// Reopens purely as a check; the result is only logged and the handle closed.
				db = openDbRead(ctxt);

				if (db == null) {

					Log.e(TAG, "No DB :( arrgg!!!!");

				} else {

					Log.e(TAG, "Testing OK");

					db.close();
				}

			} else {

				Log.d(TAG, "DB exists");

				db.close();
			}

		} catch (Exception ex) {
			Log.e(TAG, "Unable to copy DB:" + ex.getMessage());
		}
	}
}
