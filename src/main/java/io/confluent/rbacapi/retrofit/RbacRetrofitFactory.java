/*
 * Builds Retrofit clients for the RbacRestApi interface. Each call creates a fresh Jackson
 * ObjectMapper with MdsJacksonModule registered, and an OkHttp client whose read, write and
 * connect timeouts are each one minute. The one-argument build sends requests unchanged. The
 * three-argument build adds an interceptor that puts an HTTP Basic Authorization header on every
 * outgoing request.
 */
package io.confluent.rbacapi.retrofit;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.jackson.MdsJacksonModule;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RbacRetrofitFactory {

    public static RbacRestApi build(String baseUrl) {

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new MdsJacksonModule());

        // Retrofit tries converter factories in the order they are added, so String and primitive
        // bodies are handled as plain text by the scalars converter and everything else falls
        // through to Jackson.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .client(new OkHttpClient.Builder()
                        .readTimeout(1, TimeUnit.MINUTES)
                        .writeTimeout(1, TimeUnit.MINUTES)
                        .connectTimeout(1, TimeUnit.MINUTES)
                        .build())
                .build();

        // Retrofit.create returns a proxy that turns each interface method call into an HTTP
        // request resolved against baseUrl.
        return retrofit.create(RbacRestApi.class);
    }

    public static RbacRestApi build(String baseUrl, String userName, String password) {

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new MdsJacksonModule());
        // The header value is encoded once here, as Basic plus Base64 of user:password, and the
        // interceptor below reuses it for every request.
        String authToken = Credentials.basic(userName, password);

        Interceptor headerAuthorizationInterceptor = new Interceptor() {
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // OkHttp requests are immutable, so the header set is copied and extended and then
                // placed on a rebuilt request before the chain proceeds.
                Headers headers = request.headers().newBuilder()
                        .add("Authorization", authToken).build();
                request = request.newBuilder().headers(headers).build();
                return chain.proceed(request);
            }
        };

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .client(new OkHttpClient.Builder()
                        .readTimeout(1, TimeUnit.MINUTES)
                        .writeTimeout(1, TimeUnit.MINUTES)
                        .connectTimeout(1, TimeUnit.MINUTES)
                        .addInterceptor(headerAuthorizationInterceptor)
                        .build())
                .build();

        return retrofit.create(RbacRestApi.class);
    }
}
