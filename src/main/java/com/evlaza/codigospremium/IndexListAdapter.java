/*
 * Turns each IndexItem into one padded TextView that uses the item's typeface and a text size
 * chosen by its type. A recycled row is cast straight to TextView, so every row this adapter hands
 * out must be a plain TextView.
 */
package com.evlaza.codigospremium;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Mostra uma lista de IndexItem, uma linha de texto por entrada.
 */
public class IndexListAdapter extends BaseAdapter {

	/**
	 * Sizes in sp, indexed by IndexItem.type: 0 gives 18, 1 gives 15 and 2 gives 14. Any other
	 * type throws ArrayIndexOutOfBoundsException.
	 */
	private static final float[] TAMANHOS = { 18, 15, 14 };

	private Context context;
	private ArrayList<IndexItem> items;

	public IndexListAdapter(Context context, ArrayList<IndexItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = convertView != null ? (TextView) convertView : new TextView(context);
		IndexItem item = items.get(position);
		// 12 dp in pixels: at density 2 this gives 24 px.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);

		tv.setPadding(pad, pad, pad, pad);
		tv.setTypeface(item.tf);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAMANHOS[item.type]);
		tv.setTextColor(0xFF212121);
		tv.setText(item.texto);
		return tv;
	}
}
