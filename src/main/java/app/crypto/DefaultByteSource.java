/*
 * Byte source built from a fixed encoded name and a null second argument.
 */
package app.crypto;

import util.IoUtil;

public class DefaultByteSource extends ByteSourceBase {
	public DefaultByteSource() {
		super(IoUtil.text("", 0, 6, 47), null);
	}
}
