package app.glide;

import android.content.Context;

import com.bumptech.glide.Registry;

/**
 * Deprecated interface that redeclares both callbacks inherited from its parents.
 */
@Deprecated
public interface LegacyGlideModule extends GlideComponents, GlideModuleOptions {
  @Override
  void applyOptions(Context context, h1.d_2 builder);

  @Override
  void registerComponents(Context context, h1.c_2 glide, Registry registry);
}
