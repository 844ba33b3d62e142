/*
 * Tracks edits to a draft's attachment list: the entries the mail started with, attachments added
 * since, and those removed, from which getAttachments derives the final list on demand. Removals
 * of starting entries are also kept as indexes, which map through the per-entry server
 * descriptions filled by setAttachments to the file ids to delete on the server. State packs the
 * lists for serialization, and the State constructor rebuilds an editor from it, while the copy
 * constructor makes independent lists. Several mutators notify the optional ChangeListener, while
 * setAddedAttachments, addAllToAdded, addNewAttachment and setLoadedAttachments change lists
 * silently.
 */
package ru.pelraro.fragments.adapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryVirtual;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AttachmentsEditor")
public class AttachmentsEditor {

    public static interface ChangeListener {
        void onChanged();
    }

    /**
     * Holds the editor's lists by reference: toState hands over the live lists, so later edits to
     * the editor also show in a State already taken, until it is serialized. The listener is not
     * part of it.
     */
    public static class State implements Serializable {

        private static final long serialVersionUID = 173310856106478813L;
        private final ArrayList<MailAttacheEntryVirtual> mInitialAttacheEntries;
        private final List<Integer> mRemovedAttachedFileIndexes;
        private final ArrayList<MailAttacheEntry> mAddedAttachments;
        private final List<MailAttacheEntry> mRemovedAttachments;
        private List<Attach> mAttachmentDescriptionsExistingOnServer = new ArrayList<Attach>();
        private final ArrayList<MailAttacheEntryVirtual> mInlineAttachments;

        private State(ArrayList<MailAttacheEntryVirtual> initialAttacheEntries,
                      List<Integer> removedAttachedFileIndexes,
                      ArrayList<MailAttacheEntry> addedAttachments,
                      List<MailAttacheEntry> removedAttachments, List<Attach> attachmentDescriptionsExistingOnServer, ArrayList<MailAttacheEntryVirtual> inlineAttachments) {
            mInitialAttacheEntries = initialAttacheEntries;
            mRemovedAttachedFileIndexes = removedAttachedFileIndexes;
            mAddedAttachments = addedAttachments;
            mRemovedAttachments = removedAttachments;
            mAttachmentDescriptionsExistingOnServer = attachmentDescriptionsExistingOnServer;
            mInlineAttachments = inlineAttachments;
        }

        public List<Attach> getAttachmentDescriptionsExistingOnServer() {
            return mAttachmentDescriptionsExistingOnServer;
        }

        public ArrayList<MailAttacheEntryVirtual> getInitialAttacheEntries() {
            return mInitialAttacheEntries;
        }

        public List<Integer> getmRemovedAttachedFileIndexes() {
            return mRemovedAttachedFileIndexes;
        }

        public ArrayList<MailAttacheEntry> getmAddedAttachments() {
            return mAddedAttachments;
        }

        public List<MailAttacheEntry> getRemovedAttachments() {
            return mRemovedAttachments;
        }

        public ArrayList<MailAttacheEntryVirtual> getInlineAttachments() {
            return mInlineAttachments;
        }
    }

    /**
     * The entries the mail started with; removedIndexes point into this list, so its order
     * matters.
     */
    private final ArrayList<MailAttacheEntryVirtual> initialEntries;
    /**
     * Positions in initialEntries of removed starting entries, kept because server file ids are
     * looked up by the same positions.
     */
    private List<Integer> removedIndexes = new ArrayList<Integer>();
    private ArrayList<MailAttacheEntry> addedAttachments = new ArrayList<MailAttacheEntry>();
    /**
     * One Attach per starting entry, in the same order when set through setAttachments, so index i
     * here describes initialEntries index i.
     */
    private List<Attach> serverDescriptions = new ArrayList<Attach>();
    /**
     * Removed entries from both the starting and the added lists; they are subtracted from every
     * computed list and keep re-offered entries out.
     */
    private List<MailAttacheEntry> removedAttachments = new ArrayList<MailAttacheEntry>();
    private final ArrayList<MailAttacheEntryVirtual> inlineAttachments;
    /**
     * Attachments already prepared for sending (the IMAP send path loads new and forwarded
     * attachments into local entries first); not part of the saved state.
     */
    private List<MailAttacheEntry> loadedAttachments = new ArrayList<MailAttacheEntry>();
    private ChangeListener changeListener;

    /**
     * Keeps the given list itself, not a copy, so replaceInitialEntries also changes the caller's
     * list.
     */
    public AttachmentsEditor(ArrayList<MailAttacheEntryVirtual> initialAttacheEntries) {
        initialEntries = initialAttacheEntries;
        inlineAttachments = new ArrayList<MailAttacheEntryVirtual>();
    }

    public AttachmentsEditor(State state) {
        initialEntries = state.getInitialAttacheEntries();
        removedIndexes = state.getmRemovedAttachedFileIndexes();
        addedAttachments = state.getmAddedAttachments();
        removedAttachments = state.getRemovedAttachments();
        serverDescriptions = state.getAttachmentDescriptionsExistingOnServer();
        inlineAttachments = state.getInlineAttachments();
        // restore the list of removed attachments
        for (final Integer removedIndex : removedIndexes) {
            removedAttachments.add(initialEntries.get(removedIndex));
        }
    }

    public AttachmentsEditor(AttachmentsEditor other) {
        // Each list is copied into a new ArrayList, so edits to one editor's lists don't reach the
        // other's, though the entries themselves and the listener are shared.
        this.initialEntries = other.initialEntries == null ? null : new ArrayList<MailAttacheEntryVirtual>(other.initialEntries);
        this.removedIndexes = other.removedIndexes == null ? null : new ArrayList<Integer>(other.removedIndexes);
        this.addedAttachments = other.addedAttachments == null ? null : new ArrayList<MailAttacheEntry>(other.addedAttachments);
        this.serverDescriptions = other.serverDescriptions == null ? null : new ArrayList<Attach>(other.serverDescriptions);
        this.removedAttachments = other.removedAttachments == null ? null : new ArrayList<MailAttacheEntry>(other.removedAttachments);
        this.inlineAttachments = other.inlineAttachments == null ? null : new ArrayList<MailAttacheEntryVirtual>(other.inlineAttachments);
        this.loadedAttachments = new ArrayList<MailAttacheEntry>(other.loadedAttachments);
        this.changeListener = other.changeListener;
    }

    public AttachmentsEditor() {
        this(new ArrayList<MailAttacheEntryVirtual>());
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
        if (changeListener != null) {
            // Fires once on registration so the listener can sync with the current state right
            // away.
            changeListener.onChanged();
        }
    }

    /**
     * Sums getFileSizeInBytes over the given list only, not over this editor's lists; an empty
     * list gives 0.
     */
    public long totalSize(List<? extends MailAttacheEntry> entries) {
        long totalSize = 0;
        for (MailAttacheEntry entry : entries) {
            totalSize += entry.getFileSizeInBytes();
        }
        return totalSize;
    }

    public void replaceInitialEntries(List<MailAttacheEntryVirtual> entries) {
        // Cleared and refilled in place, so anything holding this list, such as a State, sees the
        // new entries.
        initialEntries.clear();
        initialEntries.addAll(entries);
        notifyChanged();
    }

    /**
     * The attachments the mail already has on the server: the initial entries, whose files a
     * removal takes from the server.
     */
    public void setAttachments(List<MailAttacheEntryVirtual> entries) {
        serverDescriptions.clear();
        // Built in the same order as the entries, keeping index i of both lists aligned for
        // getRemovedServerFileIds.
        for (MailAttacheEntryVirtual entry : entries) {
            serverDescriptions.add(entry.getAttach());
        }
        replaceInitialEntries(entries);
    }

    public void replaceInlineAttachments(List<MailAttacheEntryVirtual> inlineAttachments) {
        this.inlineAttachments.clear();
        this.inlineAttachments.addAll(inlineAttachments);
        notifyChanged();
    }

    public ArrayList<MailAttacheEntryVirtual> getInlineAttachments() {
        return inlineAttachments;
    }

    public ArrayList<MailAttacheEntry> getAttachments() {
        // Starting entries, then added ones not already present, minus removed ones: initial [A,
        // B], added [C] and removed [B] give [A, C].
        ArrayList<MailAttacheEntry> attachments = new ArrayList<MailAttacheEntry>(initialEntries);
        addNewAttachmentsTo(attachments);
        removeRemovedAttachmentsFrom(attachments);
        return attachments;
    }

    private void addNewAttachmentsTo(List<MailAttacheEntry> attachments) {
        for (MailAttacheEntry attachment : addedAttachments) {
            if (!attachments.contains(attachment)) {
                attachments.add(attachment);
            }
        }
    }

    private void removeRemovedAttachmentsFrom(List<? extends MailAttacheEntry> attachments) {
        // remove cancelled attachments
        for (MailAttacheEntry removed : removedAttachments) {
            if (attachments.contains(removed)) {
                // List.remove(Object) drops only the first equal element, so a second equal
                // element would stay in the list.
                attachments.remove(removed);
            }
        }
    }

    public void removeAttachment(MailAttacheEntry attach) {
        // Added attachments are searched first; removing one takes it out of the added list and
        // records it as removed, with no index because it has no server file.
        if (addedAttachments != null) {
            for (int i = 0; i < addedAttachments.size(); i++) {
                MailAttacheEntry entry = addedAttachments.get(i);
                if (entry.equals(attach)) {
                    removedAttachments.add(attach);
                    addedAttachments.remove(i);
                    notifyChanged();
                    return;
                }
            }
        }

        if (initialEntries != null) {
            // we need index only if this is existing attachments
            for (int i = 0; i < initialEntries.size(); i++) {
                MailAttacheEntry entry = initialEntries.get(i);
                if (entry.equals(attach)) {
                    removedIndexes.add(i);
                    removedAttachments.add(attach);
                    notifyChanged();
                    return;
                }
            }
        }
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    protected void addNewAttachment(MailAttacheEntry entry) {
        // Entries already added are ignored; re-adding a removed entry takes it off the removed
        // list, so getAttachments shows it again.
        if (!addedAttachments.contains(entry)) {
            addedAttachments.add(entry);
            if (removedAttachments.contains(entry)) {
                removedAttachments.remove(entry);
            }
        }
    }

    public void addAttachment(MailAttacheEntry entry) {
        addNewAttachment(entry);
        notifyChanged();
    }

    public void addAttachments(List<MailAttacheEntry> entries) {
        for (MailAttacheEntry entry : entries) {
            addAttachment(entry);
        }
        // The listener hears once per entry from addAttachment plus once more here, so three
        // entries give four notifications.
        notifyChanged();
    }

    public boolean hasChanges() {
        // True when a starting entry was removed or anything is in the added list; adding and then
        // removing the same new file leaves this false.
        return !removedIndexes.isEmpty() || !addedAttachments.isEmpty();
    }

    public boolean hasAnyAttachments() {
        // Counts starting entries even when all of them were removed, because removals are not
        // subtracted here.
        return !getInitialEntries().isEmpty() || !addedAttachments.isEmpty();
    }

    public List<String> getRemovedServerFileIds() {
        List<String> fileIds = new ArrayList<String>();
        for (Integer removedIndex : removedIndexes) {
            // Indexes past the end of the server descriptions are skipped, e.g. when starting
            // entries were replaced without setAttachments.
            if (removedIndex < serverDescriptions.size()) {
                fileIds.add(serverDescriptions.get(removedIndex).getFileId());
            }
        }
        return fileIds;
    }

    public List<String> getServerFileIds() {
        final List<String> fileIds = new ArrayList<String>();
        for (Attach attach : serverDescriptions) {
            fileIds.add(attach.getFileId());
        }
        return fileIds;
    }

    public ArrayList<MailAttacheEntry> getAddedAttachments() {
        return addedAttachments;
    }

    public ArrayList<MailAttacheEntryVirtual> getInitialEntries() {
        return initialEntries;
    }

    public List<MailAttacheEntryVirtual> getRetainedInitialEntries() {
        // Starting entries minus removed ones, without any added attachments.
        ArrayList<MailAttacheEntryVirtual> attachments = new ArrayList<MailAttacheEntryVirtual>(getInitialEntries());
        removeRemovedAttachmentsFrom(attachments);
        return attachments;
    }

    public List<MailAttacheEntry> getLoadedAttachments() {
        return loadedAttachments;
    }

    /**
     * Replaces the prepared attachments; no notification, like setAddedAttachments.
     */
    public void setLoadedAttachments(List<MailAttacheEntry> loaded) {
        // Stored as a copy, and null becomes an empty list, so the field is never null, which the
        // copy constructor relies on.
        loadedAttachments = loaded == null ? new ArrayList<MailAttacheEntry>() : new ArrayList<MailAttacheEntry>(loaded);
    }

    /**
     * Display names of the attachments the message will carry (see {@link #getAttachments()}),
     * in the same order.
     */
    public List<String> getAttachmentNames() {
        List<String> names = new ArrayList<String>();
        for (MailAttacheEntry entry : getAttachments()) {
            names.add(entry.getDisplayName());
        }
        return names;
    }

    public State toState() {
        return new State(initialEntries, removedIndexes, addedAttachments, removedAttachments, serverDescriptions, inlineAttachments);
    }

    public void setAddedAttachments(List<MailAttacheEntry> freeAttachments) {
        // Replaces the list in place without notifying and without touching the removed list.
        addedAttachments.clear();
        addedAttachments.addAll(freeAttachments);
    }

    // adds only entries that are neither removed nor already added
    public void addMissingAttachments(final List<MailAttacheEntry> urlAttaches) {
        final List<MailAttacheEntry> notRemoved = new ArrayList<MailAttacheEntry>();
        for (MailAttacheEntry entry : urlAttaches) {
            // Checked against the added list as it was before this loop, so an entry appearing
            // twice in urlAttaches is added twice; the listener is notified even if nothing is
            // added.
            if (!removedAttachments.contains(entry) && !addedAttachments.contains(entry)) {
                notRemoved.add(entry);
            }
        }
        addedAttachments.addAll(notRemoved);
        notifyChanged();
    }

    public void addAllToAdded(List<MailAttacheEntry> mailAttacheEntries) {
        // Appends everything as given: no duplicate or removed-list check and no notification.
        addedAttachments.addAll(mailAttacheEntries);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality and hashCode use five lists; inline and loaded attachments and the listener are
        // ignored.
        if (o == null || getClass() != o.getClass()) return false;

        AttachmentsEditor that = (AttachmentsEditor) o;

        if (initialEntries != null ? !initialEntries.equals(that.initialEntries) : that.initialEntries != null)
            return false;
        if (removedIndexes != null ? !removedIndexes.equals(that.removedIndexes) : that.removedIndexes != null)
            return false;
        if (addedAttachments != null ? !addedAttachments.equals(that.addedAttachments) : that.addedAttachments != null)
            return false;
        if (serverDescriptions != null ? !serverDescriptions.equals(that.serverDescriptions) : that.serverDescriptions != null)
            return false;
        return !(removedAttachments != null ? !removedAttachments.equals(that.removedAttachments) : that.removedAttachments != null);

    }

    @Override
    public int hashCode() {
        int result = initialEntries != null ? initialEntries.hashCode() : 0;
        result = 31 * result + (removedIndexes != null ? removedIndexes.hashCode() : 0);
        result = 31 * result + (addedAttachments != null ? addedAttachments.hashCode() : 0);
        result = 31 * result + (serverDescriptions != null ? serverDescriptions.hashCode() : 0);
        result = 31 * result + (removedAttachments != null ? removedAttachments.hashCode() : 0);
        return result;
    }
}
