// Stand-in for androidx NotificationCompat (k_2) and its Action (e_2): no members are used.
package androidx.core.app;

public class k_2 {

    public static class e_2 {
    }
}
