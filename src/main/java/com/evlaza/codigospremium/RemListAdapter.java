/*
 * Shows strings as HTML rows, each with a delete button. The button removes the entry from the
 * same ArrayList the caller passed in, so the caller's list shrinks too. After each removal the
 * adapter refreshes its rows and, once the list is empty, calls the optional EmptyListListener.
 */
package com.evlaza.codigospremium;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Uma linha por remissão (texto em HTML) com um botão que a elimina da própria lista. Quando a
 * lista fica vazia avisa o EmptyListListener.
 */
public class RemListAdapter extends BaseAdapter {

	public interface EmptyListListener {
		void onEmptyList();
	}

	private ArrayList<String> lista;
	private Context context;
	private EmptyListListener emptyListListener;

	public RemListAdapter(ArrayList<String> lista, Context context) {
		this.lista = lista;
		this.context = context;
	}

	public void setOnEmptyListListener(EmptyListListener listener) {
		emptyListListener = listener;
	}

	@Override
	public int getCount() {
		return lista.size();
	}

	@Override
	public Object getItem(int position) {
		return lista.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is built on every call and convertView is not used, so each row's button holds
		// the position that was current when the row was made.
		LinearLayout row = new LinearLayout(context);
		TextView tv = new TextView(context);
		Button eliminar = new Button(context);

		// For example "<b>CCE</b> - Artigo 6.ª" is shown as "CCE - Artigo 6.ª", with CCE in bold.
		tv.setText(Html.fromHtml(lista.get(position), Html.FROM_HTML_MODE_LEGACY));
		tv.setTextColor(0xFF212121);
		eliminar.setText("Eliminar");
		eliminar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lista.remove(position);
				notifyDataSetChanged();

				// The listener is optional. Without one, an emptied list simply shows no rows.
				if (lista.isEmpty() && (emptyListListener != null)) {
					emptyListListener.onEmptyList();
				}
			}
		});

		row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		row.addView(eliminar);
		return row;
	}
}
