/*
 * Exercises the command-line entry point end to end: run takes input file paths plus a --pdf
 * target and returns an exit code, expected to be 0 when the report is written and 1 when the
 * report file is not JSON. The success case reads the written PDF back with the OpenPDF text
 * extractor and looks for the lesion sentences on the first page.
 */
package elbelor.busreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BusReportMainTest {

    @Test
    void exampleReportIsWrittenAsPdf(@TempDir Path dir) throws Exception {
        Path pdf = dir.resolve("report.pdf");
        assertEquals(0, BusReportMain.run(new String[] {"examples/report.json", "examples/lesion1.png", "--pdf", pdf.toString()}));
        PdfReader reader = new PdfReader(pdf.toString());
        // Newlines are turned into spaces because the extractor can wrap one sentence over several
        // lines, which would break the contains checks below.
        String text = new PdfTextExtractor(reader).getTextFromPage(1).replace("\n", " ");
        reader.close();
        // The assertion message is the whole page text, so a failure shows what was actually
        // written.
        assertTrue(text.contains("1. 1.2 x 0.8 cm irregular, not parallel, angular, hypoechoic mass at right 10 o'clock"), text);
        assertTrue(text.contains("3. 1.0 x 0.5 cm oval"), text);
    }

    @Test
    void fileThatIsNotJsonFails(@TempDir Path dir) throws Exception {
        Path bad = dir.resolve("bad.json");
        // The file exists but holds plain text, so the failure must come from parsing rather than
        // from a missing file.
        Files.writeString(bad, "this is not a report");
        assertEquals(1, BusReportMain.run(new String[] {bad.toString(), "--pdf", dir.resolve("x.pdf").toString()}));
    }
}
