package cn.jpush.im.android.db;

import java.io.File;

// Removes a conversation's file directory with everything in it
final class FileCleaner {
    static boolean delete(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Only the top entry's result is returned; a child that couldn't be deleted makes it
        // false.
        return file.delete();
    }
}
