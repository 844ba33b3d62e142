/*
 * Shows ad banners in a list adapter, one row per banner with its icon, title and description, and
 * reports each banner as shown the first time its row is bound. Row views are reused through a
 * holder kept in the view's tag, and icons come from the application's shared image loader.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.adman.AdmanService;
import ru.pelraro.adman.entities.Banner;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;

public class BannerListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<Banner> banners;
    private final int iconSize;
    private final AvatarImageLoader imageLoader;
    /**
     * Ids already reported. A banner whose id is here is not reported again by this adapter
     * instance, even when its row is rebound after scrolling.
     */
    private List<String> shownBannerIds = new ArrayList<>();
    private final Context context;

    public BannerListAdapter(List<Banner> banners, Context context) {
        this.banners = banners;
        this.imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        this.inflater = LayoutInflater.from(context);
        this.iconSize = (int) context.getResources().getDimension(R.dimen.adman_all_apps_item_icon_size);
        this.context = context;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public Object getItem(int position) {
        return getBanner(position);
    }

    public Banner getBanner(int position) {
        return banners.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes whenever the banner list is
        // reordered or shrinks.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AllAppsViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the layout parameters of the row's root element are
            // not resolved against the list.
            convertView = inflater.inflate(R.layout.adman_all_apps_list_item, null);
            holder = new AllAppsViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.left_icon);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            convertView.setTag(holder);
        }

        Banner banner = banners.get(position);
        holder = (AllAppsViewHolder) convertView.getTag();
        loadIcon(banner, holder.icon);
        holder.title.setText(banner.getTitle());
        holder.description.setText(banner.getDescription());
        // The id is checked and recorded before the event is sent, so the show event goes out once
        // per banner id per adapter instance.
        if(!shownBannerIds.contains(banner.getBannerID())){
            shownBannerIds.add(banner.getBannerID());
            AdmanService.sendBannerShow(context, banner);
        }
        return convertView;
    }

    private void loadIcon(Banner banner, ImageView iconView) {
        imageLoader.setPlaceholderImage(iconView, banner.getIconHd(), iconSize, context, R.drawable.ic_adman_all_apps_placeholder);
    }

    private static class AllAppsViewHolder {
        ImageView icon;
        TextView title;
        TextView description;
    }
}
