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

	private final Set<Long> noDisturbUids = new LinkedHashSet();
	private final Set<Long> friendUids = new LinkedHashSet();
	private final Set<Long> undisturbedUids = new LinkedHashSet();

	private final Map<Long, JsonModels.ContactInfoEntity> contactInfos = new HashMap();

	private int action;
	private final Set<Long> unfriendUids = new LinkedHashSet();

	private void updateRelations(boolean paramBoolean1, boolean paramBoolean2, List<Long> paramList) {
		if ((paramBoolean1) && (paramBoolean2)) {
			this.friendUids.removeAll(paramList);
			this.unfriendUids.addAll(paramList);
			return;
		}
		if (paramBoolean1) {
			this.friendUids.addAll(paramList);
			this.unfriendUids.removeAll(paramList);
			return;
		}
		if (paramBoolean2) {
			this.undisturbedUids.removeAll(paramList);
			this.noDisturbUids.addAll(paramList);
			return;
		}
		this.undisturbedUids.addAll(paramList);
		this.noDisturbUids.removeAll(paramList);
	}

	static boolean isContactAction(int paramInt) {
		return (paramInt >= 100) && (paramInt <= 103);
	}

	private static boolean isNotBlockAction(int paramInt) {
		return 103 != paramInt;
	}

	@Override
	protected final void handleMessages(String paramString, List<GroupEvent> paramList, int paramInt) {
		if (fullSync) {
			Logger.debug(tag, strings[13]);
			if (paramString != null) {
				try {
					this.action = Integer.parseInt(paramString.split("")[1]);
					return;
				} catch (NumberFormatException localNumberFormatException) {
					Logger.error(tag, strings[4]);
				}
				return;
			}
			return;
		}
		// Events are applied in the order of their time, those of the same time in batch order
		List<GroupEvent> localSortedList = new ArrayList<GroupEvent>(paramList);
		localSortedList.sort(Comparator.comparingLong(GroupEvent::getCtime));
		Iterator localObject = localSortedList.iterator();
		while (localObject.hasNext()) {
			GroupEvent localEvent = (GroupEvent) localObject.next();
			if (JCoreInterface.getUid() == localEvent.getFromUid()) {
				Logger.info(tag, strings[14]);
			} else {
				Logger.debug(tag, strings[5] + localEvent.getEventId() + strings[16] + localEvent.getCtime() + strings[8] + localEvent.getEventType() + strings[2] + localEvent.getExtra() + strings[7] + localEvent.getDescription().toStringUtf8()
						+ strings[15] + localEvent.getToUidList());
				List localList = localEvent.getToUidList();
				JsonModels.ContactInfoEntity localObject1 = null;
				this.action = localEvent.getEventType();
				switch (localEvent.getExtra()) {
					case 34:
						updateRelations(false, false, localList);
						break;
					case 1:
						updateRelations(isNotBlockAction(this.action), true, localList);
						break;
					case 2:
						updateRelations(isNotBlockAction(this.action), false, localList);
						break;
					case 31:
					case 5:
						updateRelations(true, true, localList);
						break;
					case 35:
						UserSession.setStatus(1);
						break;
					case 36:
						UserSession.setStatus(0);
						break;
					case 32:
						updateRelations(true, false, localList);
						break;
					case 33:
						updateRelations(false, true, localList);
						break;
					case 6:
						updateRelations(true, false, localList);
						Iterator localIterator = localList.iterator();
						while (localIterator.hasNext()) {
							long l1 = ((Long) localIterator.next()).longValue();
							this.contactInfos.remove(Long.valueOf(l1));
						}
						break;
					case 7:
						updateRelations(true, true, localList);
						long l2 = ((Long) localList.get(0)).longValue();
						JsonModels.ContactInfoEntity localContactInfo = (JsonModels.ContactInfoEntity) JsonUtils.parse(localEvent.getDescription().toStringUtf8(), JsonModels.ContactInfoEntity.class);
						localObject1 = (JsonModels.ContactInfoEntity) this.contactInfos.get(Long.valueOf(l2));
						if (localObject1 == null) {
							this.contactInfos.put(Long.valueOf(l2), localContactInfo);
						} else {
							if (localContactInfo.memo_name != null) {
								localObject1.memo_name = localContactInfo.memo_name;
							}
							if (localContactInfo.memo_others != null) {
								localObject1.memo_others = localContactInfo.memo_others;
							}
						}
						break;
				}
			}
		}
		Logger.debug(tag, strings[11] + paramInt + strings[10] + this.action + strings[6] + this.unfriendUids + strings[3] + this.friendUids + strings[17]
				+ this.noDisturbUids + strings[9] + this.undisturbedUids + strings[12]);
	}

	@Override
	protected final void sync(List<GroupEvent> paramList, final BasicCallback paramBasicCallback) {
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
			CommonUtils.invokeCallback(paramBasicCallback, 0, strings[1]);
		} else {
			ArrayList localArrayList1 = new ArrayList(this.unfriendUids);
			localArrayList1.addAll(this.friendUids);
			ArrayList localArrayList2 = new ArrayList(this.noDisturbUids);
			localArrayList2.addAll(this.undisturbedUids);
			if ((localArrayList1.isEmpty()) && (localArrayList2.isEmpty())) {
				CommonUtils.invokeCallback(paramBasicCallback, 0, strings[1]);
				return;
			}
			// The last request to answer applies the changes and reports; the first failure reports at once
			final AtomicInteger pending = new AtomicInteger((localArrayList1.isEmpty() ? 0 : 1) + (localArrayList2.isEmpty() ? 0 : 1));
			if (!localArrayList1.isEmpty()) {
				CallbackUtil.getUserNames(localArrayList1, new CallbackUtil.ResultCallback() {
					@Override
					public void gotResult(int paramAnonymousInt, String paramAnonymousString, List<String> paramAnonymousList) {
						if (paramAnonymousInt == 0 ? pending.decrementAndGet() != 0 : pending.getAndSet(0) <= 0) {
							return;
						}
						if (paramAnonymousInt == 0) {
							ContentValues values = new ContentValues();
							if (action == 100) {
								UserCache.getInstance().updateContactInfos(contactInfos);
								UserCache.getInstance().clearNoteInfo(friendUids);
							} else if (action == 101) {
								UserCache.getInstance().setBlacklistForUsers(unfriendUids, true);
								UserCache.getInstance().setBlacklistForUsers(friendUids, false);
							} else if (action == 102) {
								UserCache.getInstance().setNoDisturbForUsers(unfriendUids, true);
								UserCache.getInstance().setNoDisturbForUsers(friendUids, false);
								values.put(ContactListSyncHandler.strings[19], Integer.valueOf(1));
								GroupDao.updateGroups(noDisturbUids, values);
								values.put(ContactListSyncHandler.strings[19], Integer.valueOf(0));
								GroupDao.updateGroups(undisturbedUids, values);
							} else if (action == 103) {
								values.put(ContactListSyncHandler.strings[18], Integer.valueOf(1));
								GroupDao.updateGroups(noDisturbUids, values);
								values.put(ContactListSyncHandler.strings[18], Integer.valueOf(0));
								GroupDao.updateGroups(undisturbedUids, values);
							}
						}
						CommonUtils.invokeCallback(paramBasicCallback, paramAnonymousInt, paramAnonymousString);
					}
				});
			}
			if (!localArrayList2.isEmpty()) {
				LinkedHashMap localLinkedHashMap = new LinkedHashMap();
				Iterator localIterator = localArrayList2.iterator();
				while (localIterator.hasNext()) {
					long l1 = ((Long) localIterator.next()).longValue();
					GetGroupInfoListTaskMng.GroupEntity localGroupEntity = new GetGroupInfoListTaskMng.GroupEntity(l1, null);
					localLinkedHashMap.put(Long.valueOf(l1), localGroupEntity);
				}
				new GetGroupInfoListTask(UserSession.getUid(), localLinkedHashMap, new GetGroupInfoListTask.GetGroupInfoInBatchCallback() {
					@Override
					public void gotResult(int paramAnonymousInt, String paramAnonymousString, Map<Long, GetGroupInfoListTaskMng.GroupEntity> paramAnonymousMap) {
						if (paramAnonymousInt == 0 ? pending.decrementAndGet() != 0 : pending.getAndSet(0) <= 0) {
							return;
						}
						if (paramAnonymousInt == 0) {
							ContentValues values = new ContentValues();
							if (action == 100) {
								UserCache.getInstance().updateContactInfos(contactInfos);
								UserCache.getInstance().clearNoteInfo(friendUids);
							} else if (action == 101) {
								UserCache.getInstance().setBlacklistForUsers(unfriendUids, true);
								UserCache.getInstance().setBlacklistForUsers(friendUids, false);
							} else if (action == 102) {
								UserCache.getInstance().setNoDisturbForUsers(unfriendUids, true);
								UserCache.getInstance().setNoDisturbForUsers(friendUids, false);
								values.put(ContactListSyncHandler.strings[19], Integer.valueOf(1));
								GroupDao.updateGroups(noDisturbUids, values);
								values.put(ContactListSyncHandler.strings[19], Integer.valueOf(0));
								GroupDao.updateGroups(undisturbedUids, values);
							} else if (action == 103) {
								values.put(ContactListSyncHandler.strings[18], Integer.valueOf(1));
								GroupDao.updateGroups(noDisturbUids, values);
								values.put(ContactListSyncHandler.strings[18], Integer.valueOf(0));
								GroupDao.updateGroups(undisturbedUids, values);
							}
						}
						CommonUtils.invokeCallback(paramBasicCallback, paramAnonymousInt, paramAnonymousString);
					}
				}, false).execute();
			}
		}
		MessageStore.getInstance().markEventsHandled(0L, paramList);
	}
}
