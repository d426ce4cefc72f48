package app.crypto;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * JSON parser and document of JsonWriter. Text arrives in pieces through feed or whole through
 * parseText; once it forms a complete document it is kept as a tree of nodes.
 * Paths select nodes: "/" + rootName starts at the root, then each segment is a member name,
 * "[n]" (the n-th child, counted from 1), "name[n]" (the n-th member of that name), "*" or "*[n]"
 * (the n-th child of any name), or ".." (the parent). A path without a leading "/" starts at the
 * current node.
 */
public class JsonState {
	/** One value of the document. */
	public static class Node {
		/** Member name; rootName for the root and elementName for array items. */
		public String text;
		/** 0 object, 1 array, 2 string, 3 number, 4 true/false, 5 null. */
		public int type;
		/** Decoded string, or the literal of a number, boolean or null. */
		public String value = "";
		/** The value's JSON text is document[start, end). */
		public int start, end;
		public int level;
		public Node parent;
		public List<Node> children = new ArrayList<>();
	}

	private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

	/** Thrown inside the parser when the text ends before the document does. */
	private static final class Incomplete extends RuntimeException {
		Incomplete() {
			super(null, null, false, false);
		}
	}

	public JsonWriter owner;
	public Object context;

	public boolean treeEnabled = true;
	public int style = 0;
	public boolean lenient = false;
	public boolean keepRawText = false;
	public boolean allowDuplicateKeys = true;
	public boolean checkEncoding = false;
	public boolean retainValues = false;
	public int depthLimit = 0;
	public boolean compact = false;
	public String rootName = "";
	public String elementName = "";
	public int pathMode = 0;
	public boolean strict = false;
	public boolean rawValues = false;
	public boolean initialized = false;

	/** The parser's position while parsing: member names, or "" and the item index for array items. */
	public PathStack path = new PathStack();
	public Node root = null;
	public Node currentNode = null;
	public String currentPath = "";
	/** JSON text of the current node. */
	public String rawText = "";

	public StringBuilder text = new StringBuilder();
	private String document = "";
	private int pos;

	public JsonState(JsonWriter owner, Object context) {
		this.owner = owner;
		this.context = context;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public void setPathMode(int pathMode) {
		this.pathMode = pathMode;
	}

	public void toggleInitialized() {
		initialized = !initialized;
	}

	/** Drops the document. */
	public void release() {
		root = null;
		currentNode = null;
		rawText = "";
		document = "";
	}

	/** Drops the document and any text fed so far. */
	public void reset() {
		release();
		text.setLength(0);
		path.depth = 0;
		currentPath = "";
	}

	/** Adds text; the document is built as soon as the text holds all of it. Malformed text throws 204. */
	public void feed(char[] buf, int off, int len) {
		text.append(buf, off, len);
		parse(false);
	}

	/** Parses a whole document. Malformed or incomplete text throws 204. */
	public void parseText(String s) {
		reset();
		text.append(s);
		parse(true);
	}

	private void parse(boolean last) {
		document = text.toString();
		pos = 0;
		path.depth = 0;
		try {
			skipSpace();
			Node node = parseValue(null, rootName, 0);
			skipSpace();
			if (pos < document.length()) {
				fail("text after the document");
			}
			root = node;
			select(root);
		} catch (Incomplete e) {
			if (last) {
				fail("unexpected end of the document");
			}
		}
	}

	private void fail(String message) {
		currentPath = stackPath();
		throw new ProtocolException(204, "JSON: " + message + " at offset " + pos + " " + currentPath);
	}

	private String stackPath() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < path.depth; i++) {
			sb.append(path.names[i].length() > 0 ? "/" + path.names[i] : "/[" + path.indices[i] + "]");
		}
		return sb.toString();
	}

	private char peek() {
		if (pos >= document.length()) {
			throw new Incomplete();
		}
		return document.charAt(pos);
	}

	private char next() {
		char c = peek();
		pos++;
		return c;
	}

	private void skipSpace() {
		while (pos < document.length() && " \t\r\n".indexOf(document.charAt(pos)) >= 0) {
			pos++;
		}
	}

	private Node parseValue(Node parent, String name, int level) {
		if (depthLimit > 0 && level > depthLimit) {
			fail("nesting deeper than " + depthLimit);
		}
		Node node = new Node();
		node.text = name;
		node.parent = parent;
		node.level = level;
		node.start = pos;
		char c = peek();
		if (c == '{' || c == '[') {
			boolean object = c == '{';
			node.type = object ? 0 : 1;
			char close = object ? '}' : ']';
			pos++;
			skipSpace();
			if (peek() == close) {
				pos++;
			} else {
				for (int index = 1; ; index++) {
					skipSpace();
					String key = elementName;
					if (object) {
						if (peek() != '"') {
							fail("member name expected");
						}
						key = parseString();
						skipSpace();
						if (next() != ':') {
							fail("':' expected");
						}
						skipSpace();
					}
					path.push(object ? key : "", object ? 0 : index);
					node.children.add(parseValue(node, key, level + 1));
					path.pop();
					skipSpace();
					char d = next();
					if (d == close) {
						break;
					}
					if (d != ',') {
						pos--;
						fail("',' or '" + close + "' expected");
					}
				}
			}
		} else if (c == '"') {
			node.type = 2;
			node.value = parseString();
		} else if (c == 't' || c == 'f' || c == 'n') {
			String word = c == 't' ? "true" : (c == 'f' ? "false" : "null");
			for (int i = 0; i < word.length(); i++) {
				if (next() != word.charAt(i)) {
					pos--;
					fail("unknown literal");
				}
			}
			node.type = c == 'n' ? 5 : 4;
			node.value = word;
		} else if (c == '-' || (c >= '0' && c <= '9')) {
			while (pos < document.length() && "+-.eE0123456789".indexOf(document.charAt(pos)) >= 0) {
				pos++;
			}
			node.type = 3;
			node.value = document.substring(node.start, pos);
			if (!NUMBER.matcher(node.value).matches()) {
				fail("malformed number");
			}
		} else {
			fail("unexpected character '" + c + "'");
		}
		node.end = pos;
		return node;
	}

	private String parseString() {
		pos++;
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = next();
			if (c == '"') {
				return sb.toString();
			}
			if (c < 0x20) {
				pos--;
				fail("control character in a string");
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = next();
			int k = "\"\\/bfnrt".indexOf(e);
			if (k >= 0) {
				sb.append("\"\\/\b\f\n\r\t".charAt(k));
			} else if (e == 'u') {
				if (pos + 4 > document.length()) {
					throw new Incomplete();
				}
				try {
					sb.append((char) Integer.parseInt(document.substring(pos, pos + 4), 16));
				} catch (NumberFormatException nfe) {
					fail("bad \\u escape");
				}
				pos += 4;
			} else {
				pos--;
				fail("bad escape");
			}
		}
	}

	// ---- navigation

	private void select(Node node) {
		currentNode = node;
		rawText = document.substring(node.start, node.end);
		currentPath = pathOf(node);
	}

	private String pathOf(Node node) {
		if (node.parent == null) {
			return "/" + rootName;
		}
		return pathOf(node.parent) + "/[" + (node.parent.children.indexOf(node) + 1) + "]";
	}

	private Node find(String p) {
		if (root == null || p == null) {
			return null;
		}
		Node node = currentNode == null ? root : currentNode;
		String[] segments = p.split("/", -1);
		int i = 0;
		if (p.startsWith("/")) {
			if (!segments[1].equals(rootName)) {
				return null;
			}
			node = root;
			i = 2;
		}
		for (; i < segments.length && node != null; i++) {
			String seg = segments[i];
			if (seg.isEmpty() || seg.equals(".")) {
				continue;
			}
			if (seg.equals("..")) {
				node = node.parent;
				continue;
			}
			String name = seg;
			int wanted = 1;
			int k = seg.indexOf('[');
			if (k >= 0 && seg.endsWith("]")) {
				name = seg.substring(0, k);
				try {
					wanted = Integer.parseInt(seg.substring(k + 1, seg.length() - 1).trim());
				} catch (NumberFormatException e) {
					return null;
				}
			}
			boolean any = name.isEmpty() || name.equals("*");
			Node found = null;
			int count = 0;
			for (Node child : node.children) {
				if ((any || child.text.equals(name)) && ++count == wanted) {
					found = child;
					break;
				}
			}
			node = found;
		}
		return node;
	}

	public boolean hasPath(String p) {
		return find(p) != null;
	}

	/** True when the path exists; the node it names becomes the current node. */
	public boolean contains(String p) {
		Node node = find(p);
		if (node != null) {
			select(node);
		}
		return node != null;
	}

	/** Makes the node the current one: 210 without a document, 207 when the path names nothing. */
	public void selectPath(String p) {
		if (root == null) {
			throw new ProtocolException(210, "JSON: no document");
		}
		Node node = find(p);
		if (node == null) {
			throw new ProtocolException(207, "JSON: no node at " + p);
		}
		select(node);
	}

	/** Value of the current node: the decoded string, the literal, or the JSON text of an object or array. */
	public String getValue() {
		if (currentNode == null) {
			return "";
		}
		return currentNode.type <= 1 ? rawText : currentNode.value;
	}

	public int getLevel() {
		return currentNode == null ? 0 : currentNode.level;
	}

	// ---- writer helpers

	/** JSON string escapes; "/" as "\/" when escapeSlash; non-ASCII as \\uXXXX when asciiOnly. */
	public static String escape(String s, boolean escapeSlash, boolean asciiOnly) {
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int k = "\"\\\b\f\n\r\t".indexOf(c);
			if (k >= 0) {
				sb.append('\\').append("\"\\bfnrt".charAt(k));
			} else if (c == '/' && escapeSlash) {
				sb.append("\\/");
			} else if (c < 0x20 || (asciiOnly && c > 0x7e)) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The number text without surrounding space; text that is not a JSON number throws 10232. */
	public static String normalizeNumber(String s) {
		String t = s == null ? "" : s.trim();
		if (!NUMBER.matcher(t).matches()) {
			throw new ProtocolException(10232, "JSON: not a number: " + s);
		}
		return t;
	}
}
