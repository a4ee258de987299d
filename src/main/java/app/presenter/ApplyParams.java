/*
 * Holds the fields of an account application in a mutable bean. Each setter returns the instance,
 * so a caller chains the setters from newBuilder and later reads the fields through the getters.
 * Nothing is checked or defaulted: a field that was never set reads as null.
 */
package app.presenter;

/**
 * The fields of an account application, set in a chain and read when the request is built.
 */
public class ApplyParams {
    private String reqId;
    private String smsCode;
    private String password;
    private String nickname;
    private String gander;
    private String group;
    private String idno;
    private String remark;

    /**
     * Returns a fresh instance in which every field starts null.
     */
    public static ApplyParams newBuilder() {
        return new ApplyParams();
    }

    /**
     * Each setter stores its argument as given and returns this, so calls chain in any order and a
     * later call overwrites an earlier one.
     */
    public ApplyParams setReqid(String reqId) {
        this.reqId = reqId;
        return this;
    }

    public ApplyParams setSMSCode(String smsCode) {
        this.smsCode = smsCode;
        return this;
    }

    public ApplyParams setPassword(String password) {
        this.password = password;
        return this;
    }

    public ApplyParams setNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    public ApplyParams setGander(String gander) {
        this.gander = gander;
        return this;
    }

    public ApplyParams setGroup(String group) {
        this.group = group;
        return this;
    }

    public ApplyParams setIDNO(String idno) {
        this.idno = idno;
        return this;
    }

    public ApplyParams setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public String getReqId() {
        return reqId;
    }

    public String getSMSCode() {
        return smsCode;
    }

    public String getPassword() {
        return password;
    }

    public String getNickname() {
        return nickname;
    }

    public String getGander() {
        return gander;
    }

    public String getGroup() {
        return group;
    }

    public String getIDNO() {
        return idno;
    }

    public String getRemark() {
        return remark;
    }
}
