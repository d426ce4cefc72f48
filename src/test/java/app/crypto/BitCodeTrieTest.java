/*
 * Checks that BitCodeTrie decodes a bit string built from the codes and symbols it reads from
 * CodeTable's shared static lists. The test fills those lists with HuffmanEncoder's canonical
 * codes for six symbols. It then writes the codes of a word and walks the trie one bit at a time.
 * Each time it reaches a leaf it emits that leaf's value and restarts at the root.
 */
package app.crypto;

import static org.junit.Assert.*;

import org.junit.Test;

public class BitCodeTrieTest {

	// codes loaded from CodeTable (here the canonical codes HuffmanEncoder builds) decode a bit string
	@Test
	public void decodesBitString() {
		HuffmanEncoder h = new HuffmanEncoder(6, 15);
		short[] counts = {5, 9, 12, 13, 16, 45};
		System.arraycopy(counts, 0, h.counts, 0, 6);
		h.buildCodes();
		// CodeTable's lists are static and shared with other code, so they are emptied before the
		// six codes are added in symbol order.
		CodeTable.codes.clear();
		CodeTable.symbols.clear();
		for (int k = 0; k < 6; k++) {
			byte[] bits = new byte[h.lengths[k]];
			// Bit i of the code comes from bit i of the int, so the code is written lowest bit
			// first, over lengths[k] bits.
			for (int i = 0; i < bits.length; i++) bits[i] = (byte) ((h.codes[k] >> i) & 1);
			CodeTable.codes.add(bits);
			CodeTable.symbols.add((char) ('a' + k));
		}
		BitCodeTrie trie = new BitCodeTrie();
		StringBuilder bits = new StringBuilder();
		for (char c : "fabcdef".toCharArray()) {
			byte[] code = (byte[]) CodeTable.codes.get(c - 'a');
			for (byte b : code) bits.append(b);
		}
		StringBuilder text = new StringBuilder();
		TrieNode node = trie.root;
		for (char bit : bits.toString().toCharArray()) {
			node = bit == '1' ? node.one : node.zero;
			// A node with neither child is a leaf: its symbol is emitted and decoding starts again
			// from the root.
			if (node.zero == null && node.one == null) {
				text.append(node.value);
				node = trie.root;
			}
		}
		assertEquals("fabcdef", text.toString());
		// Ending back at the root shows that the last code was complete and no bits were left
		// over.
		assertSame(trie.root, node);
	}
}
