/*
 * Fills a list of 25 rows, one per hour slot, from two parallel arrays: an hour value for each row
 * and six mark bytes per row, each mark drawn as one of four beacon images. RefreshList swaps both
 * arrays and asks the list to redraw, and getView reuses a recycled row view when one is given.
 */
package ru.pelrevel.demo.smeter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class BeaconHistoryAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private int[] 	Hours;
	private byte[] 	Marks;	// 6 marks per row, each 0, 1, 2 or other

	public BeaconHistoryAdapter(Context context, int[] Hrs, byte[] Mrks) {
		mLayoutInflater = LayoutInflater.from(context);
		Hours = Hrs;
		Marks = Mrks;
	}

	public void  RefreshList(int[] Hrs, byte[] Mrks) {
		Hours = Hrs;
		Marks = Mrks;
		notifyDataSetChanged(); 		
	}	

	@Override
	public int getCount() {
		// The row count is fixed, so Hours must hold at least 25 entries and Marks at least 150
		// (25 × 6), or getView indexes past the end of an array.
		return 25;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.row_bh, null);
		}

		TextView txtView = (TextView) convertView.findViewById(R.id.bh_title);
		// Pads single-digit hours to two digits: 7 becomes "07:00" and 14 becomes "14:00".
		if (Hours[position] < 10)
			txtView.setText("0" + Hours[position] + ":00");
		else
			txtView.setText("" + Hours[position] + ":00");

		ImageView[] ivBeacons = new ImageView[6];
		ivBeacons[0] = (ImageView) convertView.findViewById(R.id.iviewBeaconHistory0);
		ivBeacons[1] = (ImageView) convertView.findViewById(R.id.iviewBeaconHistory1);
		ivBeacons[2] = (ImageView) convertView.findViewById(R.id.iviewBeaconHistory2);
		ivBeacons[3] = (ImageView) convertView.findViewById(R.id.iviewBeaconHistory3);
		ivBeacons[4] = (ImageView) convertView.findViewById(R.id.iviewBeaconHistory4);
		ivBeacons[5] = (ImageView) convertView.findViewById(R.id.iviewBeaconHistory5);

		for (int i=0; i<6; i++) {
			// Marks are laid out row by row, so row 2, column 3 reads index 2*6+3 = 15. Any value
			// other than 0, 1 or 2 falls through to the white image.
			byte Mark = Marks[position*6 + i];
			if(Mark == 0)
				ivBeacons[i].setImageResource(R.drawable.beacon_none);
			else if (Mark == 1)
				ivBeacons[i].setImageResource(R.drawable.beacon_yellow);
			else if (Mark == 2)
				ivBeacons[i].setImageResource(R.drawable.beacon_green);
			else
				ivBeacons[i].setImageResource(R.drawable.beacon_white);			
		}

		return convertView;		
	}

}
