/*
 * Turns each stored account password into plain text by removing repeated DES layers. migrate
 * walks the accounts rows in order_number order and passes each row to updateMailboxProfile. That
 * method skips null passwords, gets the unwrapped value from getDecryptPassword, and writes it
 * back only if it changed. getDecryptPassword keeps decrypting while isBase64 still matches and
 * decrypt still succeeds.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import ru.pelraro.util.Base64Util;

public class From30To31 implements Migration {

	@Override
	public void migrate(SQLiteDatabase db) throws SQLException {
		Cursor cursor = null;
		try {
			cursor = db.query("accounts", null, null, null, null, null, "order_number");
			if (cursor.moveToFirst()) {
				do {
					updateMailboxProfile(cursor, db);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	void updateMailboxProfile(Cursor cursor, SQLiteDatabase db) {
		String accountName = cursor.getString(cursor.getColumnIndex("_id"));
		String password = cursor.getString(cursor.getColumnIndex("password"));
		if (password == null) {
			return;
		}
		String decrypt = getDecryptPassword(password);
		// No layer was removed, either because the text was not padded Base64 or because the first
		// decrypt failed, so the row is left as it is.
		if (password.equals(decrypt)) {
			return;
		}
		updateMailboxProfile(accountName, decrypt, db);
	}

	void updateMailboxProfile(String accountName, String password, SQLiteDatabase db) {

		ContentValues values = new ContentValues();
		values.put("password", password);

		db.update("accounts", values, "_id = ?", new String[]{accountName});
	}

	private String getDecryptPassword(String password) {
		String decryptedPassword = password;
		String secret = "password";
		int iterations = 20;

		// Runs at most 20 rounds, and stops as soon as the result no longer looks like Base64; a
		// value wrapped three times is decrypted three times and returned.
		while (isBase64(decryptedPassword) && iterations > 0) {
			String dycryptedTemp = decrypt(decryptedPassword, secret);
			// decrypt returns null on any error, so the last value that decrypted well is kept.
			if (dycryptedTemp == null) {
				break;
			}
			decryptedPassword = dycryptedTemp;
			iterations--;
		}

		return decryptedPassword;
	}

	public static String decrypt(String input, String password) {
		String out;
		try {
			// DESKeySpec uses the first 8 bytes of the key bytes and throws if there are fewer.
			DESKeySpec desKeySpec = new DESKeySpec(password.getBytes("UTF-8"));
			SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);

			byte[] dec = Base64Util.decode(input);
			Cipher c = Cipher.getInstance("DES");
			c.init(Cipher.DECRYPT_MODE, secretKey);
			byte[] decV = c.doFinal(dec);
			out = new String(decV, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			out = null;
		}
		return out;
	}

	private boolean isBase64(String test) {
		// The last four-character group must carry one or two '=' of padding, so unpadded Base64
		// such as "QUJD" does not match, nor does the empty string; either case ends the loop.
		String pattern = "^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)$";
		Pattern regexp = Pattern.compile(pattern);
		Matcher matcher = regexp.matcher(test);
		return matcher.matches();
	}

}
