package com.evlaza.codigospremium;

/**
 * Um sublinhado guardado em hightlights_<codigo>: a posição no texto da página e os dados que a
 * página devolve a openHighlights.
 */
public class PositionHtml {

	private int _x;
	private String _html;

	public PositionHtml(int x, String html) {
		_x = x;
		_html = html;
	}

	public int get_x() {
		return _x;
	}

	@Override
	public String toString() {
		return _html;
	}
}
