package ak.db;

import android.content.Context;

import java.io.File;

/** Where each user's database file lives: the app's database folder, one file per username. */
public class DbPathUtil {

    public static String getDatabaseName(String username) {
        return username + ".db";
    }

    public static File getEncryptedDatabasePath(Context context, String username) {
        return context.getDatabasePath(getDatabaseName(username));
    }
}
