package unnamed;

import android.os.Build;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Philips signage display detection and the SICP input-source codes (commands 0xAC/0xAD, boot
 * source 0xBA/0xBB).
 */
public final class Platform {
    // SICP input-source list: code, name. Codes 0x04, 0x14, 0x15 and those above 0x19 are left
    // out (reserved or not confirmed).
    private static final Object[][] SOURCES = {
            {0x01, "video"},
            {0x02, "sVideo"},
            {0x03, "component"},
            {0x05, "vga"},
            {0x06, "hdmi2"},
            {0x07, "displayPort2"},
            {0x08, "usb2"},
            {0x09, "cardDviD"},
            {0x0A, "displayPort1"},
            {0x0B, "ops"},
            {0x0C, "usb"},
            {0x0D, "hdmi1"},
            {0x0E, "dviD"},
            {0x0F, "hdmi3"},
            {0x10, "browser"},
            {0x11, "smartCms"},
            {0x12, "dms"},
            {0x13, "internalStorage"},
            {0x16, "mediaPlayer"},
            {0x17, "pdfPlayer"},
            {0x18, "custom"},
            {0x19, "hdmi4"},
    };

    /**
     * Unmodifiable and kept in table order.
     */
    public static final Map<Integer, String> SOURCE_NAMES;

    static {
        Map<Integer, String> names = new LinkedHashMap<>();
        for (Object[] source : SOURCES) {
            names.put((Integer) source[0], (String) source[1]);
        }
        SOURCE_NAMES = Collections.unmodifiableMap(names);
    }

    private Platform() {
    }

    // Read on every call from the build properties
    public static boolean isSupported() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Either the manufacturer or the model text counts, each matched ignoring case anywhere
        // within it.
        return manufacturer != null && StringUtils.contains(manufacturer, "philips", true)
                || model != null && StringUtils.contains(model, "BDL", true);
    }

    // The name is matched ignoring case; null for an unknown name
    public static Integer sourceCode(String name) {
        if (name == null) {
            return null;
        }
        // A linear scan over 22 entries; the names are all distinct, so the first match is the
        // only one.
        for (Map.Entry<Integer, String> entry : SOURCE_NAMES.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static String formatTime(int hour, int minute) {
        // Zero-padded to two digits, e.g. 7 and 5 give "07:05"; neither value is range-checked.
        return String.format(Locale.ROOT, "%02d:%02d", hour, minute);
    }
}
