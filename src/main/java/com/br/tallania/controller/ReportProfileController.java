/*
 * Sends a profile report to the server as JSON on the "profile/report" topic through the shared
 * message connection.
 */
package com.br.tallania.controller;

import com.br.tallania.entity.ReportProfile;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.util.AppUtils;

public class ReportProfileController {

    private static final String TAG = "ReportProfileController";

	private static ReportProfileController instance;

	private ReportProfileController() {}

	public static ReportProfileController getInstance() {
		if(instance == null) {
			instance = new ReportProfileController();
		}
		
		return instance;
	}

	public void add(ReportProfile reportProfile) {
		MQConnectionService.getInstance().send("profile/report", AppUtils.gson().toJson(reportProfile));
	}
}
