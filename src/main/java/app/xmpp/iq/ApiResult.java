package app.xmpp.iq;

import java.util.ArrayList;

import json.JsonKey;

public class ApiResult{
    @JsonKey(value = "return_code")
    public int returnCode;
    @JsonKey(value = "description")
    public String description;
    @JsonKey(value = "members")
    public ArrayList<String> members;
}
