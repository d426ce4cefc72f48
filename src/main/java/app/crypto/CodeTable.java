package app.crypto;

import java.util.ArrayList;
import java.util.List;

/** The bit codes (byte[] of 0/1 per bit) and their symbols (Character) that BitCodeTrie loads, index by index. */
public class CodeTable {
	public static List codes = new ArrayList();
	public static List symbols = new ArrayList();
}
