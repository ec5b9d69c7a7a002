/*
 * Keeps one process-wide SQLite helper that hands out ORMLite DAOs for the model classes. It
 * creates the schema from DatabaseConfigUtil on first open, and drops and recreates it on a
 * version change. Each DAO request adds one to a shared usage counter, and close only closes the
 * database once that counter falls back to zero.
 */
package it.vallelia.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import it.vallelia.BabyApp;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	public static final String DATABASE_NAME = "vallelia.db"; //$NON-NLS-1$
	private static final int DATABASE_VERSION = 1;
	/**
	 * Built when the class loads, so BabyApp.gInstance must already be set by then.
	 */
	private static DatabaseHelper mInstance = new DatabaseHelper(BabyApp.gInstance);
	private static final AtomicInteger mUsageCounter = new AtomicInteger(0);

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private static DatabaseHelper getHelper() {
		mUsageCounter.incrementAndGet();
		return mInstance;
	}

	/**
	 * The cast is unchecked: T and the Integer id type must match how cls is mapped, or a
	 * ClassCastException appears later where the DAO is used.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Dao<T, Integer> getTypeDao(Class<?> cls) {
		try {
			return (Dao<T, Integer>) getHelper().getDao(cls);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> Dao<T, String> getTypeDaoString(Class<?> cls) {
		try {
			return (Dao<T, String>) getHelper().getDao(cls);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			for (Class<?> cls : DatabaseConfigUtil.classes)
				TableUtils.createTableIfNotExists(connectionSource, cls);
			for (String sql : DatabaseConfigUtil.statements)
				db.execSQL(sql);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> cls : DatabaseConfigUtil.classes)
				TableUtils.dropTable(connectionSource, cls, true);
			for (String sql : DatabaseConfigUtil.dropstatements)
				db.execSQL(sql);
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		// Only the call that brings the count from one to zero closes the helper; for example,
		// after three DAO requests it is the third close that does it.
		if (mUsageCounter.decrementAndGet() == 0) {
			super.close();
			mInstance = null;
		}
	}
}
