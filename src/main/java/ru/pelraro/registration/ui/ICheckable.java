/*
 * Contract for a check run against an EditText, returning a boolean verdict.
 */
package ru.pelraro.registration.ui;

import android.widget.EditText;

public interface ICheckable
{
    boolean onCheck(EditText editText);
}
