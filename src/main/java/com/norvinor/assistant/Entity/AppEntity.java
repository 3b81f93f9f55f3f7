/*
 * Holds one app or game record and fills itself from JSON. BaseEntity.parseResponse hands the
 * "Data", "DianBoData" and "Notice" payloads to parseJson, and the "CpGame" and "GoldOlGame"
 * arrays to parseList with types -11 and -12. parseJson copies each key that is present and not
 * null into a field, so absent keys keep their defaults and a later key can overwrite an earlier
 * one. Nested arrays become child AppEntity objects that first take the parent's id, icon and
 * title, so parseJson must already have run on the parent when the lists are built. The three
 * lists only grow, so parsing twice into one instance appends duplicates.
 */
package com.norvinor.assistant.Entity;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppEntity extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Older versions read from the "OldVersion" array in parseJson. Entries whose package name
     * equals the fixed name checked there are left out.
     */
    private final List<AppEntity> otherAppList = new ArrayList<>();
    /**
     * Filled by parseList type -11, which BaseEntity.parseResponse uses for the "CpGame" key.
     */
    private final List<AppEntity> cpGameAppList = new ArrayList<>();
    /**
     * Filled by parseList type -12, which is used for the "GoldOlGame" key. The type 3
     * "goldOlGame" key does not reach this list: this class passes it to the empty base hook.
     */
    private final List<AppEntity> goldOlAppList = new ArrayList<>();
    /**
     * Kept apart from BaseEntity's private mAppId. setAppId here overrides the base setter, so
     * calls to it write only this field.
     */
    private long mAppId;
    private String mIcon = "";
    private String mTitle = "";
    private String mStyle = "";
    private long mSize;
    private String mLanguage = "";
    private String mFileLink = "";
    private String mFileData = "";
    private long mDataSize;
    private long mUnzipSize;
    private int mSdkVersion;
    private String mPackageName = "";
    private String mThumbnail = "";
    private String mTitleE = "";
    private String mTypeName = "";
    private String mAuthor = "";
    private String mCP = "";
    private String mVersion = "";
    private String mScreenshot = "";
    private int mLove;
    private String mTip = "";
    /**
     * Set from the "CommentStar" key, the same key that also fills CommentStar below, so both
     * fields hold the same text after parsing.
     */
    private String AppCommentStar;
    private int AppScore;
    private String Video;
    private String mVipPrice;
    private String mServerNo;
    private String mServerName;
	/**
	 * 游戏内容
	 */
    private String mContent = "";
    private String mExplain = "";
    private String mUpdateInfo = "";
    private String mOpenServerInfo = "";
    private String mDataPackageInfo = "";
    private String mFileInfo = "";
    private int mCommentSum;
    private int mOtherVersionSum;
    private int mDownSum;
    private long mCPId;
    private int mVersionCode;
    private long mViewId;
    private long mTypeId;
    /**
     * Stays -1 when the JSON has no "ClassId", while the other numeric ids default to 0.
     */
    private long mClassId = -1;
    private String mDate = "";
    private int mType;
    private int mCN = 0;
    private String mFileName = "";
    /**
     * Holds either the raw "ServerDate" text or, for a time in the current month, a relative label
     * built in parseJson.
     */
    private String mServerDate;
    private String mNetDisk = "";
    private long mNetSize = 0;
    private int mGiftSum;
    private String mVersionName;
    private String mOldVersion = "";

    private boolean isFavorite;
    private String CommentStar;
    private boolean displayService = false;
	/**
	 * 返利信息
	 */
    private String FanLiInfo;
    private boolean mExpand;
    private boolean mChecked;
    /**
     * Drawable is not Serializable, so marking it transient keeps Java serialization of this
     * entity from failing. After deserialization the icon is null and has to be set again.
     */
    private transient Drawable mIconDrawable;

    public String getOldVersion() {
        return mOldVersion;
    }

    public void setOldVersion(String oldVersion) {
        mOldVersion = oldVersion;
    }

    public void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }

    public Drawable getIconDrawable() {
        return mIconDrawable;
    }

    public void setIconDrawable(Drawable iconDrawable) {
        mIconDrawable = iconDrawable;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        this.mChecked = checked;
    }

    private void setThumbnail(String thumbnail) {
        mThumbnail = thumbnail;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    @Override
    public void setAppId(long appId) {
        mAppId = appId;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Returns 1024 when the stored size is zero or negative, for example when the JSON had neither
     * "Size" nor "FileSize", so callers never get a non-positive size.
     */
    public long getSize() {
        return mSize > 0 ? mSize : 1024L;
    }

    public void setSize(long size) {
        mSize = size;
    }

    @Override
    public void parseJson(String data) throws JSONException {
        // Throws JSONException if data is not a JSON object. isNull is also true for missing keys,
        // so each guarded read runs only when the key is present and not JSON null.
        JSONObject json = new JSONObject(data);
        if (!json.isNull("AppId"))
            mAppId = json.getLong("AppId");
        if (!json.isNull("Icon"))
            mIcon = json.getString("Icon");
        if (!json.isNull("Title"))
            mTitle = json.getString("Title");
        if (!json.isNull("Style"))
            mStyle = json.getString("Style");
        if (!json.isNull("Size"))
            mSize = json.getLong("Size");
        // "FileSize" is read after "Size", so it wins when both are present.
        if (!json.isNull("FileSize"))
            mSize = json.getLong("FileSize");
        if (!json.isNull("Language"))
            mLanguage = json.getString("Language");
        if (!json.isNull("FileLink"))
            mFileLink = json.getString("FileLink");
        if (!json.isNull("FileData"))
            mFileData = json.getString("FileData");
        if (!json.isNull("DataSize"))
            mDataSize = json.getLong("DataSize");
        if (!json.isNull("UnzipSize"))
            mUnzipSize = json.getLong("UnzipSize");
        if (!json.isNull("SdkVersion"))
            mSdkVersion = json.getInt("SdkVersion");
        if (!json.isNull("PackageName"))
            mPackageName = json.getString("PackageName");
        if (!json.isNull("Thumbnail"))
            setThumbnail(json.getString("Thumbnail"));
        if (!json.isNull("Title_E"))
            mTitleE = json.getString("Title_E");
        if (!json.isNull("TypeName"))
            mTypeName = json.getString("TypeName");
        if (!json.isNull("Author"))
            mAuthor = json.getString("Author");
        if (!json.isNull("Version"))
            mVersion = json.getString("Version");
        if (!json.isNull("Screenshot"))
            mScreenshot = json.getString("Screenshot");
        if (!json.isNull("Love"))
            mLove = json.getInt("Love");
        if (!json.isNull("OpenServer"))
            mOpenServerInfo = json.getString("OpenServer");
        if (!json.isNull("DataPackageInfo"))
            mDataPackageInfo = json.getString("DataPackageInfo");
        if (!json.isNull("Explain"))
            mExplain = json.getString("Explain");
        if (!json.isNull("FileInfo"))
            mFileInfo = json.getString("FileInfo");
        // Both keys are accepted. "UpdateInfo" is checked second, so it overrides "UpateInfo" when
        // both exist.
        if (!json.isNull("UpateInfo")) {
            mUpdateInfo = json.getString("UpateInfo");
        }
        if (!json.isNull("UpdateInfo")) {
            mUpdateInfo = json.getString("UpdateInfo");
        }
        if (!json.isNull("CommentSum"))
            mCommentSum = json.getInt("CommentSum");
        if (!json.isNull("OtherVersionSum"))
            mOtherVersionSum = json.getInt("OtherVersionSum");
        if (!json.isNull("Content"))
            mContent = json.getString("Content");
        if (!json.isNull("DownSum"))
            mDownSum = json.getInt("DownSum");
        if (!json.isNull("CP"))
            mCP = json.getString("CP");
        if (!json.isNull("CPId"))
            mCPId = json.getLong("CPId");
        if (!json.isNull("VersionCode"))
            mVersionCode = json.getInt("VersionCode");
        if (!json.isNull("ViewId"))
            mViewId = json.getLong("ViewId");
        if (!json.isNull("TypeId"))
            mTypeId = json.getLong("TypeId");
        if (!json.isNull("ClassId"))
            mClassId = json.getLong("ClassId");
        if (!json.isNull("Type"))
            mType = json.getInt("Type");
        if (!json.isNull("CN"))
            mCN = json.getInt("CN");
        if (!json.isNull("PostDate"))
            mDate = json.getString("PostDate");
        if (!json.isNull("FileName"))
            mFileName = json.getString("FileName");
        if (!json.isNull("NetDisk"))
            mNetDisk = json.getString("NetDisk");
        if (!json.isNull("NetSize"))
            mNetSize = json.getLong("NetSize");
        if (!json.isNull("GiftSum"))
            mGiftSum = json.getInt("GiftSum");
        if (!json.isNull("Tip"))
            mTip = json.getString("Tip");
        if (!json.isNull("VipPrice"))
            mVipPrice = json.getString("VipPrice");
        if (!json.isNull("ServerNo"))
            mServerNo = json.getString("ServerNo");
        if (!json.isNull("FanLiInfo"))
            FanLiInfo = json.getString("FanLiInfo");
        if (!json.isNull("displayService"))
            displayService = json.getBoolean("displayService");
        // VersionName also replaces mVersion, so it overrides any "Version" key read earlier.
        if (!json.isNull("VersionName")) {
            mVersionName = json.getString("VersionName");
            mVersion = mVersionName;
        }
        if (!json.isNull("CommentStar"))
            AppCommentStar = json.getString("CommentStar");
        if (!json.isNull("AppScore"))
            AppScore = json.getInt("AppScore");
        if (!json.isNull("Video"))
            Video = json.getString("Video");
        if (!json.isNull("isFavorite"))
            isFavorite = json.getBoolean("isFavorite");
        if (!json.isNull("CommentStar"))
            CommentStar = json.getString("CommentStar");
        if (!json.isNull("ServerDate")) {
            // The pattern has minute precision. Text that does not match throws ParseException,
            // which is caught below and leaves mServerDate holding the raw string assigned on the
            // next line.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE);
            mServerDate = json.getString("ServerDate");
            try {
                Date serverDate = format.parse(mServerDate);
                Date now = new Date(System.currentTimeMillis());
                // Both calendars and the formatter use the default time zone, so the server text
                // is read as local time when it is compared with now.
                Calendar serverCalendar = Calendar.getInstance();
                Calendar nowCalendar = Calendar.getInstance();
                serverCalendar.setTime(serverDate);
                nowCalendar.setTime(now);
                int serverYear = serverCalendar.get(Calendar.YEAR);
                int serverMonth = serverCalendar.get(Calendar.MONTH);
                int serverDay = serverCalendar.get(Calendar.DAY_OF_MONTH);
                int nowYear = nowCalendar.get(Calendar.YEAR);
                int nowMonth = nowCalendar.get(Calendar.MONTH);
                int nowDay = nowCalendar.get(Calendar.DAY_OF_MONTH);
                int serverHour = serverCalendar.get(Calendar.HOUR_OF_DAY);
                int serverMinute = serverCalendar.get(Calendar.MINUTE);
                // Pads to two digits, so hour 9 becomes "09" and minute 5 becomes "05".
                String hour = serverHour < 10 ? "0" + serverHour : serverHour + "";
                String minute = serverMinute < 10 ? "0" + serverMinute : serverMinute + "";
                // 同年同月时显示为今天、明天、后天或几月几日
                if (serverYear == nowYear && serverMonth == nowMonth) {
                    if (serverDay == nowDay) {
                        mServerDate = "\u4eca\u5929 " + hour + ":" + minute;
                    } else {
                        // Only days in the same month are compared. Server day 15 against today 14
                        // gives 1, and day 16 gives 2. A past day gives a negative value and falls
                        // to the month/day form, and a time in another month or year keeps the raw
                        // string.
                        int dayDiff = serverDay - nowDay;
                        if (dayDiff == 1) {
                            mServerDate = "\u660e\u5929 " + hour + ":" + minute;
                        } else if (dayDiff == 2) {
                            mServerDate = "\u540e\u5929 " + hour + ":" + minute;
                        } else {
                            // Calendar.MONTH is zero-based, so one is added first. Because +
                            // evaluates left to right, serverMonth + 1 is summed as numbers before
                            // the string is joined: month index 2 prints as 3.
                            mServerDate = serverMonth + 1 + "\u6708" + serverDay + "\u65e5 " + hour + ":" + minute;
                        }
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (!json.isNull("ServerName"))
            mServerName = json.getString("ServerName");
        if (!json.isNull("OldVersion")) {
            // getString yields the array's JSON text, which is parsed again here. Each element is
            // likewise fetched as text and handed to a child entity to parse.
            JSONArray jsonArray = new JSONArray(json.getString("OldVersion"));
            for (int i = 0; i < jsonArray.length(); i++) {
                // The child receives the parent's id, icon and title first, so they act as
                // defaults that its own JSON can overwrite. This depends on the parent's keys
                // having been read above.
                AppEntity oldInfo = new AppEntity();
                oldInfo.setAppId(mAppId);
                oldInfo.setIcon(mIcon);
                oldInfo.setTitle(mTitle);
                // Recursive: a child's own "OldVersion" array fills the child's list, not this
                // one.
                oldInfo.parseJson(jsonArray.getString(i));
                // A child without a "PackageName" key keeps "" and is added. Only children whose
                // package name equals this fixed name are dropped.
                if (!oldInfo.getPackageName().equals("com.norvinor.market"))
                    otherAppList.add(oldInfo);
            }
        }
    }

    @Override
    public void parseList(String data, int type) throws JSONException {
        // Types -11 and -12 build children the same way as the "OldVersion" loop in parseJson.
        // They therefore rely on parseJson having already filled this entity's id, icon and title.
        if (type == -11) {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                AppEntity oldInfo = new AppEntity();
                oldInfo.setAppId(mAppId);
                oldInfo.setIcon(mIcon);
                oldInfo.setTitle(mTitle);
                oldInfo.parseJson(jsonArray.getString(i));
                if (!oldInfo.getPackageName().equals("com.norvinor.market"))
                    cpGameAppList.add(oldInfo);
            }
        }
        if (type == -12) {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                AppEntity oldInfo = new AppEntity();
                oldInfo.setAppId(mAppId);
                oldInfo.setIcon(mIcon);
                oldInfo.setTitle(mTitle);
                oldInfo.parseJson(jsonArray.getString(i));
                if (!oldInfo.getPackageName().equals("com.norvinor.market"))
                    goldOlAppList.add(oldInfo);
            }
        }
        // Every other type, including -10 with the whole response, goes to the base hook, which
        // does nothing.
        super.parseList(data, type);
    }
}
