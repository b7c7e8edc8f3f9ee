/*
 * Accumulates a SQL WHERE clause in one string: the first condition added opens it with " WHERE ",
 * and each later condition is appended after its connector, such as AND or OR.
 */
package com.rallenex.Moonlight.Core;

public class WhereClauseBuilder
{

	public static String WHERE_CONNECTOR_AND = "AND";
	public static String WHERE_CONNECTOR_OR = "OR";

	public static String WHERE_COMPARISON_EQUAL = "=";
	public static String WHERE_COMPARISON_LESS_THAN = "<";
	public static String WHERE_COMPARISON_GREATER_THAN = ">";
	public static String WHERE_COMPARISON_NOT_EQUEL = "<>";

	private String whereString;

	public void addCondition(String connector, String column, String comparision, String value)
	{
		// The connector is ignored for the first condition; setting the string back to null starts
		// a new clause.
		if (getWhereString() == null)
		{
			// For column name, comparison = and value O'Neil this yields WHERE name = 'O\'Neil'; a
			// null value yields name = null.
			setWhereString(" WHERE " + column + " " + comparision + " " + Utils.escapeAndQuoteDbLine(value));
		} else
		{
			setWhereString(whereString + " "+connector +" "+ column + " " + comparision + " " + Utils.escapeAndQuoteDbLine(value));
		}

	}

	public void addConditionNoQuote(String connector, String column, String comparision, String value)
	{
		if (getWhereString() == null)
		{
			// The value is inserted verbatim, without the escaping and quoting addCondition
			// applies.
			setWhereString(" WHERE " + column + " " + comparision + " " + value);

		} else
		{
			setWhereString(whereString + " "+connector +" " + column + " " + comparision + " " + value);
		}

	}

	public String getWhereString()
	{
		return whereString;
	}

	public void setWhereString(String whereString)
	{
		this.whereString = whereString;
	}
}
