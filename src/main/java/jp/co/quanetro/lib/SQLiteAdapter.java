/*
 * Keeps a small local SQLite store with one key/value preference table and three client tables
 * that share the same name, path and param layout. The constructor opens a single connection, kept
 * in mConnection, and every other method reuses it until close() is called. Each table has the
 * same four operations: insert, select, update and delete. Each one builds a PreparedStatement
 * from a fixed SQL constant, binds its parameters by position and returns a row count, a map or a
 * list. SQL errors are logged to the "slinkpass.logger" logger and never thrown, so callers see 0
 * or an empty result instead.
 */
package jp.co.quanetro.lib;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLiteAdapter
{
	/**
	 * JDBC URL prefix; the constructor appends the database file name to it, so the URL is
	 * "jdbc:sqlite:.slinkpass.sqlite".
	 */
	protected static final String DB_TYPE						= "jdbc:sqlite:";
	protected static final String DB_DRIVER						= "org.sqlite.JDBC";
	/**
	 * Relative file name, so both the existence check and the JDBC connection resolve it against
	 * the process's current working directory.
	 */
	protected static final String DB_SLINKPASS					= ".slinkpass.sqlite";

	protected static final String TBL_PREFERENCE				= "preference_tbl";
	protected static final String TBL_WEBCLIENT					= "webclient_tbl";
	protected static final String TBL_RICHCLIENT				= "richclient_tbl";
	protected static final String TBL_VPNCLIENT				= "vpnclient_tbl";

	/**
	 * Public so callers can read the maps returned by the select methods. The id, name, path and
	 * param constants of the three client tables hold the same strings, so their row maps use
	 * identical keys.
	 */
	public static final String COL_PREFERENCE_ID				= "id";
	public static final String COL_PREFERENCE_KEY				= "key";
	public static final String COL_PREFERENCE_VAL				= "val";
	public static final String COL_WEBCLIENT_ID					= "id";
	public static final String COL_WEBCLIENT_NAME				= "name";
	public static final String COL_WEBCLIENT_PATH				= "path";
	public static final String COL_WEBCLIENT_PARAM				= "param";
	public static final String COL_RICHCLIENT_ID				= "id";
	public static final String COL_RICHCLIENT_NAME				= "name";
	public static final String COL_RICHCLIENT_PATH				= "path";
	public static final String COL_RICHCLIENT_PARAM				= "param";
	public static final String COL_VPNCLIENT_ID					= "id";
	public static final String COL_VPNCLIENT_NAME				= "name";
	public static final String COL_VPNCLIENT_PATH				= "path";
	public static final String COL_VPNCLIENT_PARAM				= "param";
	/**
	 * Both timestamp columns hold whole seconds since the epoch, written as decimal text by the
	 * insert and update methods.
	 */
	public static final String COL_COMMON_CREATE_TIME			= "create_time";
	public static final String COL_COMMON_UPDATE_TIME			= "update_time";

	/**
	 * These four DDL strings run only when the constructor finds that the database file did not
	 * exist yet. The not null constraints are why the insert methods turn null arguments into "".
	 */
	protected static final String CREATE_TBL_PREFERENCE			=
		"create table preference_tbl (id integer primary key autoincrement, key text not null unique, val text not null, create_time text not null, update_time text not null);";
	protected static final String CREATE_TBL_WEBCLIENT			=
		"create table webclient_tbl (id integer primary key autoincrement, name text not null, path text not null, param text not null, create_time text not null, update_time text not null);";
	protected static final String CREATE_TBL_RICHCLIENT			=
		"create table richclient_tbl (id integer primary key autoincrement, name text not null, path text not null, param text not null, create_time text not null, update_time text not null);";
	protected static final String CREATE_TBL_VPNCLIENT			=
		"create table vpnclient_tbl (id integer primary key autoincrement, name text not null, path text not null, param text not null, create_time text not null, update_time text not null);";

	/**
	 * The id column is left out so SQLite's autoincrement assigns it. create_time and update_time
	 * both receive the same "now" value.
	 */
	private static final String INSERT_TBL_PREFERENCE			= "insert into preference_tbl (key, val, create_time, update_time) values (?, ?, ?, ?)";
	private static final String INSERT_TBL_WEBCLIENT			= "insert into webclient_tbl (name, path, param, create_time, update_time) values (?, ?, ?, ?, ?)";
	private static final String INSERT_TBL_RICHCLIENT			= "insert into richclient_tbl (name, path, param, create_time, update_time) values (?, ?, ?, ?, ?)";
	private static final String INSERT_TBL_VPNCLIENT			= "insert into vpnclient_tbl (name, path, param, create_time, update_time) values (?, ?, ?, ?, ?)";

	/**
	 * The id column is not selected here because selectPreference keys its result by the unique
	 * key column instead.
	 */
	private static final String SELECT_TBL_PREFERENCE			= "select key, val, create_time, update_time from preference_tbl";
	private static final String SELECT_TBL_WEBCLIENT			= "select id, name, path, param, create_time, update_time from webclient_tbl";
	private static final String SELECT_TBL_RICHCLIENT			= "select id, name, path, param, create_time, update_time from richclient_tbl";
	private static final String SELECT_TBL_VPNCLIENT			= "select id, name, path, param, create_time, update_time from vpnclient_tbl";

	/**
	 * Only update_time is refreshed; create_time keeps its value from the insert.
	 */
	private static final String UPDATE_TBL_PREFERENCE			= "update preference_tbl set val=?, update_time=? where key=?";
	private static final String UPDATE_TBL_WEBCLIENT			= "update webclient_tbl set name=?, path=?, param=?, update_time=? where id=?";
	private static final String UPDATE_TBL_RICHCLIENT			= "update richclient_tbl set name=?, path=?, param=?, update_time=? where id=?";
	private static final String UPDATE_TBL_VPNCLIENT			= "update vpnclient_tbl set name=?, path=?, param=?, update_time=? where id=?";

	/**
	 * Preferences are deleted by their unique key, while client rows are deleted by id.
	 */
	private static final String DELETE_TBL_PREFERENCE			= "delete from preference_tbl where key=?";
	private static final String DELETE_TBL_WEBCLIENT			= "delete from webclient_tbl where id=?";
	private static final String DELETE_TBL_RICHCLIENT			= "delete from richclient_tbl where id=?";
	private static final String DELETE_TBL_VPNCLIENT			= "delete from vpnclient_tbl where id=?";

	/**
	 * One connection is shared by every method. It is set only when the constructor's
	 * getConnection call succeeds, and it is released by close().
	 */
	private Connection mConnection;

	public SQLiteAdapter()
	{
		// Existence must be checked before getConnection, because the SQLite driver creates the
		// file when it connects; checking afterwards would always see a file and never create the
		// tables.
		File f = new File( DB_SLINKPASS );
		boolean isNew = ! f.exists();

		try
		{
			// Loads the driver class so DriverManager can resolve the "jdbc:sqlite:" URL. Any
			// failure here or in SQL is logged and the constructor still returns.
			Class.forName( DB_DRIVER );
			mConnection = DriverManager.getConnection( DB_TYPE + DB_SLINKPASS );
			if( isNew )
			{
				// One Statement runs all four CREATE TABLE commands in turn. If any of them
				// throws, the remaining tables and the hiding step are skipped.
				Statement stmt = mConnection.createStatement();
				stmt.executeUpdate( CREATE_TBL_PREFERENCE );
				stmt.executeUpdate( CREATE_TBL_WEBCLIENT );
				stmt.executeUpdate( CREATE_TBL_RICHCLIENT );
				stmt.executeUpdate( CREATE_TBL_VPNCLIENT );
				stmt.close();

				// Asks QuanetroUtils.setHidden to hide the new database file, with a null first
				// argument and the bare file name. This runs only after all four tables were
				// created.
				QuanetroUtils.setHidden( null, DB_SLINKPASS, true );
			}
		}
		catch( ClassNotFoundException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, null, ex );
		}
		catch( SQLException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, null, ex );
		}
	}

	public void close()
	{
		try
		{
			// Once closed, later calls on this adapter fail with SQLException, which each method
			// logs before returning 0 or an empty result.
			mConnection.close();
		}
		catch( SQLException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, null, ex );
		}
	}

	/**
	 * Returns the number of rows inserted: 1 on success, 0 when the statement fails. A duplicate
	 * key breaks the unique constraint and a null key breaks not null; both are logged and give 0.
	 */
	public int insertPreference( String key, String val )
	{
		int rs = 0;

		// Milliseconds are divided by 1000 to get whole seconds, so 12345678 ms becomes "12345".
		// The value is stored as text to match the text columns.
		String now = String.valueOf( System.currentTimeMillis() / 1000 );

		try( PreparedStatement ps = mConnection.prepareStatement( INSERT_TBL_PREFERENCE ) )
		{
			ps.setString( 1, key );
			// A null val is stored as "" to satisfy the not null column. The key is not replaced
			// this way, so null still fails.
			ps.setString( 2, null == val ? "" : val );
			ps.setString( 3, now );
			ps.setString( 4, now );
			rs = ps.executeUpdate();
		}
		catch( SQLException ex )
		{
			// The log message includes the SQL text and the raw key and value, so null shows up as
			// "null" here even though "" was stored.
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, INSERT_TBL_PREFERENCE + " (" + key + "," + val + ")", ex );
		}

		return rs;
	}

	/**
	 * Works like insertPreference for the web client table. Every null argument becomes "", so
	 * only a database error can make it return 0.
	 */
	public int insertWebClient( String name, String path, String param )
	{
		int rs = 0;

		String now = String.valueOf( System.currentTimeMillis() / 1000 );

		try( PreparedStatement ps = mConnection.prepareStatement( INSERT_TBL_WEBCLIENT ) )
		{
			ps.setString( 1, null == name ? "" : name );
			ps.setString( 2, null == path ? "" : path );
			ps.setString( 3, null == param ? "" : param );
			ps.setString( 4, now );
			ps.setString( 5, now );
			rs = ps.executeUpdate();
		}
		catch( SQLException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, INSERT_TBL_WEBCLIENT + " (" + name + "," + path + "," + param + ")", ex );
		}

		return rs;
	}

	/**
	 * Same steps as insertWebClient, writing to the rich client table.
	 */
	public int insertRichClient( String name, String path, String param )
	{
		int rs = 0;

		String now = String.valueOf( System.currentTimeMillis() / 1000 );

		try( PreparedStatement ps = mConnection.prepareStatement( INSERT_TBL_RICHCLIENT ) )
		{
			ps.setString( 1, null == name ? "" : name );
			ps.setString( 2, null == path ? "" : path );
			ps.setString( 3, null == param ? "" : param );
			ps.setString( 4, now );
			ps.setString( 5, now );
			rs = ps.executeUpdate();
		}
		catch( SQLException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, INSERT_TBL_RICHCLIENT + " (" + name + "," + path + "," + param + ")", ex );
		}

		return rs;
	}

	/**
	 * Same steps as insertWebClient, writing to the vpn client table.
	 */
	public int insertVpnClient( String name, String path, String param )
	{
		int rs = 0;

		String now = String.valueOf( System.currentTimeMillis() / 1000 );

		try( PreparedStatement ps = mConnection.prepareStatement( INSERT_TBL_VPNCLIENT ) )
		{
			ps.setString( 1, null == name ? "" : name );
			ps.setString( 2, null == path ? "" : path );
			ps.setString( 3, null == param ? "" : param );
			ps.setString( 4, now );
			ps.setString( 5, now );
			rs = ps.executeUpdate();
		}
		catch( SQLException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, INSERT_TBL_VPNCLIENT + " (" + name + "," + path + "," + param + ")", ex );
		}

		return rs;
	}

	/**
	 * With a null key, every preference row is returned; otherwise at most one, because key is
	 * unique. The map goes from key to val, and it is empty when nothing matches or the query
	 * fails.
	 */
	public Map<String,String> selectPreference( String key )
	{
		Map<String,String> map = new HashMap<String,String>();

		String sql = SELECT_TBL_PREFERENCE;
		try
		{
			if( null != key )
			{
				// The WHERE clause and its binding happen only for a non-null key, so the
				// placeholder count always matches the number of bound values.
				sql += " where key=?";
			}

			PreparedStatement ps = mConnection.prepareStatement( sql );

			if( null != key )
			{
				ps.setString( 1, key );
			}

			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				// Columns are read by name, so changing the SELECT column order does not affect
				// this.
				map.put( rs.getString( COL_PREFERENCE_KEY ), rs.getString( COL_PREFERENCE_VAL ) );
			}
			rs.close();
			ps.close();
		}
		catch( SQLException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, sql, ex );
		}

		return map;
	}

	/**
	 * A null id returns every web client row, and a non-null id filters to that row. Each row
	 * becomes a map keyed by the column-name constants, with all values read as strings, so the id
	 * 3 comes back as "3".
	 */
	public List<Map<String,String>> selectWebClient( String id )
	{
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();

		String sql = SELECT_TBL_WEBCLIENT;
		try
		{
			if( null != id )
			{
				sql += " where id=?";
			}

			PreparedStatement ps = mConnection.prepareStatement( sql );

			if( null != id )
			{
				// The id is bound as text. Because the id column has integer affinity, SQLite
				// converts "3" to a number before comparing, so it still matches row 3.
				ps.setString( 1, id );
			}

			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Map<String,String> map = new HashMap<String,String>();
				map.put( COL_WEBCLIENT_ID, rs.getString( COL_WEBCLIENT_ID ) );
				map.put( COL_WEBCLIENT_NAME, rs.getString( COL_WEBCLIENT_NAME ) );
				map.put( COL_WEBCLIENT_PATH, rs.getString( COL_WEBCLIENT_PATH ) );
				map.put( COL_WEBCLIENT_PARAM, rs.getString( COL_WEBCLIENT_PARAM ) );
				map.put( COL_COMMON_CREATE_TIME, rs.getString( COL_COMMON_CREATE_TIME ) );
				map.put( COL_COMMON_UPDATE_TIME, rs.getString( COL_COMMON_UPDATE_TIME ) );
				list.add( map );
			}
			rs.close();
			ps.close();
		}
		catch( SQLException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, sql, ex );
		}

		return list;
	}

	/**
	 * Same steps as selectWebClient, reading the rich client table.
	 */
	public List<Map<String,String>> selectRichClient( String id )
	{
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();

		String sql = SELECT_TBL_RICHCLIENT;
		try
		{
			if( null != id )
			{
				sql += " where id=?";
			}

			PreparedStatement ps = mConnection.prepareStatement( sql );

			if( null != id )
			{
				ps.setString( 1, id );
			}

			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Map<String,String> map = new HashMap<String,String>();
				map.put( COL_RICHCLIENT_ID, rs.getString( COL_RICHCLIENT_ID ) );
				map.put( COL_RICHCLIENT_NAME, rs.getString( COL_RICHCLIENT_NAME ) );
				map.put( COL_RICHCLIENT_PATH, rs.getString( COL_RICHCLIENT_PATH ) );
				map.put( COL_RICHCLIENT_PARAM, rs.getString( COL_RICHCLIENT_PARAM ) );
				map.put( COL_COMMON_CREATE_TIME, rs.getString( COL_COMMON_CREATE_TIME ) );
				map.put( COL_COMMON_UPDATE_TIME, rs.getString( COL_COMMON_UPDATE_TIME ) );
				list.add( map );
			}
			rs.close();
			ps.close();
		}
		catch( SQLException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, sql, ex );
		}

		return list;
	}

	/**
	 * Same steps as selectWebClient, reading the vpn client table.
	 */
	public List<Map<String,String>> selectVpnClient( String id )
	{
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();

		String sql = SELECT_TBL_VPNCLIENT;
		try
		{
			if( null != id )
			{
				sql += " where id=?";
			}

			PreparedStatement ps = mConnection.prepareStatement( sql );

			if( null != id )
			{
				ps.setString( 1, id );
			}

			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Map<String,String> map = new HashMap<String,String>();
				map.put( COL_VPNCLIENT_ID, rs.getString( COL_VPNCLIENT_ID ) );
				map.put( COL_VPNCLIENT_NAME, rs.getString( COL_VPNCLIENT_NAME ) );
				map.put( COL_VPNCLIENT_PATH, rs.getString( COL_VPNCLIENT_PATH ) );
				map.put( COL_VPNCLIENT_PARAM, rs.getString( COL_VPNCLIENT_PARAM ) );
				map.put( COL_COMMON_CREATE_TIME, rs.getString( COL_COMMON_CREATE_TIME ) );
				map.put( COL_COMMON_UPDATE_TIME, rs.getString( COL_COMMON_UPDATE_TIME ) );
				list.add( map );
			}
			rs.close();
			ps.close();
		}
		catch( SQLException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, sql, ex );
		}

		return list;
	}

	/**
	 * Finds the row by key and returns how many rows changed: 0 when the key is absent or the
	 * update fails. Unlike the insert, val is bound as given, so a null val breaks the not null
	 * column and is logged.
	 */
	public int updatePreference( String key, String val )
	{
		int rs = 0;

		String now = String.valueOf( System.currentTimeMillis() / 1000 );

		try
		{
			// The bind order is val, update_time, key, following the placeholder order in
			// UPDATE_TBL_PREFERENCE rather than the method's argument order.
			PreparedStatement ps = mConnection.prepareStatement( UPDATE_TBL_PREFERENCE );
			ps.setString( 1, val );
			ps.setString( 2, now );
			ps.setString( 3, key );
			rs = ps.executeUpdate();
			ps.close();
		}
		catch( SQLException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, UPDATE_TBL_PREFERENCE, ex );
		}

		return rs;
	}

	/**
	 * Rewrites name, path and param of the row with the given id and sets update_time to now. It
	 * returns 1 when the row exists and 0 otherwise. Null arguments are not replaced, so they fail
	 * the not null columns.
	 */
	public int updateWebClient( String id, String name, String path, String param )
	{
		int rs = 0;

		String now = String.valueOf( System.currentTimeMillis() / 1000 );

		try
		{
			PreparedStatement ps = mConnection.prepareStatement( UPDATE_TBL_WEBCLIENT );
			// The id is bound last, at position 5, because it belongs to the WHERE clause after
			// the four SET placeholders.
			ps.setString( 1, name );
			ps.setString( 2, path );
			ps.setString( 3, param );
			ps.setString( 4, now );
			ps.setString( 5, id );
			rs = ps.executeUpdate();
			ps.close();
		}
		catch( SQLException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, UPDATE_TBL_WEBCLIENT, ex );
		}

		return rs;
	}

	/**
	 * Same steps as updateWebClient, for the rich client table.
	 */
	public int updateRichClient( String id, String name, String path, String param )
	{
		int rs = 0;

		String now = String.valueOf( System.currentTimeMillis() / 1000 );

		try
		{
			PreparedStatement ps = mConnection.prepareStatement( UPDATE_TBL_RICHCLIENT );
			ps.setString( 1, name );
			ps.setString( 2, path );
			ps.setString( 3, param );
			ps.setString( 4, now );
			ps.setString( 5, id );
			rs = ps.executeUpdate();
			ps.close();
		}
		catch( SQLException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, UPDATE_TBL_RICHCLIENT, ex );
		}

		return rs;
	}

	/**
	 * Same steps as updateWebClient, for the vpn client table.
	 */
	public int updateVpnClient( String id, String name, String path, String param )
	{
		int rs = 0;

		String now = String.valueOf( System.currentTimeMillis() / 1000 );

		try
		{
			PreparedStatement ps = mConnection.prepareStatement( UPDATE_TBL_VPNCLIENT );
			ps.setString( 1, name );
			ps.setString( 2, path );
			ps.setString( 3, param );
			ps.setString( 4, now );
			ps.setString( 5, id );
			rs = ps.executeUpdate();
			ps.close();
		}
		catch( SQLException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, UPDATE_TBL_VPNCLIENT, ex );
		}

		return rs;
	}

	/**
	 * Returns the number of deleted rows: 1 if the key existed, 0 otherwise.
	 */
	public int deletePreference( String key )
	{
		int rs = 0;

		// A null or empty key returns 0 at once without running SQL.
		if( null == key || "".equals( key ) )
		{
			return rs;
		}

		try
		{
			PreparedStatement ps = mConnection.prepareStatement( DELETE_TBL_PREFERENCE );
			ps.setString( 1, key );
			rs = ps.executeUpdate();
			ps.close();
		}
		catch( SQLException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, DELETE_TBL_PREFERENCE, ex );
		}

		return rs;
	}

	/**
	 * Deletes one web client row by id. A null or empty id returns 0 without running SQL, and an
	 * unknown id also gives 0.
	 */
	public int deleteWebClient( String id )
	{
		int rs = 0;

		if( null == id || "".equals( id ) )
		{
			return rs;
		}

		try
		{
			PreparedStatement ps = mConnection.prepareStatement( DELETE_TBL_WEBCLIENT );
			ps.setString( 1, id );
			rs = ps.executeUpdate();
			ps.close();
		}
		catch( SQLException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, DELETE_TBL_WEBCLIENT, ex );
		}

		return rs;
	}

	/**
	 * Same steps as deleteWebClient, for the rich client table.
	 */
	public int deleteRichClient( String id )
	{
		int rs = 0;

		if( null == id || "".equals( id ) )
		{
			return rs;
		}

		try
		{
			PreparedStatement ps = mConnection.prepareStatement( DELETE_TBL_RICHCLIENT );
			ps.setString( 1, id );
			rs = ps.executeUpdate();
			ps.close();
		}
		catch( SQLException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, DELETE_TBL_RICHCLIENT, ex );
		}

		return rs;
	}

	/**
	 * Same steps as deleteWebClient, for the vpn client table.
	 */
	public int deleteVpnClient( String id )
	{
		int rs = 0;

		if( null == id || "".equals( id ) )
		{
			return rs;
		}

		try
		{
			PreparedStatement ps = mConnection.prepareStatement( DELETE_TBL_VPNCLIENT );
			ps.setString( 1, id );
			rs = ps.executeUpdate();
			ps.close();
		}
		catch( SQLException ex )
		{
			Logger.getLogger( "slinkpass.logger" ).log( Level.SEVERE, DELETE_TBL_VPNCLIENT, ex );
		}

		return rs;
	}
}
