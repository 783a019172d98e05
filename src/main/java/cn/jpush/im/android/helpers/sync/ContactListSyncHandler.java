package cn.jpush.im.android.helpers.sync;

import android.content.ContentValues;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.protocol.packet.event.GroupEvent;
import cn.jpush.im.android.db.GroupDao;
import cn.jpush.im.android.db.MessageStore;
import cn.jpush.im.android.db.UserCache;
import cn.jpush.im.android.image.CallbackUtil;
import cn.jpush.im.android.image.CommonUtils;
import cn.jpush.im.android.image.JsonUtils;
import cn.jpush.im.android.image.Logger;
import cn.jpush.im.android.tasks.GetBlackListTask;
import cn.jpush.im.android.tasks.GetBlockedGroupsTask;
import cn.jpush.im.android.tasks.GetFriendListTask;
import cn.jpush.im.android.tasks.GetGroupInfoListTask;
import cn.jpush.im.android.tasks.GetGroupInfoListTaskMng;
import cn.jpush.im.android.tasks.GetNoDisturbListTask;
import cn.jpush.im.android.tasks.JsonModels;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ContactListSyncHandler extends BaseEventHandler {

	private static final String[] strings;

	static {
		String[] encoded = { "\u0010+7;C5u3[ 3{6T&vH/7t\"\u000b\u0013\u0010>q\u0007L5{0\u001b'`7\u001cF!}%\u0013  %x", "\u0015__\u001dC", "\u0015Jg)g\u000bd2R?e!\\Mi5$Sv;\u001bFe\"qb(eM0vOE&S;1NeWI", "\u0011]!=<s\u007f6\u001dWvKX\\z9p]b;s", "\u00122`;KwYdKC|4^GK}QP]t/ <", "\u0015Gn5Rkrm;\\c1wR[5G3}Oy6", "\u00036b90MPx8\u001cwXxIB86gs'Hd\u001b.?Ns/\u0018.\u000b\u00007f/;\\cnWu*a:=OR=!\u001c\"8;Qk\u0010$$|+\u000fh\u00107!\u0019\u0004$>in\u001a5!y", "[\u0001e2|iu\u0003(8\u00067S`\u0018! jeri\u0015=8>_\u00168", " ;7#W0Z\u000b4x,PA\u007fDS&=3u}", "\u00020)z[xO 8IWTBC\u007fvCF\u00131cm9 z#W!!>.\u0017-\u0010$cCF\u0016", "\u0015\"Ar:!<", "\u000f%v5lZ.Pr`W7p[<p!s\u001b\u0012Nzxe", "!IwOR('!c^/'Iy8STW%]q!2r%\u0015\u00043#uU", "\u00120Nw\u0010YinTIm:\u0013x\u001c\t\u00026\u001bg[Q fncuygqe`HZE5MD#figh3'gg\u0017", "\u000b/,\"W\u0093\u00160\u0019&\u001f\u00107\"!$<,){'", "59?Cq#\u00185~l%'5d", "\u0001pjN\u001ahqx:*2pw], pnFH\u0011wl/`k\u001b-ugl@OumMR3:j\tNw7[Z5'lvuZ", "4>{_}So$8\u007f!{;VeV<\u0098oO7^3}&Lf$5}\u007f8w7", "#9>Z7n6y:eGank<361$-02<?wf9>\u001d>W`RL8;+.a6>", "3u<yjqot.<.,-a8-'" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}
	}

	private static final String tag = ContactListSyncHandler.class.getSimpleName();

	// Undoes the rolling five-value XOR mask applied to the stored strings
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 101;
					break;
				case 1:
					mask = 76;
					break;
				case 2:
					mask = 115;
					break;
				case 3:
					mask = 98;
					break;
				default:
					mask = 16;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	private final Set<Long> addedGroupIds = new LinkedHashSet<>();
	private final Set<Long> removedUids = new LinkedHashSet<>();
	private final Set<Long> removedGroupIds = new LinkedHashSet<>();

	private final Map<Long, JsonModels.ContactInfoEntity> contactInfos = new HashMap<>();

	private int action;
	private final Set<Long> addedUids = new LinkedHashSet<>();

	private void updateRelations(boolean forUsers, boolean added, List<Long> ids) {
		if ((forUsers) && (added)) {
			this.removedUids.removeAll(ids);
			this.addedUids.addAll(ids);
			return;
		}
		if (forUsers) {
			this.removedUids.addAll(ids);
			this.addedUids.removeAll(ids);
			return;
		}
		if (added) {
			this.removedGroupIds.removeAll(ids);
			this.addedGroupIds.addAll(ids);
			return;
		}
		this.removedGroupIds.addAll(ids);
		this.addedGroupIds.removeAll(ids);
	}

	static boolean isContactAction(int action) {
		return (action >= 100) && (action <= 103);
	}

	private static boolean isNotBlockAction(int action) {
		return 103 != action;
	}

	@Override
	protected final void handleMessages(String key, List<GroupEvent> events, int count) {
		if (fullSync) {
			Logger.debug(tag, strings[13]);
			if (key != null) {
				try {
					this.action = Integer.parseInt(key.split("")[1]);
					return;
				} catch (NumberFormatException e) {
					Logger.error(tag, strings[4]);
				}
				return;
			}
			return;
		}
		// Events are applied in the order of their time, those of the same time in batch order
		List<GroupEvent> sortedEvents = new ArrayList<GroupEvent>(events);
		sortedEvents.sort(Comparator.comparingLong(GroupEvent::getCtime));
		Iterator<GroupEvent> iterator = sortedEvents.iterator();
		while (iterator.hasNext()) {
			GroupEvent event = iterator.next();
			if (JCoreInterface.getUid() == event.getFromUid()) {
				Logger.info(tag, strings[14]);
			} else {
				Logger.debug(tag, strings[5] + event.getEventId() + strings[16] + event.getCtime() + strings[8] + event.getEventType() + strings[2] + event.getExtra() + strings[7] + event.getDescription().toStringUtf8()
						+ strings[15] + event.getToUidList());
				List<Long> uids = event.getToUidList();
				JsonModels.ContactInfoEntity knownInfo = null;
				this.action = event.getEventType();
				switch (event.getExtra()) {
					case 34:
						updateRelations(false, false, uids);
						break;
					case 1:
						updateRelations(isNotBlockAction(this.action), true, uids);
						break;
					case 2:
						updateRelations(isNotBlockAction(this.action), false, uids);
						break;
					case 31:
					case 5:
						updateRelations(true, true, uids);
						break;
					case 35:
						UserSession.setStatus(1);
						break;
					case 36:
						UserSession.setStatus(0);
						break;
					case 32:
						updateRelations(true, false, uids);
						break;
					case 33:
						updateRelations(false, true, uids);
						break;
					case 6:
						updateRelations(true, false, uids);
						Iterator<Long> uidIterator = uids.iterator();
						while (uidIterator.hasNext()) {
							long uid = uidIterator.next();
							this.contactInfos.remove(uid);
						}
						break;
					case 7:
						updateRelations(true, true, uids);
						long contactUid = uids.get(0);
						JsonModels.ContactInfoEntity contactInfo = JsonUtils.fromJson(event.getDescription().toStringUtf8(), JsonModels.ContactInfoEntity.class);
						knownInfo = this.contactInfos.get(contactUid);
						if (knownInfo == null) {
							this.contactInfos.put(contactUid, contactInfo);
						} else {
							if (contactInfo.memo_name != null) {
								knownInfo.memo_name = contactInfo.memo_name;
							}
							if (contactInfo.memo_others != null) {
								knownInfo.memo_others = contactInfo.memo_others;
							}
						}
						break;
				}
			}
		}
		Logger.debug(tag, strings[11] + count + strings[10] + this.action + strings[6] + this.addedUids + strings[3] + this.removedUids + strings[17]
				+ this.addedGroupIds + strings[9] + this.removedGroupIds + strings[12]);
	}

	@Override
	protected final void sync(List<GroupEvent> events, final BasicCallback callback) {
		if (this.fullSync) {
			Logger.debug(tag, strings[0] + this.action);
			switch (this.action) {
				case 100:
					new GetFriendListTask(null, false).execute();
					break;
				case 101:
					new GetBlackListTask(null, false).execute();
					break;
				case 102:
					new GetNoDisturbListTask(false).execute();
					break;
				case 103:
					new GetBlockedGroupsTask(null, false).execute();
					break;
			}
			CommonUtils.invokeCallback(callback, 0, strings[1]);
		} else {
			List<Long> changedUids = new ArrayList<>(this.addedUids);
			changedUids.addAll(this.removedUids);
			List<Long> changedGroupIds = new ArrayList<>(this.addedGroupIds);
			changedGroupIds.addAll(this.removedGroupIds);
			if ((changedUids.isEmpty()) && (changedGroupIds.isEmpty())) {
				CommonUtils.invokeCallback(callback, 0, strings[1]);
				return;
			}
			// The last request to answer applies the changes and reports; the first failure reports at once
			final AtomicInteger pending = new AtomicInteger((changedUids.isEmpty() ? 0 : 1) + (changedGroupIds.isEmpty() ? 0 : 1));
			if (!changedUids.isEmpty()) {
				CallbackUtil.getUserNames(changedUids, new CallbackUtil.ResultCallback() {
					@Override
					public void gotResult(int code, String desc, List<String> userNames) {
						if (code == 0 ? pending.decrementAndGet() != 0 : pending.getAndSet(0) <= 0) {
							return;
						}
						if (code == 0) {
							ContentValues values = new ContentValues();
							if (action == 100) {
								UserCache.getInstance().updateContactInfos(contactInfos);
								UserCache.getInstance().clearNoteInfo(removedUids);
							} else if (action == 101) {
								UserCache.getInstance().setBlacklistForUsers(addedUids, true);
								UserCache.getInstance().setBlacklistForUsers(removedUids, false);
							} else if (action == 102) {
								UserCache.getInstance().setNoDisturbForUsers(addedUids, true);
								UserCache.getInstance().setNoDisturbForUsers(removedUids, false);
								values.put(strings[19], 1);
								GroupDao.updateGroups(addedGroupIds, values);
								values.put(strings[19], 0);
								GroupDao.updateGroups(removedGroupIds, values);
							} else if (action == 103) {
								values.put(strings[18], 1);
								GroupDao.updateGroups(addedGroupIds, values);
								values.put(strings[18], 0);
								GroupDao.updateGroups(removedGroupIds, values);
							}
						}
						CommonUtils.invokeCallback(callback, code, desc);
					}
				});
			}
			if (!changedGroupIds.isEmpty()) {
				Map<Long, GetGroupInfoListTaskMng.GroupEntity> groupEntities = new LinkedHashMap<>();
				Iterator<Long> iterator = changedGroupIds.iterator();
				while (iterator.hasNext()) {
					long groupId = iterator.next();
					GetGroupInfoListTaskMng.GroupEntity entity = new GetGroupInfoListTaskMng.GroupEntity(groupId, null);
					groupEntities.put(groupId, entity);
				}
				new GetGroupInfoListTask(UserSession.getUid(), groupEntities, new GetGroupInfoListTask.GetGroupInfoInBatchCallback() {
					@Override
					public void gotResult(int code, String desc, Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups) {
						if (code == 0 ? pending.decrementAndGet() != 0 : pending.getAndSet(0) <= 0) {
							return;
						}
						if (code == 0) {
							ContentValues values = new ContentValues();
							if (action == 100) {
								UserCache.getInstance().updateContactInfos(contactInfos);
								UserCache.getInstance().clearNoteInfo(removedUids);
							} else if (action == 101) {
								UserCache.getInstance().setBlacklistForUsers(addedUids, true);
								UserCache.getInstance().setBlacklistForUsers(removedUids, false);
							} else if (action == 102) {
								UserCache.getInstance().setNoDisturbForUsers(addedUids, true);
								UserCache.getInstance().setNoDisturbForUsers(removedUids, false);
								values.put(strings[19], 1);
								GroupDao.updateGroups(addedGroupIds, values);
								values.put(strings[19], 0);
								GroupDao.updateGroups(removedGroupIds, values);
							} else if (action == 103) {
								values.put(strings[18], 1);
								GroupDao.updateGroups(addedGroupIds, values);
								values.put(strings[18], 0);
								GroupDao.updateGroups(removedGroupIds, values);
							}
						}
						CommonUtils.invokeCallback(callback, code, desc);
					}
				}, false).execute();
			}
		}
		MessageStore.getInstance().markEventsHandled(0L, events);
	}
}
