package api.result;

/**
 * 操作结果的回调接口。
 *
 * @param <R> {@link Result}子类
 */
public interface ResultListener<R extends Result> {
    /**
     * Receives the result already typed as R, so no cast is needed.
     */
    void onResult(R result);
}
