package elbelor.fx;

import javafx.scene.paint.Color;

import elbelor.cmn.Config;

/**
 * Colours of the screen theme, read from the settings key theme/ROLE (for example
 * theme/value_text=#e0e0e0).
 */
public final class ThemeColors {

    public enum Role {
        VALUE_TEXT
    }

    private ThemeColors() {
    }

    /** The fallback when the settings name no colour for the role or name an invalid one. */
    public static Color of(Role role, Color fallback) {
        String value = Config.getInstance().getString("theme/" + role.name().toLowerCase());
        try {
            return value.isBlank() ? fallback : Color.web(value.trim());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
