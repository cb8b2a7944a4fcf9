package com.miterio.guardkeyapp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose rows and option buttons (R.id.ItemCloseWin) carry their position as
 * their view id; a click on an option button goes to the listener given to setOptionListener.
 */
public class CertItemAdapter extends SimpleAdapter {
    private View.OnClickListener mOptionListener;

    public CertItemAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                           String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    public void setOptionListener(View.OnClickListener listener) {
        mOptionListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The option button's own id is replaced below, so it is kept in the row's tag.
        View option = (View) view.getTag();
        if (option == null) {
            option = view.findViewById(R.id.ItemCloseWin);
            view.setTag(option);
        }
        view.setId(position);
        option.setId(position);
        option.setFocusable(false);
        option.setOnClickListener(mOptionListener);
        return view;
    }
}
