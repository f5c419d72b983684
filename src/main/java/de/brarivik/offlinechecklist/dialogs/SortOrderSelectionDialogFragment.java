package de.brarivik.offlinechecklist.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import de.brarivik.offlinechecklist.R;

/**
 * The SortOrderSelectionDialogFragment is the dialog used to select a new sort order <br />
 * (by title or deadline). <br /><br />
 */
public class SortOrderSelectionDialogFragment extends DialogFragment {
	/**
	 * Same single-instance guard as in MessageDialogFragment, kept separately for this class.
	 */
	private static boolean instantiated;
	public static final String TAG = "de.brarivik.offlinechecklist.dialogs.SortOrderSelectionDialogFragment.TAG";
	private static final String ARG_SORT_BY_DEADLINE = "de.brarivik.offlinechecklist.dialogs.SortOrderSelectionDialogFragment.ARG_SORT_BY_DEADLINE";
	
	private RadioButton[] sortOrderRadioButtons;
	
	/**
	 * Retrieves a new instance of the SortOrderSelectionDialogFragment. <br />
	 * If called a second time before the first fragment had been dismissed, the method will return <br />
	 * null. <br /><br />
	 * 
	 * @param sortByDeadline Boolean specifying if the current sort order is by title <br />
	 * 							or by deadline <br />
	 * 
	 * @return The new SortOrderSelectionDialogFragment instance <br />
	 */
	public static SortOrderSelectionDialogFragment getInstance(boolean sortByDeadline) {
		if(instantiated) {
			return null;
		}
		
		instantiated = true;
		
		SortOrderSelectionDialogFragment fragment = new SortOrderSelectionDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_SORT_BY_DEADLINE, sortByDeadline);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		instantiated = true;
		
		Bundle args = getArguments();
		// Index 0 selects the title button and 1 the deadline button, matching the array order
		// below.
		int checkedRadioButton = args.getBoolean(ARG_SORT_BY_DEADLINE) ? 1 : 0;
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.sortorder_selection_dialog_layout, null, false);
		
		// The order must stay title then deadline. The initial check above and the OK handler both
		// index into this array.
		this.sortOrderRadioButtons = new RadioButton[2];
		this.sortOrderRadioButtons[0] = (RadioButton)view.findViewById(R.id.sortOrderByTitleRadioButton);
		this.sortOrderRadioButtons[1] = (RadioButton)view.findViewById(R.id.sortOrderByDeadlineRadioButton);
		
		this.sortOrderRadioButtons[checkedRadioButton].setChecked(true);
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setView(view)
							.setTitle(getString(R.string.sortOrderDialogTitle))
							.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Only the deadline button is read. Any state where it is
									// unchecked is reported as sort by title.
									boolean sortByDeadline = sortOrderRadioButtons[1].isChecked();
									
									Fragment parentFragment = getParentFragment();
									Activity parentActivity = getActivity();
									OnSortOrderSetListener listener = null;
									
									// A parent fragment takes precedence. If it does not implement
									// the listener, the activity is not consulted.
									if(parentFragment != null) {
										if(parentFragment instanceof OnSortOrderSetListener) {
											listener = (OnSortOrderSetListener)parentFragment;
										}
									}
									else if(parentActivity != null && parentActivity instanceof OnSortOrderSetListener) {
										listener = (OnSortOrderSetListener) parentActivity;
									}
									
									if(listener != null){
										listener.onSortOrderSet(sortByDeadline);
									}
									else {
										// Inside the anonymous listener, getClass() is the
										// listener class, so the log tag is that class's name.
										Log.w(this.getClass().getName(), getString(R.string.dialog_listenerNotFound, "SortOrderSelectionDialogFragment.OnSortOrderSetListener"));
									}
								}
							})
							.setNeutralButton(getString(R.string.button_cancel), null)
							.create();
		dialog.setCanceledOnTouchOutside(false);
		// Only the two buttons can close the dialog, so onDismiss always clears the guard through
		// one of them.
		setCancelable(false);
		
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		instantiated = false;
	}
	
	/**
	 * Interface to define an a OnSortOrderSetListener <br />
	 * To use these listeners, you have to implement them in your parent fragment or activity <br />
	 * Will be called when a new sort order has been selected <br /><br />
	 */
	public interface OnSortOrderSetListener {
		/**
		 * Called when the Ok button is clicked, notifying this listener about a new sort order <br /><br />
		 * 
		 * @param sortByDeadline Boolean showing if the sort order is by title or deadline <br />
		 */
		public void onSortOrderSet(boolean sortByDeadline);
	}
}
