/*
 * Holds integer codes for chat and classroom signalling message types. The adapter compares a
 * message's type with IM_TEXT_TYPE to choose the sender-name colour. The fields are static but not
 * final, and their declaration order does not follow numeric order.
 */
package com.tencent.live.msg;

public class LiveSentMsgType {
    // 文本消息
    public static int IM_TEXT_TYPE = 0;
    /**
     * Codes 0 to 3 cover ordinary chat, member join, member leave and notices; the higher codes
     * are classroom signalling.
     */
    public static int IM_MEMBER_ENTER = 1;
    public static int IM_MEMBER_EXIT = 2;
    public static int IM_NOTICE = 3;

    // 学生信令请求处理
    public static int TYPE_LEADER_CALL = 4;                // 老师向所有学生
    public static int TYPE_PERSON_CALL = 5;                // 老师向单一学生发送信令
    public static int TYPE_LEADER_AGREE = 6;               // 老师同意所有学生上麦
    /**
     * No constant takes 7: single-student agree is 8, directly after agree-all at 6.
     */
    public static int TYPE_PERSON_AGREE = 8;               // 同意上麦请求
    public static int TYPE_PERSON_REFUSE = 9;              // 拒绝上麦请求

    /**
     * Teacher close is 12 and student close is 11, and the room-destroy code 10 and student-count
     * code 13 are declared at the very end of the class.
     */
    public static int TYPE_LEADER_CLOSE = 12;              // 老师结束连麦
    public static int TYPE_STUDENT_CLOSE = 11;             // 学生下麦

    /**
     * For this code and the next two, an invite_id of 0 targets all students, per the inline
     * notes.
     */
    public static int TYPE_STOP_SHARE = 14;                // 老师关闭分享(文档),让invite_id(0表示所有)的学生学生停止桌面分享

    public static int TYPE_STOP_Video = 15;                // 老师关闭视频，让invite_id(0表示所有)的学生停止上传本地视频
    public static int TYPE_STOP_CUT = 16;                  // 老师拉黑学生，让invite_id(0表示所有)的学生不可请求连麦

    public static int TYPE_LUNCH_HAND = 17;                // 学生请求开启举手模式
    public static int TYPE_LUNCH_SIGN = 18;                // 老师开启签到模式


    // 群组身份消息通知
    public static int TYPE_ROLE_ASSIST = 19;               // 助教身份加群
    public static int TYPE_ROLE_LIVE = 20;                 // 直播身份加群
    public static int TYPE_ROLE_STUDENT = 21;              // 学生身份加群

    // 举手和签到
    public static int TYPE_CLOSE_HAND = 22;                // 关闭举手，所有学生不可触发举手
    public static int TYPE_CLOSE_SIGN = 23;                // 关闭签到，所有学生不可触发签到
    public static int TYPE_CLICK_HAND = 24;                // 老师点击某人触发举手
    public static int TYPE_CLICK_SIGN = 25;                // 老师点击某人触发签到


    public static int TYPE_CLOSE_COMMENT = 26;             // 关闭评论
    public static int TYPE_CLOSE_SPEAK = 27;               // 禁言
    public static int TYPE_OPEN_COMMENT = 28;              // 开启评论
    public static int TYPE_OPEN_SPEAK = 29;                // 开启说话

    // 设置某人禁言和阻止某人评论
    public static int TYPE_DELETE_SPEAK = 30;              // 删除某人单聊messaage(包括视频房间)
    public static int TYPE_KICK_OUT = 31;                  // 踢人出课堂
    public static int TYPE_CLOSE_SPECIFY_COMMENT = 32;     // 阻止评论
    public static int TYPE_CLOSE_SPECIFY_SPEAK = 33;       // 禁言
    public static int TYPE_OPEN_SPECIFY_COMMENT = 34;      // 增加到不能评论列表中
    public static int TYPE_OPEN_SPECIFY_SPEAK = 35;        // 增加都禁言列表中

    // 解散房间
    public static int TYPE_DESTORY_ROOM = 10;
    // 学生数
    public static int TYPE_STUDENT_NUM = 13;
}
