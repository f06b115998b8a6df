/*
 * Wraps a list of summaries; only the list has a getter.
 */
package ir.selnora.selnora.core.model;

import java.util.List;

public class SummaryReport
{
    private int summarycount;
    private List<Summary> summary;

    public List<Summary> getSummary() {
        return summary;
    }
}
