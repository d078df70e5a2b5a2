/*
 * Holds the two table names and the SQL that creates them; the columns have no declared types, so
 * SQLite gives them no type affinity.
 */
package dormerix.pinyin.db;

public class DbSchema {
	static String questionSetsTable = "questionsets";
	static String createQuestionSetsSql = 
		"create table " + questionSetsTable + 
		"(_qsid, _tname, _sname, _ename, _type, _date, _file);";
	
	static String recentQueriesTable = "recentqueries";
	static String createRecentQueriesSql =
		"create table " + recentQueriesTable + 
		"(_char, _count);";
}
