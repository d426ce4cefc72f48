/*
 * Subclass of ByteSourceBase whose constructor passes an IoUtil.get result and null.
 */
package app.crypto;

import util.IoUtil;

public class DefaultCodec extends ByteSourceBase {
    public DefaultCodec() {
        super(IoUtil.get("", 0, 6, 14), null);
    }
}
