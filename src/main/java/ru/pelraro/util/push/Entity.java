/*
 * Small value types for push notifications, built on Android Pair and on collections. The pairs
 * expose their first and second fields under named getters: a count with a sender, a thread id
 * with a subject, and a folder with a push.
 */
package ru.pelraro.util.push;

import android.support.annotation.Nullable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

import ru.pelraro.mailbox.content.MailBoxFolder;

public abstract class Entity {
    static class CountAndSender extends Pair<Integer, CharSequence> {
        public CountAndSender(Integer integer, CharSequence charSequence) {
            super(integer, charSequence);
        }

        public Integer getCount() {
            return first;
        }

        public CharSequence getSender() {
            return second;
        }
    }

    /**
     * Maps a string key to a count and sender pair.
     */
    static final class ThreadIdCountSender extends HashMap<String, CountAndSender> {
        private static final long serialVersionUID = 3336128152158590374L;
    }

    static final class ThreadIdAndSubject extends Pair<String, CharSequence> {
        public ThreadIdAndSubject(String threadId, CharSequence subj) {
            super(threadId, subj);
        }

        public String getThreadId() {
            return first;
        }

        public CharSequence getSubj() {
            return second;
        }
    }

    /**
     * A list of thread id and subject pairs.
     */
    static final class ThreadIdAndSubjectList extends ArrayList<ThreadIdAndSubject> {
        private static final long serialVersionUID = 1683985815366109484L;
    }

    /**
     * Pairs a push with its folder; the folder may be null, so callers check getFolder before use.
     */
    public static final class FolderAndPush extends Pair<MailBoxFolder, NewMailPush> {
        public FolderAndPush(@Nullable MailBoxFolder mailBoxFolder, NewMailPush newMailPush) {
            super(mailBoxFolder, newMailPush);
        }

        @Nullable
        public MailBoxFolder getFolder() {
            return first;
        }

        public NewMailPush getPush() {
            return second;
        }
    }
}
