/*
 * Writes a debug-level dump of an Intent between begin and end marker lines. The dump covers the
 * action, component names, data, package, scheme, type, each category and each extra. Absent parts
 * are logged as NULL instead of being skipped, so every dump shows the same set of headings.
 */
package pl.pelritec.android.mobilesign.acr32.util;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntentUtils {

    private static final Logger log = LoggerFactory.getLogger(IntentUtils.class.getSimpleName());

    public static final void log(Intent intent) {
        log.debug("========== Intent ==========");
        // For a null intent, only the Intent: NULL line is written between the markers.
        if(intent != null) {
            log.debug("Action: " + intent.getAction());
            ComponentName component = intent.getComponent();
            if(component != null) {
                log.debug("Component Class Name: " + component.getClassName());
                log.debug("Component Package Name: " + component.getPackageName());
                log.debug("Component Short Class Name: " + component.getShortClassName());
            }
            else {
                log.debug("Component: NULL");
            }
            log.debug("Data: " + intent.getData());
            log.debug("Data String: " + intent.getDataString());
            log.debug("Package: " + intent.getPackage());
            log.debug("Scheme: " + intent.getScheme());
            log.debug("Type: " + intent.getType());
            Set<String> categories = intent.getCategories();
            // Intent.getCategories returns null when no category was ever added, so that case gets
            // its own line.
            if(categories != null) {
                for(String category : categories) {
                    log.debug("Category: " + category);
                }
            }
            else {
                log.debug("Categories: NULL");
            }
            Bundle extras = intent.getExtras();
            // Intent.getExtras returns null when the intent carries no extras.
            if(extras != null) {
                Set<String> keys = extras.keySet();
                for(String key : keys) {
                    // String concatenation turns each value into text, so a null extra value
                    // prints as null.
                    log.debug("Extra: " + key + " = " + extras.get(key));
                }
            }
            else {
                log.debug("Extra: NULL");
            }
        }
        else {
            log.debug("Intent: NULL");
        }
        log.debug("========== Intent End ==========");
    }

}
