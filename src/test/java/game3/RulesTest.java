/*
 * Checks two storage rules through reflective calls into the started game: the run-length packing
 * of a save, traced both ways, and the reading of numbered records, which only goes forward while
 * a file stays open.
 */
package game3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: the save's run-length form and the record table. */
public class RulesTest {

	@BeforeClass
	public static void openSlotZero() throws Exception {
		Pani.start();
	}

	private static byte[] record(final int index, final boolean closeAfter) throws Exception {
		return (byte[]) Pani.call(Pani.STATE, "readRecord", Integer.valueOf(index), Boolean.valueOf(closeAfter));
	}

	@Test
	public void theSaveKeepsRunsAsCountAndByteAndEscapesBytesThatLookLikeACount() throws Exception {
		final byte[] save = {5, 5, 5, 5, (byte) 0xC5, 7};
		final byte[] packed = new byte[12];
		// Four 5s become 0xC4 then 5, the lone 0xC5 is escaped as 0xC1 then 0xC5, and 7 is kept,
		// giving five packed bytes.
		assertEquals(5, Pani.call(Pani.STATE, "encodeRle", save, Integer.valueOf(6), packed));
		assertArrayEquals(new byte[] {(byte) 0xC4, 5, (byte) 0xC1, (byte) 0xC5, 7}, java.util.Arrays.copyOf(packed, 5));
		final byte[] back = new byte[6];
		assertEquals(6, Pani.call(Pani.STATE, "decodeRle", packed, Integer.valueOf(6), back));
		assertArrayEquals(save, back);
	}

	@Test
	public void recordsOfAFileAreReadForwardUnlessTheReadClosedIt() throws Exception {
		Pani.call(Pani.STATE, "closeStream");
		// Record 70, the area info, is read from the byte after its entry's start.
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 1}, record(70, true));
		assertEquals(9, record(1, false).length);
		// The file is still open after record 1, so asking for record 1 again goes backward and
		// yields null.
		assertNull("an earlier record of the open file", record(1, false));
		assertEquals(9, record(2, true).length);
		// Record 2's read closed the file, so record 1 can be read once more.
		assertEquals(9, record(1, true).length);
	}
}
