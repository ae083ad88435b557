package com.evtetec.dcpi.swrveutils.gcm.notifications;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Orders push notification JSON objects newest first, by their numeric "date" field.
 */
public class PushNotificationComparator implements Comparator<JSONObject>
{
    public int compare(JSONObject arg0, JSONObject arg1)
    {
        int result = 0;

        try
        {
            long arg0Date = arg0.getLong("date");
            long arg1Date = arg1.getLong("date");

            // If either object lacks a readable "date", the catch leaves result at 0, so the pair
            // counts as equal.
            if (arg0Date < arg1Date) result = 1;
            else if (arg0Date > arg1Date) result = -1;
        }
        catch(Exception e)
        {
        }

        return result;
    }
}
