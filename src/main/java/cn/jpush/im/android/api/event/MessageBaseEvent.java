package cn.jpush.im.android.api.event;

/** Base of the received-message events: code 0 is a normal delivery, else an error code. */
public abstract class MessageBaseEvent {

    private final int responseCode;
    private final String responseDesc;

    protected MessageBaseEvent(int responseCode, String responseDesc) {
        this.responseCode = responseCode;
        this.responseDesc = responseDesc;
    }

    /**
     * Set once in the constructor; subclasses pass it through and cannot change it afterwards.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseDesc() {
        return responseDesc;
    }
}
