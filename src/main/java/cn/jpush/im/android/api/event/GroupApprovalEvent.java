package cn.jpush.im.android.api.event;

/** Someone asks to join a group the own user approves for (event 56). */
public class GroupApprovalEvent extends BaseApprovalEvent {

    /**
     * Private. Events are made only through Builder, which fills the inherited fields.
     */
    private GroupApprovalEvent() {
    }

    public static class Builder extends BaseApprovalEvent.Builder<Builder, GroupApprovalEvent> {
        public Builder() {
            super(new GroupApprovalEvent());
        }
    }
}
