/*
 * Base byte source with a fixed decoded name and a null byte array.
 */
package app.crypto;

import util.IoUtil;

public class EmptySource extends ByteSourceBase {
    public EmptySource() {
        super(IoUtil.decode("", 0, 6, 35), null);
    }
}
