/*
 * Base for response entities. parseResponse reads one server reply, stores the common status,
 * paging, subject and user fields itself, and hands nested payloads to the parseJson and parseList
 * hooks, which do nothing here and are overridden by subclasses. The hooks run in a fixed order:
 * "Data", "DianBoData" and "Notice" go to parseJson, named arrays go to parseList with type codes
 * between -13 and 9, and finally the whole reply is passed with type -10. A subclass can therefore
 * rely on parseJson having run before its -11 and -12 lists are parsed.
 */
package com.norvinor.assistant.Entity;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    private int mCode;
    private String mTag;
    private boolean mNeedId;
    private int mPageIndex;
    /**
     * Filled from the "RowCount" key, the same key that also sets RowCount, so the two hold the
     * same value.
     */
    private int mTotalSize;
    private String mMessage;

    private String mSubjectTitle;
    private String mSubjectCover;
    private String mSubjectContent;
    private String mSubjectPostdate;
    private int mSubjectLove;
    private int mSubjectHits;
    /**
     * Written directly by parseResponse. A subclass that overrides setAppId stores the id in its
     * own field instead.
     */
    private long mAppId;
    private String mSubjectAuthor = "";
    private int mMessageTotal;
    private String mOUserId;

    private int RowCount;
    private String mTitles;

    private String mSubjectStatus = "";
    private String mSubjectExplain = "";
    private int mSubjectReplySum = 0;
    private long mClassesId;
    /**
     * Stays -1 when the reply has no "Mode" key.
     */
    private int mMode = -1;

    private String mNickName;
    private String mUserName;
    private String PhoneNumber;
    private String mAvatar;
    private long mGold;
    private String mUserGroup;
    private int mLevel;
    private String mUserCity;
    private String mGender;
    private String mUserBirthday;
    /**
     * Parsed from "RegTime". If that text does not match the expected pattern, it falls back to
     * the time of parsing.
     */
    private Date mRegTime;
    private boolean mIsFollow = false;
    private int mFollowCount = 0;
    private int mFansCount = 0;
    private int Surplus;
    private String mRewardGold;
    private String mRewardExp;
    private int GoodCount;
    private int BadCount;

    private int mMaxNum;
    private int mNeedGold;
	/*
     * 用户信息
	 */
    private boolean isBindQQ;
    private boolean isBindWX;
    private boolean ShowDownMarket;
    private int needExp = 0;
    private boolean showCustomerService = false;
    private String HotSearch = "";

    public void setAppId(long appId) {
        mAppId = appId;
    }

    /**
     * json数据解析
     */
    public void parseResponse(String data) throws JSONException {
        // Throws JSONException unless data is a JSON object. Each field is set only when its key
        // is present and not JSON null, so absent keys keep earlier or default values.
        JSONObject json = new JSONObject(data);

        if (!json.isNull("Code"))
            mCode = json.getInt("Code");
        if (!json.isNull("Tag"))
            mTag = json.getString("Tag");
        if (!json.isNull("NeedId"))
            mNeedId = json.getBoolean("NeedId");
        if (!json.isNull("Message"))
            mMessage = json.getString("Message");
        if (!json.isNull("PageIndex"))
            mPageIndex = json.getInt("PageIndex");
        if (!json.isNull("RowCount"))
            mTotalSize = json.getInt("RowCount");
        if (!json.isNull("ClassId"))
            mClassesId = json.getLong("ClassId");
        if (!json.isNull("Titles"))
            mTitles = json.getString("Titles");
        if (!json.isNull("AppId"))
            mAppId = json.getLong("AppId");

        // These subject fields share key names with app records ("Title", "Content", "Author",
        // "Love"). Here they are read from the top level of the reply, while AppEntity reads its
        // values from the nested payloads.
        if (!json.isNull("Title"))
            mSubjectTitle = json.getString("Title");
        if (!json.isNull("Cover"))
            mSubjectCover = json.getString("Cover");
        if (!json.isNull("Content"))
            mSubjectContent = json.getString("Content");
        if (!json.isNull("PostDate"))
            mSubjectPostdate = json.getString("PostDate");
        if (!json.isNull("Love"))
            mSubjectLove = json.getInt("Love");
        if (!json.isNull("Hits"))
            mSubjectHits = json.getInt("Hits");
        if (!json.isNull("Author"))
            mSubjectAuthor = json.getString("Author");
        if (!json.isNull("MessageTotal"))
            mMessageTotal = json.getInt("MessageTotal");
        if (!json.isNull("UserId"))
            mOUserId = json.getString("UserId");

        // 数据处理
        if (!json.isNull("Data"))
            parseJson(json.getString("Data"));
        // AppEntity passes type -13 on to the empty base hook.
        if (!json.isNull("CpInfo"))
            parseList(json.getString("CpInfo"), -13);
        // Runs after "Data" on the same object, so for a subclass a key present in both payloads
        // ends up with the "DianBoData" value. "Notice" at the end of this group overrides both in
        // turn.
        if (!json.isNull("DianBoData"))
            parseJson(json.getString("DianBoData"));
        // Types 0 through 9 tell the hook which array is being passed. The base implementation
        // ignores all of them.
        if (!json.isNull("AdData"))
            parseList(json.getString("AdData"), 0);
        if (!json.isNull("recommendGame"))
            parseList(json.getString("recommendGame"), 1);
        if (!json.isNull("newGame"))
            parseList(json.getString("newGame"), 2);
        if (!json.isNull("goldOlGame"))
            parseList(json.getString("goldOlGame"), 3);
        if (!json.isNull("bigGame"))
            parseList(json.getString("bigGame"), 4);
        if (!json.isNull("speedGame"))
            parseList(json.getString("speedGame"), 5);
        if (!json.isNull("UserInfo"))
            parseList(json.getString("UserInfo"), 6);
        if (!json.isNull("Comment"))
            parseList(json.getString("Comment"), 7);
        if (!json.isNull("appInfo"))
            parseList(json.getString("appInfo"), 8);
        if (!json.isNull("ReplayData"))
            parseList(json.getString("ReplayData"), 9);
        if (!json.isNull("Notice"))
            parseJson(json.getString("Notice"));

        // 用户信息
        if (!json.isNull("NickName"))
            mNickName = json.getString("NickName");
        if (!json.isNull("UserName"))
            mUserName = json.getString("UserName");
        if (!json.isNull("Avatar"))
            mAvatar = json.getString("Avatar");
        if (!json.isNull("Gold"))
            mGold = json.getLong("Gold");
        if (!json.isNull("UserGroup"))
            mUserGroup = json.getString("UserGroup");
        if (!json.isNull("Level"))
            mLevel = json.getInt("Level");
        if (!json.isNull("City"))
            mUserCity = json.getString("City");
        if (!json.isNull("Birthday"))
            mUserBirthday = json.getString("Birthday");
        if (!json.isNull("Gender"))
            mGender = json.getString("Gender");
        if (!json.isNull("Surplus"))
            Surplus = json.getInt("Surplus");
        if (!json.isNull("RewardGold"))
            mRewardGold = json.getString("RewardGold");
        if (!json.isNull("RewardExp"))
            mRewardExp = json.getString("RewardExp");
        if (!json.isNull("maxSum"))
            mMaxNum = json.getInt("maxSum");
        if (!json.isNull("needGold"))
            mNeedGold = json.getInt("needGold");
        if (!json.isNull("RowCount"))
            RowCount = json.getInt("RowCount");
        if (!json.isNull("GoodCount"))
            GoodCount = json.getInt("GoodCount");
        if (!json.isNull("BadCount"))
            BadCount = json.getInt("BadCount");

        if (!json.isNull("Status"))
            mSubjectStatus = json.getString("Status");
        if (!json.isNull("Explain"))
            mSubjectExplain = json.getString("Explain");
        if (!json.isNull("Mode"))
            mMode = json.getInt("Mode");
        if (!json.isNull("ReplySum"))
            mSubjectReplySum = json.getInt("ReplySum");
        // The reply key "displayService" fills showCustomerService here. AppEntity reads the same
        // key into its own field from the nested payload.
        if (!json.isNull("displayService"))
            showCustomerService = json.getBoolean("displayService");
        if (!json.isNull("HotSearch"))
            HotSearch = json.getString("HotSearch");
        if (!json.isNull("needExp"))
            needExp = json.getInt("needExp");

		/*
         * 用户信息
		 */
        if (!json.isNull("isBindQQ"))
            isBindQQ = json.getBoolean("isBindQQ");
        if (!json.isNull("isBindWX"))
            isBindWX = json.getBoolean("isBindWX");

        if (!json.isNull("PhoneNumber"))
            PhoneNumber = json.getString("PhoneNumber");

        if (!json.isNull("FollowCount"))
            mFollowCount = json.getInt("FollowCount");

        if (!json.isNull("FansCount"))
            mFansCount = json.getInt("FansCount");
        if (!json.isNull("isFollow"))
            mIsFollow = json.getBoolean("isFollow");

        // Expects slash-separated year, month and day in the default locale. On ParseException the
        // current time is stored instead, so mRegTime is non-null whenever the key was present.
        if(!json.isNull("RegTime")){
            String regTime = json.getString("RegTime");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            try {
                mRegTime = sdf.parse(regTime);
            } catch (ParseException e) {
                mRegTime = new Date(System.currentTimeMillis());
                e.printStackTrace();
            }
        }

        // other列表
        if (!json.isNull("CpGame"))
            parseList(json.getString("CpGame"), -11);
        // These two lists are parsed after "Data", so AppEntity can copy the id, icon and title it
        // has already parsed into each child entry.
        if (!json.isNull("GoldOlGame"))
            parseList(json.getString("GoldOlGame"), -12);

        if (!json.isNull("ShowDownMarket"))
            ShowDownMarket = json.getBoolean("ShowDownMarket");

        // 完整数据交给子类处理
        parseList(data, -10);
    }

    /**
     * Returns false when the reply had no "ShowDownMarket" key.
     */
    public boolean getShowDownMarket() {
        return ShowDownMarket;
    }

    /**
     * Hook for array payloads. type is the code chosen in parseResponse, and this base version
     * ignores every code.
     */
    public void parseList(String data, int type) throws JSONException {
    }

    /**
     * Hook for the object payloads from "Data", "DianBoData" and "Notice". It does nothing here.
     */
    public void parseJson(String data) throws JSONException {
    }
}
