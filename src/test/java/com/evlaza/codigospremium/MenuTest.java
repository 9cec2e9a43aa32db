/*
 * Checks the five-item menu the activity fills when the page starts a text selection. A minimal
 * ActionMode is passed to onActionModeStarted, an item is run, and the test reads the javascript:
 * URLs it produced. The test then answers with the page's getText or anot callback. What getText
 * does depends on the item chosen last: the same callback copies, shares or saves highlights.
 */
package com.evlaza.codigospremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.android.internal.view.menu.MenuBuilder;

import java.nio.file.Files;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** O menu da seleção. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaginaShadow.class)
public class MenuTest {

	/** O ActionMode que o WebView dá ao selecionar texto; finish avisa a atividade como a janela. */
	static class Modo extends ActionMode {
		final ReaderActivity a;
		final Menu menu;

		Modo(ReaderActivity a) {
			this.a = a;
			// MenuBuilder is the platform's own Menu implementation, so performIdentifierAction
			// reaches the activity's item handling.
			menu = new MenuBuilder(a);
		}

		@Override public Menu getMenu() { return menu; }
		@Override public MenuInflater getMenuInflater() { return new MenuInflater(a.getApplicationContext()); }
		@Override public void finish() { a.onActionModeFinished(this); }
		@Override public void setTitle(CharSequence title) { }
		@Override public void setTitle(int resId) { }
		@Override public void setSubtitle(CharSequence subtitle) { }
		@Override public void setSubtitle(int resId) { }
		@Override public void setCustomView(View view) { }
		@Override public void invalidate() { }
		@Override public CharSequence getTitle() { return null; }
		@Override public CharSequence getSubtitle() { return null; }
		@Override public View getCustomView() { return null; }
	}

	private static String escolher(ReaderActivity a, int item) {
		Modo modo = new Modo(a);
		a.onActionModeStarted(modo);
		assertEquals(5, modo.menu.size());
		// Only URLs loaded after this point are returned, joined by spaces, which leaves out the
		// start-up calls.
		int antes = PaginaShadow.urls.size();
		modo.menu.performIdentifierAction(item, 0);
		return String.join(" ", PaginaShadow.urls.subList(antes, PaginaShadow.urls.size()));
	}

	@Test
	public void copiarEPartilhar() {
		ReaderActivity a = PaginaShadow.abrir().get();
		// Copy only asks the page for the selected text. The text reaches the clipboard when
		// getText answers.
		assertTrue(escolher(a, R.id.copiar).contains("JSInterface.getText(txt)"));
		PaginaShadow.js(a).getText("O leitor pode sublinhar");
		ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("O leitor pode sublinhar", clip.getPrimaryClip().getItemAt(0).getText().toString());

		escolher(a, R.id.partilhar);
		PaginaShadow.js(a).getText("anotar, copiar");
		Intent envio = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		assertEquals("anotar, copiar", envio.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sublinharRemoverEAnotar() throws Exception {
		ReaderActivity a = PaginaShadow.abrir().get();
		// Highlighting calls getTextAndPos with '1' and removing a highlight calls it with '0'.
		// Each is followed by saveHighlights.
		assertEquals("javascript:getTextAndPos('1') javascript:saveHighlights()", escolher(a, R.id.sublinhar));
		String linhas = "244#_#sublinhado,244,264\n585#_#sublinhado anot,8,585,603";
		PaginaShadow.js(a).getText(linhas);
		// The getText answer that follows saveHighlights is written unchanged to hightlights_CCE.
		assertEquals(linhas, new String(Files.readAllBytes(new File(a.getFilesDir(), "hightlights_CCE").toPath()), "UTF-8"));

		assertEquals("javascript:getTextAndPos('0') javascript:saveHighlights()", escolher(a, R.id.remover_sublinhado));

		assertEquals("javascript:addAnot('') javascript:saveHighlights()", escolher(a, R.id.anotar));
		PaginaShadow.js(a).anot("art4:::8:::ode sublinhar, ano");
		// Before any marker is selected, addAnot gets an empty string. After anot selects marker
		// 8, it gets "8:::".
		assertEquals("javascript:addAnot('8:::') javascript:saveHighlights()", escolher(a, R.id.anotar));
	}
}
