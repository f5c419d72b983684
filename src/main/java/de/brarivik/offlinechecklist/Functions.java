package de.brarivik.offlinechecklist;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.widget.Toast;

import de.brarivik.offlinechecklist.dialogs.MessageDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Functions
{
	public static final int MDF_ERROR_DIALOG = 20;

	public static final long MAX_GENERATED_ITEM_COUNT = 1000;

	/**
	 * Requests an attribute (color) from the context's theme and translates it into a regular color
	 * @param context The attribute's requesting context
	 * @param attrResourceId The ID of the attribute to request
	 * @return The obtained color - if not possible 0xff808080 is returned
	 */
	public static int attrToColor(Context context, int attrResourceId)
	{
		TypedArray styledAttributes = null; // must always be recycled after usage
		try
		{
			styledAttributes = context.obtainStyledAttributes(new int[] { attrResourceId });
			return styledAttributes.getColor(0, 0xff808080); // 0xff808080 is the fallback color
		}
		catch (Exception e)
		{
			return 0xff808080; // 0xff808080 is the fallback color
		}
		finally
		{
			// Recycled in finally, so the TypedArray is also returned when getColor throws.
			if (styledAttributes != null)
				styledAttributes.recycle();
		}
	}

	/**
	 * Converts a dp value into pixels using the screen's density
	 * @param dp - The value in dp
	 * @param context - The requesting context
	 * @return A value in px (an int value much like those coming from a R.dimen.XXX)
	 */
	public static int dpToPx(int dp, Context context)
	{
		// Get the screen's density scale
		final float scale = context.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (dp * scale);
	}

	/**
	 * Formats and returns a unix timestamp as a string in ISO 8601 format: yyyy-MM-dd'T'HH:mm:ssXXX or for API < 24: yyyy-MM-dd'T'HH:mm:ssZ
	 *   with the timezone patched afterwards
	 * @param unixSeconds UNIX timestamp in seconds
	 * @return A formatted timestamp like 2017-01-12T07:43:59+01:00 or 2017-01-12T06:43:59Z
	 */
	public static String isoTimestamp(long unixSeconds)
	{
		// NOTE on API levels < 24 the formatted timestamp contains a four-digit timezone modifier (-0400) while ISO 8601 (RFC 3339)
		//     separates hours and minutes with a colon (-04:00)
		String formatPattern;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) formatPattern = "yyyy-MM-dd'T'HH:mm:ssXXX";
		else formatPattern = "yyyy-MM-dd'T'HH:mm:ssZ";
		SimpleDateFormat sdf = new SimpleDateFormat(formatPattern, Locale.US);
		sdf.setTimeZone(TimeZone.getDefault());
		// Multiplied as long, so timestamps beyond the int range in milliseconds stay exact.
		String isoTimestamp = sdf.format(new Date(unixSeconds * 1000L));

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			// patch the timezone for API levels < 24 - ISO 8601 requires "XXX" (e.g. 04:00) for the timezone modifier - DateFormat calls it "Z" (e.g. 0400)
			if (isoTimestamp.endsWith("0000")) isoTimestamp = isoTimestamp.substring(0, isoTimestamp.length()-5)+"Z"; // ...+0000 = "Z" = UTC
			else isoTimestamp = isoTimestamp.substring(0, isoTimestamp.length()-2) + ":" + isoTimestamp.substring(isoTimestamp.length()-2); // ...0400 -> ...04:00
		}

		return isoTimestamp;
	}

	/**
	 * Calculates and returns a unix (UTC) timestamp in seconds from an ISO 8601 date string
	 * @param isoDateStr An ISO 8601 formatted date like '2014-01-04T16:01:22-04:00' or '2014-01-04T20:01:22Z'
	 * @return The unix timestamp in seconds
	 */
	public static long utcSeconds(String isoDateStr) throws ParseException
	{
		// Example ISO 8601:
		// yyyy-MM-dd'T'HH:mm:ssXXX for API >= 24
		// yyyy-MM-dd'T'HH:mm:ssZ else
		// 2014-01-04T16:01:22-0400

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(isoDateStr).getTime() / 1000;
		}
		else
		{
			if (isoDateStr.endsWith("Z"))
			{
				// The pattern "Z" can't parse the Z ending (UTC time) on API levels < 24
				isoDateStr = isoDateStr.substring(0, isoDateStr.length()-1) + "+0000";
			}
			else if (isoDateStr.length() > 3 && isoDateStr.charAt(isoDateStr.length()-3) == ':')
			{
				// ...04:00 -> ...0400
				isoDateStr = isoDateStr.substring(0, isoDateStr.length() - 3) + isoDateStr.substring(isoDateStr.length() - 2);
			}

			// Integer division drops milliseconds. The input carries whole seconds only.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(isoDateStr).getTime() / 1000;
		}
	}

	/**
	 * Determines how many items will be generated for a given itemTitleTemplate
	 * <br /><br />
	 * The calculation works for up to 1'000 generated item titles. If more items would be generated the method
	 *   will return -1
	 * @param itemTitleTemplate May contain placeholders {start-end} where start & end are 0 <= x <= 999'999'999
	 * @return The count of items that would be generated or -1 (if > 1000)
	 */
	public static long itemCountFromTitleTemplate(String itemTitleTemplate)
	{
		// A template without placeholders yields exactly one title.
		long itemCount = 1;
		Pattern pattern = Pattern.compile("\\{(\\d{1,9})-(\\d{1,9})\\}");
		Matcher matcher = pattern.matcher(itemTitleTemplate);
		while (matcher.find())
		{
			// At most nine digits, so every bound fits in an int and to-from+1 cannot overflow.
			int from = Integer.parseInt(matcher.group(1));
			int to = Integer.parseInt(matcher.group(2));
			if (from > to) { int t = from; from = to; to = t; } // swap
			long dimensionLength = to-from+1;
			// Integer division keeps the product at or below 1000 without overflowing. For
			// example, with itemCount 3, the limit is 1000/3 = 333, so a length of 333 gives 999
			// items and 334 returns -1.
			if (dimensionLength > MAX_GENERATED_ITEM_COUNT/itemCount) return -1; // early bail out to prevent overflow
			itemCount *= (to-from+1);
		}
		return itemCount;
	}

	/**
	 * Generates and returns all item titles described by itemTitleTemplate in lexicographical order
	 *   (e.g. {0-8} -> [0, 1, 2, 3, 4, 5, 6, 7, 8])
	 * <br /><br />
	 * {0-8} will result in nine items with digits ranging from 0 to 8, {08-23} in the items
	 *   08, 09, 10, 11, ..., 23. If the lower bound is larger than the upper then the bounds
	 *   are swapped, e.g {23-08} and {08-23} will result in the same items.
	 * @param itemTitleTemplate May contain placeholders {start-end} where start & end are 0 <= x <= 999'999'999
	 * @return All item titles that are covered by itemTitleTemplate in lexicographical order
	 */
	public static TreeSet<String> itemTitlesFromTemplate(String itemTitleTemplate)
	{
		// The TreeSet sorts titles as strings and merges duplicates. For example, {0-10} yields 0,
		// 1, 10, 2, …, 9.
		TreeSet<String> itemTitles = new TreeSet<String>();

		Pattern pattern = Pattern.compile("\\{(\\d{1,9})-(\\d{1,9})\\}");
		Matcher matcher = pattern.matcher(itemTitleTemplate);

		int dimensions = 0; // the count of placeholders
		while (matcher.find()) dimensions++;

		// Walk this multi-dimensional space like nested 'for' loops with variable dimension length

		int[] dimensionMin = new int[dimensions];
		int[] dimensionMax = new int[dimensions];

		// current value of each dimension, passed as format arguments
		Object[] dimensionDigitFormatArguments = new Object[dimensions];

		// The first pass only counted the placeholders. The matcher is rewound to walk them again.
		matcher.reset();
		StringBuilder formatSB = new StringBuilder();
		int formatPosition = 0; // position in itemTitleTemplate
		for (int m = 0; matcher.find(); m++)
		{
			// Literal text is escaped, so a percent sign in it stays plain text in the format.
			formatSB.append(itemTitleTemplate.substring(formatPosition, matcher.start()).replace("%", "%%"));

			// the digit count of the lower bound determines the zero padding
			String digits = matcher.group(1);
			dimensionMin[m] = Integer.parseInt(matcher.group(1));
			dimensionMax[m] = Integer.parseInt(matcher.group(2));
			if (dimensionMin[m] > dimensionMax[m]) // swap
			{
				// After a swap, the padding comes from the smaller number's digits. {23-08} pads
				// like {08-23}, giving "%02d".
				digits = matcher.group(2); // second group (e.g. the second number in {23-08})
				int t = dimensionMin[m]; dimensionMin[m] = dimensionMax[m]; dimensionMax[m] = t;
			}
			dimensionDigitFormatArguments[m] = dimensionMin[m];
			// Each placeholder becomes a zero-padded integer conversion. {08-23} becomes "%02d",
			// and {8-23} becomes "%01d", which gives 8, 9, 10 and so on.
			formatSB.append("%0");
			formatSB.append(digits.length());
			formatSB.append('d');

			formatPosition = matcher.end();
		}
		if (formatPosition < itemTitleTemplate.length()) formatSB.append(itemTitleTemplate.substring(formatPosition).replace("%", "%%"));

		String format = formatSB.toString();

		boolean finished = false;
		while (! finished)
		{
			itemTitles.add(String.format(format, dimensionDigitFormatArguments));

			// Odometer step: the last placeholder advances fastest. When it passes its maximum it
			// wraps to its minimum and the one before it advances. Wrapping past index 0 ends the
			// walk, which happens right after the single title when there are no placeholders.
			for (int m = dimensionMin.length - 1; ; m--)
			{
				if (m < 0) { finished = true; break; }
				dimensionDigitFormatArguments[m] = 1 + (Integer) dimensionDigitFormatArguments[m];
				if ((Integer) dimensionDigitFormatArguments[m] > dimensionMax[m])
				{
					dimensionDigitFormatArguments[m] = dimensionMin[m];
				}
				else break;
			}
		}

		return itemTitles;
	}

	/**
	 * Returns a sanitized version of the param 'filename' where the characters are replaced `[^a-z0-9._-]` => `_`
	 * @param filename The unsanitized filename to be processed
	 * @return The sanitized filename
	 */
	public static String sanitizeFilename(String filename)
	{
		// Each disallowed character becomes one underscore. For example, "My List.txt" becomes
		// "my_list.txt".
		return filename.toLowerCase().replaceAll("[^a-z0-9._-]", "_");
	}

	public static void showError(
			Activity activity,
			String errorMessage)
	{
		showError(activity, activity.getFragmentManager(), errorMessage, null);
	}

	public static void showError(
			Activity activity,
			String errorMessage,
			Throwable exception)
	{
		showError(activity, activity.getFragmentManager(), errorMessage, exception);
	}

	public static void showError(
			Fragment fragment,
			Context context,
			String errorMessage)
	{
		// The child fragment manager ties the dialog to the calling fragment.
		showError(context, fragment.getChildFragmentManager(), errorMessage, null);
	}

	public static void showError(
			Fragment fragment,
			Context context,
			String errorMessage,
			Throwable exception)
	{
		showError(context, fragment.getChildFragmentManager(), errorMessage, exception);
	}

	private static void showError(
			Context context,
			FragmentManager fragmentManager,
			String errorMessage,
			Throwable exception)
	{
		MessageDialogFragment mdf;

		// if called from activity and activity is finishing do not show a dialog but a toast
		if (context instanceof Activity && ((Activity) context).isFinishing())
		{
			mdf = null;
		}
		else
		{
			mdf = MessageDialogFragment.getInstance(
					MDF_ERROR_DIALOG,
					context.getString(R.string.title_error),
					errorMessage,
					context.getString(R.string.button_ok),
					null,
					null,
					false);
		}

		if (mdf != null)
		{
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(mdf, MessageDialogFragment.TAG);
			// Unlike commit(), this does not throw after onSaveInstanceState. The dialog may then
			// be lost on state restore.
			ft.commitAllowingStateLoss();
		}
		else
		{
			Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
		}
	}
}
