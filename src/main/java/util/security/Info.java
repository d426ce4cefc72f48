package util.security;

/**
 * The status of a dialog session.
 */
public interface Info {
}
