package cn.jpush.im.android.db.sqlite;

// Handed to DbExecutor.Transaction.execInTransaction; the bodies use none of it, so it declares nothing.
public interface TransactionCallback {
}
