/*
 * Reads and writes ASN.1 tag-length-value encodings over byte arrays, covering definite lengths
 * and BER indefinite lengths. Reading moves the cursor pos through data up to end: readHeader
 * decodes one header into the tag and length fields, the read methods (readContent, readInt,
 * readOid, readBitString) build on it, and seekTo caches the last index it reached in markIndex
 * and markPos. Writing appends TLVs to buffer; startConstructed and closeConstructed nest through
 * a stack of offsets in openOffsets, and encode wraps the buffer in wrapTag. parseChildren and
 * parseTree split an element into child DerNode objects using scanAt, while the static scanTlv and
 * checkWellFormed apply the same scan without an instance.
 */
package app.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class DerNode {

    /**
     * Source bytes for reading; narrowToContent swaps in the current element's contents and reset
     * puts back the empty array.
     */
    public byte[] data;
    /**
     * Read cursor into data, advanced by readByte and moved directly by seekTo, readContent and
     * hasMore's restore.
     */
    public int pos;
    /**
     * Together with markIndex, records where element markIndex starts, so seekTo can resume
     * forward without rescanning from zero.
     */
    public int markPos;
    public int markIndex;
    /**
     * Exclusive read limit; readByte throws code 447 once pos reaches it, and hasMore turns that
     * code into false.
     */
    public int end;
    /**
     * Tag of the last header readHeader decoded; parseChildren sets it from scanAt instead.
     */
    public int tag;
    /**
     * Content length of the last definite header; an indefinite or end-of-contents header leaves
     * the previous value in place.
     */
    public int length;
    public boolean indefinite;
    /**
     * Copied from the parent's indefinite flag by the three-argument constructor; it disables
     * hasMore's bounds test and makes readContent step over the trailing 00 00.
     */
    public boolean parentIndef;
    public boolean endOfContents;
    /**
     * Tag that encode and appendNode put around buffer; zero means the buffer is written bare.
     * Readers made by seekNode and readSubNode hold the element's tag here.
     */
    public int wrapTag;
    /**
     * Output of the write methods; only the no-argument constructor and reset create one, so nodes
     * built over a byte array start with it null.
     */
    public ByteArrayOutputStream buffer;
    public DerNode parent;
    /**
     * When false, encode uses an indefinite length even when no child is pending.
     */
    public boolean definiteLength;
    /**
     * Set by appendEncoded when an appended child was written with an indefinite length; any
     * positive value makes encode use an indefinite length too.
     */
    public int pendingLength;
    /**
     * Stack of buffer offsets where startConstructed wrote a header; closeConstructed pops the
     * newest, so nested constructs close innermost first.
     */
    public Vector openOffsets;
    /**
     * Child nodes from parseChildren, each holding a copy of one complete child TLV; null until
     * then, which childCount reports as zero.
     */
    public Vector children;

    public DerNode() {
        data = ClientContext.EMPTY_BYTES;
        pos = 0;
        markPos = 0;
        markIndex = 0;
        end = 0;
        tag = 0;
        length = 0;
        indefinite = false;
        parentIndef = false;
        endOfContents = false;
        wrapTag = 0;
        buffer = null;
        parent = null;
        definiteLength = true;
        pendingLength = 0;
        openOffsets = new Vector();
        children = null;
        buffer = new ByteArrayOutputStream();
    }

    /**
     * Reader over the whole array with end at data.length; buffer stays null.
     */
    public DerNode(byte[] data) {
        this.data = ClientContext.EMPTY_BYTES;
        this.pos = 0;
        this.markPos = 0;
        this.markIndex = 0;
        this.end = 0;
        this.tag = 0;
        this.length = 0;
        this.indefinite = false;
        this.parentIndef = false;
        this.endOfContents = false;
        this.wrapTag = 0;
        this.buffer = null;
        this.parent = null;
        this.definiteLength = true;
        this.pendingLength = 0;
        this.openOffsets = new Vector();
        this.children = null;
        this.data = data;
        end = data.length;
    }

    public DerNode(byte[] data, int wrapTag) {
        this.data = ClientContext.EMPTY_BYTES;
        this.pos = 0;
        this.markPos = 0;
        this.markIndex = 0;
        this.end = 0;
        this.tag = 0;
        this.length = 0;
        this.indefinite = false;
        this.parentIndef = false;
        this.endOfContents = false;
        this.wrapTag = 0;
        this.buffer = null;
        this.parent = null;
        this.definiteLength = true;
        this.pendingLength = 0;
        this.openOffsets = new Vector();
        this.children = null;
        this.data = data;
        this.wrapTag = wrapTag;
        end = data.length;
    }

    /**
     * Reader that shares data with parent; readContent uses it to walk the children of an
     * indefinite-length element and then copies its pos back into parent.
     */
    public DerNode(byte[] data, int wrapTag, DerNode parent) {
        this.data = ClientContext.EMPTY_BYTES;
        this.pos = 0;
        this.markPos = 0;
        this.markIndex = 0;
        this.end = 0;
        this.tag = 0;
        this.length = 0;
        this.indefinite = false;
        this.parentIndef = false;
        this.endOfContents = false;
        this.wrapTag = 0;
        this.buffer = null;
        this.parent = null;
        this.definiteLength = true;
        this.pendingLength = 0;
        this.openOffsets = new Vector();
        this.children = null;
        this.data = data;
        this.wrapTag = wrapTag;
        this.parentIndef = parent.indefinite;
        end = data.length;
        this.parent = parent;
    }

    /**
     * Scans one TLV from offset 0 with scanTlv and compares where it ends with the array length:
     * strict mode (allOk false) needs an exact cover, while allOk accepts trailing bytes. Example:
     * 30 03 02 01 05 passes both; with an extra FF appended, only allOk passes. An empty array, or
     * one cut inside its header, ends in the caught index exception and returns false.
     */
    public static boolean checkWellFormed(byte[] data, boolean allOk) {
        boolean result = true;
        int size = data.length;
        // The out arrays receive scanTlv's outputs in parameter order: tag, content start, content
        // end, span start, span end.
        int[] depth = new int[1];
        int[] header = new int[1];
        int[] contentEnd = new int[1];
        int[] tagAndLenStart = new int[1];
        int[] tagAndLenEnd = new int[1];
        int pos = 0;
        try {
            if (!scanTlv(data, pos, size, depth, header, contentEnd, tagAndLenStart, tagAndLenEnd)) {
                return false;
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // the bytes run short
            return false;
        }
        if (allOk) {
            if (tagAndLenStart[0] != 0 || tagAndLenEnd[0] > size) {
                result = false;
            }
        } else if ((tagAndLenStart[0] != 0) || (tagAndLenEnd[0] != size)) {
            result = false;
        }
        return result;
    }

    public static boolean isWellFormed(byte[] data) {
        return checkWellFormed(data, false);
    }

    /**
     * Collects each run of decimal digits as one component and treats any other characters as
     * separators, so "1.2.840" and " 1 2 840" both give {1, 2, 840}. The scratch array holds up to
     * 255 components, and each run is parsed as a long and then narrowed to int.
     */
    public static int[] parseOid(String oid) {
        int[] result = new int[255];
        int count = 0;
        int len = oid.length();
        int pos = 0;
        while (pos < len) {
            while ((pos < len) && !Character.isDigit(oid.charAt(pos))) {
                pos++;
            }
            int start = pos;
            while ((pos < len) && Character.isDigit(oid.charAt(pos))) {
                pos++;
            }
            if (pos != start) {
                long value = Long.parseLong(oid.substring(start, pos));
                result[count++] = (int)value;
            }
        }
        int[] trimmed = new int[count];
        System.arraycopy(result, 0, trimmed, 0, count);
        return trimmed;
    }

    /**
     * Writes the tag byte, then either a short-form length below 0x80, or 0x80 plus a byte count
     * followed by the big-endian length. Example: 200 gives 81 C8 and 0x100 gives 82 01 00.
     */
    public static void writeTagAndLength(ByteArrayOutputStream buffer, int tag,
            int length) {
        buffer.write(tag);
        if (length < 0x80) {
            buffer.write(length);
        }
        else {
            int extra = 0;
            // extra ends as one more than the index of the highest nonzero byte, so leading zero
            // bytes of the length are not written.
            for (int i = 0; i < 4; i++) {
                if ((length >>> (8 * i)) != 0) {
                    extra = (i + 1);
                }
            }
            buffer.write(0x80 | extra);
            for (int i = extra; i > 0; i--) {
                buffer.write((length >>> (8 * (i - 1))) & 0xff);
            }
        }
    }

    /**
     * Static form of scanAt: measures the TLV that starts at pos without going past end, and
     * reports its tag, content range and whole span through the one-element arrays. It returns
     * false rather than throwing for a length-of-length over four, a negative length, an element
     * that overruns end, or an indefinite element with no end-of-contents; reading past the array
     * still throws ArrayIndexOutOfBoundsException. Example: 30 03 02 01 05 gives tag 0x30, content
     * 2..5 and span 0..5.
     */
    public static boolean scanTlv(byte[] data, int pos, int end, int[] outTag,
            int[] outContentStart, int[] outContentEnd, int[] outSpanStart,
            int[] outSpanEnd) {
        outSpanStart[0] = pos;
        outTag[0] = data[pos++] & 0xFF;
        int lengthByte = data[pos++] & 0xFF;
        // accept the 00 00 end-of-contents pair, but only as a consumed span
        if ((outTag[0] == 0) && (lengthByte == 0)) {
            outContentStart[0] = pos;
            outContentEnd[0] = pos;
            outSpanEnd[0] = pos;
            return true;
        }
        int contentLength = 0;
        boolean isIndefinite = false;
        // Bit 0x80 selects the long form: the low seven bits give how many length bytes follow,
        // and zero there means indefinite length.
        if ((lengthByte & 0x80) > 0) {
            int lengthOfLength = (lengthByte & ~0x80);
            if (lengthOfLength > 4) {
                return false;
            }
            if (lengthOfLength == 0) {
                isIndefinite = true;
            }
            else {
                for (int i = 0; i < lengthOfLength; i++) {
                    contentLength <<= 8;
                    contentLength |= data[pos++] & 0xFF;
                }
            }
        }
        else {
            contentLength = lengthByte;
        }
        // Four length bytes with the top bit set shift into a negative int, which is refused here.
        if (contentLength < 0) {
            return false;
        }
        outContentStart[0] = pos;
        if (isIndefinite) {
            // Constructed indefinite elements are measured by scanning whole children, so a 00 00
            // inside a child's contents cannot end the parent early.
            if ((outTag[0] & 0x20) == 0x20) {
                // scan constructed children until the end-of-contents marker
                int[] childTag = new int[1];
                int[] childContentStart = new int[1];
                int[] childContentEnd = new int[1];
                int[] childSpanStart = new int[1];
                int[] childSpanEnd = new int[1];
                while (pos < end
                        && scanTlv(data, pos, end, childTag, childContentStart,
                                childContentEnd, childSpanStart, childSpanEnd)) {
                    pos = childSpanEnd[0];
                    if (childTag[0] == 0
                            && (childSpanEnd[0] - childSpanStart[0] == 2)) {
                        // this was the 00 00 end-of-contents; parent ends here
                        outContentEnd[0] = childSpanEnd[0] - 2;
                        outSpanEnd[0] = childSpanEnd[0];
                        return true;
                    }
                }
                return false;
            }
            // scan primitive bytes for a 00 00 end-of-contents pair
            while (pos < (end - 1)) {
                if (((data[pos] & ~0x20) == 0)
                        && ((data[pos + 1] & ~0x20) == 0)) {
                    outContentEnd[0] = pos;
                    outSpanEnd[0] = pos + 2;
                    return true;
                }
                pos++;
            }
            // if no eoc pair was found, nothing more can be determined
            return false;
        }
        // need to make sure the definite length fits in the available data
        int spanEnd = pos + contentLength;
        // A span that ends exactly at end is accepted; one byte more fails.
        if (spanEnd <= end) {
            outContentEnd[0] = spanEnd;
            outSpanEnd[0] = spanEnd;
            return true;
        }
        return false;
    }

    public void setSequenceTag() {
        wrapTag = (0x20 | 0x10); // SEQUENCE constructed
    }

    /**
     * Produces this node's output. With a wrapTag, buffer is wrapped in a definite header, or in
     * tag, 0x80 and a closing 00 00 when a child was indefinite (pendingLength) or definiteLength
     * is false; extra then reports pendingLength plus those two trailing bytes. Without a wrapTag
     * the buffer is returned as is, and extra passes pendingLength on, so appendEncoded switches
     * the enclosing node to the indefinite form too.
     */
    public EncodedResult encode() {
        EncodedResult result = new EncodedResult();
        if (wrapTag != 0) {
            ByteArrayOutputStream temp = new ByteArrayOutputStream();
            try {
                if ((pendingLength > 0) || !definiteLength) {
                    // write tag and indefinite length
                    temp.write(wrapTag);
                    temp.write(0x80);
                    result.extra = pendingLength + 2;
                }
                else {
                    // write tag and definite length
                    writeTagAndLength(temp, wrapTag, buffer.size());
                }
                temp.write(buffer.toByteArray());
                if (result.extra != 0) {
                    temp.write(new byte[2]);
                }
                result.data = temp.toByteArray();
            }
            catch (IOException e) {
                throw new ProtocolException(e);
            }
        }
        else {
            result.data = buffer.toByteArray();
            result.extra = pendingLength;
        }
        return result;
    }

    public boolean atEnd() {
        return !hasMore();
    }

    /**
     * Moves to element index with seekTo and returns a new reader over that element's contents,
     * which carries the element's tag through wrapTag.
     */
    public DerNode seekNode(int index) {
        seekTo(index);
        byte[] data = readContent();
        return new DerNode(data, tag);
    }

    public void endConstructed() {
        closeConstructed(false);
    }

    public byte[] getEncoded() {
        return encode().data;
    }

    /**
     * Reads the next element's content as base-128 subidentifiers, with bit 0x80 marking
     * continuation, stored from slot 1; the first subidentifier is then split by 40 into the first
     * two arcs. Example: content 2A 86 48 gives 42 and 840, then {1, 2, 840}. Empty content yields
     * {0}.
     */
    public int[] readOid() {
        int[] value = new int[255];
        // slot 0 is filled when the first subidentifier is split below
        int count = 1;
        readHeader();
        int nLeft = length;
        if (nLeft == 0) {
            return (new int[]{ 0 });
        }
        int temp = 0;
        while (nLeft > 0) {
            int b = 0;
            do {
                b = readByte();
                // If any of the top seven bits are already set, the next seven-bit shift would
                // lose them, so the value is refused before it overflows.
                if ((0xfe000000 & temp) != 0) {
                    throw new ProtocolException(446,
                            CurveNameLookup.lookup(131, 39, 8));
                }
                temp = (temp << 7) + (b & 0x7f);
                nLeft--;
            } while ((b & 0x80) != 0);
            // Refuses a 256th slot, which keeps writes inside the 255 entries of value.
            if (count == 255) {
                throw new ProtocolException(446, (CurveNameLookup.lookup(
                        170, 32, 118) + 255) + (CurveNameLookup.lookup(202,
                        19, 77)));
            }
            value[count++] = temp;
            temp = 0;
        }
        int[] oid = new int[count];
        System.arraycopy(value, 0, oid, 0, oid.length);
        temp = oid[1];
        oid[0] = temp / 40;
        oid[1] = temp % 40;
        return oid;
    }

    public int childCount() {
        return children == null ? 0 : children.size();
    }

    /**
     * Opens a constructed element: pushes the current buffer size and writes the tag with a 0x80
     * placeholder length, which closeConstructed later patches or keeps as indefinite.
     */
    public void startConstructed(int tag) {
        int offset = buffer.size();
        openOffsets.add(Integer.valueOf(offset));
        try {
            buffer.write(new byte[] { (byte) tag, (byte) 0x80 });
        }
        catch (Exception x) {
            throw new ProtocolException(x);
        }
    }

    public void writeOid(String oid) {
        int[] values = parseOid(oid);
        writeOidInts(values, 6);
    }

    public void writeInteger(byte[] value) {
        writeSignedBytes(value, 2);
    }

    /**
     * Always puts one zero byte before the given bytes, so {0x80} with tag 2 is written as 02 02
     * 00 80; null or empty input is refused.
     */
    public void writeUnsignedBytes(byte[] bytes, int tag) {
        if ((bytes == null) || (bytes.length == 0)) {
            throw new ProtocolException(445, CurveNameLookup.lookup(358, 15,
                    85));
        }
        byte[] temp = new byte[bytes.length + 1];
        temp[0] = (byte) 0;
        System.arraycopy(bytes, 0, temp, 1, bytes.length);
        writeTagged(temp, tag);
    }

    /**
     * Returns the first child whose tag matches, or null; parseChildren must have run first, or
     * there are no children to search.
     */
    public DerNode findChildByTag(int tag) {
        for (int i = 0; i < childCount(); i++) {
            if (getChild(i).tag == tag) {
                return getChild(i);
            }
        }
        return null;
    }

    /**
     * Splits this node into children and recurses into each one, so the whole tree is parsed;
     * primitive children are left with children still null.
     */
    public void parseTree() {
        parseChildren();
        for (int i = 0; i < childCount(); i++) {
            getChild(i).parseTree();
        }
    }

    /**
     * Writes one TLV whose definite length comes from bytes.length; null is refused, but an empty
     * array gives the tag followed by 00.
     */
    public void writeTagged(byte[] bytes, int tag) {
        if (bytes == null) {
            throw new ProtocolException(445, CurveNameLookup.lookup(328, 15,
                    71));
        }
        try {
            writeTagAndLength(buffer, tag, bytes.length);
            buffer.write(bytes);
        }
        catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * Reads the next element and returns its contents. Definite elements are copied directly. A
     * constructed indefinite element is read through a sub-reader that concatenates the contents
     * of each child up to the end-of-contents, and pos is left after the 00 00. Example: 24 80 04
     * 02 AA BB 04 01 CC 00 00 returns AA BB CC with pos at 11. A primitive indefinite element is
     * refused.
     */
    public byte[] readContent() {
        readHeader();
        byte[] outData = null;
        if (!indefinite) {
            // Checked against data.length; code 447 marks running out of bytes, as it does in
            // readByte.
            if (pos + length > data.length) {
                throw new ProtocolException(447,
                        CurveNameLookup.lookup(73, 13, 92));
            }
            outData = new byte[length];
            System.arraycopy(data, pos, outData, 0, length);
            pos += length;
        }
        else if ((tag & 0x20) != 0) {
            // step back over the header and read it again
            pos -= 2;
            // constructed indefinite length encoding
            readHeader();
            // create a sub node just like this one
            DerNode subNode = new DerNode(data, tag, this);
            // An indefinite header is always two bytes, because readHeader returns right after the
            // 0x80, so stepping back by two above re-reads this same header; the sub-reader starts
            // at the first child.
            subNode.pos = pos;
            if (!indefinite) {
                subNode.end = pos + length;
            }
            ByteArrayBuffer buf = new ByteArrayBuffer();
            // for each item inside the sub node add its content
            while (!subNode.atEnd()) {
                // Each child's header is dropped; nested indefinite children recurse through
                // readContent and collapse in the same way.
                buf.append(subNode.readContent());
            }
            // The loop stops at the 00 00 header, whose position hasMore restores, so pos still
            // points at it before the step below.
            if (subNode.atEnd()) {
                if (subNode.parentIndef) {
                    // move the pos to also cover the two trailing zeros
                    subNode.pos += 2;
                }
            }
            else {
                throw new ProtocolException(446,
                        CurveNameLookup.lookup(58, 15, 45));
            }
            // parent is this node here, so copying pos back moves this reader past the whole
            // element.
            if (subNode.parent != null) {
                // the sub node may be doing work inside the parent so we pass
                // the value up
                subNode.parent.pos = subNode.pos;
            }
            outData = buf.toBytes();
        }
        else {
            throw new ProtocolException(446, CurveNameLookup.lookup(86, 15, 1));
        }
        return outData;
    }

    /**
     * Clears the node for reuse as a writer, with a fresh buffer and an empty read state;
     * pendingLength, definiteLength, the three flags and children are not touched.
     */
    public void reset() {
        this.buffer = new ByteArrayOutputStream();
        data = ClientContext.EMPTY_BYTES;
        wrapTag = 0;
        parent = null;
        pos = 0;
        markPos = 0;
        markIndex = 0;
        end = 0;
        tag = 0;
        length = 0;
        openOffsets.clear();
    }

    /**
     * Peeks at the next header without consuming it: pos, length and tag are saved and restored,
     * while indefinite and endOfContents keep the peeked values. It reports false at end, at a 00
     * 00 header, when the element would reach past data (unless parentIndef), or when the header
     * itself runs out of bytes (code 447); other errors propagate.
     */
    public boolean hasMore() {
        boolean hasMore = true;
        int pos = this.pos;
        int length = this.length;
        int tag = this.tag;
        try {
            if (pos < end) {
                readHeader();
                if (!endOfContents) {
                    if (!parentIndef) {
                        // pos + length - 1 is the index of the element's last content byte, and it
                        // must fall inside data.
                        if (this.pos + this.length - 1 >= data.length) {
                            hasMore = false;
                        }
                    }
                }
                else {
                    hasMore = false;
                }
            }
            else {
                hasMore = false;
            }
        }
        catch (ProtocolException x) {
            if (x.code == 447) {
                hasMore = false;
            }
            else {
                throw x;
            }
        }
        this.pos = pos;
        this.length = length;
        this.tag = tag;
        return hasMore;
    }

    /**
     * Reads an INTEGER's content as a signed int. Content longer than four bytes is accepted only
     * if the extra leading bytes are zero; the rest is sign-extended from its first bit. Example:
     * 02 02 FF 7F starts from -1, shifts in FF and 7F, and returns -129.
     */
    public int readInt() {
        readHeader();
        int result = 0;
        if (this.length > 4) {
            for (int i = 0; i < (this.length - 4); i++) {
                if (readByte() != 0) {
                    throw new ProtocolException(446, CurveNameLookup.lookup(13,
                            15, 97));
                }
            }
        }
        // Guards the direct peek at data[pos] below, which does not go through readByte.
        if (pos >= end) {
            throw new ProtocolException(447, CurveNameLookup.lookup(302, 13,
                    75));
        }
        // sign-extend when the most significant bit is set
        if ((data[pos] & 0xff & 0x80) != 0) {
            result = -1;
        }
        for (int i = 0; i < Math.min(this.length, 4); i++) {
            result = (result << 8) | readByte();
        }
        return result;
    }

    /**
     * Replaces data with a copy of the next element's contents and rewinds pos, end and the seek
     * marks, so later reads walk that element's children.
     */
    public void narrowToContent() {
        readHeader();
        if (pos + length > data.length) {
            throw new ProtocolException(447,
                    CurveNameLookup.lookup(0, 13, 40));
        }
        byte[] temp = new byte[length];
        System.arraycopy(data, pos, temp, 0, length);
        data = temp;
        end = length;
        markPos = 0;
        markIndex = 0;
        pos = 0;
    }

    /**
     * Single source of bytes for header and content reads; code 447 here is what hasMore treats as
     * having no more elements.
     */
    public int readByte() {
        if (pos >= end) {
            throw new ProtocolException(447, CurveNameLookup.lookup(315, 13,
                    14));
        }
        return data[pos++] & 0xff;
    }

    /**
     * Places pos at element index by skipping headers plus contents. Forward seeks continue from
     * the cached mark, so seekTo(3) after seekTo(1) skips only two elements; a smaller index
     * restarts from offset 0.
     */
    public void seekTo(int index) {
        if (index < markIndex) {
            markIndex = markPos = 0;
        }
        pos = markPos;
        while (markIndex < index) {
            readHeader();
            // Skipping uses length, which readHeader does not set for indefinite headers, so this
            // walk relies on definite lengths.
            pos += length;
            markIndex++;
        }
        markPos = pos;
    }

    /**
     * Decodes one header at pos into tag, length, indefinite and endOfContents, and leaves pos at
     * the first content byte. Only single-byte tags and at most four length bytes are accepted.
     * Example: 30 82 01 2C sets tag 0x30 and length 300, with pos advanced by four.
     */
    public void readHeader() {
        tag = readByte();
        // Low five bits all set mark a multi-byte tag number, which this reader refuses.
        if ((tag & 0x1f) == 0x1f) {
            throw new ProtocolException(305, CurveNameLookup.lookup(252, 20,
                    59));
        }
        int lengthByte = readByte();
        // A tag and a length byte that are zero apart from bit 0x20 count as end-of-contents;
        // length and indefinite then keep their old values.
        endOfContents = (tag & ~0x20) == 0 && (lengthByte & ~0x20) == 0;
        if (!endOfContents) {
            if ((lengthByte & 0x80) > 0) {
                byte lengthOfLength = (byte) (lengthByte & ~0x80);
                indefinite = (lengthOfLength == 0);
                if (indefinite) {
                    // don't process anything with indef at this level, done in
                    // readContent
                    return;
                }
                if (lengthOfLength > 4) {
                    throw new ProtocolException(446,
                            CurveNameLookup.lookup(272, 15, 89));
                }
                length = 0;
                for (int i = 0; i < lengthOfLength; i++) {
                    length <<= 8;
                    length |= readByte();
                }
            }
            else {
                length = lengthByte;
                indefinite = false;
            }
            // Four length bytes with the top bit set come out negative and are refused.
            if (length < 0) {
                throw new ProtocolException(446,
                        CurveNameLookup.lookup(287, 15, 46));
            }
        }
    }

    /**
     * Reads a BIT STRING's contents and strips the leading unused-bits count, which must be
     * present and no more than 7; a lone count byte gives an empty array. Example: 03 02 00 FF
     * returns {FF}.
     */
    public byte[] readBitString() {
        byte[] value = readContent();
        if ((length == 0) || (value[0] > 7)) {
            throw new ProtocolException(446, CurveNameLookup.lookup(116, 15,
                    70));
        }
        // only the unused-bits byte means an empty bit string
        if (value.length == 1) {
            return ClientContext.EMPTY_BYTES;
        }
        byte[] trimmed = new byte[value.length - 1];
        System.arraycopy(value, 1, trimmed, 0, trimmed.length);
        return trimmed;
    }

    public void finishConstructed() {
        closeConstructed(false);
    }

    public byte[] readContentAt(int index) {
        seekTo(index);
        return readContent();
    }

    /**
     * Like seekNode without the seek: wraps the next element's contents in a new reader that
     * carries its tag.
     */
    public DerNode readSubNode() {
        byte[] data = readContent();
        return new DerNode(data, tag);
    }

    /**
     * Reads an OID and joins its arcs with dots; masking with 0xFFFFFFFFL prints each arc as
     * unsigned.
     */
    public String oidToString() {
        int[] oid = readOid();
        StringBuffer buffer = new StringBuffer();
        int length = oid.length;
        for (int i = 0; i < length; i++) {
            buffer.append(oid[i] & 0xFFFFFFFFL);
            if (i < (length - 1)) {
                buffer.append('.');
            }
        }
        return buffer.toString();
    }

    public DerNode getChild(int index) {
        return (DerNode) children.get(index);
    }

    /**
     * Checks that the TLV at pos spans exactly up to end, records its tag, and, when it is
     * constructed (bit 0x20), splits its contents into child nodes, one per child TLV. Example: 30
     * 06 02 01 05 02 01 07 gives two children, 02 01 05 and 02 01 07, each with tag 0x02. For an
     * indefinite element the content range stops before the 00 00, so that marker never becomes a
     * child.
     */
    public void parseChildren() {
        int[] tag = new int[1];
        int[] contentStart = new int[1];
        int[] contentEnd = new int[1];
        int[] spanStart = new int[1];
        int[] spanEnd = new int[1];
        if (!scanAt(pos, end, tag, contentStart, contentEnd, spanStart, spanEnd)) {
            throw new ProtocolException(446,
                    CurveNameLookup.lookup(424, 13, 23));
        }
        // Trailing bytes after the element are refused.
        if (spanEnd[0] != end) {
            throw new ProtocolException(446,
                    CurveNameLookup.lookup(437, 14, 67));
        }
        this.tag = tag[0];
        if ((this.tag & 0x20) == 0x20) {
            children = new Vector();
            // These locals shadow the fields, so the scan covers only the contents and leaves this
            // node's pos and end untouched.
            int pos = contentStart[0];
            int end = contentEnd[0];
            while (pos < end) {
                if (!scanAt(pos, end, tag, contentStart, contentEnd, spanStart, spanEnd)) {
                    throw new ProtocolException(446,
                            CurveNameLookup.lookup(451, 13, 93));
                }
                // Each child gets its full span, header included, so its own parseChildren can
                // rescan from position 0.
                byte[] parsedBytes = CodecUtil.subArray(data, spanStart[0], spanEnd[0] - spanStart[0]);
                DerNode child = new DerNode(parsedBytes);
                child.tag = tag[0];
                children.add(child);
                pos = spanEnd[0];
            }
        }
    }

    public void writeOctetString(byte[] octets) {
        writeTagged(octets, 4);
    }

    /**
     * Like writeTagged, but requires a first byte of at most 7, the same rule readBitString
     * applies to a bit string's unused-bits count.
     */
    public void writeTaggedChecked(byte[] bytes, int tag) {
        if ((bytes == null) || (bytes.length == 0) || (bytes[0] > 7)) {
            throw new ProtocolException(445, CurveNameLookup.lookup(373, 15,
                    47));
        }
        writeTagged(bytes, tag);
    }

    public void startSequence() {
        startConstructed(0x30);
    }

    public void writeInt(int value) {
        writeIntTagged(value, 2);
    }

    /**
     * Writes value in the fewest two's-complement bytes: while the top nine bits are all zero or
     * all one, the leading byte only repeats the sign and is shifted out. Example: 5 gives 02 01
     * 05, 128 keeps two bytes as 02 02 00 80, and -1 gives 02 01 FF.
     */
    public void writeIntTagged(int value, int tag) {
        int length = 4;
        // drop leading bytes that only repeat the sign bit
        while ((length > 1)
                && (((value & 0xff800000) == 0) || ((value & 0xff800000) == 0xff800000))) {
            value <<= 8;
            length--;
        }
        writeTagAndLength(buffer, tag, length);
        // Bytes are taken from the top of the shifted value, so they come out big-endian.
        for (int i = length; i > 0; i--) {
            buffer.write((byte) ((value & 0xff000000) >>> 24));
            value <<= 8;
        }
    }

    public void writeOidText(String oid) {
        int[] values = parseOid(oid);
        writeOidInts(values, 6);
    }

    /**
     * Copies an encoded child into buffer; a child that reports extra bytes marks this node
     * through pendingLength, so encode gives this node an indefinite length as well.
     */
    public void appendEncoded(EncodedResult encodedNode) {
        if (encodedNode.extra > 0) {
            pendingLength = buffer.size() + encodedNode.extra;
        }
        try {
            this.buffer.write(encodedNode.data);
        }
        catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * Appends node's buffer, preceded by a definite header when node has a wrapTag; unlike encode,
     * it ignores node's pendingLength.
     */
    public void appendNode(DerNode node) {
        try {
            if (node.wrapTag != 0) {
                writeTagAndLength(buffer, node.wrapTag, node.buffer.size());
            }
            buffer.write(node.buffer.toByteArray());
        }
        catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * Pops the newest offset from startConstructed and finishes that header. With longForm true,
     * the 0x80 placeholder stays and 00 00 is appended, giving an indefinite-length element.
     * Otherwise the content length replaces the placeholder, and lengths of 0x80 or more insert
     * extra length bytes after it: 200 bytes turn 30 80 into 30 81 C8, and 300 bytes into 30 82 01
     * 2C. Inserting moves only bytes after the popped offset, so older offsets stay valid.
     */
    public void closeConstructed(boolean longForm) {
        int size = openOffsets.size();
        if (size <= 0) {
            throw new ProtocolException(445, CurveNameLookup.lookup(494, 19,
                    52));
        }
        int offset = ((Integer) openOffsets.lastElement()).intValue();
        openOffsets.removeElementAt(openOffsets.size() - 1);
        if (longForm) {
            try {
                buffer.write(new byte[] { 0, 0 });
            }
            catch (Exception x) {
                throw new ProtocolException(x);
            }
        }
        else {
            // offset now points at the first content byte, one past the placeholder.
            offset += 2;
            int length = buffer.size() - offset;
            byte[] oldValue = buffer.toByteArray();
            byte[] newValue = oldValue;
            if (length < 0x80) {
                newValue[offset - 1] = (byte) length;
            }
            else {
                byte[] lengthBytes = new byte[4];
                int nBytes = 0;
                // Fills lengthBytes from the right, so its last nBytes entries hold the big-endian
                // length.
                while (length > 0) {
                    lengthBytes[3 - nBytes] = (byte) (length & 0xff);
                    length >>= 8;
                    nBytes++;
                }
                // newValue still aliases oldValue here, so this write lands in oldValue, and the
                // first copy below carries it over.
                newValue[offset - 1] = (byte) ((0x80) | nBytes);
                newValue = new byte[oldValue.length + nBytes];
                System.arraycopy(oldValue, 0, newValue, 0, offset);
                System.arraycopy(lengthBytes, 4 - nBytes, newValue, offset,
                        nBytes);
                System.arraycopy(oldValue, offset, newValue, offset + nBytes,
                        oldValue.length - offset);
            }
            // The rebuilt bytes replace the whole buffer.
            buffer.reset();
            try {
                buffer.write(newValue);
            }
            catch (Exception e) {
                throw new ProtocolException(e);
            }
        }
    }

    public void writeRaw(byte[] bytes) {
        try {
            buffer.write(bytes);
        }
        catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * Adds a leading zero when the first byte has its top bit set, so the value still reads as
     * non-negative. Example: {0x80} is written as 02 02 00 80 and {0x7F} as 02 01 7F; an empty
     * array gives 02 00.
     */
    public void writeSignedBytes(byte[] bytes, int tag) {
        if (bytes == null) {
            throw new ProtocolException(445, CurveNameLookup.lookup(343, 15,
                    4));
        }
        boolean usePadding = ((bytes.length > 0) && ((bytes[0] & 0xFF) >= 0x80));
        try {
            writeTagAndLength(buffer, tag, bytes.length + (usePadding ? 1 : 0));
            if (usePadding) {
                buffer.write(0);
            }
            buffer.write(bytes);
        }
        catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * Encodes OID components: the first two become one byte, arc1 * 40 + arc2, and each later one
     * is written in base 128 with 0x80 on every byte but the last. Example: {1, 2, 840} gives 06
     * 03 2A 86 48. With fewer than two components, only a single zero byte is written.
     */
    public final void writeOidInts(int[] oids, int tag) {
        int nOids = oids.length;
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        int start = 2;
        if (nOids < 2) {
            temp.write(0);
            start = 1;
        }
        else {
            temp.write((oids[0] * 40) + oids[1]);
        }
        for (int i = start; i < nOids; i++) {
            int value = oids[i];
            // Negative values and values from 0x7f up take the multi-byte path; for 0x7f itself,
            // no continuation byte is emitted.
            if ((value < 0) || (value >= 0x7f)) {
                // work out how many extra octets we need based on the
                // highest 1 bit in value
                int mask = 0x7F;
                int shift = 0;
                int highMask = 0x7f;
                int highShift = 0;
                // Finds the highest seven-bit group with a set bit; the mask walks 0x7F, 0x3F80
                // and so on until shifting clears it.
                while (mask != 0) {
                    if ((value & mask) != 0) {
                        highShift = shift;
                        highMask = mask;
                    }
                    mask <<= 7;
                    shift += 7;
                }
                // Emits groups from the highest down with the continuation bit set; for 840 this
                // writes 0x86, and the low group 0x48 is then written without the bit.
                while (highMask != 0x7F) {
                    if (highMask == 0x01E00000) {
                        highMask = 0x0FE00000;
                    }
                    temp.write((0x80) | ((value & highMask) >>> highShift));
                    highMask >>>= 7;
                    highShift -= 7;
                }
                value &= highMask;
            }
            temp.write(value);
        }
        byte[] oid = temp.toByteArray();
        try {
            writeTagAndLength(buffer, tag, oid.length);
            buffer.write(oid);
        }
        catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    /**
     * Instance twin of scanTlv over this.data, with the same measuring rules, except that a
     * length-of-length over four or a negative length throws ProtocolException code 446 instead of
     * returning false.
     */
    public final boolean scanAt(int pos, int end, int[] outTag,
            int[] outContentStart, int[] outContentEnd, int[] outSpanStart,
            int[] outSpanEnd) {
        outSpanStart[0] = pos;
        byte[] data = this.data;
        outTag[0] = data[pos++] & 0xFF;
        int lengthByte = data[pos++] & 0xFF;
        // accept the 00 00 end-of-contents pair, but only as a consumed span
        if ((outTag[0] == 0) && (lengthByte == 0)) {
            outContentStart[0] = pos;
            outContentEnd[0] = pos;
            outSpanEnd[0] = pos;
            return true;
        }
        int contentLength = 0;
        boolean isIndefinite = false;
        if ((lengthByte & 0x80) > 0) {
            byte lengthOfLength = (byte)(lengthByte & ~0x80);
            if (lengthOfLength > 4) {
                throw new ProtocolException(446,
                        CurveNameLookup.lookup(464, 15, 69));
            }
            if (lengthOfLength == 0) {
                isIndefinite = true;
            }
            else {
                for (int i = 0; i < lengthOfLength; i++) {
                    contentLength <<= 8;
                    contentLength |= data[pos++] & 0xFF;
                }
            }
        }
        else {
            contentLength = lengthByte;
        }
        if (contentLength < 0) {
            throw new ProtocolException(446,
                    CurveNameLookup.lookup(479, 15, 39));
        }
        outContentStart[0] = pos;
        if (isIndefinite) {
            if ((outTag[0] & 0x20) == 0x20) {
                // scan constructed children until the end-of-contents marker
                int[] childTag = new int[1];
                int[] childContentStart = new int[1];
                int[] childContentEnd = new int[1];
                int[] childSpanStart = new int[1];
                int[] childSpanEnd = new int[1];
                while (pos < end
                        && scanAt(pos, end, childTag, childContentStart,
                                childContentEnd, childSpanStart, childSpanEnd)) {
                    pos = childSpanEnd[0];
                    if (childTag[0] == 0
                            && (childSpanEnd[0] - childSpanStart[0] == 2)) {
                        // this was the 00 00 end-of-contents; parent ends here
                        outContentEnd[0] = childSpanEnd[0] - 2;
                        outSpanEnd[0] = childSpanEnd[0];
                        return true;
                    }
                }
                return false;
            }
            // scan primitive bytes for a 00 00 end-of-contents pair
            while (pos < (end - 1)) {
                if (((data[pos] & ~0x20) == 0)
                        && ((data[pos + 1] & ~0x20) == 0)) {
                    outContentEnd[0] = pos;
                    outSpanEnd[0] = pos + 2;
                    return true;
                }
                pos++;
            }
            // if no eoc pair was found, nothing more can be determined
            return false;
        }
        // need to make sure the definite length fits in the available data
        int spanEnd = pos + contentLength;
        if (spanEnd <= end) {
            outContentEnd[0] = spanEnd;
            outSpanEnd[0] = spanEnd;
            return true;
        }
        return false;
    }

}
