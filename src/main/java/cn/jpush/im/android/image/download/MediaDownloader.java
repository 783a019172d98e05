package cn.jpush.im.android.image.download;

import android.graphics.Bitmap;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.InternalConversation;
import cn.jpush.im.android.db.ConversationManager;
import cn.jpush.im.android.image.BitmapUtil;
import cn.jpush.im.android.image.ImageUtils;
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
// as ImageUtils.mediaFile(id) (where ImageUtils.toLocalPath finds it) and calls back in the background:
// status 0 with the file, else the server's error code (404 for an unknown id) or
// GetTask.ERROR_NO_SERVER / ERROR_SAVE with a null file.
public class MediaDownloader {

    private static final String TAG = "MediaDownloader";
    public static final int ERROR_SAVE = -2;
    // An image whose longest side (px) passes this gets a thumbnail, sampled down to about this many dp
    private static final int THUMB_MAX = 200;

    // The thumbnail of a large image (width x height as the message says) is sampled down
    public void downloadImage(ChatMessage msg, int width, int height, String mediaId, DownloadCompletionCallback callback,
                              boolean setUnreadAndLastMsg) {
        // The longest side decides: 640x480 gives 640, over 200, so a thumbnail is made; 150x100
        // keeps the file as is.
        download(msg, mediaId, callback, setUnreadAndLastMsg, Math.max(width, height));
    }

    public void downloadVoice(ChatMessage msg, String mediaId, DownloadCompletionCallback callback, boolean setUnreadAndLastMsg) {
        // 0 never passes THUMB_MAX, so voice files are never sampled down.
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
                // A null id is sent as an empty one. The id is URL-encoded so & or = in it can't
                // split the query.
                byte[] data = GetTask.fetch("/media?id=" + URLEncoder.encode(mediaId == null ? "" : mediaId, StandardCharsets.UTF_8));
                // An existing file of the same id is overwritten.
                file = save(data, mediaId);
                if (imageSide > THUMB_MAX) {
                    // The callback then gets the thumbnail; the full file stays at mediaFile(id).
                    file = thumbnail(file);
                }
            } catch (GetTask.ServerError e) {
                status = e.code;
                desc = e.getMessage();
            } catch (IOException e) {
                status = ERROR_SAVE;
                desc = e.toString();
                // A save failure always reports a null file.
                file = null;
            }
            if (status != 0) {
                Logger.warn(TAG, "media " + mediaId + " not downloaded: " + status + " " + desc);
            }
            if (callback != null) {
                // Runs on the background thread, on failure too.
                callback.onComplete(status, desc, file);
            }
            // Runs after the callback, whether or not the download worked. Messages without a
            // server id are skipped.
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

    private static File save(byte[] data, String mediaId) throws IOException {
        File file = ImageUtils.mediaFile(mediaId);
        File dir = file.getParentFile();
        // files/media is created on the first download.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    // The image sampled down by BitmapUtil and saved as its thumbnail; the file itself when it doesn't decode
    private static File thumbnail(File file) {
        Bitmap bitmap = BitmapUtil.decodeSampledFile(file.getPath(), null, THUMB_MAX);
        String thumb = BitmapUtil.saveThumbnail(bitmap, file.getName() + "_thumb.png");
        // The bitmap is null when decoding failed, then there is nothing to recycle.
        if (bitmap != null) {
            bitmap.recycle();
        }
        // No thumbnail saved: the full image file is returned instead.
        return thumb == null ? file : new File(thumb);
    }
}
