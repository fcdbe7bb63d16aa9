package d2.config;

public class SdkVersion {

    // the build of this version; the web pages' user agent ends with it
    public static int getBuildNumber() {
        return 1;
    }
}
