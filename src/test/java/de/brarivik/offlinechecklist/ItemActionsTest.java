/*
 * Runs the item commands of ChecklistActivity end to end. They go through the add-option dialog,
 * ItemActivity as editor, the contextual action bar for selected rows and the options menu for
 * paste and sort. ItemActivity is started for result, so openEditor builds it from the intent the
 * main screen queued. returnResult then passes its result code and intent back and waits for the
 * reload. Most tests start from seed(), whose full folder, folder holding only a folder and loose
 * entry cover the copy, move and delete cases.
 */
package de.brarivik.offlinechecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TimePicker;

import de.brarivik.common.widget.OptionDialogFragment;
import de.brarivik.offlinechecklist.dialogs.SortOrderSelectionDialogFragment;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Adding, editing, deleting, copying, moving and sorting items from the main screen's menu and
 * contextual action bar.
 */
public class ItemActionsTest extends AppTestSupport
{
	/** A group holding Kitchen (Dishes, Oven), Bathroom (empty folder Cabinet) and Passport. */
	static long seed() throws Exception
	{
		long groupID = firstGroupID();
		dbHelper().addFolder(db(), false, groupID, "Kitchen");
		dbHelper().addFolder(db(), false, groupID, "Bathroom");
		dbHelper().addEntry(db(), false, groupID, null, "Passport", "");
		long kitchenID = child(groupID, "Kitchen");
		dbHelper().addEntry(db(), false, kitchenID, 2000000000L, "Dishes", "Rinse first");
		dbHelper().addEntry(db(), false, kitchenID, null, "Oven", "");
		// Oven gets a check time, and Dishes gets a deadline and details, so a copy can be shown
		// to carry all three.
		dbHelper().setCheckedSecsUTC(child(kitchenID, "Oven"), 1700000000L, db());
		// Cabinet, an empty folder inside Bathroom, gives the move tests a nested target.
		dbHelper().addFolder(db(), false, child(groupID, "Bathroom"), "Cabinet");
		return groupID;
	}

	/** Plays ItemActivity for the intent that the main screen started and hands its result back. */
	static ItemActivity openEditor(Activity starter)
	{
		// Takes the next intent started for result from the starter's shadow. It must be called
		// right after the action that opens the editor.
		Intent intent = shadowOf(starter).getNextStartedActivityForResult().intent;
		// setup runs the editor through create, start and resume, so its fields are filled from
		// the intent before the test types.
		return Robolectric.buildActivity(ItemActivity.class, intent).setup().get();
	}

	static void returnResult(ChecklistActivity activity, ItemActivity editor) throws InterruptedException
	{
		// The editor must have finished, meaning its save or delete went through, before its
		// result is passed on.
		assertTrue(editor.isFinishing());
		// An intent naming ItemActivity is handed to receiveResult with the editor's result code
		// and data.
		Intent started = new Intent(activity, ItemActivity.class);
		shadowOf(activity).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		waitForLoads(activity);
	}

	static void save(ItemActivity editor)
	{
		ViewGroup toolbar = (ViewGroup) editor.findViewById(R.id.toolbar);
		// Clicks every ImageButton child of the toolbar. The tests rely on this reaching the save
		// control.
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
		// idle lets the click's dialogs or finish take effect before the caller checks.
		idle();
	}

	static void chooseOption(Activity activity, int index) throws Exception
	{
		// Options sit at even child indexes of the dialog's layout, so option n is child 2n. In
		// these tests 0 adds an entry and 1 adds a folder.
		OptionDialogFragment dialog = (OptionDialogFragment) activity.getFragmentManager().findFragmentByTag(OptionDialogFragment.TAG);
		((LinearLayout) field(dialog, "layout")).getChildAt(index * 2).performClick();
		idle();
	}

	@Test
	public void addEntriesFromATemplateAndAnEntryWithDeadline() throws Exception
	{
		seed();
		ChecklistActivity activity = startChecklist();
		// Bathroom is opened so that the new items land beside Cabinet.
		clickRow(activity, "Bathroom");

		clickMenu(activity, R.id.addItemAction);
		chooseOption(activity, 0);
		ItemActivity editor = openEditor(activity);
		((EditText) editor.findViewById(R.id.titleEditText)).setText("Towel {1-3}");
		((Switch) editor.findViewById(R.id.multiSwitch)).setChecked(true);
		// With the multi switch on, the title is a template, and the preview lists each expanded
		// title quoted on its own line.
		editor.findViewById(R.id.multiPreviewButton).performClick();
		assertEquals("3 items", dialogTitle());
		assertEquals("\"Towel 1\"\n\"Towel 2\"\n\"Towel 3\"\n", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		editor.findViewById(R.id.multiHelpButton).performClick();
		assertEquals("Several items", dialogTitle());
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		save(editor);
		returnResult(activity, editor);
		// The three template titles were added as separate entries after Cabinet.
		assertEquals(Arrays.asList("Cabinet", "Towel 1", "Towel 2", "Towel 3"), rows(activity));

		clickMenu(activity, R.id.addItemAction);
		chooseOption(activity, 0);
		editor = openEditor(activity);
		((EditText) editor.findViewById(R.id.titleEditText)).setText("Soap");
		((EditText) editor.findViewById(R.id.detailsEditText)).setText("Lavender");
		((Switch) editor.findViewById(R.id.deadlineSwitch)).setChecked(true);
		((DatePicker) editor.findViewById(R.id.datePicker)).updateDate(2030, 4, 6);
		((TimePicker) editor.findViewById(R.id.timePicker)).setHour(9);
		((TimePicker) editor.findViewById(R.id.timePicker)).setMinute(30);
		save(editor);
		returnResult(activity, editor);
		Item soap = childItem(child(firstGroupID(), "Bathroom"), "Soap");
		assertEquals("Lavender", soap.details);
		Calendar deadline = Calendar.getInstance();
		// Seconds times 1000 give the milliseconds Calendar expects, and the fields are read in
		// the default zone.
		deadline.setTimeInMillis(soap.deadlineSecsUTC * 1000L);
		// Months are zero-based in both DatePicker.updateDate and Calendar.MONTH, so 4 appears on
		// both sides.
		assertEquals(Arrays.asList(2030, 4, 6, 9, 30), Arrays.asList(deadline.get(Calendar.YEAR), deadline.get(Calendar.MONTH),
				deadline.get(Calendar.DAY_OF_MONTH), deadline.get(Calendar.HOUR_OF_DAY), deadline.get(Calendar.MINUTE)));

		clickMenu(activity, R.id.addItemAction);
		chooseOption(activity, 1);
		editor = openEditor(activity);
		// Option 1 opens the editor for a folder.
		assertEquals("Add folder", editor.getTitle().toString());
		((EditText) editor.findViewById(R.id.titleEditText)).setText("Shelf");
		save(editor);
		returnResult(activity, editor);
		assertTrue(childItem(child(firstGroupID(), "Bathroom"), "Shelf").isFolder);
	}

	@Test
	public void editRenamesAFolderAndItsCrumbAndDeleteDropsIt() throws Exception
	{
		seed();
		ChecklistActivity activity = startChecklist();
		clickRow(activity, "Kitchen");
		// Opening and leaving Kitchen leaves a forward crumb, which the rename must update.
		activity.onBackPressed();
		waitForLoads(activity);

		ActionMode mode = select(activity, "Kitchen", "Passport");
		// Edit is hidden while two rows are selected and shown again when only one is.
		assertFalse(mode.getMenu().findItem(R.id.editItemAction).isVisible());
		listView(activity).setItemChecked(position(activity, "Passport"), false);
		assertTrue(mode.getMenu().findItem(R.id.editItemAction).isVisible());
		clickCab(mode, R.id.editItemAction);
		ItemActivity editor = openEditor(activity);
		assertEquals("Kitchen", ((EditText) editor.findViewById(R.id.titleEditText)).getText().toString());
		((EditText) editor.findViewById(R.id.titleEditText)).setText("Passport");
		save(editor);
		// A title that another item in the same folder already has is refused, and the editor
		// stays open for another try.
		assertEquals("An item titled \"Passport\" already exists here.", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		((EditText) editor.findViewById(R.id.titleEditText)).setText("Galley");
		save(editor);
		returnResult(activity, editor);
		// The forward crumb now reads Galley, and the rows are re-sorted with it.
		assertEquals(Arrays.asList("\u2302", "Galley"), crumbs(activity));
		assertEquals(Arrays.asList("Bathroom", "Galley", "Passport"), rows(activity));

		clickCab(select(activity, "Galley"), R.id.editItemAction);
		editor = openEditor(activity);
		// Delete in the editor asks first, and the positive button confirms.
		shadowOf(editor).clickMenuItem(R.id.deleteItemAction);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		returnResult(activity, editor);
		// Deleting the folder also drops its forward crumb.
		assertEquals(Arrays.asList("\u2302"), crumbs(activity));
		assertEquals(Arrays.asList("Bathroom", "Passport"), rows(activity));
	}

	@Test
	public void editAnEntryShowsItsValuesAndStoresTheChanges() throws Exception
	{
		long groupID = seed();
		ChecklistActivity activity = startChecklist();
		clickRow(activity, "Kitchen");

		clickCab(select(activity, "Oven"), R.id.editItemAction);
		ItemActivity editor = openEditor(activity);
		assertEquals("Edit entry", editor.getTitle().toString());
		assertTrue(((android.widget.CheckBox) editor.findViewById(R.id.itemCheckBox)).isChecked());
		// The label shows the date of the check time that seed stored.
		assertTrue(((android.widget.CheckBox) editor.findViewById(R.id.itemCheckBox)).getText().toString().startsWith("Checked on 2023-11-"));
		((android.widget.CheckBox) editor.findViewById(R.id.itemCheckBox)).setChecked(false);
		((EditText) editor.findViewById(R.id.detailsEditText)).setText("Clean it");
		save(editor);
		returnResult(activity, editor);
		Item oven = childItem(child(groupID, "Kitchen"), "Oven");
		// Unchecking the box in the editor clears the stored check time on save.
		assertNull(oven.checkedSecsUTC);
		assertEquals("Clean it", oven.details);

		clickCab(select(activity, "Dishes"), R.id.editItemAction);
		editor = openEditor(activity);
		// Dishes has a deadline from seed, so the switch opens already on.
		assertTrue(((Switch) editor.findViewById(R.id.deadlineSwitch)).isChecked());
		assertEquals("Rinse first", ((EditText) editor.findViewById(R.id.detailsEditText)).getText().toString());
	}

	@Test
	public void deleteSelectedAsksThenRemovesTheItemsWithTheirContent() throws Exception
	{
		long groupID = seed();
		ChecklistActivity activity = startChecklist();
		clickRow(activity, "Kitchen");
		activity.onBackPressed();
		waitForLoads(activity);

		clickCab(select(activity, "Kitchen", "Passport"), R.id.deleteSelectedItemsAction);
		assertEquals("Delete items", dialogTitle());
		// The neutral button cancels the question, and nothing is deleted.
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Arrays.asList("Bathroom", "Kitchen", "Passport"), childTitles(groupID));

		// The action mode stays open after the cancel, so it is read back from the activity's
		// field to try again.
		clickCab((ActionMode) field(activity, "actionMode"), R.id.deleteSelectedItemsAction);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForLoads(activity);
		assertEquals(Arrays.asList("Bathroom"), rows(activity));
		assertEquals(Arrays.asList("\u2302"), crumbs(activity));
		// Kitchen's two entries went with it and Passport was deleted, so no entries remain
		// anywhere.
		assertEquals("3 folders, 0 entries", dbHelper().getStats(db()).toString());
	}

	@Test
	public void selectAllChecksEveryRowAndCountsThem() throws Exception
	{
		seed();
		ChecklistActivity activity = startChecklist();

		ActionMode mode = select(activity, "Passport");
		assertEquals("1 item", mode.getTitle().toString());
		clickCab(mode, R.id.selectAllItemsAction);
		// Select all checks Kitchen, Bathroom and Passport, every row of the group.
		assertEquals(3, listView(activity).getCheckedItemCount());
		assertEquals("3 items", mode.getTitle().toString());
	}

	@Test
	public void copyCutAndPasteIntoTheShownFolder() throws Exception
	{
		long groupID = seed();
		ChecklistActivity activity = startChecklist();
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Paste starts disabled because nothing has been copied or cut.
		assertFalse(menu.findItem(R.id.pasteItemsAction).isEnabled());

		clickCab(select(activity, "Kitchen"), R.id.copySelectedItemsAction);
		// Copying ends the action mode.
		assertNull(field(activity, "actionMode"));
		assertTrue(menu.findItem(R.id.pasteItemsAction).isEnabled());
		clickRow(activity, "Bathroom");
		clickMenu(activity, R.id.pasteItemsAction);
		waitForLoads(activity);
		assertEquals("1 item copied", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Cabinet", "Kitchen"), rows(activity));
		long copyID = child(child(groupID, "Bathroom"), "Kitchen");
		Item dishes = childItem(copyID, "Dishes");
		// The copied Dishes and Oven keep their deadline, details and check time.
		assertEquals(Long.valueOf(2000000000L), dishes.deadlineSecsUTC);
		assertEquals("Rinse first", dishes.details);
		assertEquals(Long.valueOf(1700000000L), childItem(copyID, "Oven").checkedSecsUTC);

		// a second paste finds the title taken and changes nothing
		clickMenu(activity, R.id.pasteItemsAction);
		assertEquals("The target already holds an item titled \"Kitchen\".", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Arrays.asList("Cabinet", "Kitchen"), childTitles(child(groupID, "Bathroom")));

		// a cut moves the folder into the one that is shown and is forgotten
		clickRow(activity, "Cabinet");
		// Two backs leave Cabinet and then Bathroom, returning to the group's top level.
		activity.onBackPressed();
		activity.onBackPressed();
		waitForLoads(activity);
		// Passport is cut at the top level and pasted two levels down, into Cabinet.
		clickCab(select(activity, "Passport"), R.id.cutSelectedItemsAction);
		clickRow(activity, "Bathroom");
		clickRow(activity, "Cabinet");
		clickMenu(activity, R.id.pasteItemsAction);
		waitForLoads(activity);
		assertEquals("1 item moved", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Passport"), rows(activity));
		// After a cut is pasted, paste is disabled again. After a copy it stayed enabled, as the
		// second paste above shows.
		assertFalse(menu.findItem(R.id.pasteItemsAction).isEnabled());
		assertEquals(Arrays.asList("Bathroom", "Kitchen"), childTitles(groupID));

		// a folder can't move into itself, its subtree or the folder it is in
		activity.onBackPressed();
		waitForLoads(activity);
		clickCab(select(activity, "Cabinet"), R.id.cutSelectedItemsAction);
		// With Cabinet as the target, Cabinet would move into itself. With null, the paste goes
		// into Bathroom, the folder Cabinet is already in.
		for (String target : new String[] { "Cabinet", null })
		{
			if (target != null) clickRow(activity, target);
			clickMenu(activity, R.id.pasteItemsAction);
			assertEquals("Items cannot be moved into the folder they are in, into themselves or into a folder inside them.", dialogMessage());
			clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
			activity.onBackPressed();
			waitForLoads(activity);
		}
		// Both refusals left Bathroom unchanged.
		assertEquals(Arrays.asList("Cabinet", "Kitchen"), childTitles(child(groupID, "Bathroom")));
	}

	@Test
	public void sortByDeadlinePutsTheEarliestOpenDeadlineFirstAndIsKept() throws Exception
	{
		long groupID = firstGroupID();
		dbHelper().addEntry(db(), false, groupID, null, "Apples", "");
		dbHelper().addEntry(db(), false, groupID, 2000000000L, "Bread", "");
		dbHelper().addEntry(db(), false, groupID, 1900000000L, "Cheese", "");
		dbHelper().addEntry(db(), false, groupID, 1800000000L, "Dates", "");
		// Dates has the earliest deadline but is checked, so it counts as having no open deadline.
		dbHelper().setCheckedSecsUTC(child(groupID, "Dates"), 1700000000L, db());
		ChecklistActivity activity = startChecklist();
		assertEquals(Arrays.asList("Apples", "Bread", "Cheese", "Dates"), rows(activity));

		clickMenu(activity, R.id.setSortOrderAction);
		SortOrderSelectionDialogFragment dialog = (SortOrderSelectionDialogFragment) activity.getFragmentManager().findFragmentByTag(SortOrderSelectionDialogFragment.TAG);
		((RadioButton) dialog.getDialog().findViewById(R.id.sortOrderByDeadlineRadioButton)).setChecked(true);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForLoads(activity);
		// Open deadlines come first in ascending order, Cheese then Bread. Apples, with no
		// deadline, follows, and the checked Dates is last.
		assertEquals(Arrays.asList("Cheese", "Bread", "Apples", "Dates"), rows(activity));

		activity.finish();
		// A new activity shows the same order, so the sort choice is stored beyond the activity's
		// lifetime.
		ChecklistActivity restarted = startChecklist();
		assertEquals(Arrays.asList("Cheese", "Bread", "Apples", "Dates"), rows(restarted));
	}
}
