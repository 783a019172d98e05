/*
 * Reads and writes group rows in the local database through DbExecutor, offering blocking calls
 * alongside bolts Task-based async variants. Public queries first check CommonUtils.isInitialized
 * and return a neutral value (0, null, false, or a completed false Task) when that check fails.
 * The private cursor readers take ownership of the cursor they are given and close it before
 * returning. Successful writes made through the update and insert methods here end in
 * notifyGroupChanged, which pushes title, avatar, no-disturb and group-info changes to
 * ConversationManager; writes made outside these methods skip that step. SQL, column and log texts
 * all come from the static strings table filled when the class loads.
 */
package cn.jpush.im.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.jpush.im.android.ApplicationHolder;
import bolts.Continuation;
import bolts.Task;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.conversation.GroupTargetInfo;
import cn.jpush.im.android.image.CommonUtils;
import cn.jpush.im.android.image.ImageUtils;
import cn.jpush.im.android.image.JsonUtils;
import cn.jpush.im.android.image.Logger;
import cn.jpush.im.android.image.SqlUtil;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * All members are static; the only state kept by the class itself is the strings table filled in
 * the static initializer at the bottom.
 */
public final class GroupDao
{
  /**
   * The column name is spliced into the SQL text between two fixed fragments, so it must be a
   * valid column name; only the group id is passed as a bind argument. Returns 0 when not
   * initialized, when no row matches, or when the stored value is 0, and callers cannot tell these
   * cases apart.
   */
  public static int getIntColumn(final long groupId, final String column)
  {
    if (!CommonUtils.isInitialized(strings[33]))
      return 0;
    Cursor cursor = DbExecutor.rawQuery(strings[34] + column + strings[35], new String[] { String.valueOf(groupId) });
    return readInt(cursor, column);
  }

  /**
   * Reads column from the first row only and closes the cursor before returning; if reading
   * throws, the cursor is closed and the throwable rethrown. A non-null but empty cursor skips
   * both branches and reaches the close at the end, yielding 0.
   */
  private static int readInt(Cursor cursor, String column)
  {
    int result = 0;
    if (cursor == null || cursor.getCount() <= 0)
    {
      if(cursor == null)
      {
        return result;
      }
    }
    else
    {
      try
      {
        // Only the first row is read; any later rows are ignored.
        if (cursor.moveToNext())
          result = cursor.getInt(cursor.getColumnIndex(column));
      }
      catch (Throwable throwable)
      {
        cursor.close();
        throw throwable;
      }
    }
    // Both the empty-cursor case and the normal read end here, so the cursor is closed exactly
    // once on those paths.
    if (cursor != null)
      cursor.close();
    return result;
  }

  /**
   * Async counterpart of updateGroup: updates the row whose id matches groupID and, only when the
   * update reports success, calls notifyGroupChanged from the continuation so conversation state
   * follows the database. Returns a completed false Task, without touching the database, when not
   * initialized or when values is null.
   */
  public static Task<Boolean> updateGroupAsync(final long groupID, final ContentValues values)
  {
    if (!CommonUtils.isInitialized(strings[2]))
      return Task.forResult(Boolean.valueOf(false));
    if (values == null)
    {
      Logger.warn(strings[4], strings[1]);
      return Task.forResult(Boolean.valueOf(false));
    }
    // The group id is the single bind argument for the where clause held in strings[3], the same
    // clause updateGroup uses.
    return DbExecutor.updateAsync(strings[0], values, strings[3], new String[] { String.valueOf(groupID) }).continueWith(new Continuation<Boolean, Boolean>()
    {
      // Holds the three texts that the then method below uses for its debug log; it is separate
      // from the outer class table.
      private static final String[] strings;

      // Decodes the obfuscated string table of this continuation
      static
      {
        // Slots are stored in the order 0, 1, 2, and the array is published to strings only after
        // slot 2 is stored.
        String[] table = new String[3];
        String encoded = "";
        int step = -1;
        int slot = 0;
        decoding:
        while (true)
        {
          char[] chars = encoded.toCharArray();
          int length = chars.length;
          int index;
          int pending;
          if (length == 1)
          {
            index = 0;
            pending = 1;
          }
          else
          {
            index = 0;
            pending = 0;
          }
          while (true)
          {
            if (pending != 0)
            {
              int position = index;
              while (true)
              {
                char c = chars[index];
                int key;
                switch (position % 5)
                {
                  case 0:
                    key = 42;
                    break;
                  case 1:
                    key = 74;
                    break;
                  case 2:
                    key = 65;
                    break;
                  case 3:
                    key = 114;
                    break;
                  default:
                    key = 56;
                    break;
                }
                chars[index] = (char) (c ^ key);
                position++;
                if (length != 0)
                {
                  break;
                }
                index = length;
              }
              index = position;
              pending = 0;
              continue;
            }
            if (length <= index)
            {
              String decoded = new String(chars).intern();
              switch (step)
              {
                case 0:
                  table[slot] = decoded;
                  slot = 2;
                  encoded = "";
                  step = 1;
                  continue decoding;
                case 1:
                  table[slot] = decoded;
                  strings = table;
                  break decoding;
                default:
                  table[slot] = decoded;
                  encoded = "";
                  step = 0;
                  slot = 1;
                  continue decoding;
              }
            }
            pending = 1;
          }
        }
      }

      @Override
      public final Boolean then(Task<Boolean> task) throws Exception {
        // The result is the success flag reported by DbExecutor.updateAsync; it is logged together
        // with the values before any notification.
        boolean result = task.getResult();
        Logger.debug(strings[1], strings[0] + result + strings[2] + values);
        // Notification happens only after a write that reported success, so a failed update sends
        // nothing to ConversationManager.
        if (result)
          GroupDao.notifyGroupChanged(groupID, values);
        return Boolean.valueOf(result);
      }
    });
  }

  /**
   * Upsert that first checks asynchronously whether a row for the group exists, then updates or
   * inserts. On the update path withNoDisturb and withBlocked decide whether the no-disturb and
   * blocked columns are written, so passing false keeps the stored values; on the insert path both
   * columns are written from targetGroup whatever the flags say. A null targetGroup yields a
   * completed false Task.
   */
  public static Task<Boolean> saveGroupAsync(final GroupTargetInfo targetGroup, final boolean withNoDisturb, final boolean withBlocked)
  {
    if (targetGroup == null)
    {
      Logger.warn(strings[4], strings[7]);
      return Task.forResult(Boolean.valueOf(false));
    }
    final long targetGroupId = targetGroup.getGroupID();
    Task<Boolean> isExistTask;
    // When not initialized, the group is treated as absent, so the chain goes on to the insert
    // branch rather than stopping.
    if (!CommonUtils.isInitialized(strings[48]))
    {
      isExistTask = Task.forResult(Boolean.valueOf(false));
    }
    else
    {
        String select = strings[21];
        // hasRows reads the integer column named by strings[9] from the result, closes the cursor,
        // and reports true when that value is above zero.
        isExistTask = DbExecutor.rawQueryAsync(select, new String[] {String.valueOf(targetGroupId)}).continueWith(new Continuation<Cursor, Boolean>()
        {
          public Boolean then(Task<Cursor> task)
          {
            return Boolean.valueOf(GroupDao.hasRows(task.getResult()));
          }
        });
    }
    // Update the stored group when it exists, insert it otherwise
    return isExistTask.continueWithTask(new Continuation<Boolean, Task<Boolean>>()
    {
      public Task<Boolean> then(Task<Boolean> task)
      {
        boolean isExist = task.getResult();
        if (isExist)
        {
          if(targetGroup != null)
          {
            return GroupDao.updateGroupAsync(targetGroup.getGroupID(), GroupDao.toContentValues(targetGroup, withNoDisturb, withBlocked));
          }
          else
          {
            Logger.warn(strings[4], strings[6]);
            return Task.forResult(Boolean.valueOf(false));
          }
        }
        // Insert path: both flags are passed as true so a new row starts with the no-disturb and
        // blocked values carried by targetGroup.
        final ContentValues values = GroupDao.toContentValues(targetGroup, true, true);
        return DbExecutor.insertAsync(strings[0], values).continueWith(new Continuation<Long, Boolean>()
        {
          public Boolean then(Task<Long> task)
          {
            long localDbId = task.getResult();
            // A row id above zero counts as success; an id of zero or below returns false and
            // sends no notification.
            if (localDbId > 0L)
            {
              GroupDao.notifyGroupChanged(targetGroupId, values);
              return Boolean.valueOf(true);
            }
            return Boolean.valueOf(false);
          }
        });
      }
    });
  }

  /**
   * Loads one group synchronously; returns null when not initialized or when no row matches,
   * otherwise the first row mapped by readGroup.
   */
  public static GroupTargetInfo getGroup(long groupID)
  {
    if (!CommonUtils.isInitialized(strings[17]))
      return null;
    return readGroup(DbExecutor.rawQuery(strings[16], new String[] { String.valueOf(groupID) }));
  }

  /**
   * Returns the id column of every row in query order, or null rather than an empty list when not
   * initialized or when the query yields no rows.
   */
  public static List<Long> getAllGroupIds()
  {
    if (!CommonUtils.isInitialized(strings[41]))
      return null;
    return readIdList(DbExecutor.rawQuery(strings[40], null));
  }

  /**
   * Synchronous upsert: inserts with every column when no row exists, otherwise updates without
   * the no-disturb and blocked columns, so the locally stored values of those two survive a save.
   * Returns false for null input or a failed write.
   */
  public static boolean saveGroup(GroupTargetInfo targetGroup)
  {
    if (targetGroup == null)
    {
      Logger.warn(strings[4], strings[7]);
      return false;
    }
    // isGroupExist returns false when not initialized, so in that state the call goes to
    // insertGroup, which does no initialization check of its own.
    if (!isGroupExist(targetGroup.getGroupID()))
    {
      long localDbId = insertGroup(targetGroup);
      return localDbId > 0L;
    }
    if (targetGroup == null)
    {
      Logger.warn(strings[4], strings[6]);
      return false;
    }
    return updateGroup(targetGroup.getGroupID(), toContentValues(targetGroup, false, false));
  }

  /**
   * Applies one set of values to every listed group with a single update whose where clause is an
   * IN selection over the id column, then notifies each id. A null or empty collection is logged
   * as an error and returns false before the initialization check. If the collection holds a
   * duplicate id, that id is notified once per occurrence.
   */
  public static boolean updateGroups(Collection<Long> groups, ContentValues values)
  {
    if ((groups == null) || (groups.isEmpty()))
    {
      Logger.error(strings[4], strings[23]);
      return false;
    }
    if (!CommonUtils.isInitialized(strings[2]))
      return false;
    String where = SqlUtil.buildInSelection(strings[10], groups);
    // The selection arguments are null because the where text built by SqlUtil.buildInSelection is
    // passed on without separate bind values.
    boolean result = DbExecutor.update(strings[0], values, where, null);
    if (result)
    {
      Iterator<Long> iterator = groups.iterator();
      while(iterator.hasNext())
      {
        long groupId = iterator.next();
        notifyGroupChanged(groupId, values);
      }
    }
    return result;
  }

  /**
   * Inserts every column from toContentValues, including no-disturb and blocked, and notifies only
   * when the returned row id is positive. The row id is returned as is, so callers such as
   * saveGroup judge success by checking it is above zero.
   */
  public static long insertGroup(GroupTargetInfo targetGroup)
  {
    ContentValues contentValues = toContentValues(targetGroup, true, true);
    long localDbId = DbExecutor.insert(strings[0], contentValues);
    if (localDbId > 0L)
    {
      long groupId = targetGroup.getGroupID();
      notifyGroupChanged(groupId, contentValues);
    }
    return localDbId;
  }

  /**
   * Sets the no-disturb column to 0 on the rows chosen by the where clause in strings[36] with one
   * async update and, on success, asks ConversationManager to reset its group no-disturb state. It
   * does not call notifyGroupChanged, so ApplicationHolder.refreshNoDisturb is not triggered from
   * here.
   */
  public static Task<Boolean> resetNoDisturb()
  {
    if (!CommonUtils.isInitialized(strings[37]))
      return Task.forResult(Boolean.valueOf(false));
    ContentValues values = new ContentValues();
    values.put(strings[25], Integer.valueOf(0));
    return DbExecutor.updateAsync(strings[0], values, strings[36], null).continueWith(new Continuation<Boolean, Boolean>()
    {
      public Boolean then(Task<Boolean> task)
      {
        boolean result = task.getResult();
        if (result)
        {
          ConversationManager.getInstance().resetGroupNoDisturb();
        }
        return Boolean.valueOf(result);
      }
    });
  }

  /**
   * Builds a title from the display names of at most the first five stored members, in the set's
   * iteration order. If the user lookup returns nothing, or any entry in the returned list is
   * null, it uses dataTitle instead, and when that is empty, the group id as text. For example,
   * with 8 members and all cached, the names of the first 5 are joined; if one of those 5 comes
   * back null, the result is dataTitle.
   */
  public static String buildGroupTitle(long groupId, String dataTitle)
  {
    StringBuilder titleBuilder = new StringBuilder();
    Collection<Long> memberIds = getMemberIds(groupId);
    // A Set cannot be sliced, so it is copied to an array and Arrays.copyOf keeps the first five
    // elements in iteration order.
    if ((memberIds != null) && (memberIds.size() > 5))
    {
      Long[] ids = new Long[memberIds.size()];
      memberIds.toArray(ids);
      memberIds = Arrays.asList(Arrays.copyOf(ids, 5));
    }
    List<GroupInfoHolder> infos = UserCache.getInstance().getUsers(memberIds);
    if ((infos == null) || (infos.isEmpty()) || (infos.contains(null)))
    {
      if (!TextUtils.isEmpty(dataTitle))
      {
        Logger.debug(strings[4], strings[46]);
        titleBuilder.append(dataTitle);
      }
      else
      {
        Logger.debug(strings[4], strings[45]);
        titleBuilder.append(groupId);
      }
    }
    else
    {
      Iterator<GroupInfoHolder> iterator = infos.iterator();
      while (iterator.hasNext())
      {
        GroupInfoHolder userInfo = iterator.next();
        // Every member name is taken with getDisplayName(true).
        titleBuilder.append(userInfo.getDisplayName(true));
        if (iterator.hasNext())
        {
          titleBuilder.append("");
        }
      }
    }
    return titleBuilder.toString();
  }

  /**
   * Returns the members of one group parsed from the stored JSON, an empty set when
   * JsonUtils.fromJson yields null, or null when not initialized or no row matches.
   */
  public static Set<Long> getMemberIds(long groupId)
  {
    if (!CommonUtils.isInitialized(strings[18]))
      return null;
    return readFirstMemberIds(DbExecutor.rawQuery(strings[19], new String[] { String.valueOf(groupId) }));
  }

  /**
   * Reads from the cursor's current row without moving or closing it, so the caller must have
   * positioned the cursor and stays responsible for closing it. A null parse result becomes an
   * empty LinkedHashSet, unlike readSilencedIds and readAdminIds, which pass null through.
   */
  private static Set<Long> readMemberIds(Cursor cursor)
  {
    if (cursor == null)
      return null;
    String members = cursor.getString(cursor.getColumnIndex(strings[42]));
    Set<Long> memberIds = JsonUtils.fromJson(members, new TypeToken<Set<Long>>() {});
    if (memberIds == null)
    {
      memberIds = new LinkedHashSet<Long>();
    }
    return memberIds;
  }

  /**
   * Synchronous update by group id that notifies only after a successful update. Returns false
   * without writing when not initialized or when values is null.
   */
  public static boolean updateGroup(long groupID, ContentValues values)
  {
    if (!CommonUtils.isInitialized(strings[2]))
    {
      return false;
    }
    if (values == null)
    {
      Logger.warn(strings[4], strings[1]);
      return false;
    }
    boolean result = DbExecutor.update(strings[0], values, strings[3], new String[] { String.valueOf(groupID) });
    if (result)
    {
      notifyGroupChanged(groupID, values);
    }
    return result;
  }

  /**
   * Maps the group fields onto column names from the table; the two flags decide whether the
   * no-disturb and blocked columns are included, so an update built with false leaves those
   * columns untouched. Creator id, type, app key and the member, silenced and admin lists are not
   * put into the result.
   */
  static ContentValues toContentValues(GroupTargetInfo targetGroup, boolean containNoDisturb, boolean containBlocked)
  {
    ContentValues values = new ContentValues();
    values.put(strings[10], Long.valueOf(targetGroup.getGroupID()));
    values.put(strings[24], targetGroup.getGroupName());
    values.put(strings[30], targetGroup.getGroupDescription());
    values.put(strings[29], Integer.valueOf(targetGroup.getGroupLevel()));
    values.put(strings[31], Integer.valueOf(targetGroup.getGroupFlag()));
    values.put(strings[5], Integer.valueOf(targetGroup.getMaxMemberCount()));
    values.put(strings[28], targetGroup.getAvatar());
    if (containNoDisturb)
      values.put(strings[25], Integer.valueOf(targetGroup.getNoDisturb()));
    if (containBlocked)
      values.put(strings[27], Integer.valueOf(targetGroup.isGroupBlocked()));
    return values;
  }

  /**
   * Sets the blocked column to 0 on the rows chosen by the where clause in strings[39] with one
   * async update and, on success, asks ConversationManager to reset its group blocked state,
   * without going through notifyGroupChanged.
   */
  public static Task<Boolean> resetBlocked()
  {
    if (!CommonUtils.isInitialized(strings[38]))
    {
      return Task.forResult(Boolean.valueOf(false));
    }
    ContentValues values = new ContentValues();
    values.put(strings[27], Integer.valueOf(0));
    return DbExecutor.updateAsync(strings[0], values, strings[39], null).continueWith(new Continuation<Boolean, Boolean>()
    {
      public Boolean then(Task<Boolean> task)
      {
        boolean result = task.getResult();
        if (result)
        {
          ConversationManager.getInstance().resetGroupBlocked();
        }
        return Boolean.valueOf(result);
      }
    });
  }

  /**
   * Returns null when not initialized, when no row matches, or when JsonUtils.fromJson yields
   * null, so callers must treat null separately from an empty set.
   */
  public static Set<Long> getSilencedIds(long groupId)
  {
    if (!CommonUtils.isInitialized(strings[50]))
    {
      return null;
    }
    return readFirstSilencedIds(DbExecutor.rawQuery(strings[51], new String[] { String.valueOf(groupId) }));
  }

  /**
   * Reads the current row without moving or closing the cursor; the result is whatever
   * JsonUtils.fromJson returns, null included.
   */
  private static Set<Long> readSilencedIds(Cursor cursor)
  {
    if (cursor == null)
    {
      return null;
    }
    String columnString = cursor.getString(cursor.getColumnIndex(strings[22]));
    Set<Long> resultSet = JsonUtils.fromJson(columnString, new TypeToken<Set<Long>>()
    {
    });
    return resultSet;
  }

  /**
   * Same contract as getSilencedIds, for the admin list: null for not initialized, no matching
   * row, or a null parse result.
   */
  public static Set<Long> getAdminIds(long groupId)
  {
    if (!CommonUtils.isInitialized(strings[11]))
    {
      return null;
    }
    return readFirstAdminIds(DbExecutor.rawQuery(strings[12], new String[] { String.valueOf(groupId) }));
  }

  /**
   * Reads the current row without moving or closing the cursor and passes a null parse result
   * through unchanged.
   */
  private static Set<Long> readAdminIds(Cursor cursor)
  {
    if (cursor == null)
    {
      return null;
    }
    String columnString = cursor.getString(cursor.getColumnIndex(strings[47]));
    Set<Long> resultSet = JsonUtils.fromJson(columnString, new TypeToken<Set<Long>>()
    {
    });
    return resultSet;
  }

  /**
   * Passes a successful write on to the conversation layer according to which keys the values
   * hold: a non-empty name becomes the conversation title, a members key may rebuild the title, an
   * avatar key updates the avatar path, a no-disturb key refreshes the global no-disturb state,
   * and updateGroupInfo receives the full values last. contentValues must not be null. The member
   * branch reads the group back with getGroup, so it must run after the write has landed.
   */
  static void notifyGroupChanged(long groupId, ContentValues contentValues)
  {
    // The key must be present and its value non-empty, so writing an empty name leaves the
    // conversation title as it was.
    if ((contentValues.containsKey(strings[24])) && (!TextUtils.isEmpty(contentValues.getAsString(strings[24]))))
    {
      String title = contentValues.getAsString(strings[24]);
      Logger.debug(strings[4], strings[44]);
      ConversationManager cManager = ConversationManager.getInstance();
      cManager.updateTitle(ConversationType.group, String.valueOf(groupId), "", title);
    }
    // The title is rebuilt only for a group with no stored name that already has a conversation,
    // and only when the current title is empty, equals the target id ignoring case, or the group
    // has at most five members. For example, an unnamed group with 12 members and a previously
    // built title keeps it, while one with 4 members is rebuilt on each member change.
    if (contentValues.containsKey(strings[42]))
    {
      GroupInfo group = getGroup(groupId);
      ConversationManager conversationManager = ConversationManager.getInstance();
      Conversation conversationGroup = conversationManager.getGroupConversation(groupId);
      if ((group != null) && (TextUtils.isEmpty(group.getGroupName())) && (conversationGroup != null))
      {
        String dataGroupTitle = conversationGroup.getTitle();
        if ((TextUtils.isEmpty(dataGroupTitle)) || (dataGroupTitle.equalsIgnoreCase(conversationGroup.getTargetId())) || (group.getGroupMembers().size() <= 5))
        {
          Logger.debug(strings[4], strings[43]);
          conversationManager = ConversationManager.getInstance();
          // The current conversation title is passed as the fallback buildGroupTitle uses when
          // some member is not cached.
          String buildTitle = buildGroupTitle(groupId, conversationGroup.getTitle());
          conversationManager.updateTitle(ConversationType.group, String.valueOf(groupId), "", buildTitle);
        }
      }
    }
    if (contentValues.containsKey(strings[28]))
    {
      String avatarId = contentValues.getAsString(strings[28]);
      // The stored avatar value is turned into a local path by ImageUtils.toLocalPath, and that
      // path is handed to ConversationManager as is.
      String avatarLocalPath = ImageUtils.toLocalPath(avatarId);
      ConversationManager conversationManager = ConversationManager.getInstance();
      conversationManager.updateAvatarPath(ConversationType.group, String.valueOf(groupId), "", avatarLocalPath);
    }
    if (contentValues.containsKey(strings[25]))
    {
      ApplicationHolder.refreshNoDisturb();
    }
    // Runs on every call, whichever keys the values contain.
    ConversationManager.getInstance().updateGroupInfo(groupId, contentValues);
  }

  /**
   * Returns 0 when not initialized or when no row matches; it uses the same initialization check
   * text, strings[33], as getIntColumn.
   */
  public static long getCreatorId(long groupId)
  {
    if (!CommonUtils.isInitialized(strings[33]))
    {
      return 0L;
    }
    return readFirstLong(DbExecutor.rawQuery(strings[49], new String[] { String.valueOf(groupId) }));
  }

  /**
   * Collects the id column from every row and closes the cursor in the finally block; a null or
   * empty cursor returns null, not an empty list.
   */
  private static List<Long> readIdList(Cursor cursor)
  {
    if (cursor != null && cursor.getCount() > 0)
    {
      try
      {
        List<Long> result = new ArrayList<Long>();
        while(cursor.moveToNext())
        {
          long id = cursor.getLong(cursor.getColumnIndex(strings[10]));
          result.add(Long.valueOf(id));
        }
        return result;
      }
      finally
      {
        if (cursor != null)
          cursor.close();
      }
    }
    // Reached only for a null or empty cursor; the non-empty case returns from inside the try.
    if (cursor != null)
      cursor.close();
    return null;
  }

  /**
   * Returns 0 when not initialized, when no row matches, or when the stored maximum is 0.
   */
  public static int getMaxMemberCount(long groupId)
  {
    if (!CommonUtils.isInitialized(strings[14]))
      return 0;
    return readFirstMaxCount(DbExecutor.rawQuery(strings[13], new String[] { String.valueOf(groupId) }));
  }

  /**
   * Maps the first row to a GroupTargetInfo and closes the cursor in the finally block, including
   * when a read throws. The three JSON list readers read the current row without moving the
   * cursor, so they are called here while it is still open and on that row. Returns null for a
   * null or empty cursor.
   */
  private static GroupTargetInfo readGroup(Cursor cursor)
  {
    if ((cursor == null) || (cursor.getCount() <= 0))
    {
      if (cursor != null)
        cursor.close();
      return null;
    }
    GroupTargetInfo targetGroup = null;
    try
    {
      if (cursor.moveToNext() && cursor != null)
      {
        targetGroup = new GroupTargetInfo();
        int type = cursor.getInt(cursor.getColumnIndex(strings[32]));
        targetGroup.setType(type);

        long groupId = cursor.getLong(cursor.getColumnIndex(strings[10]));
        targetGroup.setGroupId(groupId);

        String appKey = cursor.getString(cursor.getColumnIndex(strings[26]));
        targetGroup.setAppKey(appKey);

        String groupName = cursor.getString(cursor.getColumnIndex(strings[24]));
        targetGroup.setGroupName(groupName);

        String groupDescription = cursor.getString(cursor.getColumnIndex(strings[30]));
        targetGroup.setGroupDescription(groupDescription);

        int groupLevel = cursor.getInt(cursor.getColumnIndex(strings[29]));
        targetGroup.setGroupLevel(groupLevel);

        int groupFlag = cursor.getInt(cursor.getColumnIndex(strings[31]));
        targetGroup.setGroupFlag(groupFlag);

        long creatorId = cursor.getLong(cursor.getColumnIndex(strings[15]));
        targetGroup.setCreatorId(creatorId);

        int noDisturb = cursor.getInt(cursor.getColumnIndex(strings[25]));
        targetGroup.setNoDisturb(noDisturb);

        int maxMemberCount = cursor.getInt(cursor.getColumnIndex(strings[5]));
        targetGroup.setMaxMemberCount(maxMemberCount);

        int isBlocked = cursor.getInt(cursor.getColumnIndex(strings[27]));
        targetGroup.setGroupBlocked(isBlocked);

        // readMemberIds gives an empty set when the JSON does not parse, whereas the silenced and
        // admin ids below may be null.
        Set<Long> members = readMemberIds(cursor);
        targetGroup.setMemberIds(members);

        Set<Long> silencedIds = readSilencedIds(cursor);
        targetGroup.setSilencedIds(silencedIds);

        Set<Long> adminIds = readAdminIds(cursor);
        targetGroup.setAdminIds(adminIds);

        String avatar = cursor.getString(cursor.getColumnIndex(strings[28]));
        targetGroup.setAvatar(avatar);

        return targetGroup;
      }
    } finally {
      if(cursor != null)
      {
        cursor.close();
      }
    }
    // Reached only if moveToNext fails despite a positive count, in which case targetGroup is
    // still null.
    return targetGroup;
  }

  /**
   * Reads the silenced list from the first row and closes the cursor; a null or empty cursor gives
   * null.
   */
  private static Set<Long> readFirstSilencedIds(Cursor cursor)
  {
    if ((cursor == null) || (cursor.getCount() <= 0))
    {
      if (cursor != null)
        cursor.close();
      return null;
    }
    Set<Long> memberIds = null;
    try
    {
      if (cursor.moveToNext())
      {
        memberIds = readSilencedIds(cursor);
      }
    }
    finally
    {
      if(cursor != null)
      {
        cursor.close();
      }
    }
    return memberIds;
  }

  /**
   * Runs the same query, strings[21], as the existence check in saveGroupAsync and hands the
   * cursor to hasRows, which closes it.
   */
  public static boolean isGroupExist(long groupID)
  {
    if (!CommonUtils.isInitialized(strings[20]))
    {
      return false;
    }
    Cursor cursor = DbExecutor.rawQuery(strings[21], new String[] { String.valueOf(groupID) });
    return hasRows(cursor);
  }

  /**
   * Reads the member list from the first row and closes the cursor; a null or empty cursor gives
   * null, while a row whose JSON does not parse gives an empty set.
   */
  private static Set<Long> readFirstMemberIds(Cursor cursor)
  {
    if ((cursor == null) || (cursor.getCount() <= 0))
    {
      if (cursor != null)
        cursor.close();
      return null;
    }
    Set<Long> memberIds = null;
    try
    {
      if (cursor.moveToNext())
      {
        memberIds = readMemberIds(cursor);
      }
    }
    finally
    {
      if(cursor != null)
      {
        cursor.close();
      }
    }
    return memberIds;
  }

  /**
   * Reads the admin list from the first row and closes the cursor; a null or empty cursor gives
   * null.
   */
  private static Set<Long> readFirstAdminIds(Cursor cursor)
  {
    if ((cursor == null) || (cursor.getCount() <= 0))
    {
      if (cursor != null)
        cursor.close();
      return null;
    }
    Set<Long> groupSet = null;
    try
    {
      if (cursor.moveToNext())
      {
        groupSet = readAdminIds(cursor);
      }
    }
    finally
    {
      if(cursor != null)
      {
        cursor.close();
      }
    }
    return groupSet;
  }

  /**
   * Reads the column in strings[15], the same column readGroup stores as the creator id, from the
   * first row; a null or empty cursor gives 0.
   */
  private static long readFirstLong(Cursor cursor)
  {
    if ((cursor == null) || (cursor.getCount() <= 0))
    {
      if (cursor != null)
        cursor.close();
      return 0L;
    }
    long value = 0L;
    try
    {
      if (cursor.moveToNext())
        value = cursor.getLong(cursor.getColumnIndex(strings[15]));
    }
    finally
    {
      if(cursor != null)
      {
        cursor.close();
      }
    }
    return value;
  }

  /**
   * Reads the column in strings[5], the same column toContentValues fills from getMaxMemberCount,
   * from the first row; a null or empty cursor gives 0.
   */
  private static int readFirstMaxCount(Cursor cursor)
  {
    if ((cursor == null) || (cursor.getCount() <= 0))
    {
      if (cursor != null)
        cursor.close();
      return 0;
    }
    int maxcount = 0;
    try
    {
      if (cursor.moveToNext())
        maxcount = cursor.getInt(cursor.getColumnIndex(strings[5]));
    }
    finally
    {
      if(cursor != null)
      {
        cursor.close();
      }
    }
    return maxcount;
  }

  /**
   * Although it loops over every row, it keeps only the integer in the strings[9] column of the
   * last row and returns true when that is above zero; for a single-row result holding 3 it
   * returns true, holding 0 it returns false. The cursor is closed on every path, and the value is
   * logged at error level on each call.
   */
  static boolean hasRows(Cursor cursor)
  {
    int result = 0;
    if ((cursor != null) && (cursor.getCount() > 0))
    {
      try
      {
        while (cursor.moveToNext())
        {
          result = cursor.getInt(cursor.getColumnIndex(strings[9]));
        }
      }
      finally
      {
        if (cursor != null)
          cursor.close();
      }
    }
    else
    {
      if (cursor != null)
        cursor.close();
    }
    Logger.error(strings[4], strings[8] + result);
    return result > 0;
  }

  /**
   * Used by every method in this class and by the anonymous continuations except the one inside
   * updateGroupAsync, which has its own table; it holds 52 entries, indexed 0 to 51.
   */
  static final String[] strings;

  // Decodes the obfuscated string table
  static
  {
    // Slots are stored in ascending order, 0 first and 51 last, and the array is assigned to
    // strings only after slot 51 is stored.
    String[] table = new String[52];
    String encoded = "";
    int step = -1;
    int slot = 0;
    decoding:
    while (true)
    {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index;
      int pending;
      if (length == 1)
      {
        index = 0;
        pending = 1;
      }
      else
      {
        index = 0;
        pending = 0;
      }
      while (true)
      {
        if (pending != 0)
        {
          int position = index;
          while (true)
          {
            char c = chars[index];
            int key;
            switch (position % 5)
            {
              case 0:
                key = 125;
                break;
              case 1:
                key = 69;
                break;
              case 2:
                key = 15;
                break;
              case 3:
                key = 49;
                break;
              default:
                key = 110;
                break;
            }
            chars[index] = (char) (c ^ key);
            position++;
            if (length != 0)
            {
              break;
            }
            index = length;
          }
          index = position;
          pending = 0;
          continue;
        }
        if (length <= index)
        {
          String decoded = new String(chars).intern();
          switch (step)
          {
            case 0:
              table[slot] = decoded;
              slot = 2;
              encoded = "";
              step = 1;
              break;
            case 1:
              table[slot] = decoded;
              slot = 3;
              encoded = "";
              step = 2;
              break;
            case 2:
              table[slot] = decoded;
              slot = 4;
              encoded = "";
              step = 3;
              break;
            case 3:
              table[slot] = decoded;
              slot = 5;
              encoded = "";
              step = 4;
              break;
            case 4:
              table[slot] = decoded;
              slot = 6;
              encoded = "";
              step = 5;
              break;
            case 5:
              table[slot] = decoded;
              slot = 7;
              encoded = "";
              step = 6;
              break;
            case 6:
              table[slot] = decoded;
              slot = 8;
              encoded = "";
              step = 7;
              break;
            case 7:
              table[slot] = decoded;
              slot = 9;
              encoded = "";
              step = 8;
              break;
            case 8:
              table[slot] = decoded;
              slot = 10;
              encoded = "";
              step = 9;
              break;
            case 9:
              table[slot] = decoded;
              slot = 11;
              encoded = "";
              step = 10;
              break;
            case 10:
              table[slot] = decoded;
              slot = 12;
              encoded = "";
              step = 11;
              break;
            case 11:
              table[slot] = decoded;
              slot = 13;
              encoded = "";
              step = 12;
              break;
            case 12:
              table[slot] = decoded;
              slot = 14;
              encoded = "";
              step = 13;
              break;
            case 13:
              table[slot] = decoded;
              slot = 15;
              encoded = "";
              step = 14;
              break;
            case 14:
              table[slot] = decoded;
              slot = 16;
              encoded = "";
              step = 15;
              break;
            case 15:
              table[slot] = decoded;
              slot = 17;
              encoded = "";
              step = 16;
              break;
            case 16:
              table[slot] = decoded;
              slot = 18;
              encoded = "";
              step = 17;
              break;
            case 17:
              table[slot] = decoded;
              slot = 19;
              encoded = "";
              step = 18;
              break;
            case 18:
              table[slot] = decoded;
              slot = 20;
              encoded = "";
              step = 19;
              break;
            case 19:
              table[slot] = decoded;
              slot = 21;
              encoded = "";
              step = 20;
              break;
            case 20:
              table[slot] = decoded;
              slot = 22;
              encoded = "";
              step = 21;
              break;
            case 21:
              table[slot] = decoded;
              slot = 23;
              encoded = "";
              step = 22;
              break;
            case 22:
              table[slot] = decoded;
              slot = 24;
              encoded = "";
              step = 23;
              break;
            case 23:
              table[slot] = decoded;
              slot = 25;
              encoded = "";
              step = 24;
              break;
            case 24:
              table[slot] = decoded;
              slot = 26;
              encoded = "";
              step = 25;
              break;
            case 25:
              table[slot] = decoded;
              slot = 27;
              encoded = "";
              step = 26;
              break;
            case 26:
              table[slot] = decoded;
              slot = 28;
              encoded = "";
              step = 27;
              break;
            case 27:
              table[slot] = decoded;
              slot = 29;
              encoded = "";
              step = 28;
              break;
            case 28:
              table[slot] = decoded;
              slot = 30;
              encoded = "";
              step = 29;
              break;
            case 29:
              table[slot] = decoded;
              slot = 31;
              encoded = "";
              step = 30;
              break;
            case 30:
              table[slot] = decoded;
              slot = 32;
              encoded = "";
              step = 31;
              break;
            case 31:
              table[slot] = decoded;
              slot = 33;
              encoded = "";
              step = 32;
              break;
            case 32:
              table[slot] = decoded;
              slot = 34;
              encoded = "";
              step = 33;
              break;
            case 33:
              table[slot] = decoded;
              slot = 35;
              encoded = "";
              step = 34;
              break;
            case 34:
              table[slot] = decoded;
              slot = 36;
              encoded = "";
              step = 35;
              break;
            case 35:
              table[slot] = decoded;
              slot = 37;
              encoded = "";
              step = 36;
              break;
            case 36:
              table[slot] = decoded;
              slot = 38;
              encoded = "";
              step = 37;
              break;
            case 37:
              table[slot] = decoded;
              slot = 39;
              encoded = "";
              step = 38;
              break;
            case 38:
              table[slot] = decoded;
              slot = 40;
              encoded = "";
              step = 39;
              break;
            case 39:
              table[slot] = decoded;
              slot = 41;
              encoded = "";
              step = 40;
              break;
            case 40:
              table[slot] = decoded;
              slot = 42;
              encoded = "";
              step = 41;
              break;
            case 41:
              table[slot] = decoded;
              slot = 43;
              encoded = "";
              step = 42;
              break;
            case 42:
              table[slot] = decoded;
              slot = 44;
              encoded = "";
              step = 43;
              break;
            case 43:
              table[slot] = decoded;
              slot = 45;
              encoded = "";
              step = 44;
              break;
            case 44:
              table[slot] = decoded;
              slot = 46;
              encoded = "";
              step = 45;
              break;
            case 45:
              table[slot] = decoded;
              slot = 47;
              encoded = "";
              step = 46;
              break;
            case 46:
              table[slot] = decoded;
              slot = 48;
              encoded = "";
              step = 47;
              break;
            case 47:
              table[slot] = decoded;
              slot = 49;
              encoded = "";
              step = 48;
              break;
            case 48:
              table[slot] = decoded;
              slot = 50;
              encoded = "";
              step = 49;
              break;
            case 49:
              table[slot] = decoded;
              slot = 51;
              encoded = "";
              step = 50;
              break;
            case 50:
              table[slot] = decoded;
              strings = table;
              break decoding;
            default:
              table[slot] = decoded;
              encoded = "";
              step = 0;
              slot = 1;
              break;
          }
          break;
        }
        pending = 1;
      }
    }
  }
}
