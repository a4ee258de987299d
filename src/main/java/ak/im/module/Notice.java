package ak.im.module;

/** A friend or group request notice kept in the im_notice table (dispStatus "display"/"hide"). */
public class Notice {

}
