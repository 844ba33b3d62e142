package ru.pelraro.fragments.utils;

/**
 * A section of a {@link SectionedAdapter} made of one view, which subclasses create; its sub item
 * type is chosen by the subclass.
 */
public abstract class AdapterSection extends SingleViewAdapter {
}
