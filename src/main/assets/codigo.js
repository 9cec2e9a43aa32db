/*
 * Script comum às páginas dos códigos. ReaderActivity chama estas funções e a página responde
 * pelo objeto JSInterface (ver os comentários de WebViewInterface).
 */
var VERSAO = 1;
var SPLIT = '#_#'; // R.string.split

function codigo() {
	return document.getElementById('codigo');
}

function entradasIndice() {
	return codigo().querySelectorAll('.indice');
}

// Os artigos ficam com o id artN e os títulos e os artigos com a classe indice.
function putClassName(version) {
	document.body.setAttribute('data-versao', version);
	var artigos = codigo().querySelectorAll('.artigo');
	for (var i = 0; i < artigos.length; i++) {
		artigos[i].id = 'art' + (i + 1);
		artigos[i].querySelector('h4').className = 'indice';
	}
	var titulos = codigo().querySelectorAll('h2, h3');
	for (var j = 0; j < titulos.length; j++) {
		titulos[j].className = 'indice';
	}
}

function getElementsIndex() {
	var linhas = [];
	var entradas = entradasIndice();
	for (var i = 0; i < entradas.length; i++) {
		linhas.push(entradas[i].textContent.replace(/\s+/g, ' ').trim());
	}
	JSInterface.log(linhas.join('\n'));
}

function MyApp_gotoElementId(i) {
	entradasIndice()[i].scrollIntoView();
}

function checkHtmlVersion() {
	JSInterface.getText('version:' + VERSAO);
}

function MyApp_changeFontSize(size) {
	document.body.style.fontSize = size;
}

function MyApp_changeToBlack() {
	document.body.className = 'preto';
}

function MyApp_changeToWhite() {
	document.body.className = '';
}

function textos() {
	var w = document.createTreeWalker(codigo(), NodeFilter.SHOW_TEXT), n, lista = [];
	while ((n = w.nextNode())) {
		lista.push(n);
	}
	return lista;
}

// Posição no texto do código de um ponto do documento.
function posicao(no, offset) {
	var r = document.createRange();
	r.setStart(codigo(), 0);
	r.setEnd(no, offset);
	return r.toString().length;
}

function selecao() {
	var s = window.getSelection();
	if (s.rangeCount == 0 || s.isCollapsed) {
		return null;
	}
	var r = s.getRangeAt(0);
	return [posicao(r.startContainer, r.startOffset), posicao(r.endContainer, r.endOffset), r];
}

// Envolve o texto entre as posições ini e fim em spans da classe cls.
function marcar(ini, fim, cls, id) {
	var pos = 0;
	textos().forEach(function (n) {
		var len = n.length, a = Math.max(ini, pos), b = Math.min(fim, pos + len);
		if (a < b) {
			var meio = n.splitText(a - pos);
			meio.splitText(b - a);
			var span = document.createElement('span');
			span.className = cls;
			if (id) {
				span.setAttribute('data-id', id);
			}
			meio.parentNode.insertBefore(span, meio);
			span.appendChild(meio);
		}
		pos += len;
	});
}

function desmarcar(span) {
	var pai = span.parentNode;
	while (span.firstChild) {
		pai.insertBefore(span.firstChild, span);
	}
	pai.removeChild(span);
	pai.normalize();
}

// '1' sublinha a seleção; '0' tira os sublinhados que ela toca.
function getTextAndPos(modo) {
	var s = selecao();
	if (!s) {
		return;
	}
	if (modo == '1') {
		marcar(s[0], s[1], 'sublinhado');
	} else {
		var spans = codigo().querySelectorAll('span.sublinhado');
		for (var i = 0; i < spans.length; i++) {
			if (s[2].intersectsNode(spans[i])) {
				desmarcar(spans[i]);
			}
		}
	}
	window.getSelection().removeAllRanges();
}

// Uma linha por sublinhado e por marcador: posição, SPLIT e "sublinhado,ini,fim" ou
// "sublinhado anot,id,ini,fim".
function saveHighlights() {
	var linhas = [];
	var spans = codigo().querySelectorAll('span.sublinhado, span.anot');
	for (var i = 0; i < spans.length; i++) {
		var ini = posicao(spans[i], 0), fim = ini + spans[i].textContent.length;
		var dados = spans[i].className == 'anot' ? 'sublinhado anot,' + spans[i].getAttribute('data-id') + ',' : 'sublinhado,';
		linhas.push(ini + SPLIT + dados + ini + ',' + fim);
	}
	JSInterface.getText(linhas.join('\n'));
}

function openHighlights(lista) {
	lista.split('|').forEach(function (h) {
		var c = h.split(',');
		if (c[0] == 'sublinhado') {
			marcar(+c[1], +c[2], 'sublinhado');
		} else if (c[0] == 'sublinhado anot') {
			marcar(+c[2], +c[3], 'anot', c[1]);
		}
	});
	JSInterface.getText('done');
}

function marcador(no) {
	while (no && no != codigo()) {
		if (no.className == 'anot') {
			return no;
		}
		no = no.parentNode;
	}
	return null;
}

// ids: os ids em uso, "3:::7:::". Uma seleção dentro de um marcador reabre-o; as outras ganham um
// marcador com o id seguinte ao maior.
function addAnot(ids) {
	var s = selecao();
	if (!s) {
		return;
	}
	var m = marcador(s[2].startContainer);
	if (m) {
		JSInterface.anot(':::' + m.getAttribute('data-id') + ':::');
		return;
	}
	var artigo = s[2].startContainer;
	while (artigo && !(artigo.id && artigo.id.indexOf('art') == 0)) {
		artigo = artigo.parentNode;
	}
	if (!artigo) {
		return;
	}
	var id = 0;
	ids.split(':::').forEach(function (i) {
		if (i != '' && parseInt(i, 10) > id) {
			id = parseInt(i, 10);
		}
	});
	id++;
	var texto = s[2].toString().replace(/\s+/g, ' ').trim();
	marcar(s[0], s[1], 'anot', '' + id);
	window.getSelection().removeAllRanges();
	JSInterface.anot(artigo.id + ':::' + id + ':::' + texto);
}

function spansAnot(id) {
	return codigo().querySelectorAll('span.anot[data-id="' + id + '"]');
}

function removeAnot(id) {
	var spans = spansAnot(id);
	for (var i = 0; i < spans.length; i++) {
		desmarcar(spans[i]);
	}
}

// Os marcadores já vêm de openHighlights; ficam só os das anotações guardadas.
function openAnots(ids) {
	var guardados = ids.split('|');
	var spans = codigo().querySelectorAll('span.anot');
	for (var i = 0; i < spans.length; i++) {
		if (guardados.indexOf(spans[i].getAttribute('data-id')) == -1) {
			desmarcar(spans[i]);
		}
	}
}

function updateAnots() {
	var textos = {}, ordem = [];
	var spans = codigo().querySelectorAll('span.anot');
	for (var i = 0; i < spans.length; i++) {
		var id = spans[i].getAttribute('data-id');
		if (!(id in textos)) {
			textos[id] = '';
			ordem.push(id);
		}
		textos[id] += spans[i].textContent;
	}
	JSInterface.updatedContent(ordem.map(function (id) {
		return id + ':::::' + textos[id].replace(/\s+/g, ' ').trim();
	}).join('&&'));
}

document.addEventListener('click', function (e) {
	var m = marcador(e.target);
	if (m) {
		JSInterface.clickAnot(m.getAttribute('data-id'));
	}
});
