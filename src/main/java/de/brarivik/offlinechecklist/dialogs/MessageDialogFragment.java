package de.brarivik.offlinechecklist.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import de.brarivik.offlinechecklist.R;

/**
 * The MessageDialogFragment class shows a simple dialog with a title, a message and optional <br />
 * buttons. <br /><br />
 */
public class MessageDialogFragment extends DialogFragment {
	/**
	 * Shared by every instance in the process. It is set when a fragment is handed out or its
	 * dialog is built, and cleared only in onDismiss, so only one MessageDialogFragment is pending
	 * at a time.
	 */
	private static boolean instantiated;
	public static final String TAG = "de.brarivik.offlinechecklist.dialogs.MessageDialogFragment.TAG";
	private static final String ARG_DIALOG_ID = "de.brarivik.offlinechecklist.dialogs.MessageDialogFragment.ARG_DIALOG_ID";
	private static final String ARG_TITLE = "de.brarivik.offlinechecklist.dialogs.MessageDialogFragment.ARG_TITLE";
	private static final String ARG_MESSAGE = "de.brarivik.offlinechecklist.dialogs.MessageDialogFragment.ARG_MESSAGE";
	private static final String ARG_NEUTRAL_BUTTON_TEXT = "de.brarivik.offlinechecklist.dialogs.MessageDialogFragment.ARG_NEUTRAL_BUTTON_TEXT";
	private static final String ARG_POSITIVE_BUTTON_TEXT = "de.brarivik.offlinechecklist.dialogs.MessageDialogFragment.ARG_POSITIVE_BUTTON_TEXT";
	private static final String ARG_NEGATIVE_BUTTON_TEXT = "de.brarivik.offlinechecklist.dialogs.MessageDialogFragment.ARG_NEGATIVE_BUTTON_TEXT";
	/**
	 * Keys only need to differ from each other within the arguments bundle. The differing prefix
	 * has no effect.
	 */
	private static final String ARG_ADD_LISTENERS = "de.brarivik.checklist.dialogs.MessageDialogFragment.ARG_ADD_LISTENERS";
	
	/**
	 * Read from the arguments in onCreateDialog and passed back unchanged with every notified
	 * click.
	 */
	private int dialogID;
	
	/**
	 * Retrieves a new instance of the MessageDialogFragment. <br />
	 * If called a second time before the first fragment had been dismissed, the method will return <br />
	 * null. <br /><br />
	 * 
	 * @param dialogID An identifier to specify which dialog is retrieved (only necessary if there <br />
	 * 					is more than one dialog of this kind. Will be passed back in the <br />
	 * 					OnButtonClickListener.onDialogButtonClick method. <br />
	 * @param title The title of the dialog, can be null if only a message should be shown <br />
	 * @param message The message of the dialog <br />
	 * @param neutralButtonText The text of the neutral button, <code>null</code> if no neutral button <br />
	 * 					is required <br />
	 * @param positiveButtonText The text of the positive button, <code>null</code> if no positive button <br />
	 * 					is required <br />
	 * @param negativeButtonText The text of the negative button, <code>null</code> if no negative button <br />
	 * 					is required <br />
	 * @param addListeners If true, OnButtonClickListeners will be used to notify the parent <br />
	 * 						fragment or activity about clicks on the buttons <br />
	 * 
	 * @return The new MessageDialogFragment instance 
	 */
	public static MessageDialogFragment getInstance(int dialogID, String title, String message, String neutralButtonText, String positiveButtonText, String negativeButtonText, boolean addListeners) {
		// if an instance already exists: Return null
		if(instantiated) {
			// Callers must handle null: it means a dialog of this class is already pending.
			return null;
		}
		
		// else create a new instance
		instantiated = true;
		
		MessageDialogFragment fragment = new MessageDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt(ARG_DIALOG_ID, dialogID);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		
		// A button key is stored only for non-null text, because onCreateDialog uses containsKey
		// to decide whether to add that button.
		if(neutralButtonText != null) {
			args.putString(ARG_NEUTRAL_BUTTON_TEXT, neutralButtonText);
		}
		
		if(positiveButtonText != null) {
			args.putString(ARG_POSITIVE_BUTTON_TEXT, positiveButtonText);
		}
		
		if(negativeButtonText != null) {
			args.putString(ARG_NEGATIVE_BUTTON_TEXT, negativeButtonText);
		}
		
		args.putBoolean(ARG_ADD_LISTENERS, addListeners);
		
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A fragment the framework recreates after a configuration change or process restart skips
		// getInstance. Setting the flag here keeps the guard in force for it.
		instantiated = true;
		
		Bundle args = getArguments();
		this.dialogID = args.getInt(ARG_DIALOG_ID);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
									.setTitle(args.getString(ARG_TITLE))
									.setMessage(args.getString(ARG_MESSAGE));
		
		boolean addListeners = args.getBoolean(ARG_ADD_LISTENERS);
		
		if(args.containsKey(ARG_NEUTRAL_BUTTON_TEXT)) {
			// With addListeners false the button has a null listener. The AlertDialog still closes
			// on click, but nobody is notified.
			builder.setNeutralButton(args.getString(ARG_NEUTRAL_BUTTON_TEXT), addListeners ? new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					notifyOnButtonClickListener(which);
				}
			} : null);
		}
		
		if(args.containsKey(ARG_POSITIVE_BUTTON_TEXT)) {
			builder.setPositiveButton(args.getString(ARG_POSITIVE_BUTTON_TEXT), addListeners ? new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					notifyOnButtonClickListener(which);
				}
			} : null);
		}
		
		if(args.containsKey(ARG_NEGATIVE_BUTTON_TEXT)) {
			builder.setNegativeButton(args.getString(ARG_NEGATIVE_BUTTON_TEXT), addListeners ? new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					notifyOnButtonClickListener(which);
				}
			} : null);
		}
		
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		// Back press and outside taps cannot close the dialog, so a button is the only way out and
		// onDismiss always follows a click.
		setCancelable(false);
		
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Clears the guard so getInstance can hand out a new fragment again.
		instantiated = false;
	}
	
	/**
	 * Interfaces defining a ButtonClickListener <br />
	 * To use these Listeners, you have to implement them in your parent fragment or activity <br />
	 * and pass the <code>true</code> value for <code>addListeners</code> on creation of the new <br />
	 * MessageDialogFragment instance. <br /><br />
	 */
	public interface OnButtonClickListener {
		/**
		 * Called when a button is clicked <br /><br />
		 * 
		 * @param dialogID The ID of the clicked dialog (passed on the creation of the instance) <br />
		 * @param which The Button ID (e.g. DialogInterface.BUTTON_POSITIVE). See <br />
		 * 				AlertDialog.OnClickListener notes. <br />
		 */
		public void onDialogButtonClick(int dialogID, int which);
	}
	
	/**
	 * Sends a notification to the parent fragment or activity, if it implements the <br />
	 * OnButtonClickListener. <br /><br />
	 * 
	 * @param which The Button ID (e.g. DialogInterface.BUTTON_POSITIVE). See AlertDialog.OnClickListener notes. <br />
	 */
	private void notifyOnButtonClickListener(int which) {
		Fragment parentFragment = getParentFragment();
		Activity parentActivity = getActivity();
		OnButtonClickListener listener = null;
		
		// A parent fragment takes precedence. If one exists but does not implement the interface,
		// the activity is not checked and only the warning is logged.
		if(parentFragment != null) {
			if(parentFragment instanceof OnButtonClickListener) {
				listener = (OnButtonClickListener) parentFragment;
			}
		}
		else if(parentActivity != null && parentActivity instanceof OnButtonClickListener) {
			listener = (OnButtonClickListener) parentActivity;
		}
		
		if(listener != null) {
			listener.onDialogButtonClick(this.dialogID, which);
		}
		else {
			Log.w(this.getClass().getName(), this.getString(R.string.dialog_listenerNotFound, "MessageDialogFragment.OnButtonClickListener"));
		}
	}
}
