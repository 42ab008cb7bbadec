/*
 * Command-line tool that rewrites the page boxes of a PDF or rescales its pages onto a fixed page
 * size, using iText 5. The constructor first parses the arguments into the protected option
 * fields. It then calls processCropMargins when any crop, general-margin or binding flag is set,
 * and processResize only when none of them is. processCropMargins measures text bounds with
 * TextMarginFinder, merges them separately for odd and even pages, and writes a new MediaBox per
 * page widened by the margins. The static getCropBox variants and addMarginRectangle reuse the
 * same text-bounds measurement for single pages or for a stroked outline.
 */
package net.meldenex.pdfmargins;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfRectangle;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.TextMarginFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class PdfMargins {

	public PdfMargins(String[] args) {
		parseArguments(args);
		try {
			// Crop and margin options take precedence, so -size is ignored whenever one of them is
			// also given.
			if (doCrop || doAddMargin || doAddBinding) {
				processCropMargins();
			} else if (doResize) {
				processResize(pixelWidth, pixelHeight, 1);
			}

		} catch (Exception E) {
			E.printStackTrace();
		}
	}
	
	/**
	 * Each source page is imported as a template and drawn onto a fresh page of x by y, keeping
	 * its aspect ratio and centring it.
	 */
	public void processResize(float x, float y, float scale) throws Exception {
		Rectangle pSize = new Rectangle(x, y);
		PdfReader reader = new PdfReader(fileIn);

		Document document = new Document(pSize);
		PdfWriter writer = PdfWriter.getInstance(document,  new FileOutputStream(fileOut));
		document.open();

		PdfContentByte cb = writer.getDirectContent();

		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			PdfImportedPage page = writer.getImportedPage(reader, i);
			// Pages with width not greater than height use pSize as given, and wider pages use the
			// rotated size, so orientation follows the source. This must precede newPage because
			// the size applies to the next page created.
			document.setPageSize(page.getWidth() <= page.getHeight() ? pSize : pSize.rotate());
			document.newPage();

			float widthFactor = document.getPageSize().getWidth() / page.getWidth();
			float heightFactor = document.getPageSize().getHeight() / page.getHeight();
			// Taking the smaller factor keeps the whole page visible. Example: 612x792 onto
			// 500x500 gives 0.817 and 0.631, so the factor is 0.631 and the scaled page is about
			// 386x500.
			float factor = Math.min(widthFactor, heightFactor);
			reader.getPageN(i);
			// Centring offsets: continuing the example, offsetX is (500-386.4)/2 = 56.8 and
			// offsetY is 0.
			float offsetX = (document.getPageSize().getWidth() - page.getWidth() * factor)/2;
			float offsetY = (document.getPageSize().getHeight() - page.getHeight() * factor)/2;

			// The matrix (factor,0,0,factor,offsetX,offsetY) scales uniformly and then translates,
			// with no rotation or skew.
			cb.addTemplate(page, factor, 0, 0, factor, offsetX, offsetY);
		}
		document.close();
		writer.close();
		reader.close();
	}
	
		/**
		 * Any exception during text parsing yields null rather than an error, as in the other
		 * measuring helpers.
		 */
		public static PdfRectangle getContentBox(PdfReader reader, int page) {
			PdfReaderContentParser parser = new PdfReaderContentParser(reader);
			TextMarginFinder finder;
			try {
				finder = parser.processContent(page, new TextMarginFinder());
				if (finder == null)
					return null;
				return new PdfRectangle(finder.getLlx(), finder.getLly(), finder.getWidth(), finder.getHeight());
			} catch (Exception E) {
				return null;
			}
	}
	
	/**
	 * Each offset is added to the matching edge of the text bounds. Example: text llx 72 with
	 * m_llx -10 gives a left edge of 62, so negative lower-left and positive upper-right offsets
	 * grow the box.
	 */
	public static PdfRectangle getCropBoxOld(PdfReader reader, int page, float m_llx, float m_lly, float m_urx, float m_ury) {
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		TextMarginFinder finder;
		try {
			finder = parser.processContent(page, new TextMarginFinder());
			if (finder == null)
				return null;
			return new PdfRectangle(finder.getLlx() + m_llx, finder.getLly() + m_lly, finder.getUrx() + m_urx, finder.getUry() + m_ury);
		} catch (Exception E) {
			return null;
		}
	}
	
	/**
	 * @param autoCrop
	 *            if true CropBox is calculated automatically
	 */
	public static PdfRectangle getCropBox2(PdfReader reader, int page, PdfRectangle rect, boolean autoCrop) {
		// With autoCrop off, rect is returned unchanged without parsing the page.
		if (!autoCrop)
			return rect;
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		TextMarginFinder finder;
		try {
			finder = parser.processContent(page, new TextMarginFinder());
			if (finder == null)
				return null;
			return new PdfRectangle(finder.getLlx() + rect.left(), finder.getLly() + rect.bottom(),
					finder.getUrx() + rect.right(), finder.getUry() + rect.top());
		} catch (Exception E) {
			return null;
		}
	}
	
	/**
	 * Returns the raw text bounding corners with no offsets, or null when parsing fails.
	 */
	public static PdfRectangle getCropBox(PdfReader reader, int page) {
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		TextMarginFinder finder;
		try {
			finder = parser.processContent(page, new TextMarginFinder());
			if (finder == null)
				return null;
			return new PdfRectangle(finder.getLlx(), finder.getLly(), finder.getUrx(), finder.getUry());
		} catch (Exception E) {
			return null;
		}
	}

	/**
	 * Strokes a rectangle around the text bounds of every page and prints those bounds to standard
	 * output. The file at src is left untouched and the result goes to dest.
	 */
	public static void addMarginRectangle(String src, String dest) throws IOException, DocumentException {
		System.out.println();
		PdfReader reader = new PdfReader(src);
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		TextMarginFinder finder;
		PdfContentByte cb;
		PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(dest));
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			finder = parser.processContent(i, new TextMarginFinder());
			// Pages where no finder is returned get no rectangle.
			if (finder == null) continue;
			cb = stamper.getOverContent(i);

			try {
				System.out.println("Page " + i + ": " + finder.getLlx() + "," + finder.getLly() + "," + finder.getWidth()
						+ "," + finder.getHeight());

				cb.rectangle(finder.getLlx(), finder.getLly(), finder.getWidth(), finder.getHeight());
				cb.stroke();
			} catch (Exception E) { }
		}
		// Closing the stamper writes dest, so it must come before the reader is closed.
		stamper.close();
		reader.close();
	}

	public static void main(String[] args) throws DocumentException, IOException {
		new PdfMargins(args);
	}

	/**
	 * fileIn and fileOut are both required; parseArguments exits through printUsage if either is
	 * still null.
	 */
	protected String fileIn = null;
	protected String fileOut = null;
	protected boolean doCrop = false;
	protected boolean doAddMargin = false;
	/**
	 * Amount added outward on all four sides when -gm is given. It is also the base that binding
	 * margins are added to.
	 */
	protected float generalMargin = 0;
	protected boolean doAddBinding = false;
	/**
	 * Only the values "left" and "right" change the margins. Any other side leaves the general
	 * margins in place.
	 */
	protected String marginSideOdd = "left";
	protected String marginSideEven = "left";
	protected float marginSizeOdd = 0;
	protected float marginSizeEven = 0;
	/**
	 * Used directly as the Rectangle width and height for the target page in processResize.
	 */
	protected float pixelWidth = 0;
	protected float pixelHeight = 0;
	protected boolean doResize = false;

	/**
	 * Terminates the JVM with status 1, so no caller continues past this call.
	 */
	public void printUsage() {
		System.out
				.println("Usage: java -jar pdfmagins.jar -i input_file -o output_file [-crop] [-gm general_margin] [-m llx lly urx ury] [-modd left/right margin_odd_page] [-meven left/right margin_even_page]");
		System.exit(1);
	}

	/**
	 * Each option advances argCounter past its own values. A missing value raises
	 * ArrayIndexOutOfBoundsException and a non-numeric one NumberFormatException. A repeated
	 * option overwrites the earlier one. Example: "-modd left 20" sets doAddBinding, marginSideOdd
	 * "left" and marginSizeOdd 20.
	 */
	public void parseArguments(String[] args) {
		int argCounter = 0;
		while (argCounter < args.length) {
			String opt = args[argCounter++];

			if (opt.equals("-i")) {
				fileIn = args[argCounter++];
			} else if (opt.equals("-o")) {
				fileOut = args[argCounter++];
			} else if (opt.equals("-crop")) {
				doCrop = true;
			} else if (opt.equals("-gm")) { // general margin
				doAddMargin = true;
				generalMargin = Float.parseFloat(args[argCounter++]);
			} else if (opt.equals("-modd")) { // odd margin
				doAddBinding = true;
				marginSideOdd = args[argCounter++];
				marginSizeOdd = Float.parseFloat(args[argCounter++]);
			} else if (opt.equals("-meven")) { // even margin
				doAddBinding = true;
				marginSideEven = args[argCounter++];
				marginSizeEven = Float.parseFloat(args[argCounter++]);
			} else if (opt.equals("-size")) { // page size
				doResize = true;
				pixelWidth = Float.parseFloat(args[argCounter++]);
				pixelHeight = Float.parseFloat(args[argCounter++]);
				
			} else {
				printUsage();
			}
		}
		if (fileIn == null || fileOut == null)
			printUsage();
	}

	/**
	 * @param autoCrop
	 *            if true CropBox is calculated automatically
	 */
	public static PdfRectangle getCropBox(PdfReader reader, int page, PdfRectangle rect, boolean autoCrop) {
		// Overload used by processCropMargins. With autoCrop off it returns rect as is, so the
		// caller receives the zero rectangle it passed in.
		if (!autoCrop)
			return rect;
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		TextMarginFinder finder;
		try {
			finder = parser.processContent(page, new TextMarginFinder());
			if (finder == null)
				return null;
			return new PdfRectangle(finder.getLlx() + rect.left(), finder.getLly() + rect.bottom(),
					finder.getUrx() + rect.right(), finder.getUry() + rect.top());
		} catch (Exception E) {
			return null;
		}
	}

	public void processCropMargins() throws DocumentException, IOException {
		PdfReader reader = new PdfReader(new FileInputStream(fileIn));

		// -1 means "not yet set": the first non-null box replaces each value, and later boxes only
		// widen it.
		float llx1 = -1;
		float lly1 = -1;
		float urx1 = -1;
		float ury1 = -1;
		float llx2 = -1;
		float lly2 = -1;
		float urx2 = -1;
		float ury2 = -1;

		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			PdfRectangle prr = getCropBox(reader, i, new PdfRectangle(0, 0, 0, 0), doCrop);

			if (prr != null) {
				// Odd pages (1, 3, 5…) accumulate into the *1 values and even pages into *2.
				// Taking the minimum lower-left and maximum upper-right forms the union of all
				// text bounds.
				if (i % 2 == 1) { // odd pages
					if (llx1 < 0 || prr.left() < llx1)
						llx1 = prr.left();
					if (lly1 < 0 || prr.bottom() < lly1)
						lly1 = prr.bottom();
					if (urx1 < 0 || prr.right() > urx1)
						urx1 = prr.right();
					if (ury1 < 0 || prr.top() > ury1)
						ury1 = prr.top();
				} else { // even pages
					if (llx2 < 0 || prr.left() < llx2)
						llx2 = prr.left();
					if (lly2 < 0 || prr.bottom() < lly2)
						lly2 = prr.bottom();
					if (urx2 < 0 || prr.right() > urx2)
						urx2 = prr.right();
					if (ury2 < 0 || prr.top() > ury2)
						ury2 = prr.top();
				}
			}
		}

		// Only the even box is stretched vertically to cover the odd box. Example: odd bottom 50
		// and even bottom 60 make the even bottom 50. The odd box keeps its own extents.
		if (lly1 < lly2)
			lly2 = lly1;
		if (ury1 > ury2)
			ury2 = ury1;

		PdfRectangle clipBoxOdd = new PdfRectangle(llx1, lly1, urx1, ury1);
		PdfRectangle clipBoxEven = new PdfRectangle(llx2, lly2, urx2, ury2);

		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			System.out.println("Processing page " + i);

			PdfDictionary pageDict = reader.getPageN(i);

			// Offsets added to each edge through the left, bottom, right and top fields. Negative
			// left and bottom values with positive right and top values enlarge the page.
			MarginBox marginsOdd = new MarginBox(0, 0, 0, 0);
			MarginBox marginsEven = new MarginBox(0, 0, 0, 0); 

			if (doAddMargin) {
				marginsOdd = new MarginBox(-generalMargin, -generalMargin, generalMargin, generalMargin);
				marginsEven = new MarginBox(-generalMargin, -generalMargin, generalMargin, generalMargin);
			}

			// create odd and even margins
			if (doAddBinding) {
				// A binding margin replaces the general-only box and adds its size on one side.
				// Example: -gm 10 with -modd left 20 gives a left offset of -30 and ±10 elsewhere.
				// A size of 0 keeps the general box.
				if (marginSizeOdd > 0) {
					if (marginSideOdd.equals("left"))
						marginsOdd = new MarginBox(-generalMargin - marginSizeOdd, -generalMargin, generalMargin, generalMargin);
					else if (marginSideOdd.equals("right"))
						marginsOdd = new MarginBox(-generalMargin, -generalMargin, generalMargin + marginSizeOdd, generalMargin);
				}
				if (marginSizeEven > 0) {
					if (marginSideEven.equals("left"))
						marginsEven = new MarginBox(-generalMargin - marginSizeEven, -generalMargin, generalMargin, generalMargin);
					else if (marginSideEven.equals("right"))
						marginsEven = new MarginBox(-generalMargin, -generalMargin, generalMargin + marginSizeEven, generalMargin);
				}
			}

			if (doCrop || doAddMargin || doAddBinding) {
				if (i % 2 == 1) { // odd pages
					PdfRectangle prc = new PdfRectangle(clipBoxOdd.left() + marginsOdd.left, clipBoxOdd.bottom() + marginsOdd.bottom,
							clipBoxOdd.right() + marginsOdd.right, clipBoxOdd.top() + marginsOdd.top);
					// Only the MediaBox entry in the page dictionary is replaced; the page content
					// itself is not touched.
					pageDict.put(PdfName.MEDIABOX, prc);
				} else { // even pages
					PdfRectangle prc = new PdfRectangle(clipBoxEven.left() + marginsEven.left, clipBoxEven.bottom() + marginsEven.bottom,
							clipBoxEven.right() + marginsEven.right, clipBoxEven.top() + marginsEven.top);
					pageDict.put(PdfName.MEDIABOX, prc);
				}
			}
		}

		// The stamper adds nothing itself. Closing it writes the reader's modified page
		// dictionaries to fileOut.
		PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(fileOut));

		stamper.close();
		stamper = null;
		reader.close();
		reader = null;
	}

	/**
	 * Copies the whole source through file channels, creating the destination first if it does not
	 * exist. Both channels are closed in finally even when the transfer fails.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}
	
 }
