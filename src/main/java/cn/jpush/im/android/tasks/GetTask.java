/*
 * Shared base for the tasks that GET JSON from the IM server. execute() runs the subclass's run()
 * on a private daemon pool through bolts. It sends an uninitialized SDK or a thrown ServerError to
 * the subclass's failed(). Inside run(), getJson and fetch request ApplicationHolder.serverUrl
 * plus a path, and the static converters turn the answer into GroupInfoHolder users and
 * GroupTargetInfo groups. A missing address, an IO error, a non-200 status and an unparsable body
 * all become a ServerError.
 */
package cn.jpush.im.android.tasks;

import android.os.Handler;
import android.os.Looper;

import cn.jpush.im.android.ApplicationHolder;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.conversation.GroupTargetInfo;
import cn.jpush.im.android.image.CommonUtils;
import cn.jpush.im.android.image.Logger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import bolts.Task;

// Base of the tasks that ask the IM server (at ApplicationHolder.serverUrl) with an HTTP GET:
// execute() runs run() in the background; a server or network failure goes to failed().
public abstract class GetTask {

    public static final int OK = 0;
    public static final String OK_DESC = "ok";
    // No server address set, or the server could not be reached or read
    public static final int ERROR_NO_SERVER = -1;

    // Own pool: a caller that waits (possibly on a bolts pool thread) never starves the requests
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool(r -> {
        // The cached pool creates threads on demand and reuses idle ones; daemon threads don't
        // keep the JVM alive.
        Thread t = new Thread(r, "im-server-request");
        t.setDaemon(true);
        return t;
    });

    private final boolean waitForCompletion;

    GetTask(boolean waitForCompletion) {
        this.waitForCompletion = waitForCompletion;
    }

    // The failure of a request: the server's error code (its HTTP status) or ERROR_NO_SERVER
    public static final class ServerError extends Exception {
        public final int code;

        public ServerError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // Starts the request; with waitForCompletion it returns once the task is done
    public Task<Void> execute() {
        // The callable runs on NETWORK; its null return completes the task with no result.
        Task<Void> task = Task.call(() -> {
            String tag = getClass().getSimpleName();
            // Checked before any request, so an uninitialized SDK reports ERROR_NOT_INITIALIZED
            // through failed() and run() is never entered.
            if (!CommonUtils.isInitialized(tag)) {
                failed(CommonUtils.ERROR_NOT_INITIALIZED, CommonUtils.DESC_NOT_INITIALIZED);
                return null;
            }
            try {
                run();
            } catch (ServerError e) {
                Logger.warn(tag, "request failed: " + e.code + " " + e.getMessage());
                failed(e.code, e.getMessage());
            } catch (RuntimeException e) {
                Logger.error(tag, "task failed: " + e); // the returned task holds the error
                throw e;
            }
            return null;
        }, NETWORK);
        // Blocks the calling thread, not the request thread; on interrupt the flag is set again
        // and the task may be returned unfinished.
        if (waitForCompletion) {
            try {
                task.waitForCompletion();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return task;
    }

    abstract void run() throws ServerError;

    abstract void failed(int code, String desc);

    // Runs r on the main thread or right here
    public static void deliver(boolean uiThread, Runnable r) {
        if (uiThread) {
            // Each call makes a new Handler on the main looper; post returns at once, so r runs
            // later even when the caller is already on the main thread.
            new Handler(Looper.getMainLooper()).post(r);
        } else {
            r.run();
        }
    }

    static JsonElement getJson(String pathAndQuery) throws ServerError {
        try {
            return JsonParser.parseString(new String(fetch(pathAndQuery), StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            throw new ServerError(ERROR_NO_SERVER, "bad answer: " + e.getMessage());
        }
    }

    // The body of a GET to the server; any status but 200 is a ServerError with the server's message
    public static byte[] fetch(String pathAndQuery) throws ServerError {
        String base = ApplicationHolder.serverUrl;
        if (base == null) {
            throw new ServerError(ERROR_NO_SERVER, "no server address set");
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
            // 5 s to connect and 15 s per read; getResponseCode below is what sends the request.
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            int status = c.getResponseCode();
            // Only 200 counts as success; a 204 or any other status becomes a ServerError whose
            // code is that status.
            if (status != HttpURLConnection.HTTP_OK) {
                String message = "HTTP " + status;
                // A JSON "message" in the error body replaces the "HTTP 404"-style text; a missing
                // body, non-JSON text or an object without that key keeps the status text.
                try (InputStream err = c.getErrorStream()) {
                    JsonElement e = err == null ? null : JsonParser.parseString(new String(readAll(err), StandardCharsets.UTF_8));
                    if (e != null && e.isJsonObject() && e.getAsJsonObject().has("message")) {
                        message = e.getAsJsonObject().get("message").getAsString();
                    }
                } catch (JsonParseException ignored) {
                    // keep the status text
                }
                // ServerError is not an IOException, so it passes the catch below unchanged, and
                // finally still disconnects.
                throw new ServerError(status, message);
            }
            try (InputStream in = c.getInputStream()) {
                return readAll(in);
            }
        } catch (IOException e) {
            // Connect, timeout and read failures end here with ERROR_NO_SERVER and the exception's
            // text as the message.
            throw new ServerError(ERROR_NO_SERVER, e.toString());
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at end of stream and never 0 for a non-empty buffer, so the loop ends
        // only at the end of the body.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String enc(String s) {
        // Form encoding: a space becomes "+" and "a&b" becomes "a%26b", so the value can sit in a
        // query.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String joinIds(Iterable<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            // The comma goes only between items: ids 3, 5, 8 give "3,5,8", and no ids give "".
            sb.append(sb.length() == 0 ? "" : ",").append(id);
        }
        return sb.toString();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key and a JSON null both give null here and 0 in num; a number is turned into
        // its text by getAsString.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static Set<Long> idSet(JsonObject o, String key) {
        Set<Long> ids = new LinkedHashSet<>();
        // Anything but an array, including a missing key, gives an empty set; a repeated id is
        // kept once and the first-seen order is kept.
        if (o.get(key) instanceof JsonArray) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                ids.add(e.getAsLong());
            }
        }
        return ids;
    }

    static GroupInfoHolder toUser(JsonObject o) {
        GroupInfoHolder u = new GroupInfoHolder();
        u.setUserID(num(o, "uid"));
        u.setUserName(str(o, "username"));
        u.setAppKey(str(o, "appkey"));
        u.setNickname(str(o, "nickname"));
        u.setAvatar(str(o, "avatar"));
        u.setSignature(str(o, "signature"));
        u.setBirthday(str(o, "birthday"));
        u.setRegion(str(o, "region"));
        u.setAddress(str(o, "address"));
        // mtime is read as a long and cast, so only its low 32 bits are kept.
        u.setmTime((int) num(o, "mtime"));
        UserInfo.Gender gender = UserInfo.Gender.unknown;
        // Matched by exact enum name; a missing or unmatched value stays unknown.
        for (UserInfo.Gender g : UserInfo.Gender.values()) {
            if (g.name().equals(str(o, "gender"))) {
                gender = g;
            }
        }
        u.setGender(gender);
        // Only an object is kept, as its JSON text; any other extras value is ignored.
        if (o.get("extras") instanceof JsonObject) {
            u.setExtrasJson(o.get("extras").toString());
        }
        return u;
    }

    static List<GroupInfoHolder> toUsers(JsonElement array) {
        List<GroupInfoHolder> users = new ArrayList<>();
        // The argument must be a JSON array of objects; anything else makes Gson throw a
        // RuntimeException, which execute() does not pass to failed().
        for (JsonElement e : array.getAsJsonArray()) {
            users.add(toUser(e.getAsJsonObject()));
        }
        return users;
    }

    // A group, or a chat room (its "id" instead of "gid")
    static GroupTargetInfo toGroup(JsonObject o) {
        // "gid" wins when both keys are present; with neither the id is 0.
        GroupTargetInfo g = new GroupTargetInfo(o.has("gid") ? num(o, "gid") : num(o, "id"));
        g.setGroupName(str(o, "name"));
        g.setGroupDescription(str(o, "desc"));
        g.setCreatorId(num(o, "owner_uid"));
        g.setGroupLevel((int) num(o, "level"));
        g.setGroupFlag((int) num(o, "flag"));
        g.setType((int) num(o, "type"));
        g.setMaxMemberCount((int) num(o, "max_member_count"));
        g.setAvatar(str(o, "avatar"));
        g.setAppKey(str(o, "appkey"));
        // Missing numeric fields give 0 through num and missing strings give null, so a partial
        // group object still parses.
        g.setNoDisturb((int) num(o, "no_disturb"));
        g.setGroupBlocked((int) num(o, "blocked"));
        g.setAdminIds(idSet(o, "keeper_ids"));
        g.setSilencedIds(idSet(o, "silenced_ids"));
        return g;
    }

    static List<GroupTargetInfo> toGroups(JsonElement array) {
        List<GroupTargetInfo> groups = new ArrayList<>();
        for (JsonElement e : array.getAsJsonArray()) {
            groups.add(toGroup(e.getAsJsonObject()));
        }
        return groups;
    }
}
