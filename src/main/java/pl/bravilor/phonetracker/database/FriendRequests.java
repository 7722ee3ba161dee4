/*
 * Holds one friend-request row: a database id plus name, key and status strings. The data source's
 * row mapper fills it, and its insert writes it back.
 */
package pl.bravilor.phonetracker.database;

public class FriendRequests {
    private long id;
    private String friendkey;
    private String friendname;
    private String friendstatus;

    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }

    public String getFriendName() {
        return friendname;
    }
    public void setFriendName(String name) {
        this.friendname = name;
    }

    public String getFriendKey() {
        return friendkey;
    }
    public void setFriendKey(String key) {
        this.friendkey = key;
    }
    public String getFriendStatus() {
        return friendstatus;
    }
    public void setFriendStatus(String status) {
        this.friendstatus = status;
    }

    @Override
    public String toString() {
        // Puts name and key on the first line and the status on the next, separated by CRLF. A
        // null field appears as the text "null" because of string concatenation.
        String result = friendname + " - " + friendkey + "\r\n"
                + friendstatus;
        return result;
    }
}
