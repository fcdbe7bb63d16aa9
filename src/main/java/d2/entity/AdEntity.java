/*
 * Wraps the ad's JSON. Every getter reads on each call with optString or optInt, so a missing key
 * gives "" or 0 rather than throwing. The entity crosses a Parcel as JSON text. createFromParcel
 * parses that text again and returns null if parsing fails, so the reader must allow for a null
 * entity.
 */
package d2.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One task-reward ad, read from the ad's JSON. Each getter reads the key of its own name
 * (getVideoUrl reads "videoUrl"); durations are in seconds.
 */
public class AdEntity implements Parcelable {

    public final JSONObject json;

    public AdEntity(JSONObject json) {
        this.json = json;
    }

    public String getAdId() {
        return json.optString("adId");
    }

    public int getAdType() {
        return json.optInt("adType");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getIconUrl() {
        return json.optString("iconUrl");
    }

    public String getImageUrl() {
        return json.optString("imageUrl");
    }

    public String getCoverUrl() {
        return json.optString("coverUrl");
    }

    public String getVideoUrl() {
        return json.optString("videoUrl");
    }

    public String getPageUrl() {
        return json.optString("pageUrl");
    }

    public String getDownloadUrl() {
        return json.optString("downloadUrl");
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public int getDuration() {
        return json.optInt("duration");
    }

    public int getRewardDuration() {
        return json.optInt("rewardDuration");
    }

    // where the ad's events are reported; empty: none are sent
    public String getReportUrl() {
        return json.optString("reportUrl");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written; the object has no other state.
        dest.writeString(json.toString());
    }

    public static final Creator<AdEntity> CREATOR = new Creator<AdEntity>() {
        @Override
        public AdEntity createFromParcel(Parcel in) {
            try {
                return new AdEntity(new JSONObject(in.readString()));
            } catch (JSONException e) {
                // The parse error is swallowed and null is returned instead of an entity.
                return null;
            }
        }

        @Override
        public AdEntity[] newArray(int size) {
            return new AdEntity[size];
        }
    };
}
