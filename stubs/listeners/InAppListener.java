// Stand-in for the marketing SDK's in-app listener: the default listener, with no callbacks used here.
package listeners;

public class InAppListener {
}
