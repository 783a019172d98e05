package cn.jpush.im.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import cn.jpush.im.android.TestSdk;
import cn.jpush.im.android.db.DbExecutor;

@RunWith(RobolectricTestRunner.class)
public class SqlUtilTest {

    private static int rows(String selection, String... args) {
        Cursor c = DbExecutor.query("u", null, selection, args, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    // Job 3: the builders give selections SQLite runs, with the arguments in column order
    @Test
    public void selectionsSelectTheRightRows() {
        TestSdk.login();
        DbExecutor.execSQL("DROP TABLE IF EXISTS u");
        DbExecutor.execSQL("CREATE TABLE u(id INTEGER, name TEXT, app TEXT)");
        for (long id = 1; id <= 4; id++) {
            ContentValues v = new ContentValues();
            v.put("id", id);
            v.put("name", id % 2 == 0 ? "even" : "odd");
            v.put("app", "k" + id);
            DbExecutor.insert("u", v);
        }
        assertEquals("name=? AND app=?", SqlUtil.buildSelection(new String[]{"name", "app"}));
        assertEquals(1, rows(SqlUtil.buildSelection(new String[]{"name", "app"}), "even", "k2"));
        assertEquals(0, rows(SqlUtil.buildSelection(new String[]{"name", "app"}), "k2", "even"));
        assertEquals("id IN (4,1,3)", SqlUtil.buildInSelection("id", new LinkedHashSet<Long>(Arrays.asList(4L, 1L, 3L))));
        assertEquals(3, rows(SqlUtil.buildInSelection("id", Arrays.asList(4L, 1L, 3L, 9L))));
        assertEquals(1, rows(SqlUtil.buildInCondition("id", Collections.singleton(2L))));
        // no ids: no selection at all (the callers test for the empty string)
        assertEquals("", SqlUtil.buildInSelection("id", new ArrayList<Long>()));
        assertEquals("", SqlUtil.buildInCondition("id", null));
    }

    // Job 3: a member-id set goes to JSON and back in order; unreadable or blank JSON gives null
    @Test
    public void memberIdSetRoundTripsThroughJson() {
        Set<Long> ids = new LinkedHashSet<Long>(Arrays.asList(30L, 10L, 20L));
        String json = JsonUtils.toJson(ids);
        assertEquals("[30,10,20]", json);
        TypeToken<Set<Long>> type = new TypeToken<Set<Long>>() {
        };
        assertEquals(new ArrayList<Long>(ids), new ArrayList<Long>(JsonUtils.fromJson(json, type)));
        assertNull(JsonUtils.fromJson("[1,", type));
        assertNull(JsonUtils.fromJson("", type));
        assertNull(JsonUtils.fromJson((String) null, type));
    }
}
