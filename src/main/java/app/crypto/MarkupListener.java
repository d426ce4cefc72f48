package app.crypto;

/** Events of MarkupScanner. */
public interface MarkupListener {
	void startElement(String uri, String local, String qname, boolean empty);

	void endElement(String uri, String local, String qname, boolean empty);

	void characters(String text);

	void ignorableWhitespace(String text);

	void comment(String text);

	void processingInstruction(String text);

	void declaration(String text);

	void markedSection(String keyword, String text);

	/** replacement[0] holds the decoded text and may be replaced; an empty replacement drops the reference. */
	void entityReference(String name, String[] replacement);

	void startPrefixMapping(String prefix, String uri);

	void endPrefixMapping(String prefix);

	void error(int code, String message);
}
