/*
 * A small working replacement of an outside library (a printer SDK helper) that no package
 * registry serves. Written from its callers in this app (SuccessActivity / PrintReceiver,
 * FileSenderThread); only the members they use.
 */
package com.printer.sdk.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 小票记录: 把每张小票的凭证号和金额存进本地 SQLite 数据库.
 */
public class printHelper {

	static final String DB_NAME = "print_record.db";
	static final int DB_VERSION = 1;
	static final String TABLE = "ticket_record";
	static final String COLUMN_TICKET = "ticket";
	static final String COLUMN_AMOUNT = "amount";

	private final RecordDbHelper dbHelper;

	public printHelper(Context context) {
		dbHelper = new RecordDbHelper(context.getApplicationContext() != null
				? context.getApplicationContext() : context);
	}

	/**
	 * 保存一条小票记录
	 * @param ticket 凭证号
	 * @param amount 金额(元)
	 * @return 新记录的行号, 失败时 -1
	 */
	public long saveRecord(String ticket, String amount) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TICKET, ticket);
		values.put(COLUMN_AMOUNT, amount);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.insert(TABLE, null, values);
	}

	private static class RecordDbHelper extends SQLiteOpenHelper {

		RecordDbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_TICKET + " TEXT, "
					+ COLUMN_AMOUNT + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
