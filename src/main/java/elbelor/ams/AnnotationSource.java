package elbelor.ams;

/**
 * Where an annotation came from.
 */
public enum AnnotationSource {
    USER_DRAWN, IVIEW_FILE, AI;

    /** Any case; an unknown or missing name is a user drawing. */
    public static AnnotationSource fromString(String name) {
        for (AnnotationSource source : values()) {
            if (source.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                return source;
            }
        }
        return USER_DRAWN;
    }
}
