/*
 * Calls Functions' static helpers directly, with no activity on screen. The tests cover
 * title-template counting and expansion, ISO 8601 timestamp formatting and parsing, and filename
 * cleanup. The timestamp test changes the JVM default time zone and puts it back in finally, so
 * later tests in the same process see the original zone.
 */
package de.brarivik.offlinechecklist;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;

/** The title template and timestamp rules that adding items and backups rest on. */
public class FunctionsTest extends AppTestSupport
{
	@Test
	public void templateCountsMultiplyRangesAndStopPastAThousand()
	{
		assertEquals(1, Functions.itemCountFromTitleTemplate("Plain {title}"));
		// Each range counts both of its bounds and ranges multiply: {1-3} gives 3 and {4-1} gives
		// 4, so 3 * 4 = 12.
		assertEquals(12, Functions.itemCountFromTitleTemplate("Shelf {1-3} box {4-1}"));
		assertEquals(1000, Functions.itemCountFromTitleTemplate("{0-9}{0-9}{0-9}"));
		// 10 * 10 * 10 * 2 = 2000 is past 1000, so the result is -1, while exactly 1000 is still
		// accepted.
		assertEquals(-1, Functions.itemCountFromTitleTemplate("{0-9}{0-9}{0-9}{0-1}"));
		// A single range of 1001 values is already too many.
		assertEquals(-1, Functions.itemCountFromTitleTemplate("{1-1001}"));
	}

	@Test
	public void templateTitlesArePaddedBySwappedBoundsAndSortedAsText()
	{
		// The bounds are swapped into ascending order and the numbers are padded to two digits, so
		// 8 and 9 print as 08 and 09.
		assertEquals(Arrays.asList("Room 08", "Room 09", "Room 10"), Arrays.asList(Functions.itemTitlesFromTemplate("Room {10-08}").toArray()));
		// Bounds 8 and 11 produce no padding, and the titles sort as text, so 10 and 11 come
		// before 8.
		assertEquals(Arrays.asList("10", "11", "8", "9"), Arrays.asList(Functions.itemTitlesFromTemplate("{8-11}").toArray()));
		assertEquals(Arrays.asList("a1b1", "a1b2", "a2b1", "a2b2"), Arrays.asList(Functions.itemTitlesFromTemplate("a{1-2}b{1-2}").toArray()));
		assertEquals(Arrays.asList("no range"), Arrays.asList(Functions.itemTitlesFromTemplate("no range").toArray()));
		// A percent sign passes through unchanged, with or without a range.
		assertEquals(Arrays.asList("50% off 1", "50% off 2"), Arrays.asList(Functions.itemTitlesFromTemplate("50% off {1-2}").toArray()));
		assertEquals(Arrays.asList("100%"), Arrays.asList(Functions.itemTitlesFromTemplate("100%").toArray()));
		// The count and the expanded list agree: 7 through 12 gives 6.
		assertEquals(Functions.itemCountFromTitleTemplate("x{7-12}"), Functions.itemTitlesFromTemplate("x{7-12}").size());
	}

	@Test
	public void timestampsRoundTripThroughIso8601InTheLocalZone() throws Exception
	{
		TimeZone saved = TimeZone.getDefault();
		try
		{
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			// The same 1388865682 seconds prints as 15:01:22 at -05:00 in New York, and with a Z
			// suffix in UTC.
			assertEquals("2014-01-04T15:01:22-05:00", Functions.isoTimestamp(1388865682L));
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			assertEquals("2014-01-04T20:01:22Z", Functions.isoTimestamp(1388865682L));
			// Parsing honours the offset: 16:01:22 at -04:00 is the same instant as 20:01:22Z.
			assertEquals(1388865682L, Functions.utcSeconds("2014-01-04T16:01:22-04:00"));
			assertEquals(1388865682L, Functions.utcSeconds("2014-01-04T20:01:22Z"));
			// Formatting then parsing gives back the same seconds.
			assertEquals(4102444800L, Functions.utcSeconds(Functions.isoTimestamp(4102444800L)));
		}
		finally
		{
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void filenamesKeepOnlyLowerLettersDigitsDotsDashesAndUnderscores()
	{
		assertEquals("my_list_2026-12-17.xml", Functions.sanitizeFilename("My List 2026-12-17.xml"));
		// Uppercase is lowered, and the non-ASCII letter, slash and question mark each become an
		// underscore.
		assertEquals("__b_r.x", Functions.sanitizeFilename("Ä/b?r.x"));
	}
}
