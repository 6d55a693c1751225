/*
 * Stand-in for IAIK's StreamCopier: copies one stream into another.
 */
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier {
	private final InputStream in;
	private final OutputStream out;

	public StreamCopier(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public void copyStream() throws IOException {
		in.transferTo(out);
		out.flush();
	}
}
