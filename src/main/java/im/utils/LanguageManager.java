/*
 * Keeps one app-wide record of the UI locale and applies a chosen language to the application's
 * resources. The instance is created lazily under the class lock, and it holds the application
 * context, not the caller's. The starting locale is the device's first system locale. Only
 * setCurrentLanguage changes it, and only after the resource configuration has been updated.
 */
package im.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

public class LanguageManager {
    private Locale currentLocale;
    private Context context;
    private static LanguageManager instance;

    private LanguageManager(Context context) {
        this.context = context;
        currentLocale = resolveSystemLocale();
    }

    private Locale resolveSystemLocale(){
        // Reads Resources.getSystem(), so the device setting is returned, not the app's possibly
        // overridden configuration. Only the first locale in the list is used.
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
    }

    public synchronized static LanguageManager getInstance(Context context){
        if (instance == null){
            // Keeps the application context, so the singleton never holds on to the activity that
            // first called it.
            instance = new LanguageManager(context.getApplicationContext());
        }
        return instance;
    }

    public Locale getCurrentLocale() {
        return currentLocale;
    }

    public void setCurrentLanguage(int idx) {
        try {
            Resources resources = context.getResources();

            // Works on a copy, so the live configuration changes only through updateConfiguration.
            Configuration config = new Configuration(resources.getConfiguration());
            Locale newLocale ;
            // 1, 2, 3 and 4 select simplified Chinese, traditional Chinese, English and
            // Vietnamese. Any other index falls back to the device locale.
            switch (idx) {
                case 1:
                    newLocale = Locale.SIMPLIFIED_CHINESE;
                    break;
                case 2:
                    newLocale = Locale.TRADITIONAL_CHINESE;
                    break;
                case 3:
                    newLocale = Locale.ENGLISH;
                    break;
                case 4:
                    newLocale = new Locale("vi");
                    break;
                default:
                    newLocale = resolveSystemLocale();
                    break;
            }

            Log.debug("lwxlan", "当前设置语言为:" + newLocale.getLanguage());

            config.setLocale(newLocale);

            resources.updateConfiguration(config, resources.getDisplayMetrics());

            // Assigned last, so if an exception occurs, currentLocale keeps its previous value.
            currentLocale = newLocale;
        }catch (Exception e){
            AkeyChatUtils.logException(e);
        }
    }

}
