package ru.pelraro.fragments.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;

import java.io.Serializable;
import java.util.List;

import gmail.google.mail.app.R;
import ru.pelraro.mailbox.content.CustomPlateInfo;
import ru.pelraro.mailbox.content.Plate;
import ru.pelraro.mailbox.content.PlateType;

/**
 * Shows a plate (a promo or question panel at the top of the mail list) in its list row: the
 * current step's picture, text and two buttons, and a close button. The buttons report to the
 * plate list adapter, which runs the step's actions. Each kind of plate has its own delegate and
 * view type.
 */
public abstract class PlateBindDelegate implements Serializable {

    private static final long serialVersionUID = -2203718911829203645L;

    /**
     * The row's view type; each kind of plate has its own.
     */
    public abstract int getViewType();

    /**
     * Whether the plate's state (the step it is at) is kept across recreation of the list.
     */
    public boolean isPersistable() {
        return true;
    }

    protected int getLayoutRes() {
        return R.layout.plate;
    }

    public PlateViewHolder createViewHolder(ViewGroup parent, PlateListAdapter adapter) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false);
        return new PlateViewHolder(view, new ScrollListener(adapter), new ClickListener(adapter), new ItemListener(adapter));
    }

    /**
     * Shows the plate's current step.
     */
    public void bindViewHolder(FragmentActivity activity, PlateViewHolder holder, Plate plate) {
        PlateType.TupleNode node = plate.getCurrentNode();
        if (node == null) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        holder.itemView.setVisibility(View.VISIBLE);
        setImage(holder.image, node.getImgId());
        setText(holder.text, node.getTextMsgId());
        setText(holder.actionOne, node.getBtnOkTextId());
        setText(holder.actionTwo, node.getBtnCancelTextId());
    }

    private static void setImage(ImageView view, Integer resId) {
        if (resId == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setImageResource(resId);
        }
    }

    private static void setText(TextView view, Integer resId) {
        if (resId == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(resId);
        }
    }

    /**
     * The views of a plate row, with the listeners of its buttons set.
     */
    public static class PlateViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView text;
        final Button actionOne;
        final Button actionTwo;
        final View close;
        final ScrollListener plusOneListener;

        public PlateViewHolder(View itemView, ScrollListener scrollListener, ClickListener clickListener, ItemListener itemListener) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.plate_image);
            text = (TextView) itemView.findViewById(R.id.plate_text);
            actionOne = (Button) itemView.findViewById(R.id.plate_action_one);
            actionTwo = (Button) itemView.findViewById(R.id.plate_action_two);
            close = itemView.findViewById(R.id.plate_close);
            actionOne.setOnClickListener(clickListener);
            actionTwo.setOnClickListener(clickListener);
            close.setOnClickListener(itemListener);
            plusOneListener = scrollListener;
        }
    }

    /**
     * The plate's two buttons: the first runs the step's first action, the second its other one.
     */
    public static class ClickListener implements View.OnClickListener {
        private final PlateActionListener mListener;

        public ClickListener(PlateActionListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.plate_action_one) {
                mListener.actionOne();
            } else {
                mListener.actionTwo();
            }
        }
    }

    /**
     * The plate's close button: the plate is skipped.
     */
    public static class ItemListener implements View.OnClickListener {
        private final PlateActionListener mListener;

        public ItemListener(PlateActionListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            mListener.skipPlate();
        }
    }

    /**
     * The "+1" of the Google+ plate: the +1 page it opens is reported to the adapter.
     */
    public static class ScrollListener implements PlusOneButton.OnPlusOneClickListener {
        private final PlateActionListener mListener;

        public ScrollListener(PlateActionListener listener) {
            mListener = listener;
        }

        @Override
        public void onPlusOneClick(Intent intent) {
            mListener.onPlusOneClick(intent);
        }
    }

    /**
     * A plate kind with nothing to show.
     */
    public static class Stub extends PlateBindDelegate {
        private static final long serialVersionUID = 1L;

        @Override
        public int getViewType() {
            return 0;
        }

        @Override
        public boolean isPersistable() {
            return false;
        }

        @Override
        public void bindViewHolder(FragmentActivity activity, PlateViewHolder holder, Plate plate) {
            holder.itemView.setVisibility(View.GONE);
        }
    }

    public static class ContactPermissions extends PlateBindDelegate {
        private static final long serialVersionUID = 1L;

        @Override
        public int getViewType() {
            return 1;
        }
    }

    public static class Threads extends PlateBindDelegate {
        private static final long serialVersionUID = 1L;

        @Override
        public int getViewType() {
            return 2;
        }
    }

    public static class RateApp extends PlateBindDelegate {
        private static final long serialVersionUID = 1L;

        @Override
        public int getViewType() {
            return 3;
        }
    }

    public static class AddMailBox extends PlateBindDelegate {
        private static final long serialVersionUID = 1L;

        @Override
        public int getViewType() {
            return 4;
        }
    }

    public static class AddGoogle extends PlateBindDelegate {
        private static final long serialVersionUID = 1L;

        @Override
        public int getViewType() {
            return 5;
        }
    }

    public static class TryBeta extends PlateBindDelegate {
        private static final long serialVersionUID = 1L;

        @Override
        public int getViewType() {
            return 6;
        }
    }

    public static class FacebookLike extends PlateBindDelegate {
        private static final long serialVersionUID = 1L;

        @Override
        public int getViewType() {
            return 7;
        }
    }

    /**
     * The Google+ plate: its first button gives a +1 to the app's store page.
     */
    public static class GooglePlus extends PlateBindDelegate {
        private static final long serialVersionUID = 1L;

        @Override
        public int getViewType() {
            return 8;
        }

        @Override
        public void bindViewHolder(final FragmentActivity activity, final PlateViewHolder holder, Plate plate) {
            super.bindViewHolder(activity, holder, plate);
            holder.actionOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.plusOneListener.onPlusOneClick(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                }
            });
        }
    }

    public static class SocialSharingDelegate extends PlateBindDelegate {
        private static final long serialVersionUID = 1L;

        @Override
        public int getViewType() {
            return 9;
        }
    }

    public static class SharingDelegate extends PlateBindDelegate {
        private static final long serialVersionUID = 1L;

        @Override
        public int getViewType() {
            return 10;
        }
    }

    /**
     * A plate that the configuration describes itself: its first text and its buttons' titles
     * and colours come from the plate's custom info.
     */
    public static class Custom extends PlateBindDelegate {
        private static final long serialVersionUID = 1L;

        @Override
        public int getViewType() {
            return 11;
        }

        @Override
        public void bindViewHolder(FragmentActivity activity, PlateViewHolder holder, Plate plate) {
            CustomPlateInfo info = plate.getCustomPlateInfo();
            if (info == null) {
                super.bindViewHolder(activity, holder, plate);
                return;
            }
            holder.itemView.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
            List<CustomPlateInfo.TextInfo> texts = info.getTexts();
            if (texts != null && !texts.isEmpty()) {
                CustomPlateInfo.TextInfo text = texts.get(0);
                holder.text.setText(text.getText());
                setColor(holder.text, text.getTextColor());
            }
            holder.close.setVisibility(info.isVisibleCloseButton() ? View.VISIBLE : View.GONE);
            List<CustomPlateInfo.Button> buttons = info.getButtons();
            bindButton(holder.actionOne, buttons, 0);
            bindButton(holder.actionTwo, buttons, 1);
        }

        private static void bindButton(Button view, List<CustomPlateInfo.Button> buttons, int index) {
            if (buttons == null || buttons.size() <= index) {
                view.setVisibility(View.GONE);
                return;
            }
            CustomPlateInfo.Button button = buttons.get(index);
            view.setVisibility(View.VISIBLE);
            view.setText(button.getTitle());
            setColor(view, button.getTextColor());
        }

        private static void setColor(TextView view, String color) {
            if (!TextUtils.isEmpty(color)) {
                try {
                    view.setTextColor(Color.parseColor(color));
                } catch (IllegalArgumentException e) {
                    // an unreadable colour leaves the default text colour
                }
            }
        }
    }
}
