package callback;

import retrofit2.Call;
import retrofit2.Response;

/** An upload's result, with its progress on the way (called on the uploading thread). */
public interface ProgressCallback<T> {

    void onLoading(long total, long current);

    void onSuccess(Call<T> call, Response<T> response);

    void onFailure(Call<T> call, Throwable t);
}
