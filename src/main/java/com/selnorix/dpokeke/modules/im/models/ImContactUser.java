/*
 * Holds the display data of a contact's user and fills it from a parsed JSON map through
 * fromApiResponse; setters return this for chaining. thumbs has only a getter and a setter and is
 * never read from the map.
 */
package com.selnorix.dpokeke.modules.im.models;

import java.util.ArrayList;
import java.util.Map;

public class ImContactUser
  {
    private int    id,
                   age;
    private String outputName,
                   location,
                   link;
    private ArrayList thumbs;

  /**
   * ImContactUser id
   * @return int
   */
    public int getId ()
    {
      return id;
    }

    public ImContactUser setId (int param)
    {
      id = param;
      return this;
    }

  /**
   * ImContactUser name
   * @return String
   */
    public String getOutputName ()
    {
      return outputName;
    }

    public ImContactUser setOutputName (String param)
    {
      outputName = param;
      return this;
    }

  /**
   * ImContactUser age
   * @return int
   */
    public int getAge ()
    {
      return age;
    }

    public ImContactUser setAge (int param)
    {
      age = param;
      return this;
    }

  /**
   * ImContactUser location
   * @return String
   */
    public String getLocation ()
    {
      return location;
    }

    public ImContactUser setLocation (String param)
    {
      location = param;
      return this;
    }

  /**
   * ImContactUser thumbs
   * @return ArrayList
   */
    public ArrayList getThumbs ()
    {
      return thumbs;
    }

    public ImContactUser setThumbs (ArrayList param)
    {
      thumbs = param;
      return this;
    }

  /**
   * ImContactUser link
   * @return String
   */
    public String getLink ()
    {
      return link;
    }

    public ImContactUser setLink (String param)
    {
      link = param;
      return this;
    }

  /**
   * ImContactUser
   * @param Map
   * @return ImContactUser
   */
    public ImContactUser fromApiResponse (Map map)
    {
      // id and age are cast straight to Double, so they must arrive as numbers, e.g. 25.0 gives
      // 25; a string value throws ClassCastException.
      setId(Double.valueOf((Double) map.get("id")).intValue());
      // A missing output_name, location or link key makes toString throw NullPointerException, so
      // all three must be present.
      setOutputName(map.get("output_name").toString());
      setAge(Double.valueOf((Double) map.get("age")).intValue());
      setLocation(map.get("location").toString());
      setLink(map.get("link").toString());
      return this;
    }
  }
