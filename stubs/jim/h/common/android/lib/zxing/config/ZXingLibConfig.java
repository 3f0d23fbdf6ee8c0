/*
 * Stand-in for the scanning library's configuration, which no package registry serves: own code,
 * written from this app's calls. It travels to the scanner as an intent extra.
 */
package jim.h.common.android.lib.zxing.config;

import java.io.Serializable;

public class ZXingLibConfig implements Serializable {
    /**
     * The intent extra under which the scanner reads this configuration.
     */
    public static final String INTENT_KEY = "zxing_lib_config";

    /**
     * Switch the torch on when the scanner opens the camera.
     */
    public boolean useFrontLight;
    /**
     * Vibrate when a code is decoded.
     */
    public boolean vibrateOnDecoded;
}
