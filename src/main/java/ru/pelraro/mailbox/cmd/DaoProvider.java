/*
 * Abstracts the creation of an ORMLite Dao for a given entity class and Context.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

public interface DaoProvider {

	<T, ID>Dao<T, ID> createDao(Context context, Class<T> dtoClass);	
}
