package app.crypto;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Tree node of two kinds: a Huffman tree node (HuffmanEncoder, NodeHeap) with weight and symbol, and an
 * element of the document tree MarkupScanner builds (KeyBundleStore reads it).
 */
public class TreeNode {
	// ---- Huffman tree
	public TreeNode left;
	public TreeNode right;
	public int weight;
	public int symbol = -1;

	// ---- document tree
	public TreeNode parent;
	public TextSet name;
	public Vector attributes;
	public Vector namespaces;
	public Vector children = new Vector();
	public int childCount = 0;
	public String content = "";
	public int markupStart;
	public int textStart;
	public int textEnd;
	public int endOffset;

	/** A Huffman node over two subtrees (both null for a leaf). */
	public TreeNode(TreeNode left, TreeNode right) {
		this.left = left;
		this.right = right;
		if (left != null && right != null) {
			this.weight = left.weight + right.weight;
		}
	}

	/** An element: its resolved name, the attribute and namespace lists of its tag, and where its text starts. */
	public TreeNode(TreeNode parent, TextSet name, Vector attributes, Vector namespaces, int markupStart, int textStart) {
		this.parent = parent;
		this.name = name;
		this.attributes = attributes;
		this.namespaces = namespaces;
		this.markupStart = markupStart;
		this.textStart = textStart;
		this.textEnd = textStart;
	}

	/** Stores the depth of each leaf as the code length of its symbol. */
	public void assignLengths(byte[] lengths, int depth) {
		if (left == null && right == null) {
			lengths[symbol] = (byte) Math.min(depth, 127);
			return;
		}
		left.assignLengths(lengths, depth + 1);
		right.assignLengths(lengths, depth + 1);
	}

	public void addChild(TreeNode child) {
		children.add(child);
		childCount = children.size();
	}

	public TreeNode childAt(int index) {
		return (TreeNode) children.get(index);
	}

	/** The first child with the given local (or qualified) name, or null. */
	public TreeNode childNamed(String local) {
		for (int i = 0; i < childCount; i++) {
			if (childAt(i).isNamed(local)) {
				return childAt(i);
			}
		}
		return null;
	}

	public boolean isNamed(String local) {
		return name != null && (local.equals(name.localName) || local.equals(name.qualifiedName));
	}

	/** Made the current node by a path; nothing more to prepare. */
	public void activate() {
	}

	/**
	 * Follows the remaining path segments. rooted: the first segment names this node; otherwise each
	 * segment selects a child. Null when a segment matches nothing.
	 */
	public TreeNode find(StringTokenizer segments, boolean rooted) {
		TreeNode node = this;
		if (rooted && !isNamed(segments.nextToken())) {
			return null;
		}
		while (node != null && segments.hasMoreTokens()) {
			node = node.childNamed(segments.nextToken());
		}
		return node;
	}

	public String getText() {
		return content;
	}

	public String getValue() {
		return content;
	}
}
