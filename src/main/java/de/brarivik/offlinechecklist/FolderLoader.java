/*
 * Loads the children of one folder off the main thread and keeps the last result cached across
 * start and stop cycles. loadInBackground reads through the DBHelper singleton, first replacing a
 * null folder ID with the root ID, and wraps the folder ID, sort flag and items in a FolderData.
 * onStartLoading redelivers the cached data unless there is none or the content changed, in which
 * case it forces a new load; deliverResult refreshes the cache and forwards only while started.
 */
package de.brarivik.offlinechecklist;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.brarivik.offlinechecklist.db.DBHelper;

import java.util.ArrayList;

public class FolderLoader extends AsyncTaskLoader<FolderLoader.FolderData>
{
	private Long folderID; // NULL => root folder => set in loadInBackground
	private final boolean sortByDeadline;
	private FolderData data;

	public static class FolderData
	{
		private final long folderID;
		private final boolean sortByDeadline;

		private final ArrayList<Item> items;

		public FolderData(
				long folderID,
				boolean sortByDeadline,
				ArrayList<Item> items)
		{
			this.folderID = folderID;
			this.sortByDeadline = sortByDeadline;
			this.items = items;
		}

		public long getFolderID() { return folderID; }
		public boolean getSortByDeadline() { return sortByDeadline; }

		public ArrayList<Item> getItems() { return items; }
	}

	public FolderLoader(
			Context context,
			Long folderID,
			boolean sortByDeadline)
	{
		super(context);

		this.folderID = folderID;
		this.sortByDeadline = sortByDeadline;
		data = null;
	}

	@Override
	public FolderData loadInBackground()
	{
		DBHelper dbHelper = DBHelper.getInstance(getContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		if (folderID == null) // resolve the root folder on the worker thread
			this.folderID = dbHelper.getRootID(db);

		ArrayList<Item> items = dbHelper.getChildren(folderID, sortByDeadline, db);

		return new FolderData(folderID, sortByDeadline, items);
	}

	@Override
	protected void onStartLoading()
	{
		boolean changed = takeContentChanged();

		if (data != null && ! changed)
			deliverResult(data);

		if (data == null || changed)
			forceLoad();
	}

	@Override
	protected void onStopLoading()
	{
		cancelLoad();
	}

	@Override
	protected void onReset()
	{
		super.onReset();

		onStopLoading();

		if (data != null)
			data = null;
	}

	@Override
	public void deliverResult(FolderData data)
	{
		// After a reset the result is dropped, so a load that finishes late cannot refill the
		// cache that onReset cleared.
		if (isReset())
			return;

		this.data = data; // Cache the new data

		if (isStarted())
			super.deliverResult(data);
	}
}
