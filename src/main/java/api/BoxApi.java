package api;

import java.util.HashMap;

import ak.im.module.BaseReturn;
import ak.im.module.BoxInfoBean;
import ak.im.module.BoxMemberListBean;
import ak.im.module.ServerInfoReturn;
import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The box (private server) endpoints: checking the box's master code, managing its members, and
 * linking boxes with each other (requests to add another box, their records and answers).
 */
public interface BoxApi {

    /** The box's info when code is its master's code. */
    @GET("app/box/check_master")
    Observable<BoxInfoBean> checkBoxMaster(@Query("code") String code);

    /** op "list" (params index, len) or "add" (mobile, akeyid, name, sex, password). */
    @FormUrlEncoded
    @POST("app/box/member")
    Observable<BoxMemberListBean> boxMemberManager(@Field("access_token") String accessToken, @Field("op") String op,
                                                   @FieldMap java.util.Map<String, Object> params);

    /** The requests of other boxes to link with this one, waiting for an answer. */
    @GET("app/box/other/requests")
    Observable<ServerInfoReturn> requestOtherBoxInfo(@Query("access_token") String accessToken);

    /** The boxes linked with this one, and the answered requests. */
    @GET("app/box/other/records")
    Observable<ServerInfoReturn> getRecordInfo();

    /** Unlinks the box (server id), or all of them with "all". */
    @FormUrlEncoded
    @POST("app/box/other/delete")
    Observable<BaseReturn> deleteOtherBox(@Field("access_token") String accessToken, @Field("server_id") String serverId);

    /** Resets the count of unanswered requests from the box (server id), or from all with "all". */
    @FormUrlEncoded
    @POST("app/box/other/clear_req")
    Observable<ServerInfoReturn> clearReq(@Field("server_id") String serverId);

    /** Asks the box (server id) to link, with an introduction and who may add friends across. */
    @FormUrlEncoded
    @POST("app/box/other/apply")
    Observable<BaseReturn> applyOtherBox(@Field("access_token") String accessToken, @Field("server_id") String serverId,
                                         @Field("introduce") String introduce, @Field("allow_self_add_friend") String allowSelf,
                                         @Field("allow_other_add_friend") String allowOther);

    /** Changes who may add friends across with the linked box. */
    @FormUrlEncoded
    @POST("app/box/other/change")
    Observable<BaseReturn> changeOtherBox(@Field("access_token") String accessToken, @Field("server_id") String serverId,
                                          @Field("allow_self_add_friend") String allowSelf,
                                          @Field("allow_other_add_friend") String allowOther);

    /** Withdraws my request to the box. */
    @FormUrlEncoded
    @POST("app/box/other/cancel")
    Observable<BaseReturn> cancelOtherBox(@Field("access_token") String accessToken, @Field("server_id") String serverId);

    /** Answers the box's request: type "OK" or "NO". */
    @FormUrlEncoded
    @POST("app/box/other/operate")
    Observable<BaseReturn> operateOtherBox(@Field("access_token") String accessToken, @Field("server_id") String serverId,
                                           @Field("type") String type, @Field("allow_self_add_friend") String allowSelf,
                                           @Field("allow_other_add_friend") String allowOther);
}
