package cn.jpush.im.android.helpers.sync;

import android.text.TextUtils;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.event.GroupApprovalEvent;
import cn.jpush.im.android.api.event.GroupApprovalRefuseEvent;
import cn.jpush.im.android.api.event.GroupApprovedNotificationEvent;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.protocol.packet.event.GroupEvent;
import cn.jpush.im.android.db.MessageStore;
import cn.jpush.im.android.image.CallbackUtil;
import cn.jpush.im.android.image.CommonUtils;
import cn.jpush.im.android.image.JsonUtils;
import cn.jpush.im.android.image.Logger;
import de.greenrobot.event.EventBus;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GroupApprovalSyncHandler extends BaseEventHandler {

	private static final String[] strings;

	static {
		String[] encoded = { "\u0016GQGc\u004eFTak\u0004DTg`FTgdP3H7qOXB8nU<cdQWM2Xag(1B/!", "\u0000", "'i\u0011\u001dK3{OsW9|S_ECq`\u001cA@s,:$.\u0013", ",|~K:Y0|N:JIu`P*WIx!@`@BXD5\u0003i__~k;1<X]", "3i\u0012\tX9vB8@]dZ\u001b_Dye\u000fOUh,\u001bR\\m+]n%#E8K[F#\u0006\u0001", "07v_:SrePXW&qc\u0003ERf?!|\"\u0011" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i], 22, 78, 46, 39, 53);
		}
	}

	private static final String tag = GroupApprovalSyncHandler.class.getSimpleName();

	// Undoes the rolling five-value XOR mask applied to the stored strings
	private static String decode(String value, int key0, int key1, int key2, int key3, int key4) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = key0;
					break;
				case 1:
					mask = key1;
					break;
				case 2:
					mask = key2;
					break;
				case 3:
					mask = key3;
					break;
				default:
					mask = key4;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	static boolean isApprovalType(int eventType) {
		return (eventType == 56) || (eventType == 57) || (eventType == 58);
	}

	private final Set<Long> uids = new LinkedHashSet<>();

	@Override
	protected final void handleMessages(String key, List<GroupEvent> events, int count) {
		Iterator<GroupEvent> iterator = events.iterator();
		while (iterator.hasNext()) {
			GroupEvent event = iterator.next();
			this.uids.add(event.getFromUid());
			this.uids.addAll(event.getToUidList());
		}
	}

	@Override
	protected final void sync(final List<GroupEvent> events, final BasicCallback callback) {
		CallbackUtil.getUserInfoList(this.uids, new GetUserInfoListCallback(false) {

			private final String strings1 = decode("1\u007f`\u0007=;sP", 89, 16, 116, 115, 101);

			@Override
			public final void gotResult(int code, String desc, List<UserInfo> users) {
				Iterator<GroupEvent> iterator = events.iterator();
				while (true) {
					if (!iterator.hasNext()) {
						CommonUtils.invokeCallback(callback, 0, strings1);
						return;
					}
					GroupEvent event = iterator.next();
					if (CommonUtils.isInitialized(GroupApprovalSyncHandler.strings[3])) {
						Logger.info(GroupApprovalSyncHandler.tag, GroupApprovalSyncHandler.strings[2] + event.getEventId());
						if (MessageStore.getInstance().isEventHandled(0L, event.getEventId())) {
							Logger.verbose(GroupApprovalSyncHandler.tag, GroupApprovalSyncHandler.strings[5] + event.getEventId());
						} else {
							switch (event.getEventType()) {
								default:
									Logger.warn(GroupApprovalSyncHandler.tag, GroupApprovalSyncHandler.strings[0] + event.getEventType());
									break;
								case 56:
									final GroupApprovalEvent.Builder approvalBuilder = new GroupApprovalEvent.Builder();
									if ((event.getToUidList() == null) || (event.getToUidList().isEmpty())) {
										break;
									}
									approvalBuilder.setcTime(event.getCtime()).setDesc(event.getDescription().toStringUtf8()).setEventId(event.getEventId()).setEventType(event.getEventType()).setExtra(event.getExtra())
											.setGid(event.getGroupId()).setFromUid(event.getFromUid()).setToUidList(event.getToUidList()).setFromGid(event.getFromGid()).setReturnCode(event.getReturnCode());
									CallbackUtil.getUserInfo(event.getFromUid(), new GetUserInfoListCallback(false) {
										@Override
										public void gotResult(int code, String desc, List<UserInfo> users) {
											EventBus.getDefault().post(approvalBuilder.build());
										}
									});
									break;
								case 57:
									final GroupApprovalRefuseEvent.Builder refuseBuilder = new GroupApprovalRefuseEvent.Builder();
									refuseBuilder.setcTime(event.getCtime()).setDesc(event.getDescription().toStringUtf8()).setEventId(event.getEventId()).setEventType(event.getEventType()).setExtra(event.getExtra())
											.setGid(event.getGroupId()).setFromUid(event.getFromUid()).setToUidList(event.getToUidList()).setFromGid(event.getFromGid()).setReturnCode(event.getReturnCode());
									CallbackUtil.getUserInfo(event.getFromUid(), new GetUserInfoListCallback(false) {
										@Override
										public void gotResult(int code, String desc, List<UserInfo> users) {
											EventBus.getDefault().post(refuseBuilder.build());
										}
									});
									break;
								case 58:
									long approvalEventId = 0L;
									String description = event.getDescription().toStringUtf8();
									if (!TextUtils.isEmpty(description)) {
										JsonObject json = JsonUtils.fromJson(description, JsonObject.class);
										if (json.has(GroupApprovalSyncHandler.strings[1])) {
											approvalEventId = json.getAsJsonPrimitive(GroupApprovalSyncHandler.strings[1]).getAsLong();
										}
									}
									EventBus.getDefault().post(new GroupApprovedNotificationEvent(false, approvalEventId, event.getFromGid(), event.getFromUid(), event.getToUidList()));
									break;
							}

							MessageStore.getInstance().markEventHandled(0L, event.getEventId(), event.getCtime());
						}
					} else {
						Logger.warn(GroupApprovalSyncHandler.tag, GroupApprovalSyncHandler.strings[4]);
					}
				}
			}
		});
	}

}
