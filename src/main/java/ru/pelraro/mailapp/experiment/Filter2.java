/*
 * Yes-or-no condition that Experiment combines with its segment check.
 */
package ru.pelraro.mailapp.experiment;

interface Filter2 {

    boolean accept();
}
