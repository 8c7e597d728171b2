package com.melsania.utils;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.melsania.database.jdbcWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.jdbc.JDBCAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
* Extends JDBCAppender to write logging events to a database table through jdbcWrapper.
*
*/
public class jdbcWrapperAppender extends JDBCAppender {

    static final Logger cat = Logger.getLogger(jdbcWrapperAppender.class);
    static final boolean debug = cat.isDebugEnabled();

    private String delimiter = "";

    // database table used for logging
    private String tableName = "";

    // log database columns
    private String[] columnNames = null;

    /**
     * column types of each table column
     */
    private String[] columnTypes = null;

    // column values of the active logger
    private String[] columnValues = null;
    
    /**
     * columnNames string value set in properties file
     */
    private String columnNamesString = null;
    
    /**
     * columnTypes string value set in properties file
     */
    private String columnTypesString = null;

    // name of the active thread
    private String threadName = "";
    private boolean usePattern = false;
    private boolean logEmptyColumns = false;
    private boolean trimValues = false;

    /**
     * Expects messages such as "a~1^c~3": entries are split on ^, and key from value on ~. With
     * columns a, b, c this yields ["1", "", "3"]. Missing columns become "", keys that are not
     * columns are dropped, and values always follow column order.
     */
    private String[] populateMap(String value) {
	try {
		Map<String, String> messageMap = createSplitter("^")
				.withKeyValueSeparator("~").split(value);
		
		Collection<String> values = Lists.newArrayList();
		
		// matching columns and sorting the array
		for (String columnName : getColumnNames()){
			if (messageMap.containsKey(columnName)) {
				values.add(messageMap.get(columnName));
			} else {
				values.add("");
			}
		}
		    
		    return toArray(values);
		} catch (IllegalArgumentException e) {
			// Guava throws IllegalArgumentException for an entry without ~ or for a repeated key.
			// The message is then split by position on the configured delimiter, capped at one
			// token per column, so surplus delimiters stay in the last value.
			return populateArray(value, columnNames.length);
		}
    }

    /**
     * Splits the input string into a string array.
     * The delimiter value set in the logging properties file is used to
     * divide the string.
     * The data between two delimiters is one token.
     * This array is used to populate the column names of the SQL query
     * Or column values of the SQL query
     */

    public String[] populateArray(String value, int limit) {

        if (debug) {
	    cat.debug("Tokenising " + value + " with delimiter " + getDelimiter());
	}
        if(value == null){
			cat.error("populateList() value is NULL");
			return null;
	}
        // Null or blank input returns null after logging an error.
        value = value.trim();
        if(value.equals("")){
			cat.error("populateList() value is EMPTY");
			return null;
	}
		
        // Unless logEmptyColumns is set, one leading and one trailing delimiter are removed, so
        // "|a|b|" gives [a, b]. With it set, the same input gives ["", a, b, ""].
        if ( delimiter != null && !delimiter.equals("") ) {
            // If the first char in value is a delimiter
            // remove it
            if(!logEmptyColumns && value.charAt(0) == delimiter.charAt(0)){
                value = value.substring(1);
            }

            // If the last char in value is a delimiter
            // remove it
            if(!logEmptyColumns && value.charAt(value.length()-1) == delimiter.charAt(0)){
                value = value.substring(0, value.length()-1);
            }
            
            // The backslash makes a single punctuation delimiter such as | match literally. A
            // limit of -1 keeps trailing empty tokens.
            String[] array = value.split("\\" + delimiter, limit);

			// Now we may wish to remove whitespace 
			if(trimValues){
					for (int i = 0; i < array.length; i++){
						String temp = array[i].trim();
						array[i] = temp;
					}
				}

            if (debug) {
                cat.debug("num tokens found: " + array.length);
            }

            if ( array.length == 0 ) {
                return null;
            }

            return array;
        } else {
            cat.error(" Delimiter not initialsed. Please initialse in log4j.properties. ");
        }

        return null;
    }
    
    /**
     * Convert a Collection to an Array.
     *
     */
	private String[] toArray(Collection<String> values) {
        // An empty collection yields null rather than an empty array.
        return values.isEmpty() ? null
                : values.toArray(new String[values.size()]);
    }
	
    /**
     * Convert a String to a Splitter.
     *
     */
	private Splitter createSplitter(String arrayDelimiter) {
		Splitter splitter = Splitter
				.on(arrayDelimiter);
		if (trimValues) {
			// Trimming applies to each entry split on ^.
			splitter = splitter.trimResults();
		}
		return splitter;
	}

    /**
     * Override Base class
     * Builds the log statement for an event and uses it to set the column values.
     * The message is taken from the layout pattern when SQL is configured or
     * usePattern is set, otherwise from the event message itself.
     *
     * @param event: LoggingEvent which holds all the Context data when an event is triggered through log4j.
     */
    @Override
    protected String getLogStatement(LoggingEvent event) {

        String sql = this.getSql();
        String message;

        if ( sql == null || sql.length() == 0 ) {
            Object obj = event.getMessage();
            if ( obj instanceof String ) {

                // With usePattern, only String messages go through the layout; throwables
                // contribute just their message text.
                if ( usePattern ) {
                    message = super.getLogStatement(event);
                } else {
                    message = (String)obj;
                }

            } else if ( obj instanceof Throwable ) {
                message = ((Throwable)obj).getMessage();
            } else {
                message = event.getMessage().toString();
            }
        } else {
            message = super.getLogStatement(event);
        }
        
        // execute() reads the column values and thread name stored here, so this must run before
        // execute for the same event.
        setColumnValues(message);

        setThreadName(event.getThreadName());

        return message;
    }

    // Connections are opened by jdbcWrapper in execute(), not taken from here
    protected Connection getConnection() throws SQLException {
        // This always returns null because execute() obtains its connection through jdbcWrapper
        // instead.
        return null;
    }

    /**
     * Connect to the database using the JDBCWrapper class.
     */
    protected void execute(String sql) throws SQLException {
        if (debug) cat.debug("execute()... ");

        String tableName = getTableName();
        // the log values are formatted as string type
        String[] colValuesStr = getColumnValues();
        // A blank message has no values: it is reported below as a count mismatch and dropped.
        if (colValuesStr == null) colValuesStr = new String[0];
        Object[] colValues = new Object[colValuesStr.length];
        String[] colNames = getColumnNames();
        String[] colTypes = getColumnTypes();

        // Names, types and values must have equal length. Otherwise all three are logged and
        // nothing is inserted.
        if ( colNames.length == colTypes.length &&
                colTypes.length == colValues.length &&
                colNames.length == colValues.length ) {

            System.arraycopy(colValuesStr, 0, colValues, 0, colValuesStr.length);

            // Values are strings; convert those of timestamp columns
            for( int i=0; i < colValues.length; i++ ) {
                    // Only the exact type "timestamp" is converted. A value that fails to parse
                    // keeps its string form and the failure is logged.
                    if ( colTypes[i].equals("timestamp") ) {
                        try {
                            colValues[i] = new Timestamp(
                                    DateUtilities.deserializeDateTime(
                                            (String)colValues[i]
                                    ).getTime());
                        }catch(Exception e) {
                            cat.error("Error casting type to timestamp...", e);
                        }
                    }
            }
            jdbcWrapper con = jdbcWrapper.getJdbcWrapper( getURL() );
            if (debug) cat.debug("url: " + getURL());

            boolean success = false;
            boolean connected = false;

            try
            {
                connected = con.connect(false);
                if (debug) cat.debug("connected: " + connected);

                success = con.executeInsert(tableName, colNames, colValues, colTypes);
                if (debug) cat.debug("success: " + success);

                if (success == true) {
                    cat.debug("Records successfully inserted.");
                } else {
                    cat.error("Error inserting records");
                }

            }
            finally {
                // disconnect is called only after a successful connect, with the insert result
                // passed through.
                if(connected) {
                    con.disconnect(success);
                }
            }
        } else {
            StringBuilder sb = new StringBuilder();

            cat.error(" **** ERROR Invalid number of parameters...");
            cat.error("Num column names : " + colNames.length);
            cat.error("Num column types : " + colTypes.length);
            cat.error("Num column values : " + colValues.length);

            sb.append("Context {");
            sb.append("Column names: ");

            for ( int i = 0; i < colNames.length; i++ ) {
                sb.append(i + ": " + colNames[i] + ", ");
            }
            sb.append("\n Column types: ");

            for ( int i = 0; i < colTypes.length; i++ ) {
                sb.append(i + ": " + colTypes[i] + ",");

            }
            sb.append("\n Column values: ");

            for ( int i = 0; i < colValuesStr.length; i++ ) {
                sb.append(i + ": " + colValuesStr[i] + "\n");

            }
            sb.append("}");

            cat.error(sb.toString());
        }
}



    /**
     * Delimited column names as set in the properties file.
     */
    public void setColumnName(String value) {
        columnNamesString = value;
    }
    public String getColumnNamesString(){
    	return columnNamesString;
    }

    public void setColumnType(String value) {
        columnTypesString = value;
    }
    public String getColumnTypesString() {
        return columnTypesString;
    }

    public void setColumnValues(String value) {
        // Names and types are parsed from their property strings only while columnTypes is still
        // null, which is on the first event. Later changes to those strings are not reparsed.
        if( columnTypes == null ){
			columnTypes = populateArray(columnTypesString, -1);
			columnNames = populateArray(columnNamesString, -1);
		}
		columnValues = populateMap(value);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public void setColumns(String[] columns) {
        this.columnNames = columns;
    }
    
    /**
     * Set the column names from a delimited string.
     */   
    public String[] setColumns(String columnNameValues) {
    	// Uses the current delimiter, so setDelimiter must be called first.
    	columnNames = populateArray(columnNameValues, -1);
    	return columnNames;
    }

    public String[] getColumnTypes() {
        return columnTypes;
    }

    public void setColumnTypes(String[] columnTypes) {
        this.columnTypes = columnTypes;
    }

    public String[] getColumnValues() {
        return columnValues;
    }
	
    public void setColumnValues(String[] columnValues) {
        this.columnValues = columnValues;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    @Override
    public String getSql() {
        return super.getSql();
    }

    @Override
    public void setSql(String sql) {
        super.setSql(sql);
    }

    public void setUsePattern(String usePattern) {
        // Only "true", ignoring case, enables the flag; anything else, including null, leaves it
        // false.
        this.usePattern = Boolean.valueOf(usePattern).booleanValue();
    }

    public void setLogEmptyColumns(String logEmptyColumns) {
        this.logEmptyColumns = Boolean.valueOf(logEmptyColumns).booleanValue();
    }
    
	public void setTrimValues(String trimValues) {
		this.trimValues = Boolean.valueOf(trimValues).booleanValue();
	}
}
