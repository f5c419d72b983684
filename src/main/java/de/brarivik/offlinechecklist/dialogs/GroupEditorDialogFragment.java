/*
 * Shows a dialog with one title field for creating a new group or renaming an existing one. It
 * passes the trimmed title to an OnGroupEditListener implemented by the parent fragment or, when
 * there is no parent, by the activity. The arguments set the mode: getInstance() without arguments
 * means create, and getInstance(id, title) means modify. The positive button's handler is attached
 * in onShow, so validation and listener errors are shown while the dialog stays open, and it
 * closes only after the listener returns normally. A static flag, set in getInstance and
 * onCreateDialog and cleared in onDismiss, keeps a second editor from opening at the same time.
 */
package de.brarivik.offlinechecklist.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.brarivik.offlinechecklist.Functions;
import de.brarivik.offlinechecklist.R;
import de.brarivik.offlinechecklist.db.DBHelper;

public class GroupEditorDialogFragment extends DialogFragment {

    /**
     * Callbacks that carry out the change; if either one throws, the dialog stays open and shows
     * an error.
     */
    public interface OnGroupEditListener
    {
        void onGroupCreated(String title) throws DBHelper.DBException, DBHelper.DuplicateEntryException;
        void onGroupModified(long groupID, String title) throws DBHelper.DBException, DBHelper.DuplicateEntryException;
    }

    public static final String TAG = "de.brarivik.offlinechecklist.dialogs.GroupEditorDialogFragment.TAG";

    private static final String ARG_GROUP_ID = "de.brarivik.offlineledger.dialogs.GroupEditorDialogFragment.ARG_GROUP_ID";
    private static final String ARG_GROUP_TITLE = "de.brarivik.offlineledger.dialogs.GroupEditorDialogFragment.ARG_GROUP_TITLE";
    private static final String STATE_GROUP_CHANGED = "de.brarivik.offlineledger.dialogs.GroupEditorDialogFragment.STATE_GROUP_CHANGED";

    /**
     * Shared by all instances; while it is true, both getInstance methods return null, so callers
     * must check for null.
     */
    private static boolean instantiated = false;
    private EditText titleEditText;
    /**
     * Set by the text watcher on any edit made after the initial title is filled in; saved and
     * restored across recreation.
     */
    private boolean changed;
    /**
     * Null means create mode; otherwise it holds the ID of the group being renamed.
     */
    private Long groupID;

    public GroupEditorDialogFragment() {
        // empty
    }

    public static GroupEditorDialogFragment getInstance()
    {
        // Create mode: no arguments are set, so groupID stays null.
        if (instantiated)
        {
            return null;
        }
        instantiated = true;

        return new GroupEditorDialogFragment();
    }

    public static GroupEditorDialogFragment getInstance(long groupID, String title) {

        if (GroupEditorDialogFragment.instantiated) {
            // prevent launching more than one instance of this dialog fragment
            return null;
        }

        GroupEditorDialogFragment.instantiated = true;

        final Bundle args = new Bundle();

        args.putLong(ARG_GROUP_ID, groupID);
        args.putString(ARG_GROUP_TITLE, title);

        final GroupEditorDialogFragment result = new GroupEditorDialogFragment();
        result.setArguments(args);

        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Set again because a recreated fragment does not pass through getInstance.
        GroupEditorDialogFragment.instantiated = true;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.group_dialog_layout, null, false);
        titleEditText = (EditText) dialogView.findViewById(R.id.titleEditText);

        final Bundle args = getArguments();

        // containsKey tells create mode apart from a real ID of any value, including 0.
        groupID = (args != null) && args.containsKey(ARG_GROUP_ID) ? args.getLong(ARG_GROUP_ID) : null;

        // On recreation the title is not reset from the arguments; the initial title is applied
        // only on first creation.
        if (savedInstanceState != null) {
            changed = savedInstanceState.getBoolean(STATE_GROUP_CHANGED);
        } else {
            if (args != null) {
                String title = args.getString(ARG_GROUP_TITLE);
                titleEditText.setText(title);
                if (title != null) {
                    // Places the cursor after the last character.
                    titleEditText.setSelection(title.length());
                }
            }
            changed = false;
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle(groupID == null ? R.string.title_addGroup : R.string.title_editGroup)
                .setPositiveButton(getString(R.string.button_ok), null)
                .setNeutralButton(getString(R.string.button_cancel), null)
                .create();

        // Neither a touch outside nor the back key closes the dialog; it closes through Cancel, or
        // through OK after the listener succeeds.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button actionButton = ((AlertDialog) dialogInterface).getButton(Dialog.BUTTON_POSITIVE);
                if (actionButton != null) {
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Surrounding whitespace is removed, so a title made only of
                                // spaces counts as empty.
                                final String title = titleEditText.getText().toString().trim();
                                if (title.isEmpty()) {
                                    throw new InputValidationException(getString(R.string.err_groupTitleEmpty));
                                }

                                final Fragment parent = getParentFragment();
                                final Activity activity = getActivity();
                                OnGroupEditListener listener = null;

                                // If a parent fragment exists, only the parent is considered; the
                                // activity is asked only when there is no parent.
                                if (parent != null) {
                                    if (parent instanceof OnGroupEditListener) {
                                        listener = (OnGroupEditListener) parent;
                                    }
                                } else if ((activity != null) && (activity instanceof OnGroupEditListener)) {
                                    listener = (OnGroupEditListener) activity;
                                }

                                if (listener == null) {
                                    // Thrown inside the try, so the RuntimeException catch below
                                    // shows it as a general error instead of crashing.
                                    throw new RuntimeException(getString(R.string.dialog_listenerNotFound, "GroupEditorDialogFragment.OnGroupEditListener"));
                                }

                                if (groupID == null) {
                                    listener.onGroupCreated(title);
                                } else {
                                    listener.onGroupModified(groupID, title);
                                }

                                // Reached only when the listener did not throw.
                                dismiss();
                            } catch (InputValidationException e) {
                                Functions.showError(GroupEditorDialogFragment.this, getActivity(), e.getMessage());
                            } catch (DBHelper.DuplicateEntryException e) {
                                Functions.showError(GroupEditorDialogFragment.this, getActivity(), getString(R.string.err_duplicateTitle, e.getTitle()));
                            } catch (DBHelper.DBException | RuntimeException e) {
                                Functions.showError(GroupEditorDialogFragment.this, getActivity(), getString(R.string.err_general), e);
                            }
                        }
                    });
                }
            }
        });

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Added here, after onCreateDialog has set the initial title, so that setText does not
        // mark the dialog as changed.
        titleEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // empty
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // empty
            }

            @Override
            public void afterTextChanged(Editable s) {
                changed = true;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_GROUP_CHANGED, changed);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Lets a new editor open once this one has closed.
        GroupEditorDialogFragment.instantiated = false;
    }
}
