/*
 * Declares the Retrofit endpoints that Api forwards to. Methods with @Url take a full or relative
 * URL on each call, while the search and upload methods build fixed paths against the client's
 * base URL. Return types differ: String bodies, a Deferred, a Call, a Response or a parsed
 * JsonElement, so each client needs converters and call adapters able to produce them.
 */
package com.ixvivo.net.network

import com.google.gson.JsonElement
import java.util.HashMap
import kotlinx.coroutines.Deferred
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Url

interface ApiInterface {
    @GET
    suspend fun getHtmlWithHeader(
        @Url url: String,
        @HeaderMap header: Map<String, String>
    ): String?

    @GET
    fun getDataList(@Url url: String): Deferred<JsonElement>

    /**
     * A Call sends nothing until execute or enqueue runs.
     */
    @GET
    fun getDataFromUrl(@Url url: String): Call<JsonElement>

    /**
     * Response keeps the status code and headers, so non-2xx replies come back without throwing,
     * unlike suspend methods returning a bare body, which throw HttpException.
     */
    @GET
    suspend fun getDataResponse(@Url url: String): Response<JsonElement>

    @GET
    suspend fun getHtmlFull(@Url urlRequest: String): String?

    @GET
    suspend fun getHtml(@Url urlRequest: String): String?

    @FormUrlEncoded
    @POST
    suspend fun getHtmlPost(
        @Url urlRequest: String,
        @FieldMap fields: HashMap<String, String>
    ): String?

    @GET("/search/{episode}/{imdbid}/{season}/{language}")
    suspend fun getOpenSubTvShows(
        @Path("episode") episode: String,
        @Path("season") season: String,
        @Path("imdbid") imdb: String,
        @Path("language") language: String,
        @Header("user-agent") userAgent: String
    ): JsonElement

    /**
     * Path values are URL-encoded, so a "/" in query becomes %2F rather than a new path segment.
     */
    @GET("/search/{query}/{language}")
    suspend fun searchByQueryMovie(
        @Path("query") query: String,
        @Path("language") language: String,
        @Header("user-agent") token: String
    ): JsonElement

    /**
     * The URL order is episode, query, season, language, whatever order the parameters are
     * declared in.
     */
    @GET("/search/{episode}/{query}/{season}/{language}")
    suspend fun searchByQueryTvShow(
        @Path("episode") episode: String,
        @Path("query") query: String,
        @Path("season") season: String,
        @Path("language") language: String,
        @Header("user-agent") token: String
    ): JsonElement

    /**
     * The value passed as token is sent as the user-agent header.
     */
    @GET("/search/{imdbid}/{language}")
    suspend fun getOpenSubMovies(
        @Path("imdbid") imdb: String,
        @Path("language") language: String,
        @Header("user-agent") token: String
    ): JsonElement

    // upload subtitle file
    @Multipart
    @POST("/file/upload")
    suspend fun uploadFile(
        @Part("partner_code") code: RequestBody,
        @Part("request_time") time: RequestBody,
        @Part("filename") filename: RequestBody,
        @Part("hash") hash: RequestBody,
        @Part file: MultipartBody.Part
    ): JsonElement
}
