/*
 * Keeps a stack of entries, each with a state and a counter. State reads and writes go to the top
 * entry, or to defaultState when the stack is empty.
 */
package app.crypto;

import java.util.Vector;

public class StateStack {
    public Vector items = new Vector();
    public StackEntry top = null;
    public int defaultState = 0;

    public boolean hasTop() {
        return top != null;
    }

    /**
     * Throws NullPointerException when the stack is empty.
     */
    public void incrementCount() {
        top.count++;
    }

    public void push(int state) {
        // Only states 0 and 1 push an entry; any other state is silently ignored.
        if (state == 0 || state == 1) {
            items.add(new StackEntry(state));
            top = (StackEntry) items.get(items.size() - 1);
        }
    }

    public int getState() {
        return (top == null) ? defaultState : top.state;
    }

    public void setState(int state) {
        if (top != null) top.state = state;
        else defaultState = state;
    }

    public void pop() {
        if (items.size() > 0) {
            items.removeElementAt(items.size() - 1);
            top = (items.size() > 0) ? (StackEntry) items.get(items.size() - 1) : null;
            // Popping the last entry sets the fallback state to 4; popping an empty stack changes
            // nothing.
            if (top == null) defaultState = 4;
        }
    }
}
