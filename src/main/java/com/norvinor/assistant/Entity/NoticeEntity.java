/*
 * Holds a notice that parseJson fills. BaseEntity.parseResponse calls parseJson for the "Data",
 * "DianBoData" and "Notice" payloads. Getters expose the values, and only displaySum can be
 * changed after parsing.
 */
package com.norvinor.assistant.Entity;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeEntity extends BaseEntity implements Serializable {

    private String ReleaseTime;
    private String EndTime;
    private String Title;
    private String Content;
    private String JumpUrl;
    private boolean isForce;
    private int displaySum;
    private String postTime;
    private String ButtonText;

    @Override
    public void parseJson(String data) throws JSONException {
        // A payload like [{...}] is read as its single object.
        data = data.trim();
        // The trim matters because leading whitespace would defeat the startsWith check. An empty
        // array makes getJSONObject(0) throw JSONException, and elements after the first are
        // ignored.
        JSONObject json = data.startsWith("[") ? new JSONArray(data).getJSONObject(0) : new JSONObject(data);

        // Key names differ in case, for example "releaseTime" next to "Title", so the reply must
        // use exactly these names.
        if (!json.isNull("releaseTime"))
            ReleaseTime = json.getString("releaseTime");
        if (!json.isNull("endTime"))
            EndTime = json.getString("endTime");
        if (!json.isNull("Title"))
            Title = json.getString("Title");
        if (!json.isNull("Content"))
            Content = json.getString("Content");
        if (!json.isNull("jumpUrl"))
            JumpUrl = json.getString("jumpUrl");
        if (!json.isNull("isForce"))
            isForce = json.getBoolean("isForce");
        if (!json.isNull("displaySum"))
            displaySum = json.getInt("displaySum");
        if (!json.isNull("postTime"))
            postTime = json.getString("postTime");
        if (!json.isNull("ButtonText"))
            ButtonText = json.getString("ButtonText");

    }

    public String getReleaseTime() {
        return ReleaseTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    public String getTitle() {
        return Title;
    }

    public String getContent() {
        return Content;
    }

    public String getJumpUrl() {
        return JumpUrl;
    }

    public boolean isForce() {
        return isForce;
    }

    public int getDisplaySum() {
        return displaySum;
    }

    /**
     * Lets callers update the count after parsing. parseJson overwrites it again only when
     * "displaySum" is present.
     */
    public void setDisplaySum(int displaySum) {
        this.displaySum = displaySum;
    }

    public String getPostTime() {
        return postTime;
    }

    public String getButtonText() {
        return ButtonText;
    }
}
