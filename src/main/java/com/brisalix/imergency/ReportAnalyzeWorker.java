package com.brisalix.imergency;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Runs the analysis of a report draft's photo in this process. */
public final class ReportAnalyzeWorker {

    /** Draft ids whose analysis runs in this process now. */
    private static final Set<String> RUNNING = Collections.synchronizedSet(new HashSet<>());

    private ReportAnalyzeWorker() {}

    public static boolean isRunningHere(String draftId) {
        return RUNNING.contains(draftId);
    }
}
