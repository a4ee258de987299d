/*
 * Gives GlideComponents an empty registerComponents, so subclasses override it only when they need
 * to register components.
 */
package app.glide;

import android.content.Context;

import com.bumptech.glide.Registry;

public abstract class GlideComponentsBase implements GlideComponents {
  @Override
  public void registerComponents(Context context, com.bumptech.glide.Glide glide, Registry registry) {
    // Default empty.
  }
}
