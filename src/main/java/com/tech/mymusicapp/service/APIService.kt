/*
 * Declares the app's Retrofit HTTP endpoints as one interface: login, registration and OTP,
 * profile, notifications, artists, karaoke, entertainment, songs and albums, ads, and payments.
 * Each method returns an unexecuted Call, and the caller chooses whether to run it synchronously
 * or enqueue it. Most methods take the Authorization header value as a nullable string and forward
 * it unchanged. Form endpoints send fields URL-encoded, and the two upload endpoints send
 * multipart parts with headers supplied as a map. Paths starting with "/" resolve against the host
 * root, while the few without a leading slash resolve relative to the Retrofit base URL's path.
 */
package com.tech.mymusicapp.service

import com.tech.mymusicapp.models.AdsResponse
import com.tech.mymusicapp.models.ArtistDetailResponse
import com.tech.mymusicapp.models.ArtistFollowResponse
import com.tech.mymusicapp.models.ArtistResponse
import com.tech.mymusicapp.models.ChangePswResponse
import com.tech.mymusicapp.models.EntertainmentLikeResponse
import com.tech.mymusicapp.models.EntertainmentResponse
import com.tech.mymusicapp.models.ForgetOtpSuccess
import com.tech.mymusicapp.models.GetKaraokeResponse
import com.tech.mymusicapp.models.ManualPaymentSlipModel
import com.tech.mymusicapp.models.NotiCheckResponse
import com.tech.mymusicapp.models.NotiResponse
import com.tech.mymusicapp.models.NotiUpdateResponse
import com.tech.mymusicapp.models.PaymentMethodModel
import com.tech.mymusicapp.models.ProfileEditResponse
import com.tech.mymusicapp.models.ProfileUpdateResponse
import com.tech.mymusicapp.models.PswResetSuccess
import com.tech.mymusicapp.models.RegisterOtpSuccess
import com.tech.mymusicapp.models.RegisterSuccess
import com.tech.mymusicapp.models.ResendRecoverySuccess
import com.tech.mymusicapp.models.SaveFavSongModel
import com.tech.mymusicapp.models.SaveLikeModel
import com.tech.mymusicapp.models.SaveOfflineSongModel
import com.tech.mymusicapp.models.SuccessResponse
import com.tech.mymusicapp.models.UpdateMobileNoResponse
import com.tech.mymusicapp.models.UserProfileModel
import com.tech.mymusicapp.models.VersionCheckModel
import com.tech.mymusicapp.models.VideoViewerResponse
import com.tech.mymusicapp.models.forgetPswSuccess
import com.tech.mymusicapp.remote_model.Albums
import com.tech.mymusicapp.remote_model.Home
import com.tech.mymusicapp.remote_model.OwnAlbum
import com.tech.mymusicapp.remote_model.PendingAlbum
import com.tech.mymusicapp.remote_model.SongByAlbumId
import com.tech.mymusicapp.remote_model.Songs

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface APIService {

    //Set Noti Status Update
    @GET("api/update_noti_status")
    fun updateNotiStatus(@Header("Authorization") auth: String?) : Call<NotiUpdateResponse>

    // Video View Count
    @FormUrlEncoded
    @POST("/api/entertainment/save_video_viewer")
    fun entertainmentVideoViewer(@Header("Authorization") auth: String?, @Field("entertainment_id") entertainment_id: Int) : Call<VideoViewerResponse>

    // Like Entertainment
    @FormUrlEncoded
    @POST("/api/entertainment/like")
    fun postEntertainmentLike(@Header("Authorization") auth: String?, @Field("entertainment_id") entertainment_id: Int): Call<EntertainmentLikeResponse>

    // Get Entertainment
    @GET("/api/entertainment/list")
    fun getEntertainmentList(@Header("Authorization") auth: String?, @Query("page") page: Int): Call<EntertainmentResponse>


    //Artist Follow
    @FormUrlEncoded
    @POST("/api/artists/follow")
    fun postArtistFollow(@Header("Authorization") auth: String?, @Field("artist_id") artist_id: Int): Call<ArtistFollowResponse>

    //Artist Detail
    @FormUrlEncoded
    @POST("/api/artists/detail")
    fun getArtistDetail(@Header("Authorization") auth: String?, @Field("artist_id") artist_id: Int): Call<ArtistDetailResponse>

    //Artist List
    @GET("/api/artists/list")
    fun getArtistList(@Header("Authorization") auth: String?, @Query("page") page: Int, @Query("artist") artist : String) : Call<ArtistResponse>


    /**
     * pagination ? search for karaoke
     */
    @GET("/api/all_karaoke")
    fun getKaraokeList(@Header("Authorization") auth: String?, @Query("page") page: Int) : Call<GetKaraokeResponse>

    @GET("/api/all_karaoke")
    fun searchKaraoke(@Header("Authorization") auth: String?, @Query("song_name") song_name: String?) : Call<GetKaraokeResponse>

    /**
     * pagination ?  search for artist
     */
    @GET("/api/artists/list")
    fun searchArtist(@Header("Authorization") auth: String?, @Query("artist") artist : String) : Call<ArtistResponse>


    // Get Noti
    @GET("/api/noti_list")
    fun getNotiList(@Header("Authorization") auth: String?) : Call<NotiResponse>

    // checking noti count
    @GET("/api/check_noti")
    fun checkNotiCount(@Header("Authorization") auth: String?) : Call<NotiCheckResponse>

    // version check
    @Headers("Accept:application/json")
    @GET("/api/appversion")
    fun getAppVersion() : Call<VersionCheckModel>

    //Fb Login
    @FormUrlEncoded
    @POST("/api/facebook/login")
    fun fblogin(@Field("provider_key") provider_key : String, @Field("provider_name") provider_name : String,
                @Field("nick_name") nick_name : String, @Field("email") email : String?): Call<SuccessResponse>

    //Google Login
    @FormUrlEncoded
    @POST("/api/google/login")
    fun googleLogin(@Field("provider_key") provider_key : String, @Field("provider_name") provider_name : String,
                @Field("nick_name") nick_name : String, @Field("email") email : String): Call<SuccessResponse>

    /**
     * Mobile App API
     */
    // CheckOtp for Forget Password
    @FormUrlEncoded
    @POST("/api/check_recovery_code")
    fun forgetPswOtpSend(@Field("mobile_no") mobile_no : String,
                         @Field("otp_code") otp_code : String): Call<ForgetOtpSuccess>

    // Resend Recovery Code API
    @FormUrlEncoded
    @POST("/api/resend_recovery_code")
    fun resendRecoveryCode(@Field("mobile_no") mobile_no : String): Call<ResendRecoverySuccess>

    // ForgetPSW Key Send into Mobile API
    @FormUrlEncoded
    @POST("/api/forget_password")
    fun forgetPsw(@Field("mobile_no") mobile_no : String): Call<forgetPswSuccess>

    // Register CheckOtp
    @FormUrlEncoded
    @POST("/api/check_register_otp")
    fun checkRegisterOtp(@Field("mobile_no") mobile_no : String,
                         @Field("otp_code") otp_code : String): Call<RegisterOtpSuccess>

    // Resend OTP Code API
    @FormUrlEncoded
    @POST("/api/resend_otp_code")
    fun resendOtpCode(@Field("mobile_no") mobile_no : String): Call<RegisterSuccess>

    // Change Psw
    @FormUrlEncoded
    @POST("/api/user/change_password")
    fun changePsw(
        @Header("Authorization") auth:String?,
        @Field("current_password") current_password: String,
        @Field("new_password") new_password: String,
        @Field("confirm_password") confirm_password: String) : Call<ChangePswResponse>

    // Reset Psw
    @FormUrlEncoded
    @POST("/api/reset_password")
    fun pswReset(@Field("mobile_no") mobile_no : String,@Field("new_password") new_password : String,
                 @Field("confirm_password") confirm_password : String,@Field("otp_code") otp_code : String): Call<PswResetSuccess>

    // Calling for Advertisement API
    @GET("/api/advertisement")
    fun getAds(@Header("Authorization") auth:String?): Call<AdsResponse>

    // Save OfflineSong
    @FormUrlEncoded
    @POST("/api/save_offline_song")
    fun saveOfflineSong(@Header("Authorization") auth:String?, @Field("song_id") song_id: Int): Call<SaveOfflineSongModel>

    // Save Favourite Song
    @FormUrlEncoded
    @POST("/api/save_favourite_song")
    fun saveFavSong(@Header("Authorization") auth:String?, @Field("song_id") song_id: Int): Call<SaveFavSongModel>

    // FavSong Of Current User
    @Headers("Accept:application/json")
    @GET("/api/all_favourite_song")
    fun getAllFavSongs(@Header("Authorization") auth:String?): Call<Songs>

    // User Profile
    @GET("/api/user")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun get(@Header("Authorization") auth:String?): Call<ResponseBody>

    // User Profile
    @GET("/api/user")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun getUserProfile(@Header("Authorization") auth:String?): Call<UserProfileModel>

    // edit profile image
    @Multipart
    @POST("/api/user/profile_image_edit")
    fun editPhoto(@HeaderMap token: Map<String,String>, @Part avator: MultipartBody.Part): Call<ProfileEditResponse>


    // Login Sending Phone & pw to API
    @FormUrlEncoded
    @POST("/api/login")
    fun login(
        @Field("mobile_no") mobile_no : String,
        @Field("password") password : String
    ): Call<SuccessResponse>

    // Register HTTP POST method
    @FormUrlEncoded
    @POST("/api/register")
    fun register(@Field("nick_name") nick_name : String,
                 @Field("mobile_no") mobile_no : String, @Field("password") password : String,
                 @Field("password_confirm") password_confirm: String): Call<RegisterSuccess>

    // HomeData
    @Headers("Accept:application/json")
    @GET("/api/home")
    fun getHomeData(@Header("Authorization") auth:String?): Call<Home>


    // PAYMENT API FOR MM CODA
    @FormUrlEncoded
    @POST("/api/payment/coda/pay")
    fun payWithCoda(@Header("Authorization") auth:String?, @Field("album_id") album_id: String,
                    @Field("amount") amount: String, @Field("payment_option") payment_option: String,
                    @Field("payment_method_id") payment_method_id: String) : Call<ResponseBody>


    // PAYMENT API FOR MM 2c2p
    @FormUrlEncoded
    @POST("/api/payment/2c2p/pay")
    fun paymentTwoCtwoP(@Header("Authorization") auth:String?, @Field("album_id") album_id: String,
                        @Field("amount") amount: String, @Field("payment_option") payment_option: String,
                        @Field("payment_method_id") payment_method_id: String) : Call<ResponseBody>

    // PAYMENT SETTING API
    @Headers("Accept:application/json")
    @GET("api/payment_method")
    fun getPaymentMethod(@Header("Authorization") auth:String?): Call<PaymentMethodModel>

    // Profile Update
    @FormUrlEncoded
    @POST("/api/user/update")
    fun saveProfile(
        @Header("Authorization") auth:String?,
        @Field("nick_name") nick_name: String,
        @Field("email") email: String,
        @Field("gender") gender: String,
        @Field("dob") dob: String,
        @Field("address") address: String,
        @Field("city") city: String,
        @Field("country") country: String): Call<ProfileUpdateResponse>

    // Manual Payment Slip
    @Multipart
    @POST("/api/manual_payment")
    fun uploadPaymentSlip(@HeaderMap token: Map<String,String>, @Part payment_screenshot: MultipartBody.Part, @Part("amount") amount: RequestBody,
                          @Part("album_id") album_id: RequestBody,
                          @Part("payment_method_id") payment_method_id: RequestBody): Call<ManualPaymentSlipModel>

    // Update Phone No
    @FormUrlEncoded
    @POST("api/user/update_phone_no")
    fun updatePhoneNO(
        @Header("Authorization") auth:String?,
        @Field("mobile_no") mobile_no: String): Call<UpdateMobileNoResponse>

    // Save Like Btn
    @FormUrlEncoded
    @POST("/api/save_like_album")
    fun saveLike(
        @Header("Authorization") auth:String?,
        @Field("album_id") album_id: String): Call<SaveLikeModel>


    // Songs of an Album
    @Headers("Accept:application/json")
    @GET("/api/songs/{id}")
    fun getSongByAlbumId(@Header("Authorization") auth:String?,
                         @Path("id") id: Int): Call<SongByAlbumId>

    // getAllSongs
    @Headers("Accept:application/json")
    @GET("/api/all_song")
    fun getAllSongs(@Header("Authorization") auth:String?): Call<Songs>

    // All Video Albums
    @Headers("Accept:application/json")
    @GET("/api/albums/video")
    fun getAllMVAlbums(@Header("Authorization") auth:String?): Call<Albums>

    // All Video
    @Headers("Accept:application/json")
    @GET("/api/all_video")
    fun getAllMvSongs(@Header("Authorization") auth:String?): Call<Songs>

    // All Audio Albums
    @Headers("Accept:application/json")
    @GET("/api/albums/audio")
    fun getAllAudioAlbums(@Header("Authorization") auth:String?): Call<Albums>

    // Pending Audio Albums
    @Headers("Accept:application/json")
    @GET("/api/pending_album/audio")
    fun getPendingAudioAlbums(@Header("Authorization") auth:String?): Call<PendingAlbum>

    // Pending MV Albums
    @Headers("Accept:application/json")
    @GET("/api/pending_album/video")
    fun getPendingMVAlbums(@Header("Authorization") auth:String?): Call<PendingAlbum>

    // Own Audio Albums
    @Headers("Accept:application/json")
    @GET("/api/own_album/audio")
    fun getOwnAudioAlbums(@Header("Authorization") auth:String?): Call<OwnAlbum>

    // Own MV Albums
    @Headers("Accept:application/json")
    @GET("/api/own_album/video")
    fun getOwnMVAlbums(@Header("Authorization") auth:String?): Call<OwnAlbum>

}
