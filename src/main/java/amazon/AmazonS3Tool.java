package amazon;

import android.graphics.Bitmap;

import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import rx.Observable;

/**
 * Stores photos and files in the upload store of the server (setting service_upload_url) and
 * gives the URL they are served back from.
 */
public class AmazonS3Tool {

    private static final OkHttpClient sClient = new OkHttpClient();
    private static final ObjectMapper sMapper = new ObjectMapper();

    private static String sUploadUrl;

    /** Set by the application at start. */
    public static void setUploadUrl(String uploadUrl) {
        sUploadUrl = uploadUrl;
    }

    /** Uploads the bitmap as a JPEG; emits its URL. */
    public static Observable<String> uploadPhoto(Bitmap bitmap) {
        return Observable.defer(() -> {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return upload(out.toByteArray(), "image/jpeg");
        });
    }

    /** Uploads the bytes; emits the URL the server keeps them under. */
    public static Observable<String> upload(byte[] bytes, String contentType) {
        return Observable.defer(() -> {
            final Request request = new Request.Builder()
                    .url(sUploadUrl)
                    .post(RequestBody.create(MediaType.parse(contentType), bytes))
                    .build();
            return RxUtils.fromOkCall(sClient.newCall(request))
                    .flatMap(AmazonS3Tool::readUrl);
        });
    }

    private static Observable<String> readUrl(Response response) {
        try {
            final String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("upload failed: HTTP " + response.code());
            }
            final JsonNode answer = sMapper.readTree(body);
            return Observable.just(answer.get("url").asText());
        } catch (Exception e) {
            return Observable.error(e);
        }
    }
}
