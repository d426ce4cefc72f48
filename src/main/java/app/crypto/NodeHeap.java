package app.crypto;

/** Min-heap of Huffman tree nodes by weight, holding one leaf per symbol with a non-zero count. */
public class NodeHeap {
	public TreeNode[] nodes;
	public int size = 0;

	public NodeHeap(short[] counts, int n) {
		nodes = new TreeNode[n];
		for (int i = 0; i < n; i++) {
			if (counts[i] > 0) {
				TreeNode leaf = new TreeNode(null, null);
				leaf.symbol = i;
				leaf.weight = counts[i];
				int pos = size++;
				while (pos > 0 && nodes[(pos - 1) / 2].weight > leaf.weight) {
					nodes[pos] = nodes[(pos - 1) / 2];
					pos = (pos - 1) / 2;
				}
				nodes[pos] = leaf;
			}
		}
	}

	/** Removes the lightest node; an empty heap throws ProtocolException 132. */
	public TreeNode pop() {
		if (size == 0) {
			throw new ProtocolException(132, Messages.decode(0, 13, 2));
		}
		TreeNode top = nodes[0];
		TreeNode last = nodes[--size];
		nodes[size] = null;
		int pos = 0;
		while (size > 0) {
			int child = 2 * pos + 1;
			if (child >= size) {
				break;
			}
			if (child + 1 < size && nodes[child + 1].weight < nodes[child].weight) {
				child++;
			}
			if (nodes[child].weight >= last.weight) {
				break;
			}
			nodes[pos] = nodes[child];
			pos = child;
		}
		if (size > 0) {
			nodes[pos] = last;
		}
		return top;
	}
}
