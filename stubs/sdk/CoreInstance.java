// Stand-in for the marketing SDK's core instance: no members are used.
package sdk;

public class CoreInstance {
}
