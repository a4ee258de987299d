/*
 * Base for app Glide modules. It registers nothing and applies no options by default, and leaves
 * manifest parsing enabled.
 */
package app.glide;

import android.content.Context;

public abstract class AbstractGlideModule extends GlideComponentsBase
    implements GlideModuleOptions {
  public boolean isManifestParsingEnabled() {
    return true;
  }

  @Override
  public void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
    // Default empty.
  }
}
