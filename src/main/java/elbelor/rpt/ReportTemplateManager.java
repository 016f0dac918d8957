package elbelor.rpt;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import elbelor.cmn.Config;

/**
 * Finds report profiles. A local profile is the file INSTITUTION_MODALITY.properties in the folder
 * that the setting report/profile/dir names.
 */
public final class ReportTemplateManager {

    private ReportTemplateManager() {
    }

    /** The institution's local profile for the modality, or null when it has none. */
    public static ReportTemplate loadDefaultLocalOnly(String institution, String modality) throws IOException {
        Path file = Path.of(Config.getInstance().getString("report/profile/dir"), institution + "_" + modality + ".properties");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(in);
        }
        return new ReportTemplate(props);
    }
}
