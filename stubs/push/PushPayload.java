// Stand-in for the marketing SDK's push payload: no members are used.
package push;

public class PushPayload {
}
