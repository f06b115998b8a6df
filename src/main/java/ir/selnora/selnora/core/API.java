/*
 * Declares the tracking server's endpoints as Retrofit methods. ServiceGenerator.createService
 * turns this interface into an implementation, and ApplicationLoader.init keeps it in Cache.api.
 * Each path is relative to the server address. A method only builds a Call: nothing is sent until
 * the caller executes or enqueues it, and enqueued callbacks come back on the main thread. Gson
 * reads each response body into the declared return type, and Retrofit writes each parameter out
 * as text.
 */
package ir.selnora.selnora.core;

import ir.selnora.selnora.core.model.Address;
import ir.selnora.selnora.core.model.Empty;
import ir.selnora.selnora.core.model.Event;
import ir.selnora.selnora.core.model.Geofence;
import ir.selnora.selnora.core.model.Instance;
import ir.selnora.selnora.core.model.KeyValue;
import ir.selnora.selnora.core.model.Message;
import ir.selnora.selnora.core.model.Pm;
import ir.selnora.selnora.core.model.Position;
import ir.selnora.selnora.core.model.Positions;
import ir.selnora.selnora.core.model.Stops;
import ir.selnora.selnora.core.model.SummaryReport;
import ir.selnora.selnora.core.model.TicketCreate;
import ir.selnora.selnora.core.model.Tickets;
import ir.selnora.selnora.core.model.Users;
import ir.selnora.selnora.core.model.Verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The tracking server's REST API. Reads are GETs with query parameters; writes are form POSTs. The
 * signed-in user's user_id and api_key go along as headers (ServiceGenerator).
 */
public interface API {

    /**
     * Form fields go out URL-encoded in the body, and Retrofit leaves a null String field out
     * entirely rather than sending it empty.
     */
    @FormUrlEncoded
    @POST("verifyPhone")
    Call<Empty> verifyPhone(@Field("phone") String phone, @Field("kind") String kind);

    /**
     * Query values are added to the URL, so the phone and code of this GET appear in the request
     * line.
     */
    @GET("getInstances")
    Call<List<Instance>> getInstances(@Query("phone") String phone, @Query("code") String code);

    /**
     * fcmToken is null when none was stored, because ApplicationLoader.init reads it with a null
     * default, and Retrofit then drops the field; sdkInt goes out as decimal text.
     */
    @FormUrlEncoded
    @POST("loginByCode")
    Call<Verify> loginByCode(@Field("userid") String userid, @Field("code") String code, @Field("fcmtoken") String fcmToken,
                             @Field("platform") String platform, @Field("sdk") int sdkInt, @Field("lang") String lang);

    /**
     * The key travels in the body here, while ServiceGenerator adds the userid and apikey headers
     * only once both values are stored.
     */
    @FormUrlEncoded
    @POST("loginByKey")
    Call<Verify> loginByKey(@Field("userid") String userId, @Field("apikey") String apiKey, @Field("sdk") int sdkInt);

    /**
     * Answers with the same Verify type as both logins.
     */
    @GET("getDevices")
    Call<Verify> getDevices(@Query("userid") String userId);

    @FormUrlEncoded
    @POST("updateUser")
    Call<Empty> updateUser(@Field("userid") String userId, @Field("name") String fullName, @Field("email") String email);

    @FormUrlEncoded
    @POST("initDevice")
    Call<Empty> initDevice(@Field("serial") String serial, @Field("master") String masterUserid, @Field("simphone") String simPhone);

    @FormUrlEncoded
    @POST("setGuarantee")
    Call<Empty> setGuarantee(@Field("imei") String imei, @Field("name") String ownerName, @Field("plateid") String plateid);

    @GET("getLastPosition")
    Call<Position> getLastPosition(@Query("imei") String imei);

    /**
     * getEvents, getStopsReport and getSummaryReport take the same pair of long from and to
     * values, and getPm takes only from.
     */
    @GET("getPositions")
    Call<Positions> getPositions(@Query("imei") String imei, @Query("from") long from, @Query("to") long to);

    @GET("getEvents")
    Call<List<Event>> getEvents(@Query("imei") String imei, @Query("from") long from, @Query("to") long to);

    /**
     * Paged by limit and offset from a before cutoff, which is an int, unlike the long from and to
     * of the range calls.
     */
    @GET("getEventsLazy")
    Call<List<Event>> getEventsLazy(@Query("imei") String imei, @Query("before") int timestampSec, @Query("limit") int limit, @Query("offset") int offset);

    /**
     * Each boolean goes out as true or false and each int as decimal text; sortField and sortDir
     * pass through as given.
     */
    @GET("getStopsReport")
    Call<Stops> getStopsReport(@Query("imei") String imei, @Query("from") long from, @Query("to") long to,
                               @Query("minduration") int minDuration, @Query("maxduration") int maxDuration,
                               @Query("ignition") boolean ignition, @Query("moving") boolean moving,
                               @Query("sort") String sortField, @Query("order") String sortDir,
                               @Query("limit") int limit, @Query("offset") int offset);

    @GET("getSummaryReport")
    Call<SummaryReport> getSummaryReport(@Query("imei") String imei, @Query("from") long from, @Query("to") long to, @Query("count") int count);

    @GET("getAddress")
    Call<Address> getAddress(@Query("positionid") long positionid);

    @GET("getDailySpeed")
    Call<List<KeyValue>> getDailySpeed(@Query("imei") String imei);

    @GET("getDailyVoltage")
    Call<List<KeyValue>> getDailyVoltage(@Query("imei") String imei);

    /**
     * Gson reads a bare JSON true or false body straight into Boolean.
     */
    @GET("checkPowerCommand")
    Call<Boolean> checkPowerCommand(@Query("imei") String imei, @Query("state") String state);

    @FormUrlEncoded
    @POST("addCommand")
    Call<Empty> addCommand(@Field("imei") String imei, @Field("command") String command, @Field("params") String params);

    /**
     * Raw HashMap, so Gson fills it with untyped values: JSON numbers arrive as Double (5 reads
     * back as 5.0) and nested objects as maps.
     */
    @GET("getDeviceConfig")
    Call<HashMap> getDeviceConfig(@Query("imei") String imei);

    /**
     * One form field per DeviceConfig member, with the same nine names.
     */
    @FormUrlEncoded
    @POST("setDeviceConfig")
    Call<Empty> setDeviceConfig(@Field("imei") String imei, @Field("name") String name, @Field("brand") String brand, @Field("type") String type,
                                @Field("color") String color, @Field("email") String email, @Field("phonenumber") String phonenumber,
                                @Field("plateid") String plateid, @Field("datasendmode") String datasendmode);

    @GET("getDeviceNotifs")
    Call<HashMap> getDeviceNotifs(@Query("imei") String imei);

    /**
     * One field per DeviceNotif member: minvoltage is written as Java double text, so 11500 goes
     * out as 11500.0; maxspeed goes as an int and each of the thirteen switches as true or false.
     */
    @FormUrlEncoded
    @POST("setDeviceNotifs")
    Call<Empty> setDeviceNotifs(@Field("imei") String imei, @Field("minvoltage") double minvoltage, @Field("lowvoltage") boolean lowvoltage,
                                @Field("maxspeed") int maxspeed, @Field("overspeed") boolean overspeed, @Field("towing") boolean towing,
                                @Field("geofenceenter") boolean geofenceenter, @Field("geofenceexit") boolean geofenceexit,
                                @Field("duepms") boolean duepms, @Field("engineon") boolean engineon, @Field("engineoff") boolean engineoff,
                                @Field("batterydisconnected") boolean batterydisconnected, @Field("idling") boolean idling,
                                @Field("alarmburglar") boolean alarmburglar, @Field("unplug") boolean unplug, @Field("greendriving") boolean greendriving);

    /**
     * Each geofence arrives as its own untyped map inside the list.
     */
    @GET("getGeofences")
    Call<ArrayList<HashMap>> getGeofences(@Query("imei") String imei, @Query("name") String name);

    /**
     * Answers with a Geofence rather than Empty; shape and attributes are plain strings passed as
     * given.
     */
    @FormUrlEncoded
    @POST("setGeofence")
    Call<Geofence> setGeofence(@Field("geofenceid") int geofenceid, @Field("imei") String imei, @Field("description") String description,
                               @Field("name") String name, @Field("shape") String shape, @Field("latitude") double latitude,
                               @Field("longitude") double longitude, @Field("radius") int radius, @Field("attributes") String attributes);

    @FormUrlEncoded
    @POST("deleteGeofence")
    Call<Empty> deleteGeofence(@Field("geofenceid") int geofenceid);

    @GET("getUsers")
    Call<Users> getUsers(@Query("imei") String imei);

    @FormUrlEncoded
    @POST("setMaster")
    Call<Empty> setMaster(@Field("imei") String imei, @Field("userid") String userid, @Field("flag") boolean flag);

    @FormUrlEncoded
    @POST("addUserToGroup")
    Call<Empty> addUserToGroup(@Field("userid") String userid, @Field("imei") String imei);

    @FormUrlEncoded
    @POST("removeUserFromGroup")
    Call<Empty> removeUserFromGroup(@Field("userid") String userid, @Field("imei") String imei);

    @FormUrlEncoded
    @POST("addPms")
    Call<Empty> addPms(@Field("imei") String imei, @Field("pmkeys") String pmkeys);

    /**
     * The Java names differ from the wire names: timeThreshold is sent as timethreshold and
     * distanceThreshold as odometerthreshold.
     */
    @FormUrlEncoded
    @POST("setPmConfig")
    Call<Empty> setPmConfig(@Field("imei") String imei, @Field("pmkey") String pmkey, @Field("timethreshold") int timeThreshold,
                            @Field("odometerthreshold") int distanceThreshold);

    @FormUrlEncoded
    @POST("deletePmConfig")
    Call<Empty> deletePmConfig(@Field("imei") String imei, @Field("pmkey") String pmkey);

    @GET("getPm")
    Call<List<Pm>> getPm(@Query("imei") String imei, @Query("pmkey") String pmkey, @Query("from") long from);

    /**
     * offset comes before limit in this signature, the reverse of getEventsLazy and
     * getStopsReport, so the two int arguments swapped still compile.
     */
    @GET("getTickets")
    Call<Tickets> getTickets(@Query("offset") int offset, @Query("limit") int limit);

    @FormUrlEncoded
    @POST("createTicket")
    Call<TicketCreate> createTicket(@Field("subject") String subject, @Field("body") String body, @Field("receiverid") String receiverId,
                                    @Field("type") String type);

    @GET("getMessages")
    Call<List<Message>> getMessages(@Query("ticketid") int ticketid);

    @FormUrlEncoded
    @POST("sendMessage")
    Call<Empty> sendMessage(@Field("ticketid") int ticketid, @Field("body") String body);
}
