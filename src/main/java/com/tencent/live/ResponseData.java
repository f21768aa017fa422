/*
 * A generic envelope that pairs a payload with a status code, a message, a refer value and a
 * session flag. The constructors and the returnData factories default the status to success. The
 * failureMessage factories and setFailureMessage set the internal normal-error code, clear the
 * data and take either the given message or error_data. Both setFailureMessage and
 * setSuccessStatus go through setInfos, which overwrites status, message and data together.
 */
package com.tencent.live;

public class ResponseData<T> {

    public static final int STATUS_NOTINSESSION = -1;
    public static final int STATUS_NOTPERMISSION = -2;

    /**
     * 正常异常
     */
    private static final int STATUS_NORMALERROR = -11;
    public static final int STATUS_EXCEPTION = -99;
    /**
     * 返回成功
     */
    public static final int STATUS_SUCCESS = 1;

    private T data;

    private int status;

    private String message;

    private String referValue;

    private Boolean inSession;

    /**
     * 响应数据实例，默认设置状态值为成功。
     */
    public ResponseData() {
        this.status = STATUS_SUCCESS;
    }

    /**
     * 响应数据实例，默认设置状态值为成功。
     *
     * @param data 数据实例
     */
    public ResponseData(T data) {
        this.data = data;
        this.status = STATUS_SUCCESS;
    }

    /**
     * @param status  状态值
     * @param message 信息
     * @param data    数据实例
     */
    public ResponseData(int status, String message, T data) {
        // Unlike the other constructors, this one sets no default, so the caller chooses the
        // status.
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public static <E> ResponseData<E> returnData(E data) {
        ResponseData<E> result = new ResponseData<>();
        result.setData(data);
        return result;
    }

    public static <E> ResponseData<E> returnData() {
        return new ResponseData<>();
    }

    public static <E> ResponseData<E> failureMessage(String message) {
        return new ResponseData<E>().setFailureMessage(message);
    }

    public static <E> ResponseData<E> failureMessage() {
        return new ResponseData<E>().setFailureMessage();
    }

    public T getData() {
        return data;
    }


    public void setData(T data) {
        // It must come first: setSuccessStatus clears data, so running it after the assignment
        // would wipe the new value. It also clears any message.
        this.setSuccessStatus();
        this.data = data;
    }


    public int getStatus() {
        return status;
    }


    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }


    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getInSession() {
        return inSession;
    }


    public void setInSession(Boolean inSession) {
        this.inSession = inSession;
    }

    public String getReferValue() {
        return referValue;
    }

    public void setReferValue(String referValue) {
        this.referValue = referValue;
    }

    /**
     * 设置数据
     *
     * @param status
     * @param message
     * @param data
     */
    public void setInfos(int status, String message, T data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    /**
     * 设置状态和消息
     *
     * @param status
     * @param message
     */
    public void setStatusMessage(int status, String message) {
        // Clears the data as a side effect.
        this.setInfos(status, message, null);
    }

    /**
     * 设置失败信息
     *
     * @param message
     */
    public ResponseData<T> setFailureMessage(String message) {
        this.setInfos(STATUS_NORMALERROR, message, null);
        return this;
    }

    /**
     * 设置失败信息
     */
    public ResponseData<T> setFailureMessage() {
        // Uses error_data as the message, so a failure always carries text.
        this.setInfos(STATUS_NORMALERROR, error_data, null);
        return this;
    }

    /**
     * 设置成功状态
     */
    public void setSuccessStatus() {
        this.setInfos(STATUS_SUCCESS, null, null);
    }

    /**
     * 数据异常
     */
    public static final String error_data = "数据异常。";

}
