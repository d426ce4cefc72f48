/*
 * Generic contract that exposes a wrapped value as T through two accessors.
 */
package util.values;

public interface ValueHolder<T>{


    T parseValue();

    T getValue();
}
