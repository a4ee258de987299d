/*
 * Hook through which a module adjusts the GlideBuilder before Glide is built.
 */
package app.glide;

import android.content.Context;

interface GlideModuleOptions {
  void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder);
}
