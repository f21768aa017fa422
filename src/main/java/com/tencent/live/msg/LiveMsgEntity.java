/*
 * Holds one live-room chat or control message, together with user details, and converts it whole
 * to and from JSON with Gson for IM group text. Gson reads the private fields by name, so the JSON
 * keys are exactly the field names, such as type, senderId, content, studentNum and isUploadImage.
 * Fields with only a setter (roleType, senderName, isMyself) still travel in toMsg output, and
 * fields with only a getter (isUploadImage) can be set only by parsing. fromJson returns null on
 * malformed input instead of throwing.
 */
package com.tencent.live.msg;

import com.google.gson.Gson;

/**
 * 直播间消息及用户实体，以Json在IM群组中传递，进入直播的needData也用它读取
 */
public class LiveMsgEntity {
    /**
     * A key missing from the parsed JSON leaves numbers at 0, booleans at false and strings at
     * null.
     */
    private int type;//消息类型
    private int roleType;//角色类型
    private String senderId;//发送者id
    private String senderName;//发送者名称
    private String content;//消息内容
    /**
     * Not excluded from serialization, so the sender's value is carried to every receiver.
     */
    private boolean isMyself;//是否为本人发送
    /**
     * Has no setter; it is filled only from incoming JSON such as a sign-in launch message.
     */
    private boolean isUploadImage;//签到是否需要照片
    private int studentNum;//学生数
    private String userId;
    private String roomId;
    /**
     * A JSON number in messages, unlike the string ids above.
     */
    private long personId;
    private String userName;
    private String organName;
    private String postName;
    private String positionName;
    private boolean existPhoto;
    /**
     * Kept as received; no date parsing is done here.
     */
    private String joinTime;

    /**
     * 消息列表中显示在内容前的发送者名称
     */
    public String imSenderName() {
        // A null name still yields the full-width colon alone; for example, a sender name of "Li"
        // gives "Li：".
        return (senderName == null ? "" : senderName) + "：";
    }

    public String toMsg() {
        // Gson omits null fields by default, so unset strings do not appear in the message.
        return new Gson().toJson(this);
    }

    /**
     * 不是消息Json时返回null
     */
    public static LiveMsgEntity fromJson(String json) {
        try {
            // Well-formed JSON with unrelated keys still parses, to an entity whose fields are all
            // defaults, so a non-null result does not prove the text was a live message.
            return new Gson().fromJson(json, LiveMsgEntity.class);
        } catch (Exception e) {
            // Gson signals malformed text with an exception, which is turned into null here.
            return null;
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setIsMyself(boolean isMyself) {
        this.isMyself = isMyself;
    }

    /**
     * Reads only a value set by JSON parsing, since no setter exists.
     */
    public boolean getIsUploadImage() {
        return isUploadImage;
    }

    /**
     * Read by receivers from the teacher's student-count message.
     */
    public int getStudentNum() {
        return studentNum;
    }

    public void setStudentNum(int studentNum) {
        this.studentNum = studentNum;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOrganName() {
        return organName;
    }

    public void setOrganName(String organName) {
        this.organName = organName;
    }

    public String getPostName() {
        return postName;
    }

    public void setPostName(String postName) {
        this.postName = postName;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public boolean getExistPhoto() {
        return existPhoto;
    }

    public void setExistPhoto(boolean existPhoto) {
        this.existPhoto = existPhoto;
    }

    public String getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(String joinTime) {
        this.joinTime = joinTime;
    }
}
