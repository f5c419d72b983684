/*
 * Shows the app's about text in a dialog that cannot be cancelled, and lets the user switch it in
 * place to an error-report view built from the stacktrace- files in the app's files directory.
 * onCreateDialog builds the AlertDialog. Its OnShowListener then replaces the click handlers of
 * all three buttons, so clicks change the mode instead of closing the dialog. The errorReport
 * field is the mode flag shared by these handlers, and it picks whether getStackTraces or
 * getAboutMessage supplies the message; onSaveInstanceState keeps it across recreation. A static
 * flag, set by getInstance and onCreateDialog and cleared in onDismiss, blocks a second instance
 * while one exists.
 */
package de.brarivik.offlinechecklist.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import de.brarivik.offlinechecklist.Functions;
import de.brarivik.offlinechecklist.R;
import de.brarivik.offlinechecklist.db.DBHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;

public class AboutDialogFragment extends DialogFragment {

    public static final String TAG = "de.brarivik.offlinechecklist.dialogs.AboutDialogFragment.TAG";
    /**
     * Bundle key under which onSaveInstanceState stores errorReport and onCreateDialog reads it
     * back.
     */
    private static final String STATE_ERROR_REPORT = "de.brarivik.offlinechecklist.dialogs.AboutDialogFragment.STATE_ERROR_REPORT";

    /**
     * Shared by all instances and true from getInstance or onCreateDialog until onDismiss, so
     * getInstance returns null while a dialog exists and callers must check for null.
     */
    private static boolean instantiated = false;
    /**
     * True while the dialog shows the error report instead of the about text; it selects the
     * message, the button labels and what the positive button does.
     */
    private boolean errorReport;

    /**
     * Returns null if an instance already exists; otherwise it marks one as existing and creates
     * it.
     */
    public static AboutDialogFragment getInstance() {

        if (AboutDialogFragment.instantiated) {
            // prevent launching more than one instance of this dialog fragment
            return null;
        }

        AboutDialogFragment.instantiated = true;
        return new AboutDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set again here because a fragment that the system recreates does not pass through
        // getInstance, yet onDismiss will still clear the flag.
        AboutDialogFragment.instantiated = true;

        // Only restored state can start the dialog in error-report mode; a fresh dialog always
        // opens on the about text.
        errorReport = (savedInstanceState != null) && savedInstanceState.getBoolean(STATE_ERROR_REPORT, false);

        // All three buttons get null listeners here; the real handlers are set on the Button
        // objects in onShow, because a listener set directly on a Button replaces the dialog's
        // default close-on-click behaviour.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(errorReport ? getString(R.string.msg_errorReportIntro) + "\n\n" + getStackTraces(false) : getAboutMessage())
                .setNeutralButton(getString(R.string.button_ok), null)
                .setPositiveButton(getString(R.string.button_errorReport), null)
                .setNegativeButton(getString(R.string.button_delete), null)
                .create();

        // With both set, neither a touch outside nor the back key closes the dialog; in this code
        // it closes only through the neutral button in about mode.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button actionButton = ((AlertDialog)dialogInterface).getButton(Dialog.BUTTON_POSITIVE);
                if (actionButton != null) {
                    // The report button stays hidden but keeps its space when no stacktrace- file
                    // exists, since there would be nothing to report.
                    actionButton.setVisibility(!getLogfileNames().isEmpty() ? View.VISIBLE : View.INVISIBLE);
                    actionButton.setText(errorReport ? R.string.button_send : R.string.button_errorReport);
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // In report mode this button sends the report; in about mode it
                            // switches to report mode without closing the dialog.
                            if (errorReport) {
                                // send error report
                                String subject = getString(R.string.app_name) + " Error Report";
                                // Unlike the on-screen text, the email body has its <<<...>>>
                                // sections masked.
                                String message = getStackTraces(true);

                                // ACTION_SENDTO with a mailto URI offers only apps that handle
                                // mailto; the subject and body are URI-encoded into the query.
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse("mailto:bugreport@app.example" +
                                        "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(message)));

                                try
                                {
                                    // prompt for email app selection
                                    startActivity(intent);
                                }
                                catch (ActivityNotFoundException e)
                                {
                                    // no email app installed, resort to copy-to-clipboard strategy
                                    final ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                    // If no clipboard service is returned, nothing is copied and
                                    // no message is shown.
                                    if (clipboard != null)
                                    {
                                        // The report is copied first, and the error message then
                                        // tells the user it could not be emailed.
                                        clipboard.setPrimaryClip(ClipData.newPlainText(subject, message));
                                        Functions.showError(AboutDialogFragment.this, getActivity(), getString(R.string.toast_emailErrorReportFailed));
                                    }
                                }
                            }
                            else {
                                // prepare for confirmation of error report
                                errorReport = true;
                                ((AlertDialog)getDialog()).getButton(Dialog.BUTTON_NEUTRAL).setText(R.string.button_back);
                                ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setText(R.string.button_send);
                                ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                                ((AlertDialog) getDialog()).setMessage(getString(R.string.msg_errorReportIntro) + "\n\n" + getStackTraces(false));
                            }
                        }
                    });
                }
                // The delete button is visible only in report mode; it removes every stacktrace-
                // file and returns to the about text.
                Button deleteButton = ((AlertDialog)dialogInterface).getButton(Dialog.BUTTON_NEGATIVE);
                if (deleteButton != null) {
                    deleteButton.setVisibility(errorReport ? View.VISIBLE : View.INVISIBLE);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            for (String fileName : getLogfileNames()) {
                                getActivity().deleteFile(fileName);
                            }

                            // No log file remains after deletion, so the report button is hidden
                            // along with the delete button.
                            errorReport = false;
                            ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEUTRAL).setText(R.string.button_ok);
                            ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setText(R.string.button_errorReport);
                            ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
                            ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
                            ((AlertDialog) getDialog()).setMessage(getAboutMessage());
                        }
                    });
                }
                // In report mode the neutral button is Back and returns to the about text without
                // deleting anything; in about mode it is OK and closes the dialog.
                Button okButton = ((AlertDialog)dialogInterface).getButton(Dialog.BUTTON_NEUTRAL);
                if (okButton != null) {
                    okButton.setText(errorReport ? R.string.button_back : R.string.button_ok);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (errorReport) {
                                errorReport = false;
                                ((AlertDialog)getDialog()).getButton(Dialog.BUTTON_NEUTRAL).setText(R.string.button_ok);
                                ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setText(R.string.button_errorReport);
                                ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
                                ((AlertDialog) getDialog()).setMessage(getAboutMessage());
                            } else {
                                AboutDialogFragment.this.dismiss();
                            }
                        }
                    });
                }
            }
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only the mode is saved; onCreateDialog rebuilds the message from it.
        outState.putBoolean(STATE_ERROR_REPORT, errorReport);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // Cleared here so that getInstance can create a new dialog once this one has closed.
        AboutDialogFragment.instantiated = false;
    }

    // ---------------------------------------------------------------------------------------------

    private TreeSet<String> getLogfileNames()
    {
        // Gets the names of files in the app's files directory that start with stacktrace-, sorted
        // in ascending string order by the TreeSet; the set is empty when the fragment has no
        // activity.
        final TreeSet<String> result = new TreeSet<String>();

        final Context context = getActivity();
        if (context != null)
        {
            // list returns bare names, not paths, so the names can be passed straight to
            // openFileInput and deleteFile.
            result.addAll(Arrays.asList(context.getFilesDir().list(new FilenameFilter() {
                        @Override
                        public boolean accept(File file, String s) {
                            return s.startsWith("stacktrace-");
                        }
                    })));
        }

        return result;
    }

    /**
     * Joins all stacktrace- files into one string with CRLF line ends and then resolves masking;
     * for example a line "id <<<abc>>>" becomes "id ***" when forEmail is true and "id abc"
     * otherwise.
     */
    private String getStackTraces(boolean forEmail)
    {
        final StringBuilder sb = new StringBuilder();
        BufferedReader rd = null;
        final Context context = getActivity();

        try
        {
            // descendingSet reads the files in reverse name order, for example stacktrace-b before
            // stacktrace-a.
            for (String entry : getLogfileNames().descendingSet())
            {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(entry)));
                // rd holds the reader that is currently open so the catch block can close it; it
                // is reset to null after each normal close.
                rd = reader;

                String line;
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line).append("\r\n");
                }

                reader.close();
                rd = null;
            }
        }
        catch (Exception ex)
        {
            // Any failure stops reading the remaining files; the text gathered so far is kept and
            // the error message is appended to it.
            sb.append("error reading logfile: ").append(ex.getMessage());

            if (rd != null)
            {
                try
                {
                    rd.close();
                }
                catch (IOException exc)
                {
                    Log.e(getClass().getName(), exc.getMessage(), ex);
                }
            }
        }

        // masked parts are hidden for email, shown unmasked otherwise
        return sb.toString().replaceAll("<<<(.*?)>>>", forEmail ? "***" : "$1");
    }

    private String getAboutMessage()
    {
        final StringBuilder sb = new StringBuilder();
        // Both licenses keep this text if reading fails; they share one try block, so a failure on
        // the first also skips the second.
        String licenseAndrews = "FAILED TO READ LICENSE", licenseGoogle = "FAILED TO READ LICENSE";

        BufferedReader reader = null;

        try
        {
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.copyright_icons_andrews)));

            String line;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append("\n");
            }

            licenseAndrews = sb.toString();

            reader.close();
            // sb is reused for each section, so it is cleared before each new piece of text is
            // built.
            sb.setLength(0);
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.copyright_icons_google)));

            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append("\n");
            }

            licenseGoogle = sb.toString();

            reader.close();
        }
        catch (Exception ex)
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException exc)
                {
                    Log.e(getClass().getName(), exc.getMessage(), ex);
                }
            }
        }

        final Resources resources = getResources();

        // The version and current date come from the last entry of the changelog arrays, and the
        // first release from index 0.
        final String[] versions = resources.getStringArray(R.array.changelogVersionNumbers);
        final String[] releaseDates = resources.getStringArray(R.array.changelogReleaseDates);
        final String version = versions[versions.length - 1];
        final String dateInitial = releaseDates[0].substring(0, 4);
        String dateCurrent = releaseDates[releaseDates.length - 1];
        final String dateCopyrightEnd = dateCurrent.substring(0, 4);

        // TODO: find better solution for displaying dates in a locale-sensitive fashion than the following

        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The device's short date format, following the activity's locale and settings.
        DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity());

        try
        {
            // If the last entry does not parse as yyyy-MM-dd, dateCurrent keeps the raw array
            // string.
            dateCurrent = df.format(isoDateFormat.parse(dateCurrent));
        }
        catch (ParseException pe)
        {
            Log.e(getClass().getName(), pe.getMessage(), pe);
        }

        String dbStats;
        try
        {
            // Any failure here, including a null activity, becomes an error text rather than
            // propagating.
            final DBHelper dbHelper = DBHelper.getInstance(getActivity().getApplicationContext());
            dbStats = dbHelper.getStats(dbHelper.getWritableDatabase()).toMultilineString();
        }
        catch (Exception ex)
        {
            dbStats = "Error reading database: " + ex.getMessage();
        }

        String databaseDirFiles;
        try
        {
            final Context context = getActivity();
            if (context == null)
            {
                throw new Exception("context is null.");
            }

            sb.setLength(0);

            // getDatabasePath is called with an arbitrary name only to locate the databases
            // directory; that file need not exist.
            final File dummyFile = context.getDatabasePath("dummy");
            final File parentDir = dummyFile.getParentFile();
            // If listFiles returns null, Arrays.asList throws and the catch below reports the
            // error; the TreeSet orders the files by path.
            final TreeSet<File> files = new TreeSet<File>(Arrays.asList(parentDir.listFiles()));

            for (File file : files)
            {
                if (sb.length() != 0)
                {
                    sb.append('\n');
                }

                // Each entry reads as name [size in bytes], one per line, for example data.db
                // [8192].
                sb.append(file.getName()).append(" [").append(file.length()).append("]");
            }

            // An empty directory shows msg_none instead of an empty string.
            databaseDirFiles = sb.length() != 0 ? sb.toString() : getString(R.string.msg_none);
        }
        catch (Exception ex)
        {
            databaseDirFiles = "Error reading files: " + ex;
        }

        String filesDirFiles;
        try
        {
            final Context context = getActivity();
            if (context == null)
            {
                throw new Exception("context is null.");
            }

            sb.setLength(0);

            final File filesDir = context.getFilesDir();
            // Same listing as for the database directory, here for the files directory, which also
            // holds the stacktrace- logs.
            final TreeSet<File> files = new TreeSet<File>(Arrays.asList(filesDir.listFiles()));

            for (File file : files)
            {
                if (sb.length() != 0)
                {
                    sb.append('\n');
                }

                sb.append(file.getName()).append(" [").append(file.length()).append("]");
            }

            filesDirFiles = sb.length() != 0 ? sb.toString() : getString(R.string.msg_none);
        }
        catch (Exception ex)
        {
            filesDirFiles = "Error reading files: " + ex;
        }

        // The argument order must match the placeholders in about_details.
        return getString(R.string.about_details, version, dateCurrent, dateInitial, dateCopyrightEnd, licenseAndrews, licenseGoogle, dbStats, databaseDirFiles, filesDirFiles);
    }
}
