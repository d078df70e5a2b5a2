/*
 * Reads and writes rows of the question-set table as LearnItem objects. Each static method opens
 * its own writable database through DbHelper, runs one query or change, and closes the database
 * before returning, so no connection is held between calls. The reading methods replace each
 * unreadable or null string column with an empty string, and listSets replaces an unreadable id
 * with 0, so the items they build never carry null fields.
 */
package dormerix.pinyin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import dormerix.pinyin.quiz.LearnItem;

public class QuestionSetDao {
	/**
	 * Returns the number of rows removed. An item whose id is zero or negative deletes nothing and
	 * returns 0. Every row whose _qsid matches is removed, because the table has no key that keeps
	 * ids unique.
	 */
	public static int deleteSet(Context c, LearnItem in) {
		int retval = 0;
		
		SQLiteDatabase db = 
			(new DbHelper(c)).getWritableDatabase();
		
		if ( in.id > 0 ) {
			String whereClause = "_qsid=" + in.id;
			retval = db.delete(DbSchema.questionSetsTable, whereClause, null);
			db.close();
		}
		else {
			db.close();
		}
		
		return retval;
	}
	
	/**
	 * Builds one LearnItem per row, and an empty table gives an empty list. Column indexes are
	 * looked up once by name, so the column order in the table does not matter.
	 */
	public static ArrayList<LearnItem> listSets(Context c) {
		SQLiteDatabase db = 
			(new DbHelper(c)).getWritableDatabase();
		ArrayList<LearnItem> items;
		
		String sql = "select * from " + DbSchema.questionSetsTable + ";";
		Cursor cursor = db.rawQuery(sql, null);
		
		items = new ArrayList<LearnItem>();
		int col_id = cursor.getColumnIndex("_qsid");
		int col_title = cursor.getColumnIndex("_tname");
		int col_subtitle = cursor.getColumnIndex("_sname");
		int col_englishTitle = cursor.getColumnIndex("_ename");
		int col_type = cursor.getColumnIndex("_type");
		int col_date = cursor.getColumnIndex("_date");
		int col_file = cursor.getColumnIndex("_file");
		
		cursor.moveToFirst();
		
		// moveToFirst above positions the cursor on row 0, and each pass ends with moveToNext, so
		// the loop reads exactly getCount rows in cursor order.
		for ( int i = 0; i < cursor.getCount(); i++ ) {
			int id;
			String title, subtitle, englishTitle, type, date, file;
			
			// Each read falls back to a default when it throws: 0 for the id and an empty string
			// for text. A null text value also becomes an empty string, so a damaged row still
			// yields an item instead of aborting the list.
			try { 
				id = cursor.getInt(col_id);
			} catch ( Exception e ) { id = 0; }
			
			try { 
				title = cursor.getString(col_title);
			} catch ( Exception e ) { title = ""; }
			if ( title == null ) {
				title = "";
			}
			
			try { 
				subtitle = cursor.getString(col_subtitle);
			} catch ( Exception e ) { subtitle = ""; }
			if ( subtitle == null ) {
				subtitle = "";
			}

			try { 
				englishTitle = cursor.getString(col_englishTitle);
			} catch ( Exception e ) { englishTitle = ""; }
			if ( englishTitle == null ) {
				englishTitle = "";
			}
			
			try { 
				type = cursor.getString(col_type);
			} catch ( Exception e ) { type = ""; }
			if ( type == null ) {
				type = "";
			}
			
			try { 
				date = cursor.getString(col_date);
			} catch ( Exception e ) { date = ""; }
			if ( date == null ) {
				date = "";
			}
			
			try { 
				file = cursor.getString(col_file);
			} catch ( Exception e ) { file = ""; }
			if ( file == null ) {
				file = "";
			}
			
			items.add(new LearnItem(id, title, subtitle, englishTitle, type, date, file));
			cursor.moveToNext();
		}
		
		cursor.close();
		db.close();
		
		return items;
	}
	
	//参数：qs id
	public static LearnItem getSet(Context c, int id) {
		// Returns null when no row has this _qsid. Otherwise it returns an item whose id is the
		// argument itself, because _qsid is not read back from the row.
		SQLiteDatabase db = 
			(new DbHelper(c)).getWritableDatabase();
		LearnItem item;
		
		String sql = "select *" + 
			" from " + DbSchema.questionSetsTable + 
			" where _qsid=" + id + ";";
		Cursor cursor = db.rawQuery(sql, null);
		if ( cursor.getCount() == 0 ) {
			cursor.close();
			db.close();
			return null;
		}
		
		int col_title = cursor.getColumnIndex("_tname");
		int col_subtitle = cursor.getColumnIndex("_sname");
		int col_englishTitle = cursor.getColumnIndex("_ename");
		int col_type = cursor.getColumnIndex("_type");
		int col_date = cursor.getColumnIndex("_date");
		int col_file = cursor.getColumnIndex("_file");
		
		item = null;
		cursor.moveToFirst();
		for ( int i = 0; i < cursor.getCount(); i++ ) {
			String title, subtitle, englishTitle, type, date, file;
			
			try { 
				title = cursor.getString(col_title);
			} catch ( Exception e ) { title = ""; }
			if ( title == null ) {
				title = "";
			}
			
			try { 
				subtitle = cursor.getString(col_subtitle);
			} catch ( Exception e ) { subtitle = ""; }
			if ( subtitle == null ) {
				subtitle = "";
			}

			try { 
				englishTitle = cursor.getString(col_englishTitle);
			} catch ( Exception e ) { englishTitle = ""; }
			if ( englishTitle == null ) {
				englishTitle = "";
			}
			
			try { 
				type = cursor.getString(col_type);
			} catch ( Exception e ) { type = ""; }
			if ( type == null ) {
				type = "";
			}
			
			try { 
				date = cursor.getString(col_date);
			} catch ( Exception e ) { date = ""; }
			if ( date == null ) {
				date = "";
			}
			
			try { 
				file = cursor.getString(col_file);
			} catch ( Exception e ) { file = ""; }
			if ( file == null ) {
				file = "";
			}
			
			item = new LearnItem(id, title, subtitle, englishTitle, type, date, file);
		}
		
		cursor.close();
		db.close();
		
		return item;
	}
	
	/**
	 * Stores all seven fields as one new row and returns the row id from SQLiteDatabase.insert,
	 * which is -1 when the insert fails. Nothing stops a second row with the same _qsid.
	 */
	public static long insertSet(Context c, LearnItem in) {
		long retval;
		
		SQLiteDatabase db = 
			(new DbHelper(c)).getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("_qsid", in.id);
		cv.put("_tname", in.title);
		cv.put("_sname", in.subtitle);
		cv.put("_ename", in.englishTitle);
		cv.put("_type", in.type);
		cv.put("_date", in.date);
		cv.put("_file", in.file);
		
		retval = db.insert(DbSchema.questionSetsTable, null, cv);
		db.close();
		
		return retval;
	}
	

}
