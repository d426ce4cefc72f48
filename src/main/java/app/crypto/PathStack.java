/*
 * Tracks a path of member names or array-item indices, one level per open container, in three
 * parallel arrays that grow together by doubling when full.
 */
package app.crypto;

public class PathStack {
   public String[] names = new String[16];
   public int[] counts = new int[16];
   public int[] indices = new int[16];
   public int capacity = 16;
   public int depth = 0;
   public int mark = 0;

   /**
    * Clears the index left in the slot just above the top, then drops the top level; the capacity
    * check keeps that slot inside the arrays.
    */
   public void pop() {
      if (this.depth < this.capacity) {
         this.indices[this.depth] = 0;
      }

      --this.depth;
   }

   /** Opens a level: a member name, or "" and the item index for an array item. */
   public void push(String name, int index) {
      if (this.depth == this.capacity) {
         this.capacity *= 2;
         this.names = java.util.Arrays.copyOf(this.names, this.capacity);
         this.counts = java.util.Arrays.copyOf(this.counts, this.capacity);
         this.indices = java.util.Arrays.copyOf(this.indices, this.capacity);
      }
      this.names[this.depth] = name;
      this.indices[this.depth] = index;
      this.counts[this.depth] = 0;
      ++this.depth;
   }

   /**
    * Needs at least one open level; at depth 0 it reads index -1 and throws, as incrementCount
    * does.
    */
   public String peek() {
      return this.names[this.depth - 1];
   }

   public void incrementCount() {
      this.counts[this.depth - 1]++;
   }
}
