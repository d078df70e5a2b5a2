/*
 * Opens the app's SQLite database at version 1 and, when the file is first created, runs the
 * schema's two table-creation statements; onUpgrade changes nothing.
 */
package dormerix.pinyin.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DbHelper extends SQLiteOpenHelper {
	public DbHelper(Context c) {
		super(c, "pinyin.db", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DbSchema.createQuestionSetsSql);
		db.execSQL(DbSchema.createRecentQueriesSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
