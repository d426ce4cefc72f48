// Stand-in for the marketing SDK's push notification settings: icons, colour, tone and three switches.
package config;

public class NotificationConfig {

    public final int smallIcon;
    public final int largeIcon;
    public final int color;
    public final String tone;
    public final boolean[] flags;

    public NotificationConfig(int smallIcon, int largeIcon, int color, String tone,
            boolean first, boolean second, boolean third) {
        this.smallIcon = smallIcon;
        this.largeIcon = largeIcon;
        this.color = color;
        this.tone = tone;
        this.flags = new boolean[] {first, second, third};
    }

    @Override
    public String toString() {
        return "NotificationConfig{smallIcon=" + smallIcon + ", largeIcon=" + largeIcon + ", color=" + color
                + ", tone=" + tone + ", flags=" + java.util.Arrays.toString(flags) + "}";
    }
}
