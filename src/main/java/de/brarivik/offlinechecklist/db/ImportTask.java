/*
 * Restores the checklist database from an XML backup on a background thread, replacing all
 * existing rows inside one transaction. onPreExecute flags the activity's import/export as
 * running. doInBackground streams the file through a pull parser, inserting folders when their
 * start tags arrive and items when their end tags arrive, so that text content can be gathered as
 * details. onPostExecute clears the flag and shows either success or the stored error. The
 * transaction commits only after the counted folders and entries match the database's own stats.
 */
package de.brarivik.offlinechecklist.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import de.brarivik.offlinechecklist.ChecklistActivity;
import de.brarivik.offlinechecklist.Functions;
import de.brarivik.offlinechecklist.Item;
import de.brarivik.offlinechecklist.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;

import org.xmlpull.v1.XmlPullParser;

public class ImportTask extends AsyncTask<Uri, Integer, Boolean> {
	/**
	 * Each callback re-reads this reference and gives up if the activity is gone or finishing.
	 */
	private WeakReference<ChecklistActivity> activityRef;
	/**
	 * Set in doInBackground and read in onPostExecute; it stays null when the task fails before
	 * parsing starts.
	 */
	private String errorMsg;

	public ImportTask(ChecklistActivity activity) {
		activityRef = new WeakReference<ChecklistActivity>(activity);
	}

	@Override
	protected Boolean doInBackground(Uri... params) {
		this.errorMsg = null;
		if(params.length != 1) return false;

		ChecklistActivity activity = activityRef.get();
		if(activity == null || activity.isFinishing()) return false;

		Uri importFileUri = params[0];
		DBHelper dbHelper = DBHelper.getInstance(activity.getApplicationContext());
		BufferedInputStream inputStream = null;
		DBStats stats = new DBStats();
		SQLiteDatabase db = null;
		try {
			InputStream is = activity.getContentResolver().openInputStream(importFileUri);
			if(is == null) throw new IllegalStateException("ContentResolver returned null stream for import.");
			inputStream = new BufferedInputStream(is);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, null);
			db = dbHelper.getWritableDatabase();
			
			// No exception path reaches setTransactionSuccessful, so any failure rolls back the
			// delete and every insert, leaving the previous data in place.
			db.beginTransaction();
			// replace the whole database with the backup contents
			dbHelper.deleteDB(db);
			dbHelper.createDB(db);
			int xsdVersion = SCHEMA_UNKNOWN;
			Item newItem = null;
			// Stack of enclosing folder IDs with the root at the bottom: a folder start pushes and
			// a folder end pops, so a size of 1 means the parser is at root level.
			ArrayDeque<Long> parentIDs = new ArrayDeque<Long>();
			parentIDs.push(dbHelper.getRootID(db));

			int eventType = XmlPullParser.END_DOCUMENT;
	        while((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
	        	switch(parser.getEventType()) {
	        	case XmlPullParser.START_TAG:
	        		String name = parser.getName();

	        		// The first start tag decides the format. A bare folder or item means V1.3,
	        		// which gets a wrapper folder under root; the wrapper is never popped, so V1.3
	        		// root items become legal. A checklist tag needs the one known schema
	        		// location, otherwise the file is rejected at the check below.
	        		if(xsdVersion == SCHEMA_UNKNOWN) {
	        			if(name.equals("folder") || name.equals("item")) {
	        				// V1.3 backup, no namespace/schema information given, so we make assumptions
	        				xsdVersion = SCHEMA_V1_3;
		        			String title = activity.getString(R.string.initialCategoryTitle);
	        				// The wrapper folder is counted so the stats comparison after parsing
	        				// still matches.
	        				parentIDs.push(dbHelper.INTERNAL_insertNestedItem(db, parentIDs.peek(), true, null, null, title, ""));
	        				stats.folders++;
	        			} else if(name.equals("checklist")) {
	        				String locationValue = parser.getAttributeValue(XML_NAMESPACE_XSI, "noNamespaceSchemaLocation");
	        				if(locationValue != null) {
	        					switch(locationValue) {
	        					case "https://www.checklist-schemas.example/xsd/offlinechecklist-1.5.xsd":
	        						xsdVersion = SCHEMA_V1_5;
	        						break;
	        					default:
	        						throw new Exception("Not a valid Offline Checklist backup file.");
	        					}
	        				}
	        			}

	        			if(xsdVersion == SCHEMA_UNKNOWN) {
        					throw new Exception("Not a valid Offline Checklist backup file.");
        				}
	        		}
	        		
	        		// Also runs right after detection, so the first folder or item of a V1.3 file
	        		// is still inserted.
	        		if(name.equals("folder")) {
	        			String title = parser.getAttributeValue(null, "title");
        				parentIDs.push(dbHelper.INTERNAL_insertNestedItem(db, parentIDs.peek(), true, null, null, title, ""));
	        			stats.folders++;
	        		} else if(name.equals("item")) {
	        			// With the root alone on the stack, there is no folder to hold the item.
	        			if(parentIDs.size() == 1) throw new Exception("Root may only contain folders, no items."); // root
	        			String title = parser.getAttributeValue(null, "title");
	        			String deadline = parser.getAttributeValue(null, "deadline");
	        			String checked = parser.getAttributeValue(null, "checked");
	        			Long parentID = parentIDs.peek();
	        			// A missing attribute stays null instead of being converted to UTC
	        			// seconds.
	        			Long deadlineSecsUTC = deadline == null ? null : Functions.utcSeconds(deadline);
	        			Long checkedSecsUTC = checked == null ? null : Functions.utcSeconds(checked);
	        			// Kept pending until its end tag so TEXT events can fill details; the
	        			// placeholder ID is not passed to the insert.
	        			newItem = new Item(0l, parentID, false, deadlineSecsUTC, checkedSecsUTC, title, "", 0, 0, 0);
	        		}
	        		break;
	        	case XmlPullParser.END_TAG:
	        		name = parser.getName();
	        		if(name.equals("folder")) {
	        			parentIDs.pop();
	        		} else if(name.equals("item")) {
	        			if(newItem == null) throw new Exception("XML parse error."); // should never happen
	        			dbHelper.INTERNAL_insertNestedItem(db, newItem.parentID, newItem.isFolder, newItem.deadlineSecsUTC,
	        					newItem.checkedSecsUTC, newItem.title, newItem.details);
	        			stats.entries++;
	        			newItem = null;
	        		}
	        		break;
	        	case XmlPullParser.TEXT:
	        		// Text outside a pending item, such as whitespace between folders, is ignored;
	        		// a later TEXT event inside the same item replaces the earlier one.
	        		if(newItem != null) newItem.details = parser.getText();
	        		break;
	        	}
	        };

	        DBStats statsFromDB = dbHelper.getStats(db);
	        // Cross-checks parser counts against rows actually present, catching inserts that did
	        // not land as expected.
	        if(!stats.equals(statsFromDB)) throw new RuntimeException("Objects read (" + stats + " differ from objects created in DB (" + statsFromDB + ").");
	        // An empty file, or one with no start tags, never sets a version.
	        if(xsdVersion == SCHEMA_UNKNOWN) throw new RuntimeException("Backup file was empty, restore cancelled.");
			db.setTransactionSuccessful();
			return true;
		} catch(DBHelper.DuplicateEntryException e) {
			// Duplicates get a localized message naming the offending title.
			errorMsg = activity.getString(R.string.db_insertNestedItemDuplicateError, e.getTitle());
			return false;
		} catch(Exception e) {
			Log.e(getClass().getName(), e.toString(), e);
			errorMsg = e.getMessage();
			return false;
		} finally {
			// Always ends the transaction; it commits only if setTransactionSuccessful was
			// reached.
			if(db != null)
				db.endTransaction();
			if(inputStream != null) {
				try { inputStream.close(); }
				catch(IOException e) { Log.e(getClass().getName(), e.toString()); }
			}
		}
	}

	@Override
	protected void onPreExecute() {
		ChecklistActivity activity = activityRef.get();
		if(activity == null || activity.isFinishing()) return;
		activity.uic.setImportExportTaskRunning(true);
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		ChecklistActivity activity = activityRef.get();
		if(activity == null || activity.isFinishing()) return;
		activity.uic.setImportExportTaskRunning(false);
		if(result) {
			activity.showInfoDialog(activity.getString(R.string.title_restoreBackup), activity.getString(R.string.msg_restoreBackupSuccessful));
			activity.loaderController.reloadGroupSpinner(true);
		} else {
			Functions.showError(activity, activity.getString(R.string.msg_restoreBackupFailed, errorMsg));
		}
	}

	private static final int SCHEMA_UNKNOWN = 0;
	private static final int SCHEMA_V1_3 = 1;
	private static final int SCHEMA_V1_5 = 2;

	/**
	 * Namespace used to read the noNamespaceSchemaLocation attribute on the checklist tag.
	 */
	private static final String XML_NAMESPACE_XSI = "http://www.w3.org/2001/XMLSchema-instance";
}
