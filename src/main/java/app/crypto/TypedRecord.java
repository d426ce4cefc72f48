/*
 * Reads and writes a context-tagged name record whose content is kept as a string. parse takes the
 * kind from the low four bits of the first byte, parses an inner node chosen by that kind, and
 * turns its content into text. Kind 7 becomes dotted decimal, and kind 0 with the principal-name
 * identifier is read up to its first zero byte. writeTo reverses this for kinds 1, 2, 6 and 7 and
 * throws for all others.
 */
package app.crypto;

// Tagged name record; the contained node's value is kept as a string
public class TypedRecord extends Node {
    // Parsed string value
    public String value = "";
    // Record kind (low four bits of the tag)
    public int kind;

    public TypedRecord() {
        this.kind = 0;
        this.type = 160;
    }

    // Parse typed record and map to specific value format
    @Override
    public int parse(byte[] input, int offset) {
        // At or past the end of input nothing is consumed and the offset comes back unchanged.
        if (offset >= input.length) {
            return offset;
        }

        // Parse contained node and interpret based on kind
        Node inner = new Node();
        this.kind = input[offset] & 255 & 15;
        // Kinds 1, 2, 6 and 7 all parse as AddressRecord, while 0 gets a SecurityRecord. Any
        // other kind is read by the generic node, which keeps its content octets.
        if (this.kind != 0) {
            if (this.kind != 1) {
                if (this.kind != 2) {
                    if (this.kind != 6) {
                        if (this.kind == 7) {
                            inner = new AddressRecord();
                        }
                    } else {
                        inner = new AddressRecord();
                    }
                } else {
                    inner = new AddressRecord();
                }
            } else {
                inner = new AddressRecord();
            }
        } else {
            inner = new SecurityRecord();
        }

        // The record's tag is rebuilt as 128 plus the kind, while the inner node keeps the full
        // first byte as its tag.
        this.type = 128 | this.kind;
        inner.type = input[offset] & 255;
        int next = inner.parse(input, offset);
        // If the inner parse fails, the original offset is returned and value keeps its previous
        // contents.
        if (!inner.valid) {
            return offset;
        } else {
            // Determine string representation by kind
            if (this.kind != 0) {
                if (this.kind == 7) {
                    if (inner.data.length != 4) {
                        throw new ProtocolException(446, Labels.get(845, 15, 78));
                    }

                    // Each byte is masked to 0..255, so a byte 0xFF prints as 255 rather than -1.
                    this.value = (inner.data[0] & 255) + "." + (inner.data[1] & 255) + "." + (inner.data[2] & 255) + "." + (inner.data[3] & 255);
                } else {
                    this.value = CodecUtil.newStringFromBytes(inner.data);
                }
            } else {
                SecurityRecord record = (SecurityRecord) inner;
                if (record.header.value.equals(PkcsOids.USER_PRINCIPAL_NAME)) {
                    byte[] bytes = record.data.value.data;

                    int end;
                    // The scan stops at the first zero byte or at the end, so trailing zero
                    // padding is left out of the string.
                    for (end = 0; end < bytes.length && bytes[end] != 0; ++end) {
                        ;
                    }

                    this.value = CodecUtil.newStringRange(bytes, 0, end);
                } else {
                    this.value = CodecUtil.newStringFromBytes(inner.data);
                }
            }

            // The record's offset and length come from the inner node before parsing advances from
            // next.
            this.offset = inner.offset;
            this.length = inner.length;
            return this.advance(input, next);
        }
    }

    @Override
    public void writeTo(DerNode out) {
        DerNode encoded = new DerNode();
        encoded.wrapTag = this.type;
        // The kind comes from the tag's low four bits; the constructor's default tag 160 gives
        // kind 0, which throws below.
        this.kind = encoded.wrapTag & 15;
        if (this.kind != 1 && this.kind != 2 && this.kind != 6) {
            if (this.kind != 7) {
                throw new ProtocolException(Labels.get(815, 15, 96) + this.type + Labels.get(830, 15, 50));
            }

            String[] parts = CodecUtil.splitTokensDefault(this.value, ".");
            if (parts.length != 4) {
                throw new ProtocolException(this.value + Labels.get(801, 14, 69));
            }

            // Each part is parsed as an int and cut to its low 8 bits, so "256" writes 0, and a
            // non-numeric part throws NumberFormatException.
            encoded.writeRaw(new byte[]{(byte) (Integer.parseInt(parts[0]) & 255), (byte) (Integer.parseInt(parts[1]) & 255), (byte) (Integer.parseInt(parts[2]) & 255), (byte) (Integer.parseInt(parts[3]) & 255)});
        } else {
            encoded.writeRaw(this.value.getBytes());
        }
        out.appendEncoded(encoded.encode());
    }
}
