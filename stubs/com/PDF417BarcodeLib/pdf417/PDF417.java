/*
 * Stand-in for the PDF417 library's symbol settings, which no registry serves. It holds what the
 * program sets; ZXing's PDF417 writer does the encoding (see encoder.barCodeEncoder).
 */
package com.PDF417BarcodeLib.pdf417;

import java.awt.Dimension;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.pdf417.encoder.Dimensions;

public class PDF417 {
	private int errorCorrection = 2;
	private int columns = 0;
	private String data = "";
	private int width;
	private int height;

	public void setPDFErrorCorrection(int level) { errorCorrection = level; }
	public void setXDimensionCM(double cm) { }
	public void setXtoYRatio(int ratio) { }
	public void setPDFColumns(int columns) { this.columns = columns; }
	public void setDataToEncode(String data) { this.data = data; }
	public void setSize(int width, int height) { this.width = width; this.height = height; }

	/** The symbol's size at one pixel a module and the set row height. */
	public Dimension getPreferredSize() {
		BitMatrix m = encode(0, 0);
		return new Dimension(m.getWidth(), m.getHeight());
	}

	/** Encodes the data, scaled to the size set (or the preferred size when none is). */
	public BitMatrix encode() {
		return encode(width, height);
	}

	private BitMatrix encode(int w, int h) {
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
		hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
		hints.put(EncodeHintType.MARGIN, 0);
		if (columns > 0) {
			hints.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(columns, columns, 3, 90));
		}
		try {
			return new PDF417Writer().encode(data, BarcodeFormat.PDF_417, w, h, hints);
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
