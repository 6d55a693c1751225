/*
 * Stand-in for the PDF417 library's image writer: writes the symbol to a file in the named format
 * (JPEG, PNG, ...) through ZXing.
 */
package com.PDF417BarcodeLib.pdf417.encoder;

import java.io.File;
import java.io.IOException;

import com.PDF417BarcodeLib.pdf417.PDF417;
import com.google.zxing.client.j2se.MatrixToImageWriter;

public class barCodeEncoder {
	public barCodeEncoder(PDF417 pdf, String format, String file) throws IOException {
		MatrixToImageWriter.writeToPath(pdf.encode(), format, new File(file).toPath());
	}
}
