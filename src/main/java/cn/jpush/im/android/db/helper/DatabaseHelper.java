package cn.jpush.im.android.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jpush.im.android.db.DbExecutor;
import cn.jpush.im.android.db.MessageStore;

// The SDK's database. It creates the tables of the new code only; the tables the DAOs name stay theirs.
public final class DatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "im_sdk.db";
    /**
     * Raising the version runs onUpgrade on existing databases.
     */
    private static final int VERSION = 1;

    private static DatabaseHelper instance;

    private final Context context;
    private final DbExecutor executor = new DbExecutor();

    private DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    // One helper per application context (a new context, e.g. a new test application, reopens it).
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Contexts are compared by identity; only application contexts are kept.
        if (instance == null || instance.context != app) {
            if (instance != null) {
                // Closing the old helper closes its database. db() always asks getInstance again,
                // so statements go to the new one.
                instance.close();
            }
            instance = new DatabaseHelper(app);
        }
        return instance;
    }

    public DbExecutor getExecutor() {
        return executor;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MessageStore.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table loses the record of which events were applied. Only this table is
        // touched; the DAO tables stay.
        db.execSQL("DROP TABLE IF EXISTS " + MessageStore.TABLE);
        onCreate(db);
    }
}
