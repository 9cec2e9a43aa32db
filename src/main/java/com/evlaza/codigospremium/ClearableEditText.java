/*
 * Builds a horizontal search box in code: a single-line EditText whose keyboard action is
 * IME_ACTION_GO, followed by a button that empties it. Both children are created in the
 * constructor, so the view also works when inflated from XML with attrs, and callers reach the
 * text through the public edit_text field or through getText.
 */
package com.evlaza.codigospremium;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Caixa de pesquisa: um EditText de uma linha, cuja ação do teclado é "Ir", e um botão que a
 * esvazia.
 */
public class ClearableEditText extends LinearLayout {

	public EditText edit_text;
	Button clear;

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);

		edit_text = new EditText(context);
		edit_text.setSingleLine(true);
		edit_text.setInputType(InputType.TYPE_CLASS_TEXT);
		edit_text.setImeOptions(EditorInfo.IME_ACTION_GO);
		edit_text.setHint("Pesquisar");
		edit_text.setTextColor(0xFF212121);
		edit_text.setBackgroundColor(0xFFFFFFFF);
		// A width of 0 with weight 1 lets the text field take whatever width the button leaves.
		addView(edit_text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		clear = new Button(context);
		clear.setText("Limpar");
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empties the box through setText, so any text watcher on edit_text sees the
				// clearing like any other edit.
				edit_text.setText("");
			}
		});
		addView(clear, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public Editable getText() {
		return edit_text.getText();
	}
}
