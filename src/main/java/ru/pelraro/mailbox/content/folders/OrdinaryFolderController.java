/*
 * Controller for a regular mail folder. It loads headers for one folder id through a
 * MailHeadersLoader and shows them in a regular messages adapter, wrapped together with banners
 * and a plate list. The constructor builds the headers accessor before the base class exists, then
 * the messages adapter, then the banner wrapper. The wrapper's plate adapter is also subscribed to
 * connection class changes, and destroy undoes that subscription after the base cleanup. Applying
 * the controller runs the base steps and then requests a refresh.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import ru.pelraro.fragments.adapter.AdapterListeners;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.DateSortOrder;
import ru.pelraro.fragments.adapter.PlateListAdapter;
import ru.pelraro.fragments.adapter.RegularMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.MailHeadersLoader;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.HeadersListener;
import ru.pelraro.fragments.mailbox.ReceiverFragment;
import ru.pelraro.fragments.mailbox.MailsListDecoration;
import ru.pelraro.mailbox.CountsListener;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.impl.MessagesManagerFactory;
import ru.pelraro.pulltorefresh.SwipeRefreshLayout;

public class OrdinaryFolderController extends MailItemsController<MailMessage> {

    private final RegularMailMessagesAdapter mAdapter;
    private PlateListAdapter mPlateAdapter;

    public OrdinaryFolderController(FragmentActivity activity, ReceiverFragment receiverFragment, SwipeRefreshLayout swipeRefreshLayout, CountsListener countsListener,
                                    OnRefreshControllerCallback<MailMessage> callback, EditModeController editModeController, MailBoxFolder folder, Activity adActivity) {
        super(swipeRefreshLayout, callback, MailsListDecoration.forMailsList(), editModeController, createHeadersAccessor(receiverFragment, folder.getId()), activity);
        mAdapter = new RegularMailMessagesAdapter(getContext(), countsListener, getHeadersAccessor());
        setAdapters(mAdapter, createBannersAdapterWrapper(mAdapter, activity, folder.getId(), adActivity));
    }

    /**
     * Static because it is evaluated as a super-constructor argument, before this instance can be
     * used.
     */
    private static HeadersListener createHeadersAccessor(ReceiverFragment receiverFragment, Long id) {
        return new MailHeadersLoader<>(receiverFragment, new MessagesManagerFactory(), id);
    }

    /**
     * Also assigns mPlateAdapter as a side effect, and destroy later relies on that field.
     */
    private BannersAdapterWrapper createBannersAdapterWrapper(RegularMailMessagesAdapter baseAdapter, FragmentActivity activity, long folderId, Activity adActivity) {
        mPlateAdapter = new PlateListAdapter(activity);
        // The plate adapter now follows connection class changes until destroy removes it.
        getConnectionClassManager().addListener(mPlateAdapter);
        BannersAdapterWrapper.AdapterHolder holder = new BannersAdapterWrapper.AdapterHolder(mPlateAdapter);
        holder.setSettings(new DateSortOrder(0, 0));
        BannersAdapterWrapper bannersAdapterWrapper = new BannersAdapterWrapper(baseAdapter, new BannersAdapter(getContext(), adActivity), holder);
        // The plate adapter is hooked into the wrapper's extra only when one exists, and it must
        // implement all three listener interfaces or the casts throw.
        if (bannersAdapterWrapper.getExtra() != null) {
            bannersAdapterWrapper.getExtra().addActivityResultListener((AdapterListeners.DataChangeListener) mPlateAdapter);
            bannersAdapterWrapper.getExtra().addRefreshListener((AdapterListeners.ScrollStateListener) mPlateAdapter);
            bannersAdapterWrapper.getExtra().addStateListener((AdapterListeners.PlateStateListener) mPlateAdapter);
        }
        return bannersAdapterWrapper;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Runs after super.destroy, so the base adapters, decorations and network receiver are
        // torn down first.
        getConnectionClassManager().removeListener(mPlateAdapter);
        mPlateAdapter.unregisterConfigObserver();
    }

    @Override
    public void onControllerApplied() {
        super.onControllerApplied();
        // A folder adds a refresh right after the inherited steps have signalled load start.
        getHeadersAccessor().onRefresh();
    }

    @Override
    public String getMailItemClickName() {
        // Name reported for a click on an item in this list.
        return "MailClick";
    }

    @Override
    public RegularMailMessagesAdapter getMailsAdapter() {
        return mAdapter;
    }

    @Override
    public MailViewFragment.HeaderInfo<?> getHeaderInfoFromItem(MailMessage item) {
        return new MailViewFragment.MailMessageHeaderInfo(item);
    }
}
