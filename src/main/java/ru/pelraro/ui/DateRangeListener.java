/*
 * Its single callback receives a new folder title string.
 */
package ru.pelraro.ui;

public interface DateRangeListener {
	public abstract void onFolderTitleChanged(String title);
}
