package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

/**
 * A word offered while typing a search, from the words of the user's mail, with how often it
 * occurs there.
 */
public class MessageSuggestion implements Serializable {

    private static final long serialVersionUID = -6981744006372386014L;

    private String mWord;
    private int mFrequency;
    private long mTime;

    public String getWord() {
        return mWord;
    }

    public void setWord(String word) {
        mWord = word;
    }

    public int getFrequency() {
        return mFrequency;
    }

    public void setFrequency(int frequency) {
        mFrequency = frequency;
    }

    /**
     * When the word was last used; the server's suggestion answer gives none, so it stays 0 and
     * the answer's order is kept.
     */
    public long getTime() {
        return mTime;
    }

    @Override
    public String toString() {
        return mWord;
    }
}
