/*
 * Orders JSON notifications newest first by their long "date" field. For dates 5 and 9, compare
 * returns 1, so 9 sorts ahead of 5. If either object lacks a readable date, the pair counts as
 * equal.
 */
package com.evtetec.dcpi.swrveutils.gcm.notifications;

import java.util.Comparator;

import org.json.JSONObject;

public class PushNotificationComparator implements Comparator<JSONObject>
{
    public int compare(JSONObject first, JSONObject second)
    {
        int result = 0;

        try
        {
            long firstDate = first.getLong("date");
            long secondDate = second.getLong("date");

            if (firstDate < secondDate) result = 1;
            else if (firstDate > secondDate) result = -1;
        }
        catch(Exception e)
        {
        }

        return result;
    }
}
