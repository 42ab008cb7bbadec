/*
 * Crops the pages of a PDF to the area covered by their text, plus configurable margins, from the
 * command line. main builds an instance, whose constructor parses the options into the protected
 * fields and then runs process. process reads fileIn, measures the text bounds of each page with
 * iText's TextMarginFinder, and keeps one union box for odd pages and one for even pages. It adds
 * a margin rectangle to that box edge by edge, stores the result as each page's CropBox, and a
 * PdfStamper then writes everything to fileOut. The static helpers measure text bounds, draw them
 * for inspection or copy a file, and processOld crops each page to its own text bounds.
 */
package net.meldenex.pdfmargins;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfRectangle;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.TextMarginFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class PdfMargins2
{
	/**
	 * Runs the whole job: parseArguments fills the option fields or exits on bad usage, then
	 * process reads and writes the files. Only DocumentException and IOException are caught and
	 * printed, so a NumberFormatException or ArrayIndexOutOfBoundsException from parsing
	 * propagates out of main.
	 */
	public PdfMargins2(String[] args)
	{
		// Parse the command line arguments
		parseArguments(args);
		
		try
		{
			process();
		}
		catch (DocumentException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Measures the bounding box of the text drawn on one page and returns it as origin, width and
	 * height. Pages count from 1. Any failure yields null instead of an exception, so callers must
	 * test for null.
	 */
	public static MarginBox getContentBox(PdfReader reader, int page)
	{
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		
		try
		{
			TextMarginFinder finder = parser.processContent(page, new TextMarginFinder());
			if (finder == null) return null;
			return new MarginBox(finder.getLlx(), finder.getLly(), finder.getWidth(), finder.getHeight());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Returns the page's text bounds with each of the four offsets added to the matching edge, or
	 * null when measurement fails.
	 */
	public static PdfRectangle getCropBoxOld(PdfReader reader, int page, float m_llx, float m_lly, float m_urx, float m_ury)
	{
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		
		try
		{
			TextMarginFinder finder = parser.processContent(page, new TextMarginFinder());
			if (finder == null) return null;
			return new PdfRectangle(finder.getLlx()+m_llx, finder.getLly()+m_lly, finder.getUrx()+m_urx, finder.getUry()+m_ury);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * The rect argument is not a box but four offsets added edge by edge to the text bounds; for
	 * example text starting at x 72 with rect.left() of -10 gives a left edge of 62. Without
	 * autoCrop the offsets themselves are returned with no measuring, and a failed parse gives
	 * null.
	 */
	public static PdfRectangle getCropBox(PdfReader reader, int page, PdfRectangle rect, boolean autoCrop)
	{
		if (!autoCrop) return rect;
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		
		try
		{
			TextMarginFinder finder = parser.processContent(page, new TextMarginFinder());
			if (finder == null) return null;
			return new PdfRectangle(finder.getLlx()+rect.left(), finder.getLly()+rect.bottom(), finder.getUrx()+rect.right(), finder.getUry()+rect.top());
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Debug aid that strokes a rectangle around the text of every page on the over-content layer
	 * and prints its bounds. The same reader feeds both the parser and the stamper, and dest is
	 * written only at stamper.close.
	 */
	public static void addMarginRectangle(String src, String dest) throws IOException, DocumentException
	{
		System.out.println();
		
		PdfReader reader = new PdfReader(src);
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(dest));

		// Iterate through the pages and draw a rectangle around the text of each one
		for (int i = 1; i <= reader.getNumberOfPages(); i++)
		{
			TextMarginFinder finder = parser.processContent(i, new TextMarginFinder());
			if (finder == null) continue;
			
			PdfContentByte cb = stamper.getOverContent(i);
			// A failure while drawing one page is swallowed, so the remaining pages are still
			// marked.
			try
			{
				System.out.println("Page " + i + ": " + finder.getLlx() + "," + finder.getLly() + "," + finder.getWidth() + "," + finder.getHeight());
				cb.rectangle(finder.getLlx(), finder.getLly(), finder.getWidth(), finder.getHeight());
				cb.stroke();
			}
			catch (Exception e)
			{
			}
		}

		stamper.close();
		reader.close();
	}

	/**
	 * The main method
	 * 
	 * @param args
	 *            the command line arguments
	 * @throws DocumentException
	 * @throws IOException
	 */
	public static void main(String[] args) throws DocumentException, IOException
	{
	    new PdfMargins2(args);
	}
	
	
	/**
	 * Set by -i and -o; parseArguments exits unless both are given.
	 */
	protected String fileIn = null;
	protected String fileOut = null;
	
	// Cropping (on minimal white space document area)
	protected boolean doCrop = false;
	
	// Cropping with margin
	protected boolean doAddMargin = false;
	/**
	 * Added on every side of the clip box when -gm, -modd or -meven is given, and stays 0 without
	 * -gm.
	 */
	protected float generalMargin = 0;
	
	// Cropping with modified margin (add space on left/right)
	protected boolean doAddBinding = false;
	/**
	 * Side word and size read by -modd and -meven; the defaults leave odd and even pages without
	 * binding room.
	 */
	protected String marginSideOdd = "left";
	protected String marginSideEven = "left";
	protected float marginSizeOdd = 0;
	protected float marginSizeEven = 0;
	
	public void printUsage()
	{
		System.out.println("Usage: java -jar pdfmagins.jar -i input_file -o output_file [-crop] [-gm general_margin] [-m llx lly urx ury] [-modd left/right margin_odd_page] [-meven left/right margin_even_page]");
		// Exits the JVM with status 1, so no caller continues past this call.
		System.exit(1);
	}

	public void parseArguments(String[] args)
	{
		int argCounter = 0;
		while (argCounter < args.length)
		{
			// Each option consumes its own values by advancing argCounter. A missing value throws
			// ArrayIndexOutOfBoundsException, a bad number throws NumberFormatException, and an
			// unrecognised token ends the program through printUsage. A repeated option overwrites
			// the earlier value.
			String opt = args[argCounter++];
			if (opt.equals("-i"))
			{
				// Input file name
				fileIn = args[argCounter++];
			}
			else if (opt.equals("-o"))
			{
				// Output file name
				fileOut = args[argCounter++];
			}
			else if (opt.equals("-crop"))
			{
				// Crop on content box
				doCrop = true;
			}
			else if (opt.equals("-gm"))
			{
				// Crop on content box + add a margin to this box
				doAddMargin = true;
				generalMargin = Float.parseFloat(args[argCounter++]);
			}
			else if (opt.equals("-modd"))
			{
				// The side word is stored as given, and any word other than left or right later
				// leaves the margins symmetric.
				doAddBinding = true;
				marginSideOdd = args[argCounter++];
				marginSizeOdd = Float.parseFloat(args[argCounter++]);
			}
			else if (opt.equals("-meven"))
			{
				doAddBinding = true;
				marginSideEven = args[argCounter++];
				marginSizeEven = Float.parseFloat(args[argCounter++]);
			}
			else
			{
				printUsage();
			}
		}
		
		// Check arguments
		if (fileIn == null || fileOut == null)
		{
			printUsage();
		}
	}
	
	public void process() throws DocumentException, IOException
	{
    	PdfReader reader = new PdfReader(new FileInputStream(fileIn));
    	
    	// Calculate the clip box for odd pages
    	float llx1 = -1;
    	float lly1 = -1;
    	float urx1 = -1;
    	float ury1 = -1;
    	
    	// Calculate the clip box for even pages
    	float llx2 = -1;
    	float lly2 = -1;
    	float urx2 = -1;
    	float ury2 = -1;
    	
    	// A value of -1 marks a coordinate not yet set, so the first page of each parity that
    	// yields a box seeds it. Later pages only widen it, taking the smallest left and bottom
    	// and the largest right and top. If no page yields a box, all four sides stay at -1.
    	for (int i = 1; i <= reader.getNumberOfPages(); i++)
		{
    		// A zero offset rectangle means that under -crop the raw text bounds are returned.
    		PdfRectangle prr = getCropBox(reader, i, new PdfRectangle(0, 0, 0, 0), doCrop);
    		if (prr != null)
    		{
    			// Calculate the largest box for this kind of page (odd/even)
    			if (i % 2 == 1)
				{
					if (llx1 < 0 || prr.left() < llx1) llx1 = prr.left();
					if (lly1 < 0 || prr.bottom() < lly1) lly1 = prr.bottom();
					if (urx1 < 0 || prr.right() > urx1) urx1 = prr.right();
					if (ury1 < 0 || prr.top() > ury1) ury1 = prr.top();
				}
				else
				{
					if (llx2 < 0 || prr.left() < llx2) llx2 = prr.left();
					if (lly2 < 0 || prr.bottom() < lly2) lly2 = prr.bottom();
					if (urx2 < 0 || prr.right() > urx2) urx2 = prr.right();
					if (ury2 < 0 || prr.top() > ury2) ury2 = prr.top();
				}
    		}
		}
    	
    	// keep margins left and right and balance top and bottom
    	if (lly1 < lly2) lly2 = lly1;
    	// Only the even box changes here: its bottom drops to the odd bottom when that is lower,
    	// and its top rises to the odd top when that is higher. The odd box keeps its own values.
    	if (ury1 > ury2) ury2 = ury1;
    	
    	PdfRectangle clipBoxOdd = new PdfRectangle(llx1, lly1, urx1, ury1);
    	PdfRectangle clipBoxEven = new PdfRectangle(llx2, lly2, urx2, ury2);
		
    	// Process the pages
    	for (int i = 1; i <= reader.getNumberOfPages(); i++)
		{
			System.out.println("Processing page " + i);
			{
				// Edits go straight into the reader's page dictionary, and nothing is written
				// until the stamper below is created and closed.
				PdfDictionary pageDict = reader.getPageN(i);
				
				// Without -gm, -modd or -meven, odd pages get 64 units of extra room on the left and
				// 32 elsewhere; even pages mirror this with 64 on the right.
				PdfRectangle marginsOdd = new PdfRectangle(-64, -32, 32, 32);
				PdfRectangle marginsEven = new PdfRectangle(-32, -32, 64, 32);
				
				// Enlarge margins
				if (doAddMargin || doAddBinding)
				{
					// Any of -gm, -modd or -meven replaces the fixed room with generalMargin on
					// all four sides, which is 0 when only -modd or -meven was given.
					marginsOdd = new PdfRectangle(-generalMargin, -generalMargin, generalMargin, generalMargin);
					marginsEven = new PdfRectangle(-generalMargin, -generalMargin, generalMargin, generalMargin);
				}
				
				// Add extra binding margins
				if (doAddBinding)
				{
					// Binding room is added only for a positive size and a side of exactly left or
					// right; for example -gm 10 -modd left 20 gives odd margins of -30, -10, 10,
					// 10. Setting only one parity leaves the other at the symmetric general
					// margin.
					if (marginSizeOdd > 0)
					{
						if (marginSideOdd.equals("left"))
						{
							marginsOdd = new PdfRectangle(-generalMargin-marginSizeOdd, -generalMargin, generalMargin, generalMargin);
						}
						else if (marginSideOdd.equals("right"))
						{
							marginsOdd = new PdfRectangle(-generalMargin, -generalMargin, generalMargin+marginSizeOdd, generalMargin);
						}
					}
					if (marginSizeEven > 0)
					{
						if (marginSideEven.equals("left"))
						{
							marginsEven = new PdfRectangle(-generalMargin-marginSizeEven, -generalMargin, generalMargin, generalMargin);
						}
						else if (marginSideEven.equals("right"))
						{
							marginsEven = new PdfRectangle(-generalMargin, -generalMargin, generalMargin+marginSizeEven, generalMargin);
						}
					}
				}
				
				// Crop page
				if (doCrop || doAddMargin || doAddBinding)
				{
					// Pages 1, 3, 5 and so on use the odd box. With none of -crop, -gm, -modd or
					// -meven, no CropBox is put on any page.
					if (i % 2 == 1) // Odd page
					{
						// The margins are added to the clip box. For example, an odd clip box left
						// of 72 with the fixed room gives a crop box left of 8.
						PdfRectangle prc = new PdfRectangle(clipBoxOdd.left()+marginsOdd.left(), clipBoxOdd.bottom()+marginsOdd.bottom(), clipBoxOdd.right()+marginsOdd.right(), clipBoxOdd.top()+marginsOdd.top());
						pageDict.put(PdfName.CROPBOX, prc);
					}
					else // Even page
					{
						PdfRectangle prc = new PdfRectangle(clipBoxEven.left()+marginsEven.left(), clipBoxEven.bottom()+marginsEven.bottom(), clipBoxEven.right()+marginsEven.right(), clipBoxEven.top()+marginsEven.top());
						pageDict.put(PdfName.CROPBOX, prc);
					}
				}
			}
		}
    	
    	// Closing the stamper writes the reader's content, including the CropBox entries put
    	// above, to fileOut, and the reader is closed afterwards.
    	PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(fileOut));
		stamper.close();
		stamper = null;
		reader.close();
		reader = null;
    }
	
    /**
     * Crops each page to its own text bounds instead of a shared box, using 64 units of room on
     * the binding side and 32 elsewhere. Pages whose measurement fails keep their crop box. The
     * MarginBox serves only as that check, and the crop box comes from a second measurement.
     */
    public void processOld() throws DocumentException, IOException
    {
    	PdfReader reader = new PdfReader(new FileInputStream(fileIn));
    	
		for (int i = 1; i <= reader.getNumberOfPages(); i++)
		{
			Rectangle r = reader.getPageSize(i);
			System.out.println("Page " + i + ": " + r.toString());
			MarginBox box = getContentBox(reader, i);
			if (box != null)
			{
				PdfDictionary pageDict = reader.getPageN(i);
				if (i % 2 == 1) // Odd page
				{
					PdfRectangle pr = getCropBoxOld(reader, i, -64, -32, 32, 32);
					pageDict.put(PdfName.CROPBOX, pr);
				}
				else // Even page
				{
					PdfRectangle pr = getCropBoxOld(reader, i, -32, -32, 64, 32);
					pageDict.put(PdfName.CROPBOX, pr);
	            }
			}
		}
    	
    	PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(fileOut));
		stamper.close();
		reader.close();
		stamper = null;
		reader = null;
    }
    
    /**
     * Copies a file through NIO channels in a single transferFrom call starting at offset 0, and
     * opening the FileOutputStream truncates an existing destination. Both channels are closed in
     * the finally block even when the copy fails, the source first.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException
    {
        if(!destFile.exists())
        {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally
        {
        	if(source != null) source.close();
        	if(destination != null) destination.close();
        }
    }
}
