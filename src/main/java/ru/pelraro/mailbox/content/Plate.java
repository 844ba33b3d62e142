/*
 * Persists one plate as an ORMLite row of config_plate, linked to its ConfigurationContent, and
 * drives its display through a tree of nodes. The stored type string is turned into a PlateType on
 * each call, and that type's strategy supplies the bind delegate, show calculator and current node
 * for this plate. moveToLeftChild and moveToRightChild append 0 or 1 to an in-memory history that
 * can be copied out or restored from a Bundle. Text, image and button actions come from the
 * current node, and a server-given summary or button text takes precedence. Plates sort by index,
 * highest first.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.fragments.adapter.PlateBindDelegate;

@DatabaseTable(tableName = Plate.TABLE_NAME)
public class Plate implements Serializable, Comparable<Plate>, Identifier<String>{
    private static final long serialVersionUID = -7000813240264103924L;
    public static final String TABLE_NAME = "config_plate";
    public static final String SAVED_STATE_KEY = "saved_state_key_plates_history";
    public static final String THREADS_PREF_KEY = "threads_plate_secret_prefs_key";

    public static final String COL_NAME_BTN_TEXT = "btn_text";
    public static final String COL_NAME_CONTENT_ID = "content_id";
    public static final String COL_NAME_TYPE_ID = "non_unique_type_id";
    public static final String COL_NAME_INDEX = "index";
    public static final String COL_NAME_COUNTER = "counter";
    public static final String COL_NAME_CUSTOM_PLATE_INFO = "custom_plate_info";
    public static final String COL_NAME_SUMMARY = "summary";
    public static final String COL_NAME_TYPE = "type";
    public static final String COL_NAME_TYPE_DOMAINS = "domains_string";
    public static final String COL_NAME_IMG_URL = "img_url";
    public static final String COL_NAME_TRACKING_URL = "tracking_url";
    public static final String COL_NAME_SOCIAL_NETWORK = "social_type";


    /**
     * Generated by the database on insert; getRawId boxes it to Long and setRawId unboxes, so
     * passing null to setRawId throws NullPointerException.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    /**
     * Foreign key to the owning content's id column; foreignAutoRefresh makes ORMLite load the
     * whole ConfigurationContent whenever the plate is queried.
     */
    @DatabaseField(columnName = COL_NAME_CONTENT_ID, foreign = true, foreignAutoRefresh = true, foreignColumnName = "id")
    private ConfigurationContent mContentId;

    /**
     * Holds the PlateType's string form, written by setTypeId and parsed back by getType; the
     * column name marks it as not unique.
     */
    @DatabaseField(columnName = COL_NAME_TYPE_ID)
    private String mTypeId;

    @DatabaseField(columnName = COL_NAME_INDEX)
    private long mIndex;

    /**
     * Backs getId and setId despite the column name; together with mCounter it is all that equals
     * and hashCode look at.
     */
    @DatabaseField(columnName = COL_NAME_TYPE)
    private String mId;

    /**
     * Stored as a serialized blob and may be null; when present its type is appended to getLabel.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.SERIALIZABLE, columnName = COL_NAME_CUSTOM_PLATE_INFO)
    private CustomPlateInfo mCustomPlateInfo;

    @DatabaseField(columnName = COL_NAME_COUNTER)
    private long mCounter;

    /**
     * A JSON array string, decoded on demand by getDomains.
     */
    @DatabaseField(columnName = COL_NAME_TYPE_DOMAINS)
    private String mDomains;

    /**
     * When non-null it replaces the current node's text resource in getTextMsgId.
     */
    @DatabaseField(columnName = COL_NAME_SUMMARY)
    private String mSummary;

    /**
     * When non-null it replaces the current node's OK button text in getOkBtnTextId.
     */
    @DatabaseField(columnName = COL_NAME_BTN_TEXT)
    private String mBtnText;

    @DatabaseField(columnName = COL_NAME_IMG_URL)
    private String mImgUrl;

    @DatabaseField(columnName = COL_NAME_TRACKING_URL)
    private String mTrackingUrl;

    @DatabaseField(columnName = COL_NAME_SOCIAL_NETWORK)
    private String mSocialShareType;

    /**
     * Not a database column, so a plate loaded from the table starts with an empty path until
     * restoreTreePath or onRestoreState fills it; each entry is 0 for a left step or 1 for a right
     * step.
     */
    private final List<Integer> mHistory = new ArrayList<Integer>();

    /**
     * Each constant holds an app package name, except UNIFIED, which holds none.
     */
    public enum SocialShareType {
        VK("com.vkontakte.android"), FB("com.facebook.katana"), OK("ru.ok.android"), GP("com.google.android.apps.plus"), UNIFIED(null);

        private final String mPkg;

        SocialShareType(String pkg) {
            mPkg = pkg;
        }

        public String getPkg() {
            return mPkg;
        }

        /**
         * Matches by constant name ignoring case, so "vk" gives VK; null or unknown text falls
         * back to UNIFIED.
         */
        public static SocialShareType create(String value) {
            SocialShareType[] values = SocialShareType.values();
            for (SocialShareType value1 : values) {
                if (value1.toString().equalsIgnoreCase(value)) {
                    return value1;
                }
            }
            return UNIFIED;
        }
    }

    public ConfigurationContent getContent() {
        return mContentId;
    }

    public void setContent(ConfigurationContent configurationContent) {
        mContentId = configurationContent;
    }

    public PlateBindDelegate getBindDelegate() {
        return getType().getStrategy().getBindDelegate(this);
    }

    public PlateType.ShowLogicCalculator getCalculator(Context context) {
        return getType().getStrategy().getCalculator(context, this);
    }

    /**
     * A fresh lookup on every call, so setTypeId immediately changes the strategy, nodes and
     * actions used by the methods below.
     */
    public PlateType getType() {
        return PlateType.create(mTypeId);
    }

    public void setTypeId(PlateType typeId) {
        mTypeId = typeId.toString();
    }

    public String getTypeId() {
        return mTypeId;
    }

    @Override
    public void setId(String id) {
        // Stores the id upper-cased, so "abc" and "ABC" become the same id; a null id throws
        // NullPointerException.
        mId = id.toUpperCase();
    }

    public long getIndex() {
        return mIndex;
    }

    public void setIndex(long index) {
        mIndex = index;
    }

    @Override
    public String getId() {
        return mId;
    }

    public Long getRawId() {
        return _id;
    }

    public void setRawId(Long rawId) {
        _id = rawId;
    }

    public CustomPlateInfo getCustomPlateInfo() {
        return mCustomPlateInfo;
    }

    public void setCustomPlateInfo(CustomPlateInfo customPlateInfo) {
        mCustomPlateInfo = customPlateInfo;
    }

    public long getCounter() {
        return mCounter;
    }

    public void setCounter(long counter) {
        mCounter = counter;
    }

    /**
     * Every node-based getter and action below calls this again, so each one uses the node the
     * strategy picks for this plate at that moment.
     */
    public PlateType.TupleNode getCurrentNode() {
        return getType().getStrategy().getCurrent(this);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Plate{");
        sb.append("_id=").append(_id);
        sb.append(", mId=").append(mId);
        sb.append(", mTypeId=").append(mTypeId);
        sb.append(", mIndex=").append(mIndex);
        sb.append(", mCounter=").append(mCounter);
        sb.append(", mCustomPlateInfo=").append(mCustomPlateInfo);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {

        // Equality ignores index, database id and content, so two different rows with the same id
        // and counter are equal.
        if (this == o) {
            return true;
        }
        if (!(o instanceof Plate)) {
            return false;
        }
        final Plate plate = (Plate) o;
        return mCounter == plate.mCounter && (mId != null ? mId.equals(plate.mId) : plate.mId == null);

    }

    @Override
    public int hashCode() {
        int result = mId != null ? mId.hashCode() : 0;
        // Folds the 64-bit counter into 32 bits by XORing its high half into its low half, the
        // same way Long.hashCode does.
        result = 31 * result + (int) (mCounter ^ (mCounter >>> 32));
        return result;
    }

    @Override
    public int compareTo(Plate o) {
        // Reversed ordering: comparing a plate with index 5 to one with index 3 gives -1, so a
        // sort puts higher indexes first.
        return (o.getIndex() < getIndex()) ? -1 : ((o.getIndex() == getIndex()) ? 0 : 1);
    }

    /**
     * Records the step even when the child is null; the return value only tells the caller whether
     * that child exists.
     */
    private boolean moveToChildInternal(@Nullable PlateType.TupleNode node, int optionNumber) {
        mHistory.add(optionNumber);
        return node != null;
    }

    public boolean moveToRightChild() {
        return moveToChildInternal(getCurrentNode().getRightChild(), 1);
    }

    public boolean moveToLeftChild() {
        return moveToChildInternal(getCurrentNode().getLeftChild(), 0);
    }

    /**
     * The action receives the given plate, which need not be this one.
     */
    public void executeLeft(FragmentActivity activity, Plate plate) {
        getCurrentNode().getLeftAction().execute(activity, plate);
    }

    public void close(FragmentActivity activity, Plate plate) {
        getCurrentNode().getCloseAction().execute(activity, plate);
    }

    /**
     * For example, type id "A" with custom info of type "B" gives "A_B"; without custom info the
     * label is just the type id.
     */
    public String getLabel() {
        String typeId = getTypeId();
        CustomPlateInfo customPlateInfo = mCustomPlateInfo;
        if (customPlateInfo != null) {
            typeId += "_" + customPlateInfo.getType();
        }
        return typeId;
    }

    public void restoreTreePath(List<Integer> history) {
        mHistory.clear();
        mHistory.addAll(history);
    }

    @DrawableRes
    public int getImgId() {
        return getCurrentNode().getImgId();
    }

    public String getTextMsgId(Context context) {
        // A non-null server summary is used verbatim; otherwise the node's string resource is
        // resolved through context.
        return mSummary == null ? context.getString(getCurrentNode().getTextMsgId()) : mSummary;
    }

    public String getCancelBtnTextId(Context context) {
        return context.getString(getCurrentNode().getBtnCancelTextId());
    }

    public void executeRight(FragmentActivity activity, Plate plate) {
        getCurrentNode().getRightAction().execute(activity, plate);
    }

    public String getOkBtnTextId(Context context) {
        return mBtnText == null ? context.getString(getCurrentNode().getBtnOkTextId()) : mBtnText;
    }

    /**
     * Package-private and returns the live list, unlike getSaveState, whose copy callers can
     * change without touching the plate.
     */
    List<Integer> getSaveStateRaw() {
        return mHistory;
    }

    public ArrayList<Integer> getSaveState() {
        return new ArrayList<Integer>(mHistory);
    }


    public Bundle onSaveInstantState(Bundle outState) {
        if(!getBindDelegate().isPersistable()) {
            getSaveState().clear();
        }
        return outState;
    }

    public void onRestoreState(Bundle savedState) {
        // Replaces the history with the list stored under SAVED_STATE_KEY; if the bundle lacks
        // that key, getIntegerArrayList returns null and addAll throws.
        ArrayList<Integer> plateSteps = savedState.getIntegerArrayList(SAVED_STATE_KEY);
        restoreTreePath(plateSteps);
    }

    /**
     * Returns the live list, so callers that modify it change this plate's path.
     */
    public List<Integer> getHistory() {
        return mHistory;
    }

    public String getRawDomains() {
        return mDomains;
    }

    public void setDomains(String domains) {
        mDomains = domains;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public String getBtnText() {
        return mBtnText;
    }

    public void setBtnText(String btnText) {
        mBtnText = btnText;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public void setImgUrl(String imgUrl) {
        mImgUrl = imgUrl;
    }

    public void setSocialShareType(String socialType) {
        mSocialShareType = socialType;
    }

    public SocialShareType getSocialShareType() {
        // Parsed again on every call; a null or unrecognised stored value yields UNIFIED.
        return SocialShareType.create(mSocialShareType);
    }

    public List<String> getDomains() {
        // For example, ["x","y"] gives both strings; null gives an empty list, and a JSON error
        // returns only the entries read before it.
        List<String> result = new ArrayList<String>();
        if (mDomains != null) {
            JSONArray jArray;
            try {
                jArray = new JSONArray(mDomains);
                for (int i = 0; i < jArray.length(); i++) {
                    result.add(jArray.getString(i));
                }
            } catch (JSONException e) {//NOPMD
            }
        }
        return result;
    }

    public static Plate createContactsPermissionPlate(ConfigurationContent content) {
        return createPermissionPlate(content, -1, PlateType.PERMISSION_CONTACTS);
    }

    public static Plate createExternalStoragePermissionPlate(ConfigurationContent content) {
        return createPermissionPlate(content, -2, PlateType.PERMISSION_EXTERNAL_STORAGE);
    }

    /**
     * Under compareTo, negative indexes keep permission plates behind every plate with index zero
     * or more, and -1 puts the contacts plate ahead of the storage plate. The id is the type's
     * string, upper-cased by setId.
     */
    private static Plate createPermissionPlate(ConfigurationContent content, int index, PlateType type) {
        Plate plate = new Plate();
        plate.setContent(content);
        plate.setIndex(index);
        plate.setTypeId(type);
        plate.setId(type.toString());
        plate.setCounter(5);
        return plate;
    }

    public String getTrackingUrl() {
        return mTrackingUrl;
    }

    public void setTrackingUrl(String trackingUrl) {
        this.mTrackingUrl = trackingUrl;
    }
}
