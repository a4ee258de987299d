package callback;

/** ForwardResult under the name the recent-chat screen's forward uses. */
public interface TransformResult extends ForwardResult {
}
