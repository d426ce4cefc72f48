package app.crypto;

/** Node of BitCodeTrie: children for bit 0 and bit 1; value is the symbol of a leaf. */
public class TrieNode {
	public TrieNode parent;
	public TrieNode zero;
	public TrieNode one;
	public char value;

	public TrieNode(TrieNode parent, TrieNode zero, TrieNode one) {
		this.parent = parent;
		this.zero = zero;
		this.one = one;
	}
}
