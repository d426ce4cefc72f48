// Stand-in for the marketing SDK's in-app callback type: no members are called.
package listeners;

public interface InAppCallback {
}
