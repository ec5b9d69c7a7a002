// Stand-in for Google's AdWords conversion tracking reporter: keeps each conversion report in this
// process (no ads server is reached); getReports lets a test read them.
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class AdWordsConversionReporter {

    private static final List<String> reports = new ArrayList<String>();

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
            boolean isRepeatable) {
        synchronized (reports) {
            // The report is only kept in memory, while the library sends it to the ads server.
            reports.add(conversionId + "/" + label + "/" + value + "/" + (isRepeatable ? "repeatable" : "once"));
        }
    }

    /**
     * A copy of the reports made so far, oldest first, each "conversionId/label/value/repeatable" or
     * ".../once".
     */
    public static List<String> getReports() {
        synchronized (reports) {
            return new ArrayList<String>(reports);
        }
    }
}
