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

	static boolean isApprovalType(int paramInt) {
		return (paramInt == 56) || (paramInt == 57) || (paramInt == 58);
	}

	private final Set<Long> uids = new LinkedHashSet();

	@Override
	protected final void handleMessages(String paramString, List<GroupEvent> paramList, int paramInt) {
		Iterator localIterator = paramList.iterator();
		while (localIterator.hasNext()) {
			GroupEvent localEvent = (GroupEvent) localIterator.next();
			this.uids.add(Long.valueOf(localEvent.getFromUid()));
			this.uids.addAll(localEvent.getToUidList());
		}
	}

	@Override
	protected final void sync(final List<GroupEvent> paramList, final BasicCallback paramBasicCallback) {
		CallbackUtil.getUserInfoList(this.uids, new GetUserInfoListCallback(false) {

			private final String strings1 = decode("1\u007f`\u0007=;sP", 89, 16, 116, 115, 101);

			@Override
			public final void gotResult(int paramAnonymousInt, String paramAnonymousString, List<UserInfo> paramAnonymousList) {
				Iterator localIterator = paramList.iterator();
				while (true) {
					if (!localIterator.hasNext()) {
						CommonUtils.invokeCallback(paramBasicCallback, 0, strings1);
						return;
					}
					GroupEvent localEvent = (GroupEvent) localIterator.next();
					if (CommonUtils.isInitialized(GroupApprovalSyncHandler.strings[3])) {
						Logger.info(GroupApprovalSyncHandler.tag, GroupApprovalSyncHandler.strings[2] + localEvent.getEventId());
						if (MessageStore.getInstance().isEventHandled(0L, localEvent.getEventId())) {
							Logger.verbose(GroupApprovalSyncHandler.tag, GroupApprovalSyncHandler.strings[5] + localEvent.getEventId());
						} else {
							switch (localEvent.getEventType()) {
								default:
									Logger.warn(GroupApprovalSyncHandler.tag, GroupApprovalSyncHandler.strings[0] + localEvent.getEventType());
									break;
								case 56:
									final GroupApprovalEvent.Builder localBuilder2 = new GroupApprovalEvent.Builder();
									if ((localEvent.getToUidList() == null) || (localEvent.getToUidList().isEmpty())) {
										break;
									}
									localBuilder2.setcTime(localEvent.getCtime()).setDesc(localEvent.getDescription().toStringUtf8()).setEventId(localEvent.getEventId()).setEventType(localEvent.getEventType()).setExtra(localEvent.getExtra())
											.setGid(localEvent.getGroupId()).setFromUid(localEvent.getFromUid()).setToUidList(localEvent.getToUidList()).setFromGid(localEvent.getFromGid()).setReturnCode(localEvent.getReturnCode());
									CallbackUtil.getUserInfo(localEvent.getFromUid(), new GetUserInfoListCallback(false) {
										@Override
										public void gotResult(int paramCode, String paramMessage, List<UserInfo> paramUsers) {
											EventBus.getDefault().post(localBuilder2.build());
										}
									});
									break;
								case 57:
									final GroupApprovalRefuseEvent.Builder localBuilder1 = new GroupApprovalRefuseEvent.Builder();
									localBuilder1.setcTime(localEvent.getCtime()).setDesc(localEvent.getDescription().toStringUtf8()).setEventId(localEvent.getEventId()).setEventType(localEvent.getEventType()).setExtra(localEvent.getExtra())
											.setGid(localEvent.getGroupId()).setFromUid(localEvent.getFromUid()).setToUidList(localEvent.getToUidList()).setFromGid(localEvent.getFromGid()).setReturnCode(localEvent.getReturnCode());
									CallbackUtil.getUserInfo(localEvent.getFromUid(), new GetUserInfoListCallback(false) {
										@Override
										public void gotResult(int paramCode, String paramMessage, List<UserInfo> paramUsers) {
											EventBus.getDefault().post(localBuilder1.build());
										}
									});
									break;
								case 58:
									long l1 = 0L;
									String str = localEvent.getDescription().toStringUtf8();
									if (!TextUtils.isEmpty(str)) {
										JsonObject localJsonObject = (JsonObject) JsonUtils.fromJson(str, JsonObject.class);
										if (localJsonObject.has(GroupApprovalSyncHandler.strings[1])) {
											l1 = localJsonObject.getAsJsonPrimitive(GroupApprovalSyncHandler.strings[1]).getAsLong();
										}
									}
									EventBus.getDefault().post(new GroupApprovedNotificationEvent(false, l1, localEvent.getFromGid(), localEvent.getFromUid(), localEvent.getToUidList()));
									break;
							}

							MessageStore.getInstance().markEventHandled(0L, localEvent.getEventId(), localEvent.getCtime());
						}
					} else {
						Logger.warn(GroupApprovalSyncHandler.tag, GroupApprovalSyncHandler.strings[4]);
					}
				}
			}
		});
	}

}
