/*
 * Runs the main screen, where the user picks a group in a spinner, walks into folders through a
 * list and a breadcrumb bar, checks entries off, edits, deletes, copies, cuts and pastes items
 * through a contextual action bar, and creates or restores XML backups. LoaderController drives
 * two loaders. When the spinner load finishes, it selects a group, and that group becomes the
 * breadcrumb root, which starts the list load for the current crumb. UIController keeps three busy
 * flags that show the progress bar and disable the toolbar actions. The remembered item IDs, the
 * cut flag and a picked restore URI are kept in fields and saved in the instance state. Dialog
 * answers come back through listener callbacks, and MessageDialogFragment answers carry one of the
 * MDF_ IDs.
 */
package de.brarivik.offlinechecklist;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.Toolbar;

import de.brarivik.common.widget.Breadcrumb;
import de.brarivik.common.widget.BreadcrumbNavigationBar;
import de.brarivik.common.widget.OptionDialogFragment;
import de.brarivik.offlinechecklist.db.DBHelper;
import de.brarivik.offlinechecklist.db.ExportTask;
import de.brarivik.offlinechecklist.db.ImportTask;
import de.brarivik.offlinechecklist.dialogs.AboutDialogFragment;
import de.brarivik.offlinechecklist.dialogs.MessageDialogFragment;
import de.brarivik.offlinechecklist.dialogs.SortOrderSelectionDialogFragment;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * The main screen: a spinner selects the group, the breadcrumbs show the path to the folder that
 * is listed below them.
 */
public class ChecklistActivity extends Activity implements
		AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener,
		BreadcrumbNavigationBar.OnItemClickedListener,
		ItemListAdapter.OnItemCheckedListener,
		MessageDialogFragment.OnButtonClickListener,
		OptionDialogFragment.OnOptionSelectedListener,
		SortOrderSelectionDialogFragment.OnSortOrderSetListener
{
	/**
	 * Passed to MessageDialogFragment.getInstance and handed back to onDialogButtonClick, which
	 * uses it to tell which dialog's button was clicked.
	 */
	private static final int MDF_INFO_DIALOG = 1;
	private static final int MDF_DELETE_ITEMS_DIALOG = 2;
	private static final int MDF_RESTORE_BACKUP_DIALOG = 3;

	/**
	 * onCreateLoader, onLoadFinished and onLoaderReset branch on these IDs, so the two values must
	 * differ.
	 */
	private static final int GROUP_SPINNER_LOADER_ID = 1;
	private static final int ITEM_LIST_LOADER_ID = 2;

	/**
	 * Keys in the activity's private preferences; both default to false when unset.
	 */
	private static final String PREF_DARK_THEME_ENABLED = "de.brarivik.offlinechecklist.PREF_DARK_THEME_ENABLED";
	private static final String PREF_SORT_BY_DEADLINE = "de.brarivik.offlinechecklist.PREF_SORT_BY_DEADLINE";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_CLIPBOARD_ITEM_IDS = "de.brarivik.offlinechecklist.STATE_CLIPBOARD_ITEM_IDS";
	private static final String STATE_CLIPBOARD_CUT = "de.brarivik.offlinechecklist.STATE_CLIPBOARD_CUT";
	private static final String STATE_RESTORE_BACKUP_URI = "de.brarivik.offlinechecklist.STATE_RESTORE_BACKUP_URI";

	private Toolbar toolbar;

	public LoaderController loaderController;

	private ProgressBar busyProgressBar;

	private Spinner groupSpinner;
	private ItemListAdapter groupSpinnerAdapter;

	private BreadcrumbNavigationBar breadcrumbs;

	private ListView itemListView;
	private ItemListAdapter itemListAdapter;

	private boolean darkThemeEnabled;
	private boolean sortByDeadline;

	/**
	 * The items that copy or cut remembered for the next paste, null while nothing is remembered.
	 */
	private long[] clipboardItemIDs;
	/**
	 * True when the remembered items came from cut, so paste moves them; false after copy, so
	 * paste duplicates them.
	 */
	private boolean clipboardCut;

	/**
	 * The picked backup file, kept until the user confirms that it overwrites the data.
	 */
	private Uri restoreBackupURI;

	/**
	 * Holds the busy flags; the loaders and the backup tasks report to it.
	 */
	public UIController uic;

	/**
	 * Null until onCreateOptionsMenu runs; refreshToolbar checks it before touching any item.
	 */
	private Menu mainMenu;

	private ActionMode actionMode; // needed to close cab (finish())

	/**
	 * The order of steps matters here. The theme is set before super.onCreate. The views are found
	 * before initGroupSpinnerLoader, because that call reaches uic.setGroupSpinnerLoading and then
	 * busyProgressBar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Installed once per process; a recreated activity finds its own handler in place.
		if (! (Thread.getDefaultUncaughtExceptionHandler() instanceof StackTraceWriter))
			Thread.setDefaultUncaughtExceptionHandler(new StackTraceWriter(getApplicationContext(), Thread.getDefaultUncaughtExceptionHandler()));

		darkThemeEnabled = getPreferences(MODE_PRIVATE).getBoolean(PREF_DARK_THEME_ENABLED, false);
		sortByDeadline = getPreferences(MODE_PRIVATE).getBoolean(PREF_SORT_BY_DEADLINE, false);
		// The theme must be set before super.onCreate and setContentView, or the inflated views
		// keep the default theme.
		if (darkThemeEnabled) setTheme(R.style.DarkTheme);

		super.onCreate(savedInstanceState);

		mainMenu = null;
		actionMode = null;
		// Remembered items and a picked backup live in no view; onSaveInstanceState keeps them.
		clipboardItemIDs = savedInstanceState == null ? null : savedInstanceState.getLongArray(STATE_CLIPBOARD_ITEM_IDS);
		// A missing key reads as false, so a restored state without clipboard keeps copy mode.
		clipboardCut = savedInstanceState != null && savedInstanceState.getBoolean(STATE_CLIPBOARD_CUT);
		restoreBackupURI = savedInstanceState == null ? null : (Uri) savedInstanceState.getParcelable(STATE_RESTORE_BACKUP_URI);

		// Both controllers must exist before the loader starts at the end of onCreate, because the
		// loader callbacks call uic and the activity callbacks call loaderController.
		loaderController = new LoaderController();
		uic = new UIController();

		setContentView(R.layout.checklist_activity_layout);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		groupSpinner = (Spinner) findViewById(R.id.groupSpinner);
		breadcrumbs = (BreadcrumbNavigationBar) findViewById(R.id.breadcrumbsBar);
		itemListView = (ListView) findViewById(R.id.listView);
		busyProgressBar = (ProgressBar) findViewById(R.id.progressBar);

		// Makes the toolbar the action bar, so onCreateOptionsMenu fills this toolbar's menu.
		setActionBar(toolbar);

		groupSpinnerAdapter = new ItemListAdapter(ItemListAdapter.Mode.GROUP_SELECTION_SPINNER);
		groupSpinner.setAdapter(groupSpinnerAdapter);
		groupSpinner.setOnItemSelectedListener(this);

		breadcrumbs.setOnItemClickedListener(this);

		// CABMenu receives the list's contextual action mode callbacks as rows get checked and
		// unchecked.
		itemListView.setMultiChoiceModeListener(new CABMenu());
		itemListView.setEmptyView(findViewById(R.id.noItemsTextView));

		itemListAdapter = new ItemListAdapter(ItemListAdapter.Mode.ITEMS_LIST_VIEW);
		itemListAdapter.setOnItemCheckedListener(this);
		itemListView.setAdapter(itemListAdapter);
		itemListView.setOnItemClickListener(this); // opens folders and shows the details of entries

		// initLoader reuses an existing loader with the same ID if there is one, so a retained
		// loader can deliver its last result again instead of reloading.
		loaderController.initGroupSpinnerLoader();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A null array is stored as is, and getLongArray in onCreate returns null again, so the
		// state "nothing remembered" survives too.
		outState.putLongArray(STATE_CLIPBOARD_ITEM_IDS, clipboardItemIDs);
		outState.putBoolean(STATE_CLIPBOARD_CUT, clipboardCut);
		outState.putParcelable(STATE_RESTORE_BACKUP_URI, restoreBackupURI);
	}

	/**
	 * After a configuration change the kept loaders may already have shown the first group in
	 * onStart. The bar is cleared so that it takes the saved path alone, and the spinner is
	 * reloaded so that it selects the saved group and lists the saved folder.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		breadcrumbs.clear();
		super.onRestoreInstanceState(savedInstanceState);
		// false means the spinner load keeps the saved root group selected if it still exists,
		// instead of jumping to the first group.
		loaderController.reloadGroupSpinner(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		mainMenu = menu;

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.checklist_activity_menu, menu);

		// The loaders may have changed the busy state before the menu existed, so that state is
		// applied now.
		uic.refreshToolbar();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.addItemAction:
			{
				OptionDialogFragment dialog = OptionDialogFragment.getInstance(getString(R.string.action_add),
						new OptionDialogFragment.Option(R.id.option_addEntry, R.drawable.ic_checkbox_marked_outline, getString(R.string.optionTitle_addEntry), getString(R.string.optionDesc_addEntry)),
						new OptionDialogFragment.Option(R.id.option_addFolder, R.drawable.ic_folder_outline, getString(R.string.optionTitle_addFolder), getString(R.string.optionDesc_addFolder)));
				// Each dialog is shown only when getInstance returned one.
				if (dialog != null) dialog.show(getFragmentManager(), OptionDialogFragment.TAG);
				return true;
			}
			case R.id.pasteItemsAction:
				pasteItems();
				return true;
			case R.id.setSortOrderAction:
			{
				SortOrderSelectionDialogFragment dialog = SortOrderSelectionDialogFragment.getInstance(sortByDeadline);
				if (dialog != null) dialog.show(getFragmentManager(), SortOrderSelectionDialogFragment.TAG);
				return true;
			}
			case R.id.editGroupsAction:
				GroupsActivity.editGroups(this, darkThemeEnabled);
				return true;
			case R.id.toggleDarkThemeAction:
				// The flag is flipped and saved, then recreate runs onCreate again, which reads
				// the preference before super.onCreate and applies the theme. apply updates the
				// in-memory preferences at once, so the new activity sees the new value.
				darkThemeEnabled = ! darkThemeEnabled;
				getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_DARK_THEME_ENABLED, darkThemeEnabled).apply();
				recreate();
				return true;
			case R.id.backupAction:
			{
				OptionDialogFragment dialog = OptionDialogFragment.getInstance(getString(R.string.title_backup),
						new OptionDialogFragment.Option(R.id.option_createBackup, R.drawable.ic_file_download_outline, getString(R.string.optionTitle_createBackup), getString(R.string.optionDesc_createBackup)),
						new OptionDialogFragment.Option(R.id.option_restoreBackup, R.drawable.ic_file_upload_outline, getString(R.string.optionTitle_restoreBackup), getString(R.string.optionDesc_restoreBackup)));
				if (dialog != null) dialog.show(getFragmentManager(), OptionDialogFragment.TAG);
				return true;
			}
			case R.id.helpAction:
				showInfoDialog(getString(R.string.title_help), getString(R.string.ca_helpDialogMessage));
				return true;
			case R.id.debugInfoAction:
			{
				DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
				// Only a readable database is needed, since the info is just displayed.
				showInfoDialog(null, dbHelper.debugInfo(dbHelper.getReadableDatabase()));
				return true;
			}
			case R.id.aboutAction:
			{
				AboutDialogFragment dialog = AboutDialogFragment.getInstance();
				if (dialog != null) dialog.show(getFragmentManager(), AboutDialogFragment.TAG);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Called by OptionDialogFragment with the ID of the chosen option. New entries and folders are
	 * created under the folder of the current crumb.
	 */
	@Override
	public void onOptionSelected(int optionID)
	{
		switch (optionID)
		{
			case R.id.option_addEntry:
				ItemActivity.addEntry(this, breadcrumbs.getCurrentID(), darkThemeEnabled);
				break;
			case R.id.option_addFolder:
				ItemActivity.addFolder(this, breadcrumbs.getCurrentID(), darkThemeEnabled);
				break;
			case R.id.option_createBackup:
			{
				// Locale.US keeps the yyyy-MM-dd digits ASCII whatever the device locale is. The
				// whole name then goes through Functions.sanitizeFilename before the picker
				// suggests it.
				String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("text/xml");
				intent.putExtra(Intent.EXTRA_TITLE, Functions.sanitizeFilename(getString(R.string.app_name) + "-" + date + ".xml"));
				// The picked URI comes back in onActivityResult under this request ID.
				startActivityForResult(intent, R.id.request_pickCreateBackupURI);
				break;
			}
			case R.id.option_restoreBackup:
			{
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				// Any MIME type is accepted, so the user can pick a backup file of any type.
				intent.setType("*/*");
				startActivityForResult(intent, R.id.request_pickRestoreBackupURI);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case R.id.request_addEntry:
			case R.id.request_addFolder:
			case R.id.request_editEntry:
			case R.id.request_editFolder:
				if (resultCode == RESULT_OK)
				{
					// The crumb of a folder renamed in ItemActivity takes the new title. The 0
					// default is never used, because hasExtra was checked first.
					if (data != null && data.hasExtra(ItemActivity.RESULT_EXTRA_RENAMED_FOLDER_ID))
						breadcrumbs.update(data.getLongExtra(ItemActivity.RESULT_EXTRA_RENAMED_FOLDER_ID, 0), data.getStringExtra(ItemActivity.RESULT_EXTRA_RENAMED_FOLDER_TITLE));
					if (data != null && data.hasExtra(ItemActivity.RESULT_EXTRA_DELETED_FOLDER_ID))
					{
						// removeFromPath takes a set of IDs, so the single deleted folder ID is
						// wrapped in one.
						TreeSet<Long> deletedIDs = new TreeSet<Long>();
						deletedIDs.add(data.getLongExtra(ItemActivity.RESULT_EXTRA_DELETED_FOLDER_ID, 0));
						breadcrumbs.removeFromPath(deletedIDs);
					}
					// Every successful add or edit reloads the list, so the change shows at once.
					loaderController.reloadItemList();
				}
				break;
			case R.id.request_editGroups:
				// false keeps the shown group selected if it is still among the edited groups.
				if (resultCode == RESULT_OK) loaderController.reloadGroupSpinner(false);
				break;
			case R.id.request_pickCreateBackupURI:
				// A canceled picker or a result without a URI only shows a toast.
				if (resultCode == RESULT_OK && data != null && data.getData() != null)
					new ExportTask(this).execute(data.getData());
				else
					Toast.makeText(this, R.string.toast_createBackupCanceled, Toast.LENGTH_SHORT).show();
				break;
			case R.id.request_pickRestoreBackupURI:
				if (resultCode == RESULT_OK && data != null && data.getData() != null)
				{
					// The URI is kept in the field, which onSaveInstanceState saves, until the
					// overwrite warning is answered in onDialogButtonClick.
					restoreBackupURI = data.getData();
					MessageDialogFragment messageDialog = MessageDialogFragment.getInstance(MDF_RESTORE_BACKUP_DIALOG, getString(R.string.title_restoreBackup), getString(R.string.msg_restoreBackupOverwriteWarning), getString(R.string.button_cancel), getString(R.string.button_continue), null, true);
					if (messageDialog != null) messageDialog.show(getFragmentManager(), MessageDialogFragment.TAG);
				}
				else
					Toast.makeText(this, R.string.toast_restoreBackupCanceled, Toast.LENGTH_SHORT).show();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * getCurrentID is null while no group root is set, as when the spinner loaded no groups. In
	 * that case back also leaves the screen.
	 */
	@Override
	public void onBackPressed()
	{
		// Back goes up one folder; at the group's root it leaves the screen.
		if (breadcrumbs.getCurrentID() == null || breadcrumbs.isRoot())
		{
			super.onBackPressed();
		}
		else
		{
			breadcrumbs.up();
			loaderController.reloadItemList();
		}
	}

	/**
	 * Failures from the delete, and the default case for an unknown dialog ID, end in the catch,
	 * which shows the exception message as a toast.
	 */
	@Override
	public void onDialogButtonClick(int dialogID, int buttonType)
	{
		try
		{
			switch (dialogID)
			{
				case MDF_DELETE_ITEMS_DIALOG:
					if (buttonType == DialogInterface.BUTTON_POSITIVE)
					{
						// The checked IDs must be read before actionMode.finish(), because
						// ending the multi-choice action mode clears the list's checked items.
						long[] checkedIDs = itemListView.getCheckedItemIds();

						DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
						dbHelper.delItems(dbHelper.getWritableDatabase(), checkedIDs);

						if (actionMode != null) actionMode.finish();

						TreeSet<Long> delItemIDs = new TreeSet<Long>();
						for (long itemID : checkedIDs) delItemIDs.add(itemID);
						// The deleted IDs are also removed from the breadcrumb path.
						breadcrumbs.removeFromPath(delItemIDs);

						loaderController.reloadItemList();
					}
					break;
				case MDF_RESTORE_BACKUP_DIALOG:
					if (buttonType == DialogInterface.BUTTON_POSITIVE && restoreBackupURI != null)
						new ImportTask(this).execute(restoreBackupURI);
					// The URI is cleared on either button, so a later confirmation cannot restore
					// a file picked earlier.
					restoreBackupURI = null;
					break;
				default:
					throw new Exception(getString(R.string.messageDialog_unhandledDialogID));
			}
		}
		catch (Exception e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The new order is saved and the list reloaded. restartLoader makes onCreateLoader build a
	 * loader that reads the updated sortByDeadline.
	 */
	@Override
	public void onSortOrderSet(boolean sortByDeadline)
	{
		this.sortByDeadline = sortByDeadline;
		getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_SORT_BY_DEADLINE, sortByDeadline).apply();

		loaderController.reloadItemList();
	}

	/**
	 * Writes the check time the adapter reports straight to the database, without reloading the
	 * list.
	 */
	@Override
	public void onItemChecked(long itemID, Long checkedSecsUTC)
	{
		DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
		dbHelper.setCheckedSecsUTC(itemID, checkedSecsUTC, dbHelper.getWritableDatabase());
	}

	/**
	 * A click on a crumb has already made it the current one; its folder is listed.
	 */
	@Override
	public void onItemClicked(long breadcrumbID)
	{
		loaderController.reloadItemList();
	}

	/**
	 * Opens the folder that was clicked, or shows the details of the entry that was clicked.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Item item = (Item) itemListAdapter.getItem(position);

		if (item.isFolder)
		{
			breadcrumbs.down(item.id, item.title);
			loaderController.reloadItemList();
		}
		else
		{
			String message = item.details;
			if (item.deadlineSecsUTC != null)
				message += "\n\n" + getString(R.string.ca_itemDetailsDeadline, new Date(item.deadlineSecsUTC * 1000L));
			showInfoDialog(item.title, message);
		}
	}

	/**
	 * The group that the user selects becomes the root of the breadcrumbs.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// When the group already shown is selected again, which also happens when onLoadFinished
		// calls setSelection, nothing happens, so the breadcrumb path inside that group is kept.
		Long shownGroupID = breadcrumbs.getRootID();
		if (shownGroupID == null || shownGroupID != id) showGroup(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	public void showInfoDialog(String title, String message)
	{
		MessageDialogFragment messageDialog = MessageDialogFragment.getInstance(MDF_INFO_DIALOG, title, message, getString(R.string.button_ok), null, null, false);
		if (messageDialog != null) messageDialog.show(getFragmentManager(), MessageDialogFragment.TAG);
	}

	/**
	 * Makes the group at this spinner position the root of the breadcrumbs and lists its children.
	 */
	private void showGroup(int position)
	{
		Item group = (Item) groupSpinnerAdapter.getItem(position);
		breadcrumbs.setRoot(new Breadcrumb(group.title, group.id));
		loaderController.reloadItemList();
	}

	/**
	 * Pastes the remembered items into the folder that is shown: a copy duplicates their whole
	 * subtrees, a cut moves them and forgets them.
	 */
	private void pasteItems()
	{
		// Without remembered items paste does nothing; refreshToolbar disables the action in that
		// case anyway.
		if (clipboardItemIDs == null) return;

		long targetID = breadcrumbs.getCurrentID();
		DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try
		{
			if (clipboardCut)
			{
				dbHelper.moveNestedItems(db, clipboardItemIDs, targetID);

				TreeSet<Long> movedIDs = new TreeSet<Long>();
				for (long itemID : clipboardItemIDs) movedIDs.add(itemID);
				breadcrumbs.removeFromPath(movedIDs);

				// getQuantityString picks the plural form from the count and also fills the count
				// in, so moving 3 items gives the plural text with 3.
				Toast.makeText(this, getResources().getQuantityString(R.plurals.db_moveOK, clipboardItemIDs.length, clipboardItemIDs.length), Toast.LENGTH_SHORT).show();
				// The clipboard is cleared only after a successful move. If the move throws, this
				// line is skipped and the items can still be pasted elsewhere. A copy keeps them,
				// so it can be pasted again.
				clipboardItemIDs = null;
			}
			else
			{
				// The copy infos are unpacked into parallel arrays in which index i of every array
				// describes the same item, with depth giving its nesting. pasteNestedItems
				// rebuilds these items under targetID.
				List<DBHelper.NestedItemCopyInfo> copyInfos = dbHelper.getNestedItemCopyInfos(db, clipboardItemIDs);
				int count = copyInfos.size();
				boolean[] isFolders = new boolean[count];
				Long[] deadlineUTCs = new Long[count];
				Long[] checkedUTCs = new Long[count];
				String[] titles = new String[count];
				String[] details = new String[count];
				int[] depths = new int[count];
				for (int i = 0; i < count; i++)
				{
					DBHelper.NestedItemCopyInfo copyInfo = copyInfos.get(i);
					isFolders[i] = copyInfo.isFolder;
					deadlineUTCs[i] = copyInfo.deadlineSecsUTC;
					checkedUTCs[i] = copyInfo.checkedSecsUTC;
					titles[i] = copyInfo.title;
					details[i] = copyInfo.details;
					depths[i] = copyInfo.depth;
				}
				dbHelper.pasteNestedItems(db, targetID, isFolders, deadlineUTCs, checkedUTCs, titles, details, depths);

				Toast.makeText(this, getResources().getQuantityString(R.plurals.db_copyOK, clipboardItemIDs.length, clipboardItemIDs.length), Toast.LENGTH_SHORT).show();
			}
		}
		catch (DBHelper.DuplicateEntryException e)
		{
			Functions.showError(this, getString(R.string.db_insertNestedItemDuplicateError, e.getTitle()));
		}
		catch (DBHelper.NestedMoveNotAllowedException e)
		{
			Functions.showError(this, getString(R.string.db_NestedMoveNotAllowedError));
		}
		catch (DBHelper.DBException e)
		{
			Functions.showError(this, getString(R.string.err_general), e);
		}

		// Runs whether the paste worked or not. After a successful cut, clipboardItemIDs is null,
		// so this also disables paste.
		uic.refreshToolbar();
		loaderController.reloadItemList();
	}

	// Implements a CAB (context action bar / contextual app bar)
	class CABMenu implements AbsListView.MultiChoiceModeListener
	{
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
		{
			refreshCabMenu(mode);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// The mode is kept, so onDialogButtonClick can finish it once the delete is confirmed.
			ChecklistActivity.this.actionMode = mode;

			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.checklist_cab_menu, menu);

			refreshCabMenu(mode);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return false; // Return false if nothing is done
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			switch (item.getItemId())
			{
				case R.id.editItemAction:
				{
					// Only reached when exactly one row is checked, because refreshCabMenu shows
					// this action only then.
					Item checkedItem = checkedItem();
					if (checkedItem.isFolder)
						ItemActivity.editFolder(ChecklistActivity.this, checkedItem.id, darkThemeEnabled);
					else
						ItemActivity.editEntry(ChecklistActivity.this, checkedItem.id, darkThemeEnabled);

					// The results of ItemActivity come back in onActivityResult, which reloads the
					// list.
					mode.finish();
					return true;
				}
				case R.id.deleteSelectedItemsAction:
				{
					// The action mode stays open while the dialog is shown, so the checked IDs can
					// still be read when the delete is confirmed.
					MessageDialogFragment messageDialog = MessageDialogFragment.getInstance(MDF_DELETE_ITEMS_DIALOG, getString(R.string.deleteSelectedItemsDialogTitle), getString(R.string.deleteSelectedItemsDialogMessage), getString(R.string.button_cancel), getString(R.string.button_delete), null, true);
					if (messageDialog != null) messageDialog.show(getFragmentManager(), MessageDialogFragment.TAG);
					return true;
				}
				case R.id.selectAllItemsAction:
				{
					for (int i = 0, count = itemListView.getCount(); i < count; i++)
					{
						// In multi-choice mode each call fires onItemCheckedStateChanged, so the
						// count in the title updates as rows are checked.
						itemListView.setItemChecked(i, true);
					}

					return true;
				}
				case R.id.copySelectedItemsAction:
				case R.id.cutSelectedItemsAction:
				{
					// The IDs are read before mode.finish(), which ends the action mode that holds
					// the checks.
					clipboardItemIDs = itemListView.getCheckedItemIds();
					clipboardCut = item.getItemId() == R.id.cutSelectedItemsAction;

					mode.finish();
					// Paste becomes enabled now that IDs are remembered, unless the screen is
					// busy.
					uic.refreshToolbar();
					return true;
				}
				default:
					return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			ChecklistActivity.this.actionMode = null;
		}

		/**
		 * The first checked item; editItemAction is shown only while exactly one is checked.
		 */
		private Item checkedItem()
		{
			// Scans from the top to the first checked position.
			int position = 0;
			while (! itemListView.isItemChecked(position)) position++;
			return (Item) itemListAdapter.getItem(position);
		}

		private void refreshCabMenu(ActionMode mode)
		{
			// The title shows the checked count in its plural form, for example "2" with the
			// plural text.
			int selectCount = itemListView.getCheckedItemCount();
			CharSequence title = getResources().getQuantityString(R.plurals.selectedItemCount, selectCount, selectCount);
			mode.setTitle(title);

			// Only a single item can be edited.
			mode.getMenu().findItem(R.id.editItemAction).setVisible(selectCount == 1);
		}
	}

	/**
	 * Keeps three independent busy flags. The screen counts as busy while any one of them is true,
	 * and each setter updates the progress bar and the toolbar.
	 */
	public class UIController
	{
		private boolean groupSpinnerLoading;
		private boolean itemListLoading;
		private boolean importExportTaskRunning;

		public UIController()
		{
			groupSpinnerLoading = false;
			itemListLoading = false;
			importExportTaskRunning = false;
		}

		/**
		 * Every action is disabled while something loads or a backup or restore runs; paste
		 * needs remembered items as well.
		 */
		private void refreshToolbar()
		{
			if (mainMenu != null)
			{
				final boolean busy = isBusy();

				for (int i = 0; i < mainMenu.size(); i++)
				{
					mainMenu.getItem(i).setEnabled(! busy);
				}
				// The loop above enabled paste whenever the screen was not busy, so paste is set
				// again here with its own condition.
				mainMenu.findItem(R.id.pasteItemsAction).setEnabled(! busy && clipboardItemIDs != null);
			}
			else
			{
				// The loaders start before the menu exists, so this log entry is expected there.
				// onCreateOptionsMenu applies the state afterwards.
				Log.e(getClass().getName(), "<< mainMenu == null >>");
			}
		}

		public void setGroupSpinnerLoading(boolean loading)
		{
			this.groupSpinnerLoading = loading;
			updateBusyState();
		}

		public void setItemListLoading(boolean loading)
		{
			this.itemListLoading = loading;
			updateBusyState();
		}

		public void setImportExportTaskRunning(boolean running)
		{
			this.importExportTaskRunning = running;
			updateBusyState();
		}

		/**
		 * For example, when the spinner load ends while the list still loads, isBusy stays true,
		 * so the bar stays visible and the actions stay disabled.
		 */
		private void updateBusyState()
		{
			busyProgressBar.setVisibility(isBusy() ? View.VISIBLE : View.GONE);

			refreshToolbar();
		}

		public boolean isBusy()
		{
			return groupSpinnerLoading || itemListLoading || importExportTaskRunning;
		}
	}

	public class LoaderController implements LoaderManager.LoaderCallbacks<FolderLoader.FolderData>
	{
		private LoaderManager loaderManager;

		/**
		 * True after a restore, when every ID changed: the next spinner load selects the first
		 * group again.
		 */
		private boolean resetGroupSelection;

		LoaderController()
		{
			// Taken from the activity during onCreate, so the loaders are tied to this activity's
			// lifecycle.
			this.loaderManager = ChecklistActivity.this.getLoaderManager();
			this.resetGroupSelection = false;
		}

		@Override
		public Loader<FolderLoader.FolderData> onCreateLoader(int id, Bundle args)
		{
			// The spinner lists the root's children, the list the children of the current crumb.
			if (id == GROUP_SPINNER_LOADER_ID)
				return new FolderLoader(ChecklistActivity.this, null, false);
			else
				return new FolderLoader(ChecklistActivity.this, breadcrumbs.getCurrentID(), sortByDeadline);
		}

		@Override
		public void onLoadFinished(
				Loader<FolderLoader.FolderData> loader,
				FolderLoader.FolderData data)
		{
			if (loader.getId() == GROUP_SPINNER_LOADER_ID)
			{
				// Receives both loaders' results. The spinner result chooses a group and then
				// starts a list load, while a list result only fills the list.
				ArrayList<Item> groups = data.getItems();
				groupSpinnerAdapter.setItems(groups);
				// Cleared before the empty check below, so an empty group list also ends the busy
				// state.
				uic.setGroupSpinnerLoading(false);

				// The shown group stays selected while it still exists; otherwise the first one is.
				Long shownGroupID = resetGroupSelection ? null : breadcrumbs.getRootID();
				// The reset applies to one load only.
				resetGroupSelection = false;
				int position = 0;
				// Finds the position of the shown group, or 0 if it is gone. For example, with
				// groups [5, 9] and shown ID 9 the position is 1; with shown ID 7 it stays 0, and
				// group 5 is shown.
				for (int i = 0; i < groups.size(); i++)
				{
					if (shownGroupID != null && groups.get(i).id == shownGroupID) position = i;
				}

				// Without groups nothing is selected and no list load starts, so the breadcrumbs
				// get no root.
				if (groups.isEmpty()) return;
				groupSpinner.setSelection(position);
				// A changed or new group resets the path through showGroup. If the group is the
				// same, the path is kept and only its contents are reloaded.
				if (shownGroupID == null || groups.get(position).id != shownGroupID)
					showGroup(position);
				else
					reloadItemList();
			}
			else
			{
				// The list result replaces the adapter's items and clears the list busy flag.
				itemListAdapter.setItems(data.getItems());
				uic.setItemListLoading(false);
			}
		}

		/**
		 * When a loader's data is released, its adapter is reset so that it stops showing that
		 * data.
		 */
		@Override
		public void onLoaderReset(Loader<FolderLoader.FolderData> loader)
		{
			if (loader.getId() == GROUP_SPINNER_LOADER_ID)
				groupSpinnerAdapter.reset();
			else
				itemListAdapter.reset();
		}

		void initGroupSpinnerLoader()
		{
			uic.setGroupSpinnerLoading(true);

			this.loaderManager.initLoader(GROUP_SPINNER_LOADER_ID, null, this);
		}

		/**
		 * restartLoader drops the current spinner loader and builds a new one through
		 * onCreateLoader.
		 */
		public void reloadGroupSpinner(boolean resetSelection)
		{
			this.resetGroupSelection = resetSelection;
			uic.setGroupSpinnerLoading(true);

			this.loaderManager.restartLoader(GROUP_SPINNER_LOADER_ID, null, this);
		}

		public void reloadItemList()
		{
			uic.setItemListLoading(true);

			// restartLoader creates a loader for the crumb and sort order in force now.
			this.loaderManager.restartLoader(ITEM_LIST_LOADER_ID, null, this);
		}
	}

	/**
	 * Writes the stack trace of a crash to a new stacktrace-&lt;time&gt; file, which
	 * AboutDialogFragment offers as an error report, and hands the crash on. Messages stand between
	 * &lt;&lt;&lt; and &gt;&gt;&gt;, so that the e-mailed report masks them.
	 */
	static class StackTraceWriter implements Thread.UncaughtExceptionHandler
	{
		/**
		 * Holds the application context, because the handler is process-wide and lives on after
		 * any one activity.
		 */
		private final Context context;
		private final Thread.UncaughtExceptionHandler previousHandler;

		StackTraceWriter(Context context, Thread.UncaughtExceptionHandler previousHandler)
		{
			this.context = context;
			this.previousHandler = previousHandler;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable throwable)
		{
			try
			{
				// The millisecond timestamp in the name gives each crash its own file in the app's
				// private storage.
				PrintWriter writer = new PrintWriter(context.openFileOutput("stacktrace-" + System.currentTimeMillis(), MODE_PRIVATE));
				// Walks the cause chain. The first line has no "Caused by:" prefix, and each cause
				// adds its own stack frames.
				for (Throwable t = throwable; t != null; t = t.getCause())
				{
					writer.println((t == throwable ? "" : "Caused by: ") + t.getClass().getName() + ": <<<" + t.getMessage() + ">>>");
					for (StackTraceElement element : t.getStackTrace()) writer.println("\tat " + element);
				}
				writer.close();
			}
			catch (Exception e)
			{
				// A failed write is only logged; the crash is still passed on below.
				Log.e(getClass().getName(), e.getMessage(), e);
			}

			// previousHandler is null only if no default handler was set before this one was
			// installed.
			if (previousHandler != null) previousHandler.uncaughtException(thread, throwable);
		}
	}
}
