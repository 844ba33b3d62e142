/*
 * Builds the acknowledgements screen as a RecyclerView whose single composite adapter stacks three
 * sections: a formatted header, a key/value list of acknowledgements loaded from two string-array
 * resources, and one row per component licence read from the application object. Tapping a licence
 * row starts LicenceInfoActivity with that licence in the intent. The toolbar supplies the title
 * and a navigation listener built from this activity.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.utils.ActivityFinishClickListener;
import ru.pelraro.fragments.utils.CompositeAdapter;
import ru.pelraro.fragments.utils.ItemTypeAdapter;
import ru.pelraro.fragments.utils.KeyValueAdapter;
import ru.pelraro.fragments.utils.SingleViewAdapter;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.LicenceInfoActivity;
import ru.pelraro.util.LicenceInfo;

public class AcknowledgementsActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below; otherwise they return null
        // and the later calls fail.
        setContentView(R.layout.acknowlegements);
        final RecyclerView list = (RecyclerView) findViewById(R.id.acknowledgements_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(createAdapter());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.acknowlegements);
        toolbar.setNavigationOnClickListener(new ActivityFinishClickListener(this));
    }

    /**
     * Sub-adapters are added in the order header, acknowledgements, licences, so a new section has
     * to be added at the matching point in this sequence.
     */
    private RecyclerView.Adapter createAdapter() {
        CompositeAdapter adapter = new CompositeAdapter();
        adapter.addAdapter(new HeaderAdapter());
        adapter.addAdapter(createAcknowledgementsSection());
        adapter.addAdapter(new LicenceAdapter());
        return adapter;
    }

    private KeyValueAdapter createAcknowledgementsSection() {
        List<KeyValueAdapter.KeyValueItem> items = KeyValueAdapter.loadItems(
                this,
                R.array.acknowledgements_keys,
                R.array.acknowledgements_values
        );
        return new KeyValueAdapter(items, R.layout.about_list_item, 0);
    }

    /**
     * Can be static because it needs nothing from the activity: the context comes from the parent
     * view it inflates into.
     */
    private static class HeaderAdapter extends SingleViewAdapter {

        @Override
        protected View createView(ViewGroup parent) {
            Context context = parent.getContext();
            final TextView headerView = (TextView) LayoutInflater.from(context).inflate(R.layout.acknowlegements_header, parent, false);
            // The title resource is a format string that receives the app-name string as its
            // argument.
            headerView.setText(context.getString(R.string.acknowlegements_title, context.getString(R.string.acknowlegements_title_app_name)));
            return headerView;
        }

        @Override
        public int getSubItemViewType(int position) {
            return 0;
        }
    }

    /**
     * Must stay an inner, non-static class: the initializer calls the activity's
     * getApplicationContext and the view holders call the activity's startActivity.
     */
    private class LicenceAdapter extends ItemTypeAdapter<RecyclerView.ViewHolder> {

        private final List<LicenceInfo> licences;

        {
            // Runs when createAdapter constructs this adapter, so the licence list is fetched once
            // per adapter and later calls read that same list reference.
            MailApplication app = (MailApplication) getApplicationContext();
            licences = app.getComponentLicences();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createLicenceViewHolder(parent, viewType);
        }

        public LicenceViewHolder createLicenceViewHolder(ViewGroup parent, int viewType) {
            final TextView view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.about_list_item, parent, false);
            return new LicenceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((LicenceViewHolder)holder).bind(licences.get(position));
        }

        @Override
        public int getItemCount() {
            return licences.size();
        }

        @Override
        public int getSubItemViewType(int position) {
            return 0;
        }

        /**
         * Each row is a single TextView showing the library name. The holder keeps the bound
         * LicenceInfo so that a click can pass it on.
         */
        public class LicenceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private LicenceInfo licenceInfo;

            private final TextView titleView;

            public LicenceViewHolder(TextView itemView) {
                super(itemView);
                this.titleView = itemView;
                itemView.setOnClickListener(this);
            }

            /**
             * Recycled holders are rebound, so this replaces the licence that a later click will
             * send.
             */
            public void bind(LicenceInfo licenceInfo) {
                this.licenceInfo = licenceInfo;
                this.titleView.setText(this.licenceInfo.getLibraryName());
            }

            @Override
            public void onClick(View v) {
                assert licenceInfo != null;
                Intent intent = new Intent(v.getContext(), LicenceInfoActivity.class);
                // The licence travels under the key "extra_licence_info", and the receiving
                // activity has to read the same key.
                intent.putExtra("extra_licence_info", licenceInfo);
                startActivity(intent);
            }
        }
    }
}
