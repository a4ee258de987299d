package ak.im.sdk.manager;

/**
 * AvatarManager under the name most image callers use: the one instance serves both names.
 */
public class GlideImageManager extends AvatarManager {

    GlideImageManager() {
        super();
    }

    public static GlideImageManager getInstance() {
        return (GlideImageManager) AvatarManager.getInstance();
    }
}
