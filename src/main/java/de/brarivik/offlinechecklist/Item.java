/*
 * Holds one row of the checklist tree: a folder with its child counts, or an entry with a deadline
 * and a checked time, both in UTC seconds.
 */
package de.brarivik.offlinechecklist;

public class Item
{
	public final long id;
	public final Long parentID;
	public final boolean isFolder;
	// folder-specific:
	public final int childFolderCount;
	public final int childEntryCount;
	public final int checkedChildEntryCount;
	// entry-specific:
	public final Long deadlineSecsUTC;
	/**
	 * Null means unchecked, which is exactly what isChecked tests; unlike the final fields, this
	 * one and details can be changed after construction.
	 */
	public Long checkedSecsUTC;
	public final String title;
	public String details;

	public Item(
			long id,
			Long parentID,
			boolean isFolder,
			Long deadlineSecsUTC,
			Long checkedSecsUTC,
			String title,
			String details,
			int childFolderCount,
			int childEntryCount,
			int checkedChildEntryCount)
	{
		this.id = id;
		this.parentID = parentID;
		this.isFolder = isFolder;
		this.deadlineSecsUTC = deadlineSecsUTC;
		this.checkedSecsUTC = checkedSecsUTC;
		this.title = title;
		this.details = details;
		this.childFolderCount = childFolderCount;
		this.childEntryCount = childEntryCount;
		this.checkedChildEntryCount = checkedChildEntryCount;
	}

	public boolean isChecked() { return checkedSecsUTC != null; }
}
