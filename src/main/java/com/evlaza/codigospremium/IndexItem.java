package com.evlaza.codigospremium;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Uma entrada das listas da gaveta. type: 0 ferramentas, 1 anotações e remissões, 2 índice.
 */
public class IndexItem {

	final String texto;
	final Typeface tf;
	final int type;

	public IndexItem(Context context, String texto, Typeface tf, int type) {
		this.texto = texto;
		this.tf = tf;
		this.type = type;
	}
}
