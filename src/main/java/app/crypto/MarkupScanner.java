/*
 * Scans markup text incrementally: appendInput adds each chunk to one StringBuilder buffer, and
 * tokenize walks it one character at a time as a state machine. The current state and a set of int
 * offsets into the buffer are kept in fields, so a tag, comment or entity split across two chunks
 * resumes where the last call stopped. Start and end tags, attributes, text, entity references,
 * comments, processing instructions, declarations and marked sections are reported to an optional
 * MarkupListener. Optionally a TreeNode tree is built and namespace prefixes are resolved through
 * nsScope and namespaceStack. processCommand reads and sets options by name. resetState must run
 * before scanning; the constructor calls it.
 */
package app.crypto;

import app.text.TextBuilder;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Subclass of Config: processCommand passes command names it does not recognise on to Config, and
 * onError and onFlagChanged override Config's versions.
 */
public class MarkupScanner extends Config {
	/**
	 * Result of the last findNodeByPath call, returned again when the same rooted path is asked
	 * for next.
	 */
	public TreeNode lastNode;
	/**
	 * Path of the last findNodeByPath call; appendInput and emitStartTag set it to "" so the next
	 * lookup is not answered from the cache.
	 */
	public String lastLookup;

	/**
	 * Used only for processing instructions in state 21: it is applied to the text after the first
	 * space, and groups 1 and 3 of each match become a pseudo-attribute's name and value.
	 */
	public static RegexCompiler attrPattern = new RegexCompiler(StringTable.decode(0, 54, 42), 0);
	/**
	 * Compared case-insensitively with start and end tag names; between its start and end tag,
	 * inRawText is set and a '<' only starts markup when '/' follows it.
	 */
	public static final String RAW_TEXT_ELEMENT = StringTable.decode(54, 6, 8);
	/**
	 * When namespaceAware, an attribute whose name begins with this prefix is taken as a namespace
	 * declaration rather than a normal attribute.
	 */
	public static final String NAMESPACE_ATTR_PREFIX = StringTable.decode(60, 5, 14);

	/**
	 * Message prefix for error 201; the offending end tag name is appended to it.
	 */
	public static final String UNMATCHED_END_MSG;

	// Character classes: 0x1 whitespace, 0x2 name start, 0x4 name character
	public static final byte[] CHAR_FLAGS;
	/**
	 * Starts out as the shared static table. Enabling allowDigitNames gives this instance its own
	 * copy, so CHAR_FLAGS itself is never modified. There are 65536 entries, so any char is a
	 * valid index.
	 */
	public byte[] charFlags = CHAR_FLAGS;

	/**
	 * Current tokenize state, kept between calls: 0 text, 8 whitespace after markup, 2 after '<',
	 * 1 tag name, 3 to 7 attributes, 11 and 12 quoted values, 13 and 29 end tags, 14 to 17 entity
	 * references, 19, 20, 30 and 31 comments, 21 processing instructions, 22, 23 and 26 to 28
	 * declarations, 24 and 25 marked sections.
	 */
	public int state = 0;

	/**
	 * Turns buffer ranges into tag and attribute name strings; resetState replaces it with a fresh
	 * instance.
	 */
	public NameCache nameFactory = null;

	/**
	 * Name of the last start tag; emitEndTag reuses it for an empty element such as <br/>.
	 */
	public String tagName = null;
	public String attrName = null;

	/**
	 * All positions are indices into buffer. bufferEnd is the next character to scan. markupStart
	 * is the '<' of the last tag. markStart is the start of the data still needed, so everything
	 * before it may be deleted. rawEnd ends the last consumed construct. discardedLength counts
	 * deleted characters. contentStart/contentEnd is the pending text range. nameStart/nameEnd
	 * hold a name, value or comment body. refStart/refEnd hold an entity name without '&' and the
	 * terminator.
	 */
	public int markupStart, bufferEnd, markStart,
		rawEnd, discardedLength, contentStart, contentEnd,
		nameStart, nameEnd, refStart, refEnd;

	/**
	 * Holds all input not yet discarded; when reportText is true, appendInput never deletes from
	 * it.
	 */
	public StringBuilder buffer = null;

	/**
	 * Enables prefix resolution, the end-tag matching in emitEndTag and the stricter errors in
	 * states 6 and 18.
	 */
	public boolean namespaceAware = false;
	/**
	 * When set, emitStartTag creates a TreeNode for each element and text is appended to
	 * currentNode.content.
	 */
	public boolean buildTree = false;
	/**
	 * When false, appendInput deletes consumed input before markStart, and decodeEntity only
	 * decodes if parseMode is 1.
	 */
	public boolean reportText = true;
	/**
	 * Only read in state 2, where, together with non-lenient mode, it makes a '<' that does not
	 * start markup an error.
	 */
	public boolean strictNesting = true;
	/**
	 * Keeps isLenient true even when namespaceAware is on, which skips the name-character checks.
	 */
	public boolean lenientNames = false;
	/**
	 * Lets state 31 accept a '--' inside a comment that is followed by '-' or whitespace instead
	 * of '>'.
	 */
	public boolean relaxedComments = false;

	/**
	 * Names of open elements, kept only when namespaceAware; emitEndTag requires each end tag to
	 * equal the last entry.
	 */
	public Vector openElements = null;
	/**
	 * Namespace declarations gathered for the next element; emitStartTag hands the vector to the
	 * new TreeNode and starts a new one.
	 */
	public Vector namespaceDecls = null;
	public NamespaceScope nsScope = null;
	public boolean recordNamespaces = true;
	/**
	 * When true, setCurrentPath calls activate on the node it selects.
	 */
	public boolean autoCreate = true;
	/**
	 * Attributes of the tag being scanned; a new vector is made at each '<' unless skipRecording
	 * is set, and emitStartTag hands it to the new TreeNode.
	 */
	public Vector pendingAttrs = null;
	/**
	 * First element created while building the tree; currentNode moves down at start tags and back
	 * to the parent at end tags.
	 */
	public TreeNode rootNode = null;
	public TreeNode currentNode = null;

	/**
	 * Bit 0x1 is read by reportsWarnings and bit 0x2 by reportsErrors; both are set by default.
	 * When a bit is clear, the matching unbound-prefix problem throws ProtocolException instead of
	 * going to onError.
	 */
	public int reportFlags = 0x3;
	/**
	 * When set, each '\n' in text flushes the text before it with option 3.
	 */
	public boolean stripNewlines = true;
	public boolean inRawText = false;
	public boolean trimWhitespace = false;
	public boolean keepText = false;
	/**
	 * Collects an attribute value that contains entity references: the literal pieces and decoded
	 * references are appended in order, and currentValue adds the final tail.
	 */
	public StringBuffer entityBuffer = new StringBuffer();
	public boolean inEntity = false;

	/**
	 * May be null; every notification checks it first.
	 */
	public MarkupListener handler = null;
	/**
	 * When set, tokenize ends by calling rethrowPending from Config.
	 */
	public boolean autoClose = true;
	public boolean allowDigitNames = false;
	/**
	 * Turns off '&' handling in text and in quoted attribute values; unquoted values still decode
	 * references.
	 */
	public boolean noEntities = false;
	/**
	 * When false, and no namespace resolution applies, local names lose everything up to the first
	 * ':'.
	 */
	public boolean keepCase = true;
	/**
	 * When true, handler.entityReference is not called, so the handler cannot replace decoded
	 * references.
	 */
	public boolean keepEntities = false;
	/**
	 * When set, attribute values are read but not stored, and pendingAttrs is neither renewed nor
	 * filled.
	 */
	public boolean skipRecording = false;
	/**
	 * A value of 1 makes decodeEntity decode references even when reportText is false.
	 */
	public int parseMode = 0;

	// Fields for namespace handling

	public Stack<TextSet> namespaceStack = new Stack<>();

	/**
	 * A listener that is not a MarkupListener is ignored. The collections are created before
	 * resetState because resetState calls clear on them.
	 */
	public MarkupScanner(Object listener, Object log) {
		super(log);
		if (listener instanceof MarkupListener) {
			this.handler = (MarkupListener) listener;
		}
		openElements = new Vector();
		nsScope = new NamespaceScope();
		pendingAttrs = new Vector();
		namespaceDecls = new Vector();
		resetState();
	}

	@Override
	public void onFlagChanged(boolean value) {
		openElements = null;
		nsScope = null;
		pendingAttrs = null;
		namespaceDecls = null;
		nameFactory = null;
		rootNode = null;
		currentNode = null;
		buffer = null;
	}

	@Override
	public String processCommand(ConfigEntry entry) {
		boolean bare = entry.bare;
		if (entry.matchesName(StringTable.decode(89, 26, 39))) {
			if (bare) {
				return TextBuilder.newBuilder("").append((reportFlags & 0x1) != 0).toString();
			}
			// Clearing uses a mask: 0x3 & 0xFFFFFFFE gives 0x2, so bit 0x2 is kept.
			reportFlags = (entry.getBoolValue()) ? (reportFlags | 0x1) : (reportFlags & 0xFFFFFFFE);
			return "";
		}
		if (entry.matchesName(StringTable.decode(115, 24, 97))) {
			if (bare) {
				return TextBuilder.newBuilder("").append((reportFlags & 0x2) != 0).toString();
			}
			reportFlags = (entry.getBoolValue()) ? (reportFlags | 0x2) : (reportFlags & 0xFFFFFFFD);
			return "";
		}
		if (entry.matchesName(StringTable.decode(139, 12, 75))) {
			if (bare) {
				return TextBuilder.newBuilder("").append(reportText).toString();
			}
			reportText = entry.getBoolValue();
			return "";
		}
		if (entry.matchesName(StringTable.decode(151, 22, 118))) {
			if (bare) {
				return TextBuilder.newBuilder("").append(keepEntities).toString();
			}
			keepEntities = entry.getBoolValue();
			return "";
		}
		if (entry.matchesName(StringTable.decode(173, 12, 6))) {
			if (bare) {
				return TextBuilder.newBuilder("").append(relaxedComments).toString();
			}
			relaxedComments = entry.getBoolValue();
			return "";
		}
		if (entry.matchesName(StringTable.decode(185, 17, 69))) {
			if (bare) {
				return TextBuilder.newBuilder("").append(autoCreate).toString();
			}
			autoCreate = entry.getBoolValue();
			return "";
		}
		if (entry.matchesName(StringTable.decode(202, 15, 97))) {
			if (bare) {
				return "";
			}
			// Namespace declaration in the form prefix:uri
			String value = entry.value;
			// Splits at the first ':', so "a:urn:x:y" gives prefix "a" and reference "urn:x:y"; a
			// value without ':' changes nothing.
			int k = value.indexOf(":");
			if (k > -1) {
				String namespace = value.substring(0, k);
				String reference = value.substring(k + 1);
				PrefixedName nsDecl = new PrefixedName(reference, namespace);
				if (recordNamespaces) {
					namespaceDecls.add(nsDecl);
				}
				// While elements are open, the binding only fills an empty URI on open elements
				// with this prefix and returns, so nsScope is not changed; only with nothing open
				// is it declared in nsScope.
				int nsl = namespaceStack.size();
				if (nsl > 0) {
					for (int i = 0; i < nsl; i++) {
						TextSet qTokens = namespaceStack.get(i);
						if (qTokens.prefix.equals(namespace) && qTokens.namespaceUri.equals("")) {
							qTokens.namespaceUri = reference;
						}
					}
					return "";
				}
				nsScope.declare(nsDecl);
			}
			return "";
		}
		if (entry.matchesName(StringTable.decode(217, 18, 62))) {
			if (bare) {
				return TextBuilder.newBuilder("").append(trimWhitespace).toString();
			}
			trimWhitespace = entry.getBoolValue();
			return "";
		}
		if (entry.matchesName(StringTable.decode(235, 16, 9))) {
			if (bare) {
				return TextBuilder.newBuilder("").append(keepText).toString();
			}
			keepText = entry.getBoolValue();
			return "";
		}
		if (entry.matchesName(StringTable.decode(251, 8, 4)) && !bare) {
			// Tells whether the path exists in the tree
			String path = entry.value;
			// A null, empty or "." path answers false without a lookup; otherwise the tree must
			// exist and findNodeByPath must find a node.
			boolean isParsed = (path != null) && !path.equals("") && !path.equals(".");
			return TextBuilder.newBuilder("").append(isParsed && rootNode != null && findNodeByPath(path) != null).toString();
		}
		if (entry.matchesName(StringTable.decode(259, 21, 97))) {
			if (bare) {
				return TextBuilder.newBuilder("").append(autoClose).toString();
			}
			autoClose = entry.getBoolValue();
			return "";
		}
		if (entry.matchesName(StringTable.decode(280, 17, 72))) {
			if (bare) {
				return TextBuilder.newBuilder("").append(allowDigitNames).toString();
			}
			boolean allow = entry.getBoolValue();
			if (allow == true) {
				// Copies before writing, so the shared table and other instances stay unchanged.
				if (charFlags == CHAR_FLAGS) {
					// Copy the shared table before modifying it.
					charFlags = new byte[CHAR_FLAGS.length];
					System.arraycopy(CHAR_FLAGS, 0, charFlags, 0, CHAR_FLAGS.length);
				}
				// Digits become name-start characters (in the copy only)
				for (int i = 48; i < 58; i++) {
					// Characters 48 to 57 are '0' to '9'; flag 0x2 lets them start tag and
					// attribute names.
					charFlags[i] = (byte) (charFlags[i] | 0x2);
				}
			} else {
				// Turning the option off drops any copy and goes back to the shared table.
				charFlags = CHAR_FLAGS;
			}
			allowDigitNames = allow;
			return "";
		}
		if (entry.matchesName(StringTable.decode(297, 9, 67)) && bare) {
			// Text of the current tree node
			String result = "";
			if (currentNode != null && reportText) {
				// The node's text range in buffer, read only when currentNode exists and
				// reportText is set.
				result = CodecUtil.substringBuilder(buffer, currentNode.textStart, currentNode.textEnd);
			}
			return result;
		}
		if (entry.matchesName(StringTable.decode(306, 7, 62)) && bare) {
			// Raw buffer text between markStart and rawEnd.
			return buffer.substring(markStart, rawEnd);
		}
		if (entry.matchesName(StringTable.decode(313, 23, 37))) {
			if (bare) {
				return TextBuilder.newBuilder("").append(parseMode).toString();
			}
			parseMode = entry.getIntValue();
			return "";
		}
		if (entry.matchesName(StringTable.decode(336, 20, 19)) && bare) {
			// Position of the last markup, counting discarded input when text is not kept
			if (!reportText) {
				// Adds back what appendInput deleted: with 100 characters discarded and
				// markupStart 5, the answer is 105.
				return TextBuilder.newBuilder("").append(discardedLength + markupStart).toString();
			}
			return TextBuilder.newBuilder("").append(markupStart).toString();
		}
		if (entry.matchesName(StringTable.decode(356, 20, 114))) {
			if (bare) {
				return TextBuilder.newBuilder("").append(strictNesting).toString();
			}
			strictNesting = entry.getBoolValue();
			return "";
		}
		if (entry.matchesName(StringTable.decode(376, 23, 62))) {
			if (bare) {
				// Returns one of two fixed strings depending on lenientNames, not the text form of
				// the boolean.
				return (lenientNames) ? StringTable.decode(399, 4, 72) : StringTable.decode(403, 5, 82);
			}
			lenientNames = entry.getBoolValue();
			return "";
		}
		if (entry.matchesName(StringTable.decode(408, 17, 0))) {
			if (bare) {
				return TextBuilder.newBuilder("").append(noEntities).toString();
			}
			noEntities = entry.getBoolValue();
			return "";
		}
		return super.processCommand(entry);
	}

	/**
	 * Splits at the first ':' only when it is past index 0, so "a:b" gives prefix "a" and local
	 * "b", while ":b" is all local. An unprefixed name still looks up prefix "", so the default
	 * binding applies. An unbound prefix throws 202 unless reportsErrors is true; in that case
	 * onError is called and the namespace stays "".
	 */
	public final TextSet resolveQName(String qName) {

		String local = "";
		String prefix = "";
		String namespace = "";
		int k = qName.indexOf(':');
		if (k > 0) {
			local = qName.substring(k + 1);
			prefix = qName.substring(0, k);
		} else {
			local = qName;
		}
		PrefixedName entry = nsScope.lookup(prefix);
		if (entry == null) {
			String errorMsg = StringTable.decode(955, 46, 112);
			if (!reportsErrors()) {
				throw new ProtocolException(202, errorMsg);
			}
			onError(202, errorMsg);
		} else {
			namespace = entry.name;
		}
		return new TextSet(prefix, local, namespace, qName);
	}

	public final boolean isLenient() {
		// True outside namespace mode or when lenientNames is set; the name, entity and '<' checks
		// in tokenize only run when this is false.
		return namespaceAware == false || lenientNames;
	}

	/**
	 * Half-open range [contentStart, contentEnd); an empty or inverted range gives "".
	 */
	public String currentText() {
		// May be called during notification of content event
		// to get the text involved in the event.
		if (contentEnd <= contentStart) {
			return "";
		} else {
			return CodecUtil.substringBuilder(buffer, contentStart, contentEnd);
		}
	}

	/**
	 * Unlike resolveQName, an unprefixed attribute name is not looked up and gets namespace "". An
	 * unbound prefix throws 203 unless reportsWarnings is true.
	 */
	public final TextSet resolveAttrName(String aName) {

		String local = "";
		String prefix = "";
		String namespace = "";
		int k = aName.indexOf(':');
		if (k > 0) {
			prefix = aName.substring(0, k);
			if (prefix.equals(StringTable.decode(1049, 3, 46))) {
				StringTable.decode(1052, 36, 119);
			}
			local = aName.substring(k + 1);
		} else {
			local = aName;
		}
		// Prefix must be bound for names with prefixes
		if (prefix.length() != 0) {
			PrefixedName entry = nsScope.lookup(prefix);
			if (entry == null) {
				String errorMsg = StringTable.decode(1001, 48, 118);
				if (!reportsWarnings()) {
					throw new ProtocolException(203, errorMsg);
				}
				onError(203, errorMsg);
			} else {
				namespace = entry.name;
			}
		}
		return new TextSet(prefix, local, namespace, aName);
	}

	/**
	 * If the value held entity references, the tail after the last one (nameStart to nameEnd) is
	 * appended to entityBuffer and the whole buffer is returned; otherwise the plain range is
	 * returned.
	 */
	public String currentValue() {
		// May be called during notification of attribute event
		// to get the value of the attribute.
		if (inEntity) {
			if (nameStart < nameEnd) {
				entityBuffer.append(CodecUtil.substringBuilder(buffer, nameStart, nameEnd));
			}
			return entityBuffer.toString();
		} else if (nameEnd <= nameStart) {
			return "";
		} else {
			return CodecUtil.substringBuilder(buffer, nameStart, nameEnd);
		}
	}

	/**
	 * Null, "" or "." is accepted and changes nothing. Any other path needs a tree (else error
	 * 210) and a matching node (else error 207). The node's own attribute and namespace vectors
	 * become pendingAttrs and namespaceDecls, so later additions go into that node.
	 */
	public void setCurrentPath(String path) {
		boolean result = false;
		if (path == null || path.equals("") || path.equals(".")) {
			// nothing changed
			result = true;
		} else {
			if (path.equals("") || path.equals(".")) {
				// nothing changed
				result = true;
			} else {
				if (rootNode == null) {
					throw new ProtocolException(210, StringTable.decode(855, 56, 19));
				}
				TreeNode node = findNodeByPath(path);
				if (node != null) {
					currentNode = node;
					pendingAttrs = node.attributes;
					namespaceDecls = node.namespaces;
					if (autoCreate) {
						node.activate();
					}
				}
				result = (node != null);
			}
		}
		if (result == false) {
			throw new ProtocolException(207, StringTable.decode(841, 14, 13));
		}
	}

	public void setNamespaceAware(boolean val) {
		// True turns on namespaceAware, buildTree and reportText; false clears buildTree and
		// reportText but leaves namespaceAware as it was.
		buildTree = val;
		if (val) {
			namespaceAware = true;
		}
		reportText = val;
	}

	/**
	 * Empty element flush.
	 * Produces the start and end tag notifications of an empty element.
	 */
	public final void endEmptyElement() {
		// Start must come first: emitStartTag creates the tree node that emitEndTag closes, and
		// emitEndTag(true) reuses tagName instead of reading a name from the buffer.
		emitStartTag(true);
		emitEndTag(true);
	}

	/**
	 * Comment-end handler.
	 * The method is called when a comment is finished; it will first
	 * flush any character content, then pass the comment text
	 * to the handler.
	 */
	public final void finishComment() {
		// Flushing first reports the text before the comment ahead of the comment itself.
		flushText(0);
		String value = commentText();
		if (handler != null) {
			handler.comment(value);
		}
		// Moving markStart past the comment lets appendInput delete it.
		markStart = rawEnd;
	}

	/**
	 * Option 0 reports pending text as characters; 1 as ignorable whitespace; 2 as text with
	 * trailing whitespace reported separately; 3 as text without trailing whitespace, which stays
	 * pending; any other value drops it. On an empty range contentStart jumps to bufferEnd, except
	 * in state 8 without trimWhitespace, so a whitespace run after markup is not lost.
	 */
	public final void flushText(int option) {
		if (contentStart < contentEnd) {
			String value, whitespace;
			int k = contentEnd;
			// Perform tasks as requested by the argument
			switch (option) {
				case 0:
					value = currentText();
					emitCharacters(value);
					if (buildTree && currentNode != null) {
						currentNode.content = TextBuilder.concat(new StringBuilder(), currentNode.content, value);
					}
					markStart = rawEnd;
					contentStart = contentEnd;
					break;
				case 1:
					value = currentText();
					if (handler != null) {
						handler.ignorableWhitespace(value);
					}
					markStart = rawEnd;
					contentStart = contentEnd;
					break;
				case 2:
					// Strip trailing whitespace unless whitespace is trimmed elsewhere
					if (!trimWhitespace) {
						while ((k > contentStart) && ((charFlags[buffer.charAt(k - 1)] & 0x1) != 0)) {
							k--;
						}
					}
					if (k > contentStart) {
						value = CodecUtil.substringBuilder(buffer, contentStart, k);
						emitCharacters(value);
						if (buildTree && currentNode != null) {
							currentNode.content = TextBuilder.concat(new StringBuilder(), currentNode.content, value);
						}
					}
					if ((contentEnd > k) && (handler != null)) {
						whitespace = CodecUtil.substringBuilder(buffer, k, contentEnd);
						handler.ignorableWhitespace(whitespace);
					}
					markStart = rawEnd;
					contentStart = contentEnd;
					break;
				case 3:
					// Used at each newline: for "ab \n" only "ab" is sent, and contentStart stops
					// at the space, so " \n" stays pending and is reported with later text.
					while ((k > contentStart) && ((charFlags[buffer.charAt(k - 1)] & 0x1) != 0)) {
						k--;
					}
					if (k > contentStart) {
						value = CodecUtil.substringBuilder(buffer, contentStart, k);
						emitCharacters(value);
						markStart = rawEnd;
						if (buildTree && currentNode != null) {
							currentNode.content = TextBuilder.concat(new StringBuilder(), currentNode.content, value);
						}
					}
					contentStart = k;
					break;
				default:
					markStart = rawEnd;
					contentStart = contentEnd;
					break;
			}
		} else {
			// Inside the whitespace run after markup the range is left alone; state 8 will flush
			// it itself.
			if (trimWhitespace == false && state == 8) {
				return;
			}
			contentStart = bufferEnd;
		}
	}

	/**
	 * Entity handler.
	 * The method is called when an entity reference started by an
	 * ampersand ('&') is ended by a character that cannot be part of it.
	 *
	 * @param c the character that ended the reference.
	 */
	public final String decodeEntity(char c) {
		// Decodes the five predefined names and numeric references: "&#65;" parses "65" and
		// "&#x41;" parses hex "41". A bad number is caught and leaves the result empty. Decoding
		// is skipped unless reportText is set or parseMode is 1.
		StringBuffer decoded = new StringBuffer(16);
		if (reportText || parseMode == 1) {
			StringBuilder sb = buffer;
			int k = refStart, m = refEnd;
			int myLength = m - k;
			if ((myLength == 2) && (sb.charAt(k) == 'l') && (sb.charAt(k + 1) == 't')) {
				decoded.append((char) 60);
			} else if ((myLength == 2) && (sb.charAt(k) == 'g') && (sb.charAt(k + 1) == 't')) {
				decoded.append((char) 62);
			} else if ((myLength == 3) && (sb.charAt(k) == 'a') && (sb.charAt(k + 1) == 'm') && (sb.charAt(k + 2) == 'p')) {
				decoded.append((char) 38);
			} else if ((myLength == 4) && (sb.charAt(k) == 'a') && (sb.charAt(k + 1) == 'p') && (sb.charAt(k + 2) == 'o') && (sb.charAt(k + 3) == 's')) {
				decoded.append((char) 39);
			} else if ((myLength == 4) && (sb.charAt(k) == 'q') && (sb.charAt(k + 1) == 'u') && (sb.charAt(k + 2) == 'o') && (sb.charAt(k + 3) == 't')) {
				decoded.append((char) 34);
			} else if (myLength > 0 && sb.charAt(k) == '#') {
				try {
					decoded.appendCodePoint(((sb.charAt(k + 1) == 'x')) ? ((int) CodecUtil.parseHexInt(CodecUtil.substringBuilder(sb, k + 2, m))) : Integer.parseInt(CodecUtil.substringBuilder(sb, k + 1, m)));
				} catch (Exception e) {
					// Do nothing
				}
			}
		}
		if (decoded.length() == 0) {
			// Still empty? Borrow the original
			String str = sliceBuffer(refStart, refEnd);
			if (isLenient() == false && CodecUtil.isNullOrEmpty(str)) {
				// An empty name such as "& " fails here in non-lenient mode;
				// buffer.charAt(refStart - 1) is the '&' itself.
				throw new ProtocolException(204, StringTable.decode(911, 20, 90) + buffer.charAt(refStart - 1) + StringTable.decode(931, 11, 27));
			}
			decoded.append('&');
			decoded.append(str);
			if (c == (char) 59) {
				decoded.append(c);
			}
		}
		if (keepEntities == false) {
			String str = sliceBuffer(refStart, refEnd);
			if (handler != null) {
				// The one-element array lets the handler replace the text; whatever it leaves
				// there is returned.
				String sa[] = new String[1];
				sa[0] = decoded.toString();
				handler.entityReference(str, sa);
				decoded.setLength(0);
				decoded.append(sa[0]);
			}
		}
		return decoded.toString();
	}

	public String sliceBuffer(int start, int end) {
		return CodecUtil.substringBuilder(buffer, start, end);
	}

	@Override
	public void onError(int code, String message) {
		if (handler != null) {
			handler.error(code, message);
		}
	}

	/**
	 * A start tag is resolved and pushed. An end tag must find a non-empty stack (else error 201).
	 * If it matches the top's qualified name the top is popped; if not, the name is only resolved
	 * and the stack is left as it is.
	 */
	public final TextSet pushOrPopElement(String qName, boolean isStart) {
		TextSet currentElement = null;
		if (isStart) {
			// First, parse the start tag into dependent values
			currentElement = resolveQName(qName);
			// Push the name onto the stack
			namespaceStack.push(currentElement);
		} else {
			// Look at the last start tag and compare it.
			try {
				currentElement = namespaceStack.peek();
			} catch (Exception e) {
				// Stack is empty?
				throw new ProtocolException(201, TextBuilder.concat(new StringBuilder(), UNMATCHED_END_MSG, qName));
			}
			// If the names are the same, this end tag closes
			// the element on top of the stack.
			if (currentElement.qualifiedName.equals(qName)) {
				namespaceStack.pop();
			} else {
				currentElement = resolveQName(qName);
			}
		}
		return currentElement;
	}

	/**
	 * Returns the text between nameStart and nameEnd, such as the
	 * content of a comment or a declaration.
	 */
	public String commentText() {
		return CodecUtil.substringBuilder(buffer, nameStart, nameEnd);
	}

	/**
	 * Append a string to the parse buffer.
	 * Already processed text may be dropped from the buffer first,
	 * then the new data is scanned.
	 * @param data Data to be emitted
	 */
	public void appendInput(String data) {
		lastLookup = "";
		if (!reportText) {
			int k = 0;
			if (state == 0 && contentStart < markStart) {
				buffer.delete(0, contentStart);
				markStart = contentStart;
				discardedLength += markStart;
			} else if (markStart > 0) {
				if (markStart < buffer.length()) {
					k = markStart;
				} else {
					k = buffer.length();
				}
				buffer.delete(0, k);
				discardedLength += k;
			}
			if (markStart > 0) {
				// If any of these are less than markStart, they have no value.
				nameStart = (nameStart < markStart) ? 0 : nameStart - markStart;
				nameEnd = (nameEnd < markStart) ? 0 : nameEnd - markStart;
				contentStart = (contentStart < markStart) ? 0 : contentStart - markStart;
				contentEnd = (contentEnd < markStart) ? 0 : contentEnd - markStart;
				rawEnd = (rawEnd < markStart) ? 0 : rawEnd - markStart;
				bufferEnd = (bufferEnd < markStart) ? 0 : bufferEnd - markStart;
				markupStart = (markupStart < markStart) ? 0 : markupStart - markStart;
				refStart = (refStart < markStart) ? 0 : refStart - markStart;
				refEnd = (refEnd < markStart) ? 0 : refEnd - markStart;
				if (trimWhitespace && buildTree && currentNode != null && currentNode.textEnd == 0) {
					if (currentNode.textStart >= markStart) {
						currentNode.textStart -= markStart;
					}
				}
				markStart = 0;
			}
		}
		buffer.append(data);
		// Read after the offsets are shifted, so oldBufferEnd plus the new length is the end of
		// the new buffer.
		int oldBufferEnd = bufferEnd;
		int dataEnd = data.length();
		// Scan up to the end of the new data
		tokenize(oldBufferEnd + dataEnd);
	}

	/**
	 * Only rooted paths use the cache. A relative path starts from currentNode when there is one;
	 * otherwise, and for "/a/b", it starts from rootNode. The path is split on '/', and an empty
	 * path after the leading '/' returns the start node itself.
	 */
	public TreeNode findNodeByPath(String slashPath) {
		if (slashPath.equals(lastLookup) && lastLookup.startsWith("/")) {
			return lastNode;
		}
		lastLookup = slashPath;
		TreeNode root = null;
		boolean rooted = false;
		String path = slashPath;
		if (path.startsWith("/")) {
			rooted = true;
			path = path.substring(1);
		}
		if (!rooted && (currentNode != null)) {
			root = currentNode;
		} else {
			root = rootNode;
		}
		StringTokenizer st = new StringTokenizer(path, "/");
		if (st.hasMoreTokens() && (root != null)) {
			root = root.find(st, rooted);
		}
		lastNode = root;
		return root;
	}

	public boolean reportsErrors() {
		// Bit 0x2 of reportFlags.
		return (reportFlags & 0x2) != 0;
	}

	/**
	 * Without buildTree or namespaceAware, the event has an empty URI and no TextSet or node is
	 * made. Otherwise the name is resolved (namespace mode) or wrapped, and with buildTree a node
	 * is created from currentNode, pendingAttrs, namespaceDecls, markupStart and bufferEnd and
	 * linked under its parent, or it becomes rootNode.
	 */
	public final void emitStartTag(boolean isPostfix) {
		// Set flag for raw text
		if ((tagName.length() == 6) && CodecUtil.equalsIgnoreCaseText(RAW_TEXT_ELEMENT, tagName)) {
			inRawText = true;
		}
		// Generate simple start tag event
		if (!buildTree && !namespaceAware) {
			String localName = (keepCase) ? tagName : stripPrefix(tagName);
			String qualifiedName = tagName;
			if (handler != null) {
				handler.startElement("", localName, qualifiedName, isPostfix);
			}
		} else {
			TextSet t = (namespaceAware) ? pushOrPopElement(tagName, true) : new TextSet((keepCase) ? tagName : stripPrefix(tagName));
			if (handler != null) {
				handler.startElement(t.namespaceUri, t.localName, tagName, isPostfix);
			}
			if (buildTree) {
				currentNode = new TreeNode(currentNode, t, pendingAttrs, namespaceDecls, markupStart, bufferEnd);
				// The list now belongs to the node; later declarations go into a new one.
				namespaceDecls = new Vector();
				if (currentNode.parent == null) {
					rootNode = currentNode;
				} else {
					(currentNode.parent).addChild(currentNode);
				}
				// Invalidate the cached path lookup
				if (lastNode == null) {
					if (lastLookup != null && lastLookup.length() > 0) {
						lastLookup = "";
					}
				}
			}
		}
		// Moving markStart past the tag lets appendInput delete it.
		markStart = rawEnd;
	}

	/**
	 * A namespace declaration binds the prefix after the first ':', or "" for the bare prefix, to
	 * the raw value text. It also sets the URI of attributes already collected with that prefix,
	 * since the declaration may come after them in the tag. Any other attribute is resolved, with
	 * a fallback for unbound prefixes, and stored with currentValue. The name, value start and
	 * entity flag are then reset for the next attribute.
	 */
	public final void emitAttribute() {
		if (namespaceAware && attrName.startsWith(NAMESPACE_ATTR_PREFIX)) {
			// Namespace definition
			int k = attrName.indexOf(":");
			String prefix;
			if (k > 0) {
				prefix = CodecUtil.substringFrom(attrName, k + 1);
			} else {
				prefix = "";
			}
			// Taken straight from nameStart to nameEnd, so entity references in a declaration's
			// value are not applied.
			String rawValue = commentText();
			PrefixedName nsDecl = new PrefixedName(rawValue, prefix);
			if (recordNamespaces) {
				namespaceDecls.add(nsDecl);
			}
			nsScope.declare(nsDecl);
			// Bind attributes already collected with this prefix
			for (int i = 0; i < pendingAttrs.size(); i++) {
				ElementInfo entry = (ElementInfo) pendingAttrs.get(i);
				if (entry != null) {
					if (prefix.equals(entry.prefix)) {
						entry.uri = rawValue;
					}
				}
			}
			if (handler != null) {
				handler.startPrefixMapping(prefix, rawValue);
			}
		} else {
			if (skipRecording) {
				currentValue(); // cleans up the buffer
			} else {
				TextSet tokens;
				try {
					tokens = resolveAttrName(attrName);
				} catch (ProtocolException pe) {
					// Unbound namespace prefix
					tokens = new TextSet(attrName);
				}
				ElementInfo pair = new ElementInfo(tokens.localName, tokens.namespaceUri, tokens.prefix, currentValue());
				pendingAttrs.add(pair);
			}
		}
		attrName = "";
		nameStart = bufferEnd;
		inEntity = false;
	}

	/**
	 * Scans the buffer up to the given position, resuming in the saved state.
	 */
	public final void tokenize(int wrap) {
		scan:
		while (bufferEnd != wrap) {
			char c = buffer.charAt(bufferEnd);
			bufferEnd++;

			switch (state) {
				case 8:
					// Whitespace after markup
					while ((charFlags[c] & 0x1) != 0) {
						if (bufferEnd == wrap) {
							break scan;
						}
						c = buffer.charAt(bufferEnd++);
					}
					// With trimWhitespace on and text following, the run stays in the pending
					// range and is reported with that text.
					if (c == '<' || trimWhitespace == false) {
						contentEnd = rawEnd = bufferEnd - 1;
						nameStart = bufferEnd - 1;
						flushText(1);
					}
					state = 0;
					// The current character is handled as text
				case 0:
					// Plaintext scan loop. Only the special-case characters
					// will be handled.
					while (state == 0) {
						if (c == '\n') {
							if (stripNewlines) {
								contentEnd = rawEnd = bufferEnd;
								flushText(3);
							}
						} else if (c == '&') {
							if (!noEntities) {
								// Entity opening
								contentEnd = bufferEnd - 1;
								refStart = bufferEnd;
								state = 14;
								continue scan;
							}
						} else if (c == '<') {
							contentEnd = rawEnd = bufferEnd - 1;
							nameStart = bufferEnd;
							// Option 2 splits trailing whitespace before the tag off as ignorable.
							flushText(2);
							state = 2;
							if (!skipRecording) {
								pendingAttrs = new Vector();
							}
							continue scan;
						}
						if (bufferEnd == wrap) {
							break scan;
						}
						c = buffer.charAt(bufferEnd++);
					}
					continue scan;
				case 2:
					// Character after '<'
					markupStart = bufferEnd - 2;
					// In "a < b" the space after '<' fails this test, so the '<' is kept as text
					// and the space is read again in state 0.
					if (((charFlags[c] & 0x2) == 0) && (c != '/') && (c != '?') && (c != '!')) {
						// Not a tag: treat the '<' as text
						contentStart = markupStart;
						state = 0;
						bufferEnd--;
						// After the step back, buffer.charAt(bufferEnd - 1) is the '<' just
						// examined, so in non-lenient mode with strictNesting any such '<' raises
						// 204.
						if (isLenient() == false && strictNesting == true && buffer.charAt(bufferEnd - 1) == '<') {
							throw new ProtocolException(204, StringTable.decode(1141, 32, 68));
						}
						continue scan;
					}
					state = 1;
					// The current character is the first of the tag name
				case 1:
					// Tag name
					while (state == 1) {
						// ':' also counts as a name character, so prefixed names are scanned whole
						// here.
						if ((charFlags[c] & 0x4) != 0) {
							if (bufferEnd == wrap) {
								break scan;
							}
							c = buffer.charAt(bufferEnd++);
						} else {
							rawEnd = bufferEnd;
							if (c == '!') {
								nameStart = bufferEnd;
								flushText(0);
								state = 22;
							} else if (c == '?') {
								nameStart = bufferEnd;
								flushText(0);
								state = 21;
							} else if ((c == '/') && (buffer.charAt(bufferEnd - 2) == '<')) {
								state = 13;
								nameStart = bufferEnd;
							} else if (inRawText == true) {
								// Inside raw text only end tags are markup
								contentStart--;
								state = 0;
								bufferEnd--;
							} else {
								// The name ends before c. In namespace mode each start tag opens a
								// new scope level and is pushed on openElements.
								nameEnd = bufferEnd - 1;
								tagName = nameFactory.intern(buffer, nameStart, nameEnd);
								nameStart = bufferEnd;
								attrName = "";
								if (namespaceAware) {
									nsScope.current = null;
									nsScope.depth++;
									openElements.addElement(tagName);
								}
								if (c == '>') {
									// Tag closing without attributes
									contentStart = bufferEnd;
									if (buffer.charAt(bufferEnd - 2) == '/') {
										endEmptyElement();
									} else {
										emitStartTag(false);
									}
									state = 8;
								} else {
									state = 3;	// seek attributes
								}
							}
						}
					}
					continue scan;
				case 3:
					// Skip whitespace and slashes between attributes
					while ((charFlags[c] & 0x1) != 0 || c == '/') {
						contentStart = bufferEnd;
						if (bufferEnd == wrap) {
							break scan;
						}
						c = buffer.charAt(bufferEnd++);
					}
					// For "<br/>", state 3 steps over '/' and then sees '>' with '/' just before
					// it, so the element is reported as empty.
					if (c == '>') {
						// Tag closing, emit!
						rawEnd = bufferEnd;
						contentStart = bufferEnd;
						if (buffer.charAt(bufferEnd - 2) == '/') {
							endEmptyElement();
						} else {
							emitStartTag(false);
						}
						state = 8;
						continue scan;
					}
					// In non-lenient mode an attribute name must start with a 0x2 character; for
					// example, a digit raises 204.
					if (isLenient() == false) {
						if ((charFlags[c] & 0x2) == 0) {
							throw new ProtocolException(204, StringTable.decode(1173, 18, 39) + c + StringTable.decode(1191, 27, 43));
						}
					}
					// An attribute name starts here
					nameStart = bufferEnd - 1;
					state = 4;
					continue scan;
				case 4:
					// Name-scan case
					while (state == 4) {
						boolean isWhitespace = (charFlags[c] & 0x1) != 0;
						boolean tagEnding = (c == '>');
						boolean isEquals = (c == '=');
						boolean tagClose = (c == '/');
						boolean isInvalid = tagEnding == false && isWhitespace == false && isEquals == false && tagClose == false;
						if (isInvalid) {
							if (isLenient() == false) {
								if ((charFlags[c] & 0x4) == 0) {
									throw new ProtocolException(204, StringTable.decode(1218, 18, 64) + c + StringTable.decode(1236, 27, 104));
								}
							}
							if (bufferEnd == wrap) {
								break scan;
							}
							c = buffer.charAt(bufferEnd++);
							continue;
						}
						nameEnd = bufferEnd - 1;
						attrName = nameFactory.intern(buffer, nameStart, nameEnd);
						nameStart = bufferEnd;
						if (isWhitespace) {
							state = 5;
							nameStart = bufferEnd;
						} else if (isEquals) {
							state = 6;
						} else {
							nameEnd = bufferEnd - 1;
							emitAttribute();
							if (tagEnding) {
								contentStart = bufferEnd;
								if (buffer.charAt(bufferEnd - 2) == '/') {
									endEmptyElement();
								} else {
									emitStartTag(false);
								}
								state = 8;
							} else {
								// the '/' is stepped over between attributes
								state = 3;
							}
						}
					}
					continue scan;
				case 5:
					// After an attribute name
					while ((charFlags[c] & 0x1) != 0) {
						if (bufferEnd == wrap) {
							break scan;
						}
						c = buffer.charAt(bufferEnd++);
					}
					// In "<input checked name=x>", the 'n' after "checked " ends a valueless
					// attribute and starts the next name.
					nameStart = bufferEnd - 1;
					if (c == '=') {
						state = 6;
						continue scan;
					}
					if (c == '>') {
						rawEnd = bufferEnd;
						nameEnd = bufferEnd - 1;
						emitAttribute();
						if (buffer.charAt(bufferEnd - 2) == '/') {
							endEmptyElement();
						} else {
							emitStartTag(false);
						}
						state = 8;
						continue scan;
					}
					// Attribute without a value; this character starts the next name
					nameEnd = bufferEnd - 1;
					emitAttribute();
					// The current character is the first of the next attribute name, except a '/',
					// which state 3 steps over.
					nameStart = bufferEnd - 1;
					state = (c == '/') ? 3 : 4;
					continue scan;
				case 6:
					// Start of an attribute value
					while ((charFlags[c] & 0x1) != 0) {
						if (bufferEnd == wrap) {
							break scan;
						}
						c = buffer.charAt(bufferEnd++);
					}
					if (c == '"') {
						state = 12;
						nameStart = bufferEnd;
					} else if (c == '\'') {
						state = 11;
						nameStart = bufferEnd;
					} else if (c == '>') {
						if (namespaceAware) {
							throw new ProtocolException(204, StringTable.decode(1263, 19, 8));
						}
						rawEnd = bufferEnd;
						nameEnd = bufferEnd - 1;
						emitAttribute();
						if (buffer.charAt(bufferEnd - 2) == '/') {
							endEmptyElement();
						} else {
							emitStartTag(false);
						}
						state = 8;
					} else if (c == '&') {
						state = 15;
						refStart = bufferEnd;
						inEntity = true;
						entityBuffer.setLength(0);
					} else {
						nameStart = bufferEnd - 1;
						state = 7;
					}
					continue scan;
				case 7:
					// Unquoted attribute value
					while (state == 7) {
						// An unquoted value ends at whitespace or '>'. '&' is handled here even
						// when noEntities is set; nameEnd marks the end of the literal text before
						// it.
						boolean tagEnding = (c == '>');
						boolean isWhitespace = (charFlags[c] & 0x1) != 0;
						if (c == '&') {
							if (inEntity == false) {
								inEntity = true;
								entityBuffer.setLength(0);
							}
							nameEnd = bufferEnd - 1;
							state = 15;
							refStart = bufferEnd;
							continue;
						}
						if (!isWhitespace && tagEnding == false) {
							if (bufferEnd == wrap) {
								break scan;
							}
							c = buffer.charAt(bufferEnd++);
							continue;
						}
						nameEnd = bufferEnd - 1;
						boolean tagClose = (buffer.charAt(bufferEnd - 2) == '/');

						// A complete tag here would look like:
						// <element attr=this_value>
						if (tagEnding && tagClose) {
							// In <a b=c/> the value stops before the '/', giving "c", and the
							// element is reported as empty below.
							nameEnd = bufferEnd - 2;
						}
						rawEnd = bufferEnd;
						emitAttribute();
						if (tagEnding) {
							contentStart = bufferEnd;
							if (tagClose) {
								endEmptyElement();
							} else {
								emitStartTag(false);
							}
							state = 8;
						} else {
							state = 3;
						}
					}
					continue scan;
				case 11:
					// Single-quoted attribute value
					while (state == 11) {
						if (c == '&') {
							if (!noEntities) {
								if (inEntity == false) {
									inEntity = true;
									entityBuffer.setLength(0);
								}
								nameEnd = bufferEnd - 1;
								refStart = bufferEnd;
								state = 16;
								continue;
							}
						} else if (c == '\'') {
							nameEnd = bufferEnd - 1;
							emitAttribute();
							state = 3;
							continue;
						}
						if (bufferEnd == wrap) {
							break scan;
						}
						c = buffer.charAt(bufferEnd++);
					}
					continue scan;
				case 12:
					// Double-quoted attribute value
					while (state == 12) {
						if (c == '"') {
							nameEnd = bufferEnd - 1;
							emitAttribute();
							state = 3;
						} else if (c == '&' && noEntities == false) {
							if (inEntity == false) {
								inEntity = true;
								entityBuffer.setLength(0);
							}
							nameEnd = bufferEnd - 1;
							refStart = bufferEnd;
							state = 17;
						} else {
							if (bufferEnd == wrap) {
								break scan;
							}
							c = buffer.charAt(bufferEnd++);
						}
					}
					continue scan;
				case 13:
					// End tag name
					if (buffer.charAt(bufferEnd - 2) == '/' && (charFlags[c] & 0x2) == 0) {
						// Not an end tag: reprocess as text
						contentStart--;
						state = 0;
						bufferEnd--;
						continue scan;
					}
					// For "</p>", nameStart is at 'p' and the loop stops at '>', so nameEnd marks
					// the end of "p".
					while ((charFlags[c] & 0x4) != 0) {
						if (bufferEnd == wrap) {
							break scan;
						}
						c = buffer.charAt(bufferEnd++);
					}
					state = 29;
					nameEnd = bufferEnd - 1;
					// The current character is handled by state 29
				case 29:
					// Whitespace is skipped; anything else ends the end tag
					if ((charFlags[c] & 0x1) == 0) {
						rawEnd = bufferEnd;
						emitEndTag(false);
						// The end tag is reported before '>' is seen. "</p x>" goes to state 18,
						// which skips to '>'.
						state = (c == '>') ? 8 : 18;
					}
					continue scan;
				case 14:
					// Entity reference in text
					while (state == 14) {
						// A reference ends at the first character that is neither a name character
						// nor '#'. 'x' is a name character, so "&#x41;" stays one reference.
						boolean terminatorFound = (charFlags[c] & 0x4) == 0 && c != '#';
						if (terminatorFound) {
							rawEnd = bufferEnd;
							refEnd = bufferEnd - 1;
							// Flushing first reports the text before the reference ahead of its
							// decoded form.
							flushText(0);   // Flushes text before decoding entity
							String decodedEntity = decodeEntity(c);
							contentEnd = bufferEnd;
							if (decodedEntity.length() > 0) {
								if (handler != null) {
									handler.characters(decodedEntity);
								}
								if (buildTree && currentNode != null) {
									currentNode.content = TextBuilder.concat(new StringBuilder(), currentNode.content, decodedEntity);
								}
								markStart = rawEnd;
								contentStart = contentEnd;
							}
							state = 0;
							// A ';' terminator is consumed. Any other terminator is pushed back
							// and rescanned as text, e.g. "&amp x" resumes at the space.
							if (c != (char) 59) {
								// Reprocess last character
								contentStart--;
								bufferEnd--;
							}
						} else {
							if (bufferEnd == wrap) {
								break scan;
							}
							c = buffer.charAt(bufferEnd++);
						}
					}
					continue scan;
				case 15:
					// Entity reference in an unquoted attribute value
					while (state == 15) {
						boolean terminatorFound = (charFlags[c] & 0x4) == 0 && c != '#';
						if (terminatorFound) {
							rawEnd = bufferEnd;
							refEnd = bufferEnd - 1;
							String decodedEntity = decodeEntity(c);
							// Needed when the value opens with '&' straight from state 6: nameEnd
							// still marks the attribute name and lies before nameStart.
							if (nameEnd > nameStart) {
								entityBuffer.append(sliceBuffer(nameStart, nameEnd));
							}
							entityBuffer.append(decodedEntity);
							// With a ';' terminator, the literal text restarts after it. Any other
							// terminator is read again and starts the next literal piece.
							nameStart = nameEnd = refEnd;
							state = 7;
							if (c != (char) 59) {
								// Reprocess last character
								bufferEnd--;
							} else {
								nameStart = bufferEnd;
							}
						} else {
							if (bufferEnd == wrap) {
								break scan;
							}
							c = buffer.charAt(bufferEnd++);
						}
					}
					continue scan;
				case 16:
					// Entity reference in a single-quoted attribute value
					while (state == 16) {
						// Same steps as state 15, but control returns to the quoted-value state,
						// so the value runs on to the closing quote.
						boolean terminatorFound = (charFlags[c] & 0x4) == 0 && c != '#';
						if (terminatorFound) {
							rawEnd = bufferEnd;
							refEnd = bufferEnd - 1;
							String decodedEntity = decodeEntity(c);
							entityBuffer.append(sliceBuffer(nameStart, nameEnd));
							entityBuffer.append(decodedEntity);
							nameStart = nameEnd = refEnd;
							state = 11;
							if (c != (char) 59) {
								// Reprocess last character
								bufferEnd--;
							} else {
								nameStart = bufferEnd;
							}
						} else {
							if (bufferEnd == wrap) {
								break scan;
							}
							c = buffer.charAt(bufferEnd++);
						}
					}
					continue scan;
				case 17:
					// Entity reference in a double-quoted attribute value
					while (state == 17) {
						// As state 16, for double quotes.
						boolean terminatorFound = (charFlags[c] & 0x4) == 0 && c != '#';
						if (terminatorFound) {
							rawEnd = bufferEnd;
							refEnd = bufferEnd - 1;
							String decodedEntity = decodeEntity(c);
							entityBuffer.append(sliceBuffer(nameStart, nameEnd));
							entityBuffer.append(decodedEntity);
							nameStart = nameEnd = refEnd;
							state = 12;
							if (c != (char) 59) {
								// Reprocess last character
								bufferEnd--;
							} else {
								nameStart = bufferEnd;
							}
						} else {
							if (bufferEnd == wrap) {
								break scan;
							}
							c = buffer.charAt(bufferEnd++);
						}
					}
					continue scan;
				case 18:
					// Rest of a malformed end tag, up to '>'
					if (namespaceAware) {
						throw new ProtocolException(204, StringTable.decode(1282, 19, 5));
					}
					if (c == '>') {
						state = 0;
					}
					continue scan;
				case 19:
					// '<!-' received
					if (c == '-') {
						nameStart = bufferEnd;
						state = 20;
					} else {
						state = 23;
					}
					continue scan;
				case 20:
					// Comment body
					while (state == 20) {
						if (c == '-') {
							state = 30;
							continue;
						}
						if (bufferEnd == wrap) {
							break scan;
						}
						c = buffer.charAt(bufferEnd++);
					}
					continue scan;
				case 21:
					// Processing instruction
					while (state == 21) {
						if (c == '>' && buffer.charAt(bufferEnd - 2) == '?') {
							rawEnd = bufferEnd;
							nameEnd = bufferEnd - 2;
							flushText(0);
							String fullString = (nameStart < nameEnd) ? sliceBuffer(nameStart, nameEnd) : "";
							String processInstrString = fullString;
							int k = processInstrString.indexOf(" ");
							if (k > -1) {
								// Pseudo-attributes follow the first space
								processInstrString = processInstrString.substring(k + 1);
								MatcherCursor mSpace = attrPattern.matcher(processInstrString);
								if (mSpace.found) {
									do {
										String name = mSpace.group(1);
										String value = mSpace.group(3);
										name.equalsIgnoreCase(StringTable.decode(942, 8, 27));
										if (!skipRecording) {
											ElementInfo pair = new ElementInfo(name, "", "", value);
											pendingAttrs.add(pair);
										}
									} while (mSpace.find());
								}
							}
							if (handler != null) {
								handler.processingInstruction(fullString);
							}
							// The pseudo-attributes only live for this event
							if (!skipRecording) {
								pendingAttrs.clear();
							}
							markStart = rawEnd;
							nameStart = bufferEnd;
							state = 8;
							continue scan;
						}
						if (bufferEnd == wrap) {
							break scan;
						}
						c = buffer.charAt(bufferEnd++);
					}
					continue scan;
				case 22:
					// Character after '<!'
					if (c == '-') {
						state = 19;
					} else if (c == '>') {
						// '<!>' is empty
						contentStart = bufferEnd;
						state = 8;
					} else if (c == '[') {
						nameStart = bufferEnd;
						state = 25;
					} else {
						state = 23;
					}
					continue scan;
				case 23:
					// Declaration, up to '>' outside quotes and brackets
					while (state == 23) {
						boolean terminatorFound = (c == '>');
						boolean doubleQuoteFound = (c == '"');
						boolean singleQuoteFound = (c == '\'');
						boolean bracketFound = (c == '[');
						if (doubleQuoteFound) {
							state = 27;
						} else if (singleQuoteFound) {
							state = 26;
						} else if (terminatorFound) {
							rawEnd = bufferEnd;
							nameEnd = bufferEnd - 1;
							flushText(0);
							String comment = commentText();
							if (handler != null) {
								handler.declaration(comment);
							}
							markStart = rawEnd;
							state = 8;
						} else if (bracketFound) {
							state = 28;
						} else {
							if (bufferEnd == wrap) {
								break scan;
							}
							c = buffer.charAt(bufferEnd++);
						}
					}
					continue scan;
				case 24:
					// Marked section content, up to ']]>'
					while (state == 24) {
						if (c == '>' && buffer.charAt(bufferEnd - 2) == ']' && buffer.charAt(bufferEnd - 3) == ']') {
							rawEnd = bufferEnd;
							contentEnd = bufferEnd - 3;
							emitText();
							state = 0;
							continue scan;
						}
						if (bufferEnd == wrap) {
							break scan;
						}
						c = buffer.charAt(bufferEnd++);
					}
					continue scan;
				case 25:
					// Marked section keyword
					while (state == 25) {
						if (c == '[') {
							state = 24;
							contentStart = bufferEnd;
							nameEnd = bufferEnd - 1;
							break;
						}
						if (c == '>' && buffer.charAt(bufferEnd - 2) == ']') {
							// '>' must directly follow ']'.
							rawEnd = bufferEnd;
							nameEnd = bufferEnd - 2;
							emitText();
							state = 0;
							continue scan;
						}
						if (bufferEnd == wrap) {
							break scan;
						}
						c = buffer.charAt(bufferEnd++);
					}
					continue scan;
				case 26:
					while (state == 26) {
						if (c == '\'') {
							state = 23;
						} else {
							if (bufferEnd == wrap) {
								break scan;
							}
							c = buffer.charAt(bufferEnd++);
						}
					}
					continue scan;
				case 27:
					while (state == 27) {
						if (c == '"') {
							state = 23;
						} else {
							if (bufferEnd == wrap) {
								break scan;
							}
							c = buffer.charAt(bufferEnd++);
						}
					}
					continue scan;
				case 28:
					while (state == 28) {
						if (c == ']') {
							state = 23;
						} else {
							if (bufferEnd == wrap) {
								break scan;
							}
							c = buffer.charAt(bufferEnd++);
						}
					}
					continue scan;
				case 30:
					// One '-' seen inside a comment
					if (c == '-') {
						state = 31;
					} else {
						state = 20;
					}
					continue scan;
				case 31:
					// '--' seen inside a comment
					if (relaxedComments) {
						if (c == '-') {
							state = 19;
							continue scan;
						} else if (Character.isWhitespace(c)) {
							boolean testClose = buffer.charAt(bufferEnd - 3) == '-';
							if (testClose && buffer.charAt(bufferEnd - 2) == '-') {
								rawEnd = bufferEnd;
								nameEnd = bufferEnd - 3;
								finishComment();
							}
							continue scan;
						}
					}
					if (c != '>') {
						// Unless relaxedComments allowed it above, "--" must be followed by '>'.
						throw new ProtocolException(204, StringTable.decode(1088, 53, 106));
					}
					rawEnd = bufferEnd;
					// For "<!--x-->", nameEnd stops before the closing "--", so the comment text
					// is "x".
					nameEnd = bufferEnd - 3;
					finishComment();
					contentStart = bufferEnd;
					state = 8;
					continue scan;
				default:
					continue scan;
			}
		}
		// Runs after each call, including one that stopped mid-construct at wrap.
		if (autoClose) {
			rethrowPending();
		}
	}

	/**
	 * End tag processer.
	 * Processes a closing tag, checking the XML namespace binding stack
	 * and other data about current state of tree parsing.
	 */
	public final void emitEndTag(boolean isEmpty) {
		flushText(0); // Send the preceding characters for notification
		TextSet t = null;
		String endTagName = (isEmpty) ? tagName : nameFactory.intern(buffer, nameStart, nameEnd);
		if (inRawText && endTagName.equalsIgnoreCase(RAW_TEXT_ELEMENT)) {
			inRawText = false;
		}
		if (!buildTree && !namespaceAware) {
			String localName = (keepCase) ? endTagName : stripPrefix(endTagName);
			String qualifiedName = endTagName;
			if (handler != null) {
				handler.endElement("", localName, qualifiedName, isEmpty);
			}
		} else {
			t = (namespaceAware) ? pushOrPopElement(endTagName, false) : new TextSet((keepCase) ? endTagName : stripPrefix(endTagName));
			if (buildTree && currentNode != null) {
				currentNode.endOffset = bufferEnd;
				currentNode.textEnd = (isEmpty) ? currentNode.textStart : markupStart;
				// Only when the node has no text yet and its range is not empty.
				if (trimWhitespace && currentNode.getText().length() == 0 && currentNode.textEnd > currentNode.textStart) {
					boolean wsonly = true;
					for (int i = currentNode.textStart; wsonly != false && i < currentNode.textEnd; i++) {
						if ((charFlags[buffer.charAt(i)] & 0x1) == 0) {
							wsonly = false;
						}
					}
					String s = CodecUtil.substringBuilder(buffer, currentNode.textStart, currentNode.textEnd);
					if (wsonly == true) {
						currentNode.content = s;
					}
				}
			}
			TreeNode pendingNode = (currentNode == null) ? null : currentNode.parent;
			// Notify the handler of an end tag that just arrived
			if (handler != null) {
				// The handler is called before the openElements check below, so a mismatched end
				// tag is reported and then raises 201.
				handler.endElement(t.namespaceUri, t.localName, endTagName, isEmpty);
			}
			// Return to the parent node
			if (buildTree && pendingNode != null) {
				currentNode = pendingNode;
			}
			if (namespaceAware) {
				if ((!openElements.isEmpty()) && endTagName.equals(openElements.lastElement())) {
					openElements.removeElementAt(openElements.size() - 1);
				} else {
					throw new ProtocolException(201, TextBuilder.concat(new StringBuilder(), UNMATCHED_END_MSG, endTagName));
				}
				List<PrefixedName> top = nsScope.current;
				if (top != null) {
					String prefix;
					for (int i = 0; i < top.size(); i++) {
						prefix = (top.get(i)).prefix;
						if (handler != null) {
							handler.endPrefixMapping(prefix);
						}
					}
				}
				// If depth is still above zero after the decrement, the method returns here and
				// leaves the scope list alone. The last scope is removed only when depth was
				// already zero. Reaching zero keeps the list and only resets current.
				int sizeOfTop = nsScope.depth;
				boolean knownScope = false;
				if (sizeOfTop > 0) {
					nsScope.depth--;
					if (nsScope.depth == 0) {
						knownScope = true;
					} else {
						nameStart = bufferEnd;
						markStart = rawEnd;
						return;
					}
				}
				int size = nsScope.scopes.size();
				if (knownScope == false && size > 0) {
					nsScope.scopes.remove((--size));
				}
				nsScope.current = (size > 0) ? nsScope.scopes.get(size - 1) : null;
			}
		}
		nameStart = bufferEnd;
		markStart = rawEnd;
	}

	/**
	 * Emits a marked section ('<![...]>'): its keyword and its content.
	 */
	public final void emitText() {
		String commentText = commentText();
		String valueText = "";
		if (contentEnd > contentStart) {
			valueText = currentText();
		}
		if (handler != null) {
			handler.markedSection(commentText.trim(), valueText);
		}
		if (buildTree && commentText.equals(StringTable.decode(950, 5, 89)) && currentNode != null) {
			currentNode.content = TextBuilder.concat(new StringBuilder(), currentNode.content, valueText);
		}
		markStart = rawEnd;
		contentStart = bufferEnd;
		nameStart = bufferEnd;
	}

	/**
	 * Clears all offsets, flags and collections, and makes a fresh name cache and buffer; setLabel
	 * comes from Config.
	 */
	public final void resetState() {
		state = 0;
		inRawText = false;
		tagName = "";
		attrName = "";
		bufferEnd = 0;
		markupStart = 0;
		markStart = 0;
		rawEnd = 0;
		discardedLength = 0;
		contentStart = 0;
		contentEnd = 0;
		nameStart = 0;
		nameEnd = 0;
		refStart = 0;
		refEnd = 0;
		openElements.clear();
		nsScope.scopes.clear();
		nsScope.current = null;
		nsScope.depth = 0;
		rootNode = null;
		currentNode = null;
		pendingAttrs.clear();
		namespaceDecls.clear();
		nameFactory = new NameCache();
		buffer = new StringBuilder();
		setLabel(StringTable.decode(425, 5, 77));
	}

	public void emitCharacters(String text) {
		if (handler != null) {
			handler.characters(text);
		}
	}

	public boolean reportsWarnings() {
		// Bit 0x1 of reportFlags.
		return (reportFlags & 0x1) != 0;
	}

	public String getContent() {
		if (currentNode == null) {
			return "";
		} else {
			return currentNode.content.toString();
		}
	}

	/**
	 * "a:b" becomes "b", while ":b" is unchanged because the ':' must be past index 0.
	 */
	public final String stripPrefix(String tagName) {
		String qName = tagName;
		int k = qName.indexOf(':');
		if (k > 0) {
			qName = qName.substring(k + 1);
		}
		return qName;
	}

	static {

		UNMATCHED_END_MSG = StringTable.decode(65, 24, 75);

		// 65536 entries cover every char value.
		CHAR_FLAGS = new byte[65536];
		// Whitespace: space, tab, line feed, carriage return and form feed.
		CHAR_FLAGS[0x20] |= 0x1;
		CHAR_FLAGS[0x9] |= 0x1;
		CHAR_FLAGS[0xa] |= 0x1;
		CHAR_FLAGS[0xd] |= 0x1;
		CHAR_FLAGS[0xc] |= 0x1;
		// Flag 0x6 lets a character both start and continue a name: ':', '_', ASCII letters and
		// the Unicode ranges below.
		CHAR_FLAGS[0x3a] |= 0x6;
		CHAR_FLAGS[0x5f] |= 0x6;
		for (int i = 0x41; i <= 0x5a; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 0x61; i <= 0x7a; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 0xC0; i <= 0xD6; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 0xD8; i <= 0xF6; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 0xF8; i <= 0x2FF; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 0x370; i <= 0x37D; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 0x37F; i <= 0x1FFF; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 0x200C; i <= 0x200D; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 0x2070; i <= 0x218F; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 0x2C00; i <= 0x2FEF; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 0x3001; i <= 0xD7FF; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 0xF900; i <= 0xFDCF; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}
		for (int i = 0xFDF0; i <= 0xFFFD; i++) {
			CHAR_FLAGS[i] |= 0x6;
		}

		// Flag 0x4 alone: '-', '.', middle dot, digits and the ranges below may continue a name
		// but not start it, unless allowDigitNames adds 0x2 to the digits.
		CHAR_FLAGS[0x2D] |= 0x4;
		CHAR_FLAGS[0x2E] |= 0x4;
		CHAR_FLAGS[0xB7] |= 0x4;

		for (int i = 0x30; i <= 0x39; i++) {
			CHAR_FLAGS[i] |= 0x4;
		}

		for (int i = 0x0300; i <= 0x036F; i++) {
			CHAR_FLAGS[i] |= 0x4;
		}

		for (int i = 0x203F; i <= 0x2040; i++) {
			CHAR_FLAGS[i] |= 0x4;
		}
	}
}
