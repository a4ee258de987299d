/*
 * Plain mutable holder for one feedback conversation: its id, first and last sequence numbers, an
 * unread flag, a timestamp, the contact's nickname, phone and akeyId, and preview content. It also
 * tracks separately which sequence range has already been fetched and the last sequence stored
 * locally, all starting at 0. Everything is exposed through getters and setters with no validation
 * or synchronization.
 */
package ak.im.module;

public class FeedbackSession {
    String sessionId;
    /**
     * firstSeq and lastSeq come from the constructor or setters and are not kept in step with the
     * fetched range below; nothing checks that firstSeq is at most lastSeq.
     */
    long firstSeq;
    long lastSeq;
    boolean unRead;
    long timestamp;
    String nickName;
    String phone;
    String akeyId;
    String content;
    /**
     * Both constructors leave these at 0, which is what a fresh session reports until a setter
     * runs.
     */
    long fetchedFirstSeqNo = 0;
    long fetchedLastSeqNo = 0;
    /**
     * This field is private unlike the others, so classes in this package reach it only through
     * its getter and setter.
     */
    private long localLastMessageSeq = 0;

    /**
     * Leaves every reference field null and every number 0; callers fill it in through setters.
     */
    public FeedbackSession() {

    }

    /**
     * 构造函数
     *
     * @param sessionId 会话Id
     * @param firstSeq  会话firstSeq
     * @param lastSeq   会话lastSeq
     * @param unRead    会话是否已读
     * @param timestamp 会话timestamp
     * @param nickName  昵称
     * @param phone     电话号码
     * @param akeyId    AkeyId
     */
    public FeedbackSession(String sessionId, long firstSeq, long lastSeq, boolean unRead,
                           long timestamp, String nickName, String phone, String akeyId) {
        // content and the fetched and local sequence fields are not parameters, so they keep their
        // defaults of null and 0.
        this.sessionId = sessionId;
        this.firstSeq = firstSeq;
        this.lastSeq = lastSeq;
        this.unRead = unRead;
        this.timestamp = timestamp;
        this.nickName = nickName;
        this.phone = phone;
        this.akeyId = akeyId;
    }

    public String getAkeyId() {
        return akeyId;
    }

    public String getContent() {
        return content;
    }

    public long getFetchedFirstSeqNo() {
        return fetchedFirstSeqNo;
    }

    public long getFetchedLastSeqNo() {
        return fetchedLastSeqNo;
    }

    public long getFirstSeq() {
        return firstSeq;
    }

    public long getLastSeq() {
        return lastSeq;
    }

    public long getLocalLastMessageSeq() {
        return localLastMessageSeq;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPhone() {
        return phone;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isUnRead() {
        return unRead;
    }

    public void setAkeyId(String akeyId) {
        this.akeyId = akeyId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFetchedFirstSeqNo(long fetchedFirstSeqNo) {
        this.fetchedFirstSeqNo = fetchedFirstSeqNo;
    }

    public void setFetchedLastSeqNo(long fetchedLastSeqNo) {
        this.fetchedLastSeqNo = fetchedLastSeqNo;
    }

    public void setFirstSeq(long firstSeq) {
        this.firstSeq = firstSeq;
    }

    public void setLastSeq(long lastSeq) {
        this.lastSeq = lastSeq;
    }

    public void setLocalLastMessageSeq(long localLastMessageSeq) {
        this.localLastMessageSeq = localLastMessageSeq;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUnRead(boolean unRead) {
        this.unRead = unRead;
    }

    @Override
    public String toString() {
        // Lists every field, including the phone number, so the text carries contact details
        // wherever it is printed.
        return "FeedbackSession{" +
                "sessionId='" + sessionId + '\'' +
                ", firstSeq=" + firstSeq +
                ", lastSeq=" + lastSeq +
                ", unRead=" + unRead +
                ", timestamp=" + timestamp +
                ", nickName='" + nickName + '\'' +
                ", phone='" + phone + '\'' +
                ", akeyId='" + akeyId + '\'' +
                ", content='" + content + '\'' +
                ", fetchedFirstSeqNo=" + fetchedFirstSeqNo +
                ", fetchedLastSeqNo=" + fetchedLastSeqNo +
                ", localLastMessageSeq=" + localLastMessageSeq +
                '}';
    }
}
