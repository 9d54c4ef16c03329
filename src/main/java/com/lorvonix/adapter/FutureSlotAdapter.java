package com.lorvonix.adapter;

import android.content.Context;

import com.lorvonix.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row a coming slot: its start and end time and its min and max bid. Each list entry is the
 * slot's JSON text as FutureSlotActivity collected it.
 */
public class FutureSlotAdapter extends HistoryAdapter {

    public FutureSlotAdapter(Context context, ArrayList<String> list_slot) {
        super(context, list_slot);
    }

    @Override
    String getDetail(JSONObject job) throws JSONException {
        return context.getString(R.string.txt_min_max, job.getString("min_bid_amount"), job.getString("max_bid_amount"));
    }
}
