/*
 * Models one entry of the contact list with public fields and chainable setters, filled from a
 * parsed JSON map by load. load sets only the fields whose keys are present and otherwise leaves
 * the defaults: offline, zero unread and empty strings. setUser also copies the user's name into
 * name.
 */
package com.selnorix.dpokeke.modules.im.models;

import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.dpokeke.modules.users.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Contact
  {
    public Date    modified;
    public int     unreadCount       = 0;
    public String  lastMessage       = "",
                   name              = "";
    public boolean siteStatus        = false;
    public User    user              = null;
    private final SimpleDateFormat dateFormat =
                  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * Contact User
   * @return User
   */
    public User getUser ()
    {
      return user;
    }

    public Contact setUser (User param)
    {
      user = param;
      // param must not be null, because its name is read at once.
      name = user.getName();
      return this;
    }

    public void setLastMessage (String param)
    {
      lastMessage = param;
    }

  /**
   * Check that contact is online
   * @return boolean
   */
    public boolean isOnline ()
    {
      return siteStatus;
    }

  /**
   * Check that contact is offline
   * @return boolean
   */
    public boolean isOffline ()
    {
      return !siteStatus;
    }

    public Contact setStatus (boolean param)
    {
      siteStatus = param;
      return this;
    }

    public Date getDateModified ()
    {
      return modified;
    }

    public Contact setDateModified (Date param)
    {
      modified = param;
      return this;
    }

  /**
   * Count of unread messages
   * @return int
   */
    public int getUnreadCount ()
    {
      return unreadCount;
    }

    public Contact setUnreadCount (int param)
    {
      unreadCount = param;
      return this;
    }

  /**
   * Contact
   * @param Map<String, Object> data
   * @return Contact
   */
    public Contact load (Map<String, Object> data)
    {
      if (data.containsKey("site_status")) {
        // Parsed as double and then truncated, so "1" and "1.0" mean online, while "0" and "2"
        // mean offline.
        setStatus((int) Double.parseDouble(String.valueOf(data.get("site_status"))) == 1);
      }
      if (data.containsKey("count_new")) {
        // A fractional count is truncated, e.g. "3.0" gives 3; a non-numeric value throws
        // NumberFormatException out of load.
        setUnreadCount((int) Double.parseDouble(String.valueOf(data.get("count_new"))));
      }
      if (data.containsKey("date_update")) {
        try {
          // An unparseable date is reported and modified keeps its previous value.
          setDateModified(dateFormat.parse(String.valueOf(data.get("date_update"))));
        } catch (ParseException ex) {
          Base.crashReport(ex, CrashLoggingLevel.PARSE);
        }
      }
      if(data.containsKey("contact_user")) {
        // The unchecked cast fails with ClassCastException if contact_user is not a map.
        setUser((new User()).load((Map<String, Object>) data.get("contact_user")));
      }
      return this;
    }
  }
