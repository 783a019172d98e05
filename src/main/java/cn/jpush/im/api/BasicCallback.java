package cn.jpush.im.api;

/** Result of an operation: code 0 is success, else an error code with its description. */
public abstract class BasicCallback {

    /**
     * From the GetTask tasks, code 0 comes with the message "ok".
     */
    public abstract void gotResult(int responseCode, String responseMessage);
}
