/*
 * Filter that accepts every time; the neutral starting filter.
 */
package ru.pelraro.mailapp.experiment;

class AcceptAllFilter implements Filter2 {

    @Override
    public boolean accept() {
        return true;
    }
}
