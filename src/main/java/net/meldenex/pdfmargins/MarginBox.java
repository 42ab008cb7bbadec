package net.meldenex.pdfmargins;

/**
 * Four values in the order they are given: offsets left, bottom, right, top when
 * PdfMargins adds margins, or x, y, width, height of the text in PdfMargins2.getContentBox.
 */
public class MarginBox {

	public float left;
	public float bottom;
	public float right;
	public float top;

	public MarginBox(float left, float bottom, float right, float top) {
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.top = top;
	}
}
