package app.crypto;

import app.text.TextBuilder;

// Parses key/value entries from text configs
public class ConfigEntry {
    // Entry name and raw value
    public String name = "";
    public String value = "";
    // Marks entries without explicit "="
    public boolean bare = false;
    // Optional numeric index (if present in [n] suffix)
    public int index = -1;
    public String indexText = "";

    // Parse key=value, strip the optional [n] suffix from the key and store its text
    public ConfigEntry(String line) {
        // Null or empty lines keep the defaults: empty name and value, not bare, index -1.
        if (line != null && line.length() != 0) {
            // Parse key=value, handle trailing quotes, and extract optional [index]
            int equalsPos = line.indexOf("=");
            // Without "=" the whole trimmed line becomes the name and the value stays empty.
            if (equalsPos == -1) {
                this.bare = true;
                this.name = line.trim();
            } else {
                this.name = line.substring(0, equalsPos).trim();
                // A line ending in "=" leaves the value empty.
                if (equalsPos < line.length() - 1) {
                    this.value = line.substring(equalsPos + 1).trim();
                }

                // Only a leading quote triggers stripping, and the trailing quote is removed only
                // if present. A value of "abc or "abc" both become abc.
                if (this.value.startsWith("\"")) {
                    int end = this.value.length();
                    if (end > 1 && this.value.charAt(end - 1) == '"') {
                        --end;
                    }

                    this.value = this.value.substring(1, end);
                }
            }

            // Parse [n] suffix and strip from name
            int openPos = this.name.indexOf("[");
            // a[3]b gives name ab and indexText 3. Without "]", everything after "[" becomes
            // indexText and the name keeps only the text before it.
            if (openPos != -1) {
                int closePos = this.name.indexOf("]", openPos);
                if (closePos < 0) {
                    closePos = this.name.length();
                }

                if (closePos != openPos) {
                    this.indexText = this.name.substring(openPos + 1, closePos).trim();
                }

                this.name = this.name.substring(0, openPos) + (closePos != this.name.length() ? this.name.substring(closePos + 1) : "");
            }

        }
    }

    // Return raw value string
    public String getValue() {
        return this.value;
    }

    // Parse numeric or 0x hex value as long
    public long getLongValue() {
        // Lowercasing first lets 0X1F parse as hex. Any parse failure becomes a ProtocolException
        // with code 202 carrying the entry name and value.
        String value = this.value.toLowerCase().trim();
        try {
            if (value.startsWith("0x")) {
                return CodecUtil.parseHexLong(value.substring(2));
            }
            return Long.parseLong(value);
        } catch (Exception e) {
            throw new ProtocolException(202, TextBuilder.join(new StringBuilder().append(TextPool.get(90, 26, 84)).append(this.name).append(TextPool.get(116, 4, 30)), this.value, "]"));
        }
    }

    // Return raw value string (same as getValue)
    public String getText() {
        return this.value;
    }

    // Return cached index, parsing indexText if needed
    public int getIndex() {
        // Parsed lazily and cached. A non-numeric indexText keeps -1, and parsing is retried on
        // every call.
        if (this.index < 0) {
            try {
                this.index = Integer.parseInt(this.indexText);
            } catch (Exception ignored) {
            }
        }
        return this.index;
    }

    // True if entry name matches given name
    public boolean matchesName(String other) {
        return CodecUtil.equalsIgnoreCaseText(this.name, other);
    }

    // Parse value as int: flag words give 1 or 0, otherwise decimal or 0x hex
    public int getIntValue() {
        String text = this.value.toLowerCase().trim();
        // Flag words are compared after lowercasing and trimming, so " NO " yields 0.
        if (text.equals("1") || text.equals(TextPool.get(45, 3, 28)) || text.equals(TextPool.get(48, 4, 94))) {
            return 1;
        } else if (!text.equals("0") && !text.equals("no") && !text.equals(TextPool.get(52, 5, 25))) {
            try {
                return text.startsWith("0x") ? (int) CodecUtil.parseHexInt(text.substring(2)) : Integer.parseInt(text);
            } catch (Exception e) {
                throw new ProtocolException(202, TextBuilder.join(new StringBuilder().append(TextPool.get(57, 29, 4)).append(this.name).append(TextPool.get(86, 4, 96)), this.value, "]"));
            }
        } else {
            return 0;
        }
    }

    // Return entry name
    public String getName() {
        return this.name;
    }

    // Parse boolean value; throws if the value is not recognized
    public boolean getBoolValue() {
        String text = this.value.toLowerCase().trim();
        // Unlike getIntValue, numbers other than 1 and 0 are rejected here.
        if (!text.equals("1") && !text.equals(TextPool.get(0, 3, 25)) && !text.equals(TextPool.get(3, 4, 73))) {
            if (!text.equals("0") && !text.equals("no") && !text.equals(TextPool.get(7, 5, 73))) {
                throw new ProtocolException(202, TextBuilder.join(new StringBuilder().append(TextPool.get(12, 29, 120)).append(this.name).append(TextPool.get(41, 4, 25)), this.value, "]"));
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    // True if entry had no "=" sign
    public boolean isBare() {
        return this.bare;
    }
}
