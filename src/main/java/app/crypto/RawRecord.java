package app.crypto;

// Tagged record storing raw payload bytes
public class RawRecord extends Node {
    public RawRecord() {
        this.type = 3;
    }

    // Wrap provided raw bytes in tagged value
    public RawRecord(byte[] data) {
        // Both constructors set tag 3; writing uses whatever type holds at that time.
        this.type = 3;
        this.data = data;
    }

    // Write the raw bytes with this record's tag
    @Override
    public void writeTo(DerNode out) {
        out.writeTaggedChecked(this.data, this.type);
    }
}
