/*
 * Draws a deal's punch card: one numbered cell per unit of buy quantity, with earned cells shown
 * punched. Both getCount and getView parse the deal's string fields, and each cell's state comes
 * from how many are left to win.
 */
package com.dalrolio.rs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrolio.R;
import com.dalrolio.common.dtos.DealsDto;

public class ShopPunchAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	DealsDto dealsDto;
	
	public ShopPunchAdapter(Context c,DealsDto dealsDto) {
		this.inflater=LayoutInflater.from(c);
		this.dealsDto=dealsDto;
	}

	@Override
	public int getCount() {
		// A non-numeric buy quantity throws here, unlike the guarded parse in getView.
		return Integer.parseInt(dealsDto.getBuy_quantity());
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=inflater.inflate(R.layout.punch_layout, null);
		LinearLayout ll_punch=(LinearLayout) v.findViewById(R.id.ll_punch_layout);
		try {
			// Cells below buy quantity minus left-to-win are punched: buy 5 with 2 left punches
			// cells 0 to 2. Unreadable numbers show the cell unpunched.
			int left2Win=Integer.parseInt(dealsDto.getLeft_to_win());
			int buy_qnty=Integer.parseInt(dealsDto.getBuy_quantity());
			if(position>=buy_qnty-left2Win)
				ll_punch.setBackgroundResource(R.drawable.not_punch);
			else
				ll_punch.setBackgroundResource(R.drawable.punched_bg);
		}
		catch(Exception e) {
			ll_punch.setBackgroundResource(R.drawable.not_punch);
		}
		
		TextView tvNo=(TextView) v.findViewById(R.id.tv_punch_no);
		tvNo.setText((position+1)+"");
		return v;
	}
}
