/*
 * Feeds ReaderActivity the page's answers and checks what it builds from them: the drawer index
 * from the log callback and the stored page version from getText. A changed version should make
 * the next page load ask for updateAnots, whose answer comes back through updatedContent.
 */
package com.evlaza.codigospremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Índice e versão da página, com o que a página respondeu no Chromium. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaginaShadow.class)
public class PaginaTest {

	@Test
	public void indiceDaPagina() {
		ReaderActivity a = PaginaShadow.abrir().get();
		// Ten lines, one for each Título, Capítulo or Artigo heading.
		PaginaShadow.js(a).log("Título I Das regras do exemplo\nCapítulo I Disposições gerais\nArtigo 1.º Objeto\n"
				+ "Artigo 2.º Âmbito\nArtigo 3.º Definições\nCapítulo II Dos leitores\nArtigo 4.º Direitos do leitor\n"
				+ "Título II Disposições finais\nArtigo 5.º Entrada em vigor\nArtigo 6.º Revisão");
		ListView indice = a.findViewById(R.id.navListIndex);

		assertEquals(10, indice.getAdapter().getCount());
		// Each heading is split into two lines after its numbering.
		assertEquals("Título I\nDas regras do exemplo", ((IndexItem) indice.getAdapter().getItem(0)).texto);
		assertEquals("Capítulo II\nDos leitores", ((IndexItem) indice.getAdapter().getItem(5)).texto);

		indice.performItemClick(indice.getAdapter().getView(6, null, indice), 6, 6);
		// The clicked row's position, 6, is passed on as the element index.
		assertEquals("javascript:MyApp_gotoElementId(6)", PaginaShadow.urls.get(PaginaShadow.urls.size() - 1));
	}

	@Test
	public void versaoDaPagina() throws Exception {
		ReaderActivity a = PaginaShadow.abrir().get();
		try (FileWriter w = new FileWriter(new File(a.getFilesDir(), "anot_CCE"))) {
			// A saved note for marker 8, written before any version arrives.
			w.write(new AnotRem("8", "Artigo 4.º", "ode sublinhar", "nota", "", new ArrayList<String>()) + "%%");
		}
		android.content.SharedPreferences prefs = a.getPreferences(Context.MODE_PRIVATE);

		PaginaShadow.js(a).getText("version:0");
		// The version is kept per code, under "version" followed by the code, which here gives
		// versionCCE.
		assertEquals(0, prefs.getInt("versionCCE", -1));

		// A versão 1 da página difere da guardada (0): fica guardada e ao recarregar pede-se updateAnots.
		PaginaShadow.js(a).getText("version:1");
		assertEquals(1, prefs.getInt("versionCCE", -1));
		WebView page = a.findViewById(R.id.webView);
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/CCE.html");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PaginaShadow.urls.contains("javascript:updateAnots()"));

		// The update answer replaces the content of marker 8.
		PaginaShadow.js(a).updatedContent("8:::::ode sublinhar, ano");
		assertEquals("ode sublinhar, ano", a.getAnotRem("8").get_content());
	}
}
