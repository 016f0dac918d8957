package elbelor.cmn;

/**
 * Session-wide facts of this installation.
 */
public final class Global {
    private static final Global INSTANCE = new Global();

    private Global() {
    }

    public static Global getInstance() {
        return INSTANCE;
    }

    /** The settings' institution/name; it picks the local report-style profile. */
    public String getInstitutionName() {
        return Config.getInstance().getString("institution/name");
    }
}
