/*
 * Runs ItemActivity on its own, started from a plain Activity. The tests check that invalid input
 * saves nothing and that leaving with changes asks first. Each refusal shows a dialog that is
 * dismissed before the next attempt. The database is read afterwards to show that nothing was
 * written.
 */
package de.brarivik.offlinechecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

/** ItemActivity's checks before it saves, and its question about unsaved changes. */
public class ItemActivityTest extends AppTestSupport
{
	static ItemActivity addEntryEditor(long folderID)
	{
		// A plain Activity starts the editor, so these tests need no main screen.
		Activity starter = Robolectric.buildActivity(Activity.class).setup().get();
		ItemActivity.addEntry(starter, folderID, false);
		Intent intent = shadowOf(starter).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ItemActivity.class, intent).setup().get();
	}

	@Test
	public void anEmptyTitleATooLargeTemplateAndADuplicateSaveNothing() throws Exception
	{
		long groupID = firstGroupID();
		dbHelper().addEntry(db(), false, groupID, null, "Milk", "");
		ItemActivity editor = addEntryEditor(groupID);
		EditText title = (EditText) editor.findViewById(R.id.titleEditText);

		// A title made only of spaces counts as empty.
		title.setText("   ");
		ItemActionsTest.save(editor);
		assertEquals("Please enter a title.", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);

		((Switch) editor.findViewById(R.id.multiSwitch)).setChecked(true);
		// 100 * 11 = 1100 titles is past 1000, so the count reads too many and save is refused.
		title.setText("Egg {1-100} {1-11}");
		assertEquals("too many", ((TextView) editor.findViewById(R.id.multiCountTextView)).getText().toString());
		ItemActionsTest.save(editor);
		assertEquals("The template makes more than 1000 items.", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);

		title.setText("Milk");
		ItemActionsTest.save(editor);
		// Milk already exists in the folder, so the duplicate check stops the save.
		assertEquals("An item titled \"Milk\" already exists here.", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);

		assertFalse(editor.isFinishing());
		assertEquals(Collections.singletonList("Milk"), childTitles(groupID));

		title.setText("Egg {1-10} {1-100}");
		// 10 * 100 = 1000 is exactly at the limit, so the count is shown as a number.
		assertEquals("1000", ((TextView) editor.findViewById(R.id.multiCountTextView)).getText().toString());
	}

	@Test
	public void backWithChangesAsksToSaveDiscardOrCancel() throws Exception
	{
		long groupID = firstGroupID();
		ItemActivity untouched = addEntryEditor(groupID);
		// With no changes, back closes at once with RESULT_CANCELED and asks nothing.
		untouched.onBackPressed();
		assertTrue(untouched.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(untouched).getResultCode());

		// Neutral cancels the question and keeps editing. Negative discards and finishes canceled.
		// Positive saves Bread and finishes with RESULT_OK.
		for (int button : new int[] { DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE })
		{
			ItemActivity editor = addEntryEditor(groupID);
			((EditText) editor.findViewById(R.id.titleEditText)).setText("Bread");
			editor.onBackPressed();
			assertEquals("Save your changes?", dialogMessage());
			clickDialogButton(button);
			if (button == DialogInterface.BUTTON_NEUTRAL)
			{
				assertFalse(editor.isFinishing());
				assertEquals(Collections.emptyList(), childTitles(groupID));
				continue;
			}
			assertTrue(editor.isFinishing());
			assertEquals(button == DialogInterface.BUTTON_POSITIVE ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
			assertEquals(button == DialogInterface.BUTTON_POSITIVE ? Arrays.asList("Bread") : Collections.emptyList(), childTitles(groupID));
		}
	}
}
