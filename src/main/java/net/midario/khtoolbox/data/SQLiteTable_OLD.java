/*
 * Generates SQL text from a column enum: an insert-or-replace statement with one placeholder per
 * column after the first, and a create-table statement whose column types come from name suffixes.
 */
package net.midario.khtoolbox.data;

public abstract class SQLiteTable_OLD
{
	private static final String CREATE_STRING		= "create table ";
	private static final String REPLACE_STRING		= "insert or replace into ";
	
	private static final String REAL				= "_REAL";
	private static final String INTEGER				= "_INTEGER";
	private static final String INTEGER_PK			= "_CDPK";
	private static final String INTEGER_K			= "_CDK";

	public abstract String getTableName();
	
	public abstract Enum<?>[] getTableColumns();
	
	//The first column is left out of the statement
	public String getPreparedStatementForReplace()
	{
		// For table T with constants id_CDPK, name and score_REAL, this yields "insert or replace
		// into T(name, score_REAL) values (?, ?)", so bind index 1 takes the second constant and
		// the rest follow in enum order.
		String createStatement = REPLACE_STRING + getTableName() + "(";
		Enum<?>[] columns = getTableColumns();
		int numColumns = columns.length;
		
		for (int i = 0; i < numColumns; i++)
		{
			if (i != 0)
			{
				String tmp = columns[i].name();
				if (i != 1)
				{
					createStatement += ", ";
				}
				createStatement += tmp;
			}
		}
		createStatement += ") values (";
		for (int i = 0; i < numColumns; i++)
		{
			if (i != 0)
			{
				if (i != 1)
				{
					createStatement += ", ";
				}
				createStatement += "?";
			}
		}
		createStatement += ")";
		
		return createStatement;
	}
	
	public String getTableCreationSQL()
	{
		String createStatement = CREATE_STRING + getTableName() + " (";
		Enum<?>[] columns = getTableColumns();
		int numColumns = columns.length;
		
		for (int i = 0; i < numColumns; i++)
		{
			String tmp = columns[i].name();
			if (i != 0)
				createStatement += ", ";
			createStatement += tmp + " ";
			
			// The suffix _CDK maps to INTEGER KEY, and a name matching none of the four suffixes
			// falls back to TEXT.
			if (tmp.endsWith(REAL))
				createStatement += "REAL";
			else if (tmp.endsWith(INTEGER))
				createStatement += "INTEGER";
			else if (tmp.endsWith(INTEGER_PK))
				createStatement += "INTEGER PRIMARY KEY";
			else if (tmp.endsWith(INTEGER_K))
				createStatement += "INTEGER KEY";
			else
				createStatement += "TEXT";
		}
		createStatement += ");";
		return createStatement;
	}
}
