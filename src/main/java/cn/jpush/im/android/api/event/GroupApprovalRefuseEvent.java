package cn.jpush.im.android.api.event;

/** A request to join a group was refused (event 57). */
public class GroupApprovalRefuseEvent extends BaseApprovalEvent {

    /**
     * Private. Events are made only through Builder, which fills the inherited fields.
     */
    private GroupApprovalRefuseEvent() {
    }

    public static class Builder extends BaseApprovalEvent.Builder<Builder, GroupApprovalRefuseEvent> {
        public Builder() {
            super(new GroupApprovalRefuseEvent());
        }
    }
}
