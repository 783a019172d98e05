package cn.jpush.im.android.image.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.jpush.im.android.ApplicationHolder;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.InternalConversation;
import cn.jpush.im.android.db.ConversationManager;
import cn.jpush.im.android.image.Logger;
import cn.jpush.im.android.tasks.GetTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import bolts.Task;

// Fetches a received message's media file by id from the IM server (GET /media?id=...), saves it
// as files/media/<id> (where ImageUtils.toLocalPath finds it) and calls back in the background:
// status 0 with the file, else the server's error code (404 for an unknown id) or
// GetTask.ERROR_NO_SERVER / ERROR_SAVE with a null file.
public class MediaDownloader {

    private static final String TAG = "MediaDownloader";
    public static final int ERROR_SAVE = -2;
    // Longest side of an image thumbnail, in pixels
    private static final int THUMB_MAX = 200;

    // The thumbnail of a large image (width x height as the message says) is sampled down
    public void downloadImage(ChatMessage msg, int width, int height, String mediaId, DownloadCompletionCallback callback,
                              boolean setUnreadAndLastMsg) {
        download(msg, mediaId, callback, setUnreadAndLastMsg, Math.max(width, height));
    }

    public void downloadVoice(ChatMessage msg, String mediaId, DownloadCompletionCallback callback, boolean setUnreadAndLastMsg) {
        download(msg, mediaId, callback, setUnreadAndLastMsg, 0);
    }

    // imageSide > THUMB_MAX: an image to sample down; setUnreadAndLastMsg: a message of a stored
    // batch (its unread count came with the batch), so it also becomes the latest if it is newer
    private void download(ChatMessage msg, String mediaId, DownloadCompletionCallback callback, boolean setUnreadAndLastMsg,
                          int imageSide) {
        Task.callInBackground(() -> {
            int status = 0;
            String desc = GetTask.OK_DESC;
            File file = null;
            try {
                byte[] data = GetTask.fetch("/media?id=" + URLEncoder.encode(mediaId == null ? "" : mediaId, StandardCharsets.UTF_8));
                file = save(data, localName(mediaId));
                if (imageSide > THUMB_MAX) {
                    file = thumbnail(file, imageSide);
                }
            } catch (GetTask.ServerError e) {
                status = e.code;
                desc = e.getMessage();
            } catch (IOException e) {
                status = ERROR_SAVE;
                desc = e.toString();
                file = null;
            }
            if (status != 0) {
                Logger.w(TAG, "media " + mediaId + " not downloaded: " + status + " " + desc);
            }
            if (callback != null) {
                callback.onComplete(status, desc, file);
            }
            if (setUnreadAndLastMsg && msg.getServerMessageId() != null) {
                InternalConversation conversation = ConversationManager.getInstance()
                        .loadConversation(msg.getTargetType(), msg.getTargetID(), msg.getTargetAppKey());
                if (conversation != null) {
                    conversation.updateLatestMessage(msg.getServerMessageId(), msg.getCreateTime());
                }
            }
            return null;
        });
    }

    // Same naming as ImageUtils.toLocalPath
    private static String localName(String mediaId) {
        return mediaId.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static File save(byte[] data, String name) throws IOException {
        File dir = new File(ApplicationHolder.context.getFilesDir(), "media");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    // <file>_thumb.png sampled down by a power of two; the file itself when it doesn't decode
    private static File thumbnail(File file, int side) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (side / (options.inSampleSize * 2) >= THUMB_MAX) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return file;
        }
        File thumb = new File(file.getPath() + "_thumb.png");
        try (OutputStream out = new FileOutputStream(thumb)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            bitmap.recycle();
        }
        return thumb;
    }
}
