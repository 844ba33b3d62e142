/*
 * Combines two filters so that both must accept.
 */
package ru.pelraro.mailapp.experiment;

class AndFilter implements Filter2 {

    private final Filter2 first;
    private final Filter2 second;

    public AndFilter(Filter2 first, Filter2 second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean accept() {
        // Short-circuits: the second filter is not consulted when the first rejects.
        return first.accept() && second.accept();
    }
}
