package com.torvebex.androidnature;

import android.content.Context;

import com.torvebex.sqlite.orm.DaoFactory;

/**
 * In general one is expected not to write different initialization handling for
 * each every application. Thus this class can be dumb and in one place of the
 * application - during startup - initialize all required initializations.
 * 
 */
public class ApplicationInits {

	public static void initApplication(Context context) {
		// Sets up database access through DaoFactory; run once at startup, before any code reads
		// or writes the database.
		DaoFactory.initDatabaseAccess(context);
	}

}
