/*
 * Drives the main screen's menu through Robolectric and checks what each action shows, starts or
 * stores: group editing, the theme switch, backup create and restore, help, debug info and the
 * about dialog with its crash report. Each test starts a ChecklistActivity, clicks a menu item and
 * reads the dialogs, toasts or started intents that follow. Intents sent out for a result are
 * answered by the test itself through the shadow's receiveResult, followed by waitForLoads so that
 * background loads finish before anything is checked. The static helpers here are shared steps for
 * those flows.
 */
package de.brarivik.offlinechecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.brarivik.offlinechecklist.dialogs.AboutDialogFragment;
import de.brarivik.offlinechecklist.dialogs.GroupEditorDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Groups, theme, backups, help and about, run from the main screen's menu. */
public class MenuActionsTest extends AppTestSupport
{
	/**
	 * Key of the boolean extra that the assertions read on intents started from the dark main
	 * screen. It has to equal the key the activities write, or every dark check reads the default
	 * false.
	 */
	static final String DARK_EXTRA = "de.brarivik.offlinechecklist.EXTRA_DARK_THEME_ENABLED";

	/**
	 * Casts each spinner entry to Item and collects its title, giving the group titles in spinner
	 * order.
	 */
	static List<String> spinnerGroups(ChecklistActivity activity)
	{
		Spinner spinner = (Spinner) activity.findViewById(R.id.groupSpinner);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++) titles.add(((Item) spinner.getItemAtPosition(i)).title);
		return titles;
	}

	/**
	 * The first idle lets the editor fragment be shown before it is looked up by tag; if it is not
	 * shown yet, the lookup returns null. The second idle lets the answer to the positive click
	 * appear, either a message dialog or the saved group. After a refused title the editor is
	 * still found under its tag, so this helper can be called again.
	 */
	static void editGroup(Activity groups, String title)
	{
		idle();
		DialogFragment editor = (DialogFragment) groups.getFragmentManager().findFragmentByTag(GroupEditorDialogFragment.TAG);
		((EditText) editor.getDialog().findViewById(R.id.titleEditText)).setText(title);
		((AlertDialog) editor.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void groupsAreAddedRenamedAndDeletedAndTheSpinnerFollows() throws Exception
	{
		// One folder and one entry in the default group, so that group's row in the groups list
		// reads 1 folder and 1 entry.
		dbHelper().addFolder(db(), false, firstGroupID(), "Kitchen");
		dbHelper().addEntry(db(), false, firstGroupID(), null, "Passport", "");
		ChecklistActivity activity = startChecklist();

		clickMenu(activity, R.id.editGroupsAction);
		// The groups screen is started for a result and is not run automatically; the test builds
		// it from the same intent and later returns its result by hand.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class, intent).setup().get();
		// The groups list loads in the background, so the row views are only read once the screen
		// is no longer busy.
		waitUntil(() -> ! groups.uic.isBusy());
		ListView list = (ListView) groups.findViewById(R.id.listView);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("1", ((TextView) row.findViewById(R.id.foldersTextView)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.entriesTextView)).getText().toString());

		clickMenu(groups, R.id.addGroupAction);
		// A title made only of spaces counts as empty and is refused with a message.
		editGroup(groups, "  ");
		assertEquals("Please enter a title for the group.", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		// "My checklist" is the default group's title, so a new group with that title clashes.
		editGroup(groups, "My checklist");
		assertEquals("An item titled \"My checklist\" already exists here.", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		editGroup(groups, "Trip");
		// Waiting for two rows as well as for not busy keeps the test from reading the list before
		// the new group appears.
		waitUntil(() -> ! groups.uic.isBusy() && list.getCount() == 2);

		// Clicking a row opens the editor for that group; row 1 is Trip here, and it is renamed to
		// Holiday.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		editGroup(groups, "Holiday");
		waitUntil(() -> ! groups.uic.isBusy());

		// Checking a row starts the selection mode; its ActionMode is read from a private field by
		// reflection so the test can click its items.
		list.setItemChecked(0, true);
		idle();
		android.view.ActionMode mode = (android.view.ActionMode) field(groups, "actionMode");
		// With every group selected, deleting is refused, because one group must remain.
		clickCab(mode, R.id.selectAllGroupsAction);
		clickCab(mode, R.id.deleteSelectedGroupsAction);
		assertEquals("At least one group has to stay.", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		// Unchecking row 0 leaves only Holiday selected, so after confirming, the root holds
		// Holiday alone; My checklist goes with Kitchen and Passport inside it.
		list.setItemChecked(0, false);
		clickCab(mode, R.id.deleteSelectedGroupsAction);
		assertEquals("Delete the selected groups and everything inside them?", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Holiday"), childTitles(rootID()));

		clickMenu(groups, R.id.helpAction);
		assertTrue(dialogMessage().startsWith("Tap a group to rename it."));

		// Returns the groups screen's result code and intent to the main screen, which reloads its
		// spinner and list. The list is empty because Holiday has no items.
		shadowOf(activity).receiveResult(intent, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
		waitForLoads(activity);
		assertEquals(Arrays.asList("Holiday"), spinnerGroups(activity));
		assertEquals(Arrays.asList(), rows(activity));
	}

	@Test
	public void darkThemeIsKeptAndHandedOn() throws Exception
	{
		ChecklistActivity activity = startChecklist();
		// The default theme resolves the toolbar colour attribute to the light colour.
		int light = Functions.attrToColor(activity, R.attr.toolbarColor);
		assertEquals(activity.getColor(R.color.toolBarLight), light);

		// The toggle is stored, so a new activity started afterwards comes up dark.
		clickMenu(activity, R.id.toggleDarkThemeAction);
		ChecklistActivity dark = startChecklist();
		assertEquals(activity.getColor(R.color.toolBarDark), Functions.attrToColor(dark, R.attr.toolbarColor));

		clickMenu(dark, R.id.editGroupsAction);
		// The groups screen and the item editor are both started with the dark extra set to true.
		assertTrue(shadowOf(dark).getNextStartedActivityForResult().intent.getBooleanExtra(DARK_EXTRA, false));
		dark.onOptionSelected(R.id.option_addEntry);
		Intent editor = shadowOf(dark).getNextStartedActivityForResult().intent;
		assertTrue(editor.getBooleanExtra(DARK_EXTRA, false));
		// An ItemActivity built from that intent resolves the toolbar attribute to the dark
		// colour.
		ItemActivity item = Robolectric.buildActivity(ItemActivity.class, editor).setup().get();
		assertEquals(activity.getColor(R.color.toolBarDark), Functions.attrToColor(item, R.attr.toolbarColor));
	}

	/** Chooses Create (0) or Restore (1) in the backup dialog and returns the picker's intent. */
	static Intent pickBackup(ChecklistActivity activity, int option) throws Exception
	{
		// The backup action opens a dialog titled Backup with a list of options; chooseOption
		// picks the option by index.
		clickMenu(activity, R.id.backupAction);
		assertEquals("Backup", dialogTitle());
		ItemActionsTest.chooseOption(activity, option);
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	static void answerPicker(ChecklistActivity activity, Intent picker, File file) throws InterruptedException
	{
		// A null file stands for a cancelled picker: RESULT_CANCELED with no data. Otherwise the
		// result is RESULT_OK with a file URI.
		Intent data = file == null ? null : new Intent().setData(Uri.fromFile(file));
		shadowOf(activity).receiveResult(picker, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
		waitForLoads(activity);
	}

	@Test
	public void createBackupWritesTheTreeToThePickedFile() throws Exception
	{
		// The assertions below expect the seeded tree to include the folder Kitchen and an entry
		// whose details end in "Rinse first".
		ItemActionsTest.seed();
		ChecklistActivity activity = startChecklist();

		Intent picker = pickBackup(activity, 0);
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
		assertEquals("text/xml", picker.getType());
		// The suggested file name is "checklist-" followed by a four-digit, two-digit and
		// two-digit group and ".xml".
		assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).matches("checklist-\\d{4}-\\d\\d-\\d\\d\\.xml"));
		// Cancelling the picker gives a toast, not a dialog.
		answerPicker(activity, picker, null);
		assertEquals("No backup was made.", ShadowToast.getTextOfLatestToast());

		File file = File.createTempFile("backup", ".xml");
		answerPicker(activity, pickBackup(activity, 0), file);
		assertEquals("The backup was written.", dialogMessage());
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<folder title=\"Kitchen\">"));
		assertTrue(xml, xml.contains("Rinse first</item>"));
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);

		// A content URI whose stream accepts the writes but throws on close, so the error only
		// comes at the end. The app still reports that the backup could not be written.
		Uri full = Uri.parse("content://storage/full.xml");
		shadowOf(activity.getContentResolver()).registerOutputStream(full, new ByteArrayOutputStream()
		{
			@Override
			public void close() throws IOException
			{
				throw new IOException("No space left");
			}
		});
		shadowOf(activity).receiveResult(pickBackup(activity, 0), Activity.RESULT_OK, new Intent().setData(full));
		waitForLoads(activity);
		assertEquals("The backup could not be written.", dialogMessage());
	}

	/**
	 * Continues the restore while the test holds the database, so that the import's answer cannot
	 * arrive before the warning dialog has gone.
	 */
	static void continueRestore(ChecklistActivity activity) throws InterruptedException
	{
		db().beginTransaction();
		try
		{
			clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		}
		finally
		{
			db().endTransaction();
		}
		waitForLoads(activity);
	}

	/** A backup of the groups Camping (entry Tent) and Work. */
	static File backupFile() throws Exception
	{
		File file = File.createTempFile("restore", ".xml");
		// A well-formed backup holding two folders, Camping with the entry Tent and an empty Work,
		// under the checklist root element.
		Files.write(file.toPath(), ("<?xml version='1.0' encoding='UTF-8' ?><checklist xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xsi:noNamespaceSchemaLocation=\"https://www.checklist-schemas.example/xsd/offlinechecklist-1.5.xsd\">"
				+ "<folder title=\"Camping\"><item title=\"Tent\">Four poles</item></folder><folder title=\"Work\" /></checklist>").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void restoreBackupAsksThenReplacesTheDataAndRefusesOtherFiles() throws Exception
	{
		File file = backupFile();
		// Well-formed XML whose root element is not a checklist.
		File notABackup = File.createTempFile("other", ".xml");
		Files.write(notABackup.toPath(), "<shopping><item title=\"Milk\" /></shopping>".getBytes(StandardCharsets.UTF_8));
		ChecklistActivity activity = startChecklist();

		Intent picker = pickBackup(activity, 1);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		answerPicker(activity, picker, null);
		assertEquals("Nothing was restored.", ShadowToast.getTextOfLatestToast());

		// The warning is shown before the file is read, so it appears even for a file that is not
		// a backup; the format is only checked after continuing.
		answerPicker(activity, pickBackup(activity, 1), notABackup);
		assertEquals("Restoring replaces all groups, folders and entries with those of the backup.", dialogMessage());
		continueRestore(activity);
		assertEquals("The backup could not be restored: Not a valid Offline Checklist backup file.", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		// A refused file leaves the existing groups untouched.
		assertEquals(Arrays.asList("My checklist"), childTitles(rootID()));

		answerPicker(activity, pickBackup(activity, 1), file);
		// Closing the warning with the neutral button cancels, so nothing is replaced.
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Arrays.asList("My checklist"), childTitles(rootID()));

		answerPicker(activity, pickBackup(activity, 1), file);
		continueRestore(activity);
		assertEquals("The backup was restored.", dialogMessage());
		// After the restore, the spinner holds the backup's groups in file order, and the list
		// shows the first group's entry.
		assertEquals(Arrays.asList("Camping", "Work"), spinnerGroups(activity));
		assertEquals(Arrays.asList("Tent"), rows(activity));
	}

	@Test
	public void helpAndDebugInfoShowTheirTexts() throws Exception
	{
		ChecklistActivity activity = startChecklist();

		clickMenu(activity, R.id.helpAction);
		assertEquals("Help", dialogTitle());
		assertEquals(activity.getString(R.string.ca_helpDialogMessage), dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);

		clickMenu(activity, R.id.debugInfoAction);
		// The debug text has one line per row: a first row with an empty title and then the
		// default group.
		assertEquals("1/0/1/4 \"\"\n2/1/2/3 \"My checklist\"\n", dialogMessage());
	}

	@Test
	public void aboutShowsTheAppAndOffersTheReportOfACrash() throws Exception
	{
		List<Throwable> handedOn = new ArrayList<>();
		// Set before the activity starts, so the handler fetched at the crash below wraps this
		// one. The list then shows what that handler passes on.
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
		ChecklistActivity activity = startChecklist();

		clickMenu(activity, R.id.aboutAction);
		String about = dialogMessage();
		assertTrue(about, about.startsWith("Version 1.7 ("));
		assertTrue(about, about.contains("© 2019–2026"));
		assertTrue(about, about.contains("1 folders\n0 entries"));
		assertTrue(about, about.contains("default.db ["));
		// The report button stays invisible while no crash is stored.
		assertEquals(View.INVISIBLE, latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);

		RuntimeException crash = new RuntimeException("secret 1", new IllegalStateException("secret 2"));
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertEquals(Arrays.asList(crash), handedOn);

		clickMenu(activity, R.id.aboutAction);
		assertEquals(View.VISIBLE, latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		String report = dialogMessage();
		// The report keeps the messages of the exception and its cause, with lines ending in CRLF.
		assertTrue(report, report.contains("java.lang.RuntimeException: secret 1\r\n\tat "));
		assertTrue(report, report.contains("Caused by: java.lang.IllegalStateException: secret 2\r\n"));

		// Sending starts an ACTION_SENDTO intent whose decoded body shows the exception type with
		// its message replaced by asterisks. No message text is included.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		String body = Uri.decode(mail.getData().toString());
		assertTrue(body, body.contains("java.lang.RuntimeException: ***"));
		assertFalse(body, body.contains("secret"));

		// The negative button removes every stored "stacktrace-" file from the files directory,
		// and a dialog is still showing afterwards.
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, activity.getFilesDir().list((dir, name) -> name.startsWith("stacktrace-")).length);
		assertNotNull(latestDialog());
	}
}
