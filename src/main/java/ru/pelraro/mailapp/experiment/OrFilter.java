/*
 * Combines two filters so that either one accepting is enough.
 */
package ru.pelraro.mailapp.experiment;

class OrFilter implements Filter2 {

    private final Filter2 first;
    private final Filter2 second;

    public OrFilter(Filter2 first, Filter2 second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean accept() {
        // The second filter is evaluated only when the first rejects.
        return first.accept() || second.accept();
    }
}
