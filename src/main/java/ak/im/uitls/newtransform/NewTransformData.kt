package ak.im.uitls.newtransform

/**
 * What a forward task (ForwardHandler) works with: the reasons it fails for.
 */
class NewTransformData {
    enum class ForwardFailed {
        /** Nothing to forward, or nobody to forward it to. */
        NO_CONTENT,
        /** The forwarded copies could not be sent. */
        SEND_FAILED
    }
}
