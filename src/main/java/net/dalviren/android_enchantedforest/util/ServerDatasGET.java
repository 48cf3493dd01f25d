package net.dalviren.android_enchantedforest.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import net.dalviren.android_enchantedforest.config.Config;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Talks to the publish server: uploads a saved picture and answers on the main thread.
 */
public class ServerDatasGET {
    private static ServerDatasGET instance;
    private OkHttpClient mClient = new OkHttpClient();
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public interface UploadImageListener {
        /** isExist is true when the server already holds an image of that name. */
        void OnUploadFailed(boolean isExist);

        void OnUploadSuc();
    }

    public static synchronized ServerDatasGET getInstance() {
        if (instance == null) {
            instance = new ServerDatasGET();
        }
        return instance;
    }

    /**
     * POSTs the PNG file under the given name. 200 is a success, 409 an image already published,
     * any other answer or a failed call a network error.
     */
    public void uploadImage(File file, String name, final UploadImageListener listener) {
        Request request = new Request.Builder()
                .url(Config.SERVER_URL + "upload?name=" + HttpUtil.toURLEncoded(name))
                .post(RequestBody.create(MediaType.parse("image/png"), file))
                .build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer(listener, 0);
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                answer(listener, response.code());
            }
        });
    }

    private void answer(final UploadImageListener listener, final int code) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (code == 200) {
                    listener.OnUploadSuc();
                } else {
                    listener.OnUploadFailed(code == 409);
                }
            }
        });
    }
}
