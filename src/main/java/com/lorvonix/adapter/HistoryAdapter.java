/*
 * Turns a list of JSON strings into RecyclerView rows built from item_slot. Each bind parses the
 * entry at its position, fills the first line from starttime and endtime, and takes the second
 * line from getDetail. getDetail is the only step a subclass changes: FutureSlotAdapter overrides
 * it to show the min and max bid instead of the amount and side.
 */
package com.lorvonix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorvonix.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row a bid of the user's: the slot's start and end time, the side and the coins bid. Each list
 * entry is the bid's JSON text as HistoryActivity collected it.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.MyViewHolder> {

    /**
     * Package-private so that a subclass's getDetail can format its string resources with it.
     */
    final Context context;
    private ArrayList<String> list_history;

    public HistoryAdapter(Context context, ArrayList<String> list_history) {
        this.context = context;
        this.list_history = list_history;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_slot, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        try {
            // The entry is parsed again on every bind. On a JSONException the stack trace is only
            // printed, so any line set before the failing key keeps its text and later lines are
            // not set.
            JSONObject job = new JSONObject(list_history.get(position));
            holder.txtTime.setText(context.getString(R.string.txt_slot_time, job.getString("starttime"), job.getString("endtime")));
            holder.txtDetail.setText(getDetail(job));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getDetail(JSONObject job) throws JSONException {
        return context.getString(R.string.txt_bid_row, job.getString("bidamount"), job.getString("type"));
    }

    @Override
    public int getItemCount() {
        return list_history.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.txt_time)
        TextView txtTime;
        @BindView(R.id.txt_detail)
        TextView txtDetail;

        MyViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
