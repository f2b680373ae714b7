/*
 * Declares the server's REST endpoints; create hands them to Retrofit, which builds the
 * implementation. Calls that return Observable run when subscribed, through the RxJava 2 adapter;
 * calls that return Call are run by the caller with execute or enqueue. Form-encoded calls send
 * @Field pairs and multipart calls send @Part bodies, and in both a null argument is left out of
 * the request, which is what the nullable overloads and optional parts rely on. Paths are relative
 * to the base URL given to create, so the same interface also serves the token and call-log
 * endpoints under other bases.
 */
package com.app.messia.connection

import com.app.messia.model.response.BaseResponse
import com.app.messia.model.response.CallLogsResponse
import com.app.messia.model.response.CreateProfileResponse
import com.app.messia.model.response.CreateUserResponse
import com.app.messia.model.response.GroupDetailsResponse
import com.app.messia.model.response.LogoutResponse
import com.app.messia.model.response.OtpVerificationResponse
import com.app.messia.model.response.ResendOtpResponse
import com.app.messia.model.response.SearchUserResponse
import com.app.messia.model.response.SyncAllContactResponse
import com.app.messia.model.response.UpdateSettingResponse
import com.app.messia.model.response.UploadFileResponse
import com.app.messia.model.response.UserDetailsReponse
import com.app.messia.model.response.UserGroupsResponse
import com.app.messia.util.ServerSettings

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

import java.util.concurrent.TimeUnit

/**
 * The app's REST calls. `token` is the user's access token, sent as the Authorization header.
 * Member lists go as a list's toString(), e.g. "[3, 7]".
 */
interface ApiService {

    /**
     * Both createUser overloads post to the same endpoint: this one carries an email, the next one
     * a mobile number and country code.
     */
    @FormUrlEncoded
    @POST("createUser")
    fun createUser(@Field("signup_type") signupType: String, @Field("device_type") deviceType: Int,
                   @Field("device_token") deviceToken: String, @Field("email") email: String): Observable<CreateUserResponse>

    @FormUrlEncoded
    @POST("createUser")
    fun createUser(@Field("signup_type") signupType: String, @Field("device_type") deviceType: Int,
                   @Field("device_token") deviceToken: String, @Field("mobile") mobile: String,
                   @Field("country_code") countryCode: String): Observable<CreateUserResponse>

    /**
     * The OTP is checked with the same signup_type as sign-up; in the mobile overload below, a
     * null mobile is left out of the form.
     */
    @FormUrlEncoded
    @POST("otpVerification")
    fun otpVerification(@Field("signup_type") signupType: String, @Field("email") email: String,
                        @Field("otp") otp: String): Observable<OtpVerificationResponse>

    @FormUrlEncoded
    @POST("otpVerification")
    fun otpVerification(@Field("signup_type") signupType: String, @Field("mobile") mobile: Long?,
                        @Field("otp") otp: String): Observable<OtpVerificationResponse>

    /**
     * Resending by email needs no country code; the overload below sends mobile and country code
     * instead.
     */
    @FormUrlEncoded
    @POST("resendOtp")
    fun resendOtp(@Field("signup_type") signupType: String, @Field("email") email: String): Observable<ResendOtpResponse>

    @FormUrlEncoded
    @POST("resendOtp")
    fun resendOtp(@Field("signup_type") signupType: String, @Field("mobile") mobile: Long?,
                  @Field("country_code") countryCode: String): Observable<ResendOtpResponse>

    /**
     * The image part is required here but nullable in editProfile; each null text part, such as
     * bio, is left out.
     */
    @Multipart
    @POST("createProfile")
    fun createProfile(@Header("Authorization") token: String, @Part profileImage: MultipartBody.Part,
                      @Part("user_id") userId: RequestBody, @Part("first_name") firstName: RequestBody,
                      @Part("last_name") lastName: RequestBody, @Part("user_name") userName: RequestBody?,
                      @Part("email") email: RequestBody?, @Part("country_code") countryCode: RequestBody?,
                      @Part("mobile") mobile: RequestBody?, @Part("landline") landLine: RequestBody?,
                      @Part("bio") bio: RequestBody?): Observable<CreateProfileResponse>

    /**
     * Called without a new image, the request carries only the text parts.
     */
    @Multipart
    @POST("editProfile")
    fun editProfile(@Header("Authorization") token: String, @Part profileImage: MultipartBody.Part?,
                    @Part("user_id") userId: RequestBody, @Part("first_name") firstName: RequestBody,
                    @Part("last_name") lastName: RequestBody, @Part("user_name") userName: RequestBody?,
                    @Part("email") email: RequestBody?, @Part("country_code") countryCode: RequestBody?,
                    @Part("mobile") mobile: RequestBody?, @Part("landline") landLine: RequestBody?,
                    @Part("bio") bio: RequestBody?): Observable<CreateProfileResponse>

    /**
     * The query goes as a form field together with an integer type.
     */
    @FormUrlEncoded
    @POST("searchUser")
    fun searchUser(@Header("Authorization") token: String, @Field("query") query: String,
                   @Field("type") type: Int): Observable<SearchUserResponse>

    @FormUrlEncoded
    @POST("logout")
    fun logout(@Header("Authorization") token: String, @Field("user_id") userId: Int): Observable<LogoutResponse>

    /**
     * A null setting is left out of the request.
     */
    @FormUrlEncoded
    @POST("updateSetting")
    fun updateSetting(@Header("Authorization") token: String, @Field("type") type: String,
                      @Field("sound_settings") sound_settings: Int? = null,
                      @Field("notification_settings") notification_settings: Int? = null): Observable<UpdateSettingResponse>

    /**
     * Both lists go as already serialized strings; the result is a Call, so the caller chooses
     * between a blocking and a queued run.
     */
    @FormUrlEncoded
    @POST("syncAllContacts")
    fun syncAllContacts(@Header("Authorization") token: String, @Field("mobile_json_array") mobileJsonArray: String,
                        @Field("email_json_array") emailJsonArray: String): Call<SyncAllContactResponse>

    /**
     * user_id travels in the query string of this GET.
     */
    @GET("getUserDetails")
    fun getUserDetails(@Header("Authorization") token: String, @Query("user_id") userId: Int): Call<UserDetailsReponse>

    @GET("getUserGroups")
    fun getUserGroups(@Header("Authorization") token: String): Call<UserGroupsResponse>

    /**
     * The group id is a String here, as in every group call below.
     */
    @GET("groupDetails")
    fun groupDetails(@Header("Authorization") token: String, @Query("group_id") groupId: String): Call<GroupDetailsResponse>

    /**
     * Each text value is its own RequestBody part; a null group image sends no image part.
     */
    @Multipart
    @POST("createGroup")
    fun createGroup(@Header("Authorization") token: String, @Part("group_id") groupId: RequestBody,
                    @Part("group_name") groupName: RequestBody, @Part("members") members: RequestBody,
                    @Part groupImage: MultipartBody.Part?): Observable<GroupDetailsResponse>

    /**
     * Kotlin callers may leave out the image, which then defaults to null and sends no image part.
     */
    @Multipart
    @POST("editGroup")
    fun editGroup(@Header("Authorization") token: String, @Part("group_id") groupId: RequestBody,
                  @Part("group_name") groupName: RequestBody,
                  @Part groupImage: MultipartBody.Part? = null): Observable<GroupDetailsResponse>

    /**
     * Unlike createGroup, this call sends the members as a form field, not a multipart part.
     */
    @FormUrlEncoded
    @POST("addMembersToGroup")
    fun addMemebersToGroup(@Header("Authorization") token: String, @Field("group_id") groupId: String,
                           @Field("members") members: String): Observable<GroupDetailsResponse>

    /**
     * The member to remove is identified by an integer user id next to the String group id.
     */
    @FormUrlEncoded
    @POST("removeMember")
    fun removeMember(@Header("Authorization") token: String, @Field("group_id") groupId: String,
                     @Field("user_id") userId: Int): Observable<GroupDetailsResponse>

    @FormUrlEncoded
    @POST("leaveGroup")
    fun leaveGroup(@Header("Authorization") token: String, @Field("group_id") groupId: String): Observable<GroupDetailsResponse>

    @FormUrlEncoded
    @POST("deleteGroup")
    fun deleteGroup(@Header("Authorization") token: String, @Field("group_id") groupId: String): Observable<BaseResponse>

    @FormUrlEncoded
    @POST("notifyUser")
    fun notifyUser(@Header("Authorization") token: String, @Field("user_id") userId: Int): Observable<BaseResponse>

    /**
     * The two jids go as text parts; a null file or thumbnail is left out of the request.
     */
    @Multipart
    @POST("uploadFile")
    fun uploadFile(@Header("Authorization") token: String, @Part("from_jid") fromJid: RequestBody,
                   @Part("to_jid") toJid: RequestBody, @Part file: MultipartBody.Part?,
                   @Part thumbnail: MultipartBody.Part?): Call<UploadFileResponse>

    /**
     * Voice token server (base "http://<host>/voiceCall/"): the token comes back as plain text.
     */
    @GET("accessToken")
    fun getTwillioAccessToken(@Query("identity") identity: String): Call<String>

    /**
     * Twilio's call list (base ServerSettings.TWILIO_API), calls to / from a "client:user_<id>".
     */
    @GET("2010-04-01/Accounts/stub/Calls.json")
    fun getAllIncomingCallLogs(@Query("To") to: String): Call<CallLogsResponse>

    /**
     * Same path as the incoming list, but filtered by the calling side through From instead of To.
     */
    @GET("2010-04-01/Accounts/stub/Calls.json")
    fun getAllOutgoingCallLogs(@Query("From") from: String): Call<CallLogsResponse>

    companion object {

        /**
         * The scalars converter comes ahead of Gson so that a String reply is taken as plain text.
         */
        fun create(baseUrl: String = "http://${ServerSettings.HOST}/messia/public/api/",
                   connectTimeoutInSec: Long = 10, readTimeoutInSec: Long = 10, writeTimeoutInSec: Long = 10): ApiService {
            // Each call to create builds a new client and Retrofit instance; all three timeouts
            // default to 10 seconds.
            val client = OkHttpClient.Builder()
                    .connectTimeout(connectTimeoutInSec, TimeUnit.SECONDS)
                    .readTimeout(readTimeoutInSec, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeoutInSec, TimeUnit.SECONDS)
                    .build()
            // Retrofit rejects a base URL that does not end in "/", and the relative paths above
            // resolve under it.
            return Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(ApiService::class.java)
        }
    }
}
