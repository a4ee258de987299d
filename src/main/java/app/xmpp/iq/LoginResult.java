/*
 * Holds a login outcome as a numeric code, a message and an optional AKLoginException, and
 * classifies codes as username-related through the static isNamingError.
 */
package app.xmpp.iq;

import ak.smack.AKLoginException;

/**
 * 传输登陆结果的数据类型
 */

public class LoginResult {
    public int code;
    public String message;
    /**
     * Stays null when the two-argument constructor is used.
     */
    public AKLoginException exception;
    public LoginResult(int code,String message){
        this.code = code;
        this.message = message;
    }
    public LoginResult(int code,AKLoginException exception,String message){
        this.code = code;
        this.exception = exception;
        this.message = message;
    }
    /**
     * 静态比较方法，如果是用户名有关的错误信息，返回true,其他返回false
     * @param code 返回码
     * @return true 用户名相关错误，自动登陆失败是传递错误直接返回界面。
     */
    public static boolean isNamingError(int code){
        // Uses the non-short-circuit | operator, so all 23 comparisons run, but the result is the
        // same as with ||. For example, 403 gives true and 404 gives false.
        return (code==12) |
                (code==13) |
                (code==200) |
                (code==301) |
                (code==405) |
                (code==441) |
                (code==403) |
                (code==483) |
                (code==502) |
                (code==900) |
                (code==901) |
                (code==902) |
                (code==903) |
                (code==904) |
                (code==905) |
                (code==910) |
                (code==911) |
                (code==912) |
                (code==913) |
                (code==914) |
                (code==814) |
                (code==815) |
                (code==816) ;
    }
}
