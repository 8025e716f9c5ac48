/*
 * Stand-in for the look and feel of the maker's GUI toolkit mGUI (com.zalnoren.mgui), which is not
 * served: one table of named colors.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Color;

import java.util.HashMap;
import java.util.Map;

public class LookAndFeel {

    private static final Map<String, Color> COLORS = new HashMap<String, Color>();

    static {
        COLORS.put("Defaults.Background", new Color(0xC0C0C0));
        COLORS.put("Defaults.Foreground", new Color(0x000000));
    }

    /**
     * @return the color of the key in the group, or null if there is none
     */
    public static Color getLFColor(String group, String key) {
        return COLORS.get(group + '.' + key);
    }
}
