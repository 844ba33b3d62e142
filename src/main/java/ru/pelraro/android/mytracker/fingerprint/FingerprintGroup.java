/*
 * Abstract subclass of FingerprintBase that adds no members; EmailCollector extends it.
 */
package ru.pelraro.android.mytracker.fingerprint;

public abstract class FingerprintGroup extends FingerprintBase {

}
