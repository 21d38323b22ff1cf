/*
 * Keeps notification bookkeeping in one private SharedPreferences file: an unread count, the time
 * of the last message and a set of thread ids. shouldUpdate is the decision point, comparing
 * incoming values with the stored ones and saving them, while reset zeroes count and time.
 */
package app.conversation;

import android.content.Context;
import android.content.SharedPreferences;

import app.logging.Logger2;

import java.util.HashSet;
import java.util.Set;

public class NotificationStore
{
     static void reset(Context context) {
       setUnreadCount(context, 0);
       setMessageTime(context, 0);
     }

     /**
      * A stored 0 means unset: the current time is saved and returned, so after reset the next
      * read stamps the time of that call.
      */
     static long getMessageTime(Context context) {
          SharedPreferences prefs =
                context.getSharedPreferences("SCF_NOTIFICATION_PREFERENCES", Context.MODE_PRIVATE);

          long id = prefs.getLong("key_message_time", 0);
          if (id == 0) {
             id = System.currentTimeMillis();
             setMessageTime(context,  id);
          }
          return id;
     }

     static int getUnreadCount(Context context) {
       SharedPreferences prefs =
             context.getSharedPreferences("SCF_NOTIFICATION_PREFERENCES", Context.MODE_PRIVATE);

       int count = prefs.getInt("key_unread_count", 0);
       return count;
     }

     /**
      * Returns a new empty set when nothing is stored.
      */
     static Set<String> getThreadIds(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("SCF_NOTIFICATION_PREFERENCES", Context.MODE_PRIVATE);
        Set<String> ids = prefs.getStringSet("Key_notification_thread", new HashSet<String>());
        return ids;
     }

     /**
      * apply writes to disk asynchronously, but later reads in the same process see the new value
      * at once.
      */
     private static void setMessageTime(Context context, long id) {
          SharedPreferences prefs =
                context.getSharedPreferences("SCF_NOTIFICATION_PREFERENCES", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putLong("key_message_time", id);
          editor.apply();
     }

     private  static void setUnreadCount(Context context, int count) {
          SharedPreferences prefs =
                context.getSharedPreferences("SCF_NOTIFICATION_PREFERENCES", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putInt("key_unread_count", count);
          editor.apply();
     }


     static void addThread(Context context, String id) {
          SharedPreferences prefs =
                 context.getSharedPreferences("SCF_NOTIFICATION_PREFERENCES", Context.MODE_PRIVATE);
          // copy, the set returned by SharedPreferences must not be modified
          Set<String> ids = new HashSet<String>(getThreadIds(context));
          ids.add(id);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putStringSet("Key_notification_thread", ids);
          editor.apply();
     }

     /**
      * Returns true and saves both values when the count fell or the message is newer than the
      * stored time; otherwise saves only the count. E.g. stored 3 and 1000: (5, 1500) updates, (5,
      * 800) does not but stores 5. Right after reset the time becomes now, so an older messageTime
      * gives false unless the count dropped.
      */
     static boolean shouldUpdate(Context context, int count, long messageTime) {
         int unread = getUnreadCount(context);
         long originalMessageTime = getMessageTime(context);
         Logger2.log("SCF_NOTIFICATION",  "check notifiaction update");
         if (count < unread || originalMessageTime < messageTime) {
             setUnreadCount(context, count);
             setMessageTime(context, messageTime);
             Logger2.log("SCF_NOTIFICATION",  "should update");
             return true;
         } else {
             setUnreadCount(context, count);
             Logger2.log("SCF_NOTIFICATION",  "ignore update");
             return false;
         }
     }
}
