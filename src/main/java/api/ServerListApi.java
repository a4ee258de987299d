package api;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The servers an enterprise can be reached through: its main server and its acceleration ones.
 */
public interface ServerListApi {

    @GET("app/server_list")
    Observable<ServerListResult> getServerList(@Query("server_id") String serverId);

    /** return_code 0 with main and acceleration_server; current_server names the one asked. */
    class ServerListResult {
        public int return_code;
        public String message;
        public String current_server;
        public String main;
        public List<String> acceleration_server = new ArrayList<>();
    }
}
