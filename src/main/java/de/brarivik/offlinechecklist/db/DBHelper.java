package de.brarivik.offlinechecklist.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.brarivik.offlinechecklist.Functions;
import de.brarivik.offlinechecklist.Item;
import de.brarivik.offlinechecklist.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;

public class DBHelper extends SQLiteOpenHelper {

    public static class NestedMoveNotAllowedException extends DBException {}

    private static final int DB_VERSION = 3;
    private static final String DB_FILENAME = "default.db";

    private static DBHelper instance;

    private String initialCategoryTitle;

    public static DBHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so that the singleton does not hold on to an
            // Activity.
            instance = new DBHelper(context.getApplicationContext());
        }

        return instance;
    }

    private DBHelper(Context context) {
        super(context, DB_FILENAME, null, DB_VERSION);

        initialCategoryTitle = context.getString(R.string.initialCategoryTitle);
    }

    public void onCreate(SQLiteDatabase db) {
        // A new database gets the root row plus one first folder below it.
        createDB(db);

        try {
            // On failure, addFolder's own transaction rolls back and only the root row remains;
            // the DBException has already logged itself.
            addFolder(db, false, getRootID(db), initialCategoryTitle);
        } catch (DBException e) {
            // what can you do?
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Individually called upgrades one version after another

        for (int version = oldVersion + 1; version <= newVersion; version++) {
            switch (version) {
                case 2:
                    checkNestedSetIntegrity(db);

                    break;
                // Version 3 puts one folder between the root and all of its former direct
                // children.
                case 3: {
                    Cursor cursor = null;

                    try {
                        // Get root item info
                        cursor = db.rawQuery("SELECT id,li,ri FROM items WHERE parent_id IS NULL", null);
                        if (!cursor.moveToFirst()) {
                            throw new Exception("DB empty on upgrade.");
                        }

                        long rootID = cursor.getLong(0);
                        long rootLI = cursor.getLong(1);
                        long rootRI = cursor.getLong(2);
                        boolean rootHadItems = rootRI - rootLI > 1;

                        // Add indices for new folder
                        INTERNAL_adjustNestedItemIndices(db, rootRI, rootRI, 2);
                        rootRI += 2;

                        // Move root's items by 1 to make space for new root folder
                        if (rootHadItems) {
                            // With an empty root, 1..2 becomes 1..4 and the folder takes 2..3.
                            // Nothing lies in between, and the adjust would throw on zero updates.
                            INTERNAL_adjustNestedItemIndices(db, rootLI + 1, rootRI - 1, 1);
                        }

                        // Add new root folder
                        ContentValues itemValues = new ContentValues();
                        itemValues.put("parent_id", rootID);
                        itemValues.put("li", rootLI + 1);
                        itemValues.put("ri", rootRI - 1);
                        itemValues.put("is_folder", true);
                        itemValues.putNull("deadline_secs_utc");
                        itemValues.putNull("checked_secs_utc");
                        itemValues.put("title", initialCategoryTitle);
                        itemValues.put("details", "");
                        long newRootID = db.insert("items", null, itemValues);
                        if (newRootID == -1)
                            throw new Exception("Failed to create default category.");

                        // Move all children over to new root
                        if (rootHadItems) {
                            // The new folder already has the root as parent, so it is excluded.
                            // The former children move under it without any li/ri change, since
                            // they already lie inside its range.
                            SQLiteStatement stmt = db.compileStatement("UPDATE items SET parent_id = ? WHERE parent_id = ? AND id != ?");
                            stmt.bindLong(1, newRootID);
                            stmt.bindLong(2, rootID);
                            stmt.bindLong(3, newRootID);
                            if (stmt.executeUpdateDelete() < 1)
                                throw new Exception("Failed to assign default category as new parent of children of root.");
                        }
                    } catch (Exception e) {
                        Log.d(getClass().getName(), e.getMessage(), e);
                        // The RuntimeException leaves onUpgrade, so SQLiteOpenHelper rolls back
                        // its upgrade transaction and the stored version stays at the old number.
                        throw new RuntimeException("Error during DB upgrade: " + e.toString(), e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    break;
                }
            }
        }
    }

    void createDB(SQLiteDatabase db) {
        Log.d(getClass().getName(), "Create DB.");

        db.execSQL("CREATE TABLE items " +
                "(id\t\t\t\t\t\t\tINTEGER\t\tPRIMARY KEY, " +
                "parent_id\t\t\t\t\tINTEGER\t\tREFERENCES items(id), " +
                "li\t\t\t\t\t\t\tINTEGER\t\tNOT NULL, " +
                "ri\t\t\t\t\t\t\tINTEGER\t\tNOT NULL, " +
                "is_folder\t\t\t\t\tINTEGER\t\tNOT NULL, " +
                "deadline_secs_utc\t\t\tINTEGER, " +
                "checked_secs_utc\t\t\tINTEGER, " +
                "title\t\t\t\t\t\tTEXT\t\tNOT NULL, " +
                "details\t\t\t\t\tTEXT\t\tNOT NULL)");

        // Setup base row, which is the root of the nested set.
        ContentValues values = new ContentValues();
        // The root is the only row without a parent and spans 1..2. getRootID and the version 3
        // upgrade find it by parent_id IS NULL.
        values.putNull("parent_id");
        values.put("li", 1);
        values.put("ri", 2);
        values.put("is_folder", true);
        values.putNull("deadline_secs_utc");
        values.putNull("checked_secs_utc");
        values.put("title", "");
        values.put("details", "");
        db.insert("items", null, values);
    }

    void deleteDB(SQLiteDatabase db) {
        Log.d(getClass().getName(), "Delete DB.");
        // Drops the table only; createDB must run afterwards to get the root row back.
        db.execSQL("DROP TABLE IF EXISTS items");
    }

    /**
     * Inserts a single item or an item template, which might produce more than one item, into the database,
     * adjusting the nested set accordingly and appending all items produced by the template as last children
     * of the parent.
     *
     * @param db database to insert in
     * @param fromTemplate true if title should be interpreted as template, false otherwise
     * @param parentID parent item ID
     * @param deadlineSecsUTC optional deadline seconds or null
     * @param title title of the item to be placed directly inside the parent or as multiple items
     * @param details details of the item
     *
     * @throws DBException if the item or (if template) the items could not be inserted
     * */
    public void addEntry(SQLiteDatabase db, boolean fromTemplate, long parentID, Long deadlineSecsUTC, String title, String details) throws DBException {
        // The shift below reserves 2 * numItems indices, while the loop inserts one row per title
        // in the set. Both template functions must yield the same count, or the indices get gaps
        // or overlaps.
        long numItems = 1;
        if (fromTemplate) {
            numItems = Functions.itemCountFromTitleTemplate(title);
        }

        db.beginTransaction();

        try {
            // Lookup right index (ri) of parent item
            SQLiteStatement stmt1 = db.compileStatement("SELECT ri FROM items WHERE id = ?");
            stmt1.bindLong(1, parentID);
            long riParent = stmt1.simpleQueryForLong();
            // Every stored row has li >= 1 and ri > li, so ri < 2 cannot belong to a usable
            // parent. An unknown parent ID makes simpleQueryForLong throw SQLiteDoneException,
            // which the generic catch wraps.
            if (riParent < 2)
                throw new Exception("invalid parent ri < 2");

            // Shift all left (li) and right (ri) indices after the parent
            // item to make room for the new item or folder
            SQLiteStatement updatePosLI = db.compileStatement("UPDATE items SET li = li + ? WHERE li > ?");
            // li > riParent leaves the parent and its existing children in place, while ri >=
            // riParent includes the parent's own ri, so the parent and all its ancestors widen.
            // Example: a parent at 1..4 with one child at 2..3 and two new items gives offset 4;
            // the parent becomes 1..8 and the new items take 4..5 and 6..7.
            SQLiteStatement updatePosRI = db.compileStatement("UPDATE items SET ri = ri + ? WHERE ri >= ?");

            long offset = 2 * numItems;
            updatePosLI.bindLong(1, offset);
            updatePosLI.bindLong(2, riParent);
            updatePosRI.bindLong(1, offset);
            updatePosRI.bindLong(2, riParent);

            updatePosLI.executeUpdateDelete();
            // The parent's own row always matches ri >= riParent, so zero updates means the parent
            // row was not changed.
            if (updatePosRI.executeUpdateDelete() < 1)
                throw new Exception("no ri updated, at least 1 required");

            // Create item values
            ContentValues itemValues = new ContentValues();
            itemValues.put("parent_id", parentID);
            itemValues.put("is_folder", false);
            if (deadlineSecsUTC != null) {
                itemValues.put("deadline_secs_utc", deadlineSecsUTC);
            }
            else {
                itemValues.putNull("deadline_secs_utc");
            }
            itemValues.putNull("checked_secs_utc");
            itemValues.put("details", details);

            // Create item titles
            TreeSet<String> titles;
            if (fromTemplate) {
                titles = Functions.itemTitlesFromTemplate(title);
            }
            else {
                titles = new TreeSet<>();
                titles.add(title);
            }
            // The check runs after the shift. A DuplicateEntryException still leaves nothing
            // behind, because the transaction is never marked successful.
            INTERNAL_assertTitlesDifferFromChildren(db, parentID, titles, null);

            // Create l and r borders for each item (since we insert them next to each other
            // on the same level, we can simply create them incrementally in this loop).
            long currRI = riParent - 1;

            // TreeSet iterates in ascending String order, so template items are stored in that
            // order and identical titles collapse into one.
            for (String itemTitle : titles) {
                itemValues.put("li", ++currRI);
                itemValues.put("ri", ++currRI);
                itemValues.put("title", itemTitle);

                db.insert("items", null, itemValues);
            }

            db.setTransactionSuccessful();
        } catch (DBException e) {
            // DBException subclasses such as DuplicateEntryException pass through unwrapped, so
            // callers can react to the type; anything else is wrapped once.
            throw e;
        } catch (Exception e) {
            throw new DBException("Add entry failed: " + e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts a single folder or a folder template, which might produce more than one folder, into the database,
     * adjusting the nested set accordingly and appending all folders produced by the template as last children
     * of the parent.
     *
     * @param db database to insert in
     * @param fromTemplate true if title should be interpreted as template, false otherwise
     * @param parentID parent item ID
     * @param title title of the item to be placed directly inside the parent or as multiple items
     *
     * @throws DBException if the folder or (if template) the folders could not be inserted
     */
    public void addFolder(SQLiteDatabase db, boolean fromTemplate, long parentID, String title) throws DBException {
        // Same layout as addEntry: 2 * numItems indices are reserved and one folder per title is
        // inserted, so both template functions must agree on the count.
        long numItems = 1;
        if (fromTemplate) {
            numItems = Functions.itemCountFromTitleTemplate(title);
        }

        db.beginTransaction();

        try {
            // Lookup right index (ri) of parent item
            SQLiteStatement stmt1 = db.compileStatement("SELECT ri FROM items WHERE id = ?");
            stmt1.bindLong(1, parentID);
            long riParent = stmt1.simpleQueryForLong();
            if (riParent < 2)
                throw new Exception("invalid parent ri < 2");

            // Shift all left (li) and right (ri) indices after the parent
            // item to make room for the new item or folder
            SQLiteStatement updatePosLI = db.compileStatement("UPDATE items SET li = li + ? WHERE li > ?");
            SQLiteStatement updatePosRI = db.compileStatement("UPDATE items SET ri = ri + ? WHERE ri >= ?");

            long offset = 2 * numItems;
            updatePosLI.bindLong(1, offset);
            updatePosLI.bindLong(2, riParent);
            updatePosRI.bindLong(1, offset);
            updatePosRI.bindLong(2, riParent);

            updatePosLI.executeUpdateDelete();
            if (updatePosRI.executeUpdateDelete() < 1)
                throw new Exception("no ri updated, at least 1 required");

            // Create folder values
            ContentValues folderValues = new ContentValues();
            folderValues.put("parent_id", parentID);
            folderValues.put("is_folder", true);
            folderValues.putNull("deadline_secs_utc");
            folderValues.putNull("checked_secs_utc");
            folderValues.put("details", "");

            // Create folder titles
            TreeSet<String> titles;
            if (fromTemplate) {
                titles = Functions.itemTitlesFromTemplate(title);
            }
            else {
                titles = new TreeSet<>();
                titles.add(title);
            }
            // A duplicate rolls back the shift above along with the transaction.
            INTERNAL_assertTitlesDifferFromChildren(db, parentID, titles, null);

            // Insert folder.

            // Create l and r borders for each folder (since we insert them next to each other
            // on the same level, we can simply create them incrementally in this loop).
            long currRI = riParent - 1;

            for (String folderTitle : titles) {
                folderValues.put("li", ++currRI);
                folderValues.put("ri", ++currRI);
                folderValues.put("title", folderTitle);

                db.insert("items", null, folderValues);
            }

            db.setTransactionSuccessful();
        } catch (DBException e) {
            throw e;
        } catch (Exception e) {
            throw new DBException("Add folder failed: " + e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes an item including all its children if it's a folder.
     *
     * @param db database to delete from
     * @param id item to delete
     */
    public void delItem(SQLiteDatabase db, long id) {
        delItems(db, new long[] {id});
    }

    /**
     * Deletes the given items including all their children if they're folders.
     *
     * @param db database to delete from
     * @param ids items to delete
     */
    public void delItems(SQLiteDatabase db, long[] ids) {
        // Null or empty input returns without touching the database.
        if (ids == null || ids.length == 0) {
            return;
        }

        db.beginTransaction();

        Cursor cursor = null;

        try {
            // Build a list of all affected nested set ranges, merging adjacent ones.
            // Sort ranges ascending to avoid problems with index changes due to deleted ranges.
            StringBuilder stringBuilder = new StringBuilder();
            for (long id: ids) {
                stringBuilder.append(Long.toString(id));
                stringBuilder.append(',');
            }
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);

            cursor = db.rawQuery("SELECT li,ri FROM items WHERE id IN (" + stringBuilder + ") ORDER BY li", null);
            cursor.moveToFirst();

            long[] lastRange = null;
            long[] currRange;
            ArrayList<long[]> ranges = new ArrayList<>();

            while (!cursor.isAfterLast()) {
                long li = cursor.getLong(0);
                long ri = cursor.getLong(1);

                if (lastRange == null) {
                    currRange = new long[] {li, ri};
                    lastRange = currRange;
                    ranges.add(lastRange);
                }
                else if (li == lastRange[1] + 1) {
                    currRange = lastRange;
                    currRange[1] = ri;
                }
                else {
                    lastRange = new long[] {li, ri};
                    currRange = lastRange;
                    ranges.add(currRange);
                }

                cursor.moveToNext();
            }

            // Delete all affected nested set ranges
            long delta = 0;

            for (long[] range: ranges) {
                long widthRange = range[1] - range[0] + 1;

                // Delete range
                db.delete("items", "li >= ? AND ri <= ?", new String[] {Long.toString(range[0] - delta), Long.toString(range[1] - delta)});

                // Decrease all following ranges to close the gap left by the deleted range.
                SQLiteStatement stmtDelLeft = db.compileStatement("UPDATE items SET li = li - ? WHERE li > ?");
                SQLiteStatement stmtDelRight = db.compileStatement("UPDATE items SET ri = ri - ? WHERE ri > ?");

                stmtDelLeft.bindLong(1, widthRange);
                stmtDelLeft.bindLong(2, range[1] - delta);

                stmtDelRight.bindLong(1, widthRange);
                stmtDelRight.bindLong(2, range[1] - delta);

                stmtDelLeft.executeUpdateDelete();
                stmtDelRight.executeUpdateDelete();

                // Next range was shifted by deletion.
                delta += widthRange;
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Errors are only logged. The transaction is never marked successful, so everything
            // rolls back and the caller gets no exception.
            Log.d(getClass().getName(), e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.endTransaction();
        }
    }

    /**
     * Updates a single item with the given parameters.
     * @param db database to modify
     * @param deadlineSecsUTC optional deadline or null
     * @param checkedSecsUTC optional checked seconds or null
     * @param title new title
     * @param details new details
     * @throws DBException if item could not be updated
     */
    public void setEntry(SQLiteDatabase db, long id, Long deadlineSecsUTC, Long checkedSecsUTC, String title, String details) throws DBException {
        // Check if new title has duplicates among the other items within the same folder
        SQLiteStatement stmt1 = db.compileStatement("SELECT parent_id FROM items WHERE id = ?");
        stmt1.bindLong(1, id);
        // An unknown id makes simpleQueryForLong throw SQLiteDoneException, which is not wrapped
        // in DBException. The item itself is excluded from the check, so an unchanged title
        // passes.
        long parentID = stmt1.simpleQueryForLong();

        TreeSet<String> titles = new TreeSet<>();
        titles.add(title);
        INTERNAL_assertTitlesDifferFromChildren(db, parentID, titles, id);

        // Insert/update item values
        SQLiteStatement stmt2 = db.compileStatement("UPDATE items SET deadline_secs_utc = ?, checked_secs_utc = ?, title = ?, details = ? WHERE id = ?");
        if (deadlineSecsUTC == null) {
            stmt2.bindNull(1);
        }
        else {
            stmt2.bindLong(1, deadlineSecsUTC);
        }
        if (checkedSecsUTC == null) {
            stmt2.bindNull(2);
        }
        else {
            stmt2.bindLong(2, checkedSecsUTC);
        }
        stmt2.bindString(3, title);
        stmt2.bindString(4, details);
        stmt2.bindLong(5, id);
        stmt2.executeUpdateDelete();
    }

    /**
     * Updates a single folder with the given parameters.
     * @param db database to modify
     * @param title new title
     * @throws DBException if folder could not be updated
     */
    public void setFolder(SQLiteDatabase db, long id, String title) throws DBException {
        // Check if new title has duplicates among the other items within the same folder
        SQLiteStatement stmt1 = db.compileStatement("SELECT parent_id FROM items WHERE id = ?");
        stmt1.bindLong(1, id);
        // Same lookup as in setEntry. Excluding the folder itself lets an unchanged title pass.
        long parentID = stmt1.simpleQueryForLong();

        TreeSet<String> titles = new TreeSet<>();
        titles.add(title);
        INTERNAL_assertTitlesDifferFromChildren(db, parentID, titles, id);

        // Insert/update item values
        SQLiteStatement stmt2 = db.compileStatement("UPDATE items SET title = ? WHERE id = ?");
        stmt2.bindString(1, title);
        stmt2.bindLong(2, id);
        stmt2.executeUpdateDelete();
    }

    /**
     * Gets the item with the given ID.
     * @param id item ID
     * @param db database with item
     * @return first item that matches id or null
     */
    public Item get(long id, SQLiteDatabase db) {
        Item item = null;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT id," +
                        "parent_id," +
                        "is_folder," +
                        "deadline_secs_utc," +
                        "checked_secs_utc," +
                        "title," +
                        "details " +
                    "FROM items " +
                    "WHERE id = ?", new String[] {
                            Long.toString(id)
                    });

            // Returns null for an unknown id and on read errors, which are only logged. Counts are
            // not computed here and stay 0.
            if (cursor.moveToFirst()) {
                item = new Item(cursor.getLong(0),
                                cursor.isNull(1) ? null : cursor.getLong(1),
                                cursor.getShort(2) != 0,
                                cursor.isNull(3) ? null : cursor.getLong(3),
                                cursor.isNull(4) ? null : cursor.getLong(4),
                                cursor.getString(5),
                                cursor.getString(6),
                                0, 0, 0);
            }
        } catch (Exception e) {
            Log.d(getClass().getName(), e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Gets a list of the direct children of a given folder.
     * @param parentID parent item ID
     * @param sortByDeadline true to sort by earliest open deadline ascending (nulls last) before the title, false for alphabetical order
     * @param db database to get items from
     * @return list of the direct children of the parent, folders first
     */
    public ArrayList<Item> getChildren(long parentID, boolean sortByDeadline, SQLiteDatabase db) {
        ArrayList<Item> items = new ArrayList<>();
        Cursor cursor;

        // The self-join pairs each child with every row of its subtree, itself included (li >= and
        // ri <=). So total_child_count subtracts one, while child_item_count and
        // checked_child_item_count include the row itself when it is a non-folder or checked.
        // nullif(is_folder,1) is NULL for folders, so COUNT skips them, and open_deadline carries
        // only the deadlines of unchecked rows.
        cursor = db.rawQuery("SELECT i.id," +
                            "i.parent_id," +
                            "i.li," +
                            "i.ri," +
                            "i.is_folder," +
                            "i.deadline_secs_utc," +
                            "i.checked_secs_utc," +
                            "i.title," +
                            "i.details," +
                            "MIN(open_deadline) earliest_open_deadline," +
                            "COUNT(child.id) - 1 total_child_count," +
                            "COUNT(child.nongroup_item) child_item_count," +
                            "COUNT(child.checked_secs_utc) checked_child_item_count " +
                         "FROM items i " +
                         "LEFT OUTER JOIN " +
                                 "(SELECT id, li, ri, nullif(is_folder,1) nongroup_item, case when checked_secs_utc is null then deadline_secs_utc else null end open_deadline, checked_secs_utc " +
                                 "FROM items) child " +
                            "ON child.li >= i.li AND child.ri <= i.ri "+
                         "WHERE i.parent_id = ? " +
                         "GROUP BY i.id, i.parent_id, i.li, i.ri, i.is_folder, i.deadline_secs_utc, i.checked_secs_utc, i.title " +
                         "ORDER BY i.is_folder DESC, " +
                            (sortByDeadline ? "earliest_open_deadline IS NULL, earliest_open_deadline, " : "") +
                            "i.title COLLATE NOCASE", new String[] {
                Long.toString(parentID)
        });

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            boolean isFolder = cursor.getShort(4) != 0;

            Long deadlineSecsUTC = null;
            Long checkedSecsUTC = null;
            // A folder shows the earliest open deadline in its subtree instead of its own column.
            if (isFolder) {
                if (!cursor.isNull(9)) {
                    deadlineSecsUTC = cursor.getLong(9);
                }
            }
            else {
                if (!cursor.isNull(5)) {
                    deadlineSecsUTC = cursor.getLong(5);
                }
            }
            if (!cursor.isNull(6)) {
                checkedSecsUTC = cursor.getLong(6);
            }

            Item item = new Item(cursor.getLong(0),
                    cursor.isNull(1) ? null : cursor.getLong(1),
                    isFolder,
                    deadlineSecsUTC,
                    checkedSecsUTC,
                    cursor.getString(7),
                    cursor.getString(8),
                    cursor.getInt(10) - cursor.getInt(11),
                    cursor.getInt(11),
                    cursor.getInt(12));

            items.add(item);
            cursor.moveToNext();
        }

        cursor.close();

        return items;
    }


    /**
     * Gets the row ID of the root category in the given database.
     * @param db database to get the root ID from
     * @return root ID or -1 if there's no root category
     */
    public long getRootID(SQLiteDatabase db) {
        long itemID;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT id FROM items WHERE parent_id IS NULL", null);
            if (cursor.moveToFirst()) {
                itemID = cursor.getLong(0);
            }
            else {
                itemID = -1;
            }
        } catch (Exception e) {
            Log.d(getClass().getName(), e.getMessage(), e);
            itemID = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return itemID;
    }

    /**
     * Gets DB statistics for a given database.
     * @param db database to get number of folders and items from
     * @return database statistics
     * @throws DBException if statistics could not be collected
     */
    public DBStats getStats(SQLiteDatabase db) throws DBException {
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT is_folder,COUNT(id) FROM items GROUP BY is_folder", null);
            cursor.moveToFirst();

            long folders = 0, items = 0;
            while (!cursor.isAfterLast()) {
                if (cursor.getInt(0) == 0) {
                    items = cursor.getLong(1);
                }
                else {
                    folders += cursor.getLong(1);
                }

                cursor.moveToNext();
            }

            // The root row is a folder and is subtracted here; the first category created in
            // onCreate still counts.
            return new DBStats(folders - 1, items);
        } catch (Exception e) {
            Log.d(getClass().getName(), e.getMessage(), e);
            throw new DBException("Failed to collect DB stats.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets the checked time attribute of the given item to null (=unchecked) or some other checked mark time as number of seconds from the UNIX epoch.
     * @param id item ID
     * @param checkedSecsUTC null for unchecked or a number of seconds corresponding to a checked mark time
     * @param db database to change item in
     */
    public void setCheckedSecsUTC(long id, Long checkedSecsUTC, SQLiteDatabase db) {
        SQLiteStatement stmt1 = db.compileStatement("UPDATE items SET checked_secs_utc = ? WHERE id = ?");
        if (checkedSecsUTC != null) {
            stmt1.bindLong(1, checkedSecsUTC);
        }
        else {
            stmt1.bindNull(1);
        }
        stmt1.bindLong(2, id);
        stmt1.executeUpdateDelete();
    }

    public String debugInfo(SQLiteDatabase db) {
        StringBuilder ret = new StringBuilder();

        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT id,parent_id,li,ri,title FROM items ORDER BY li", null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                ret
                        .append(cursor.getLong(0))
                        .append('/')
                        .append(cursor.getLong(1))
                        .append('/')
                        .append(cursor.getLong(2))
                        .append('/')
                        .append(cursor.getLong(3))
                        .append(' ')
                        .append('"')
                        .append(cursor.getString(4))
                        .append('"')
                        .append('\n');
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(getClass().getName(), e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret.toString();
    }

    /**
     * Checks the nested set structure of the database for gaps between
     * indices and closes them by shifting the following indices.
     *
     * @param db the database to check
     */
    public void checkNestedSetIntegrity(SQLiteDatabase db) {
        Log.i(getClass().getName(), "checkNestedSetIntegrity");

        db.beginTransaction();
        Cursor cursor = null;

        try {
            ArrayList<Adjustment> adjustments = new ArrayList<>();
            ArrayDeque<NestedItem> parents = new ArrayDeque<>();

            // All li and ri values share one number line. Visiting rows by li with a stack of open
            // parents meets every index in ascending order, and desiredLI holds the last index
            // met, so the next li or closing ri should be desiredLI + 1.
            cursor = db.rawQuery("SELECT li,ri FROM items ORDER BY li", null);
            cursor.moveToFirst();

            // Shift required to move the first item to left index 1
            long firstLI = cursor.getLong(0);
            long delta = firstLI - 1;
            long firstShift;
            if (delta != 0) {
                firstShift = -delta;
            }
            else {
                firstShift = 0;
            }
            long desiredLI = firstLI;

            parents.push(new NestedItem(firstLI, cursor.getLong(1)));
            cursor.moveToNext();

            while (!cursor.isAfterLast()) {
                NestedItem item = new NestedItem(cursor.getLong(0), cursor.getLong(1));

                // Close any open parents that can be closed now
                while (parents.peek().ri < item.li) {
                    // Check for gaps in closing items
                    delta = parents.peek().ri - (desiredLI + 1);
                    if (delta > 0) {
                        // Found a gap of size delta, correct it by shifting
                        // the right index of the closing item to the left.
                        adjustments.add(new Adjustment(parents.peek().ri, -delta));
                    }

                    desiredLI = parents.pop().ri;
                }

                // Check for gaps in opening items
                delta = item.li - (desiredLI + 1);
                if (delta > 0) {
                    // Adjustments are recorded in original values and in ascending position.
                    // Example: a root at 1..8 with children 2..3 and 6..7 gives Adjustment(6, -2);
                    // the children become 2..3 and 4..5 and the root 1..6.
                    adjustments.add(new Adjustment(item.li, -delta));
                }

                desiredLI = item.li;
                parents.push(item);

                cursor.moveToNext();
            }

            // Close all remaining open parents
            while (!parents.isEmpty()) {
                delta = parents.peek().ri - (desiredLI + 1);
                if (delta > 0) {
                    adjustments.add(new Adjustment(parents.peek().ri, -delta));
                }

                desiredLI = parents.pop().ri;
            }

            // Fix first item
            long sectionStart = 0;
            if (firstShift != 0) {
                Log.d(getClass().getName(), "adjust: " + Long.MIN_VALUE + ", " + Long.MAX_VALUE + ", " + firstShift);
                // Moves the whole set so that the first li becomes 1; a first li of 3 gives -2.
                INTERNAL_adjustNestedItemIndices(db, Long.MIN_VALUE, Long.MAX_VALUE, firstShift);
                sectionStart = firstShift;
            }

            // Execute adjustments
            for (Adjustment adjustment : adjustments) {
                Log.d(getClass().getName(), "adjust: " + adjustment.pos + " (" + sectionStart + "), " + Long.MAX_VALUE + ", " + adjustment.amount);

                INTERNAL_adjustNestedItemIndices(db, adjustment.pos + sectionStart, Long.MAX_VALUE, adjustment.amount);
                sectionStart += adjustment.amount;
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.endTransaction();
        }
    }

    /**
     * A shift of all indices from a position on by a given amount.
     */
    private static class Adjustment {
        public final long pos;
        public final long amount;

        public Adjustment(long pos, long amount) {
            this.pos = pos;
            this.amount = amount;
        }
    }

    /**
     * A class for remembering where tree items start and end.
     */
    private static class NestedItem {
        public final long li;
        public final long ri;

        public NestedItem(long li, long ri) {
            this.li = li;
            this.ri = ri;
        }
    }

    /**
     * Moves the given items into the target folder within a transaction,
     * updating the nested set accordingly.
     * @param db database with all involved items
     * @param itemIDs IDs of items to move
     * @param targetID target ID
     * @throws DBException if move could not be executed because of sanity checks or other errors
     */
    public void moveNestedItems(SQLiteDatabase db, long itemIDs[], long targetID) throws DBException {
        db.beginTransaction();

        Cursor cursorTarget = null;
        Cursor cursorSelected = null;

        try {
            if (itemIDs == null || itemIDs.length == 0) {
                throw new Exception("Missing item IDs.");
            }

            // Retrieve move target details
            cursorTarget = db.rawQuery("SELECT li,ri FROM items WHERE id=?", new String[] {
                    Long.toString(targetID)
            });
            if (!cursorTarget.moveToFirst())
                throw new Exception("Move target not found.");

            long li = cursorTarget.getLong(0);
            long ri = cursorTarget.getLong(1);
            long[] target = {li, ri};

            // Read out all titles of the direct children of the target.
            // Required for comparison later when verifying no duplicates
            // will occur.
            TreeSet<String> childTitles = new TreeSet<>();
            ArrayList<Item> children = getChildren(targetID, false, db);
            for (Item itemTmp: children) {
                childTitles.add(itemTmp.title);
            }

            // Select all items among itemIDs to save sorted ranges of
            // continuous indices.
            StringBuilder stringBuilder = new StringBuilder();
            for (long itemID: itemIDs) {
                stringBuilder.append(Long.toString(itemID));
                stringBuilder.append(',');
            }
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);

            // Determine necessary positions
            cursorSelected = db.rawQuery("SELECT li,ri,title,parent_id FROM items WHERE id IN (" + stringBuilder + ") ORDER BY li", null);
            cursorSelected.moveToFirst();

            long[] lastRange = null;
            long[] currentRange;
            ArrayList<long[]> ranges = new ArrayList<>();
            // This ends up as the parent of the last selected row. Both the check below and the
            // parent change use it, so all selected items are expected to share this parent.
            long parentID = -1;

            while (!cursorSelected.isAfterLast()) {
                li = cursorSelected.getLong(0);
                ri = cursorSelected.getLong(1);
                String title = cursorSelected.getString(2);
                parentID = cursorSelected.getLong(3);

                // Check if moving the items to the target will create duplicates. Items already in
                // the target are left to the parent check below.
                if (parentID != targetID && childTitles.contains(title)) {
                    throw new DuplicateEntryException(title);
                }

                // Coalesce separate ranges that are adjacent,
                // thus [2, 6] + [7, 12] -> [2, 12].
                if (lastRange == null) {
                    currentRange = new long[] {li, ri};
                    lastRange = currentRange;
                    ranges.add(lastRange);
                }
                else if (li == lastRange[1] + 1) {
                    currentRange = lastRange;
                    currentRange[1] = ri;
                }
                else {
                    currentRange = new long[] {li, ri};
                    lastRange = currentRange;
                    ranges.add(currentRange);
                }

                cursorSelected.moveToNext();
            }

            // Check for invalid move into the items' current parent
            if (targetID == parentID) {
                throw new NestedMoveNotAllowedException();
            }

            // Check for invalid move into ones own range
            for (long[] range: ranges) {
                // A target equal to or inside a moved range would make a folder its own
                // descendant.
                if (target[0] >= range[0] && target[1] <= range[1]) {
                    throw new NestedMoveNotAllowedException();
                }
            }

            // Move ranges
            for (int m = 0; m < ranges.size(); m++) {
                // itemCount counts index positions, not rows. A range of n rows spans 2n indices,
                // so [2, 7] gives 6.
                long itemCount = ranges.get(m)[1] - ranges.get(m)[0] + 1;

                // Make room for the range at the end of the target.
                SQLiteStatement updateLeft = db.compileStatement("UPDATE items SET li = li + ? WHERE li > ?");
                SQLiteStatement updateRight = db.compileStatement("UPDATE items SET ri = ri + ? WHERE ri >= ?");

                updateLeft.bindLong(1, itemCount);
                updateLeft.bindLong(2, target[1]);
                updateRight.bindLong(1, itemCount);
                updateRight.bindLong(2, target[1]);

                updateLeft.executeUpdateDelete();
                if (updateRight.executeUpdateDelete() < 1)
                    throw new Exception("no ri updated, at least 1 required");

                // Update cached indices after change
                for (int l = m; l < ranges.size(); l++) {
                    if (ranges.get(l)[0] > target[1]) {
                        ranges.get(l)[0] += itemCount;
                    }
                    if (ranges.get(l)[1] >= target[1]) {
                        ranges.get(l)[1] += itemCount;
                    }
                }

                // Assign the target as parent of the range's top level items
                // and move the range into the room made at the end of the target.
                long delta = ranges.get(m)[0] - target[1];
                // Only rows whose parent is the shared source parent get the target as parent, so
                // only the range's top-level items change parent and their descendants keep
                // theirs. The three updates run left to right in the condition below, so the
                // parent change uses the range's bounds before they shift. If one update reports
                // no rows, the later ones are skipped and the exception rolls everything back.
                SQLiteStatement updateParent = db.compileStatement("UPDATE items SET parent_id = ? WHERE li BETWEEN ? AND ? AND parent_id = ?");
                SQLiteStatement  updateLeft1 = db.compileStatement("UPDATE items SET li = li - ? WHERE li BETWEEN ? AND ?");
                SQLiteStatement updateRight1 = db.compileStatement("UPDATE items SET ri = ri - ? WHERE ri BETWEEN ? AND ?");

                updateParent.bindLong(1, targetID);
                updateParent.bindLong(2, ranges.get(m)[0]);
                updateParent.bindLong(3, ranges.get(m)[1]);
                updateParent.bindLong(4, parentID);
                updateLeft1.bindLong(1, delta);
                updateLeft1.bindLong(2, ranges.get(m)[0]);
                updateLeft1.bindLong(3, ranges.get(m)[1]);
                updateRight1.bindLong(1, delta);
                updateRight1.bindLong(2, ranges.get(m)[0]);
                updateRight1.bindLong(3, ranges.get(m)[1]);

                if (updateParent.executeUpdateDelete() < 1 ||
                        updateLeft1.executeUpdateDelete() < 1 ||
                        updateRight1.executeUpdateDelete() < 1)
                    throw new Exception("parent_id, ri or li not updated during range move, at least 1 required");

                // Update cached target end after move.
                target[1] += itemCount;

                // Close the gap left at the old position of the range
                SQLiteStatement updateLeft2 = db.compileStatement("UPDATE items SET li = li - ? WHERE li > ?");
                SQLiteStatement updateRight2 = db.compileStatement("UPDATE items SET ri = ri - ? WHERE ri > ?");

                updateLeft2.bindLong(1, itemCount);
                updateLeft2.bindLong(2, ranges.get(m)[1]);
                updateRight2.bindLong(1, itemCount);
                updateRight2.bindLong(2, ranges.get(m)[1]);

                updateLeft2.executeUpdateDelete();
                if (updateRight2.executeUpdateDelete() < 1)
                    throw new Exception("ri not updated during range move, at least 1 required");

                // Update cached indices after the gap was closed.
                for (int l = m+1; l < ranges.size(); l++) {
                    if (ranges.get(l)[0] > ranges.get(m)[1]) {
                        ranges.get(l)[0] -= itemCount;
                    }
                    if (ranges.get(l)[1] >= ranges.get(m)[1]) {
                        ranges.get(l)[1] -= itemCount;
                    }
                }
                if (target[0] > ranges.get(m)[1]) {
                    target[0] -= itemCount;
                }
                if (target[1] > ranges.get(m)[1]) {
                    target[1] -= itemCount;
                }
            }

            db.setTransactionSuccessful();
        } catch (DBException e) {
            throw e;
        } catch (Exception e) {
            throw new DBException("Move items failed (" + (itemIDs != null ? itemIDs.length : "null") + ", " + targetID + "): " + e.getMessage(), e);
        } finally {
            if (cursorSelected != null) {
                cursorSelected.close();
            }

            if (cursorTarget != null) {
                cursorTarget.close();
            }

            db.endTransaction();
        }
    }

    /**
     * Extends DBException, so it passes unwrapped through the methods that rethrow DBException,
     * and callers can read the offending title.
     */
    public static class DuplicateEntryException extends DBException {
        private final String title;

        public String getTitle() {
            return title;
        }

        public DuplicateEntryException(String title) {
            this.title = title;
        }
    }

    public static class NestedItemCopyInfo {
        public final boolean isFolder;
        public final Long deadlineSecsUTC;
        public final Long checkedSecsUTC;
        public final String title;
        public final String details;
        public final int depth;

        NestedItemCopyInfo(boolean isFolder, Long deadlineSecsUTC, Long checkedSecsUTC, String title, String details, int depth) {
            this.isFolder = isFolder;
            this.deadlineSecsUTC = deadlineSecsUTC;
            this.checkedSecsUTC = checkedSecsUTC;
            this.title = title;
            this.details = details;
            this.depth = depth;
        }
    }

    /**
     * Reads out all copy info required to create a 1:1 copy of the given nested items,
     * including all children of folders.
     * @param db database with items
     * @param itemIDs items that the copy info is required for
     * @return list of copy entries
     * @throws DBException if copy information could not be gathered
     */
    public List<NestedItemCopyInfo> getNestedItemCopyInfos(SQLiteDatabase db, long[] itemIDs) throws DBException {
        ArrayList<NestedItemCopyInfo> copyInfos = new ArrayList<>();

        Cursor cursorSelected = null;
        Cursor cursorAdditional = null;

        try {
            if (itemIDs == null || itemIDs.length == 0) {
                throw new Exception("Missing item IDs.");
            }

            // Save each selected item followed by its descendants in the order of
            // nested set indices and calculate corresponding depths.
            StringBuilder stringBuilder = new StringBuilder();
            for (long itemID: itemIDs) {
                stringBuilder.append(Long.toString(itemID));
                stringBuilder.append(',');
            }
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);

            // Without ORDER BY, selected items come back in the order SQLite returns them. Each is
            // listed with depth 0, followed by its own subtree.
            cursorSelected = db.rawQuery("SELECT li,ri,is_folder,deadline_secs_utc,checked_secs_utc,title,details FROM items WHERE id IN (" + stringBuilder.toString() + ")", null);
            cursorSelected.moveToFirst();

            while (!cursorSelected.isAfterLast()) {
                long li = cursorSelected.getLong(0);
                long ri = cursorSelected.getLong(1);
                NestedItemCopyInfo copyInfo = new NestedItemCopyInfo(cursorSelected.getShort(2) != 0,
                        cursorSelected.isNull(3) ? null : cursorSelected.getLong(3),
                        cursorSelected.isNull(4) ? null : cursorSelected.getLong(4),
                        cursorSelected.getString(5),
                        cursorSelected.getString(6),
                        0);

                copyInfos.add(copyInfo);

                // Add children of current parent.
                if (ri - li > 1) {
                    // Only one descendant cursor is open at a time.
                    if (cursorAdditional != null) {
                        cursorAdditional.close();
                        cursorAdditional = null;
                    }

                    cursorAdditional = db.rawQuery("SELECT li,ri,is_folder,deadline_secs_utc,checked_secs_utc,title,details FROM items WHERE li > ? AND ri < ? ORDER BY li", new String[]{Long.toString(li), Long.toString(ri)});
                    cursorAdditional.moveToFirst();

                    int depth = 0;
                    // Depth counts from the selected item, so its first descendant, which starts
                    // inside it, gets depth 1. Example: under 1..8, children 2..5 (with grandchild
                    // 3..4) and 6..7 get depths 1 and 2, then 6 - 4 - 1 = 1 level up, giving 1
                    // again.
                    long lastRI = ri;

                    while (!cursorAdditional.isAfterLast()) {
                        li = cursorAdditional.getLong(0);
                        ri = cursorAdditional.getLong(1);

                        Log.d(getClass().getName(), li + " / " + ri + ": " + cursorAdditional.getString(5) + " (depth: " + depth + ", prevRi: " + lastRI + ")");

                        if (li < lastRI) {
                            // Item starts inside the previous one: one level deeper.
                            depth++;
                        }
                        else {
                            // Item follows the previous one: go up one level per
                            // parent closed in between.
                            depth -= li - lastRI - 1;
                        }

                        lastRI = ri;

                        copyInfo = new NestedItemCopyInfo(cursorAdditional.getShort(2) != 0,
                                cursorAdditional.isNull(3) ? null : cursorAdditional.getLong(3),
                                cursorAdditional.isNull(4) ? null : cursorAdditional.getLong(4),
                                cursorAdditional.getString(5),
                                cursorAdditional.getString(6),
                                depth);

                        copyInfos.add(copyInfo);

                        cursorAdditional.moveToNext();
                    }
                }

                cursorSelected.moveToNext();
            }
        } catch (Exception e) {
            throw new DBException("Get copy info failed (" + (itemIDs != null ? itemIDs.length : "null") + "): " + e.getMessage(), e);
        } finally {
            if (cursorSelected != null) {
                cursorSelected.close();
            }

            if (cursorAdditional != null) {
                cursorAdditional.close();
            }
        }

        return copyInfos;
    }

    /**
     * Pastes items into a parent within a transaction, nesting them by their depths.
     * @param db database to paste in
     * @param parentID parent item ID into which the items will be pasted
     * @param isFolders true if item is a folder, false otherwise
     * @param deadlineUTCs optional deadlines
     * @param checkedUTCs optional time-checked state
     * @param titles item titles
     * @param details item details
     * @param depths depth of each item below the parent, 0 for direct children
     * @throws DBException if items could not be pasted for some reason
     */
    public void pasteNestedItems(SQLiteDatabase db, long parentID, boolean[] isFolders, Long[] deadlineUTCs, Long[] checkedUTCs, String[] titles, String[] details, int[] depths) throws DBException {
        db.beginTransaction();

        try {
            // Only null or empty arrays are rejected. Every array is indexed by the position in
            // isFolders, so each must be at least as long.
            if (isFolders == null || isFolders.length == 0 || deadlineUTCs == null || deadlineUTCs.length == 0 || checkedUTCs == null || checkedUTCs.length == 0 || titles == null || titles.length == 0 || details == null || details.length == 0 || depths == null || depths.length == 0) {
                throw new Exception("Missing (partial?) item info.");
            }

            long currParentID = parentID;

            ArrayDeque<Long> parents = new ArrayDeque<>();
            int currDepth = 0;

            // After each insert, currDepth is depths[m] + 1, currParentID is the row just
            // inserted, and the stack top is that row's parent. Depth can therefore rise by at
            // most one per step; a larger jump still nests only one level below the previous item.
            // Example: depths 0, 1, 0 put the second item under the first and the third under
            // parentID again.
            for (int m = 0; m < isFolders.length; m++) {
                // Remove 1 parent per decreasing depth diff
                while (currDepth > depths[m]) {
                    currParentID = parents.pop();
                    currDepth--;
                }

                // Add current as next parent
                parents.push(currParentID);
                currDepth++;

                // Add item, which becomes the parent of the next deeper item
                currParentID = INTERNAL_insertNestedItem(db, currParentID, isFolders[m], deadlineUTCs[m], checkedUTCs[m], titles[m], details[m]);
            }

            db.setTransactionSuccessful();
        } catch (DBException e) {
            throw e;
        } catch (Exception e) {
            throw new DBException("Paste items failed (" + parentID + ", " + (isFolders != null ? isFolders.length : "null") + "): " + e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adjusts nested set indices by the given delta, including bounds.
     * @param db database to adjust
     * @param liMin starting left (right) index
     * @param riMax end right (left) index
     * @param delta amount left (right) indices shall move
     * @throws DBException if no indices were updated, either by errors or no indices inside the specified bounds
     */
    private void INTERNAL_adjustNestedItemIndices(SQLiteDatabase db, long liMin, long riMax, long delta) throws DBException {
        // The bounds are index values, not rows: every li or ri value in [liMin, riMax] moves,
        // bounds included. The call throws when nothing lies in the range, so callers must skip
        // empty ranges.
        try {
            SQLiteStatement stmtLeft = db.compileStatement("UPDATE items SET li = li + ? WHERE li BETWEEN ? AND ?");
            SQLiteStatement stmtRight = db.compileStatement("UPDATE items SET ri = ri + ? WHERE ri BETWEEN ? AND ?");

            stmtLeft.bindLong(1, delta);
            stmtLeft.bindLong(2, liMin);
            stmtLeft.bindLong(3, riMax);
            stmtRight.bindLong(1, delta);
            stmtRight.bindLong(2, liMin);
            stmtRight.bindLong(3, riMax);

            int updateCountL = stmtLeft.executeUpdateDelete();
            int updateCountR = stmtRight.executeUpdateDelete();

            if (updateCountL < 1 && updateCountR < 1) {
                throw new Exception("ri and li not updated during range move, at least one required");
            }
        } catch (Exception e) {
            throw new DBException("Failed to adjust item indices between " + liMin + " and " + riMax + " by " + delta + ".", e);
        }
    }

    /**
     * Inserts a nested item based on parent and title
     * @param db database to insert in
     * @param parentID parent item ID
     * @param isFolder true if item shall be inserted as folder, false otherwise
     * @param deadlineSecsUTC optional deadline seconds or null
     * @param checkedSecsUTC optional checked seconds or null
     * @param title title of the item
     * @param details details of the item
     * @return row ID of inserted nested item
     * @throws DBException if the item is a duplicate or couldn't be inserted
     */
    public long INTERNAL_insertNestedItem(SQLiteDatabase db, long parentID, boolean isFolder, Long deadlineSecsUTC, Long checkedSecsUTC, String title, String details) throws DBException {
        // No transaction is opened here, so the shift and the insert are only atomic when the
        // caller holds one, as pasteNestedItems and importXML do. Each call appends the item as
        // the parent's last child.
        try {
            // Check if new title has duplicates among the other items within the same folder
            TreeSet<String> titles = new TreeSet<>();
            titles.add(title);
            INTERNAL_assertTitlesDifferFromChildren(db, parentID, titles, null);

            // Lookup right index (ri) of parent item
            long riParent = INTERNAL_getNestedItem(db, parentID).ri;
            if (riParent < 2)
                throw new Exception("Invalid parent ri < 2.");

            // Shift all left (li) and right (ri) indices after the parent
            // item to make room for the new item or folder
            SQLiteStatement stmtLeft = db.compileStatement("UPDATE items SET li = li + ? WHERE li > ?");
            SQLiteStatement stmtRight = db.compileStatement("UPDATE items SET ri = ri + ? WHERE ri >= ?");

            stmtLeft.bindLong(1, 2);
            stmtLeft.bindLong(2, riParent);
            stmtRight.bindLong(1, 2);
            stmtRight.bindLong(2, riParent);

            stmtLeft.executeUpdateDelete();
            if (stmtRight.executeUpdateDelete() < 1)
                throw new Exception("No ri updated, at least 1 required.");

            // Create item values
            ContentValues itemValues = new ContentValues();
            itemValues.put("parent_id", parentID);
            // The parent's old ri is now free, so the new leaf takes riParent and riParent + 1.
            itemValues.put("li", riParent);
            itemValues.put("ri", riParent+1);
            itemValues.put("is_folder", isFolder);
            if (deadlineSecsUTC != null) {
                itemValues.put("deadline_secs_utc", deadlineSecsUTC);
            }
            else {
                itemValues.putNull("deadline_secs_utc");
            }

            if (checkedSecsUTC != null) {
                itemValues.put("checked_secs_utc", checkedSecsUTC);
            }
            else {
                itemValues.putNull("checked_secs_utc");
            }

            itemValues.put("title", title);
            itemValues.put("details", details);

            // Set values and insert item
            long itemID = db.insert("items", null, itemValues);
            if (itemID == -1) {
                throw new Exception("Nested item not inserted.");
            }

            return itemID;
        } catch (DBException e) {
            throw e;
        } catch (Exception e) {
            throw new DBException("Failed to insert item (" + parentID + ", " + title + "): " + e.getMessage(), e);
        }
    }

    /**
     * Checks whether the given titles are not added to a parent that has children with the same titles.
     * @param db database to search
     * @param parentID ID of parent
     * @param titles treeset of titles to check
     * @param excludeID excluded item ID or null to consider all children
     * @throws DBException if a duplicate is added or the children could not be read
     */
    private void INTERNAL_assertTitlesDifferFromChildren(SQLiteDatabase db, long parentID, TreeSet<String> titles, Long excludeID) throws DBException {
        try {
            // Right index of the last direct child found, null before the first one
            Integer lastChildRI = null;
            Cursor cursor = null;

            try {
                if (excludeID != null) {
                    // The excluded item stays in the chain of children, only its title is ignored
                    cursor = db.rawQuery("SELECT i.li,i.ri,i.title,i.id FROM items i INNER JOIN items pi ON i.li > pi.li AND i.ri < pi.ri WHERE pi.id = ? ORDER BY i.li", new String[]{Long.toString(parentID)});
                }
                else {
                    // Consider all items
                    cursor = db.rawQuery("SELECT i.li,i.ri,i.title FROM items i INNER JOIN items pi ON i.li > pi.li AND i.ri < pi.ri WHERE pi.id = ? ORDER BY i.li", new String[]{Long.toString(parentID)});
                }

                cursor.moveToFirst();

                // Direct children are contiguous: the first descendant by li is the first child,
                // and each later child starts at the previous child's ri + 1. Rows in between are
                // deeper descendants and are skipped. Titles are compared exactly and
                // case-sensitively.
                while (!cursor.isAfterLast()) {
                    if (lastChildRI == null || cursor.getInt(0) == (lastChildRI + 1)) {
                        if (titles.contains(cursor.getString(2)) && (excludeID == null || cursor.getLong(3) != excludeID)) {
                            throw new DuplicateEntryException(cursor.getString(2));
                        }

                        lastChildRI = cursor.getInt(1);
                    }

                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (DBException e) {
            throw e;
        } catch (Exception e) {
            throw new DBException("Failed to check for duplicates: " + e.getMessage(), e);
        }
    }

    /**
     * Gets the LI and RI values of the nested source item.
     * @param db database to search for item
     * @param id row ID to search for
     * @return nested item if any or null if no item was found with the given row ID
     * @throws DBException if the data could not be fetched from the database
     */
    private NestedItem INTERNAL_getNestedItem(SQLiteDatabase db, long id) throws DBException {
        NestedItem nestedItem = null;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT li,ri FROM items WHERE id = ?", new String[] {
                    Long.toString(id)
            });

            if (cursor.moveToFirst()) {
                nestedItem = new NestedItem(cursor.getLong(0), cursor.getLong(1));
            }
        } catch (Exception e) {
            throw new DBException("Error fetching item info of item " + id + ": " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return nestedItem;
    }

    /**
     * Imports items from the given XML File parser and stores items in the given database.
     * @param db database to add items in
     * @param parser file parser to use, should already be initialised
     * @throws DBException if items could not be imported
     */
    void importXML(SQLiteDatabase db, XmlPullParser parser) throws DBException {
        long parentID;
        // Without a root this is -1, which makes any insert fail and the import roll back.
        parentID = getRootID(db);

        db.beginTransaction();

        try {
            Item item = null;
            ArrayDeque<Long> parents = new ArrayDeque<>();
            // The stack top is the folder new elements go into. A folder tag pushes its new row,
            // and its end tag pops it.
            parents.push(parentID);

            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG: {
                        String tagName = parser.getName();

                        if (tagName.equals("folder")) {
                            String title = parser.getAttributeValue(null, "title");
                            long newParentID = INTERNAL_insertNestedItem(db, parents.peek(), true, null, null, title, "");
                            parents.push(newParentID);
                        }
                        else if (tagName.equals("item")) {
                            String title = parser.getAttributeValue(null, "title");
                            String deadline = parser.getAttributeValue(null, "deadline");
                            Long deadlineSecsUTC = null;
                            String checked = parser.getAttributeValue(null, "checked");
                            Long checkedSecsUTC = null;

                            if (deadline != null) {
                                deadlineSecsUTC = Functions.utcSeconds(deadline);
                            }
                            if (checked != null) {
                                checkedSecsUTC = Functions.utcSeconds(checked);
                            }

                            // Items are held until their end tag, so that the element's text can
                            // be stored as details. Text outside an item is ignored.
                            item = new Item(0, parents.peek(), false, deadlineSecsUTC, checkedSecsUTC, title, "", 0, 0, 0);
                        }
                        break;
                    }
                    case XmlPullParser.TEXT:
                        if (item != null) {
                            item.details = parser.getText();
                        }
                        break;
                    case XmlPullParser.END_TAG: {
                        String name = parser.getName();
                        if (name.equals("folder")) {
                            parents.pop();
                        }
                        else if (name.equals("item")) {
                            if (item == null)
                                throw new Exception("XML parse error.");
                            else {
                                // item.parentID was fixed when the start tag was read.
                                INTERNAL_insertNestedItem(db, item.parentID, item.isFolder, item.deadlineSecsUTC, item.checkedSecsUTC, item.title, item.details);
                                item = null;
                            }
                        }
                        break;
                    }
                }
            }

            db.setTransactionSuccessful();
        } catch (DBException e) {
            throw e;
        } catch (Exception e) {
            throw new DBException("XML import failed (" + parentID + "): " + e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    public static class DBException extends Exception {
        public DBException() {
            // Every construction logs, including DuplicateEntryException and
            // NestedMoveNotAllowedException through this constructor. Rethrowing an existing
            // exception logs nothing more.
            Log.e(getClass().getName(), "DB error.", this);
        }

        public DBException(String message) {
            super(message);
            Log.e(getClass().getName(), message, this);
        }

        public DBException(String message, Throwable cause) {
            super(message, cause);
            Log.e(getClass().getName(), message, this);
        }
    }
}
