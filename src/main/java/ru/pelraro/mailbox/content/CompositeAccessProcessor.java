/*
 * Combines one access processor per error state behind a single host and error-delegate interface.
 * The constructor registers each processor both in a list, used to pass on setHost,
 * notifyHostStateChanged and clear, and in a map keyed by ErrorState. As a visitor, it receives an
 * access event with its recorded state and queues the event on the processor registered for that
 * state. As AccessibilityErrorDelegate and FolderLoginListener, it forwards each failure or result
 * straight to the matching processor. The host must therefore implement every processor's Host
 * interface, which HostComposition gathers.
 */
package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import ru.pelraro.ui.FolderLoginListener;

public class CompositeAccessProcessor extends AccessProcessor<CompositeAccessProcessor.HostComposition> implements AccessStateVisitorAcceptor.Visitor, AccessibilityErrorDelegate, FolderLoginListener {

    private static final long serialVersionUID = 9085024615236691742L;

    private final PermissionAccessProcessor mPermissionAccessProcessor = new PermissionAccessProcessor();
    private final PinAccessProcessor mPinAccessProcessor = new PinAccessProcessor();
    private final FolderAccessProcessor mFolderAccessProcessor = new FolderAccessProcessor();
    private final AuthAccessProcessor mAuthAccessProcessor = new AuthAccessProcessor();
    private final DataManagerAccessProcessor mDataManagerAccessProcessor = new DataManagerAccessProcessor();
    private final ActivityResumedAccessProcessor mActivityResumedAccessProcessor = new ActivityResumedAccessProcessor();
    private final AccessibilityExceptionProcessor mAccessibilityExceptionProcessor = new AccessibilityExceptionProcessor();
    private final FolderResolveProcessor mFolderResolveProcessor = new FolderResolveProcessor();
    // List of all processors for common actions - like setHost() or notifyHostStateChanged()
    private final List<AccessProcessor<? super HostComposition>> mAllProcessors = new ArrayList<>();
    // Error processors by the error state they handle
    private final Map<AccessStateVisitorAcceptor.ErrorState, AccessProcessor<?>> mTrackingMap = new Hashtable<>();

    /**
     * Union of every sub-processor's Host interface, so the single host given to setHost can serve
     * them all.
     */
    public interface HostComposition extends PermissionAccessProcessor.Host, FolderAccessProcessor.Host, AuthAccessProcessor.Host, PinAccessProcessor.Host, ActivityResumedAccessProcessor.Host, FolderResolveProcessor.Host, AccessibilityExceptionProcessor.Host, DataManagerAccessProcessor.Host {

    }

    /**
     * Registration order is also the order in which host changes and clear are passed on to the
     * sub-processors.
     */
    public CompositeAccessProcessor() {
        registerProcessor(AccessStateVisitorAcceptor.ErrorState.DM_ACCESS_DENIED, mDataManagerAccessProcessor);
        registerProcessor(AccessStateVisitorAcceptor.ErrorState.PERMISSION_ACCESS_DENIED, mPermissionAccessProcessor);
        registerProcessor(AccessStateVisitorAcceptor.ErrorState.PIN_ACCESS_DENIED, mPinAccessProcessor);
        registerProcessor(AccessStateVisitorAcceptor.ErrorState.AUTH_ACCESS_DENIED, mAuthAccessProcessor);
        registerProcessor(AccessStateVisitorAcceptor.ErrorState.FOLDER_ACCESS_DENIED, mFolderAccessProcessor);
        registerProcessor(AccessStateVisitorAcceptor.ErrorState.ACTIVITY_NOT_RESUMED, mActivityResumedAccessProcessor);
        registerProcessor(AccessStateVisitorAcceptor.ErrorState.FOLDER_NOT_RESOLVED, mFolderResolveProcessor);
        registerProcessor(AccessStateVisitorAcceptor.ErrorState.UNRECOVERABLE_ACCESS_ERROR, mAccessibilityExceptionProcessor);
    }

    private void registerProcessor(AccessStateVisitorAcceptor.ErrorState state, AccessProcessor<? super HostComposition> processor) {
        mAllProcessors.add(processor);
        mTrackingMap.put(state, processor);
    }

    @Override
    public void setHost(HostComposition host) {
        // The composite keeps the host itself as well as passing it to every sub-processor.
        super.setHost(host);
        for (AccessProcessor<? super HostComposition> processor : mAllProcessors) {
            processor.setHost(host);
        }
    }

    @Override
    public void notifyHostStateChanged() {
        super.notifyHostStateChanged();
        for (AccessProcessor<? super HostComposition> processor : mAllProcessors) {
            processor.notifyHostStateChanged();
        }
    }

    @Override
    public void clear() {
        super.clear();
        for (AccessProcessor<? super HostComposition> processor : mAllProcessors) {
            processor.clear();
        }
    }

    @Override
    public void onAccessEventVisited(AccessEvent event, AccessStateVisitorAcceptor.ErrorState state) {
        // States without a registered processor, such as OK, leave the event unqueued.
        final AccessProcessor processor = mTrackingMap.get(state);
        if (processor != null) {
            processor.addAccessCallback(event);
        }
    }

    @Override
    public void onAuthAccessDenied(AccessCallBack accessCallBack, MailboxProfile currentProfile) {
        mAuthAccessProcessor.onAuthAccessDenied(accessCallBack, currentProfile);
    }

    @Override
    public void onFolderAccessDenied(AccessCallBack accessCallBack, MailBoxFolder folder) {
        mFolderAccessProcessor.onFolderAccessDenied(accessCallBack, folder);
    }

    @Override
    public void onPinAccessDenied(AccessCallBack accessCallBack) {
        mPinAccessProcessor.onPinAccessDenied(accessCallBack);
    }

    @Override
    public void onPermissionDenied(AccessCallBack accessCallBack, List<Permission> deniedPermissions) {
        mPermissionAccessProcessor.onPermissionDenied(accessCallBack, deniedPermissions);
    }

    @Override
    public void onDataManagerNotReady(AccessCallBack accessCallBack, DataManager dm) {
        mDataManagerAccessProcessor.onDataManagerNotReady(accessCallBack, dm);
    }

    @Override
    public void onAccessibilityException(AccessCallBack accessCallBack) {
        mAccessibilityExceptionProcessor.onAccessibilityException(accessCallBack);
    }

    @Override
    public void onActivityNotResumed(AccessCallBack accessCallBack) {
        mActivityResumedAccessProcessor.onActivityNotResumed(accessCallBack);
    }

    @Override
    public void onCannotResolveFolder(AccessCallBack callBack, long folderId) {
        // Only the folder id is passed on to the folder resolver.
        mFolderResolveProcessor.onCannotResolveFolder(folderId);
    }

    public void onPinActivityResult(int resultCode) {
        mPinAccessProcessor.onPinActivityResult(resultCode);
    }

    public void onPermissionGrantedResult(boolean permissionGranted) {
        mPermissionAccessProcessor.onPermissionGrantedResult(permissionGranted);
    }

    public void onActivityResumed() {
        mActivityResumedAccessProcessor.onActivityResumed();
    }

    @Override
    public void onFolderLoginCancelled(final MailBoxFolder folder) {
        mFolderAccessProcessor.onFolderLoginCancelled(folder);
    }

    @Override
    public void onFolderLoginCompleted() {
        mFolderAccessProcessor.onFolderLoginCompleted();
    }

    @Override
    public void onFolderLoginDenied() {
        mFolderAccessProcessor.onFolderLoginDenied();
    }

    /**
     * Lets callers check, and then drop, folder-related pending work without touching the other
     * processors.
     */
    public boolean hasPendingFolderAccessEvents() {
        return mFolderAccessProcessor.hasPendingActions();
    }

    /**
     * Only the folder processor is cleared here, whereas the composite's clear() resets all of
     * them.
     */
    public void cancelFolderAccess() {
        mFolderAccessProcessor.clear();
    }
}
