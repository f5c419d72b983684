/*
 * Lists the children of the root folder as groups and lets the user add, rename and delete them.
 * onCreate picks the theme from the intent extra, builds the views and starts the loader.
 * LoaderController runs a FolderLoader with a null folder ID, so the loader resolves the root
 * folder and reports its ID, which onGroupCreated needs as the parent. UIController keeps a
 * loading flag that swaps the progress bar for the list and disables the add action. Each database
 * change sets RESULT_OK so the caller of editGroups can tell something changed, then a reload or
 * an in-place adapter removal refreshes the list.
 */
package de.brarivik.offlinechecklist;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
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
import android.widget.Toast;
import android.widget.Toolbar;

import de.brarivik.offlinechecklist.db.DBHelper;
import de.brarivik.offlinechecklist.dialogs.GroupEditorDialogFragment;
import de.brarivik.offlinechecklist.dialogs.MessageDialogFragment;

import java.util.TreeSet;

public class GroupsActivity extends Activity implements
		AdapterView.OnItemClickListener,
		MessageDialogFragment.OnButtonClickListener,
		GroupEditorDialogFragment.OnGroupEditListener
{
	/**
	 * Dialog IDs given to MessageDialogFragment and handed back in onDialogButtonClick to tell
	 * which dialog a button belongs to.
	 */
	private static final int MDF_INFO_DIALOG = 1;
	private static final int MDF_DELETE_GROUPS_DIALOG = 2;

	/**
	 * initLoader and restartLoader must use the same ID, so that reload replaces the loader
	 * created in onCreate.
	 */
	private static final int GROUP_LIST_LOADER_ID = 1;

	private static final String EXTRA_DARK_THEME_ENABLED = "de.brarivik.offlinechecklist.EXTRA_DARK_THEME_ENABLED";

	/**
	 * Starts this activity for a result with request code R.id.request_editGroups; the result
	 * becomes RESULT_OK only after a group is added, renamed or deleted.
	 */
	public static void editGroups(
			Activity activity,
			boolean darkThemeEnabled)
	{
		Intent intent = new Intent(activity, GroupsActivity.class);
		intent.putExtra(EXTRA_DARK_THEME_ENABLED, darkThemeEnabled);
		activity.startActivityForResult(intent, R.id.request_editGroups);
	}

	private Toolbar toolbar;

	public LoaderController loaderController;

	private ProgressBar busyProgressBar;

	private ListView groupListView;
	private ItemListAdapter groupListAdapter;
	/**
	 * Stays null until the first load finishes; until then onGroupCreated does nothing.
	 */
	private Long rootFolderID;

	private boolean darkThemeEnabled;

	public UIController uic;

	private Menu mainMenu;

	private ActionMode actionMode; // needed to close cab (finish())

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		rootFolderID = null;

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Missing extras mean the default theme.
		darkThemeEnabled = (extras != null) && extras.getBoolean(EXTRA_DARK_THEME_ENABLED, false);
		// setTheme has to run before super.onCreate and setContentView so the dark style applies
		// to the inflated views.
		if (darkThemeEnabled) setTheme(R.style.DarkTheme);

		super.onCreate(savedInstanceState);

		mainMenu = null;
		actionMode = null;

		// The controllers are first used at the end of onCreate, after the progress bar and list
		// are looked up, because setGroupListLoading touches both views.
		loaderController = new LoaderController();
		uic = new UIController();

		setContentView(R.layout.groups_activity_layout);

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		groupListView = (ListView) findViewById(R.id.listView);

		busyProgressBar = (ProgressBar) findViewById(R.id.progressBar);

		setActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		setTitle(R.string.groupsActivityTitle);

		// The groups checked in this selection mode are the ones the delete confirmation later
		// removes.
		groupListView.setMultiChoiceModeListener(new CABMenu());

		groupListAdapter = new ItemListAdapter(ItemListAdapter.Mode.GROUPS_LIST_VIEW);
		groupListView.setAdapter(groupListAdapter);
		groupListView.setOnItemClickListener(this); // used to edit the group that was clicked

		// Initialize the loader with a special ID and null bundle
		loaderController.initGroupListLoader();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		mainMenu = menu;

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.groups_activity_menu, menu);

		// The menu usually appears after onCreate has already set the loading flag, so the add
		// action's enabled state is applied here as well.
		uic.refreshToolbar();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		MessageDialogFragment messageDialog; // used in help dialog

		switch (item.getItemId())
		{
			case R.id.addGroupAction:
			{
				GroupEditorDialogFragment dialog = GroupEditorDialogFragment.getInstance();
				if (dialog != null) dialog.show(getFragmentManager(), GroupEditorDialogFragment.TAG);
				return true;
			}
			case R.id.helpAction:
				messageDialog = MessageDialogFragment.getInstance(MDF_INFO_DIALOG, getString(R.string.title_help), getString(R.string.msg_groupsActivityHelp), getString(R.string.button_ok), null, null, false);
				if (messageDialog != null) messageDialog.show(getFragmentManager(), MessageDialogFragment.TAG);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDialogButtonClick(int dialogID, int buttonType)
	{
		// Every failure, including an unknown dialog ID, ends as a short toast with the
		// exception's message instead of propagating.
		try
		{
			switch (dialogID)
			{
				case MDF_DELETE_GROUPS_DIALOG:
					switch (buttonType)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						case DialogInterface.BUTTON_NEUTRAL:
							break;
						case DialogInterface.BUTTON_POSITIVE:
						{
							// The checked IDs are read before the action mode is finished, because
							// ending the multi-choice mode clears the list's checked state.
							long[] checkedIDs = groupListView.getCheckedItemIds();

							DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
							dbHelper.delItems(dbHelper.getWritableDatabase(), checkedIDs);

							setResult(Activity.RESULT_OK);

							if (actionMode != null) actionMode.finish();

							// The adapter drops the deleted rows in place instead of reloading
							// from the database.
							TreeSet<Long> delItemIDs = new TreeSet<Long>();
							for (long itemID : checkedIDs) delItemIDs.add(itemID);
							groupListAdapter.removeItems(delItemIDs);
							break;
						}
					}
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

	@Override
	public void onGroupCreated(String groupTitle) throws DBHelper.DBException, DBHelper.DuplicateEntryException
	{
		// Before the first load finishes, no group is created and no error is raised; DBException
		// and DuplicateEntryException propagate to the editor dialog.
		if (rootFolderID != null)
		{
			DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());

			dbHelper.addFolder(dbHelper.getWritableDatabase(), false, rootFolderID, groupTitle);
			setResult(Activity.RESULT_OK);

			// restartLoader discards the cached FolderData, so the new group appears after a fresh
			// query, with the progress bar shown in the meantime.
			loaderController.reload();
		}
	}

	@Override
	public void onGroupModified(long groupID, String groupTitle) throws DBHelper.DBException, DBHelper.DuplicateEntryException
	{
		DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());

		// Stores the new title for groupID; database and duplicate errors propagate to the editor
		// dialog, and RESULT_OK is set only after the save succeeds.
		dbHelper.setFolder(dbHelper.getWritableDatabase(), groupID, groupTitle);
		setResult(Activity.RESULT_OK);

		loaderController.reload();
	}

	// Implements a CAB (context action bar / contextual app bar)
	class CABMenu implements AbsListView.MultiChoiceModeListener
	{
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
		{
			// Each check change retitles the bar with the current count.
			refreshCabMenu(mode);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// Kept so that the delete confirmation can end the bar after deleting;
			// onDestroyActionMode clears it again.
			GroupsActivity.this.actionMode = mode;

			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.groups_cab_menu, menu);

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
			MessageDialogFragment messageDialog; // used in delete dialog

			switch (item.getItemId())
			{
				case R.id.selectAllGroupsAction:
				{
					// In this mode each setItemChecked call fires onItemCheckedStateChanged, so
					// the title count stays current while all rows are checked.
					for (int i = 0, count = groupListView.getCount(); i < count; i++)
					{
						groupListView.setItemChecked(i, true);
					}

					return true;
				}
				case R.id.deleteSelectedGroupsAction:
				{
					// deleting all groups is not allowed
					if (groupListView.getCheckedItemCount() == groupListView.getCount())
					{
						// If every row is checked, only an info dialog is shown, which keeps at
						// least one group.
						messageDialog = MessageDialogFragment.getInstance(MDF_INFO_DIALOG, getString(R.string.title_deleteSelectedGroupsForbidden), getString(R.string.msg_deleteSelectedGroupsForbidden), getString(R.string.button_ok), null, null, false);
					}
					else
					{
						// Confirming arrives in onDialogButtonClick as MDF_DELETE_GROUPS_DIALOG,
						// where only BUTTON_POSITIVE deletes.
						messageDialog = MessageDialogFragment.getInstance(MDF_DELETE_GROUPS_DIALOG, getString(R.string.title_deleteSelectedGroups), getString(R.string.msg_deleteSelectedGroups), getString(R.string.button_cancel), getString(R.string.button_delete), null, true);
					}

					if (messageDialog != null) messageDialog.show(getFragmentManager(), MessageDialogFragment.TAG);

					return true;
				}
				default:
					// Returning false leaves unknown actions unhandled.
					return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			GroupsActivity.this.actionMode = null;
		}

		private void refreshCabMenu(ActionMode mode)
		{
			int selectCount = groupListView.getCheckedItemCount();
			// For example, with 3 rows checked, selectCount both chooses the plural form and fills
			// the format argument.
			CharSequence title = getResources().getQuantityString(R.plurals.selectedGroupCount, selectCount, selectCount);
			mode.setTitle(title);
		}
	}

	/**
	 * Opens the group editor for the group that was clicked.
	 * @param parent The ListView
	 * @param view The ListView item that was clicked
	 * @param position The position in the ListView items array - used with ListAdapter getItem() to get the group
	 * @param id The ID of the clicked item
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The position indexes the adapter's items; passing the group's id and title opens the
		// editor on an existing group, unlike the no-argument call used for adding.
		Item folderItem = (Item) groupListAdapter.getItem(position);
		GroupEditorDialogFragment dialog = GroupEditorDialogFragment.getInstance(folderItem.id, folderItem.title);
		if (dialog != null) dialog.show(getFragmentManager(), GroupEditorDialogFragment.TAG);
	}

	public class UIController
	{
		/**
		 * True from a loader start or restart until onLoadFinished.
		 */
		private boolean groupListLoading;

		public UIController()
		{
			groupListLoading = false;
		}

		private void refreshToolbar()
		{
			if (mainMenu != null)
			{
				final boolean busy = groupListLoading;

				// While loading, the add action is off, which also stops groups being added before
				// rootFolderID is known.
				mainMenu.findItem(R.id.addGroupAction).setEnabled(! busy);
			}
			else
			{
				// This is reached when the busy state changes before onCreateOptionsMenu; the menu
				// then applies the state when it is created.
				Log.e(getClass().getName(), "<< mainMenu == null >>");
			}
		}

		public void setGroupListLoading(boolean loading)
		{
			this.groupListLoading = loading;
			updateBusyState();
		}

		private void updateBusyState()
		{
			final boolean busy = groupListLoading;

			// The progress bar and the list are shown alternately, never both at once.
			busyProgressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
			groupListView.setVisibility(busy ? View.GONE : View.VISIBLE);

			refreshToolbar();
		}

		public boolean isBusy()
		{
			// Busy is read from the progress bar's visibility, which updateBusyState keeps in step
			// with groupListLoading.
			return (GroupsActivity.this.busyProgressBar.getVisibility() == View.VISIBLE);
		}
	}

	public class LoaderController implements LoaderManager.LoaderCallbacks<FolderLoader.FolderData>
	{
		private LoaderManager loaderManager;

		LoaderController()
		{
			this.loaderManager = GroupsActivity.this.getLoaderManager();
		}

		// Instantiate and return a new Loader for the given ID.
		// This will always be called from the process's main thread.
		@Override
		public Loader<FolderLoader.FolderData> onCreateLoader(int id, Bundle args)
		{
			// id is the LOADER_ID
			return new FolderLoader(
					GroupsActivity.this, // context
					null,
					false);
		}

		// Called when a previously created loader has finished its load.
		@Override
		public void onLoadFinished(
				Loader<FolderLoader.FolderData> loader,
				FolderLoader.FolderData data)
		{
			// The loader resolved the root folder from the null ID it was given; saving that ID
			// lets onGroupCreated use it as the parent.
			GroupsActivity.this.rootFolderID = data.getFolderID();
			GroupsActivity.this.groupListAdapter.setItems(data.getItems());
			// Ends the busy state started by initGroupListLoader or reload.
			uic.setGroupListLoading(false);
		}

		// Called when a previously created loader is reset, making the data unavailable
		@Override
		public void onLoaderReset(Loader<FolderLoader.FolderData> loader)
		{
			// Empties the adapter so the list keeps no rows from the released data.
			GroupsActivity.this.groupListAdapter.reset();
		}

		void initGroupListLoader()
		{
			uic.setGroupListLoading(true);

			// initLoader reuses an existing loader with this ID, so its cached data may be
			// delivered without a new query.
			this.loaderManager.initLoader(GROUP_LIST_LOADER_ID, null, this);

		}

		public void reload()
		{
			uic.setGroupListLoading(true);

			// restartLoader replaces the loader, so the database is queried again even when cached
			// data exists.
			this.loaderManager.restartLoader(GROUP_LIST_LOADER_ID, null, this);
		}
	}

}
