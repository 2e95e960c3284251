/*
 * Wraps the shared ApiRequest clients behind one lazily created Api object; each method forwards a
 * URL, plus optional headers or form fields, to an ApiInterface call on one of several clients and
 * returns the result. Methods that reach their client through ?. return null when that client is
 * null, while those using !! throw a NullPointerException instead.
 */
package com.ixvivo.net.network

import com.google.gson.JsonElement
import java.util.HashMap
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response

class Api {

    suspend fun getListMatch(url: String, domain: String?): String? {
        return ApiRequest.instance.request?.getHtmlWithHeader(url, HashMap<String, String>().apply {
            this["x-requested-with"] = "XMLHttpRequest"
            this["referer"] = "$domain/"
        })
    }

    suspend fun getListHot(url: String): String? {
        return ApiRequest.instance.request?.getHtml(url)
    }

    suspend fun getConfig(url: String): String? {
        return ApiRequest.instance.request?.getHtml(url)
    }

    /**
     * Unlike getListHot and getConfig, this goes through requestFollowRdr instead of request.
     */
    suspend fun getHtml(url: String): String? {
        return ApiRequest.instance.requestFollowRdr?.getHtml(url)
    }

    suspend fun getUrlPlay(url: String, referer: String): String? {
        return ApiRequest.instance.request?.getHtmlWithHeader(url, HashMap<String, String>().apply {
            this["referer"] = referer
        })
    }


    /**
     * The returned Call is not yet sent; the caller must execute or enqueue it.
     */
    suspend fun getDataFromUrl(url: String): Call<JsonElement> {
        return ApiRequest.instance.requestRetrofit.getDataFromUrl(url)
    }

    suspend fun getDataResponse(url: String): Response<JsonElement> {
        return ApiRequest.instance.requestRetrofit.getDataResponse(url)
    }

    /**
     * Not a suspend function: it hands back the Deferred from getDataList, which the caller
     * awaits.
     */
    fun getLiteModelist(url: String) = ApiRequest.instance.requestCoroutine.getDataList(url)

    suspend fun getHtmlFull(urlRequest: String): String? {
        return ApiRequest.instance.requestFull!!.getHtmlFull(urlRequest)
    }

    /**
     * Sends the caller's own header map through request, not requestFull.
     */
    suspend fun getHtmlFullWithHeader(urlRequest: String, header: Map<String, String>): String? {
        return ApiRequest.instance.request!!.getHtmlWithHeader(urlRequest, header)
    }

    suspend fun getRequestSearchSubscene(
        urlRequest: String,
        query: String
    ): String? {
        // Posts the form fields query and l, with l always empty.
        return ApiRequest.instance.request!!.getHtmlPost(
            urlRequest, HashMap<String, String>().apply {
                this["query"] = query
                this["l"] = ""
            })
    }

    // uploads a subtitle file as a multipart request
    suspend fun uploadSubtitles(
        partner_code: RequestBody,
        requestTime: RequestBody,
        fileName: RequestBody,
        hash: RequestBody,
        file: MultipartBody.Part
    ): JsonElement {
        return ApiRequest.instance.requestUpload!!.uploadFile(
            partner_code,
            requestTime,
            fileName,
            hash,
            file
        )
    }

    /**
     * Holder.INSTANCE is built once, on the first read of instance.
     */
    private object Holder {
        val INSTANCE = Api()
    }

    companion object {
        val instance: Api by lazy {
            Holder.INSTANCE
        }

        /**
         * The property instance already compiles to a getInstance() getter, so this function needs
         * a different JVM name to avoid a signature clash; Java sees it as Api.Companion.api().
         */
        @JvmName("api") fun getInstance(): Api = instance
    }
}
