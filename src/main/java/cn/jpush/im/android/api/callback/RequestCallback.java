package cn.jpush.im.android.api.callback;

/** Result of a request with a value: code 0 is success. */
public abstract class RequestCallback<T> {

    /**
     * T is the value type, for example List<GroupInfo> for the blocked groups list.
     */
    public abstract void gotResult(int responseCode, String responseMessage, T result);
}
