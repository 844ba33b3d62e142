package ru.pelraro.fragments.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.NoAnalytics;
import ru.pelraro.fragments.utils.AdapterSection;
import ru.pelraro.fragments.utils.KeyValueSection;
import ru.pelraro.fragments.utils.NavigationBackListener;
import ru.pelraro.fragments.utils.PackageRequests;
import ru.pelraro.fragments.utils.SectionedAdapter;
import ru.pelraro.fragments.view.VerticalParallaxHeaderView;
import ru.pelraro.fragments.view.VerticalRecyclerView;
import ru.pelraro.ui.PictureBackgroundLoader;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.CustomToolbar;

public class AboutActivity extends BaseMailActivity {

    private View toolbarShadow;
    private CustomToolbar toolbar;
    /**
     * Set by createHeader while the adapter is built. ScrollListener reads its height and parallax
     * view, so it must be non-null before any ScrollListener exists.
     */
    private AboutActivity.HeaderSection headerSection;

    @Analytics
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        toolbarShadow = findViewById(R.id.toolbar_shadow);
        toolbar = (CustomToolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new NavigationBackListener(this));
        toolbar.setTitle(R.string.mapp_set_other_about);

        TextView copyrightTextView = (TextView)findViewById(R.id.copyright);
        if (copyrightTextView != null) {
            copyrightTextView.setText(getCopyright());
        }

        VerticalRecyclerView legalInformation = (VerticalRecyclerView) findViewById(R.id.legal_information);
        legalInformation.setAdapter(buildAdapter());
        // Must follow setAdapter, because the listener's constructor uses headerSection at once
        // and buildAdapter is what assigns it.
        legalInformation.setOnScrollListener(new AboutActivity.ScrollListener(legalInformation));

        // The event carries an empty parameter map, and logging is skipped for instances that
        // implement NoAnalytics.
        Map<String, String> params = new LinkedHashMap<>();
        if (!(this instanceof NoAnalytics)) {
            AnalyticsTracker.from(this).logEvent("Settings_About_View", params);
        }
    }

    /**
     * Section order fixes the list order: the header first, then the legal entries, then the
     * acknowledgements row.
     */
    private SectionedAdapter buildAdapter() {
        SectionedAdapter adapter = new SectionedAdapter();
        adapter.addSection(createHeader());
        adapter.addSection(createLegalSection());
        adapter.addSection(new AboutActivity.AcknowledgementsSection());
        return adapter;
    }

    private AboutActivity.HeaderSection createHeader() {
        headerSection = new AboutActivity.HeaderSection();
        return headerSection;
    }

    private KeyValueSection createLegalSection() {
        // Keys and values come from two parallel string arrays, and each row uses the standard
        // list item height.
        List<KeyValueSection.Item> data = KeyValueSection.fromResources(this, R.array.legal_information_keys, R.array.legal_information_values);
        int height = getResources().getDimensionPixelSize(R.dimen.list_item_height);
        return new KeyValueSection(data, R.layout.about_list_item, height);
    }

    @SuppressLint("StringFormatMatches")
    public String getCopyright() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        // The year is read from the device clock on each call, so the text shows the current year.
        return getString(R.string.copyright, gregorianCalendar.get(Calendar.YEAR), getString(R.string.copyright_app_name));
    }

    public String getVersionText() {
        // Combines the version name with the formatted build date.
        return getString(R.string.mapp_vers, getAppVersion(), getFromSource());
    }

    public String getAppVersion() {
        // The request blocks on get() and yields null on error; a null result gives an empty
        // version string.
        PackageInfo packageInfo = (PackageInfo) PackageRequests.createPackageRequests(this).getPackageInfo(getPackageName(), 0).onErrorReturn(null).get();
        return packageInfo != null ? packageInfo.versionName : "";
    }

    private String getFromSource() {
        String result;
        try {
            // The build date resource is expected as day.month.four-digit year. It is reformatted
            // in the device's locale date format with the year shown, and if parsing fails the raw
            // resource text is shown unchanged.
            final DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
            final Date parse = formatter.parse(getString(R.string.build_date));
            result = DateUtils.formatDateTime(this, parse.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        } catch (ParseException e) {
            result = getString(R.string.build_date);
        }

        return result;
    }

    private class AcknowledgementsSection extends AdapterSection {

        /**
         * Row height, reported through getSubItemViewType and matching the legal rows.
         */
        private final int itemHeight = getResources().getDimensionPixelSize(R.dimen.list_item_height);

        @Override
        protected View createView(ViewGroup parent) {
            final TextView view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.about_list_item, parent, false);
            view.setText(R.string.acknowlegements);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setPackage limits the intent to this app's own package.
                    startActivity(new Intent(AboutActivity.this, AcknowledgementsActivity.class).setPackage(getPackageName()));
                }
            });
            return view;
        }

        @Override
        public int getSubItemViewType(int position) {
            // Returns a pixel height, not a view type, for every position.
            return itemHeight;
        }
    }

    private class HeaderSection extends AdapterSection {

        private final int headerHeight = getResources().getDimensionPixelSize(R.dimen.about_header_height);
        /**
         * Holds the parallax view only while the header view exists: it is null before creation
         * and after recycling.
         */
        private VerticalParallaxHeaderView parallaxArea;

        @Override
        protected View createView(ViewGroup parent) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.about_header, parent, false);
            parallaxArea = (VerticalParallaxHeaderView)root.findViewById(R.id.parallax_area);

            TextView versionTextView = (TextView)root.findViewById(R.id.version);
            versionTextView.setText(getVersionText());

            // Loads the header's background image into its ImageView, passing the main background
            // colour resource.
            PictureBackgroundLoader.create(AboutActivity.this, (ImageView)root.findViewById(R.id.picture_background), R.color.main_background_color).loadBackground();

            return root;
        }

        @Override
        public int getSubItemViewType(int position) {
            return headerHeight;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Dropping the reference stops scroll updates from reaching a header view that has
            // been recycled.
            parallaxArea = null;
        }

        public VerticalParallaxHeaderView getParallaxArea() {
            return parallaxArea;
        }
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {

        public ScrollListener(final VerticalRecyclerView recyclerView) {
            // Applies the current offset straight away, then once more after the next layout
            // change, when the offset reflects laid-out content. The layout listener removes
            // itself, so it runs only once.
            applyScroll(recyclerView.getScrollOffset());
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    applyScroll(recyclerView.getScrollOffset());
                }
            });
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            VerticalRecyclerView verticalRecyclerView = (VerticalRecyclerView) recyclerView;
            int scroll = verticalRecyclerView.getScrollOffset();
            applyScroll(scroll);
        }

        private void applyScroll(int scroll) {
            updateHeader(scroll);

            // The raw pixel offset is passed on, and applyAlpha scales it by the header height.
            float alpha = (float)scroll;
            applyAlpha(alpha);
        }

        // Fades the toolbar in as the header scrolls out of view.
        private void applyAlpha(float alpha) {
            // Example: with a 300 px header, a scroll of 150 gives alpha 0.5, and any scroll of
            // 300 or more is capped at 1, fully opaque.
            alpha = Math.min(1f, alpha / headerSection.getSubItemViewType(0));
            toolbar.setBackgroundAlpha(alpha);
            toolbar.setTitleAlpha(alpha);
            toolbarShadow.setAlpha(alpha);
        }

        private void updateHeader(int scroll) {
            // The header may not be created yet or may have been recycled, so the parallax area
            // can be null.
            if (headerSection.getParallaxArea() != null) {
                headerSection.getParallaxArea().setScrollOffset(scroll);
            }
        }
    }
}
