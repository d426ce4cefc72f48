// Stand-in for androidx NotificationCompat and its Action: no members are used.
package androidx.core.app;

public class NotificationCompat {

    public static class Action {
    }
}
