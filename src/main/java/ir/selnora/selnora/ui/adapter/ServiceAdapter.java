/*
 * Builds one row per maintenance config. Each row shows an icon chosen by its pmkey and, when the
 * matching threshold is above zero, the remaining or overdue time in days and the distance in
 * kilometers. A time or distance line is hidden when its threshold is zero or below.
 */
package ir.selnora.selnora.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.PmConfig;

import java.util.ArrayList;

public class ServiceAdapter extends ArrayAdapter<PmConfig> {

	private Context context;
	private ArrayList<PmConfig> pmconfigs;

	public ServiceAdapter(ArrayList<PmConfig> pmconfigs, Context context) {
		// getView below builds every row itself, so the -1 layout id passed here is not used for
		// these rows.
		super(context, -1, pmconfigs);
		this.context = context;
		this.pmconfigs = pmconfigs;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.service_layout, null);
		TextView pmtime = rowView
				.findViewById(R.id.serviceTimeTextView);
		TextView pmdistance = rowView
				.findViewById(R.id.serviceOdometerTextView);
		ImageView servicepic = rowView
				.findViewById(R.id.serviceImageView);

		PmConfig pmconf = pmconfigs.get(position);
		// Keys with no case keep this generic service icon.
		int id = R.drawable.servicessettings;
		switch (pmconf.getPmkey()) {
			case "thirdparty":
				id = R.drawable.thirdparty;
				break;

			case "hull":
				id = R.drawable.hull;
				break;

			case "guarantee":
				id = R.drawable.guarantee;
				break;

			case "oil":
				id = R.drawable.oil;
				break;

			case "oilfilter":
				id = R.drawable.oilfilter;
				break;

			case "airfilter":
				id = R.drawable.airfilter;
				break;

			case "gasfilter":
				id = R.drawable.gasfilter;
				break;

			case "gearoil":
				id = R.drawable.gearoil;
				break;

			case "brakeoil":
				id = R.drawable.brakeoil;
				break;

			case "brakepad":
				id = R.drawable.brakepad;
				break;

			case "tireswap":
				id = R.drawable.tireswap;
				break;

			case "tirechange":
				id = R.drawable.tirechange;
				break;

			case "timingbelt":
				id = R.drawable.timingbelt;
				break;

			case "antifreeze":
				id = R.drawable.antifreeze;
				break;

		}
		servicepic.setImageResource(id);

		if (!pmconf.getPmkey().isEmpty())
			pmtime.setVisibility(View.VISIBLE);
		else
			pmtime.setVisibility(View.GONE);
		if (pmconf.getTimethreshold() > 0) {
			// Remaining seconds are divided by 86400 and floored. For example, 1.5 days remaining
			// gives 1, and 3600 seconds overdue gives -1, shown as 1 day past. Anything from 0 up
			// to just under a day floors to 0 and shows the due-date text.
			long timevalue = (long) Math
					.floor(pmconf.getRemtime() / (3600.0 * 24.0));
			if (!(timevalue==0))
				pmtime.setText(Math.abs(timevalue) + Utility.getTrans(R.string.days)
						+ ((pmconf.getRemtime() > 0) ? Utility.getTrans(R.string.remaining) : Utility.getTrans(R.string.past)));
			else
				pmtime.setText(Utility.getTrans(R.string.due_date));
			pmtime.setVisibility(View.VISIBLE);
		} else {
			pmtime.setVisibility(View.GONE);
		}

		if (pmconf.getOdometerthreshold() > 0) {
			// findMeaningfulNumber receives the remaining distance divided by 1000, rounded up,
			// then made absolute: 2500 gives 3, -2500 gives 2 and -800 gives 0. The remaining or
			// past label follows the sign of the raw remodometer.
			long distvalue = Utility.findMeaningfulNumber
					(Math.abs((long) Math.ceil(pmconf.getRemodometer() / 1000.0)));
			if (!(distvalue == 0))
				pmdistance.setText(distvalue + Utility.getTrans(R.string.kilometer)
						+ ((pmconf.getRemodometer() > 0) ? Utility.getTrans(R.string.remaining) : Utility.getTrans(R.string.past)));
			else
				pmdistance.setText(Utility.getTrans(R.string.due_date));
			pmdistance.setVisibility(View.VISIBLE);
		} else {
			pmdistance.setVisibility(View.GONE);
		}

		return rowView;
	}
}
