package ru.pelraro.util.push;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * One message of the push service, addressed to one account (its profile id, the login).
 */
public abstract class PushMessage implements Serializable {
    private static final long serialVersionUID = 6097335946519221283L;

    @DatabaseField(columnName = "profile_id", uniqueCombo = true)
    private String mProfileId;

    private int mEventId;

    public String getProfileId() {
        return mProfileId;
    }

    public void setProfileId(String profileId) {
        mProfileId = profileId;
    }

    /**
     * @return the id the push service gave this message.
     */
    public int getEventId() {
        return mEventId;
    }

    public void setEventId(int eventId) {
        mEventId = eventId;
    }
}
