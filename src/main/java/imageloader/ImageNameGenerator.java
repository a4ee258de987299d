package imageloader;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

/** Names the image loader's disk cache files: the MD5 of the image URI. */
public class ImageNameGenerator implements FileNameGenerator {

    @Override
    public String generate(String imageUri) {
        return app.crypto.Md5Util.MD5Encode(imageUri == null ? "" : imageUri);
    }
}
