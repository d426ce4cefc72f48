/*
 * Holds a named value with a kind and flags. The name and value are kept as text in byte
 * accumulators and handed back as strings. The empty constructor leaves kind at 0 and flags at 2.
 */
package app.crypto;

public class NamedEntry extends BaseValue {
    public ByteAccumulator nameText = new ByteAccumulator();
    public ByteAccumulator valueText = new ByteAccumulator();
    public int kind = 0;
    public int flags = 2;

    public NamedEntry() {
    }

    public NamedEntry(String name, String value, int flags, int kind) {
        this.nameText.setText(name);
        this.valueText.setText(value);
        this.kind = kind;
        this.flags = flags;
    }

    public String getValue() {
        return this.valueText.toText();
    }

    public String getName() {
        return this.nameText.toText();
    }
}
