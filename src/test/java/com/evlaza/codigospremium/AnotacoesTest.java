/*
 * Drives ReaderActivity's note and cross-reference boxes through their views and through the
 * page's JavaScript interface taken from PaginaShadow. Each test then checks the visible state,
 * the AnotRem the activity keeps and the javascript: URLs sent to the page. Each test opens the
 * CCE code afresh, and an anot("artN:::id:::text") callback selects a marker before any box is
 * used. The last test closes and reopens the activity to check that anot_<sigla> reads back field
 * by field.
 */
package com.evlaza.codigospremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Anotações, remissões e o ficheiro anot_<sigla>. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaginaShadow.class)
public class AnotacoesTest {

	private ReaderActivity a;

	/**
	 * Runs performClick and then drains the main looper, so work the activity posts finishes
	 * before the next assertion.
	 */
	private void clicar(int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String texto(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int visivel(int id) {
		return a.findViewById(id).getVisibility();
	}

	/**
	 * Confirms the most recent AlertDialog, which is the confirmation shown before a delete.
	 */
	private void sim() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the note editor, fills in the title and text, and saves. With empty text the test
	 * expects the save to be refused.
	 */
	private void anotar(String titulo, String texto) {
		clicar(R.id.criarAnot);
		((EditText) a.findViewById(R.id.titulo_anot)).setText(titulo);
		((EditText) a.findViewById(R.id.texto_anot)).setText(texto);
		clicar(R.id.gravarAnot);
	}

	/**
	 * The articles spinner is refilled after a code is chosen, so the looper is drained between
	 * the two selections. As the toasts below show, position 0 of either spinner counts as no
	 * choice.
	 */
	private void remeter(int codigo, int artigo) {
		Spinner codigos = a.findViewById(R.id.lista_codigos), artigos = a.findViewById(R.id.lista_artigos);
		codigos.setSelection(codigo);
		shadowOf(Looper.getMainLooper()).idle();
		artigos.setSelection(artigo);
		clicar(R.id.gravarRem);
	}

	@Test
	public void anotacoes() {
		a = PaginaShadow.abrir().get();
		// Example: "art12:::5:::some text" should show the heading "Artigo 12.º" and key the
		// marker by "5". That id is the one clickAnot and getAnotRem use later.
		PaginaShadow.js(a).anot("art12:::5:::some text");
		assertEquals(View.VISIBLE, visivel(R.id.anotBox));
		assertEquals("Artigo 12.º", texto(R.id.titulo_artigo));
		assertEquals("Sem Anotações", texto(R.id.semanot));

		anotar("Prazo", "");
		assertEquals("Introduza Texto para a Anotação", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, visivel(R.id.anotBox_editanot));

		anotar("Prazo", "linha 1\nlinha 2");
		assertEquals(View.VISIBLE, visivel(R.id.anotBox_veranot));
		// The saved note is shown as one styled text: the title in bold on the first line, then
		// the body with its line breaks kept.
		Spanned mostrado = (Spanned) ((TextView) a.findViewById(R.id.textanot)).getText();
		assertTrue(mostrado.toString().startsWith("Prazo\n"));
		assertTrue(mostrado.toString().endsWith("linha 1\nlinha 2"));
		StyleSpan negrito = mostrado.getSpans(0, 5, StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, negrito.getStyle());

		clicar(R.id.editarAnot);
		assertEquals("Prazo", texto(R.id.titulo_anot));
		// The two arrastar buttons move the body between the small editor and a larger one. The
		// box is hidden while the larger editor is open, and edits are copied back.
		clicar(R.id.arrastarAnot);
		assertEquals(View.GONE, visivel(R.id.anotBox));
		assertEquals("linha 1\nlinha 2", texto(R.id.texto_anot2));
		((EditText) a.findViewById(R.id.texto_anot2)).setText("linha 3");
		clicar(R.id.arrastarAnot2);
		assertEquals(View.VISIBLE, visivel(R.id.anotBox));
		assertEquals("linha 3", texto(R.id.texto_anot));
		clicar(R.id.gravarAnot);

		clicar(R.id.fechar_anotBox);
		assertEquals(View.GONE, visivel(R.id.anotBox));
		PaginaShadow.js(a).clickAnot("5");
		assertEquals("Artigo 12.º", texto(R.id.titulo_artigo));
		assertTrue(texto(R.id.textanot).endsWith("linha 3"));

		ListView lista = a.findViewById(R.id.navListAnot);
		assertEquals("Artigo 12.º - Prazo", ((IndexItem) lista.getAdapter().getItem(0)).texto);
		clicar(R.id.fechar_anotBox);
		lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
		assertEquals(View.VISIBLE, visivel(R.id.anotBox_veranot));

		clicar(R.id.eliminarAnot);
		sim();
		assertEquals(View.GONE, visivel(R.id.anotBox));
		assertNull(a.getAnotRem("5"));
		assertTrue(PaginaShadow.urls.contains("javascript:removeAnot('5')"));
	}

	@Test
	public void remissoes() {
		a = PaginaShadow.abrir().get();
		PaginaShadow.js(a).anot("art3:::2:::leitor");
		clicar(R.id.rembtn);
		assertEquals("Sem Remissões", texto(R.id.semanot));

		clicar(R.id.criarAnot);
		assertEquals(View.VISIBLE, visivel(R.id.remBox_criarRem));
		// The codes spinner has four entries, the first meaning no choice. Choosing code 1 gives
		// seven article entries.
		assertEquals(4, ((Spinner) a.findViewById(R.id.lista_codigos)).getCount());
		remeter(0, 0);
		assertEquals("Introduza um Código e um Artigo", ShadowToast.getTextOfLatestToast());
		remeter(1, 0);
		assertEquals(7, ((Spinner) a.findViewById(R.id.lista_artigos)).getCount());
		// Both invalid attempts, with no code and then with no article, each raised a toast.
		assertEquals(2, ShadowToast.shownToastCount());

		remeter(1, 6);
		assertEquals(Arrays.asList("<b>CCE</b> - Artigo 6.ª"), a.getAnotRem("2").get_remissoes());
		assertEquals(View.VISIBLE, visivel(R.id.remBox_listaRem));
		clicar(R.id.adicRem);
		remeter(1, 6);
		assertEquals("Remissão já existente na lista", ShadowToast.getTextOfLatestToast());
		ListView drawer = a.findViewById(R.id.navListRem);
		// For a marker with only cross-references, the drawer shows the heading and the marker
		// text from the anot call.
		assertEquals("Artigo 3.º - leitor", ((IndexItem) drawer.getAdapter().getItem(0)).texto);

		ListView lista = a.findViewById(R.id.listRem);
		ViewGroup linha = (ViewGroup) lista.getAdapter().getView(0, null, lista);
		assertEquals("CCE - Artigo 6.ª", ((TextView) linha.getChildAt(0)).getText().toString());
		// Deleting the last cross-reference through its row button empties the box and drops the
		// marker, since the marker has no note either.
		linha.getChildAt(1).performClick();
		assertEquals("Sem Remissões", texto(R.id.semanot));
		assertEquals(View.VISIBLE, visivel(R.id.anotBox_semanot));
		assertNull(a.getAnotRem("2"));

		PaginaShadow.js(a).anot("art5:::3:::vigor");
		clicar(R.id.rembtn);
		clicar(R.id.criarAnot);
		remeter(2, 1);
		clicar(R.id.adicRem);
		remeter(3, 2);
		assertEquals(2, a.getAnotRem("3").get_remissoes().size());
		clicar(R.id.eliminarRem);
		sim();
		assertNull(a.getAnotRem("3"));
		assertEquals(View.GONE, visivel(R.id.anotBox));
	}

	@Test
	public void ficheiroDeAnotacoes() {
		ActivityController<ReaderActivity> c = PaginaShadow.abrir();
		a = c.get();
		PaginaShadow.js(a).anot("art1:::1:::objeto");
		anotar("Título [1]", "a\nb");
		clicar(R.id.rembtn);
		clicar(R.id.criarAnot);
		remeter(1, 2);
		clicar(R.id.adicRem);
		remeter(2, 3);
		PaginaShadow.js(a).anot("art2:::2:::regras");
		anotar("", "só texto");
		PaginaShadow.js(a).anot("art3:::3:::leitor");
		clicar(R.id.rembtn);
		clicar(R.id.criarAnot);
		remeter(3, 1);
		PaginaShadow.js(a).anot("art4:::4:::vazia");
		// The four markers cover a note with two cross-references, a note with no title,
		// cross-references only, and nothing at all. Destroying the activity makes it write them
		// out.
		c.pause().stop().destroy();

		a = PaginaShadow.abrir().get();
		AnotRem um = a.getAnotRem("1"), dois = a.getAnotRem("2"), tres = a.getAnotRem("3");
		// After reloading, the title "Título [1]" is expected back as "Título 1", and the body
		// keeps its line break.
		assertEquals("Artigo 1.º objeto Título 1 a\nb", um.get_artigo() + " " + um.get_content() + " " + um.get_titulo() + " " + um.get_texto());
		assertEquals(Arrays.asList("<b>CCE</b> - Artigo 2.ª", "<b>CPE</b> - Artigo 3.ª"), um.get_remissoes());
		assertEquals("|só texto|[]", dois.get_titulo() + "|" + dois.get_texto() + "|" + dois.get_remissoes());
		assertEquals("||[<b>CTE</b> - Artigo 1.ª]", tres.get_titulo() + "|" + tres.get_texto() + "|" + tres.get_remissoes());
		// The empty marker 4 is not kept after reloading, yet its id is still sent to openAnots
		// and then removed from the page.
		assertNull(a.getAnotRem("4"));
		assertTrue(PaginaShadow.urls.contains("javascript:openAnots('1|2|3|4|')"));
		assertTrue(PaginaShadow.urls.contains("javascript:removeAnot('4')"));
	}
}
