/*
 * Reads a JSON reply header into command, result and message ID. After Gson creates the object,
 * the values of "cmd", "rst" and "idm" are copied in explicitly. Invalid JSON, a missing key or a
 * wrong type makes parse return null.
 */
package uk.co.pelverex.heatapp.comms;

import com.google.gson.Gson;

import org.json.JSONObject;

public class ReplyHeader
{
    private String command;
    private String result;
    private int messageId;

    public static ReplyHeader parse(String replyHeaderJson)
    {
        try
        {
            JSONObject header = new JSONObject(replyHeaderJson);
            ReplyHeader replyHeader = new Gson().fromJson(replyHeaderJson, ReplyHeader.class);
            replyHeader.command = header.getString("cmd");
            replyHeader.result = header.getString("rst");
            replyHeader.messageId = header.getInt("idm");
            return replyHeader;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public String getCommand()
    {
        return command;
    }

    public int getMessageId()
    {
        return messageId;
    }

    public String getResult()
    {
        return result;
    }
}
