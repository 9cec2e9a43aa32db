package com.evlaza.codigospremium;

import java.util.ArrayList;

/**
 * Uma anotação e/ou lista de remissões ligada a um marcador da página. toString() dá a linha do
 * ficheiro anot_<codigo> que ReaderActivity.openAnotFile lê: os campos pela ordem do construtor,
 * separados por R.string.splitAnot, um campo vazio escrito como um espaço.
 */
public class AnotRem {

	/** R.string.splitAnot */
	public static final String SPLIT = "#~#";

	private String _id, _artigo, _content, _texto, _titulo;
	private ArrayList<String> _remissoes;
	private boolean _isAnotacao = true;

	public AnotRem(String id, String artigo, String content) {
		this(id, artigo, content, "", "", new ArrayList<String>());
	}

	public AnotRem(String id, String artigo, String content, String texto, String titulo, ArrayList<String> remissoes) {
		_id = id;
		_artigo = artigo;
		_content = content;
		_texto = texto;
		_titulo = titulo;
		_remissoes = remissoes;
	}

	public AnotRem getAnotRemById(String id) {
		return _id.equals(id) ? this : null;
	}

	public void addRemissao(String remissao) {
		_remissoes.add(remissao);
	}

	public String get_id() { return _id; }
	public String get_artigo() { return _artigo; }
	public String get_content() { return _content; }
	public void set_content(String content) { _content = content; }
	public String get_texto() { return _texto; }
	public void set_texto(String texto) { _texto = texto; }
	public String get_titulo() { return _titulo; }
	public void set_titulo(String titulo) { _titulo = titulo; }
	public ArrayList<String> get_remissoes() { return _remissoes; }
	public void set_remissoes(ArrayList<String> remissoes) { _remissoes = remissoes; }
	public boolean get_isAnotacao() { return _isAnotacao; }
	public void set_isAnotacao(boolean isAnotacao) { _isAnotacao = isAnotacao; }

	private static String campo(String s) {
		return s.equals("") ? " " : s;
	}

	@Override
	public String toString() {
		return campo(_id) + SPLIT + campo(_artigo) + SPLIT + campo(_content) + SPLIT
				+ campo(_texto.replace("\n", "<br>")) + SPLIT + campo(_titulo) + SPLIT
				+ (_remissoes.isEmpty() ? " " : _remissoes.toString());
	}
}
