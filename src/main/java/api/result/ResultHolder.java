package api.result;

/**
 * Holds one Result, passed in at construction, in a public field that can be changed later.
 */
public class ResultHolder<T extends Result> {

    public Result result;

    public ResultHolder(T result) {
        this.result = result;
    }

}
