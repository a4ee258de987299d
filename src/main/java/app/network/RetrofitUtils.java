package app.network;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.converter.gson.GsonConverterFactory;

/** Request bodies and the JSON converter of the app's REST calls. */
public class RetrofitUtils {

    /** A text form field. */
    public static RequestBody generatePostParamsRequestBody(String value) {
        return RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), value == null ? "" : value);
    }

    /** A file part of an image; {@code mediaType} null gives "image/*". */
    public static RequestBody generateImageFileRequestBody(File file, String mediaType) {
        return RequestBody.create(MediaType.parse(mediaType == null ? "image/*" : mediaType), file);
    }

    /** JSON with the server's snake_case names (return_code) on camelCase fields (returnCode). */
    public static GsonConverterFactory getAKGsonConvertFactory() {
        return GsonConverterFactory.create(new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create());
    }
}
