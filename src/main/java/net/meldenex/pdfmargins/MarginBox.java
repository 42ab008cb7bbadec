package net.meldenex.pdfmargins;

/**
 * Four values in the order they are given: offsets left, bottom, right, top when
 * PdfMargins adds margins, or x, y, width, height of the text in PdfMargins2.getContentBox.
 */
public class MarginBox {

	public float a;
	public float b;
	public float c;
	public float d;

	public MarginBox(float a, float b, float c, float d) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
	}
}
