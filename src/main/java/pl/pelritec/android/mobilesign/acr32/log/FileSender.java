/*
 * Writes each ACRA crash report as a plain-text file under "MobileSign/crash" on external storage,
 * naming the file by the time of writing. send picks the folder and file name and takes the report
 * text from buildBody. buildBody writes one "FIELD=value" line per configured report field. Any
 * failure while building or writing is rethrown as ReportSenderException.
 */
package pl.pelritec.android.mobilesign.acr32.log;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.commons.io.FileUtils;

public class FileSender implements ReportSender {

    /**
     * The pattern has no colons, so names look like yyyy-MM-dd_HH-mm-ss-crashreport.txt. Two
     * reports written within the same second get the same name, and the later one replaces the
     * earlier.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    @Override
    public void send(CrashReportData errorContent) throws ReportSenderException {
        try {
            File rootDir = new File(Environment.getExternalStorageDirectory(), "MobileSign" + File.separator + "crash");
            // The result of mkdirs is ignored. If the folder still cannot be made, the write below
            // fails and the catch wraps that error.
            rootDir.mkdirs();
            String reportFileName = dateFormat.format(Calendar.getInstance().getTime()) + "-crashreport.txt";
            File reportFile = new File(rootDir, reportFileName);
            FileUtils.writeStringToFile(reportFile, this.buildBody(errorContent));
        }
        catch (Exception e) {
            throw new ReportSenderException("Błąd podczas budowania raportu o błędzie aplikacji", e);
        }
    }

    private String buildBody(CrashReportData errorContent) {
        ReportField[] fields = ACRA.getConfig().customReportContent();
        // An empty custom field list falls back to ACRA's default fields. Without this fallback
        // the file would come out empty.
        if(fields.length == 0){
            fields = ACRA.DEFAULT_REPORT_FIELDS;
        }

        final StringBuilder builder = new StringBuilder();
        for (ReportField field : fields) {
            builder.append(field.toString()).append("=");
            // A field missing from the report is written as the text "null".
            builder.append(errorContent.get(field));
            builder.append('\n');
        }
        return builder.toString();
    }
}
