package ru.pelraro.mailbox.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How the server describes a plate of its own design: an image, lines of text and buttons that
 * each start an intent. Stored serialized in the plate's row.
 */
public class CustomPlateInfo implements Serializable {

    private static final long serialVersionUID = -3007419384561740229L;

    private String mImageUrl;
    private String mType;
    private boolean mVisibleCloseButton;
    private List<TextInfo> mTexts = new ArrayList<TextInfo>();
    private List<Button> mButtons = new ArrayList<Button>();

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    /**
     * The server's id of the plate design.
     */
    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public boolean isVisibleCloseButton() {
        return mVisibleCloseButton;
    }

    public void setVisibleCloseButton(boolean visibleCloseButton) {
        mVisibleCloseButton = visibleCloseButton;
    }

    public List<TextInfo> getTexts() {
        return mTexts;
    }

    public void setTexts(List<TextInfo> texts) {
        mTexts = texts != null ? texts : new ArrayList<TextInfo>();
    }

    public List<Button> getButtons() {
        return mButtons;
    }

    public void setButtons(List<Button> buttons) {
        mButtons = buttons != null ? buttons : new ArrayList<Button>();
    }

    @Override
    public String toString() {
        return "CustomPlateInfo{type=" + mType + ", image=" + mImageUrl + ", texts=" + mTexts.size()
                + ", buttons=" + mButtons.size() + "}";
    }

    /**
     * One line of text: its color, size (-1 when not given) and gravity.
     */
    public static class TextInfo implements Serializable {

        private static final long serialVersionUID = 3195224708113450262L;

        private String mText;
        private String mTextColor;
        private int mSize = -1;
        private int mAlignment;

        public String getText() {
            return mText;
        }

        public void setText(String text) {
            mText = text;
        }

        public String getTextColor() {
            return mTextColor;
        }

        public void setTextColor(String textColor) {
            mTextColor = textColor;
        }

        public int getSize() {
            return mSize;
        }

        public void setSize(int size) {
            mSize = size;
        }

        public void setAlignment(int alignment) {
            mAlignment = alignment;
        }
    }

    /**
     * A button: its colors, title and the intent it starts.
     */
    public static class Button implements Serializable {

        private static final long serialVersionUID = -5564617131372618470L;

        private String mFillColor;
        private String mTextColor;
        private String mStrokeColor;
        private String mTitle;
        private IntentInfo mIntentInfo = new IntentInfo();

        public void setFillColor(String fillColor) {
            mFillColor = fillColor;
        }

        public String getTextColor() {
            return mTextColor;
        }

        public void setTextColor(String textColor) {
            mTextColor = textColor;
        }

        /**
         * Empty when the button has no stroke.
         */
        public String getStrokeColor() {
            return mStrokeColor;
        }

        public void setStrokeColor(String strokeColor) {
            mStrokeColor = strokeColor;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public IntentInfo getIntent() {
            return mIntentInfo;
        }

        public void setIntentInfo(IntentInfo intentInfo) {
            mIntentInfo = intentInfo != null ? intentInfo : new IntentInfo();
        }

        /**
         * The parts of the intent a button starts; empty parts are left out of the intent.
         */
        public static class IntentInfo implements Serializable {

            private static final long serialVersionUID = 4802950473010317728L;

            private String mAction;
            private String mUri;
            private String mCategory;
            private String mType;
            private String mComponentClassName;
            private String mComponentPackage;
            private HashMap<String, String> mExtras = new HashMap<String, String>();

            public String getAction() {
                return mAction;
            }

            public void setAction(String action) {
                mAction = action;
            }

            public String getUri() {
                return mUri;
            }

            public void setUri(String uri) {
                mUri = uri;
            }

            public String getCategory() {
                return mCategory;
            }

            public void setCategory(String category) {
                mCategory = category;
            }

            public String getType() {
                return mType;
            }

            public void setType(String type) {
                mType = type;
            }

            public String getComponentClassName() {
                return mComponentClassName;
            }

            public void setComponentClassName(String componentClassName) {
                mComponentClassName = componentClassName;
            }

            public String getComponentPackage() {
                return mComponentPackage;
            }

            public void setComponentPackage(String componentPackage) {
                mComponentPackage = componentPackage;
            }

            public Map<String, String> getExtras() {
                return mExtras;
            }

            public void setExtras(Map<String, String> extras) {
                mExtras = extras != null ? new HashMap<String, String>(extras) : new HashMap<String, String>();
            }
        }
    }
}
