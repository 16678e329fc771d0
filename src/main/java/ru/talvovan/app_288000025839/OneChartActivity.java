/*
 * Holds a chart id, a label and a last date. It builds a log tag from the id and date, and saves
 * the id under CHART_ID_TAG so it survives recreation.
 */
package ru.talvovan.app_288000025839;

import android.os.Bundle;
import android.view.View;

import app.ui.ExtrasHelper;

public class OneChartActivity extends BaseActivity implements View.OnClickListener {

    private String label  = "";
    private int chartId = -1;
    private int lastDate = 0;

	@Override
	public String getLogTag() {
		return String.format("OneChartActivity:id=%d;lastDate=%d",
				this.chartId, this.lastDate);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void saveState(Bundle outState) {
		if (outState != null) {
			try {
				ExtrasHelper.putIntValue(outState, "CHART_ID_TAG", this.chartId);
			} catch (Exception ignored) { }
		}
	}
}
