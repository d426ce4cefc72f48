package events;

/**
 * Observer handed to the security SDK at initialize.
 */
public interface Observer {
}
