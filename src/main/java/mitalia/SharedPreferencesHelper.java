/*
 * Opens named shared preferences, choosing the mode by platform version: multi-process mode from
 * API 11, where it exists, and private mode on older versions.
 */
package mitalia;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class SharedPreferencesHelper {

    public static SharedPreferences getSharedPreferences(String preferencesName,Context context) {
        // Below API 11 the multi-process flag is unavailable, so plain private mode is used.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            return lessApi11(context,preferencesName);
        }
        return fromApi11(context, preferencesName);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static SharedPreferences fromApi11(Context context,String preferencesName){
        return context.getSharedPreferences(preferencesName,
                Context.MODE_MULTI_PROCESS);
    }

    private static SharedPreferences lessApi11(Context context,String preferencesName){
        return context.getSharedPreferences(preferencesName,
                    Context.MODE_PRIVATE);
    }

}
