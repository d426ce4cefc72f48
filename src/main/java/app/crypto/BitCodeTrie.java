/*
 * Builds a binary decoding trie from the parallel CodeTable lists: the bits of each code form a
 * path from the root, and the node where the path ends holds that code's symbol.
 */
package app.crypto;

public class BitCodeTrie {
    public TrieNode root = new TrieNode(null, null, null);

    public BitCodeTrie() {
        int i = 0;
        while (i < CodeTable.codes.size()) {
            byte[] code = (byte[]) CodeTable.codes.get(i);
            char symbol = ((Character) CodeTable.symbols.get(i)).charValue();
            TrieNode current = this.root;
            int j = 0;
            while (j < code.length) {
                // A bit of 1 goes to one; any other value goes to zero.
                if (code[j] != 1) {
                    if (current.zero == null) {
                        current.zero = new TrieNode(current, null, null);
                    }
                    current = current.zero;
                } else {
                    if (current.one == null) {
                        current.one = new TrieNode(current, null, null);
                    }
                    current = current.one;
                }
                j++;
            }
            // Code {1,0} stores its symbol at root.one.zero, and a repeated code overwrites the
            // earlier symbol.
            current.value = symbol;
            i++;
        }
    }
}
