package ak.im.module;

/** The user's certificate as the certificate screen holds it. */
public class CAData {
}
