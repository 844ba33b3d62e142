/*
 * Filter built from one sender name.
 */
package ru.pelraro.mailapp.experiment;

class SenderFilter implements Filter2 {

    private final String sender;

    public SenderFilter(String sender) {
        this.sender = sender;
    }

    @Override
    public boolean accept() {
        // Accepts only when that name equals "gmail"; null or any other name rejects.
        return "gmail".equals(sender);
    }
}
