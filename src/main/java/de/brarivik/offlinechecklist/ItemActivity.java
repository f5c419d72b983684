package de.brarivik.offlinechecklist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.Toolbar;

import de.brarivik.offlinechecklist.db.DBHelper;
import de.brarivik.offlinechecklist.dialogs.MessageDialogFragment;
import de.brarivik.offlinechecklist.dialogs.UnsavedChangesDialogFragment;

import java.util.Date;
import java.util.TreeSet;

/**
 * Allows editing/adding of both folders and entries in the checklist. The proper use of this
 * activity is determined by the extra "de.brarivik.offlinechecklist.EXTRA_ITEM_IS_FOLDER" in the
 * intent. In "add" mode, the extra "de.brarivik.offlinechecklist.EXTRA_GROUP_ID" should be provided
 * as well.
 */
public class ItemActivity extends Activity implements
        DatePicker.OnDateChangedListener,
        TimePicker.OnTimeChangedListener,
        CompoundButton.OnCheckedChangeListener,
        TextWatcher,
        MessageDialogFragment.OnButtonClickListener,
        UnsavedChangesDialogFragment.OnSaveOrDiscardListener {

    private static final String EXTRA_ITEM_IS_FOLDER = "de.brarivik.offlinechecklist.EXTRA_ITEM_IS_FOLDER";
    private static final String EXTRA_GROUP_ID = "de.brarivik.offlinechecklist.EXTRA_GROUP_ID";
    private static final String EXTRA_ITEM_ID = "de.brarivik.offlinechecklist.EXTRA_ITEM_ID";
    private static final String EXTRA_DARK_THEME_ENABLED = "de.brarivik.offlinechecklist.EXTRA_DARK_THEME_ENABLED";

    public static final String RESULT_EXTRA_DELETED_FOLDER_ID = "de.brarivik.offlinechecklist.ItemActivity.RESULT_EXTRA_DELETED_FOLDER_ID";
    public static final String RESULT_EXTRA_RENAMED_FOLDER_ID = "de.brarivik.offlinechecklist.ItemActivity.RESULT_EXTRA_RENAMED_FOLDER_ID";
    public static final String RESULT_EXTRA_RENAMED_FOLDER_TITLE = "de.brarivik.offlinechecklist.ItemActivity.RESULT_EXTRA_RENAMED_FOLDER_TITLE";

    private static final String STATE_MODE_EDIT = "de.brarivik.offlinechecklist.STATE_MODE_EDIT";
    private static final String STATE_TYPE_FOLDER = "de.brarivik.offlinechecklist.STATE_TYPE_FOLDER";
    private static final String STATE_CHANGED = "de.brarivik.offlinechecklist.STATE_CHANGED";
    private static final String STATE_GROUP_ID = "de.brarivik.offlinechecklist.STATE_GROUP_ID";
    private static final String STATE_ITEM_ID = "de.brarivik.offlinechecklist.STATE_ITEM_ID";
    private static final String STATE_ITEM_CHECKED_SECS = "de.brarivik.offlinechecklist.STATE_ITEM_CHECKED_SECS";

    private static final int MDF_INFO_DIALOG = 1;
    private static final int MDF_DELETE_ITEM_DIALOG = 2;


    private enum Mode { ADD_NEW_ITEM, EDIT_EXISTING_ITEM }
    private enum ItemType { FOLDER, ENTRY }

    private boolean changed;

    private Mode mode;
    private ItemType itemType;

    private Long groupID;
    private Long itemID;
    private Long itemCheckedSecsUTC;

    private CheckBox itemCheckBox;
    private Switch multiSwitch;
    private Switch deadlineSwitch;
    private DatePicker datePicker;
    private TimePicker timePicker;


    /**
     * Starts this activity in add mode. The new item will be put inside the folder with the given
     * ID. The result returned by this activity is
     * {@link Activity#RESULT_OK} if an entry was added.
     */
    public static void addEntry(Activity startingActivity, long groupId, boolean darkThemeEnabled)
    {
        // Each starter uses its own request code, so the caller can tell the four results apart.
        // Add starts pass a group ID, and edit starts pass an item ID.
        Intent intent = new Intent(startingActivity, ItemActivity.class);
        intent.putExtra(EXTRA_ITEM_IS_FOLDER, false);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_DARK_THEME_ENABLED, darkThemeEnabled);
        startingActivity.startActivityForResult(intent, R.id.request_addEntry);
    }

    /**
     * Starts this activity in add mode. The new item will be put inside the folder with the given
     * ID. The result returned by this activity is
     * {@link Activity#RESULT_OK} if a folder was added.
     */
    public static void addFolder(Activity startingActivity, long groupId, boolean darkThemeEnabled)
    {
        Intent intent = new Intent(startingActivity, ItemActivity.class);
        intent.putExtra(EXTRA_ITEM_IS_FOLDER, true);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_DARK_THEME_ENABLED, darkThemeEnabled);
        startingActivity.startActivityForResult(intent, R.id.request_addFolder);
    }

    /**
     * Starts this activity in edit mode, which will allow the user to change the entry specified
     * by the given itemID.
     * @param itemID must point to an entry.
     */
    public static void editEntry(Activity startingActivity, long itemID, boolean darkThemeEnabled)
    {
        Intent intent = new Intent(startingActivity, ItemActivity.class);
        intent.putExtra(EXTRA_ITEM_IS_FOLDER, false);
        intent.putExtra(EXTRA_ITEM_ID, itemID);
        intent.putExtra(EXTRA_DARK_THEME_ENABLED, darkThemeEnabled);
        startingActivity.startActivityForResult(intent, R.id.request_editEntry);
    }

    /**
     * Starts this activity in edit mode, which will allow the user to change the folder specified
     * by the given itemID.
     * @param itemID must point to a folder.
     */
    public static void editFolder(Activity startingActivity, long itemID, boolean darkThemeEnabled)
    {
        Intent intent = new Intent(startingActivity, ItemActivity.class);
        intent.putExtra(EXTRA_ITEM_IS_FOLDER, true);
        intent.putExtra(EXTRA_ITEM_ID, itemID);
        intent.putExtra(EXTRA_DARK_THEME_ENABLED, darkThemeEnabled);
        startingActivity.startActivityForResult(intent, R.id.request_editFolder);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The two enums are stored as booleans. The restore code maps them back with the same
        // true/false meaning, so both sides must change together.
        outState.putBoolean(STATE_MODE_EDIT, mode == Mode.EDIT_EXISTING_ITEM);
        outState.putBoolean(STATE_TYPE_FOLDER, itemType == ItemType.FOLDER);
        if (groupID != null) outState.putLong(STATE_GROUP_ID, groupID);
        if (itemID != null) outState.putLong(STATE_ITEM_ID, itemID);
        // The checked timestamp lives in no view, so it must be saved here. The checkbox restores
        // only its checked flag, not when the item was checked.
        if (itemCheckedSecsUTC != null) outState.putLong(STATE_ITEM_CHECKED_SECS, itemCheckedSecsUTC);
        outState.putBoolean(STATE_CHANGED, changed);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Bundle extras = getIntent().getExtras();

        /* Set the theme before calling the superclass onCreate();
           This will enable us to use theme attributes for view styles! */
        if (extras != null && extras.getBoolean(EXTRA_DARK_THEME_ENABLED))
            setTheme(R.style.DarkTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.item_activity_layout);
        itemCheckBox = findViewById(R.id.itemCheckBox);
        multiSwitch = findViewById(R.id.multiSwitch);
        deadlineSwitch = findViewById(R.id.deadlineSwitch);
        datePicker = findViewById(R.id.datePicker);
        timePicker = findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);

        Item item;

        if (savedInstanceState != null)
        {
            mode = savedInstanceState.getBoolean(STATE_MODE_EDIT) ?
                    Mode.EDIT_EXISTING_ITEM : Mode.ADD_NEW_ITEM;
            itemType = savedInstanceState.getBoolean(STATE_TYPE_FOLDER) ?
                    ItemType.FOLDER : ItemType.ENTRY;
            // containsKey keeps a missing ID as null. getLong alone would return 0, and that would
            // look like a real ID. The same applies to itemID and itemCheckedSecsUTC.
            groupID = savedInstanceState.containsKey(STATE_GROUP_ID) ?
                    savedInstanceState.getLong(STATE_GROUP_ID) : null;
            itemID = savedInstanceState.containsKey(STATE_ITEM_ID) ?
                    savedInstanceState.getLong(STATE_ITEM_ID) : null;
            itemCheckedSecsUTC = savedInstanceState.containsKey(STATE_ITEM_CHECKED_SECS) ?
                    savedInstanceState.getLong(STATE_ITEM_CHECKED_SECS) : null;
            changed = savedInstanceState.getBoolean(STATE_CHANGED);
        }
        else
        {
            changed = false;
            groupID = extras != null && extras.containsKey(EXTRA_GROUP_ID) ?
                    extras.getLong(EXTRA_GROUP_ID) : null;
            itemID = extras != null && extras.containsKey(EXTRA_ITEM_ID) ?
                    extras.getLong(EXTRA_ITEM_ID) : null;
            itemType = extras != null && extras.getBoolean(EXTRA_ITEM_IS_FOLDER) ?
                    ItemType.FOLDER : ItemType.ENTRY;
            // Edit mode follows only from an item ID being present. A group ID is ignored for
            // this, and edit starts never pass one, so groupID stays null when editing.
            mode = itemID != null ? Mode.EDIT_EXISTING_ITEM : Mode.ADD_NEW_ITEM;

            // Fill boxes if editing an existing item:
            if (itemID != null)
            {
                DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
                // If no item comes back, the title stays empty and the checked timestamp null,
                // while mode remains edit.
                item = dbHelper.get(itemID, dbHelper.getReadableDatabase());
            }
            else item = null;

            itemCheckedSecsUTC = item != null ? item.checkedSecsUTC : null;

            ((EditText) findViewById(R.id.titleEditText)).setText(item != null ? item.title : "");

            // Fill in deadline and details if we're editing an item and it is an entry:
            if (itemType == ItemType.ENTRY)
            {
                ((EditText) findViewById(R.id.detailsEditText)).setText(item != null ? item.details : "");

                if (item != null)
                {
                    // Set checked state:
                    itemCheckBox.setChecked(itemCheckedSecsUTC != null);

                    // The deadline is stored in seconds, and Date needs milliseconds, so 1,700 s
                    // becomes 1,700,000 ms. getYear counts from 1900 and getMonth from 0, matching
                    // the picker's 0-based month. All fields are read in local time.
                    if (item.deadlineSecsUTC != null)
                    {
                        // Enable deadline as needed:
                        deadlineSwitch.setChecked(true);

                        // Create a new date using the provided deadline:
                        Date date = new Date(item.deadlineSecsUTC * 1000);

                        // Initialize the date picker:
                        datePicker.init(date.getYear() + 1900, date.getMonth(), date.getDate(), null);

                        // Initialize the time picker:
                        timePicker.setCurrentHour(date.getHours());
                        timePicker.setCurrentMinute(date.getMinutes());
                    }
                }
            }
        }

        Toolbar tb = findViewById(R.id.toolbar);
        setActionBar(tb);

        // Set the title based on what action we're performing (add or edit?)
        if (mode == Mode.ADD_NEW_ITEM)
        {
            if (itemType == ItemType.FOLDER)
                setTitle(getString(R.string.modeAddFolder));
            else
                setTitle(getString(R.string.modeAddEntry));
        }
        else if (mode == Mode.EDIT_EXISTING_ITEM)
        {
            if (itemType == ItemType.FOLDER)
                setTitle(getString(R.string.modeEditFolder));
            else
                setTitle(getString(R.string.modeEditEntry));
        }

        /* Use the navigation button as a "save changes" (save to db and finish activity if no error occurs)
           button. */
        tb.setNavigationIcon(R.drawable.ic_content_save);
        tb.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    saveChanges();

                    // Only a renamed folder returns its ID and trimmed title, so the caller can
                    // update what it shows. onSaveChanges builds the same result, and the two must
                    // stay in sync.
                    if (mode == Mode.EDIT_EXISTING_ITEM && itemType == ItemType.FOLDER)
                    {
                        String title = ((EditText) findViewById(R.id.titleEditText)).getText().toString().trim();
                        Intent output = new Intent();
                        output.putExtra(RESULT_EXTRA_RENAMED_FOLDER_ID, itemID);
                        output.putExtra(RESULT_EXTRA_RENAMED_FOLDER_TITLE, title);
                        setResult(RESULT_OK, output);
                    }
                    else setResult(RESULT_OK);

                    finish();
                }
                catch (DBHelper.DuplicateEntryException e)
                {
                    // This more specific catch must stay ahead of the general Exception catch.
                    // Otherwise the duplicate-title message would never be reached.
                    Functions.showError(ItemActivity.this, getString(R.string.err_duplicateTitle, e.getTitle()));
                }
                catch (Exception e)
                {
                    // Covers validation failures as well: validateInput puts its user-facing text
                    // into the exception message. On any failure the activity stays open with the
                    // input intact.
                    MessageDialogFragment dialog = MessageDialogFragment.getInstance(MDF_INFO_DIALOG, getString(R.string.title_error), e.getMessage(),
                            getString(R.string.button_ok), null, null, false);

                    // Show the result.
                    if (dialog != null)
                        dialog.show(getFragmentManager(), MessageDialogFragment.TAG);
                }
            }
        });

        findViewById(R.id.contentLayout).setFocusable(mode == Mode.EDIT_EXISTING_ITEM);
        findViewById(R.id.contentLayout).setFocusableInTouchMode(mode == Mode.EDIT_EXISTING_ITEM);

        // If needed, skip finishSetup since onRestoreInstanceState is gonna be called next anyways.
        if (savedInstanceState == null) finishSetup();
    }

    /**
     * Finishes setting up the views and listeners. Called from onCreate for a fresh activity,
     * or from {@link #onRestoreInstanceState(Bundle)} when the activity is being restored.
     */
    private void finishSetup()
    {
        /* Hide the deadline and details buttons if the item is a folder (folders don't have these things). */
        if (itemType == ItemType.FOLDER)
        {
            findViewById(R.id.detailsEditText).setVisibility(View.GONE);
            // The deadline switch stays unchecked for folders, so the deadline section stays
            // hidden too.
            deadlineSwitch.setVisibility(View.GONE);
        }

        /* Enable the multi-group button in the "add" mode. */
        multiSwitch.setVisibility(mode == Mode.ADD_NEW_ITEM ? View.VISIBLE : View.GONE);

        /* Enable the "is the item checked?" button in the "edit" mode for entries. */
        itemCheckBox.setVisibility(mode == Mode.EDIT_EXISTING_ITEM && itemType == ItemType.ENTRY
                ? View.VISIBLE : View.GONE);

        // Set the checkbox text:
        updateCheckboxText();

        // Enable/disable sections as appropriate as we might be using the values from the instance state.
        refreshMultiSection(multiSwitch.isChecked());
        // On recreation, the restored switches may already be on, so the sections are shown or
        // hidden to match them.
        refreshDeadlineSection(deadlineSwitch.isChecked());

        /* Update the multi count box text upon a change in the text inside the title box. */
        ((EditText)findViewById(R.id.titleEditText)).addTextChangedListener(this);

        /* Tell the activity that the user has modified the "detailsEditText" box 
         * if he actually does that.
         */
        ((EditText)findViewById(R.id.detailsEditText)).addTextChangedListener(this);

        /* Handle check/uncheck events. */
        itemCheckBox.setOnCheckedChangeListener(this);
        // Listeners are attached only here, after onCreate has filled the views and, on
        // recreation, after the framework has restored their state. Because of that order, neither
        // the prefilled values nor the restored ones fire a listener and set changed. Attaching
        // them earlier would mark every opened item as modified.
        deadlineSwitch.setOnCheckedChangeListener(this);
        multiSwitch.setOnCheckedChangeListener(this);

        /* Handle changes in date and time selection. */
        datePicker.init(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), this);
        // DatePicker gets its listener through init, so init is called again with the current
        // year, month and day. This keeps the prefilled or restored date and only adds the
        // listener.
        timePicker.setOnTimeChangedListener(this);

        /* Handle the preview and help button for the multi section: */
        findViewById(R.id.multiPreviewButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Show a dialog if the input data isn't appropriate:
                try
                {
                    // Throws an exception if the input isn't correct:
                    validateInput();

                    // Generate the titles:
                    TreeSet<String> titles = Functions.itemTitlesFromTemplate(((EditText) findViewById(R.id.titleEditText)).getText().toString());

                    // The maximum number of items to display in the preview:
                    final int maxItemCount = 100;

                    // Generate a nice list of the items:
                    StringBuilder messageBuilder = new StringBuilder();
                    int counter = 0;
                    // The titles come from a TreeSet, so they appear sorted with duplicates
                    // removed. titles.size() counts distinct titles only.
                    for (String title : titles)
                    {
                        counter++;

                        // The counter is checked before appending. With 250 titles, 100 are listed
                        // and the 101st adds the plural "150 more" line instead. With exactly 100
                        // titles, no extra line is added.
                        if (counter > maxItemCount)
                        {
                            messageBuilder.append(getResources().getQuantityString(R.plurals.multiPreviewDialogMoreItems,
                                    titles.size() - maxItemCount, titles.size() - maxItemCount));
                            break;
                        }

                        // Use quotes to compractify:
                        messageBuilder.append('\"');
                        messageBuilder.append(title);
                        messageBuilder.append('\"');
                        messageBuilder.append('\n');
                    }

                    // Show a dialog with the result:
                    MessageDialogFragment dialog = MessageDialogFragment.getInstance(MDF_INFO_DIALOG, getResources().getQuantityString(R.plurals.multiPreviewDialogGeneratedItems,
                            titles.size(), titles.size()), messageBuilder.toString(), getString(R.string.button_ok), null, null, false);

                    // Show the result.
                    if (dialog != null)
                        dialog.show(getFragmentManager(), MessageDialogFragment.TAG);
                }
                catch (Exception e)
                {
                    MessageDialogFragment dialog = MessageDialogFragment.getInstance(MDF_INFO_DIALOG, getString(R.string.title_error), e.getMessage(),
                            getString(R.string.button_ok), null, null, false);

                    // Show the result.
                    if (dialog != null)
                        dialog.show(getFragmentManager(), MessageDialogFragment.TAG);
                }
            }
        });

        findViewById(R.id.multiHelpButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                MessageDialogFragment dialog = MessageDialogFragment.getInstance(MDF_INFO_DIALOG, getString(R.string.ia_helpMultiDialogTitle), getString(R.string.ia_helpMultiDialogMessage),
                        getString(R.string.button_ok), null, null, false);

                if (dialog != null)
                    dialog.show(getFragmentManager(), MessageDialogFragment.TAG);
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // The superclass restores the view state first: switches, pickers and text. finishSetup
        // must run after it so the multi and deadline sections follow the restored switch states,
        // and so restoring does not count as a user change.
        finishSetup();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.item_activity_menu, menu);

        // Only allow item deletion if we're editing an item.
        menu.findItem(R.id.deleteItemAction).setVisible(mode == Mode.EDIT_EXISTING_ITEM);

        // The delete action is hidden in add mode, since there is no item yet to delete.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.deleteItemAction:
            {
                // Find out what kind of dialog we have to show:
                int titleID, messageID;
                if (itemType == ItemType.FOLDER)
                {
                    titleID = R.string.deleteFolderDialogTitle;
                    messageID = R.string.deleteFolderDialogMessage;
                }
                else
                {
                    titleID = R.string.deleteEntryDialogTitle;
                    messageID = R.string.deleteEntryDialogMessage;
                }

                // Show a dialog which will ask the user if he really wants to do that..
                MessageDialogFragment dialog = MessageDialogFragment.getInstance(MDF_DELETE_ITEM_DIALOG, getString(titleID), getString(messageID),
                        getString(R.string.button_cancel), getString(R.string.button_delete), null, true);

                if (dialog != null)
                    dialog.show(getFragmentManager(), MessageDialogFragment.TAG);

                break;
            }
            case R.id.helpAction:
            {
                // Find out what kind of dialog we have to show:
                int messageID;
                if (mode == Mode.ADD_NEW_ITEM)
                {
                    if (itemType == ItemType.FOLDER)
                        messageID = R.string.ia_helpDialogAddFolderMessage;
                    else
                        messageID = R.string.ia_helpDialogAddEntryMessage;
                }
                else
                {
                    if (itemType == ItemType.FOLDER)
                        messageID = R.string.ia_helpDialogEditFolderMessage;
                    else
                        messageID = R.string.ia_helpDialogEditEntryMessage;
                }

                // Show the dialog:
                MessageDialogFragment dialog = MessageDialogFragment.getInstance(MDF_INFO_DIALOG, getString(R.string.title_help), getString(messageID),
                        getString(R.string.button_ok), null, null, false);

                if (dialog != null)
                    dialog.show(getFragmentManager(), MessageDialogFragment.TAG);

                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // changed is only set by the listeners, so backing out of an untouched screen skips the
        // dialog. It is also saved in the instance state, so the prompt still appears after
        // recreation.
        if (changed)
        {
            UnsavedChangesDialogFragment dialog = UnsavedChangesDialogFragment.getInstance();

            // Show the dialog:
            if (dialog != null)
                dialog.show(getFragmentManager(), UnsavedChangesDialogFragment.TAG);
        }
        else
        {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * Checks if the input is acceptable (number of items, title..).
     */
    private void validateInput() throws Exception
    {
        // The title must contain more than whitespace. The item count is checked only when the
        // multi switch is on, where -1 means the template yields too many items. The message shows
        // 1000 as the limit.
        String message = null;

        // At least let the items have a title.
        if (((EditText)findViewById(R.id.titleEditText)).getText().toString().trim().isEmpty())
            message = getString(R.string.saveErrorEmptyTitleDialogMessage);
        else if (multiSwitch.isChecked() && Functions.itemCountFromTitleTemplate(((EditText)findViewById(R.id.titleEditText)).getText().toString()) == -1)
            message = getString(R.string.saveErrorTooManyItemsDialogMessage, Functions.MAX_GENERATED_ITEM_COUNT);

        // Callers rely on the exception message being the text to show to the user.
        if (message != null) throw new Exception(message);
    }


    /**
     * Checks if the entered data is valid, and saves the entered data to the database if it is.
     * @throws Exception if the data is unacceptable.
     */
    private void saveChanges() throws Exception
    {
        // No data to save? Whoops. Error:
        validateInput();

        DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());

        // The multi switch is only visible in add mode. In edit mode its value is never passed on,
        // since setEntry and setFolder take no such flag.
        boolean addMultipleItems = multiSwitch.isChecked();
        // The stored title is trimmed. For multi items, the template is expanded from this trimmed
        // text.
        String title = ((EditText)findViewById(R.id.titleEditText)).getText().toString().trim();

        if (itemType == ItemType.ENTRY)
        {
            /* Determine our deadline (if needed): */
            Long deadlineSecsUTC = null;
            if (deadlineSwitch.isChecked())
            {
                // This is the inverse of the conversion in onCreate. The Date constructor takes
                // year minus 1900 and a 0-based month, and reads the fields in local time. The
                // value is divided by 1000 to give seconds. Seconds within the minute are always 0
                // here.
                deadlineSecsUTC = new Date(datePicker.getYear() - 1900,
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute()).getTime() / 1000;
            }

            // Add an item if we're adding one _or_ update one if we're updating an existing item:
            if (mode == Mode.ADD_NEW_ITEM)
                dbHelper.addEntry(dbHelper.getWritableDatabase(), addMultipleItems, groupID, deadlineSecsUTC, title,
                    ((EditText)findViewById(R.id.detailsEditText)).getText().toString());
            else
                dbHelper.setEntry(dbHelper.getWritableDatabase(), itemID, deadlineSecsUTC, itemCheckedSecsUTC,
                    title, ((EditText)findViewById(R.id.detailsEditText)).getText().toString());
        }
        else // <- is folder
        {
            // Folders never get a deadline or details, since both views are hidden for them.
            if (mode == Mode.ADD_NEW_ITEM)
                dbHelper.addFolder(dbHelper.getWritableDatabase(), addMultipleItems, groupID, title);
            else
                dbHelper.setFolder(dbHelper.getWritableDatabase(), itemID, title);
        }
    }

    /**
     * Updates the text inside the "multiCountTextView".
     * If too many items are being generated, the "too many" text will be placed to symbolize that.
     */
    private void updateMultiCountText()
    {
        // Update the count text according to the data in the title box:
        long count = Functions.itemCountFromTitleTemplate(((EditText) findViewById(R.id.titleEditText)).getText().toString());
        // -1 is the "too many items" result of itemCountFromTitleTemplate. Any other value is
        // shown as the count.
        if (count != -1)
            ((TextView)findViewById(R.id.multiCountTextView)).setText(Long.toString(count));
        else
            ((TextView)findViewById(R.id.multiCountTextView)).setText(getString(R.string.multiLabelTooManyItems));
    }

    /**
     * Updates the text inside the item checkbox. The date is illustrated in there if the checkbox
     * is selected.
     */
    private void updateCheckboxText()
    {
        // The seconds are multiplied by 1000 for Date, so 60 s becomes 60,000 ms. The formatted
        // date comes from the string resource.
        if (itemCheckedSecsUTC != null)
            itemCheckBox.setText(getString(R.string.ia_checkbox_checked_date,
                    new Date(itemCheckedSecsUTC * 1000)));
        else
            itemCheckBox.setText(getString(R.string.ia_checkbox_not_checked));
    }

    /* **********************************************************************************************
     * Handle check/uncheck (date picker "show" and "hide" ..)
     * *********************************************************************************************/

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Any toggle sets changed, including switching back to the original state. Back then still
        // asks about unsaved changes.
        changed = true;

        // Each new check takes the current time. Unchecking and checking again replaces the
        // earlier timestamp, which setEntry then stores on save.
        if (buttonView == itemCheckBox)
        {
            // Only set a checked timestamp if the item is checked. Otherwise, set null.
            itemCheckedSecsUTC = isChecked ? System.currentTimeMillis() / 1000 : null;

            // We want the text to reflect what is in itemCheckedSecsUTC - update accordingly.
            updateCheckboxText();
        }
        else if (buttonView == multiSwitch)
        {
            refreshMultiSection(isChecked);
        }
        else if (buttonView == deadlineSwitch)
        {
            refreshDeadlineSection(isChecked);
        }
    }

    private void refreshMultiSection(boolean isVisible)
    {
        findViewById(R.id.multiLayout).setVisibility(isVisible ? View.VISIBLE : View.GONE);

        // Update the multi count box text if needed:
        updateMultiCountText();
    }

    private void refreshDeadlineSection(boolean isVisible)
    {
        datePicker.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        timePicker.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /* **********************************************************************************************
     * Handle dialog events
     * *********************************************************************************************/

    @Override
    public void onDialogButtonClick(int dialogID, int buttonID)
    {
        switch (dialogID)
        {
            case MDF_DELETE_ITEM_DIALOG:
            {
                switch (buttonID)
                {
                    case DialogInterface.BUTTON_NEUTRAL:
                        // Nothing was done, so just don't y'know, do anything.
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        try
                        {
                            // Do it.
                            DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
                            // Deletion is only offered in edit mode, so itemID is set here. A
                            // folder's ID is returned so the caller can react to the removed
                            // folder.
                            dbHelper.delItem(dbHelper.getWritableDatabase(), itemID);

                            // Report to the source activity what happened.
                            if (itemType == ItemType.FOLDER)
                                setResult(RESULT_OK, new Intent().putExtra(RESULT_EXTRA_DELETED_FOLDER_ID, itemID));
                            else
                                setResult(RESULT_OK);

                            finish();
                        }
                        catch (Exception e)
                        {
                            // On failure the activity stays open and only the message is shown.
                            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        break;
                    }
                }

                break;
            }
            default:
            {
                try
                {
                    // This is a developer error. Show a toast so it gets noticed:
                    throw new Exception(getString(R.string.messageDialog_unhandledDialogID));
                }
                catch (Exception e)
                {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /*
     * Save changes if prompted to do so:
     */
    @Override
    public void onSaveChanges() throws Exception
    {
        // Exceptions from saveChanges propagate to the dialog's caller. In that case no result is
        // set and the activity does not close.
        saveChanges();

        // Need to feed the new title back to the calling activity:
        if (mode == Mode.EDIT_EXISTING_ITEM && itemType == ItemType.FOLDER)
        {
            String title = ((EditText) findViewById(R.id.titleEditText)).getText().toString().trim();
            Intent output = new Intent();
            output.putExtra(RESULT_EXTRA_RENAMED_FOLDER_ID, itemID);
            output.putExtra(RESULT_EXTRA_RENAMED_FOLDER_TITLE, title);
            setResult(RESULT_OK, output);
        }
        else setResult(RESULT_OK);

        // Call the superclass directly to skip the unsaved-changes check:
        super.onBackPressed();
    }

    /* No changes were saved: */
    @Override
    public void onDiscardChanges()
    {
        setResult(RESULT_CANCELED);

        // Call the superclass directly to skip the unsaved-changes check:
        super.onBackPressed();
    }

    /* **********************************************************************************************
     * Handle ui events for change detection
     * *********************************************************************************************/

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth)
    {
        changed = true;
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute)
    {
        changed = true;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        // Both the title and the details fields share this callback. The count reads only the
        // title, so a details edit just recomputes the same number. While the multi switch is off,
        // refreshMultiSection updates the count when it is switched on.
        changed = true;

        // Update the count text if needed:
        if (multiSwitch.isChecked()) updateMultiCountText();
    }
}
