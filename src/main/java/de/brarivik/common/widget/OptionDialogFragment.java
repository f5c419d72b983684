/*
 * Shows a dialog with a title and a vertical list of options, each with an icon, title and
 * description, and reports the id of the option tapped. getInstance packs the title and options
 * into the fragment arguments; onCreateDialog inflates one item view per option with dividers in
 * between. A tap dismisses the dialog and passes the id to the parent fragment or, when there is
 * none, to the activity, if it implements OnOptionSelectedListener. A static flag shared by all
 * instances makes getInstance return null until the dialog it created is dismissed.
 */
package de.brarivik.common.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brarivik.offlinechecklist.R;

public class OptionDialogFragment extends DialogFragment {

    public static final String TAG = "de.brarivik.common.widget.OptionDialogFragment.TAG";

    /**
     * Set on creation and in onCreateDialog and cleared in onDismiss; it is static, so it covers
     * every instance in the process.
     */
    private static boolean instantiated = false;
    private static final String ARG_TITLE = "de.brarivik.common.widget.OptionDialogFragment.ARG_TITLE";
    private static final String ARG_OPTIONS = "de.brarivik.common.widget.OptionDialogFragment.ARG_OPTIONS";

    /**
     * Parcelable so that options can travel inside the arguments bundle and survive fragment
     * recreation.
     */
    public static class Option implements Parcelable {

        private int id;
        private int drawableID;
        private String title;
        private String description;

        public Option(int id, int drawableID, String title, String description) {
            this.id = id;
            this.drawableID = drawableID;
            this.title = title;
            this.description = description;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here (id, drawableID, title, description) must match the read order
            // in createFromParcel.
            dest.writeInt(this.id);
            dest.writeInt(this.drawableID);
            dest.writeString(this.title);
            dest.writeString(this.description);
        }

        public static final Creator<Option> CREATOR = new Creator<Option>() {

            @Override
            public Option createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so the reads happen in the same order as
                // the writes.
                return new Option(in.readInt(), in.readInt(), in.readString(), in.readString());
            }

            @Override
            public Option[] newArray(int length) {
                return new Option[length];
            }

        };

    }

    public static OptionDialogFragment getInstance(String title, Option... options) {
        // Callers get null while another dialog from this class is still showing, and must handle
        // that.
        if (instantiated)
            return null;
        instantiated = true;
        OptionDialogFragment fragment = new OptionDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putParcelableArray(ARG_OPTIONS, options);
        fragment.setArguments(args);
        return fragment;
    }

    private String title;
    private Parcelable[] options;
    private LinearLayout layout;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set again because the framework can recreate the fragment from saved state without going
        // through getInstance.
        instantiated = true;
        Bundle args = getArguments();
        title = args.getString(ARG_TITLE);
        options = args.getParcelableArray(ARG_OPTIONS);
        layout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.option_dialog_layout, null, false);
        for (Parcelable p : options) {
            // Adds a divider before every item except the first.
            if (layout.getChildCount() != 0) {
                View divider = getActivity().getLayoutInflater().inflate(R.layout.option_dialog_divider_layout, null, false);
                layout.addView(divider);
            }
            final Option option = (Option) p;
            View item = getActivity().getLayoutInflater().inflate(R.layout.option_dialog_item_layout, null, false);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // items and dividers alternate, so halve the child index
                    notifyOnOptionSelectedListener(((Option) options[layout.indexOfChild(view)/2]).id);
                }
            });
            ((TextView) item.findViewById(R.id.titleTextView)).setText(option.title);
            ((TextView) item.findViewById(R.id.descriptionTextView)).setText(option.description);
            ((ImageView) item.findViewById(R.id.iconImageView)).setImageDrawable(getResources().getDrawable(option.drawableID, getActivity().getTheme()));
            layout.addView(item);
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(layout)
                .setNeutralButton(getString(R.string.button_cancel), null)
                .create();
        // Neither an outside touch nor back closes the dialog; only Cancel or an option does.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing the flag lets getInstance create a new dialog.
        instantiated = false;
    }

    /**
     * Dismisses first, then looks for the listener. When a parent fragment exists it is the only
     * candidate, so if it does not implement the interface the activity is never asked and a
     * warning is logged.
     */
    private void notifyOnOptionSelectedListener(int optionID) {
        dismiss();

        Fragment fragment = this.getParentFragment();
        Activity activity = this.getActivity();
        OnOptionSelectedListener listener = null;
        if (fragment != null) {
            if (fragment instanceof OnOptionSelectedListener)
                listener = (OnOptionSelectedListener) fragment;
        }
        else {
            if (activity != null && activity instanceof OnOptionSelectedListener)
                listener = (OnOptionSelectedListener) activity;
        }

        if (listener != null) {
            listener.onOptionSelected(optionID);
        }
        else {
            String msg = getString(R.string.dialog_listenerNotFound, "OptionDialogFragment.OnOptionSelectedListener");
            Log.w(this.getClass().getName(), msg);
        }
    }
    
    public interface OnOptionSelectedListener {
        void onOptionSelected(int optionID);
    }

}
