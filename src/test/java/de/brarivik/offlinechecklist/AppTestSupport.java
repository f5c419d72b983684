/*
 * Base for Robolectric tests of the app. Before each test it clears DBHelper's static instance and
 * the dialog fragments' instantiated flags by reflection. The helpers reach the database through
 * DBHelper on the Robolectric application and find items by their titles. Others start
 * ChecklistActivity and drive its rows, breadcrumbs, contextual bar, options menu and dialogs.
 * Waiting repeatedly idles the main looper until UIController reports that nothing is busy.
 */
package de.brarivik.offlinechecklist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.brarivik.common.widget.OptionDialogFragment;
import de.brarivik.offlinechecklist.db.DBHelper;
import de.brarivik.offlinechecklist.dialogs.AboutDialogFragment;
import de.brarivik.offlinechecklist.dialogs.GroupEditorDialogFragment;
import de.brarivik.offlinechecklist.dialogs.MessageDialogFragment;
import de.brarivik.offlinechecklist.dialogs.SortOrderSelectionDialogFragment;
import de.brarivik.offlinechecklist.dialogs.UnsavedChangesDialogFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app's screens under Robolectric and resets the static state that lives on between
 * tests in one JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport
{
	@Before
	public void resetStaticState() throws Exception
	{
		// The field names must match the private static fields declared in these classes, or
		// getDeclaredField throws.
		setStatic(DBHelper.class, "instance", null);
		for (Class<?> dialog : new Class<?>[] { MessageDialogFragment.class, OptionDialogFragment.class, SortOrderSelectionDialogFragment.class,
				UnsavedChangesDialogFragment.class, GroupEditorDialogFragment.class, AboutDialogFragment.class })
			setStatic(dialog, "instantiated", false);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		// setAccessible opens private fields, and a null target works because the field is static.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static Object field(Object object, String name) throws Exception
	{
		// getDeclaredField looks only at the object's own runtime class, so this reads fields such
		// as actionMode that are declared in ChecklistActivity itself.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static DBHelper dbHelper()
	{
		return DBHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	static SQLiteDatabase db()
	{
		return dbHelper().getWritableDatabase();
	}

	static long rootID()
	{
		return dbHelper().getRootID(db());
	}

	/** The ID of the child of parentID with the given title. */
	static long child(long parentID, String title)
	{
		// Uses the first child with that exact title; without one it fails with an AssertionError.
		return childItem(parentID, title).id;
	}

	static Item childItem(long parentID, String title)
	{
		for (Item item : dbHelper().getChildren(parentID, false, db()))
			if (item.title.equals(title)) return item;
		throw new AssertionError("no child " + title);
	}

	static List<String> childTitles(long parentID)
	{
		List<String> titles = new ArrayList<>();
		for (Item item : dbHelper().getChildren(parentID, false, db())) titles.add(item.title);
		return titles;
	}

	static long firstGroupID()
	{
		// The first child of the root in the order getChildren returns; this fails if there are no
		// groups.
		return dbHelper().getChildren(rootID(), false, db()).get(0).id;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; loaders and tasks run on other threads. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException
	{
		// At most 1000 rounds with 10 ms of sleep each, so it gives up after about ten seconds
		// plus idle time.
		for (int i = 0; i < 1000; i++)
		{
			idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	static void waitForLoads(ChecklistActivity activity) throws InterruptedException
	{
		// Not busy means that the spinner load, the list load and any backup or restore have all
		// finished.
		waitUntil(() -> ! activity.uic.isBusy());
	}

	static ChecklistActivity startChecklist() throws InterruptedException
	{
		// setup() takes the activity through create, start, resume and visible before the wait for
		// its loaders.
		ChecklistActivity activity = Robolectric.buildActivity(ChecklistActivity.class).setup().get();
		waitForLoads(activity);
		return activity;
	}

	static ListView listView(ChecklistActivity activity)
	{
		return (ListView) activity.findViewById(R.id.listView);
	}

	static List<String> rows(ChecklistActivity activity)
	{
		List<String> titles = new ArrayList<>();
		ListView listView = listView(activity);
		for (int i = 0; i < listView.getCount(); i++) titles.add(((Item) listView.getItemAtPosition(i)).title);
		return titles;
	}

	static int position(ChecklistActivity activity, String title)
	{
		int position = rows(activity).indexOf(title);
		assertTrue(title + " not listed", position >= 0);
		return position;
	}

	static void clickRow(ChecklistActivity activity, String title) throws InterruptedException
	{
		ListView listView = listView(activity);
		int position = position(activity, title);
		// A null view is enough because onItemClick uses only the position. The wait covers the
		// list reload that opening a folder starts.
		listView.performItemClick(null, position, listView.getItemIdAtPosition(position));
		waitForLoads(activity);
	}

	static List<String> crumbs(ChecklistActivity activity)
	{
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.breadcrumbsBar)).getChildAt(0);
		List<String> texts = new ArrayList<>();
		// Only the children at even positions are read as crumb texts; the ones at odd positions
		// are skipped.
		for (int i = 0; i < layout.getChildCount(); i += 2) texts.add(((TextView) layout.getChildAt(i)).getText().toString());
		return texts;
	}

	/** Checks the rows with the given titles, which starts the contextual action bar. */
	static ActionMode select(ChecklistActivity activity, String... titles) throws Exception
	{
		// Checking a row starts the multi-choice action mode. Idling lets its callbacks run, and
		// the private actionMode field is read by reflection.
		for (String title : titles) listView(activity).setItemChecked(position(activity, title), true);
		idle();
		return (ActionMode) field(activity, "actionMode");
	}

	static void clickCab(ActionMode mode, int actionID)
	{
		// Runs the item through the mode's menu, which reaches CABMenu.onActionItemClicked.
		mode.getMenu().performIdentifierAction(actionID, 0);
		idle();
	}

	static void clickMenu(android.app.Activity activity, int actionID)
	{
		shadowOf(activity).clickMenuItem(actionID);
		idle();
	}

	static AlertDialog latestDialog()
	{
		idle();
		// Idling first lets a pending fragment transaction show its dialog before the latest one
		// is taken.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String dialogMessage()
	{
		return shadowOf(latestDialog()).getMessage().toString();
	}

	static String dialogTitle()
	{
		return String.valueOf(shadowOf(latestDialog()).getTitle());
	}

	static void clickDialogButton(int which)
	{
		// which is one of the DialogInterface.BUTTON_ constants.
		latestDialog().getButton(which).performClick();
		idle();
	}
}
