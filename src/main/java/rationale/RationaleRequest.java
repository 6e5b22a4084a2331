package rationale;

/**
 * Handed to a screen that explains why a permission is needed; proceed asks for it again.
 */
public interface RationaleRequest {

    void proceed();
}
