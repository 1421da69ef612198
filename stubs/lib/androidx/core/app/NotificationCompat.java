// Stand-in for androidx.core.app.NotificationCompat (androidx core is not served): only the Builder calls the SDK makes.
package androidx.core.app;

import android.app.Notification;
import android.content.Context;

/**
 * Notification helpers.
 */
public class NotificationCompat {

    /**
     * Builds an android.app.Notification on the given channel.
     */
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // This constructor needs API 26, whereas androidx's builder also works on older
            // releases and ignores the channel there.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
