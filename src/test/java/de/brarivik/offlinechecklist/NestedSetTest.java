/*
 * Checks the nested-set tree in DBHelper: adding items with and without title templates, duplicate
 * titles, child listing with subtree counts and deadlines, moving, copying and pasting, deleting,
 * and FolderLoader's choice of root. After each change, assertNestedSet reads every row and checks
 * that the li/ri numbering stays whole. DuplicateEntryException and NestedMoveNotAllowedException
 * are expected to leave the database as it was, which the tests show by comparing debugInfo text
 * taken before and after.
 */
package de.brarivik.offlinechecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import de.brarivik.offlinechecklist.db.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** DBHelper's nested set: the rules that adding, listing, checking, moving, copying and deleting rest on. */
public class NestedSetTest extends AppTestSupport
{
	/** Every li and ri is used once from 1 to 2n, and each row lies inside its parent. */
	static void assertNestedSet()
	{
		// The id-to-bounds map and the parents list are both filled in cursor order, one entry per
		// row.
		Map<Long, long[]> rows = new HashMap<>();
		List<Long> parents = new ArrayList<>();
		boolean[] used;
		try (Cursor cursor = db().rawQuery("SELECT id, parent_id, li, ri FROM items", null))
		{
			// With n rows the array has 2n+1 slots, so indexes 1 to 2n can be used directly. For
			// example, 3 rows give length 7, and an index of 7 fails the range test.
			used = new boolean[2 * cursor.getCount() + 1];
			while (cursor.moveToNext())
			{
				rows.put(cursor.getLong(0), new long[] { cursor.getLong(2), cursor.getLong(3) });
				parents.add(cursor.isNull(1) ? null : cursor.getLong(1));
				for (int column = 2; column <= 3; column++)
				{
					int index = cursor.getInt(column);
					// Fails when an li or ri value appears twice or is larger than 2n.
					assertTrue("index " + index + " twice or out of range", index < used.length && ! used[index]);
					used[index] = true;
				}
			}
		}
		int i = 0;
		for (Map.Entry<Long, long[]> row : rows.entrySet())
		{
			Long parentID = parents.get(i++);
			if (parentID == null) continue;
			long[] parent = rows.get(parentID);
			// A child's bounds must lie strictly inside its parent's. For example, a parent at
			// 1..8 may hold a child at 2..5 but not one at 1..5.
			assertTrue(parent[0] < row.getValue()[0] && row.getValue()[1] < parent[1]);
		}
	}

	@Test
	public void templatesAddOneItemPerTitleInOrderAndDuplicatesAddNothing() throws Exception
	{
		long groupID = firstGroupID();
		// With templates on, "{1-2}" expands to one item per number, and "{08-10}" keeps the
		// leading zero, giving 08, 09 and 10. Every copy gets the same deadline and details.
		dbHelper().addFolder(db(), true, groupID, "Floor {1-2}");
		dbHelper().addEntry(db(), true, child(groupID, "Floor 1"), 1800000000L, "Room {08-10}", "Check the window");
		dbHelper().addEntry(db(), false, groupID, null, "Keys", "");
		assertNestedSet();
		assertEquals(Arrays.asList("Floor 1", "Floor 2", "Keys"), childTitles(groupID));
		assertEquals(Arrays.asList("Room 08", "Room 09", "Room 10"), childTitles(child(groupID, "Floor 1")));
		Item room = childItem(child(groupID, "Floor 1"), "Room 09");
		assertEquals(Long.valueOf(1800000000L), room.deadlineSecsUTC);
		assertEquals("Check the window", room.details);

		// The debugInfo snapshot shows that a refused add changes nothing. "Floor {2-3}" is
		// refused on Floor 2 even though Floor 3 would be new, and the exception names the first
		// clashing title.
		String before = dbHelper().debugInfo(db());
		try
		{
			dbHelper().addEntry(db(), true, groupID, null, "Floor {2-3}", "");
			fail();
		}
		catch (DBHelper.DuplicateEntryException e)
		{
			assertEquals("Floor 2", e.getTitle());
		}
		try
		{
			dbHelper().addFolder(db(), false, groupID, "Keys");
			fail();
		}
		catch (DBHelper.DuplicateEntryException e)
		{
			assertEquals("Keys", e.getTitle());
		}
		assertEquals(before, dbHelper().debugInfo(db()));
		// a title may repeat in another folder, and renaming an item to its own title passes
		dbHelper().addEntry(db(), false, child(groupID, "Floor 2"), null, "Keys", "");
		// Giving an item its own title again is not a clash.
		dbHelper().setFolder(db(), child(groupID, "Floor 2"), "Floor 2");
		try
		{
			// Titles must be unique among all children of a folder, folders and entries alike, so
			// the entry Keys cannot be renamed to the folder title Floor 1.
			dbHelper().setEntry(db(), child(groupID, "Keys"), null, null, "Floor 1", "");
			fail();
		}
		catch (DBHelper.DuplicateEntryException e)
		{
			assertEquals("Floor 1", e.getTitle());
		}
	}

	@Test
	public void childrenListFoldersFirstWithTheirSubtreeCountsAndEarliestOpenDeadline() throws Exception
	{
		long groupID = firstGroupID();
		dbHelper().addEntry(db(), false, groupID, null, "apple", "");
		dbHelper().addFolder(db(), false, groupID, "Zoo");
		dbHelper().addFolder(db(), false, groupID, "bar");
		long zooID = child(groupID, "Zoo");
		dbHelper().addFolder(db(), false, zooID, "Cage");
		dbHelper().addEntry(db(), false, child(zooID, "Cage"), 1900000000L, "Feed", "");
		dbHelper().addEntry(db(), false, child(zooID, "Cage"), 1800000000L, "Clean", "");
		dbHelper().addEntry(db(), false, zooID, 1700000000L, "Open", "");
		dbHelper().setCheckedSecsUTC(child(zooID, "Open"), 1600000000L, db());
		dbHelper().setCheckedSecsUTC(child(child(zooID, "Cage"), "Clean"), 1600000000L, db());

		// Folders come before entries and are ordered ignoring case. A case-sensitive order would
		// put Zoo before bar, since 'Z' sorts before 'b'.
		assertEquals(Arrays.asList("bar", "Zoo", "apple"), childTitles(groupID));
		Item zoo = childItem(groupID, "Zoo");
		// Counts cover the whole subtree. Zoo holds one folder (Cage) and three entries (Feed,
		// Clean, Open), and two of them are checked. The deadline is the earliest among unchecked
		// entries: with Open and Clean checked, only Feed's 1900000000 is left.
		assertEquals(1, zoo.childFolderCount);
		assertEquals(3, zoo.childEntryCount);
		assertEquals(2, zoo.checkedChildEntryCount);
		assertEquals(Long.valueOf(1900000000L), zoo.deadlineSecsUTC);
		assertNull(childItem(groupID, "bar").deadlineSecsUTC);

		// Unchecking Open makes its 1700000000 the earliest open deadline and lowers the checked
		// count to 1.
		dbHelper().setCheckedSecsUTC(child(zooID, "Open"), null, db());
		assertNull(childItem(zooID, "Open").checkedSecsUTC);
		assertEquals(Long.valueOf(1700000000L), childItem(groupID, "Zoo").deadlineSecsUTC);
		assertEquals(1, childItem(groupID, "Zoo").checkedChildEntryCount);
	}

	@Test
	public void moveRefusesItselfItsSubtreeAndItsParentAndKeepsTheSetWhole() throws Exception
	{
		long groupID = firstGroupID();
		dbHelper().addFolder(db(), false, groupID, "A");
		dbHelper().addFolder(db(), false, groupID, "B");
		dbHelper().addEntry(db(), false, groupID, null, "C", "");
		dbHelper().addEntry(db(), false, groupID, null, "D", "");
		long a = child(groupID, "A"), b = child(groupID, "B");
		dbHelper().addFolder(db(), false, a, "A1");
		dbHelper().addEntry(db(), false, child(a, "A1"), null, "deep", "");
		String before = dbHelper().debugInfo(db());

		// A folder cannot be moved into itself, into its own descendant A1, or into the parent it
		// already sits in. Each refusal leaves debugInfo unchanged.
		for (long target : new long[] { a, child(a, "A1"), groupID })
		{
			try
			{
				dbHelper().moveNestedItems(db(), new long[] { a }, target);
				fail();
			}
			catch (DBHelper.NestedMoveNotAllowedException e)
			{
				assertEquals(before, dbHelper().debugInfo(db()));
			}
		}

		// A and the non-adjacent D move together; C stays
		dbHelper().moveNestedItems(db(), new long[] { a, child(groupID, "D") }, b);
		assertNestedSet();
		assertEquals(Arrays.asList("B", "C"), childTitles(groupID));
		assertEquals(Arrays.asList("A", "D"), childTitles(b));
		assertEquals(Arrays.asList("deep"), childTitles(child(a, "A1")));

		// A new D in the group clashes with the D that now sits in B, so the move is refused with
		// the clashing title.
		dbHelper().addEntry(db(), false, groupID, null, "D", "");
		try
		{
			dbHelper().moveNestedItems(db(), new long[] { child(groupID, "D") }, b);
			fail();
		}
		catch (DBHelper.DuplicateEntryException e)
		{
			assertEquals("D", e.getTitle());
		}
	}

	@Test
	public void copyInfosCarryDepthsAndPasteRebuildsTheSubtree() throws Exception
	{
		long groupID = firstGroupID();
		dbHelper().addFolder(db(), false, groupID, "Trip");
		long trip = child(groupID, "Trip");
		dbHelper().addFolder(db(), false, trip, "Bags");
		dbHelper().addFolder(db(), false, child(trip, "Bags"), "Small");
		dbHelper().addEntry(db(), false, child(child(trip, "Bags"), "Small"), 1800000000L, "Charger", "USB");
		dbHelper().addEntry(db(), false, trip, null, "Tickets", "");
		dbHelper().setCheckedSecsUTC(child(trip, "Tickets"), 1600000000L, db());
		dbHelper().addFolder(db(), false, groupID, "Copy");

		// The infos list the selection in pre-order, with depth counted from the selected item,
		// which has depth 0.
		List<DBHelper.NestedItemCopyInfo> infos = dbHelper().getNestedItemCopyInfos(db(), new long[] { trip });
		List<String> depths = new ArrayList<>();
		for (DBHelper.NestedItemCopyInfo info : infos) depths.add(info.title + ":" + info.depth);
		assertEquals(Arrays.asList("Trip:0", "Bags:1", "Small:2", "Charger:3", "Tickets:1"), depths);

		// pasteNestedItems takes parallel arrays, one index per item in the same pre-order. The
		// result shows depth placing each item: Tickets at depth 1 lands under Trip, not under
		// Small at depth 2.
		int n = infos.size();
		boolean[] folders = new boolean[n];
		Long[] deadlines = new Long[n], checked = new Long[n];
		String[] titles = new String[n], details = new String[n];
		int[] levels = new int[n];
		for (int i = 0; i < n; i++)
		{
			DBHelper.NestedItemCopyInfo info = infos.get(i);
			folders[i] = info.isFolder; deadlines[i] = info.deadlineSecsUTC; checked[i] = info.checkedSecsUTC;
			titles[i] = info.title; details[i] = info.details; levels[i] = info.depth;
		}
		long copy = child(groupID, "Copy");
		dbHelper().pasteNestedItems(db(), copy, folders, deadlines, checked, titles, details, levels);
		assertNestedSet();
		long tripCopy = child(copy, "Trip");
		assertEquals(Arrays.asList("Bags", "Tickets"), childTitles(tripCopy));
		Item charger = childItem(child(child(tripCopy, "Bags"), "Small"), "Charger");
		assertEquals("USB", charger.details);
		assertEquals(Long.valueOf(1800000000L), charger.deadlineSecsUTC);
		// The copy keeps the checked time as well as deadlines and details.
		assertEquals(Long.valueOf(1600000000L), childItem(tripCopy, "Tickets").checkedSecsUTC);
	}

	@Test
	public void deleteSeveralRangesTakesTheirContentAndClosesTheGaps() throws Exception
	{
		long groupID = firstGroupID();
		for (String title : new String[] { "A", "B", "C", "D", "E" }) dbHelper().addFolder(db(), false, groupID, title);
		// The templates give A two entries and D three, so the deletion has content to take with
		// it.
		dbHelper().addEntry(db(), true, child(groupID, "A"), null, "a{1-2}", "");
		dbHelper().addEntry(db(), true, child(groupID, "D"), null, "d{1-3}", "");

		// A and B are adjacent and D stands apart, so two ranges are deleted at once.
		dbHelper().delItems(db(), new long[] { child(groupID, "A"), child(groupID, "B"), child(groupID, "D") });
		assertNestedSet();
		assertEquals(Arrays.asList("C", "E"), childTitles(groupID));
		// The stats count no folder beyond the default group plus C and E; the emptied folders'
		// five entries are gone.
		assertEquals("3 folders, 0 entries", dbHelper().getStats(db()).toString());
	}

	@Test
	public void folderLoaderResolvesTheRootForANullFolder() throws Exception
	{
		dbHelper().addFolder(db(), false, rootID(), "Trip");
		dbHelper().addEntry(db(), false, child(rootID(), "Trip"), 1900000000L, "b", "");
		dbHelper().addEntry(db(), false, child(rootID(), "Trip"), 1800000000L, "c", "");

		// A null folder id makes the loader use the root, whose items are the groups: the default
		// group, then Trip.
		FolderLoader.FolderData groups = new FolderLoader(org.robolectric.RuntimeEnvironment.getApplication(), null, false).loadInBackground();
		assertEquals(rootID(), groups.getFolderID());
		assertEquals("My checklist", groups.getItems().get(0).title);
		assertEquals("Trip", groups.getItems().get(1).title);

		// With true as the third argument, c, which has the earlier deadline, comes before b,
		// which was added first.
		FolderLoader.FolderData trip = new FolderLoader(org.robolectric.RuntimeEnvironment.getApplication(), child(rootID(), "Trip"), true).loadInBackground();
		assertEquals("c", trip.getItems().get(0).title);
	}
}
