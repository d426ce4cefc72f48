/*
 * Holds BER OCTET STRING content (tag 4) and converts it to and from encoded bytes. writeTo writes
 * empty content as a constructed indefinite-length header and any other content as one primitive
 * element. decodeFrom reads the primitive, constructed definite-length and indefinite-length
 * forms, joining the segments into data. It works from header fields (hasSegment, segmentLength,
 * flags, indefinite, done) that are already set and that readSegmentLength updates, and it returns
 * the offset unchanged while the bytes are incomplete.
 */
package app.crypto;

public class BerOctetString extends AddressRecord {
    public int chunkIndex;

    public BerOctetString() {
        this.chunkIndex = 0;
        this.tag = 4;
    }

    public BerOctetString(ContextMarker tag) {
        this.chunkIndex = 0;
        this.tag = 4;
        this.chunkIndex = 0;
    }

    @Override
    public void writeTo(DerNode node) {
        byte[] data = this.data;
        // For empty content, OR-ing 32 sets the constructed bit (4 becomes 36), and definiteLength
        // false gives an indefinite-length header with no segments.
        if (data.length == 0) {
            DerNode decoded = new DerNode();
            decoded.definiteLength = false;
            decoded.wrapTag = this.tag | 32;
            node.appendEncoded(decoded.encode());
            return;
        }
        node.writeTagged(data, this.tag);
    }

    @Override
    public int decodeFrom(byte[] source, int offset) {
        if (!this.indefinite) {
            if (!this.hasSegment) {
                return offset;
            }
            // This is the end of this element's content; if it lies past the buffer end, nothing
            // is consumed.
            int newLimit = this.segmentLength + offset;
            if (newLimit > source.length) {
                return offset;
            }
            // constructed encoding: concatenate the segments
            if ((this.flags & 32) == 32) {
                int validDataPos = offset;
                // Each pass reads one inner header and appends that segment, so segments of 3 and
                // then 2 bytes grow data from 0 to 3 to 5 bytes.
                while (!this.done && validDataPos < newLimit) {
                    this.hasSegment = false;
                    int segmentDataPos = readSegmentLength(source, validDataPos);
                    if (this.done || segmentDataPos > newLimit) {
                        break;
                    } else if (this.hasSegment) {
                        if (this.flags <= 0 || segmentDataPos + this.segmentLength > source.length) {
                            break;
                        }
                        byte[] tmpData = CodecUtil.copyBytes(this.data);
                        this.data = new byte[(tmpData.length + this.segmentLength)];
                        System.arraycopy(tmpData, 0, this.data, 0, tmpData.length);
                        System.arraycopy(source, segmentDataPos, this.data, tmpData.length, this.segmentLength);
                        validDataPos = this.segmentLength + segmentDataPos;
                    } else {
                        this.hasSegment = true;
                        break;
                    }
                }
                // After the loop the outer element counts as complete, so the whole declared
                // length is consumed even if a segment was cut short.
                this.done = true;
                return newLimit;
            }
            this.data = CodecUtil.subArray(source, offset, this.segmentLength);
            offset += this.segmentLength;
        } else {
            while (!this.done) {
                this.hasSegment = false;
                int nextDataPos = readSegmentLength(source, offset);
                // Kept set so that a later call enters the indefinite branch again.
                this.indefinite = true;
                if (this.done) {
                    break;
                } else if (this.hasSegment) {
                    if (this.done) {
                        break;
                    } else if (this.flags <= 0 || nextDataPos + this.segmentLength >= source.length) {
                        // For an incomplete segment, this returns the position after the last
                        // whole segment and keeps the bytes already joined.
                        return offset;
                    } else {
                        byte[] tmpData = CodecUtil.copyBytes(this.data);
                        this.data = new byte[(tmpData.length + this.segmentLength)];
                        System.arraycopy(tmpData, 0, this.data, 0, tmpData.length);
                        System.arraycopy(source, nextDataPos, this.data, tmpData.length, this.segmentLength);
                        offset = this.segmentLength + nextDataPos;
                    }
                } else {
                    this.hasSegment = true;
                    return offset;
                }
            }
        }
        return finish(source, offset);
    }
}
