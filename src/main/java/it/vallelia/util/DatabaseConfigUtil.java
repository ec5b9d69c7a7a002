/*
 * Lists the ORMLite-mapped model classes and extra SQL that DatabaseHelper uses to create and
 * rebuild the schema. Running main writes an ORMLite table config file for the same classes.
 */
package it.vallelia.util;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import it.vallelia.model.Categoria;
import it.vallelia.model.Feature;
import it.vallelia.model.Poi;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {
	public static final Class<?>[] classes = new Class[] {
		Poi.class,
		Poi.PoiEvent.class,
		Poi.PoiFeature.class,
		Categoria.class,
		Feature.class,
	};
	public static final String[] statements = Poi.SQL_STATEMENTS;
	/**
	 * Run by DatabaseHelper.onUpgrade after the tables are dropped and before the schema is
	 * created again.
	 */
	public static final String[] dropstatements = new String[] {
		"DROP TRIGGER IF EXISTS insert_matching_features;",
		"DROP TRIGGER IF EXISTS update_matching_features;"};

	public static void main(String[] args) throws Exception {
		writeConfigFile("ormlite_config.txt", classes);
	}
}
