package app.crypto;

public class StringStack {
   public String[] names = new String[16];
   public int[] counts = new int[16];
   public int[] flags = new int[16];
   public int capacity = 16;
   public int depth = 0;
   public int mark = 0;

   public void pop() {
      if (this.depth < this.capacity) {
         this.flags[this.depth] = 0;
      }

      --this.depth;
   }

   public String peek() {
      return this.names[this.depth - 1];
   }

   public void incrementCount() {
      this.counts[this.depth - 1]++;
   }
}
