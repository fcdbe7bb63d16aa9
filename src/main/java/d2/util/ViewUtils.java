package d2.util;

import android.content.Context;
import android.os.SystemClock;

public class ViewUtils {

    public static long lastClickTime;

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // true for a click less than half a second after the one before
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = lastClickTime > 0 && now >= lastClickTime && now - lastClickTime < 500L;
        lastClickTime = now;
        return fast;
    }
}
