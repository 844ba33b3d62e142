/*
 * Screen that lists a promo section's application banners. The section arrives as a serializable
 * intent extra; its banners fill a ListView and its title labels the toolbar. Tapping a row sends
 * that banner's click.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import gmail.google.mail.app.R;

import ru.pelraro.adman.AdmanService;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.fragments.adapter.BannerListAdapter;

public class AllAppsPromoActivity extends BaseMailActivity implements AdapterView.OnItemClickListener {

    private BannerListAdapter bannerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adman_all_apps);
        ListView listView = (ListView) findViewById(R.id.listView);

        // The launching intent must carry a Section under adman_section, because both the list and
        // the title are read from it.
        Section section = (Section) getIntent().getSerializableExtra("adman_section");

        bannerAdapter = new BannerListAdapter(section.getAllApplicationsBanners(), this);
        listView.setAdapter(bannerAdapter);
        listView.setOnItemClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(section.getTitle());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation button behaves exactly like the back key.
                onBackPressed();
            }
        });
    }

    /**
     * Opens the banner at the tapped list position through AdmanService.sendBannerClick (records the click and opens the app or its link).
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
        AdmanService.sendBannerClick(this, bannerAdapter.getBanner(location));
    }
}
