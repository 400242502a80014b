/*
 * Holds one chat message and fills it from a parsed JSON map through load, which ImApiClient calls
 * once per entry of a message list. The setters return this so calls can be chained. load throws
 * for an entry that has no usable direction, and replace copies every data field from another
 * message into this one.
 */
package com.selnorix.dpokeke.modules.im.models;

import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class ChatMessage
  {
    private Date    dateCreated;
    private int     id;
    private boolean notified            = false,
                    read                = false;
    private String  formatDateCreated,
                    text;
    private Type    type;
    /**
     * Each instance has its own formatter; the pattern expects year-month-day followed by a
     * 24-hour time.
     */
    private final SimpleDateFormat dateFormat =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * Message ID
   * @return int
   */
    public int getId ()
    {
      return id;
    }

    public ChatMessage setId (int param)
    {
      id = param;
      return this;
    }

  /**
   * Message type
   * @return Type
   */
    public Type getType ()
    {
      return type;
    }

    public ChatMessage setType (Type param)
    {
      type = param;
      return this;
    }

  /**
   * Message text
   * @return String
   */
    public String getText ()
    {
      return text;
    }

    public ChatMessage setText (String param)
    {
      text = param;
      return this;
    }

  /**
   * Is message notified
   * @return boolean
   */
    public boolean isNotified ()
    {
      return notified;
    }

    public ChatMessage setNotified (boolean param)
    {
      notified = param;
      return this;
    }

  /**
   * Is message read
   * @return boolean
   */
    public boolean isRead ()
    {
      return read;
    }

    public ChatMessage setRead (boolean param)
    {
      read = param;
      return this;
    }

  /**
   * Get message creation time
   * @return Date
   */
    public Date getDateCreated ()
    {
      return dateCreated;
    }

    public ChatMessage setDateCreated (Date param)
    {
      dateCreated = param;
      return this;
    }

  /**
   * Get formatted creation time
   * @return String
   */
    public String getFormatDateCreated ()
    {
      return formatDateCreated;
    }

    public ChatMessage setFormatDateCreated (String param)
    {
      formatDateCreated = param;
      return this;
    }

  /**
   * ChatMessage
   * @param Map<String, Object> data
   * @return ChatMessage
   * @throws Exception
   */
    public ChatMessage load (Map<String, Object> data) throws Exception
    {
      // A date_add that does not match the pattern is reported and leaves dateCreated unchanged,
      // without failing the load.
      if (data.containsKey("date_add")) {
        try {
          setDateCreated(dateFormat.parse(String.valueOf(data.get("date_add"))));
        } catch (ParseException ex) {
          Base.crashReport(ex, CrashLoggingLevel.PARSE);
        }
      }
      if (data.containsKey("date_add_format")) {
        setFormatDateCreated(String.valueOf(data.get("date_add_format")));
      }
      if (data.containsKey("id")) {
        // Going through double accepts both "42" and "42.0"; intValue truncates, so "42.9" gives
        // 42.
        int id = (Double.valueOf(Double.parseDouble(
                 String.valueOf(data.get("id")))
        )).intValue();
        setId(id);
      }
      if (data.containsKey("dir")) {
        String direction = String.valueOf(data.get("dir"));
        // Only the exact strings "o" and "i" set a type; any other value leaves the type as it
        // was.
        if (direction.equals("o")) {
          setType(Type.OUTPUT);
        }
        if (direction.equals("i")) {
          setType(Type.INPUT);
        }
      }
      // Checked before text and flags are read; ImApiClient catches this exception and drops the
      // message.
      if (null == getType()) {
        throw new Exception("Invalid data");
      }
      if (data.containsKey("text")) {
        setText(String.valueOf(data.get("text")));
      }
      if (data.containsKey("is_notified")) {
        // Only a value that truncates to 1 counts as true: "1" and "1.0" give true, while "0" and
        // "2" give false. A non-numeric value throws NumberFormatException out of load.
        boolean isNotified = ((Double.valueOf(Double.parseDouble(
                 String.valueOf(data.get("is_notified")))

            )).intValue() == 1);
        setNotified(isNotified);
      }
      if (data.containsKey("is_read")) {
        boolean isRead = ((Double.valueOf(Double.parseDouble(
                String.valueOf(data.get("is_read")))

            )).intValue() == 1);
        setRead(isRead);
      }
      return this;
    }

    /**
     * Copies all seven data fields, nulls included, from message; the formatter is not copied.
     */
    public void replace (ChatMessage message)
    {
      setId(message.getId());
      setType(message.getType());
      setText(message.getText());
      setNotified(message.isNotified());
      setRead(message.isRead());
      setDateCreated(message.getDateCreated());
      setFormatDateCreated(message.getFormatDateCreated());
    }

    public enum Type
    {INPUT, OUTPUT}
  }
