/*
 * Opens ReaderActivity on the CCE code through PaginaShadow. It checks the start-up calls sent to
 * the page, the tools drawer and its four panels, text search, text options, the delayed close and
 * the one-time scaling. Assertions read the URLs PaginaShadow recorded, so the exact text of each
 * javascript: call is part of what is checked.
 */
package com.evlaza.codigospremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Abrir, gaveta, pesquisa, opções de texto, sair e escala. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaginaShadow.class)
public class LeitorTest {

	/**
	 * Advances the main looper's clock by one second, which runs posted and delayed work such as
	 * the drawer's animation steps.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void abreOCodigoEReabreOQueFoiGuardado() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		try (FileWriter w = new FileWriter(new File(dir, "hightlights_CCE"))) {
			// Two saved highlight lines, each made of a position, the #_# separator and the data
			// handed back to the page.
			w.write("585#_#sublinhado anot,8,585,603\n244#_#sublinhado,244,264");
		}
		try (FileWriter w = new FileWriter(new File(dir, "anot_CCE"))) {
			// The notes file holds AnotRem.toString lines, each followed by %%.
			w.write(new AnotRem("8", "Artigo 4.º", "ode sublinhar, ano", "nota", " ", new java.util.ArrayList<String>()) + "%%");
		}
		ReaderActivity a = PaginaShadow.abrir().get();

		assertEquals("file:///android_asset/CCE.html", PaginaShadow.urls.get(0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.reader_toolbar).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.webView).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ferramentas).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.a_carregar).getVisibility());
		assertTrue(PaginaShadow.urls.contains("javascript:getElementsIndex()"));
		assertTrue(PaginaShadow.urls.contains("javascript:checkHtmlVersion()"));
		// The file lists the entry at 585 first, but the expected call puts the one at 244 first,
		// with each entry followed by |.
		assertTrue(PaginaShadow.urls.contains("javascript:openHighlights('sublinhado,244,264|sublinhado anot,8,585,603|')"));
		assertTrue(PaginaShadow.urls.contains("javascript:openAnots('8|')"));
	}

	@Test
	public void gavetaDeFerramentas() {
		ReaderActivity a = PaginaShadow.abrir().get();
		DrawerLayout drawer = a.findViewById(R.id.llReader);
		View pane = a.findViewById(R.id.drawerPaneIndex);
		ListView ferramentas = a.findViewById(R.id.navListFerramentas);
		TextView titulo = a.findViewById(R.id.titulo);

		a.findViewById(R.id.ferramentas).performClick();
		idle();
		// Between the two idles, computeScroll lets the drawer finish settling, so isDrawerOpen
		// sees the final state.
		drawer.computeScroll();
		idle();
		assertTrue(drawer.isDrawerOpen(pane));

		int[] paineis = { R.id.navListIndex, R.id.navListAnot, R.id.navListRem, R.id.opcoesTexto };
		String[] titulos = { "Índice", "Anotações", "Remissões", "Opções de Texto" };
		// Each of the four tools swaps the tool list for its own panel and renames the header.
		// voltar_ferramentas swaps them back.
		for (int i = 0; i < 4; i++) {
			ferramentas.performItemClick(ferramentas.getAdapter().getView(i, null, ferramentas), i, i);
			assertEquals(titulos[i], titulo.getText().toString());
			assertEquals(View.VISIBLE, a.findViewById(paineis[i]).getVisibility());
			assertEquals(View.GONE, ferramentas.getVisibility());

			a.findViewById(R.id.voltar_ferramentas).performClick();
			assertEquals("Ferramentas", titulo.getText().toString());
			assertEquals(View.GONE, a.findViewById(paineis[i]).getVisibility());
			assertEquals(View.VISIBLE, ferramentas.getVisibility());
		}

		a.findViewById(R.id.fechar_ferramentas).performClick();
		idle();
		drawer.computeScroll();
		idle();
		assertFalse(drawer.isDrawerOpen(pane));
	}

	@Test
	public void pesquisa() {
		ReaderActivity a = PaginaShadow.abrir().get();
		ClearableEditText caixa = a.findViewById(R.id.search_text);
		TextView resultados = a.findViewById(R.id.resultados);
		View fl = a.findViewById(R.id.fl);

		shadowOf(a).setCurrentFocus(caixa.edit_text);
		// A query made only of a space starts no search, so no FindListener is even registered.
		caixa.edit_text.setText(" ");
		a.findViewById(R.id.search).performClick();
		assertEquals(null, PaginaShadow.findListener);

		caixa.edit_text.setText("código ");
		// The keyboard's Go action searches the same way the button does, with the trailing space
		// trimmed off.
		caixa.edit_text.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("código", PaginaShadow.pesquisa);
		// The first match index is 0 but is shown counting from 1, as "1 de 3 Resultados".
		PaginaShadow.findListener.onFindResultReceived(0, 3, true);
		idle();
		assertEquals("1 de 3 Resultados", resultados.getText().toString());
		assertEquals(1f, fl.getAlpha(), 0);

		// Moving left from match 1 wraps to 3, and moving right from 3 wraps back to 1.
		a.findViewById(R.id.left).performClick();
		assertEquals(3, a.getNum());
		a.findViewById(R.id.right).performClick();
		assertEquals(1, a.getNum());

		caixa.edit_text.setText("nada");
		a.findViewById(R.id.search).performClick();
		PaginaShadow.findListener.onFindResultReceived(0, 0, true);
		assertEquals("Sem Resultados", resultados.getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.right).getVisibility());

		// Clearing the box also fades the results bar out to alpha 0.
		caixa.clear.performClick();
		idle();
		assertEquals("", caixa.getText().toString());
		assertEquals(0f, fl.getAlpha(), 0);
	}

	@Test
	public void opcoesDeTexto() {
		ReaderActivity a = PaginaShadow.abrir().get();
		SeekBar slider = a.findViewById(R.id.sliderTamanho);
		SeekBar.OnSeekBarChangeListener l = shadowOf(slider).getOnSeekBarChangeListener();

		slider.setProgress(4);
		// setProgress alone does not call onStopTrackingTouch, so the test calls it to apply the
		// new size.
		l.onStopTrackingTouch(slider);
		assertEquals("javascript:MyApp_changeFontSize('120%')", last());
		slider.setProgress(0);
		l.onStopTrackingTouch(slider);
		assertEquals("javascript:MyApp_changeFontSize('9.0pt')", last());

		// Choosing black or white sends the page its colour change and marks only that option as
		// selected.
		a.findViewById(R.id.opcao_preto).performClick();
		assertEquals("javascript:MyApp_changeToBlack()", last());
		assertTrue(a.findViewById(R.id.opcao_preto).isSelected());
		assertFalse(a.findViewById(R.id.opcao_branco).isSelected());
		a.findViewById(R.id.opcao_branco).performClick();
		assertEquals("javascript:MyApp_changeToWhite()", last());
		assertTrue(a.findViewById(R.id.opcao_branco).isSelected());
	}

	@Test
	public void voltarGuardaESaiTresSegundosDepois() throws Exception {
		ReaderActivity a = PaginaShadow.abrir().get();
		// Going back shows "A salvar...", asks the page for its highlights and writes anot_CCE at
		// once, but does not finish yet.
		a.findViewById(R.id.voltar).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("A salvar...", shadowOf((android.app.ProgressDialog) d).getMessage().toString());
		assertEquals("javascript:saveHighlights()", last());
		assertTrue(new File(a.getFilesDir(), "anot_CCE").exists());
		assertFalse(a.isFinishing());

		// The close is timed, so the test sleeps past three seconds of real time. It then drains
		// the looper before expecting the dialog to be gone and the activity to be finishing.
		Thread.sleep(3300);
		idle();
		assertFalse(d.isShowing());
		assertTrue(a.isFinishing());
	}

	@Test
	@Config(qualifiers = "w640dp-h960dp-mdpi")
	public void escalaUmaVezNoPrimeiroInicio() {
		ActivityController<ReaderActivity> c = PaginaShadow.abrir();
		View pane = c.get().findViewById(R.id.drawerPaneIndex);
		assertEquals(520, pane.getLayoutParams().width);

		// A full restart leaves the width at 520, so the scaling is not applied a second time.
		c.pause().stop().restart().start().resume();
		assertEquals(520, pane.getLayoutParams().width);
	}

	/**
	 * Returns the most recent URL given to the page.
	 */
	private static String last() {
		return PaginaShadow.urls.get(PaginaShadow.urls.size() - 1);
	}
}
