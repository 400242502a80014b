package com.selnorix.dpokeke.modules.im.models;

import com.selnorix.api.models.IApiResponseParser;
import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ImContact implements IApiResponseParser
  {
    public ImContactUser contactUser;
    public Date          dateUpdate;
    public int           countNew,
                         id,
                         idContact,
                         idUser;
    public boolean       siteStatus;

  /**
   * Has contact site status
   * @return boolean
   */
  public boolean isSiteStatus ()
  {
    return siteStatus;
  }

  public void setSiteStatus (boolean param)
  {
    siteStatus = param;
  }

  /**
   * Model id
   * @return int
   */
  public int getId ()
  {
    return id;
  }

  public void setId (int param)
  {
    id = param;
  }

  /**
   * Owner user id
   * @return int
   */
  public int getIdUser ()
  {
    return idUser;
  }

  public void setIdUser (int param)
  {
    idUser = param;
  }

  /**
   * Contact id
   * @return int
   */
  public int getIdContact ()
  {
    return idContact;
  }

  public void setIdContact (int param)
  {
    idContact = param;
  }

  /**
   * Last update date
   * @return Date
   */
  public Date getDateUpdate ()
  {
    return dateUpdate;
  }

  public void setDateUpdate (Date param)
  {
    dateUpdate = param;
  }

  /**
   * Count of msgs from last reading
   * @return int
   */
  public int getCountNew ()
  {
    return countNew;
  }

  public void setCountNew (int param)
  {
    countNew = param;
  }

  /**
   * ImContactUser
   * @return ImContactUser
   */
  public ImContactUser getContactUser ()
  {
    return contactUser;
  }

  public void setContactUser (ImContactUser param)
  {
    contactUser = param;
  }

  /**
   * Last IM Contact
   * @param ArrayList<Map<String, Object>> contacts
   * @return ImContact
   */
  public static ImContact getLastContact (
    ArrayList<Map<String, Object>> contacts
  ) {
    // Entries are compared by all the digits of date_update, as a long. max starts at 0, so an
    // entry counts only if its date is above 0. Ties keep the earlier entry. An empty list gives
    // null.
    long max = 0;
    int count = 0, latestIndex = -1;
    for (Map<String, Object> item : contacts)
    {
      // Every entry must have "date_update", otherwise toString throws NullPointerException.
      final long date = Long.valueOf(item.get("date_update").toString().replaceAll("[: -]", ""));
      if (date > max) {
        max     = date;
        latestIndex= count;
      }
      count++;
    }
    return latestIndex >= 0 ? (new ImContact()).fromApiResponse(
           contacts.get(latestIndex)) : null;
  }

  private static int dateToId (String date)
  {
    // Removes colons, spaces and hyphens and keeps only the last 9 digits so the result fits in an
    // int. 999999999 is below 2^31 - 1.
    date = date.replaceAll("[: -]", "");
    return Integer.valueOf(date.substring(
           Math.max(0, date.length() - 9)));
  }

  /**
   * ImContact
   * @param Map
   * @return ImContact
   */
  @Override
  public ImContact fromApiResponse (Map map)
  {
    // Only the exact text "0" counts as offline.
    setSiteStatus(!map.get("site_status").toString().equals("0"));
    // These keys are required. A missing one throws NullPointerException, and a value like "12.0"
    // makes Integer.valueOf throw.
    setIdUser(Integer.valueOf(map.get("id_user").toString()));
    setIdContact(Integer.valueOf(map.get("id_contact").toString()));
    setCountNew(Integer.valueOf(map.get("count_new").toString()));
    setContactUser((new ImContactUser()).fromApiResponse((Map) map.get("contact_user")));
    try {
      // kk means hours 1-24. Locale.US keeps the parsing independent of the device language.
      DateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
      String dateUpdate = (String) map.get("date_update");
      setDateUpdate(df.parse(dateUpdate));
      // The id comes from date_update, not from any id in the map.
      setId(dateToId(dateUpdate));
    } catch (ParseException ex) {
      Base.crashReport(ex, CrashLoggingLevel.PARSE);
    }
    return this;
  }
}
