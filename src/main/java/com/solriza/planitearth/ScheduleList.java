package com.solriza.planitearth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** Holds the theme, labels and entries of the schedule and answers questions about them. */
public final class ScheduleList {
    public final PlansTheme theme;
    public final HashMap<String, String> labels;
    public final ArrayList<PlanItem> entries;

    public ScheduleList(
        PlansTheme theme,
        HashMap<String, String> labels,
        ArrayList<PlanItem> entries
    ) {
        this.theme = theme;
        this.labels = labels;
        this.entries = entries;
    }

    /** The relative-time string from {@code now} until {@code time}, built from the label templates. */
    public final String formatRelative(long time, long now) {
        // Whole minutes, truncated toward zero. 59,999 ms gives 0, and past times give zero or
        // less; both show as now.
        int remMin = (int)((time - now) / 60000);

        // If less than a minute remaining, show "now"
        HashMap<String, String> labels = this.labels;
        if (remMin < 1) {
            String nowLabel = labels.get("now");
            if (nowLabel == null) {
                return "now";
            }
            return nowLabel;
        }

        String frmStr = labels.get("in");
        if (frmStr == null) {
            frmStr = "in %t";
        }
        // Under an hour the minutes fill the m template, which then fills %t. With the defaults,
        // 45 min gives "in 45m".
        if (remMin < 60) {
            String fmtMms = labels.get("m");
            String remT = frmStr.replace("%t", (fmtMms == null ? "%mm" : fmtMms).replace("%m", String.valueOf(remMin)));

            return remT;
        }

        // Hours
        int remHr = remMin / 60;
        // 150 min gives 2 h and 30 min. The default "%hh %mm" becomes "2h 30m", then "in 2h 30m".
        if (remHr < 24) {
            String fmtHrMin = labels.get("hm");
            String fmtT =  (fmtHrMin == null ? "%hh %mm" : fmtHrMin).replace("%h", String.valueOf(remHr));
            String remT = frmStr.replace("%t", fmtT.replace("%m", String.valueOf(remMin % 60)));
            return remT;
        }

        // Days
        int remDay = remHr / 24;
        // Days skip the in template, so d must carry its own prefix. 3000 min gives 50 h, which
        // gives "in 2d".
        String fmtD = labels.get("d");
        String remT = (fmtD == null ? "in %dd" : fmtD).replace("%d", String.valueOf(remDay));
        return remT;
    }

    /** The first entry later than {@code now}, or null. */
    public final PlanItem findFirstAfter(long now) {
        // Returns the first match in list order, so it is the soonest only if entries are sorted
        // by time.
        for (Iterator<PlanItem> iter = entries.iterator(); iter.hasNext(); ) {
            PlanItem next = (PlanItem) iter.next();
            if (next.timestamp > now) {
                return next;
            }
        }
        return null;
    }

    /** Entries dated on or after the date of {@code now}. */
    public final ArrayList<PlanItem> entriesSince(long now) {
        String todayKey = ExposureCalculator.dayKey(now);
        ArrayList<PlanItem> upcoming = new ArrayList<>();
        for (Iterator<PlanItem> iter = this.entries.iterator(); iter.hasNext(); ) {
            PlanItem next = (PlanItem) iter.next();
            // This string comparison orders dates correctly only if dayKey's format sorts
            // lexically.
            if (next.group.compareTo(todayKey) >= 0) {
                upcoming.add(next);
            }
        }
        return upcoming;
    }
}
