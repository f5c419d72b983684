/*
 * Drives ChecklistActivity under Robolectric against a database seeded through dbHelper. The tests
 * check the group spinner, folder rows, breadcrumbs, check boxes and detail dialogs. Each test
 * seeds before it starts the screen, and after any action that reloads it calls waitForLoads
 * before reading rows or crumbs. The last test rebuilds the activity through its
 * ActivityController. This shows that the chosen group, the path, copied items and a picked backup
 * outlive recreation.
 */
package de.brarivik.offlinechecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, folders, check marks and details on the main screen, and that all of it survives a
 * rotation.
 */
public class ChecklistActivityTest extends AppTestSupport
{
	/**
	 * Deadlines are stored in UTC seconds, so a day is 24 * 3600 = 86400.
	 */
	private static final long DAY = 24 * 3600;

	/** Fills the initial group: a folder with two entries, and two entries beside it. */
	static long seedGroup() throws Exception
	{
		long groupID = firstGroupID();
		dbHelper().addFolder(db(), false, groupID, "Kitchen");
		long kitchenID = child(groupID, "Kitchen");
		dbHelper().addEntry(db(), false, kitchenID, null, "Dishes", "");
		dbHelper().addEntry(db(), false, kitchenID, null, "Oven", "");
		// The deadline is five days past the current time, so it lies in the future when the
		// details dialog shows it.
		dbHelper().addEntry(db(), false, groupID, System.currentTimeMillis() / 1000 + 5 * DAY, "Passport", "In the drawer");
		dbHelper().addEntry(db(), false, groupID, null, "Tickets", "");
		// Returned so that callers can look up Kitchen under the group.
		return groupID;
	}

	@Test
	public void startShowsTheInitialGroupEmptyThenSelectedGroupsChildren() throws Exception
	{
		long tripID;
		// Trip is a second top-level folder, so the spinner holds two groups: the initial one and
		// Trip.
		dbHelper().addFolder(db(), false, rootID(), "Trip");
		tripID = child(rootID(), "Trip");
		dbHelper().addEntry(db(), false, tripID, System.currentTimeMillis() / 1000 + 3 * DAY, "Book hotel", "");
		dbHelper().addFolder(db(), false, tripID, "Luggage");

		ChecklistActivity activity = startChecklist();
		Spinner spinner = (Spinner) activity.findViewById(R.id.groupSpinner);

		assertEquals(2, spinner.getCount());
		assertEquals("My checklist", ((Item) spinner.getSelectedItem()).title);
		// The initial group has no children here, so the list is empty and the no-items text
		// shows.
		assertEquals(Collections.emptyList(), rows(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noItemsTextView).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
		// the drop-down rows show each group's next open deadline
		View dropDown = spinner.getAdapter().getDropDownView(1, null, spinner);
		// Position 1 is Trip, whose only open deadline is three days ahead, so its text starts
		// with in and a line break.
		assertTrue(((TextView) dropDown.findViewById(R.id.deadlineTextView)).getText().toString().startsWith("in\n"));

		// Calls the listener directly with position 1 and Trip's ID. The progress bar is visible
		// until the load finishes.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, tripID);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
		waitForLoads(activity);

		assertEquals(Arrays.asList("Luggage", "Book hotel"), rows(activity));
		assertEquals(1, crumbs(activity).size());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
		ListView listView = listView(activity);
		View folderRow = listView.getAdapter().getView(0, null, listView);
		// Luggage holds no entries, so its progress count reads 0/0.
		assertEquals("0/0", ((TextView) folderRow.findViewById(R.id.itemProgressTextView)).getText().toString());
		View entryRow = listView.getAdapter().getView(1, null, listView);
		assertEquals(View.VISIBLE, entryRow.findViewById(R.id.checkBox).getVisibility());
		// Book hotel's deadline, three days out, is shown in days.
		assertTrue(((TextView) entryRow.findViewById(R.id.deadlineTextView)).getText().toString().contains("days"));
	}

	@Test
	public void foldersOpenFromRowsAndCrumbsAndBackGoesUp() throws Exception
	{
		seedGroup();
		ChecklistActivity activity = startChecklist();
		assertEquals(Arrays.asList("Kitchen", "Passport", "Tickets"), rows(activity));

		clickRow(activity, "Kitchen");
		assertEquals(Arrays.asList("Dishes", "Oven"), rows(activity));
		assertEquals(Arrays.asList("\u2302", "Kitchen"), crumbs(activity));

		// a click on the root crumb opens the group again; Kitchen stays as forward history
		ViewGroup crumbLayout = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.breadcrumbsBar)).getChildAt(0);
		// The Kitchen crumb is child 2 of the crumb layout, not child 1.
		crumbLayout.getChildAt(0).performClick();
		waitForLoads(activity);
		assertEquals(Arrays.asList("Kitchen", "Passport", "Tickets"), rows(activity));
		crumbLayout.getChildAt(2).performClick();
		waitForLoads(activity);
		assertEquals(Arrays.asList("Dishes", "Oven"), rows(activity));

		// Back inside a folder goes up one level instead of finishing.
		activity.onBackPressed();
		waitForLoads(activity);
		assertEquals(Arrays.asList("Kitchen", "Passport", "Tickets"), rows(activity));
		assertFalse(activity.isFinishing());

		// Back at the group's top level finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tickingAnEntryStoresItsCheckTimeAndCountsInTheFolder() throws Exception
	{
		long groupID = seedGroup();
		long kitchenID = child(groupID, "Kitchen");
		ChecklistActivity activity = startChecklist();
		clickRow(activity, "Kitchen");

		ListView listView = listView(activity);
		// The row is built from the adapter at Oven's position, so the click reaches the check
		// box's listener without the list being drawn.
		View row = listView.getAdapter().getView(position(activity, "Oven"), null, listView);
		((CheckBox) row.findViewById(R.id.checkBox)).performClick();
		// The check time is in the database right after the click, with no waitForLoads in
		// between.
		assertNotNull(childItem(kitchenID, "Oven").checkedSecsUTC);

		activity.onBackPressed();
		waitForLoads(activity);
		View folderRow = listView.getAdapter().getView(position(activity, "Kitchen"), null, listView);
		// One of Kitchen's two entries is checked, so the folder shows 1/2.
		assertEquals("1/2", ((TextView) folderRow.findViewById(R.id.itemProgressTextView)).getText().toString());

		clickRow(activity, "Kitchen");
		row = listView.getAdapter().getView(position(activity, "Oven"), null, listView);
		assertTrue(((CheckBox) row.findViewById(R.id.checkBox)).isChecked());
		((CheckBox) row.findViewById(R.id.checkBox)).performClick();
		// Unchecking sets the stored check time back to null.
		assertNull(childItem(kitchenID, "Oven").checkedSecsUTC);
	}

	@Test
	public void aClickOnAnEntryShowsItsDetailsAndDeadline() throws Exception
	{
		seedGroup();
		ChecklistActivity activity = startChecklist();

		clickRow(activity, "Passport");
		assertEquals("Passport", dialogTitle());
		// The message is the details, a blank line, and then the Deadline line.
		assertTrue(dialogMessage().startsWith("In the drawer\n\nDeadline: "));
		clickDialogButton(android.content.DialogInterface.BUTTON_NEUTRAL);

		clickRow(activity, "Tickets");
		assertEquals("Tickets", dialogTitle());
		// Tickets has no deadline, so the message has no Deadline line.
		assertFalse(dialogMessage().contains("Deadline"));
	}

	/**
	 * Callers must use the returned instance, because the controller replaces the activity on
	 * recreate.
	 */
	static ChecklistActivity recreate(ActivityController<ChecklistActivity> controller) throws InterruptedException
	{
		controller.recreate();
		waitForLoads(controller.get());
		return controller.get();
	}

	@Test
	public void aRotationKeepsGroupPathFolderCopiedItemsAndPickedBackup() throws Exception
	{
		dbHelper().addFolder(db(), false, rootID(), "Yard");
		long yardID = child(rootID(), "Yard");
		dbHelper().addFolder(db(), false, yardID, "Shed");
		dbHelper().addEntry(db(), false, child(yardID, "Shed"), null, "Rake", "");
		// Built through a controller, not startChecklist, so this activity can be recreated later.
		ActivityController<ChecklistActivity> controller = Robolectric.buildActivity(ChecklistActivity.class).setup();
		ChecklistActivity activity = controller.get();
		Spinner spinner = (Spinner) activity.findViewById(R.id.groupSpinner);
		waitForLoads(activity);
		// Both the selection and the listener call are made, so Yard is the selected item when
		// state is saved.
		spinner.setSelection(1);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, yardID);
		waitForLoads(activity);

		activity = recreate(controller);
		assertEquals("Yard", ((Item) ((Spinner) activity.findViewById(R.id.groupSpinner)).getSelectedItem()).title);
		// After recreation Yard stays selected, and the path is back at the root crumb.
		assertEquals(Arrays.asList("\u2302"), crumbs(activity));
		assertEquals(Arrays.asList("Shed"), rows(activity));

		clickRow(activity, "Shed");
		// Copies Rake from inside Shed. The recreation that follows must keep both the copy and
		// the open folder.
		clickCab(select(activity, "Rake"), R.id.copySelectedItemsAction);
		activity = recreate(controller);
		assertEquals(Arrays.asList("\u2302", "Shed"), crumbs(activity));
		assertEquals(Arrays.asList("Rake"), rows(activity));

		// the theme switch recreates the screen too; the forward crumb and the copied entry stay
		activity.onBackPressed();
		waitForLoads(activity);
		clickMenu(activity, R.id.toggleDarkThemeAction);
		// Read again from the controller, because the toggle replaced the activity.
		activity = controller.get();
		waitForLoads(activity);
		assertEquals(Arrays.asList("\u2302", "Shed"), crumbs(activity));
		assertEquals(Arrays.asList("Shed"), rows(activity));
		clickMenu(activity, R.id.pasteItemsAction);
		waitForLoads(activity);
		// Pasting at Yard's top level puts the copied Rake beside Shed.
		assertEquals(Arrays.asList("Shed", "Rake"), rows(activity));

		// The backup is picked on one instance, and the restore is continued on the recreated one,
		// so the pick must survive recreation.
		Intent picker = MenuActionsTest.pickBackup(activity, 1);
		MenuActionsTest.answerPicker(activity, picker, MenuActionsTest.backupFile());
		activity = recreate(controller);
		MenuActionsTest.continueRestore(activity);
		assertEquals("The backup was restored.", dialogMessage());
		// Only Camping and Work remain at the root, so Yard was replaced by the backup's content.
		assertEquals(Arrays.asList("Camping", "Work"), childTitles(rootID()));
	}
}
