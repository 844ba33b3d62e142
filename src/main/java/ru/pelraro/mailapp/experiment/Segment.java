/*
 * Reports whether the experimental branch applies; RandomSegment implements it.
 */
package ru.pelraro.mailapp.experiment;

interface Segment {

    boolean inSegment();
}
