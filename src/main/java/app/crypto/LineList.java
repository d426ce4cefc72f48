package app.crypto;

import java.util.ArrayList;

/** The parts of a dot-separated message, empty parts kept. */
public class LineList {
	public ArrayList<String> items = new ArrayList<>();

	public String get(int i) {
		return items.get(i);
	}

	public int size() {
		return items.size();
	}
}
