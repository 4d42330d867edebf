import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

/** The string table, text wrapping and glyph widths, on the plain class path. */
public class TextTest {

	@Test
	public void loadStringsRefusesAMissingFileAndAWrongCount() throws Exception {
		try {
			StringTable.loadStrings("/no-such-file");
			fail();
		} catch(IOException e) {
			// The message names the path that was not found.
			assertEquals("/no-such-file: File not found", e.getMessage());
		}
		try {
			StringTable.loadStrings("/short-strings");
			fail();
		} catch(IOException e) {
			// A file with the wrong number of entries is refused with that count.
			assertEquals("Wrong string count: 52", e.getMessage());
		}
		StringTable.loadStrings("/strings");
		assertEquals("yes", StringTable.strings[5]);
		assertEquals("", StringTable.strings[52]);
	}

	@Test
	public void wrapTextBreaksAtSpacesAndNewlines() {
		// widths in style 1: 'd' 9, space 5, so "dd dd" sums to 41 px; a line breaks on reaching the width
		assertEquals(41, BitmapFont.charWidth('d', 1) * 4 + BitmapFont.charWidth(' ', 1));
		assertArrayEquals(new String[] { "dd", "dd" }, MainCanvas.wrapText("dd dd", 41, 1));
		assertArrayEquals(new String[] { "dd dd" }, MainCanvas.wrapText("dd dd", 42, 1));
		// A newline breaks the line even when the text fits.
		assertArrayEquals(new String[] { "d", "dd" }, MainCanvas.wrapText("d\ndd", 100, 1));
		// no space to break at: the line breaks before the glyph that reaches the width
		assertArrayEquals(new String[] { "ddd", "d" }, MainCanvas.wrapText("dddd", 35, 1));
	}

	@Test
	public void glyphsOverlapByOneColumn() {
		BitmapFont font = new BitmapFont("Df", 1);
		// toString gives the text in lower case.
		assertEquals("df", font.toString());
		// Two glyphs of 9 and 8 share one column, giving 16.
		assertEquals(1 - 2 + 9 + 8, font.getWidth());
		// Style 2 glyphs are 12 px high.
		assertEquals(12, new BitmapFont("d", 2).getHeight());
	}
}
