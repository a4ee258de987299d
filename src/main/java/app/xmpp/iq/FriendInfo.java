/*
 * Holds a friend entry's name, id, nick and friend strings as a plain mutable value with getters
 * and setters.
 */
package app.xmpp.iq;

public class FriendInfo {
    private String name,asimId,nick,friend;
    /**
     * All four fields start as null, and toString then prints each of them as the text null.
     */
    public FriendInfo(){
        this.name = null;
        this.asimId = null;
        this.nick = null;
        this.friend = null;
    }
    public FriendInfo(String name,String id,String nick,String friend){
        this.name = name;
        this.asimId = id;
        this.nick = nick;
        this.friend = friend;
    }
    public String getmAsimId(){
        return this.asimId;
    }
    public String getmFriend(){
        return this.friend;
    }
    public String getmName() {
        return this.name;
    }
    public String getmNick(){
        return this.nick;
    }
    public void setmAsimId(String id){
        this.asimId = id;
        return ;
    }
    public void setmFriend(String friend){
        this.friend = friend;
        return ;
    }
    public void setmName(String name){
        this.name = name;
        return ;
    }
    public void setmNick(String nick){
        this.nick = nick;
        return ;
    }
    @Override
    public String toString(){
        // Puts all four fields on one line, for example "Name :a , Nick :b , AsimId :c , Friend
        // :d".
        return "Name :"+ this.name + " , Nick :"+ this.nick+" , AsimId :"+this.asimId+" , Friend :" + this.friend;
    }
}
