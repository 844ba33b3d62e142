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

    @Override
    public String toString() {
        return mWord;
    }
}
