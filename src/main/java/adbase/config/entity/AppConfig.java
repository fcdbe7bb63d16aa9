package adbase.config.entity;

/** The Kuaishou app config of one app id, from the app's settings. */
public class AppConfig {

    private final String appId;
    private final String appKey;
    private final String appWebKey;

    public AppConfig(String appId, String appKey, String appWebKey) {
        this.appId = appId;
        this.appKey = appKey;
        this.appWebKey = appWebKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppWebKey() {
        return appWebKey;
    }
}
