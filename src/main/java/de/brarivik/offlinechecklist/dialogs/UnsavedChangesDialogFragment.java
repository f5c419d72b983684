package de.brarivik.offlinechecklist.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import de.brarivik.offlinechecklist.Functions;
import de.brarivik.offlinechecklist.R;
import de.brarivik.offlinechecklist.db.DBHelper;

/**
 * The UnsavedChangesDialogFragment dialog asks whether unsaved changes should be saved or discarded. <br /><br />
 */
public class UnsavedChangesDialogFragment extends DialogFragment {
	private static boolean instantiated;
	public static final String TAG = "de.brarivik.offlinechecklist.dialogs.UnsavedChangesDialogFragment.TAG";
	
	/**
	 * Used only for error messages shown without listeners, so this ID is never passed back.
	 */
	private static final int MDF_INFO_DIALOG = 1;
	
	/**
	 * Returns a new UnsavedChangesDialogFragment instance. <br />
	 * If called a second time before the first fragment had been dismissed, the method will return <br />
	 * null. <br /><br />
	 * 
	 * @return The new UnsavedChangesDialogFragment instance <br />
	 */
	public static UnsavedChangesDialogFragment getInstance() {
		if(instantiated) {
			return null;
		}
		
		instantiated = true;
		
		UnsavedChangesDialogFragment fragment = new UnsavedChangesDialogFragment();
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		instantiated = true;
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.saveChangesDialogTitle)
							.setMessage(R.string.saveChangesDialogMessage)
							.setPositiveButton(R.string.button_save, null)
							.setNegativeButton(R.string.button_discard, null)
							.setNeutralButton(R.string.button_cancel, null)
							.create();
		dialog.setCanceledOnTouchOutside(false);
		setCancelable(false);
		
		// getButton returns the buttons only once the dialog is shown. Replacing their View
		// listeners lets the dialog stay open when saving fails.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			public void onShow(DialogInterface dialog) {
				AlertDialog thisDialog = (AlertDialog) dialog;
				Button button = thisDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				
				if(button != null) {
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								Fragment parentFragment = getParentFragment();
								Activity parentActivity = getActivity();
								OnSaveOrDiscardListener listener = null;
								
								if(parentFragment != null) {
									if(parentFragment instanceof OnSaveOrDiscardListener) {
										listener = (OnSaveOrDiscardListener)parentFragment;
									}
								}
								else if(parentActivity != null && parentActivity instanceof OnSaveOrDiscardListener) {
									listener = (OnSaveOrDiscardListener)parentActivity;
								}
								
								// dismiss() runs only after onSaveChanges returns normally. A
								// thrown exception leaves the dialog open so the user can retry or
								// discard.
								if(listener != null) {
									listener.onSaveChanges();
									dismiss();
								}
								else {
									// A missing listener is handled like a failed save: it is
									// reported in the error dialog and this dialog stays open.
									throw new Exception(getString(R.string.dialog_listenerNotFound, "UnsavedChangesDialogFragment.OnSaveOrDiscardListener"));
								}
							} catch(DBHelper.DuplicateEntryException dee) { // checkbox title already exists
								// The catch for the duplicate-title case comes before the generic
								// Exception catch and reports the conflicting title instead of the
								// raw exception message.
								Functions.showError(UnsavedChangesDialogFragment.this, getActivity(), getString(R.string.err_duplicateTitle, dee.getTitle()));
							} catch(Exception e) {
								// getInstance returns null while another MessageDialogFragment is
								// pending, and in that case no error is shown at all.
								MessageDialogFragment mdf = MessageDialogFragment.getInstance(MDF_INFO_DIALOG, getString(R.string.title_error), e.getMessage(), getString(R.string.button_ok), null, null, false);
								
								if(mdf != null) {
									// Shown through the child fragment manager, so the error
									// dialog belongs to this fragment while this dialog remains on
									// screen.
									mdf.show(getChildFragmentManager(), MessageDialogFragment.TAG);
								}
							}
						}
					});
				}
				
				// Cancel, the neutral button, keeps the builder's null listener. It closes the
				// dialog with no callback and the changes stay unsaved.
				button = thisDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				
				if(button != null) {
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								Fragment parentFragment = getParentFragment();
								Activity parentActivity = getActivity();
								OnSaveOrDiscardListener listener = null;
								
								if(parentFragment != null) {
									if(parentFragment instanceof OnSaveOrDiscardListener) {
										listener = (OnSaveOrDiscardListener)parentFragment;
									}
								}
								else if(parentActivity != null && parentActivity instanceof OnSaveOrDiscardListener) {
									listener = (OnSaveOrDiscardListener)parentActivity;
								}
								
								if(listener != null) {
									// Discard declares no exception, but the catch still reports a
									// missing listener or any runtime failure and keeps the dialog
									// open.
									listener.onDiscardChanges();
									dismiss();
								}
								else {
									throw new Exception(getString(R.string.dialog_listenerNotFound, "UnsavedChangesDialogFragment.OnSaveOrDiscardListener"));
								}
							} catch(Exception e) {
								MessageDialogFragment mdf = MessageDialogFragment.getInstance(MDF_INFO_DIALOG, getString(R.string.title_error), e.getMessage(), getString(R.string.button_ok), null, null, false);
								
								if(mdf != null) {
									mdf.show(getChildFragmentManager(), MessageDialogFragment.TAG);
								}
							}
						}
					});
				}
			}
		});
		
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		instantiated = false;
	}
	
	/**
	 * Interface to define an OnSaveOrDiscardListener <br />
	 * Called if the checklist has been changed and needs to be saved or the changes <br />
	 * have to be discarded. <br /><br />
	 */
	public interface OnSaveOrDiscardListener {
		/**
		 * Called when the user clicked the save button <br />
		 * Should throw an exception if the save fails <br /><br />
		 * 
		 * @throws Exception Throws an exception if writing to the database fails <br />
		 */
		public void onSaveChanges() throws Exception;
		
		/**
		 * Called when the user clicked the discard button <br />
		 */
		public void onDiscardChanges();
	}
}
