/*
 * Holds a reply that Gson maps from JSON: a numeric return code, a text description and a list of
 * member strings.
 */
package app.xmpp.iq;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class ApiResult{
    @SerializedName(value = "return_code")
    public int returnCode;
    @SerializedName(value = "description")
    public String description;
    @SerializedName(value = "members")
    public ArrayList<String> members;
}
