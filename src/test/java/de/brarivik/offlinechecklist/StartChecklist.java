/*
 * Starts ChecklistActivity under Robolectric and prints the main screen as text: the title, the
 * selected group, the breadcrumb path and one line per list row. Folder rows show their progress
 * text in brackets, and entry rows show [x] or [ ] with any deadline after them.
 */
package de.brarivik.offlinechecklist;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the host would (README: the start command) and prints what its main screen
 * shows. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChecklist
{
	@Test
	public void start() throws Exception
	{
		ChecklistActivity activity = Robolectric.buildActivity(ChecklistActivity.class).setup().get();
		// Idles the main looper at least once and then for as long as the activity is busy, for at
		// most 1000 rounds with 10 ms pauses.
		for (int i = 0; i < 1000 && (i == 0 || activity.uic.isBusy()); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println(print(activity));
	}

	static String print(ChecklistActivity activity)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Title: ").append(activity.getTitle()).append('\n');
		Item group = (Item) ((Spinner) activity.findViewById(R.id.groupSpinner)).getSelectedItem();
		sb.append("Group: ").append(group == null ? "" : group.title).append('\n');
		sb.append("Path:");
		// The breadcrumb TextViews are the children of the bar's first child, not of the bar
		// itself.
		ViewGroup crumbs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.breadcrumbsBar)).getChildAt(0);
		for (int i = 0; i < crumbs.getChildCount(); i++) sb.append(' ').append(((TextView) crumbs.getChildAt(i)).getText());
		sb.append('\n');
		ListView listView = (ListView) activity.findViewById(R.id.listView);
		// An empty list prints the no-items text instead of rows.
		if (listView.getCount() == 0)
			sb.append(((TextView) activity.findViewById(R.id.noItemsTextView)).getText()).append('\n');
		for (int i = 0; i < listView.getCount(); i++)
		{
			View row = listView.getAdapter().getView(i, null, listView);
			Item item = (Item) listView.getItemAtPosition(i);
			String mark = item.isFolder ? "[" + ((TextView) row.findViewById(R.id.itemProgressTextView)).getText() + "]"
					: ((CheckBox) row.findViewById(R.id.checkBox)).isChecked() ? "[x]" : "[ ]";
			// The deadline text is trimmed and its line breaks become spaces. It is shown in
			// parentheses only when it is not empty.
			String deadline = ((TextView) row.findViewById(R.id.deadlineTextView)).getText().toString().trim().replace('\n', ' ');
			sb.append(mark).append(' ').append(item.title).append(deadline.isEmpty() ? "" : "  (" + deadline + ")").append('\n');
		}
		return sb.toString();
	}
}
