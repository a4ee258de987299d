package api;

import java.util.Map;

import ak.im.module.Server;
import io.reactivex.Observable;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The application server's account-name lookup: the account name behind a phone number, an id or
 * another login key (type), checked with its password.
 */
public interface UserNameApi {

    @FormUrlEncoded
    @POST("app/get_username")
    Observable<Result> getUserName(@FieldMap Map<String, String> params);

    /** code 0 with success true carries the account name; server is the server asked. */
    class Result {
        public int code;
        public String message;
        public boolean success;
        public String username;
        public transient Server server;
    }
}
