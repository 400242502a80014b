/*
 * Holds two IM flags, enabled and accessed, both false until load sets them from a status map.
 */
package com.selnorix.dpokeke.modules.im.models;

import java.util.Map;

public class ImStatus
  {
    private boolean enabled  = false,
                    accessed = false;

    public boolean isEnabled ()
    {
      return enabled;
    }

    public ImStatus setEnabled (boolean param)
    {
      enabled = param;
      return this;
    }

    public boolean isAccessed ()
    {
      return accessed;
    }

  /**
   * ImStatus
   * @param Map<String, Object> data
   * @return ImStatus
   */
    public ImStatus load (Map<String, Object> data)
    {
      if (data.containsKey("im_on")) {
        // im_on counts as true only when it truncates to 1, e.g. "1.0".
        boolean imOn = ((Double.valueOf(Double.parseDouble(
                 String.valueOf(data.get("im_on")))
            )).intValue() == 1);
        setEnabled(imOn);
      }
      if (data.containsKey("im_service_access")) {
        // parseBoolean gives true only for the text "true" in any letter case, so a numeric 1.0
        // gives false.
        setAccessed(Boolean.parseBoolean(
               String.valueOf(data.get("im_service_access"))));
      }
      return this;
    }

    public ImStatus setAccessed (boolean param)
    {
      accessed = param;
      return this;
    }
  }
