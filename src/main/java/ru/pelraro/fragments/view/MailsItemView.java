/*
 * Mail list row that picks up its children by id as they are added and arranges them in two rows
 * through the superclass helpers: status icons, sender, folder, attachment, importance, date and
 * flag in the row given 3, and the subject in the row given 0. Measuring does the icon row first
 * and the subject only when it is not GONE, passing the used height along; layout places the
 * subject first without that visibility check. Getters expose the captured children.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import gmail.google.mail.app.R;

import java.util.List;

public class MailsItemView extends AbstractMailsItemView {

    private View mCheckbox;
    private View mUnread;
    private View mReply;
    private View mForward;
    private View mSender;
    private View mFolder;
    private View mImportant;
    private View mDate;
    private View mAttach;
    private View mFlag;

    public MailsItemView(Context context) {
        this(context, null);
    }

    public MailsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Capture by id happens before the child is added, and only through this two-argument
        // overload.
        assignChild(child);
        super.addView(child, params);
    }

    @Override
    protected void assignChild(View child) {
        switch (child.getId()) {
            case R.id.checkbox:
                mCheckbox = child;
                break;
            case R.id.folder:
                mFolder = child;
                break;
            case R.id.unread:
                mUnread = child;
                break;
            case R.id.reply:
                mReply = child;
                break;
            case R.id.forward:
                mForward = child;
                break;
            case R.id.sender:
                mSender = child;
                break;
            case R.id.attach:
                mAttach = child;
                break;
            case R.id.important:
                mImportant = child;
                break;
            case R.id.date:
                mDate = child;
                break;
            case R.id.flag:
                mFlag = child;
                break;
            default:
                // Other ids go to the superclass.
                super.assignChild(child);
                break;
        }
    }

    @Override
    protected void layoutRows(int parentHeight) {
        // The optional row is laid out before the main row, unlike measureRows, which measures the
        // main row first.
        layoutOptionalViews(parentHeight);
        layoutRow(parentHeight, 3, mUnread, mReply, mForward, mSender,
                mFolder, mAttach, mImportant, mDate, mFlag);
    }

    /**
     * Hook paired with measureOptionalView; both put only the subject view in the row given 0.
     */
    protected void layoutOptionalViews(int parentHeight) {
        layoutRow(parentHeight, 0, getSubjectView());
    }

    @Override
    protected int measureRows(int widthSpec, int heightSpec) {
        // The icon row receives the incoming height spec; its result becomes the height argument
        // for the subject row.
        int usedHeight = measureRow(widthSpec, heightSpec, 3, mUnread, mReply, mForward,
                mSender, mFolder, mAttach, mImportant, mDate, mFlag);
        // A GONE subject adds nothing: usedHeight stays at the first row's result.
        if (getSubjectView().getVisibility() != View.GONE) {
            usedHeight = measureOptionalView(widthSpec, usedHeight);
        }
        return usedHeight;
    }

    protected int measureOptionalView(int widthSpec, int usedHeight) {
        return measureRow(widthSpec, usedHeight, 0, getSubjectView());
    }

    @Override
    protected List<View> getTextViews() {
        List<View> views = super.getTextViews();
        // Appends the sender to the superclass list, which must be modifiable.
        views.add(mSender);
        return views;
    }

    @Override
    protected int getAvailableWidth(int viewWidth, int viewHeight) {
        // Full width is returned; the height argument is not used.
        return viewWidth;
    }

    @Override
    protected View getCheckbox() {
        return mCheckbox;
    }

    /**
     * Each getter returns null until a child with the matching id has been added.
     */
    public View getUnreadView() {
        return mUnread;
    }

    public View getReplyView() {
        return mReply;
    }

    public View getForwardView() {
        return mForward;
    }

    public View getSenderView() {
        return mSender;
    }

    public View getFolderView() {
        return mFolder;
    }

    public View getImportantView() {
        return mImportant;
    }

    public View getDateView() {
        return mDate;
    }

    public View getAttachView() {
        return mAttach;
    }

    public View getFlagView() {
        return mFlag;
    }
}
