/*
 * Backs up the database through ExportTask, changes the data, and restores it through ImportTask.
 * It also feeds hand-written XML to ImportTask to check an older layout and a refused root item.
 * Every test compares tree() strings, which flatten each item's title, details, deadline and check
 * time depth-first, so any lost or altered field changes the text. restore() waits for loads, so
 * the assertions read dialogs and the database only after the import is done.
 */
package de.brarivik.offlinechecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import de.brarivik.offlinechecklist.db.ExportTask;
import de.brarivik.offlinechecklist.db.ImportTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** A backup that the app writes restores to the same tree; other files are refused whole. */
public class BackupTest extends AppTestSupport
{
	/** Every item below the folder, one line each, with its depth, details, deadline and check. */
	static String tree(long folderID, String indent)
	{
		StringBuilder sb = new StringBuilder();
		// Children are appended in the order getChildren returns them, so two equal strings also
		// mean the same order.
		for (Item item : dbHelper().getChildren(folderID, false, db()))
		{
			sb.append(indent).append(item.title);
			// Folders get only a title line; entries add details in brackets and both timestamps,
			// which print as null when unset, as in "Tent [Four poles & <pegs>] 1800000000 null".
			if (! item.isFolder) sb.append(" [").append(item.details).append("] ").append(item.deadlineSecsUTC).append(' ').append(item.checkedSecsUTC);
			sb.append('\n');
			// Each level of recursion adds two spaces of indent, so depth shows in the text.
			if (item.isFolder) sb.append(tree(item.id, indent + "  "));
		}
		return sb.toString();
	}

	/**
	 * Writes the XML as UTF-8 to a new temp file so that import can read it through a file Uri.
	 */
	static File write(String xml) throws Exception
	{
		File file = File.createTempFile("backup", ".xml");
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static void restore(ChecklistActivity activity, File file) throws InterruptedException
	{
		new ImportTask(activity).execute(Uri.fromFile(file));
		waitForLoads(activity);
	}

	@Test
	public void aBackupRestoresToTheSameTree() throws Exception
	{
		ItemActionsTest.seed();
		dbHelper().addFolder(db(), false, rootID(), "Trip");
		// The ampersand and angle brackets in the details check that export and import carry XML
		// markup characters through unchanged.
		dbHelper().addEntry(db(), false, child(rootID(), "Trip"), 1800000000L, "Tent", "Four poles & <pegs>");
		String before = tree(rootID(), "");
		ChecklistActivity activity = startChecklist();

		File file = File.createTempFile("backup", ".xml");
		new ExportTask(activity).execute(Uri.fromFile(file));
		waitForLoads(activity);
		// Dismisses the dialog the export left open before the data is changed.
		clickDialogButton(android.content.DialogInterface.BUTTON_NEUTRAL);
		// Removing Trip and adding Other makes the live tree differ from the backup, so the
		// equality below shows the restore replaced the data rather than merging it.
		dbHelper().delItem(db(), child(rootID(), "Trip"));
		dbHelper().addFolder(db(), false, rootID(), "Other");

		restore(activity, file);
		assertEquals("The backup was restored.", dialogMessage());
		assertEquals(before, tree(rootID(), ""));
		// Also shows that the snapshot held the entry, so the equality is not between two empty
		// trees.
		assertTrue(before.contains("Tent [Four poles & <pegs>] 1800000000 null"));
	}

	@Test
	public void aFileInTheOlderLayoutRestoresIntoOneInitialGroup() throws Exception
	{
		ChecklistActivity activity = startChecklist();
		// The root element is a folder, not checklist. The deadline's -04:00 offset and the check
		// time in Z both resolve to 1388865682.
		restore(activity, write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><folder title=\"Shop\"><item title=\"Milk\" checked=\"2014-01-04T20:01:22Z\">2 l</item>"
				+ "<folder title=\"Bakery\"><item title=\"Bread\" deadline=\"2014-01-04T16:01:22-04:00\" /></folder></folder>"));

		// Shop lands under the initial group My checklist, and Bakery is listed before Milk, so
		// folders come before entries.
		assertEquals("My checklist\n  Shop\n    Bakery\n      Bread [] 1388865682 null\n    Milk [2 l] null 1388865682\n", tree(rootID(), ""));
	}

	@Test
	public void anItemAtTheRootIsRefusedAndTheDataKept() throws Exception
	{
		ItemActionsTest.seed();
		String before = tree(rootID(), "");
		ChecklistActivity activity = startChecklist();

		// A checklist root holding an item directly breaks the rule quoted in the expected
		// message.
		restore(activity, write("<checklist xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xsi:noNamespaceSchemaLocation=\"https://www.checklist-schemas.example/xsd/offlinechecklist-1.5.xsd\"><item title=\"Loose\" /></checklist>"));
		assertEquals("The backup could not be restored: Root may only contain folders, no items.", dialogMessage());
		// An unchanged tree shows that the refused file replaced no data.
		assertEquals(before, tree(rootID(), ""));
	}
}
