/*
 * Tests the PdfMargins and PdfMargins2 command-line programs against a small PDF that makePdf
 * writes to a temporary folder before each test. makePdf also measures each page's text bounds
 * with iText's TextMarginFinder and combines them into the odd and even boxes. Tests run a program
 * through its constructor or main, then read MediaBox or CropBox from out.pdf with a fresh
 * PdfReader and compare with a 0.01 tolerance. stdout captures what a call prints in-process, and
 * assertUsage checks exit behaviour in a separate JVM.
 */
package net.meldenex.pdfmargins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfRectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.TextMarginFinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the two programs on a PDF written here: pages 1 to 3 hold one line of text each
 * (odd pages low and high, the even page in between), page 4 holds none, and page 5 is a
 * landscape page with text.
 */
public class PdfMarginsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String in;
	private String out;
	/** The input's text bounds by page number, read once; null for page 4. */
	private float[][] text = new float[6][];
	private float[] odd;
	private float[] even;

	interface Job {
		void run() throws Exception;
	}

	@Before
	public void makePdf() throws Exception {
		in = tmp.newFile("in.pdf").getPath();
		// Unlike in, out is only a path and is never created here, so a test can check that a
		// failed run wrote nothing.
		out = new File(tmp.getRoot(), "out.pdf").getPath();
		Document document = new Document(PageSize.A4);
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(in));
		document.open();
		float[][] lines = { { 100, 200 }, { 200, 400 }, { 150, 600 }, null, { 300, 300 } };
		for (int i = 0; i < lines.length; i++) {
			// Index 4 is the fifth page; the size set before newPage applies to that new page,
			// giving A4 turned on its side.
			if (i == 4)
				document.setPageSize(new Rectangle(842, 595));
			document.newPage();
			// Marks the page as used so that the fourth page is emitted even though nothing is
			// drawn on it, keeping five pages.
			writer.setPageEmpty(false);
			if (lines[i] == null)
				continue;
			PdfContentByte cb = writer.getDirectContent();
			cb.beginText();
			cb.setFontAndSize(BaseFont.createFont(), 12);
			// The two numbers place the start of the line's baseline, so each page's text lands at
			// a known spot.
			cb.setTextMatrix(lines[i][0], lines[i][1]);
			cb.showText("Text of page " + (i + 1));
			cb.endText();
		}
		document.close();
		// The odd box spans pages 1, 3 and 5; the even box takes page 2's sides and the odd
		// pages' lower bottom and higher top, and page 4 moves nothing.
		for (int i = 1; i <= 5; i++)
			text[i] = bounds(in, i);
		// Baselines are at 200, 400, 600 and 300, so page 1 has the lowest bottom and page 3 the
		// highest top; x starts are 100, 200, 150 and 300, so page 1 is leftmost and page 5's line
		// of the same length ends rightmost.
		odd = new float[] { text[1][0], text[1][1], text[5][2], text[3][3] };
		even = new float[] { text[2][0], text[1][1], text[2][2], text[3][3] };
	}

	private static float[] bounds(String file, int page) throws Exception {
		// Runs the page's content stream through the finder, which collects the extent of all
		// rendered text.
		TextMarginFinder finder = new PdfReaderContentParser(new PdfReader(file)).processContent(page, new TextMarginFinder());
		try {
			return new float[] { finder.getLlx(), finder.getLly(), finder.getUrx(), finder.getUry() };
		} catch (NullPointerException noText) {
			return null;
		}
	}

	private static float[] box(String file, int page, PdfName name) throws Exception {
		// A page dictionary without the named key yields null here, which lets tests assert that
		// no box was written.
		PdfArray array = new PdfReader(file).getPageN(page).getAsArray(name);
		if (array == null)
			return null;
		float[] values = new float[4];
		for (int i = 0; i < 4; i++)
			values[i] = array.getAsNumber(i).floatValue();
		return values;
	}

	/**
	 * Offsets are added side by side, so a negative left or bottom and a positive right or top
	 * grow the box outward: a general margin of 10 is {-10, -10, 10, 10}.
	 */
	private static float[] plus(float[] box, float l, float b, float r, float t) {
		return new float[] { box[0] + l, box[1] + b, box[2] + r, box[3] + t };
	}

	private static void assertBox(float[] expected, PdfRectangle actual) {
		assertArrayEquals(expected, new float[] { actual.left(), actual.bottom(), actual.right(), actual.top() }, 0.01f);
	}

	/** Checks every page's box against the odd and even boxes grown by the given offsets. */
	private void assertPages(PdfName name, float[] oddOffsets, float[] evenOffsets) throws Exception {
		for (int i = 1; i <= 5; i++) {
			// Pages 1, 3 and 5 are odd and use the odd box; pages 2 and 4 use the even one.
			float[] base = i % 2 == 1 ? odd : even;
			float[] o = i % 2 == 1 ? oddOffsets : evenOffsets;
			assertArrayEquals("page " + i, plus(base, o[0], o[1], o[2], o[3]), box(out, i, name), 0.01f);
		}
	}

	private static String stdout(Job job) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			job.run();
		} finally {
			// Restored in finally so a failing job does not leave later tests printing into the
			// buffer.
			System.setOut(old);
		}
		return bytes.toString();
	}

	/** Runs a program's main in a child JVM, as the jar does: it prints the usage and exits 1. */
	private static void assertUsage(String mainClass, String... args) throws Exception {
		String[] command = new String[args.length + 4];
		// Uses the running JVM's own java binary and classpath, so the child sees the same classes
		// as the tests.
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = mainClass;
		System.arraycopy(args, 0, command, 4, args.length);
		// Merges stderr into stdout so the usage text is captured whichever stream it goes to.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Drains the output before waitFor so the child cannot stall on a full pipe.
		for (int n; (n = process.getInputStream().read(buffer)) > 0;)
			output.write(buffer, 0, n);
		assertEquals(1, process.waitFor());
		assertTrue(output.toString(), output.toString().startsWith("Usage: "));
	}

	@Test
	public void cropsOddAndEvenPagesToTheirText() throws Exception {
		String printed = stdout(() -> PdfMargins.main(new String[] { "-i", in, "-o", out, "-crop" }));
		assertTrue(printed.contains("Processing page 1") && printed.contains("Processing page 5"));
		// Zero offsets mean each page's MediaBox must equal its odd or even text box exactly.
		assertPages(PdfName.MEDIABOX, new float[4], new float[4]);
	}

	@Test
	public void generalMarginGrowsEverySide() throws Exception {
		new PdfMargins(new String[] { "-i", in, "-o", out, "-crop", "-gm", "10" });
		float[] general = { -10, -10, 10, 10 };
		assertPages(PdfName.MEDIABOX, general, general);
	}

	@Test
	public void bindingMarginsAddToTheGeneralMargin() throws Exception {
		new PdfMargins(new String[] { "-i", in, "-o", out, "-crop", "-gm", "10", "-modd", "left", "30", "-meven", "right", "20" });
		// The binding margin adds to the general one: odd left 30 + 10 gives -40, even right 20 +
		// 10 gives 30.
		assertPages(PdfName.MEDIABOX, new float[] { -40, -10, 10, 10 }, new float[] { -10, -10, 30, 10 });

		// Another side, or a size of 0, keeps the general margin.
		new PdfMargins(new String[] { "-i", in, "-o", out, "-crop", "-gm", "10", "-modd", "top", "30", "-meven", "left", "0" });
		float[] general = { -10, -10, 10, 10 };
		assertPages(PdfName.MEDIABOX, general, general);
	}

	@Test
	public void sizeScalesAndCentresEachPage() throws Exception {
		new PdfMargins(new String[] { "-i", in, "-o", out, "-size", "300", "400" });
		PdfReader reader = new PdfReader(out);
		Rectangle portrait = reader.getPageSizeWithRotation(1);
		Rectangle landscape = reader.getPageSizeWithRotation(5);
		// The landscape page is expected to come out as 400 by 300.
		assertArrayEquals(new float[] { 300, 400, 400, 300 },
				new float[] { portrait.getWidth(), portrait.getHeight(), landscape.getWidth(), landscape.getHeight() }, 0.01f);
		// Example: min(300/595 ≈ 0.504, 400/842 ≈ 0.475) picks 0.475, so height fits exactly,
		// offsetY is 0 and offsetX is (300 - 282.7) / 2 ≈ 8.7.
		float factor = Math.min(300f / 595, 400f / 842);
		float offsetX = (300 - 595 * factor) / 2;
		float offsetY = (400 - 842 * factor) / 2;
		float[] page1 = text[1];
		assertArrayEquals(new float[] { page1[0] * factor + offsetX, page1[1] * factor + offsetY, page1[2] * factor + offsetX,
				page1[3] * factor + offsetY }, bounds(out, 1), 0.01f);

		// Cropping takes precedence over -size.
		new PdfMargins(new String[] { "-i", in, "-o", out, "-crop", "-size", "300", "400" });
		// With -crop, page 1's MediaBox is the unscaled odd text box.
		assertArrayEquals(odd, box(out, 1, PdfName.MEDIABOX), 0.01f);
	}

	@Test
	public void badCommandLinePrintsUsageAndExits1() throws Exception {
		// The first call passes an unknown option, the second lacks -o.
		assertUsage(PdfMargins.class.getName(), "-i", in, "-o", out, "-x");
		assertUsage(PdfMargins.class.getName(), "-i", in);
		assertFalse(new File(out).exists());
	}

	@Test
	public void pdfMargins2SetsCropBoxWithFixedRoom() throws Exception {
		PdfMargins2 program = new PdfMargins2(new String[] { "-i", in, "-o", out, "-crop" });
		// With no margin options, odd pages get 64 on the left and even pages 64 on the right,
		// with 32 on every other side.
		assertPages(PdfName.CROPBOX, new float[] { -64, -32, 32, 32 }, new float[] { -32, -32, 64, 32 });
		// The MediaBox keeps the original A4 size because this program writes only the CropBox.
		assertArrayEquals(new float[] { 0, 0, 595, 842 }, box(out, 1, PdfName.MEDIABOX), 0.01f);

		// Margin options replace the fixed room.
		new PdfMargins2(new String[] { "-i", in, "-o", out, "-crop", "-gm", "10", "-modd", "left", "30", "-meven", "right", "20" });
		assertPages(PdfName.CROPBOX, new float[] { -40, -10, 10, 10 }, new float[] { -10, -10, 30, 10 });

		// processOld crops each page with text to its own text.
		program.processOld();
		assertArrayEquals(plus(text[3], -64, -32, 32, 32), box(out, 3, PdfName.CROPBOX), 0.01f);
		assertArrayEquals(plus(text[2], -32, -32, 64, 32), box(out, 2, PdfName.CROPBOX), 0.01f);
		assertNull(box(out, 4, PdfName.CROPBOX));

		// PdfMargins2 rejects -size with the usage text.
		assertUsage(PdfMargins2.class.getName(), "-i", in, "-o", out, "-size", "1", "1");
	}

	@Test
	public void addMarginRectangleOutlinesTheText() throws Exception {
		for (Job job : new Job[] { () -> PdfMargins.addMarginRectangle(in, out), () -> PdfMargins2.addMarginRectangle(in, out) }) {
			String printed = stdout(job);
			// Page 1's reported box begins with the text's left and bottom values as Java prints
			// floats.
			assertTrue(printed, printed.contains("Page 1: " + text[1][0] + "," + text[1][1] + ","));
			assertFalse(printed, printed.contains("Page 4:"));
			String content = new String(new PdfReader(out).getPageContent(1), "ISO-8859-1");
			// "re" followed by "S" is the PDF operator pair that appends a rectangle and strokes
			// it.
			assertTrue(content, content.contains(" re\nS"));
		}
	}

	@Test
	public void textBoxCallsOffsetTheTextBounds() throws Exception {
		PdfReader reader = new PdfReader(in);
		float[] page1 = text[1];
		PdfRectangle offsets = new PdfRectangle(-1, -2, 3, 4);
		float[] grown = plus(page1, -1, -2, 3, 4);
		// Content boxes are x, y, width and height, unlike the corner form of the crop boxes.
		float[] contentBox = { page1[0], page1[1], page1[2] - page1[0], page1[3] - page1[1] };

		assertBox(page1, PdfMargins.getCropBox(reader, 1));
		assertBox(contentBox, PdfMargins.getContentBox(reader, 1));
		MarginBox marginBox = PdfMargins2.getContentBox(reader, 1);
		assertArrayEquals(contentBox, new float[] { marginBox.left, marginBox.bottom, marginBox.right, marginBox.top }, 0.01f);
		assertBox(grown, PdfMargins.getCropBox(reader, 1, offsets, true));
		assertBox(grown, PdfMargins2.getCropBox(reader, 1, offsets, true));
		assertBox(grown, PdfMargins.getCropBox2(reader, 1, offsets, true));
		assertBox(grown, PdfMargins.getCropBoxOld(reader, 1, -1, -2, 3, 4));
		assertBox(grown, PdfMargins2.getCropBoxOld(reader, 1, -1, -2, 3, 4));
		// With false, a page without text gets back the very offsets object passed in; with true,
		// it gets null.
		assertSame(offsets, PdfMargins.getCropBox(reader, 4, offsets, false));
		assertSame(offsets, PdfMargins2.getCropBox(reader, 4, offsets, false));
		assertSame(offsets, PdfMargins.getCropBox2(reader, 4, offsets, false));

		// A page without text has no box.
		assertNull(PdfMargins.getCropBox(reader, 4));
		assertNull(PdfMargins.getContentBox(reader, 4));
		assertNull(PdfMargins2.getContentBox(reader, 4));
		assertNull(PdfMargins.getCropBox(reader, 4, offsets, true));
		assertNull(PdfMargins2.getCropBox(reader, 4, offsets, true));
		assertNull(PdfMargins.getCropBox2(reader, 4, offsets, true));
		assertNull(PdfMargins.getCropBoxOld(reader, 4, 0, 0, 0, 0));
		assertNull(PdfMargins2.getCropBoxOld(reader, 4, 0, 0, 0, 0));
	}

	@Test
	public void copyFileReplacesTheDestination() throws Exception {
		File source = new File(in);
		File dest = new File(out);
		// The destination starts as 100000 zero bytes, so matching contents afterward show that
		// the old file was fully replaced.
		Files.write(dest.toPath(), new byte[100000]);
		PdfMargins.copyFile(source, dest);
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(dest.toPath()));

		File fresh = new File(tmp.getRoot(), "fresh.pdf");
		// The destination does not exist beforehand, so this copy must create it.
		PdfMargins2.copyFile(source, fresh);
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(fresh.toPath()));
	}
}
