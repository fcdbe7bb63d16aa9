package adbase.config.entity;

import org.json.JSONObject;

/** One platform placement of an ad unit, from the app's settings. */
public class AdSlot {

    private final String posId;
    private final int priority;
    private final boolean landscape;
    private final boolean livePage;
    private final String subChannel;
    private final String promoteId;

    public AdSlot(JSONObject json) {
        posId = json.optString("posId");
        priority = json.optInt("priority");
        landscape = json.optBoolean("landscape");
        livePage = json.optBoolean("livePage");
        subChannel = json.optString("subChannel", null);
        promoteId = json.optString("promoteId", null);
    }

    public String getPosId() {
        return posId;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isLandscapeSupported() {
        return landscape;
    }

    public boolean isLivePage() {
        return livePage;
    }

    /** The unit whose draw video ads fill a content page's sub items. */
    public String getSubChannel() {
        return subChannel;
    }

    public String getPromoteId() {
        return promoteId;
    }
}
