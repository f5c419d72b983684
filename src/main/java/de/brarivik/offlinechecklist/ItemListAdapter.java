/*
 * Shows an in-memory list of Item objects in one of three layouts, fixed by the Mode given to the
 * constructor: group rows with counts, checklist rows with checkbox or progress meter, or group
 * spinner entries. getView and getDropDownView reuse or inflate a row for the mode and then bind
 * the item at that position, and both checklist and spinner drop-down rows get a deadline label
 * from updateDeadlineTexts. Checkbox changes come back through onCheckedChanged, which writes the
 * check time into the bound Item, redraws its deadline label and reports the change to the
 * registered listener. setItems, removeItems and reset replace or trim the list and then call
 * notifyDataSetChanged so the attached view redraws.
 */
package de.brarivik.offlinechecklist;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

public class ItemListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    /**
     * Picks which row layouts getView and getDropDownView inflate and which fields they bind; the
     * mode cannot change after construction.
     */
    enum Mode {
        GROUP_SELECTION_SPINNER,
        GROUPS_LIST_VIEW,
        ITEMS_LIST_VIEW
    };

    private Mode mode;
    private ArrayList<Item> items;
    /**
     * Stays null until setOnItemCheckedListener is called, and onCheckedChanged checks for that
     * before reporting.
     */
    private OnItemCheckedListener listener;

    public ItemListAdapter(Mode listType) {
        this.mode = listType;
        this.items = new ArrayList<>();
        this.listener = null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The stable ids promised by hasStableIds come from Item.id, so ids must be unique within
        // the list.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {

            LayoutInflater inflater = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                inflater = parent.getContext().getSystemService(LayoutInflater.class); // 6.0 and up
            } else {
                inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); // below 6.0
            }

            // Without an inflater no row can be built, so the method returns no view.
            if (inflater == null) return null;

            // The adapter registers itself as the checkbox listener only when the row is first
            // inflated; recycled rows keep that registration.
            switch (mode) {
                case GROUPS_LIST_VIEW:
                    view = inflater.inflate(R.layout.group_item_layout, parent, false);
                    break;
                case ITEMS_LIST_VIEW:
                    view = inflater.inflate(R.layout.checklist_item_layout, parent, false);
                    CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
                    checkBox.setOnCheckedChangeListener(this);
                    break;
                case GROUP_SELECTION_SPINNER:
                    view = inflater.inflate(R.layout.group_spinner_item_layout, parent, false);
                    break;
                default:
                    return null;
            }
        }

        // position must be within 0 to getCount() - 1, or the list lookup throws.
        Item item = items.get(position);

        switch (mode) {

            case GROUPS_LIST_VIEW: {
                TextView titleTextView = (TextView)view.findViewById(R.id.titleTextView);
                TextView foldersTextView = (TextView)view.findViewById(R.id.foldersTextView);
                TextView entriesTextView = (TextView)view.findViewById(R.id.entriesTextView);
                titleTextView.setText(item.title);
                // Counts are formatted with the default locale so digits match the user's locale.
                foldersTextView.setText(String.format(Locale.getDefault(), "%d", item.childFolderCount));
                entriesTextView.setText(String.format(Locale.getDefault(), "%d", item.childEntryCount));
                break;
            }

            case ITEMS_LIST_VIEW: {

                CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
                // The tag is set before setChecked below, so any callback raised while binding
                // reads this row's new item and not the item the recycled view showed before.
                checkBox.setTag(item);

                TextView textView = (TextView)view.findViewById(R.id.itemTitleTextView);
                // The details icon shows only when the item has non-empty details text.
                view.findViewById(R.id.detailsImageView).setVisibility(item.details.isEmpty() ? View.GONE : View.VISIBLE);

                // Folder rows swap the checkbox for a progress meter that shows checked child
                // entries against all child entries, for example 3 of 5 as "3/5".
                if (item.isFolder) {
                    textView.setTypeface(null, Typeface.BOLD);
                    // INVISIBLE keeps the checkbox's space, so folder and entry titles stay
                    // aligned.
                    checkBox.setVisibility(View.INVISIBLE); // hide checkbox
                    view.findViewById(R.id.itemProgressLayout).setVisibility(View.VISIBLE); // show progress meter
                    ((ProgressBar)view.findViewById(R.id.itemProgressBar)).setMax(item.childEntryCount);
                    ((ProgressBar)view.findViewById(R.id.itemProgressBar)).setProgress(item.checkedChildEntryCount);
                    ((TextView)view.findViewById(R.id.itemProgressTextView)).setText(item.checkedChildEntryCount + "/" + item.childEntryCount);
                } else {
                    textView.setTypeface(null, Typeface.NORMAL);
                    view.findViewById(R.id.itemProgressLayout).setVisibility(View.INVISIBLE); // hide progress meter
                    checkBox.setChecked(item.checkedSecsUTC != null);
                    checkBox.setVisibility(View.VISIBLE); // show checkbox
                    // Skips the check animation, so a recycled row does not animate from the
                    // previous item's state.
                    checkBox.jumpDrawablesToCurrentState();
                }

                textView.setText(item.title);
                updateDeadlineTexts((ViewGroup)view, item);
                break;
            }

            case GROUP_SELECTION_SPINNER: {
                TextView textView = (TextView)view.findViewById(R.id.titleTextView);
                textView.setText(item.title);
                break;
            }

            default:
                return null;
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {

            LayoutInflater inflater = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                inflater = parent.getContext().getSystemService(LayoutInflater.class); // 6.0 and up
            } else {
                inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); // below 6.0
            }

            if (inflater == null) return null;

            switch (mode) {
                case GROUP_SELECTION_SPINNER:
                    view = inflater.inflate(R.layout.group_spinner_listitem_layout, parent, false);
                    break;
                default:
                    return null;
            }
        }

        Item item = items.get(position);

        switch (mode) {
            case GROUP_SELECTION_SPINNER: {
                TextView textView = (TextView)view.findViewById(R.id.titleTextView);
                textView.setText(item.title);
                // Unlike the closed spinner view, each drop-down entry also shows its deadline.
                updateDeadlineTexts((ViewGroup)view, item);
                break;
            }

            default:
                return null;
        }

        return view;
    }

    /**
     * Keeps the passed list itself, so later changes to it by the caller show up here too.
     */
    public void setItems(ArrayList<Item> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void removeItems(TreeSet<Long> ids) {
        // Uses the iterator's remove so elements can be dropped while iterating; ids not in the
        // list are ignored.
        for (Iterator<Item> i=this.items.iterator(); i.hasNext();) {
            if (ids.contains(i.next().id)) i.remove();
        }
        notifyDataSetChanged();
    }

    public void reset() {
        this.items = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setOnItemCheckedListener(OnItemCheckedListener listener) {
        this.listener = listener;
    }

    public interface OnItemCheckedListener {
        void onItemChecked(long itemID, Long checkedSecsUTC);
    }

    /**
     * Builds the three-line deadline label for a row: a date word, a time or amount, and an
     * optional unit line. Items that are checked or have no deadline get empty lines and the
     * primary text color.
     */
    private void updateDeadlineTexts(ViewGroup parent, Item item) {

        Context context = parent.getContext();
        String deadlineDateText = "";
        String deadlineTimeText = "";
        String deadlineRemainingText = "";
        int deadlineTextColor = Functions.attrToColor(context, android.R.attr.textColorPrimary); // fallback

        if (item.deadlineSecsUTC != null && item.checkedSecsUTC == null ) { // only for unchecked items with a deadline

            // time calculations (for dates, we need calendars and java.util.Date)
            GregorianCalendar c = new GregorianCalendar();
            // Holds the current time in seconds, compared with the deadline to pick the passed
            // color.
            long todaySecs = c.getTimeInMillis() / 1000L;

            if (todaySecs >= item.deadlineSecsUTC) {
                deadlineTextColor = Functions.attrToColor(context, R.attr.deadlinePassedColor); // set "deadline passed" color if deadline has passed
            }

            // Look up day start millis
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            long todayStart = c.getTimeInMillis(); // today, 00:00
            c.add(Calendar.DAY_OF_MONTH, 1);
            long tomorrowStart = c.getTimeInMillis(); // tomorrow, 00:00
            c.add(Calendar.DAY_OF_MONTH, 1);
            long dayAfterTomorrowStart = c.getTimeInMillis(); // day after tomorrow, 00:00
            // Going back three days from the day after tomorrow lands on yesterday's midnight.
            c.add(Calendar.DAY_OF_MONTH, -3);
            long yesterdayStart = c.getTimeInMillis(); // yesterday, 00:00
            // Reuses the calendar for the deadline so its midnight uses the same time zone as the
            // boundaries.
            c.setTimeInMillis(item.deadlineSecsUTC * 1000L);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long deadlineStart = c.getTimeInMillis(); // deadline day, 00:00

            // Deadlines outside the window from yesterday through tomorrow get a relative amount
            // instead of a clock time.
            if (deadlineStart < yesterdayStart || deadlineStart >= dayAfterTomorrowStart) {

                // deadline is not within yesterday, today or tomorrow => show time since or until the deadline
                long[] divisors = {
                        60, // seconds to minutes
                        60, // minutes to hours
                        24  // hours to days
                };
                int[] units = {
                        R.plurals.deadlineUnitMinutes,
                        R.plurals.deadlineUnitHours,
                        R.plurals.deadlineUnitDays
                };

                // Negative when the deadline lies in the past; the sign selects the wording and is
                // then dropped.
                long remaining = item.deadlineSecsUTC - System.currentTimeMillis() / 1000L; // seconds left for deadline
                deadlineDateText = context.getString(R.string.deadlineIn);
                if (remaining < 0) {
                    deadlineDateText = context.getString(R.string.deadlineSince);
                    remaining = -remaining;
                }

                // Each step divides while the value reaches the next unit. For 7500 s this gives
                // 125 minutes, then 2 hours, and stops because 2 < 24. For 30 s it still gives 0
                // minutes. For 200000 s it gives 3333 minutes, 55 hours and then 2 days.
                int unit = 0;
                for (int i = 0; i < divisors.length; ++i) {
                    if (remaining >= divisors[i] || i == 0) { // always convert to at least minutes
                        remaining /= divisors[i];
                        deadlineTimeText = Long.toString(remaining);
                        unit = units[i];
                    } else {
                        break;
                    }
                }

                // The amount chosen above selects the plural form of the unit word.
                deadlineRemainingText = context.getResources().getQuantityString(unit, (int)remaining);

            } else if (deadlineStart < todayStart) {

                // deadline was yesterday
                deadlineDateText = context.getString(R.string.deadlineYesterday);
                // The clock time is shown alone because the date word already names the day.
                deadlineTimeText = new SimpleDateFormat("HH:mm").format(new Date(item.deadlineSecsUTC*1000L));

            } else if (deadlineStart < tomorrowStart) {

                // deadline is today
                deadlineDateText = context.getString(R.string.deadlineToday);
                deadlineTimeText = new SimpleDateFormat("HH:mm").format(new Date(item.deadlineSecsUTC*1000L));

            } else {

                // deadline is tomorrow
                deadlineDateText = context.getString(R.string.deadlineTomorrow);
                deadlineTimeText = new SimpleDateFormat("HH:mm").format(new Date(item.deadlineSecsUTC*1000L));

            }

        }

        TextView deadlineTextView = (TextView)parent.findViewById(R.id.deadlineTextView);
        // The third line is appended only for relative deadlines that have a unit text.
        deadlineTextView.setText(deadlineDateText + "\n" + deadlineTimeText + (deadlineRemainingText.isEmpty() ? "" : "\n" + deadlineRemainingText));
        deadlineTextView.setTextColor(deadlineTextColor);
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean checked) {

        Item item = (Item)checkBox.getTag(); // no item => not an item checklist
        if (item == null) return;

        // A change that already matches the item's state is ignored, so rebinding a row does not
        // rewrite the check time or notify the listener.
        if (checked != item.isChecked()) {

            // Checking stores the current epoch seconds, and unchecking clears the value, which
            // also clears the deadline label.
            item.checkedSecsUTC = checked ? System.currentTimeMillis() / 1000L : null;
            // Passes the checkbox's grandparent as the container searched for deadlineTextView.
            updateDeadlineTexts((ViewGroup)checkBox.getParent().getParent(), item);

            // listener
            if (listener != null) {
                listener.onItemChecked(item.id, item.checkedSecsUTC);
            }

        }
    }

    @Override
    public boolean hasStableIds() {
        // Tells the list view that ids stay tied to the same items across data changes, relying on
        // unique Item ids.
        return true;
    }
}
