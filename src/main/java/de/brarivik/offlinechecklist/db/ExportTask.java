/*
 * Writes a backup of the checklist tree as XML to a content URI on a background thread. Items are
 * stored as nested-set left and right indexes; reading them in left-index order and keeping a
 * stack of open element names turns them into nested folder and item elements under a checklist
 * root. Written folders and entries are counted and compared with the counts the database reports.
 * A mismatch or any exception makes the result false and deletes the partly written document where
 * the provider allows it. The pre- and post-execute callbacks toggle the activity's running flag
 * and report the outcome, doing nothing once the activity is gone or finishing.
 */
package de.brarivik.offlinechecklist.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.Xml;

import de.brarivik.offlinechecklist.ChecklistActivity;
import de.brarivik.offlinechecklist.Functions;
import de.brarivik.offlinechecklist.R;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;

import org.xmlpull.v1.XmlSerializer;

public class ExportTask extends AsyncTask<Uri, Integer, Boolean> {
    private static final String XML_NAMESPACE_XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * Held weakly so a pending task does not keep a destroyed activity alive.
     */
    private WeakReference<ChecklistActivity> activityRef;

    public ExportTask(ChecklistActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(Uri... params) {
        boolean ret = false;
        // Start as null so the finally block closes only what was actually opened.
        Cursor rootItemCursor = null;
        Cursor allItemsCursor = null;
        BufferedOutputStream out = null;

        // Exactly one target URI is expected; anything else fails without touching the database.
        if (params.length != 1) {
            return ret;
        }

        // Dereferenced once so the activity stays reachable for the rest of the background run.
        ChecklistActivity activity = activityRef.get();

        if (activity == null || activity.isFinishing()) {
            return ret;
        }

        final Uri storageURI = params[0];
        final DBStats stats = new DBStats();

        try {
            DBHelper dbHelper = DBHelper.getInstance(activity.getApplicationContext());
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            {
                OutputStream outputStream = activity.getContentResolver().openOutputStream(storageURI);

                if (outputStream == null) {
                    throw new IllegalStateException("ContentResolver returned null stream for export.");
                }

                out = new BufferedOutputStream(outputStream);
            }

            XmlSerializer xmlSerializer = Xml.newSerializer();

            // Indentation is optional; a serializer that rejects the feature is only logged and
            // the export continues.
            try {
                xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            }
            catch (Exception ex) {
                Log.d(getClass().getName(), ex.getMessage(), ex);
            }

            xmlSerializer.setOutput(out, "UTF-8");
            xmlSerializer.startDocument("UTF-8", true);
            // The prefix must be registered before the root start tag so the schema-location
            // attribute is written with it.
            xmlSerializer.setPrefix("xsi", XML_NAMESPACE_XSI);
            xmlSerializer.startTag(null, "checklist");
            xmlSerializer.attribute(XML_NAMESPACE_XSI, "noNamespaceSchemaLocation", "https://www.checklist-schemas.example/xsd/offlinechecklist-1.5.xsd");

            // The root row's left and right indexes bound the query below; a missing root aborts
            // the export.
            long rootID = dbHelper.getRootID(database);
            long rootItemLeft, rootItemRight;
            rootItemCursor = database.rawQuery("SELECT li,ri FROM items WHERE id = ?", new String[]{ Long.toString(rootID) });

            if (rootItemCursor.moveToFirst()) {
                rootItemLeft = rootItemCursor.getLong(0);
                rootItemRight = rootItemCursor.getLong(1);
            }
            else {
                throw new Exception("Item with ID " + rootID + " not found.");
            }

            // Names of elements still open, innermost on top, so each can be closed in reverse
            // order.
            Deque<String> exportedTags = new ArrayDeque<>();

            // Strict bounds exclude the root row itself, and ordering by left index yields parents
            // before their children.
            allItemsCursor = database.rawQuery("SELECT li,ri,is_folder,deadline_secs_utc,checked_secs_utc,title,details FROM items WHERE li > ? AND ri < ? ORDER BY li", new String[]{ Long.toString(rootItemLeft), Long.toString(rootItemRight) });

            // db fields: li ri is_folder deadline_secs_utc checked_secs_utc title details
            // there is always exactly one db result per item, no repetitions
            for (allItemsCursor.moveToFirst(); !allItemsCursor.isAfterLast(); allItemsCursor.moveToNext()) {
                long itemLI = allItemsCursor.getLong(0);
                long itemRI = allItemsCursor.getLong(1);
                boolean isFolder = allItemsCursor.getShort(2) != 0;
                String title = allItemsCursor.getString(5);

                // compare current left index with the other right indexes in the stack
                // no need to compare with this item's right index as the items in the database are ordered by left index
                while (itemLI >= ++rootItemRight) {
                    Log.d(getClass().getName(), "endTag " + exportedTags.peek());
                    xmlSerializer.endTag(null, exportedTags.pop());
                }

                // Folders carry only a title, while items add optional timestamps and their
                // details as element text.
                if (isFolder) {
                    exportedTags.push("folder");
                    Log.d(getClass().getName(), "startTag folder: " + title);
                    xmlSerializer.startTag(null, "folder");
                    xmlSerializer.attribute(null, "title", title);
                    ++stats.folders;
                }
                else {
                    exportedTags.push("item");
                    Log.d(getClass().getName(), "startTag item: " + title);
                    xmlSerializer.startTag(null, "item");
                    xmlSerializer.attribute(null, "title", title);

                    // A NULL column leaves the attribute out instead of writing an empty value.
                    if (!allItemsCursor.isNull(3)) {
                        xmlSerializer.attribute(null, "deadline", Functions.isoTimestamp(allItemsCursor.getLong(3)));
                    }

                    if (!allItemsCursor.isNull(4)) {
                        xmlSerializer.attribute(null, "checked", Functions.isoTimestamp(allItemsCursor.getLong(4)));
                    }

                    xmlSerializer.text(allItemsCursor.getString(6));
                    ++stats.entries;
                }

                // Remembered for the closing loop on the next row.
                rootItemRight = itemRI;
            }

            // Closes every element still open after the last row.
            while (!exportedTags.isEmpty()) {
                xmlSerializer.endTag(null, exportedTags.pop());
            }

            xmlSerializer.endTag(null, "checklist");
            xmlSerializer.endDocument();
            // Pushes serializer output into the buffered stream, which is flushed and closed in
            // the finally block.
            xmlSerializer.flush();

            // sanity check: compare number of items
            {
                // Thrown into the catch below on mismatch, so an export that dropped or duplicated
                // rows is treated as failed and its document deleted.
                DBStats stats2 = dbHelper.getStats(database);

                if (!stats.equals(stats2)) {
                    throw new RuntimeException("Objects written (" + stats + " differ from objects in DB (" + stats2 + ").");
                }
            }

            ret = true;
        }
        catch (Exception ex) {
            // The result stays false from here on.
            Log.e(getClass().getName(), ex.toString(), ex);

            // export failed!

            Cursor fileCursor = activity.getContentResolver().query(storageURI, new String[]{ DocumentsContract.Document.COLUMN_FLAGS }, null, null, null);

            try {
                if (fileCursor != null && fileCursor.moveToFirst()) {
                    // The flags column is read as a string and parsed, so a non-numeric value
                    // lands in the inner catch.
                    int flags = Integer.parseInt(fileCursor.getString(0));

                    if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) {
                        // delete the incompletely written file if the provider allows it
                        DocumentsContract.deleteDocument(activity.getContentResolver(), storageURI);
                    }
                }
            }
            catch (Exception ex2) {
                // Cleanup problems are only logged; the export is still reported as failed.
                Log.e(getClass().getName(), ex2.toString(), ex2);
            }
            finally {
                if (fileCursor != null) {
                    fileCursor.close();
                }
            }
        }
        finally {
            if (rootItemCursor != null) {
                rootItemCursor.close();
            }

            if (allItemsCursor != null) {
                allItemsCursor.close();
            }

            // Runs on success and failure; a flush or close error is logged and fails the export,
            // since the file may be incomplete.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                }
                catch (IOException ex) {
                    Log.e(getClass().getName(), ex.toString());
                    ret = false;
                }
            }
        }

        return ret;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the background work and marks an import or export as
        // running.
        ChecklistActivity activity = activityRef.get();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.uic.setImportExportTaskRunning(true);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        ChecklistActivity activity = activityRef.get();

        // If the activity is gone or finishing, neither the running flag is cleared nor a result
        // shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.uic.setImportExportTaskRunning(false);

        if (success) {
            activity.showInfoDialog(activity.getString(R.string.title_createBackup), activity.getString(R.string.msg_createBackupSuccessful));
        }
        else {
            Functions.showError(activity, activity.getString(R.string.msg_createBackupFailed));
        }
    }
}
