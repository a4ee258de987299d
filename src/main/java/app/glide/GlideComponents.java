/*
 * Hook through which a module adds its components to Glide's registry.
 */
package app.glide;

import android.content.Context;

import com.bumptech.glide.Registry;

interface GlideComponents {
  void registerComponents(Context context, com.bumptech.glide.Glide glide, Registry registry);
}
