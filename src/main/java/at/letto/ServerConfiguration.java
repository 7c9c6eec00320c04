/*
 * Provides one shared static Service that reads texts from the letto resource bundle and hands out
 * a single LocalImageService.
 */
package at.letto;

import at.letto.globalinterfaces.ImageService;
import at.letto.imageservice.LocalImageService;

import java.util.ResourceBundle;

/** Server-weite Dienste */
public class ServerConfiguration {
    public static Service service = new Service();

    public static class Service {
        /**
         * Created once per Service, so every caller of getImageService gets the same instance.
         */
        private final ImageService imageService = new LocalImageService();

        /** Text zum Schlüssel aus letto.properties */
        public String Res(String key) {
            // Looks the bundle up on each call; a missing bundle or key throws
            // MissingResourceException.
            return ResourceBundle.getBundle("letto").getString(key);
        }

        public ImageService getImageService() {
            return imageService;
        }
    }
}
