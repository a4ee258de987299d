/*
 * Joins the component and option hooks in one deprecated interface, redeclaring both methods so
 * implementers must supply each.
 */
package app.glide;

import android.content.Context;

import com.bumptech.glide.Registry;

@Deprecated
public interface LegacyGlideModule extends GlideComponents, GlideModuleOptions {
  @Override
  void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder);

  @Override
  void registerComponents(Context context, com.bumptech.glide.Glide glide, Registry registry);
}
