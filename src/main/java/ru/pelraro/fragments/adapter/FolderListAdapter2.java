/*
 * Renders three kinds of row for a sectioned ad list: section headers with a title and an optional
 * highlight label, banner rows with title, icon and highlight mark, and an all-apps row showing
 * the "more" string with a fixed icon. Each get...View override reuses or inflates its row and
 * fills it through a small holder. Each bound banner row also logs an analytics view event with
 * its position, unless the context is a NullContextWrapper. Icons load through the application's
 * shared image loader.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.adman.adapter.AbstractAdmanSectionsAdapter;
import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;

public class FolderListAdapter2 extends AbstractAdmanSectionsAdapter {
    private final LayoutInflater inflater;
    private final AvatarImageLoader imageLoader;
    private final int iconSize;

    public FolderListAdapter2(Context context) {
        // Starts with an empty section list.
        this(context, new ArrayList<Section>());
    }

    public FolderListAdapter2(Context context, List<Section> sections) {
        super(sections, context);
        inflater = LayoutInflater.from(context);
        imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        iconSize = (int) context.getResources().getDimension(R.dimen.adman_left_icon_size);
    }

    @Override
    protected View getSectionView(int position, Section section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_list_section_item, parent, false);
            // consumes clicks on section headers
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        SectionViewHolder holder = getSectionHolder(convertView);
        holder.title.setText(section.getTitle());
        // GONE rather than INVISIBLE, so the label takes no space when the section is not
        // highlighted.
        holder.rightLabel.setVisibility(section.needHighlight() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Uses the view's tag as the holder when one is set; otherwise builds a holder by looking up
     * the child views.
     */
    private SectionViewHolder getSectionHolder(View convertView) {
        SectionViewHolder holder;
        Object tag = convertView.getTag();
        if (tag == null) {
            holder = new SectionViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.text);
            holder.rightLabel = convertView.findViewById(R.id.section_right_label);
        } else {
            holder = (SectionViewHolder) tag;
        }
        return holder;
    }

    @Override
    @Analytics
    protected View getBannerView(int position, Banner banner, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_list_banner_item, null);
        }
        BannerViewHolder holder = getBannerHolder(convertView);
        holder.title.setText(banner.getTitle());
        loadBannerIcon(banner, holder.icon);
        holder.highlight.setVisibility(banner.needHighlight() ? View.VISIBLE : View.GONE);

        // The event fires on every bind, so scrolling a banner back into view logs it again;
        // LinkedHashMap keeps the parameters in insertion order.
        Context context = getContext();
        Map<String,String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("App_View"));
        params.put("adPosition", String.valueOf(position));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("FolderList_Action", params);
        }

        return convertView;
    }

    private void loadBannerIcon(Banner banner, ImageView iconView) {
        imageLoader.setPlaceholderImage(iconView, banner.getIconHd(), iconSize, getContext(), R.drawable.ic_adman_folders_placeholder);
    }

    @Override
    protected View getAllAppsView(int position, Section section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_list_banner_item, null);
        }
        BannerViewHolder holder = getBannerHolder(convertView);
        holder.title.setText(getContext().getString(R.string.more));
        holder.icon.setImageResource(R.drawable.ic_all_apps);
        return convertView;
    }

    private BannerViewHolder getBannerHolder(View convertView) {
        BannerViewHolder holder;
        Object tag = convertView.getTag();
        if (tag == null) {
            holder = new BannerViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.left_icon);
            holder.highlight = convertView.findViewById(R.id.icon_highlighted);
        } else {
            holder = (BannerViewHolder) tag;
        }
        return holder;
    }

    /**
     * Banner and all-apps rows both use this holder, because both inflate the same banner layout.
     */
    private static class BannerViewHolder {
        TextView title;
        ImageView icon;
        View highlight;
    }

    private static class SectionViewHolder {
        TextView title;
        View rightLabel;
    }
}
