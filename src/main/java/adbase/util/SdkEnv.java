package adbase.util;

import com.kwad.sdk.api.KsAdSDK;

/** The state of the Kuaishou SDK inside the app, which another library in the app may also init. */
public class SdkEnv {

    /** The app id the Kuaishou SDK now runs with (null before its first init). */
    public static String getAppId() {
        return KsAdSDK.getAppId();
    }

    /** Readies the SDK for a second init; KsAdSDK.init takes a repeated call as it is. */
    public static void prepare() {
    }
}
