/*
 * A mail recipient field built on EditableLetterView. Typed text or a picked suggestion becomes a
 * bubble child whose R.id.text view shows the name and holds the address as its tag, and the
 * reading methods walk the children from getFirstBubbleIndex. The AutoCompleteTextView returned by
 * notifyEditFinished carries a SuggestionAdapter: binding a bubble adds its address to the
 * adapter's excluded list, and the removal paths take it out again. Selecting a bubble opens a
 * popup with its address and a close icon. A global layout listener tracks keyboard height for the
 * input's touch delegate and for the popup's touch handling.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.PermissionCallback;
import ru.pelraro.fragments.view.CropImageView;
import ru.pelraro.mailapp.Styles.RoundedImageViewAttrs;
import ru.pelraro.mailbox.addressbook.AddressSuggestion;
import ru.pelraro.mailbox.addressbook.PermissionItem;
import ru.pelraro.mailbox.addressbook.SuggestionAdapter;
import ru.pelraro.uikit.utils.ViewUtils;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.email.EmailAddress;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.view.letterview.CompoundAutoCompleteTextView;
import ru.pelraro.view.letterview.EditableLetterView;

@LogConfig(logLevel = Level.D, logTag = "CompoundLetterView")
@SuppressLint({ "ResourceAsColor", "NewApi" })
public class CompoundLetterView extends EditableLetterView{
    private String hint = "";
    // Layouts inflated for each bubble and for a lazily created input field. readAttributes
    // defaults them to bubble_item and new_mail_autocomplete.
    private int bubbleLayoutId;
    private int autoCompleteLayoutId;
    private OnAddClickListener listener;
    private LayoutInflater inflater;
    private PopupWindow popupWindow;
    // Anchor view id for the suggestion dropdown, applied when the adapter is installed.
    private int dropDownAnchorId;
    // Id given to the input field by applyViewId; 0 means none was configured.
    private int viewId;
    // Avatar drawable of the bubble whose popup is open, put back by dismissPopup.
    private Drawable originalIcon;

    // Receives the permission of a PermissionItem picked from the suggestion list.
    private PermissionCallback addressSelectionListener;

    // Recomputed by layoutListener on each global layout and read by the popup touch interceptor.
    private boolean keyboardVisible = false;
    private int rootHeight;
    private int keyboardHeight;

    public CompoundLetterView(Context context) {
        this(context, null);
    }

    public CompoundLetterView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.compoundLetterViewStyle);
    }

    @SuppressLint("NewApi")
    public CompoundLetterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read first because setupViews, reached from init, puts the hint on the
        // left label.
        readAttributes(attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The listener keeps the keyboard fields current and rebuilds the touch delegate.
        // dismissPopup unregisters it.
        getRootView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        setupViews();
    }

    private void applyViewId(){
        // Runs from setEditText, so each newly installed input field receives the configured id.
        if (viewId != 0) {
            notifyEditFinished().setId(viewId);
        }
    }

    public void setAddressSelectionListener(PermissionCallback callback) {
        this.addressSelectionListener = callback;
    }

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            View view = getRootView();
            view.getWindowVisibleDisplayFrame(r);
            rootHeight = view.getRootView().getHeight();
            // Keyboard height is the root height minus the visible frame. With a 1920 px root and
            // a visible frame from 0 to 1100, it is 820. That exceeds 1920 / 3 = 640, so the
            // keyboard counts as shown, while a small gap such as a 75 px status bar does not.
            keyboardHeight = rootHeight - (r.bottom - r.top);
            keyboardVisible = keyboardHeight > rootHeight / 3;
            // Sizes may have changed, so the expanded touch area is rebuilt on every layout pass.
            updateTouchDelegate();
        }

    };

    // Calls super.getEditText directly, so the getEditText override below, which delegates here,
    // does not recurse. addBubble treats a null result as no input field yet.
    public AutoCompleteTextView notifyEditFinished() {
        return (AutoCompleteTextView)super.getEditText();
    }

    private void setupViews() {
        final TextView left = createLeftLabel();
        left.setText(hint);
        left.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        AppCompatImageButton contactAddButton = new AppCompatImageButton(getContext(), null, R.style.mapp_contact_button);
        contactAddButton.setId(R.id.users_icon);
        contactAddButton.setImageResource(R.drawable.ic_action_add_contrast);
        contactAddButton.setBackgroundResource(R.drawable.selectable_item_bg_borderless);
        // Clicks go through addClickListener to the OnAddClickListener set by setChildrenListener.
        contactAddButton.setOnClickListener(addClickListener);

        setLeftView(left);
        setRightView(contactAddButton);

        ViewUtils.expandTouchArea(contactAddButton,0,1000,1000,0);
    }

    public void setButtonVisible(boolean visible) {
        // INVISIBLE rather than GONE, so the button keeps its space and the row does not reflow.
        getRightView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    OnClickListener addClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a registered listener the click does nothing.
            if (listener != null) {
                listener.onAddClicked();
            }
        }
    };

    // Routes touches right of the input, as far as the add icon's far edge and up to the icon's
    // top, to the input field. For a hit rect ending at 600 with right padding 8, and an icon 48
    // wide with left padding 12, the right edge becomes 668. The delegate goes on the input's
    // parent.
    private void updateTouchDelegate() {
        View parent;
        View directChild = notifyEditFinished();
        parent = (View) (directChild.getParent());
        View icon = getRightView();
        Rect rect = new Rect();
        directChild.getHitRect(rect);
        rect.right += directChild.getPaddingRight() + icon.getWidth() + icon.getPaddingLeft();
        rect.top = icon.getTop();
        TouchDelegate expandedArea = new TouchDelegate(rect, directChild);
        parent.setTouchDelegate(expandedArea);
    }

    private TextView createLeftLabel() {
        // The themed context lets the wrapper style supply the label's default attributes; the
        // text appearance is then applied on top.
        final ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), R.style.compound_letter_view_left_label);
        final TextView left = new TextView(wrapper);
        left.setTextAppearance(getContext(), R.style.mapp_mailview_label);
        return left;
    }

    // Installs the suggestion adapter. It inflates the input field from autoCompleteLayoutId when
    // none exists yet, then sets the item listener, dropdown anchor and adapter. The type bound
    // matches what AutoCompleteTextView.setAdapter accepts.
    public <T extends ListAdapter & Filterable> void addBubble(T adapter) {
        if (notifyEditFinished() == null) {
            setEditText((CompoundAutoCompleteTextView) inflater.inflate(autoCompleteLayoutId, null));
        }
        notifyEditFinished().setOnItemClickListener(itemClickListener);
        notifyEditFinished().setDropDownAnchor(dropDownAnchorId);
        notifyEditFinished().setAdapter(adapter);
    }

    public void setChildrenListener(OnAddClickListener listener) {
        this.listener = listener;
    }

    public void readAttributes(AttributeSet attrs, int defStyle) {
        // Indices 0 to 4 are positions in RoundedImageViewAttrs.COMPOUND_LETTER_VIEW. The hint has
        // no default and may be null.
        final TypedArray ra = getContext().obtainStyledAttributes(attrs, RoundedImageViewAttrs.COMPOUND_LETTER_VIEW, defStyle, 0);
        try {
            this.hint = ra.getString(0);
            dropDownAnchorId = ra.getResourceId(1, R.id.gray_line_divider_1);
            autoCompleteLayoutId = ra.getResourceId(2, R.layout.new_mail_autocomplete);
            bubbleLayoutId = ra.getResourceId(3, R.layout.bubble_item);
            viewId = ra.getResourceId(4, 0);
        } finally {
            ra.recycle();
        }
    }

    public String getRecipientsText() {
        // Joins the string forms of getRecipients, pending text included, with a comma and a
        // space.
        return TextUtils.join(", ", getRecipients());
    }

    public List<EmailAddress> getRecipients() {
        final List<EmailAddress> result = new ArrayList<EmailAddress>();
        // Only bubble children count; each yields its displayed name and its tagged address.
        for (int i = getFirstBubbleIndex(); i < getChildCount(); i++) {
            if (!isNonBubble(i)) {
                final View view = getChildAt(i);
                final TextView text = (TextView) view.findViewById(R.id.text);
                if (text != null) {
                    String name = text.getText().toString();
                    final String email = (String) text.getTag();
                    // A bubble whose text equals its tag shows a bare address, so the recipient
                    // gets no name.
                    if (name.equals(email)) {
                        name = null;
                    }
                    result.add(new EmailAddress(name, email, null));
                }
            }
        }
        // Text still being typed, not yet turned into bubbles, is added as last, nameless
        // recipients: one for each address of a pasted list, split as the bubbles split it.
        final String lastEmail = getTextWatcher().extractAddress(notifyEditFinished().getText().toString());
        if (!TextUtils.isEmpty(lastEmail)) {
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(lastEmail)) {
                result.add(new EmailAddress(null, token.getAddress(), null));
            }
        }
        return result;
    }

    public String getPendingText() {
        // The same extraction getRecipients applies, but returned as one string without splitting
        // into addresses.
        return getTextWatcher().extractAddress(notifyEditFinished().getText().toString());
    }

    @Override
    public void removeBubble(View bubble) {
        super.removeBubble(bubble);
        final TextView text = (TextView) bubble.findViewById(R.id.text);
        // After the superclass removes the bubble, its address is taken off the adapter's excluded
        // list and the list is refreshed.
        SuggestionAdapter suggestionAdapter = (SuggestionAdapter) notifyEditFinished().getAdapter();
        if (suggestionAdapter != null) {
            suggestionAdapter.removeExcludedEmail((String) text.getTag());
            suggestionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void removeSelectedBubble(View bubble) {
        // dismissPopup looks up getSelectedBubble to restore its icon, so it runs before the
        // superclass removes the bubble.
        dismissPopup();
        super.removeSelectedBubble(bubble);
    }

    // The bubble root must be a BubbleView for the validity cast, with R.id.text and a
    // CropImageView R.id.left_icon inside. Once bound, the address is added to the adapter's
    // excluded list.
    protected void bindItem(final RecipientChip item, View bubbleView) {
        final TextView textView = ((TextView) bubbleView.findViewById(R.id.text));
        textView.setText(item.name);
        textView.setTag(item.email);
        final CropImageView imageView = (CropImageView) bubbleView.findViewById(R.id.left_icon);
        ((MailApplication) getContext().getApplicationContext()).getImageLoader().loadAvatar(imageView,
                item.email, item.name, getContext());
        bubbleView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.composite_short_fade_in_anim));
        // Bubbles whose address fails FileSizeFormatter.isValidEmail are marked invalid;
        // hasInvalidInput applies the same test.
        updateValidity(item.email, (BubbleView) bubbleView);
        // unchecked cast: the adapter is expected to be a SuggestionAdapter
        SuggestionAdapter suggestionAdapter = (SuggestionAdapter) notifyEditFinished().getAdapter();
        if (suggestionAdapter != null) {
            suggestionAdapter.addExcludedEmail(item.email);
        }
    }

    /**
     * Whether one of the recipient bubbles holds an address that is not valid (the bubbles shown
     * as invalid); the text still being typed is not checked.
     */
    public boolean hasInvalidInput() {
        for (int i = getFirstBubbleIndex(); i < getChildCount(); i++) {
            if (!isNonBubble(i)) {
                final TextView text = (TextView) getChildAt(i).findViewById(R.id.text);
                if (text != null && !FileSizeFormatter.isValidEmail((String) text.getTag())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isInputEmpty() {
        // Any child from the first bubble index on counts as input, bubble or not. Without such
        // children, only non-empty pending text counts.
        return getChildCount() - getFirstBubbleIndex() <= 0 && TextUtils.isEmpty(getPendingText());
    }

    @Override
    protected View createBubbleView() {
        return inflater.inflate(bubbleLayoutId, null);
    }

    public boolean containsRecipient(RecipientChip recipient) {
        // The match is exact and case-sensitive on the tagged address; isDuplicate delegates here.
        for (int i = getFirstBubbleIndex(); i < getChildCount(); i++) {
            if (!isNonBubble(i)) {
                final TextView textView = (TextView) getChildAt(i).findViewById(R.id.text);
                final String tag = (String) textView.getTag();
                if (recipient.email.equals(tag)) {
                    return true;
                }
            }
        }
        return false;
    }

    public RecipientChip addEmail(String value) {
        // Builds a chip from the raw text; parseItem delegates here.
        return new RecipientChip(value);
    }

    private class InputTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // s is the whole text, not just the change, so a selected bubble is deselected once
            // the field holds more than one character.
            if (s.length() > 1 && isBubbleSelected()) {
                deselectBubble((View) getSelectedBubble());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    @Override
    protected void bindBubbleView(Object o, View b) {
        // The cast expects a RecipientChip.
        bindItem((RecipientChip)o, b);
    }

    @Override
    public Object parseItem(String text) {
        return addEmail(text);
    }

    @Override
    public boolean isDuplicate(Object item) {
        return containsRecipient((RecipientChip) item);
    }

    @Override
    public EditText getEditText() {
        return notifyEditFinished();
    }

    private void updateValidity(final String text, final BubbleView bubbleView) {
        final boolean valid = FileSizeFormatter.isValidEmail(text);
        bubbleView.setInvalid(!valid);
    }

    public static interface OnAddClickListener {
        void onAddClicked();
    }

    public ArrayList<String> getRecipientAddresses() {
        final ArrayList<String> values = new ArrayList<String>();
        // Takes the tag of every child from getFirstBubbleIndex on, then appends the pending text
        // as one unsplit entry.
        for (int i = getFirstBubbleIndex(); i < getChildCount(); i++) {
            final TextView textView = (TextView) getChildAt(i).findViewById(R.id.text);
            values.add((String) textView.getTag());
        }
        final String lastEmail = getPendingText();
        if (!TextUtils.isEmpty(lastEmail)) {
            values.add(lastEmail);
        }
        return values;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // ViewGroup.setEnabled does not reach children, so each direct child is set explicitly.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    public void replaceRecipient(String oldValue, String newValue) {
        // Matches on the displayed text, not the tag, and updates every matching bubble. Both text
        // and tag become newValue, and the avatar is reloaded with newValue as both address and
        // name.
        for (int i = getFirstBubbleIndex(); i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final TextView textView = (TextView) child.findViewById(R.id.text);
            final CropImageView imageView = (CropImageView) child.findViewById(R.id.left_icon);
            if (oldValue.equals(textView.getText().toString())) {
                textView.setText(newValue);
                textView.setTag(newValue);
                ((MailApplication) getContext().getApplicationContext()).getImageLoader().loadAvatar(imageView,
                        newValue, newValue, getContext());
            }
        }
    }

    public void removeLastRecipient() {
        // Removes only the final child, and only when it sits at or after the first bubble index.
        // A bubble also releases its address from the adapter's excluded list; any other child is
        // simply removed. removeView is called directly, so removeBubble does not run.
        int lastChild = getChildCount() - 1;
        if (lastChild >= getFirstBubbleIndex()) {
            if (!isNonBubble(lastChild)) {
                final String removedRecipient = getChildAt(lastChild).findViewById(R.id.text).getTag().toString();
                removeView(getChildAt(lastChild));
                SuggestionAdapter suggestionAdapter = (SuggestionAdapter) notifyEditFinished().getAdapter();
                if (suggestionAdapter != null) {
                    suggestionAdapter.removeExcludedEmail(removedRecipient);
                }
            } else {
                removeView(getChildAt(lastChild));
            }
        }
    }

    @Override
    public void removeAllBubbles() {
        // getBubbleCount is read once, then removeLastRecipient runs that many times; each pass
        // takes one child off the end, bubble or not.
        for (int t = getBubbleCount(), i = 0; i < t; ++i) {
            removeLastRecipient();
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // An AddressSuggestion becomes a bubble with its address and display name. A
            // PermissionItem hands its permission to addressSelectionListener, if one is set.
            // Other items, or a missing adapter, do nothing.
            ListAdapter listAdapter = notifyEditFinished().getAdapter();
            if (listAdapter != null) {
                Object o = listAdapter.getItem(position);
                if (o instanceof AddressSuggestion) {
                    AddressSuggestion suggestion = (AddressSuggestion) o;
                    addBubble(new RecipientChip(suggestion.email, suggestion.displayName));
                } else if (o instanceof PermissionItem) {
                    PermissionItem suggestion = (PermissionItem) o;
                    if (addressSelectionListener != null) {
                        addressSelectionListener.onPermissionResult(suggestion.getPermission());
                    }
                }
            }
        }
    };

    @Override
    protected void selectBubble(ViewGroup bubble) {
        super.selectBubble(bubble);
        // The popup opens after the superclass marks the bubble selected, so dismissPopup can find
        // it again through getSelectedBubble.
        showPopup(bubble);
    }

    @Override
    protected void deselectBubble(View view) {
        dismissPopup();
        super.deselectBubble(view);
    }

    @Override
    public void setEditText(EditText editText) {
        // Each installed field gets its own InputTextWatcher and the no-extract IME flag, which
        // keeps landscape keyboards from opening a fullscreen editor.
        editText.addTextChangedListener(new InputTextWatcher());
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        super.setEditText(editText);
        // Runs after super.setEditText because applyViewId reaches the field through
        // notifyEditFinished.
        applyViewId();
    }

    private void showPopup(ViewGroup bubble) {
        CropImageView imageView = (CropImageView) bubble.findViewById(R.id.left_icon);
        // The avatar is saved before being swapped for the close icon so dismissPopup can put it
        // back.
        originalIcon = imageView.getDrawable();

        TextView textView = (TextView) bubble.findViewById(R.id.text);
        TextView textView2 = (TextView) inflater.inflate(R.layout.bubble_popup, null);
        popupWindow = new PopupWindow(getContext());
        imageView.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_close_small, null));
        imageView.setCropEnabled(false);
        final String text = textView.getTag().toString();
        if (textView.getTag() != null) {
            textView2.setText(text);
        }
        // Measured with unspecified specs so the popup can be sized to the text's natural width
        // and height.
        textView2.measure(0, 0);
        patchPopupScrollListener(popupWindow);
        // Lets touches outside the popup arrive as ACTION_OUTSIDE, which PopupTouchInterceptor
        // handles.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(textView2);
        popupWindow.setWidth(textView2.getMeasuredWidth());
        popupWindow.setHeight(textView2.getMeasuredHeight());
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
        int topMargin = (int) getResources().getDimension(R.dimen.bubble_popup_top_margin);
        // Shown below the bubble, pushed down by bubble_popup_top_margin.
        popupWindow.showAsDropDown(bubble, 0, topMargin);
        popupWindow.setTouchInterceptor(new PopupTouchInterceptor(bubble));
    }

    // Decides what a touch does while the popup is open, with the selected bubble as the anchor.
    class PopupTouchInterceptor implements OnTouchListener {

        View anchor;

        public PopupTouchInterceptor(View bubble) {
            anchor = bubble;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed;
            // ACTION_OUTSIDE carries screen coordinates, which are compared with the anchor's
            // global visible rect. A tap on the bubble itself removes it. A keyboard tap, or one
            // at raw (0,0), while the input has focus is ignored. Any other tap deselects the
            // bubble. All such events are consumed.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                Rect anchorBounds = new Rect();
                anchor.getGlobalVisibleRect(anchorBounds);
                if (anchorBounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                    popupWindow.dismiss();
                    removeSelectedBubble(anchor);
                } else if (isOutsideTouch(event)) {
                    //NOP
                } else {
                    deselectBubble(anchor);
                }
                consumed = true;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                popupWindow.dismiss();
                removeSelectedBubble(anchor);
                consumed = false;
            } else {
                consumed = false;
            }
            return consumed;
        }

        private boolean isOutsideTouch(MotionEvent event) {
            // The keyboard area starts at rootHeight minus keyboardHeight: with 1920 and 820, any
            // raw y above 1100 counts. Both checks apply only while the input field has focus.
            if (notifyEditFinished().hasFocus() &&
                    (
                      (event.getRawX() == 0 && event.getRawY() == 0)
                        || (keyboardVisible && event.getRawY() > rootHeight - keyboardHeight) //clicked on keyboard is fine
                    )
            ) return true;
            return false;
        }
    }

    private boolean isPopupShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    private void dismissPopup() {
        // Does nothing when no popup is showing. Otherwise it restores the saved avatar and
        // cropping on the selected bubble, unregisters layoutListener, and clears popupWindow so
        // isPopupShowing reports false.
        if (isPopupShowing()) {
            final View anchor = getSelectedBubble();
            if (anchor != null) {
                CropImageView imageView = (CropImageView) anchor.findViewById(R.id.left_icon);
                imageView.setImageDrawable(originalIcon);
                imageView.setCropEnabled(true);
            }
            ViewUtils.removeOnGlobalLayoutListener(getRootView(), layoutListener);
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismissed before detaching so the popup window does not outlive its anchor.
        dismissPopup();
        super.onDetachedFromWindow();
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    // Below API 14 only, reflection wraps the popup's private scroll listener so it forwards to
    // the original only while the anchor reference still holds a view. A failure before the final
    // set is printed and leaves the original listener in place.
    private void patchPopupScrollListener(final PopupWindow popup) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                final Field mAnchor = PopupWindow.class.getDeclaredField("mAnchor");
                mAnchor.setAccessible(true);

                final Field mOnScrollChangedListener = PopupWindow.class.getDeclaredField("mOnScrollChangedListener");
                mOnScrollChangedListener.setAccessible(true);

                final ViewTreeObserver.OnScrollChangedListener originalListener = (ViewTreeObserver.OnScrollChangedListener) mOnScrollChangedListener.get(popup);

                ViewTreeObserver.OnScrollChangedListener newListener = new ViewTreeObserver.OnScrollChangedListener() {
                    public void onScrollChanged() {
                        try {
                            WeakReference<?> mAnchorRef = (WeakReference<?>) mAnchor.get(popup);
                            if (mAnchorRef != null && mAnchorRef.get() != null) {
                                originalListener.onScrollChanged();
                            }
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                };
                mOnScrollChangedListener.set(popup, newListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
