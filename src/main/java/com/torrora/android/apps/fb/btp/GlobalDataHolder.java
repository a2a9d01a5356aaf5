/*
 * Holds one incident report in a static field so every screen in the process shares it; it starts
 * null and each set replaces the previous report.
 */
package com.torrora.android.apps.fb.btp;

import com.torrora.android.apps.fb.btp.pojos.IncidentReport;

public class GlobalDataHolder {

	private static IncidentReport incidentReport;

	public static IncidentReport getIncidentReport() {
		return incidentReport;
	}

	public static void setIncidentReport(IncidentReport incidentReport) {
		GlobalDataHolder.incidentReport = incidentReport;
	}

}
