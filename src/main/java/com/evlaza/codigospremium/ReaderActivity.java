/*
 * Shows one bundled HTML document in a WebView and lets the user search it, highlight text, and
 * attach notes and cross-references to parts of it. The Java side drives the page by loading
 * javascript: URLs, and the page answers through the WebViewInterface bridge. The action field
 * records which request was sent last, so that getText can route a reply to copy, share, highlight
 * restore or highlight save. Notes and references are AnotRem entries kept in lista_AnotRem:
 * openAnotFile loads them once the page has finished, updateAnotRemList sorts them and rebuilds
 * the drawer lists, and saveAnot writes them back on pause and on exit. The drawer opens on a
 * tools menu that swaps in one of four panels, and drawerShown tracks which panel is visible.
 */
package com.evlaza.codigospremium;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Every button and option text routes its clicks to the single onClick switch below, which
 * dispatches on the view id.
 */
public class ReaderActivity extends Activity implements View.OnClickListener,
		View.OnLongClickListener {

	private Typeface tf;
	private TextView a_carregar, resultados, titulo, titulo_artigo, opcao_branco, opcao_preto, tamanhoTV, esquemaTV,
	textAnot, semAnotRem;
	private WebView reader;
	/**
	 * Makes onStart run scaleContents only the first time, even though onStart runs again after
	 * each stop.
	 */
	private boolean hasStarted = false;
	/**
	 * The panel currently visible inside the drawer. voltar_ferramentas hides this view and brings
	 * ferramentasList back, so each panel switch must update it.
	 */
	private View drawerShown;
	private ImageButton voltar, search, left, right, ferramentas, voltar_ferramentas, fechar_ferramentas, gravarRem, cancelarRem, 
	adicRem, editarAnot, eliminarAnot, eliminarRem, arrastarAnot, arrastarAnot2, verlistaAnot, fecharAnotBox, criarAnot, cancelarAnot, gravarAnot;
	private Button anotBtn, remBtn;
	private ProgressBar spinner;
	private ScrollView scrollAnotBox, child_scroll;
	private int jsFinished = 0;
	private ScaleView scale = new ScaleView();

	private ListView mDrawerList, mAnotList, mRemList, listRem, ferramentasList;
	private LinearLayout fl, anotBox, anotBox_editanot, anotBox_verAnot, remBox_criarrem, remBox_listarem, toolbar, mDrawerPaneIndex,
			opcoesTexto, anotBox_semanot;
	private RelativeLayout anotBottom;
	private ClearableEditText search_text;
	private String inputText, codigo, file;

	private ArrayList<IndexItem> mNavItems = new ArrayList<IndexItem>();
	private ArrayList<IndexItem> ferramentasItems = new ArrayList<IndexItem>();
	private IndexListAdapter adapter, adapterFerramentas;
	private DrawerLayout ll;

	/**
	 * 1-based ordinal of the search match shown in the counter. The left and right buttons wrap it
	 * inside 1..num_words, and any edit of the search text resets it to 1.
	 */
	private int num = 1;
	/**
	 * Match count from the last find that finished counting; it is the upper bound for num when
	 * stepping through matches.
	 */
	private int num_words = 0;
	private ProgressDialog dialog;
	public View row = null;
	private Spinner listaCodigos, listaArtigos;

	/**
	 * Code of the request last sent to the page: 1 highlight, 2 copy, 3 share, 4 version check, 5
	 * highlight restore, 6 highlight save, 7 remove highlight, 8 add note. getText reads it when
	 * the page answers, so the value set last decides how a reply is handled.
	 */
	private int height, width, sliderProgress = 0, action = 0;
	private float dens;

	private EditText textoAnot, textoAnot2, tituloAmot;
	
	private SeekBar slider;

	/**
	 * Highlight records read from the highlights file. openHighlightFile sorts them by x before
	 * sending them to the page.
	 */
	private ArrayList<PositionHtml> highlited;
	private boolean isAnot = true;
	/**
	 * Parallel to codigos_siglas and filled from lista_codigos.txt. Index i in both lists belongs
	 * to position i+1 of the code spinner, because position 0 is the placeholder.
	 */
	private ArrayList<String> num_artigos = new ArrayList<String>();
	private ArrayList<String> codigos_siglas = new ArrayList<String>();
	
	/**
	 * The references that listRem displays. openRem points it at the active entry's list.
	 */
	private ArrayList<String> listaRemissoes = new ArrayList<String>();;

	private View pressed;
	
	/**
	 * lista_AnotRem holds every entry. lista_anot and lista_rem are filtered lists rebuilt by
	 * updateAnotRemList in the same order as the drawer rows, so a row position indexes them
	 * directly.
	 */
	private ArrayList<AnotRem> lista_AnotRem, lista_anot, lista_rem;
	/**
	 * The entry shown in anotBox. Most note and reference buttons pass it on or read it directly,
	 * and closeAnotRem resets it to null.
	 */
	private AnotRem activeAnotRem = null;
	private RemListAdapter remAdapter;
	
	/**
	 * The tab buttons' original text size. The selected tab is drawn at 1.5 times this size and
	 * the other tab at 1 times.
	 */
	private float anotremBtnTextSize;

	/**
	 * True when the version reported by the page differs from the stored one. openAnotFile then
	 * calls updateAnots() on the page.
	 */
	private boolean isUpdated = false;
	
	private DisplayMetrics displaymetrics;
	
	/**
	 * Version stored for this code in the activity's preferences, read once in onCreate.
	 */
	private int version;
	
	/**
	 * Finds the views, wires their listeners, configures the WebView and starts loading the asset.
	 * Work that needs the loaded page waits for onPageFinished.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Locked to portrait at start. The lock is lifted only when the highlight restore (action
		// 5) answers "done" through getText.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_reader);

		ll = (DrawerLayout) findViewById(R.id.llReader);
		toolbar = (LinearLayout) findViewById(R.id.reader_toolbar);
		fl = (LinearLayout) findViewById(R.id.fl);

		scrollAnotBox = (ScrollView) findViewById(R.id.scrollAnotBox);
		child_scroll = (ScrollView) findViewById(R.id.child_scroll);
		

		// Set a Touch Listener for all the Touchable views
		scrollAnotBox.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				findViewById(R.id.child_scroll).getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});
		
		// While the inner scroll view is touched, its parent is told not to intercept, so the
		// inner content scrolls instead of the outer box.
		child_scroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}

		});
		
		// Screen size and density are read once. They feed scaleContents in onStart and the
		// spinner popup height, one third of heightPixels.
		displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;
		dens = displaymetrics.density;

		highlited = new ArrayList<PositionHtml>();
		
		lista_AnotRem = new ArrayList<AnotRem>();
		lista_anot = new ArrayList<AnotRem>();
		lista_rem = new ArrayList<AnotRem>();

		// get regular font
		tf = Typeface.createFromAsset(getAssets(), "OpenSansRegular.ttf");

		// set WewVies
		reader = (WebView) findViewById(R.id.webView);
		
		// set Buttons
		voltar 				= (ImageButton) findViewById(R.id.voltar);
		search 				= (ImageButton) findViewById(R.id.search);
		left 				= (ImageButton) findViewById(R.id.left);
		right 				= (ImageButton) findViewById(R.id.right);
		ferramentas 		= (ImageButton) findViewById(R.id.ferramentas);
		voltar_ferramentas 	= (ImageButton) findViewById(R.id.voltar_ferramentas);
		fechar_ferramentas 	= (ImageButton) findViewById(R.id.fechar_ferramentas);
		gravarRem 			= (ImageButton) findViewById(R.id.gravarRem);
		cancelarRem 		= (ImageButton) findViewById(R.id.cancelarRem);
		adicRem				= (ImageButton) findViewById(R.id.adicRem);
		editarAnot			= (ImageButton) findViewById(R.id.editarAnot);
		eliminarAnot		= (ImageButton) findViewById(R.id.eliminarAnot);
		eliminarRem			= (ImageButton) findViewById(R.id.eliminarRem);
		arrastarAnot		= (ImageButton) findViewById(R.id.arrastarAnot);
		arrastarAnot2		= (ImageButton) findViewById(R.id.arrastarAnot2);
		verlistaAnot		= (ImageButton) findViewById(R.id.verlista_anot);
		fecharAnotBox		= (ImageButton) findViewById(R.id.fechar_anotBox);
		criarAnot			= (ImageButton) findViewById(R.id.criarAnot);
		cancelarAnot		= (ImageButton) findViewById(R.id.cancelarAnot);
		gravarAnot			= (ImageButton) findViewById(R.id.gravarAnot);
		anotBtn 			= (Button) findViewById(R.id.anotbtn);
		remBtn 				= (Button) findViewById(R.id.rembtn);

		search_text = (ClearableEditText) findViewById(R.id.search_text);

		// set TextViews
		a_carregar = (TextView) findViewById(R.id.a_carregar);
		resultados = (TextView) findViewById(R.id.resultados);
		titulo = (TextView) findViewById(R.id.titulo);
		titulo_artigo 	= (TextView) findViewById(R.id.titulo_artigo);
		opcao_branco 	= (TextView) findViewById(R.id.opcao_branco);
		opcao_preto 	= (TextView) findViewById(R.id.opcao_preto);
		tamanhoTV 		= (TextView) findViewById(R.id.tamanhoTv);
		esquemaTV 		= (TextView) findViewById(R.id.esquemaTv);
		textAnot 		= (TextView) findViewById(R.id.textanot);
		semAnotRem 		= (TextView) findViewById(R.id.semanot);
		
		tituloAmot = (EditText) findViewById(R.id.titulo_anot);
		

		textoAnot = (EditText) findViewById(R.id.texto_anot);
		textoAnot2 = (EditText) findViewById(R.id.texto_anot2);


		// set ProgressBar
		spinner = (ProgressBar) findViewById(R.id.progressBar);
		slider = (SeekBar) findViewById(R.id.sliderTamanho);

		// set Typeface
		search_text.edit_text.setTypeface(tf);
		a_carregar.setTypeface(tf);
		resultados.setTypeface(tf);
		titulo.setTypeface(tf);
		titulo_artigo.setTypeface(tf);
		opcao_branco.setTypeface(tf);
		opcao_preto.setTypeface(tf);
		tamanhoTV.setTypeface(tf);
		esquemaTV.setTypeface(tf);
		textAnot.setTypeface(tf);
		
		tituloAmot.setTypeface(tf);
		textoAnot.setTypeface(tf);
		textoAnot2.setTypeface(tf);
		anotBtn.setTypeface(tf);
		remBtn.setTypeface(tf);
		semAnotRem.setTypeface(tf);

		opcao_preto.setSelected(false);
		opcao_branco.setSelected(true);
		
		// The base size is read before either button is resized, so the 1.5 factor always applies
		// to the layout size; for example 20px becomes 30px for the selected tab.
		anotremBtnTextSize = remBtn.getTextSize();
		anotBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (anotremBtnTextSize*1.5));
		
		anotBtn.setSelected(true);
		remBtn.setSelected(true);

		// set Layouts
		mDrawerPaneIndex = (LinearLayout) findViewById(R.id.drawerPaneIndex);
		opcoesTexto = (LinearLayout) findViewById(R.id.opcoesTexto);
		
		anotBox = (LinearLayout) findViewById(R.id.anotBox);
		anotBox_semanot = (LinearLayout) findViewById(R.id.anotBox_semanot);
		anotBox_editanot = (LinearLayout) findViewById(R.id.anotBox_editanot);
		anotBox_verAnot = (LinearLayout) findViewById(R.id.anotBox_veranot);
		remBox_criarrem = (LinearLayout) findViewById(R.id.remBox_criarRem);
		remBox_listarem = (LinearLayout) findViewById(R.id.remBox_listaRem);
		anotBottom = (RelativeLayout) findViewById(R.id.anotBottom);

		// Arrays
		mDrawerList = (ListView) findViewById(R.id.navListIndex);
		mAnotList = (ListView) findViewById(R.id.navListAnot);
		mRemList = (ListView) findViewById(R.id.navListRem);
		listRem = (ListView) findViewById(R.id.listRem);
		ferramentasList = (ListView) findViewById(R.id.navListFerramentas);
		
		listaCodigos = (Spinner) findViewById(R.id.lista_codigos);
		listaArtigos = (Spinner) findViewById(R.id.lista_artigos);
		
		// Set a Touch Listener for all the Touchable views
		listRem.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}

		});
		
		// The launching intent must carry the "html" extra. codigo names the asset without its
		// extension and is also the key for the version preference and for the index, notes and
		// highlights files.
		Bundle extras = getIntent().getExtras();
		codigo = extras.getString("html");
		file = codigo + ".html";
		
		
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    // The version is stored per code and reads 0 before the first check.
	    version = settings.getInt("version" + codigo, 0);

	    //new Drawer
	    
	    ferramentasItems.add(new IndexItem(this, "Índice", tf, 0));
	    ferramentasItems.add(new IndexItem(this, "Anotações", tf, 0));
	    ferramentasItems.add(new IndexItem(this, "Remissões", tf, 0));
	    ferramentasItems.add(new IndexItem(this, "Opções de texto", tf, 0));
	    
	    adapterFerramentas = new IndexListAdapter(this, ferramentasItems);
	    ferramentasList.setAdapter(adapterFerramentas);
	    
	    // The drawer starts on the tools menu itself, so a back press there simply shows the menu
	    // again.
	    drawerShown = ferramentasList;
	    
	    final ReaderActivity ctx = this;
	    
	    //Define New Drawer Action
	    ferramentasList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Each position hides the menu with an exit animation, shows one panel with an enter
            // animation, sets the title and records the panel in drawerShown so voltar_ferramentas
            // can reverse the step.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	
            	if (position == 0) {
            		ferramentasList.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.transition_exit_left));
            		ferramentasList.setVisibility(View.GONE);
            		voltar_ferramentas.setVisibility(View.VISIBLE);
            		titulo.setText("Índice");
            		mDrawerList.setVisibility(View.VISIBLE);
            		mDrawerList.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.transition_enter_left));
            		drawerShown = mDrawerList;
            	}
            	
            	if (position == 1) {
            		ferramentasList.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.transition_exit_left));
            		ferramentasList.setVisibility(View.GONE);
            		voltar_ferramentas.setVisibility(View.VISIBLE);
            		titulo.setText("Anotações");
            		mAnotList.setVisibility(View.VISIBLE);
            		mAnotList.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.transition_enter_left));
            		drawerShown = mAnotList;
            	}
            	
            	if (position == 2) {
            		ferramentasList.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.transition_exit_left));
            		ferramentasList.setVisibility(View.GONE);
            		voltar_ferramentas.setVisibility(View.VISIBLE);
            		titulo.setText("Remissões");
            		mRemList.setVisibility(View.VISIBLE);
            		mRemList.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.transition_enter_left));
            		drawerShown = mRemList;
            	}
            	
            	if (position == 3) {
            		ferramentasList.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.transition_exit_left));
            		ferramentasList.setVisibility(View.GONE);
            		voltar_ferramentas.setVisibility(View.VISIBLE);
            		titulo.setText("Opções de Texto");
            		opcoesTexto.setVisibility(View.VISIBLE);
            		opcoesTexto.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.transition_enter_left));
            		drawerShown = opcoesTexto;
            	}
            	
            	// Clears the row's pressed background so the menu row does not stay marked after
            	// the panel swap.
            	view.setBackgroundColor(Color.TRANSPARENT);

            }

        });
		
		// The page stays hidden until onPageFinished, where the loading spinner and label are also
		// removed.
		reader.setVisibility(View.INVISIBLE);

		// set WebView
		reader.getSettings().setDefaultTextEncodingName("utf-8");
		reader.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		reader.getSettings().setBuiltInZoomControls(true);
		reader.getSettings().setDisplayZoomControls(false);
		reader.getSettings().setSupportZoom(true);
		// JavaScript is required: every command to the page (theme, font size, search jumps,
		// notes, highlights) is sent as a javascript: URL.
		reader.getSettings().setJavaScriptEnabled(true);
		reader.getSettings().setLoadWithOverviewMode(false);
		reader.getSettings().setUseWideViewPort(false);

        registerForContextMenu(reader);

		// The bridge object is exposed to the page as JSInterface. The page reports back through
		// log, anot, clickAnot, getText and updatedContent.
		reader.addJavascriptInterface(new WebViewInterface(this), "JSInterface");

		reader.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		// The toolbar appears only after the page has loaded, so search and tools cannot be used
		// against an empty page.
		toolbar.setVisibility(View.INVISIBLE);

		// WebView Slider
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// Each slider step adds 5 percent; for example progress 4 gives 120%. Progress 0
				// gives exactly 100, which restores a fixed 9pt font and re-enables zoom; any
				// other value turns zoom support off and sends the percentage.
				int percentSize = (sliderProgress *5)+100;

				if (percentSize == 100) {
					reader.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
					reader.getSettings().setBuiltInZoomControls(true);
					reader.getSettings().setDisplayZoomControls(false);
					reader.getSettings().setSupportZoom(true);

					reader.loadUrl("javascript:MyApp_changeFontSize('" + 9.0 + "pt')");
				} else {
					reader.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
					reader.getSettings().setSupportZoom(false);
					reader.loadUrl("javascript:MyApp_changeFontSize('" + percentSize + "%')");
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				sliderProgress = progress;
			}
		});

		// Load the Local File
		reader.loadUrl("file:///android_asset/" + file);
		reader.setWebViewClient(new WebViewClient() {
			// The calls below run in order: putClassName receives the stored version,
			// getElementsIndex is sent, checkHtmlVersion sets action to 4, and openHighlightFile
			// sets action to 5 before openAnotFile runs. The version reply is recognised by its
			// "version:" prefix, not by action.
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				reader.loadUrl("javascript:putClassName('" + version + "')");
				reader.loadUrl("javascript:getElementsIndex()");
				checkHtmlVersion();
				spinner.setVisibility(View.GONE);
				a_carregar.setVisibility(View.GONE);
				a_carregar.setEnabled(false);
				toolbar.setVisibility(View.VISIBLE);
				reader.setVisibility(View.VISIBLE);
				ferramentas.setVisibility(View.VISIBLE);

				// load and put highlighted texts
				openHighlightFile();

				//open AnotRem File
				openAnotFile();
			}
		});

		// set TreeObserver
		toolbar.getViewTreeObserver().
		addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				// The listener removes itself, so the drawer pane's top margin is set once, to the
				// measured toolbar height, keeping the pane below the toolbar.
				toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams)mDrawerPaneIndex.getLayoutParams();
				lp.setMargins(0, toolbar.getHeight(), 0, 0);
				mDrawerPaneIndex.setLayoutParams(lp);

			}
		});

		// Define Click Listeners

		voltar.setOnClickListener(this);
		search.setOnClickListener(this);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		ferramentas.setOnClickListener(this);
		voltar_ferramentas.setOnClickListener(this);
		fechar_ferramentas.setOnClickListener(this);
		opcao_branco.setOnClickListener(this);
		opcao_preto.setOnClickListener(this);
		gravarRem.setOnClickListener(this);
		cancelarRem.setOnClickListener(this);
		editarAnot.setOnClickListener(this);
		anotBtn.setOnClickListener(this);
		remBtn.setOnClickListener(this);
		eliminarAnot.setOnClickListener(this);
		eliminarRem.setOnClickListener(this);
		arrastarAnot.setOnClickListener(this);
		arrastarAnot2.setOnClickListener(this);
		verlistaAnot.setOnClickListener(this);
		adicRem.setOnClickListener(this);
		fecharAnotBox.setOnClickListener(this);
		criarAnot.setOnClickListener(this);
		cancelarAnot.setOnClickListener(this);
		gravarAnot.setOnClickListener(this);

		// Sets the left and right button to False
		left.setEnabled(false);
		right.setEnabled(false);

		// Monitors if the text on the search box has been changed
		search_text.edit_text.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit hides the arrows, clears the WebView's match highlighting and resets
				// the counter to 1. Only an emptied box fades out the results bar; search() fades
				// it back in.
				if (s.length() == 0) {
					fl.animate().alpha(0).setDuration(300);
				}
				left.setVisibility(View.GONE);
				right.setVisibility(View.GONE);
				reader.clearMatches();
				num = 1;
			}

		});

		// Detects when the action "GO" on the keyboard is pressed. Uses the
		// search(); to start the action.
		search_text.edit_text
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Any editor action, not only "GO", hides the keyboard and starts a
						// search. Returning false leaves the default handling of the action in
						// place.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								search_text.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

						search();

						return false;
					}
				});

		reader.clearMatches();

		// The list starts empty. openRem later swaps in an adapter over the active entry's
		// references.
		remAdapter = new RemListAdapter(listaRemissoes, this);
			
		listRem.setAdapter(remAdapter);
		
		setListaCodigos();
		
		// Reads Spinner's private mPopup field by reflection to cap both dropdowns at a third of
		// the screen; for example a height of 1920 gives 640. If the field is missing,
		// inaccessible or not a ListPopupWindow, the default height stays and the exception is
		// dropped.
		try {
	        Field popup = Spinner.class.getDeclaredField("mPopup");
	        popup.setAccessible(true);

	        // Get private mPopup member variable and try cast to ListPopupWindow
	        ListPopupWindow mPopup = (ListPopupWindow) popup.get(listaCodigos);
	        	
	        ListPopupWindow mPopup2 = (ListPopupWindow) popup.get(listaArtigos);
	        
	        mPopup.setHeight(height / 3);
	        mPopup2.setHeight(height / 3);

		} catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
		}
		
		
	}// on create ends here

	@Override
	public void onStart() {
		super.onStart();
		
		if (!hasStarted) {
			scale.scaleContents(ll, height, width, dens);
			hasStarted = true;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Notes are written on every pause. Highlights are written only through saveHighlightFile,
	 * which is asynchronous.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveAnot();
	}

	/**
	 * ACTIVE WHEN ACTIVITY ENDS
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopService(getIntent());
	}

    /**
     * Method that performs an action for each
     * button pressed of the action bar.
     *
     * @param v the pressed button
     */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.voltar:
            // The progress dialog must be showing before saveAnot runs: saveAnot sees it and
            // dismisses it after a delay, and the dismiss listener finishes the activity.
            launchRingDialog();

            saveHighlightFile();
        
            saveAnot();
			break;
		case R.id.search:
			search();
			break;
		case R.id.left:
            
            // Steps backwards. The counter wraps from the first match to the last; for example
            // with 5 matches, 1 becomes 0 and then 5.
            reader.findNext(false);

            setNum(getNum() - 1);

            if (num == 0) {
                setNum(getNumWords());
            }

            break;
		case R.id.right:

            // Steps forwards. Past the last match the counter wraps to 1; for example 5 of 5
            // becomes 6 and then 1.
            reader.findNext(true);

            setNum(getNum() + 1);

            if (getNum() == getNumWords() + 1) {
                setNum(1);
            }
            break;

		case R.id.ferramentas:
			ll.openDrawer(mDrawerPaneIndex);
			break;
		case R.id.voltar_ferramentas:
			
			// Reverses whichever panel drawerShown records and returns the drawer to the tools
			// menu.
			ferramentasList.setVisibility(View.VISIBLE);
			ferramentasList.startAnimation(AnimationUtils.loadAnimation(this, R.anim.transition_enter_rigth));
			drawerShown.setVisibility(View.GONE);
			drawerShown.startAnimation(AnimationUtils.loadAnimation(this, R.anim.transition_exit_rigth));
			titulo.setText("Ferramentas");
			voltar_ferramentas.setVisibility(View.GONE);
			
			drawerShown = ferramentasList;
			
			break;
			
		case R.id.fechar_ferramentas:
			ll.closeDrawer(mDrawerPaneIndex);
			break;
		case R.id.opcao_preto:
			// The two theme options act as a pair: exactly one is selected, matching the page
			// theme just requested.
			opcao_preto.setSelected(true);
			opcao_branco.setSelected(false);
			reader.loadUrl("javascript:MyApp_changeToBlack()");
			break;
		case R.id.opcao_branco:
			opcao_preto.setSelected(false);
			opcao_branco.setSelected(true);
			reader.loadUrl("javascript:MyApp_changeToWhite()");
			break;
			
		case R.id.gravarRem:
			gravarRem(activeAnotRem);
			break;
			
		case R.id.cancelarRem:
			openRem(activeAnotRem);
			break;
			
		case R.id.editarAnot:
			criareditarAnot(activeAnotRem);
			break;
			
		case R.id.anotbtn:
			openAnot(activeAnotRem);
			break;
			
		case R.id.rembtn:
			openRem(activeAnotRem);
			break;
			
		case R.id.eliminarAnot:
			// The dialog returns at once, so this refresh runs before the user answers. The change
			// itself is made in the dialog's "Sim" handler.
			eliminarAnotDialog(this);
			updateAnotRemList();
			break;
			
		case R.id.eliminarRem:
			eliminarRemDialog(this);
			updateAnotRemList();
			break;
			
		case R.id.arrastarAnot:
			arrastaBaixo();
			break;
			
		case R.id.arrastarAnot2:
			arrastaCima();
			break;
			
		case R.id.verlista_anot:
			drawerShown.setVisibility(View.GONE);
			
			 // The list opened follows the mode last set on the active entry by openAnot or
			 // openRem.
			 if (activeAnotRem.get_isAnotacao()) {
				 voltar_ferramentas.setVisibility(View.VISIBLE);
					titulo.setText("Anotações");
					mAnotList.setVisibility(View.VISIBLE);
					drawerShown = mAnotList;
			 } else {
				 voltar_ferramentas.setVisibility(View.VISIBLE);
					titulo.setText("Remissões");
					mRemList.setVisibility(View.VISIBLE);
					drawerShown = mRemList;
			 }
			 
			
			
			ll.openDrawer(mDrawerPaneIndex);
			break;
			
		case R.id.adicRem:
			criarAdicRem(activeAnotRem);
			break;
			
		case R.id.fechar_anotBox:
			// Closing the box refreshes the lists, which drops emptied entries, and then writes
			// the notes file.
			closeAnotRem();
			saveAnot();
			break;
			
		case R.id.criarAnot:
			// The entry's isAnotacao flag, set by whichever tab was last opened, chooses between
			// the note editor and the reference creator.
			if (activeAnotRem.get_isAnotacao()) {
				criareditarAnot(activeAnotRem);
			} else {
				criarAdicRem(activeAnotRem);
			}
			break;
			
		case R.id.cancelarAnot:
			openAnot(activeAnotRem);
			break;
			
		case R.id.gravarAnot:
			gravarAnot(activeAnotRem);
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Takes the same save-and-finish path as the voltar button, through the delayed dismissal
		// in saveAnot, but does not request a highlights save.
		launchRingDialog();
		reader.clearMatches();
		saveAnot();
	}
	
	public void checkHtmlVersion() {
		// The page answers through getText with a "version:" prefix; that branch stores the number
		// and sets isUpdated.
		action = 4;
		reader.loadUrl("javascript:checkHtmlVersion()");
	}

    public void setListaCodigos() {
    	// Each line of lista_codigos.txt is split on '-' into name, article count and sigla; for
    	// example "A-3-B" adds spinner entry "A", count "3" and sigla "B". The fields themselves
    	// must not contain '-', and each line needs all three fields. If the file cannot be read,
    	// only the placeholder remains.
    	final ArrayList<String> spinnerArray = new ArrayList<String>();
		
		spinnerArray.add("Lista de Códigos");

		try {

			InputStream input = getAssets().open("lista_codigos.txt");
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));

			String nextLine;
			
			while ((nextLine = reader.readLine()) != null){
				
				String[] arr = nextLine.split("-");

				spinnerArray.add(arr[0]);
				
				num_artigos.add(arr[1]);
				
				codigos_siglas.add(arr[2]);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(this, R.layout.costume_spinner_row, spinnerArray) {
			// Both overrides only apply the app font to the default row views; the row layout must
			// have a TextView at its root.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v).setTypeface(tf);
				return v;

			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v =super.getDropDownView(position, convertView,parent);
				((TextView) v).setTypeface(tf);
				return v;
			}
		};
		
		adapter.setDropDownViewResource(R.layout.costume_spinner_row);
        listaCodigos.setAdapter(adapter);
        
        listaCodigos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Position 0 is the placeholder, so it maps to -1, which setListaArtigos reads as
				// "no code chosen".
				setListaArtigos(position-1);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
    }
    
    public void setListaArtigos(int position) {
    	// Rebuilds the article spinner for the chosen code: a placeholder followed by "Artigo 1.ª"
    	// up to the code's count; for example a count of "3" gives four rows. A new adapter is set
    	// each time, so the article choice resets whenever the code changes.
    	final ArrayList<String> spinnerArray2 = new ArrayList<String>();
		
    	spinnerArray2.add("Lista de Artigos");
    	
    	if (position != -1) {
			int num_arts = Integer.parseInt(num_artigos.get(position));
			
			for (int i = 1; i <= num_arts; i++) {
				spinnerArray2.add("Artigo " + i + ".ª");
			}
    	}
    	
    	
		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(this, R.layout.costume_spinner_row, spinnerArray2) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v).setTypeface(tf);
				return v;

			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = super.getDropDownView(position, convertView,parent);
				((TextView) v).setTypeface(tf);
				return v;
			}
		};
		adapter.setDropDownViewResource(R.layout.costume_spinner_row);
		listaArtigos.setAdapter(adapter);
		
		listaArtigos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
    }
    
	public void initIndexList(String code) {

		// Reads the index file written by the log bridge. Each line has "| " collapsed to "|" and
		// then "|" turned into a newline; for example "I| Title" becomes "I\nTitle". Items are
		// appended to mNavItems, which is not cleared here.
		try {

			File f = new File(getFilesDir(), code + "_index.txt");

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(f)));

			String nextLine;
			while ((nextLine = reader.readLine()) != null) {

				String fnstr = nextLine.replace("| ", "|");

				mNavItems.add(new IndexItem(this, fnstr.replace("|", "\n"), tf, 2));

			}
			reader.close();

			adapter = new IndexListAdapter(this, mNavItems);

			mDrawerList.setAdapter(adapter);

			// Drawer Item click listeners
			mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ll.closeDrawer(mDrawerPaneIndex);

					// The row position is sent as the element index, so line order in the index
					// file must follow the order of the page's elements.
					ReaderActivity.this.reader.loadUrl("javascript:MyApp_gotoElementId(" + position
							+ ")");
					mDrawerList.setItemChecked(position, true);
					view.setSelected(true);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void search() {

		// Hides the keyboard from the focused view before reading the query.
		hideSoftKeyboard(this);

		inputText = search_text.getText().toString();

		// Only one trailing space is removed: "abc " becomes "abc", while "abc  " keeps one space.
		// An empty query changes nothing.
		if (inputText.endsWith(" ")) {
			inputText = inputText.substring(0, inputText.length() - 1);
		}

		if (!inputText.equals("")) {
			reader.clearMatches();
			reader.findAllAsync(inputText);
			// The listener is replaced on every search. Only the final callback with
			// isDoneCounting set updates the count, the arrows and the results text, for example
			// "1 de 4 Resultados".
			reader.setFindListener(new WebView.FindListener() {
				@SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				@Override
				public void onFindResultReceived(int activeMatchOrdinal,
						int numberOfMatches, boolean isDoneCounting) {
					if (isDoneCounting) {
						setNumWords(numberOfMatches);
						if (numberOfMatches > 0) {
							left.setEnabled(true);
							right.setEnabled(true);
							resultados.setText(getNum() + " de "
									+ numberOfMatches + " Resultados");

							left.setVisibility(View.VISIBLE);
							right.setVisibility(View.VISIBLE);
						} else {
							resultados.setText("Sem Resultados");

							left.setVisibility(View.GONE);
							right.setVisibility(View.GONE);
						}

						fl.animate().alpha(1).setDuration(300);
					}
				}
			});
		}
	}

    /**
     * SEGUINTES METODOS PARA CONTEXTUAL ACTION MENU
     *
     */

    public void onContextualMenuItemClicked(MenuItem item) {
        // Maps the chosen menu item to an action code before asking the page for the selection. An
        // unknown id leaves action at its previous value.
        switch (item.getItemId()) {
            case R.id.copiar:
                action = 2;
                break;
            case R.id.partilhar:
                action = 3;
                break;
            case R.id.sublinhar:
                action = 1;
                break;
            case R.id.remover_sublinhado:
                action = 7;
                break;
            case R.id.anotar:
                action = 8;
                break;
            default:
                break;
        }

        getSelectedData();

        if (mActionMode!=null) {
            mActionMode.finish();
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        mActionMode = null;
        super.onActionModeFinished(mode);
        // Every end of a selection mode asks the page to save highlights, except after copy or
        // share: their reply is still to come and must find action at 2 or 3.
        if ((action != 2) && (action != 3)) {
            saveHighlightFile();
        }
    }

    private void getSelectedData() {

        // Declare a string variable that will have in memory the selected text
        String url;

        // Codes 1 and 7 ask the page for the selection's text and position, with flag '1' or '0'.
        // Code 8 sends every existing id so the page can create a note. Any other code, such as
        // copy or share, runs an inline script that reads the selection and passes it to
        // JSInterface.getText.
        if (action == 1) {
            url = "javascript:getTextAndPos('1')";
        } else if (action == 8) {
            url = "javascript:addAnot('" + getAnotIds() + "')";
        } else if (action == 7) {
            url = "javascript:getTextAndPos('0')";
        } else {
            url = "javascript:(function getSelectedText() {var txt;if (window.getSelection) {txt = window.getSelection().toString();} else if (window.document.getSelection) {txt = window.document.getSelection().toString();} else if (window.document.selection) {txt = window.document.selection.createRange().text;}JSInterface.getText(txt);})()";
        }
        reader.loadUrl(url);
    }
    
    /**
     * Pede à página os sublinhados; a resposta chega a getText e é gravada
     * no ficheiro highlights
     */

    public void saveHighlightFile() {
        // Setting action to 6 makes getText write the page's next reply into the highlights file.
        action = 6;
        reader.loadUrl("javascript:saveHighlights()");
    }
    
    @Override
	public boolean onLongClick(View v) {
        // Only records the view. Returning false lets the default long-press handling, such as
        // starting text selection, go on.
        pressed = v;

        return false;
    }

	public static void hideSoftKeyboard(Activity activity) {
		// Uses the window token of the currently focused view.
		InputMethodManager inputMethodManager = (InputMethodManager) 
				activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				activity.getCurrentFocus().getWindowToken(), 0);
	}

    /**
     * The action mode whose menu has been replaced. It is cleared in onActionModeFinished and
     * finished after a menu item is handled.
     */
    private ActionMode mActionMode = null;

    /**
     * Show  Action Mode
     * @param mode
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Only the first mode is taken over. Its default menu is cleared and replaced by the
        // custom menu, whose item clicks reach onContextualMenuItemClicked. On Android N and later
        // the inflater's mContext field is overwritten by reflection first; an access failure is
        // ignored.
        if (mActionMode == null) {
            mActionMode = mode;
            Menu menu = mode.getMenu();
            menu.clear();
            MenuInflater inf = mode.getMenuInflater();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // point the inflater's context at this activity before inflating the custom menu
                try {
                    Field field = FieldUtils.getField(inf.getClass(), "mContext", true);
                    field.set(inf, this);
                } catch (IllegalAccessException e) {
                }
            }
            inf.inflate(R.menu.costume_menu, menu);
        }
        super.onActionModeStarted(mode);
    }

    public AnotRem getAnotRem(String arg) {
    	// Returns the first entry whose getAnotRemById answers non-null for the id, or null when
    	// none does. Callers pass the result straight to openAnot, which accepts null.
    	for (AnotRem a : lista_AnotRem){
    		if (a.getAnotRemById(arg) != null) {
    			return a;
    		}
    	}
    	
    	return null;
    }
    
    public void closeAnotRem() {
    	// The lists are refreshed before the active entry is cleared, so an entry emptied while
    	// the box was open is dropped from lista_AnotRem and its mark removed from the page.
    	updateAnotRemList();
		activeAnotRem = null;
    	anotBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_zoom_out));
		anotBox.setVisibility(View.GONE);
		ferramentas.setVisibility(View.VISIBLE);
    }
    
    public String getAnotIds() {
    	// Joins every id with ":::" after each one; for example ids 3 and 7 give "3:::7:::", and
    	// an empty list gives "".
    	String arg = "";
    	
    	for (AnotRem ar : lista_AnotRem) {
    		arg = arg + ar.get_id() + ":::";
    	}
    	
    	return arg;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getNumWords() {
        return num_words;
    }

    public void setNumWords(int num_words) {
        this.num_words = num_words;
    }

    public void openAnot(AnotRem ar) {
    	// Shows the box, with the zoom animation only if it was hidden, then hides all five
    	// sub-panels so exactly one is shown afterwards. The note tab is enlarged and selected.
    	// With null, only the tab state and the tools button change.
    	if (anotBox.getVisibility() == View.GONE) {
    		anotBox.setVisibility(View.VISIBLE);
    		anotBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_zoom));
    	}
    	anotBox_editanot.setVisibility(View.GONE);
    	anotBox_verAnot.setVisibility(View.GONE);
    	remBox_criarrem.setVisibility(View.GONE);
    	remBox_listarem.setVisibility(View.GONE);
    	anotBox_semanot.setVisibility(View.GONE);
    	
    	anotBtn.setSelected(true);
    	remBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, anotremBtnTextSize);
    	anotBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (anotremBtnTextSize*1.5));
    	remBtn.setSelected(false);
    	if (ar != null) {
    		titulo_artigo.setText(ar.get_artigo());
        	ar.set_isAnotacao(true);
        	
        	// An entry with neither title nor text shows "Sem Anotações"; otherwise the title is
        	// centered in bold and each newline in the text becomes <br>, so "a\nb" is rendered as
        	// two lines.
        	if ((ar.get_texto().equals("")) && (ar.get_titulo().equals(""))) {
				anotBox_semanot.setVisibility(View.VISIBLE);
				semAnotRem.setText("Sem Anotações");
			} else {
				anotBox_semanot.setVisibility(View.GONE);
				String formatedText = "<p align=\"center\"><b>" + ar.get_titulo() + "</b></p>\n\n"
						+ ar.get_texto().replace("\n", "<br>");
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            		textAnot.setText(Html.fromHtml(formatedText, Html.FROM_HTML_MODE_LEGACY));
            	} else {
            		textAnot.setText(Html.fromHtml(formatedText));
            	}
				
				anotBox_verAnot.setVisibility(View.VISIBLE);
			}
    	}
    	
    	ferramentas.setVisibility(View.INVISIBLE);
    }
    
    public void criareditarAnot(AnotRem ar) {
    	// Both text fields get the same text, so the box editor and the bottom editor start
    	// identical.
    	tituloAmot.setText(ar.get_titulo());
    	textoAnot.setText(ar.get_texto());
    	textoAnot2.setText(ar.get_texto());
    	
    	anotBox_editanot.setVisibility(View.VISIBLE);
    	anotBox_semanot.setVisibility(View.GONE);
    	anotBox_verAnot.setVisibility(View.GONE);
    	
    	System.out.println(anotBox_verAnot.getHeight());
    }
    
    public void criarAdicRem(AnotRem ar) {
    	// Shows only the reference creation panel, hiding the other four.
    	remBox_criarrem.setVisibility(View.VISIBLE);
    	anotBox_semanot.setVisibility(View.GONE);
    	remBox_listarem.setVisibility(View.GONE);
    	anotBox_editanot.setVisibility(View.GONE);
    	anotBox_verAnot.setVisibility(View.GONE);
    }
    
    public void gravarAnot(AnotRem ar) {
    	String tituloA, textoA;
    	// Reads the text from the box editor (textoAnot). If the bottom editor was used,
    	// arrastaCima must copy its text back first.
    	tituloA = tituloAmot.getText().toString();
    	textoA = textoAnot.getText().toString();
    	
    	System.out.println(textoA);
    	
    	// Empty text is refused with a toast, so a title alone cannot be saved. Otherwise the
    	// entry is updated, the lists are rebuilt and the note is shown in read mode.
    	if (textoA.equals("")) {
    		Toast toast = Toast.makeText(this, "Introduza Texto para a Anotação", Toast.LENGTH_LONG);
    		toast.show();
    	} else {
    		ar.set_titulo(tituloA);
        	ar.set_texto(textoA);
        	
        	anotBox_semanot.setVisibility(View.GONE);
        	anotBox_editanot.setVisibility(View.GONE);
        	
        	updateAnotRemList();
        	
        	openAnot(ar);
    	}
    }
    
    public void gravarRem(AnotRem ar) {
    	anotBox_semanot.setVisibility(View.GONE);
    	anotBox_editanot.setVisibility(View.GONE);
    	
    	// position 0 is the placeholder entry, which has no sigla
    	int codigoPos = listaCodigos.getSelectedItemPosition();
    	String sigla = codigoPos > 0 ? codigos_siglas.get(codigoPos-1) : "Lista de Códigos";
    	
    	// The article spinner always has at least its placeholder, so a selected item exists.
    	String artigo = listaArtigos.getSelectedItem().toString();
    	
    	// Builds a line such as "<b>SIGLA</b> - Artigo 5.ª". Duplicates are detected by exact
    	// string match against the entry's references.
    	String remText = "<b>" + sigla + "</b>" + " - " + artigo;
    	
    	// The placeholder text stands for "nothing chosen" in either spinner, and both must be set
    	// before a reference is added.
    	if ((sigla.equals("Lista de Códigos")) || artigo.equals("Lista de Artigos")) {
    		Toast toast = Toast.makeText(this, "Introduza um Código e um Artigo", Toast.LENGTH_LONG);
    		toast.show();
    	} else {
    		if (!ar.get_remissoes().contains(remText)) {
    			ar.addRemissao(remText);
    			updateAnotRemList();
    			
    			openRem(ar);
    		} else {
    			Toast toast = Toast.makeText(this, "Remissão já existente na lista", Toast.LENGTH_LONG);
    			toast.show();
    		}
    	}
    }
    
    public void arrastaBaixo() {
    	// Moves editing to the bottom panel: the text is copied down and the box is hidden.
    	// arrastaCima does the reverse, so whichever editor was used last is copied to the other.
    	textoAnot2.setText(textoAnot.getText().toString());
    	anotBox.setVisibility(View.GONE);
    	anotBottom.setVisibility(View.VISIBLE);
    }
    
    public void arrastaCima() {
    	textoAnot.setText(textoAnot2.getText().toString());
    	anotBox.setVisibility(View.VISIBLE);
    	anotBottom.setVisibility(View.GONE);
    }
    
    public void openRem(AnotRem ar) {
    	// Shows the reference tab, mirroring openAnot: the box opens only if hidden, all
    	// sub-panels are hidden, then either "Sem Remissões" or the reference list is shown.
    	if (anotBox.getVisibility() == View.GONE) {
    		anotBox.setVisibility(View.VISIBLE);
    		anotBox.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_zoom));
    	}
    	remBox_criarrem.setVisibility(View.GONE);
    	anotBox_editanot.setVisibility(View.GONE);
    	anotBox_verAnot.setVisibility(View.GONE);
    	anotBox_semanot.setVisibility(View.GONE);
    	remBox_listarem.setVisibility(View.GONE);
    	
    	remBtn.setSelected(true);
    	anotBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, anotremBtnTextSize);
    	remBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (anotremBtnTextSize*1.5));
    	anotBtn.setSelected(false);
    	
    	if (ar != null) {
    		ar.set_isAnotacao(false);
        	titulo_artigo.setText(ar.get_artigo());
        	
        	if (ar.get_remissoes().isEmpty()) {
    			anotBox_semanot.setVisibility(View.VISIBLE);
    			semAnotRem.setText("Sem Remissões");
        	} else {
        		anotBox_semanot.setVisibility(View.GONE);
    			
    			listaRemissoes = ar.get_remissoes();
    			
    			remAdapter = new RemListAdapter(listaRemissoes, this);
        		
        		// When the adapter reports that its list became empty, the drawer lists are
        		// rebuilt and the active entry reopened, which then shows "Sem Remissões".
        		remAdapter.setOnEmptyListListener(new RemListAdapter.EmptyListListener() {
					
					@Override
					public void onEmptyList() {
						updateAnotRemList();
						openRem(activeAnotRem);
					}
				});
        		
    			listRem.setAdapter(remAdapter);
    			
    			remBox_listarem.setVisibility(View.VISIBLE);
        	}
    	}
    	
    	ferramentas.setVisibility(View.INVISIBLE);
    }
    
    public void updateAnotRemList() {
    	// Sorts lista_AnotRem by numeric id and rebuilds lista_rem and lista_anot in that order,
    	// so drawer row positions index these lists. One entry may appear in both. An entry with
    	// no references, no title and no text is removed from lista_AnotRem and its mark removed
    	// from the page. An entry with a title but empty text is kept but listed in neither.
    	ArrayList<IndexItem> remItems = new ArrayList<IndexItem>();
    	ArrayList<IndexItem> anotItems = new ArrayList<IndexItem>();

    	Collections.sort(lista_AnotRem, new AnotRemComparator());
    	
    	lista_rem = new ArrayList<AnotRem>();
    	lista_anot = new ArrayList<AnotRem>();
    	
    	Iterator<AnotRem> it = lista_AnotRem.iterator();
    	
    	while (it.hasNext()) {
    		AnotRem ar = it.next();

    		if (!ar.get_remissoes().isEmpty()) {
    			remItems.add(new IndexItem(this, ar.get_artigo() + " - " + ar.get_content(), tf, 1));
    			lista_rem.add(ar);
    		}
    		
    		if (!ar.get_texto().equals("")) {
    			lista_anot.add(ar);
    			
    			// A note row shows the article with the title, or with the entry's content when
    			// there is no title.
    			if (!ar.get_titulo().equals("")) {
    				anotItems.add(new IndexItem(this, ar.get_artigo() + " - " + ar.get_titulo(), tf, 1));
    			} else {
    				anotItems.add(new IndexItem(this, ar.get_artigo() + " - " + ar.get_content(), tf, 1));
    			}
    		}
    		
    		if ((ar.get_remissoes().isEmpty()) && (ar.get_titulo().equals("")) && (ar.get_texto().equals(""))) {
    			// Removal goes through the iterator, because the loop is still walking
    			// lista_AnotRem.
    			it.remove();
    			reader.loadUrl("javascript:removeAnot('" + ar.get_id() + "')");
    		}
    	}
    	
    	IndexListAdapter adapterAnot = new IndexListAdapter(this, anotItems);
    	IndexListAdapter adapterRem = new IndexListAdapter(this, remItems);
    	
    	mAnotList.setAdapter(adapterAnot);
    	mRemList.setAdapter(adapterRem);
    	
    	mAnotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ll.closeDrawer(mDrawerPaneIndex);

                // The position indexes lista_anot as built in this call; the two stay aligned
                // because both came from the same loop.
                activeAnotRem = lista_anot.get(position);
                openAnot(activeAnotRem);
                
                view.setSelected(false);
            }

        });
    	
    	mRemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ll.closeDrawer(mDrawerPaneIndex);

                activeAnotRem = lista_rem.get(position);
                openRem(activeAnotRem);
                
                view.setSelected(false);
            }

        });
    }
    
    class AnotRemComparator implements Comparator<AnotRem> {
        public int compare(AnotRem a1, AnotRem a2){
            // Ids are compared as integers, so "10" sorts after "9". A non-numeric id throws
            // NumberFormatException when the list is sorted.
            return Integer.compare(Integer.parseInt(a1.get_id()), Integer.parseInt(a2.get_id()));
        }
    }
    
    public void openAnotFile() {
    	// Rebuilds the entries from the notes file. Every '[' and ']' is removed from each line,
    	// records are split on "%%", and fields are split on the splitAnot string; a field that is
    	// a single space counts as empty. Field 5 holds the references, split on splitRem, and an
    	// empty field gives an empty list. If the file cannot be read, the IOException is printed
    	// and nothing is loaded or refreshed.
    	try {
    		File f = new File(getFilesDir(), "anot_" + codigo);
    		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
    		
    		String line;
    		
    		while ((line = reader.readLine()) != null) {
    		    
    			String newline = line.replace("[", "");
    		    newline = newline.replace("]", "");
    			
    			String[] anotreminfo = newline.split("%%");
    			
    			for (String a : anotreminfo) {
    				String[] arr = a.split(getString(R.string.splitAnot));
    				
    				for (int i=0; i < arr.length; i++) {
    					if (arr[i].equals(" ")) {
    						arr[i] = "";
    					}
    				}
    				
    				String[] remstr = arr[5].split(getString(R.string.splitRem));
    				ArrayList<String> remList = new ArrayList<String>();
    					
    				if ((remstr.length != 1) || !remstr[0].equals("")) {
    					Collections.addAll(remList, remstr);
    				}
    					
    				// Field 3 carries the text with <br> standing for line breaks; they are turned
    				// back into newlines here.
    				AnotRem ar = new AnotRem(arr[0], arr[1], arr[2], arr[3].replace("<br>", "\n"), arr[4], remList);
    				lista_AnotRem.add(ar);
    			}
    		}
    		reader.close();
    		
    		if (!lista_AnotRem.isEmpty()) {
    			String anotRemJS = "";
    			
    			for (AnotRem ar : lista_AnotRem) {
    				// All ids are joined with '|' after each one, for example "3|7|", so the page
    				// can mark every entry.
    				anotRemJS = anotRemJS + ar.get_id() + "|";
    			}
    			
    			this.reader.loadUrl("javascript:openAnots('" + anotRemJS + "')");
    		}
    		
    		updateAnotRemList();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	
    	// Runs whether or not the file was read, when the page reported a version different from
    	// the stored one.
    	if (isUpdated) {
    		reader.loadUrl("javascript:updateAnots()");
    	}
    }

    class HighlightsComparator implements Comparator<PositionHtml> {
        public int compare(PositionHtml a1, PositionHtml a2){
            // Sorts highlight records by their x value, ascending.
            return Integer.compare(a1.get_x(), a2.get_x());
        }
    }
    
	public void openHighlightFile() {

		// action 5 makes the page's "done" reply, handled in getText, lift the portrait lock.
		action = 5;

		try {

			File f = new File(getFilesDir(), "hightlights_" + codigo);

			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));

			String nextLine;

			while ((nextLine = reader.readLine()) != null) {

				// Each line is split on the split string into an integer x and a text. A line with
				// a non-numeric x or without the separator throws an exception that the
				// IOException handler does not catch.
				String[] objectInfo = nextLine.split(getString(R.string.split));

				highlited.add(new PositionHtml(Integer.parseInt(objectInfo[0]), objectInfo[1]));
				
			}
			reader.close();

			if (!highlited.isEmpty()) {
				Collections.sort(highlited, new HighlightsComparator());
				String toJsArray = "";
				
				for (PositionHtml p : highlited) {
					// Only records whose text contains "sublinhado" are sent to the page, joined
					// with '|' after each one. If the file is missing, nothing is sent.
					if (p.toString().contains("sublinhado")) {
						toJsArray += p.toString() + "|";
					}
					
					System.out.println(p.toString());
				}

				this.reader.loadUrl("javascript:openHighlights('" + toJsArray + "')");
				
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    public void saveAnot() {
    	// Overwrites the notes file with every entry's toString followed by "%%". An empty list
    	// leaves the file empty.
    	String filename = "anot_" + codigo;
    	
    	try (FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE)) {
    		
    		for (AnotRem ar : lista_AnotRem) {
    			fos.write((ar.toString()+"%%").getBytes());
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	// Only while the saving dialog is showing, that is after voltar or a back press, a
    	// background thread waits 3 seconds and then dismisses it, and the dismiss listener
    	// finishes the activity.
    	if ((dialog != null) && dialog.isShowing()) {
    		new Thread(new Runnable() {
    		    @Override
    		    public void run() {
    		        try {
    		        	// thread to sleep for 3000 milliseconds
        		        Thread.sleep(3000);
    		        } catch (Exception e) {
    		        }

    		        dialog.dismiss();
    		    }
    		}).start();
    	}
    }
    
    public void eliminarAnotDialog(Context ctx) {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	
    	String temp;
    	
    	// The dialog title shows the article with the note's title, or with the entry's content
    	// when there is no title.
    	if (!activeAnotRem.get_titulo().equals("")) {
    		temp = activeAnotRem.get_titulo();
    	} else {
    		temp = activeAnotRem.get_content();
    	}
    	
    	dialog.setTitle(activeAnotRem.get_artigo() + " - " + temp);
    	dialog.setMessage("Tem a certeza que prentede eliminar a anotação?").setCancelable(false)
		.setPositiveButton("Sim",
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int id)
			{
				// "Sim" clears title and text. An entry without references is then removed from
				// the list and the page and the box is closed; otherwise the box shows the
				// now-empty note tab.
				activeAnotRem.set_texto("");
				activeAnotRem.set_titulo("");
				
				if (activeAnotRem.get_remissoes().isEmpty()) {
					reader.loadUrl("javascript:removeAnot('" + activeAnotRem.get_id() + "')");
					lista_AnotRem.remove(activeAnotRem);
					closeAnotRem();
				} else {
					openAnot(activeAnotRem);
				}
			}
		})
		.setNegativeButton("Não",
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int id) {
			}
		});
    	
    	AlertDialog alertDialog = dialog.create();
		alertDialog.show();
    }
    
    public void eliminarRemDialog(Context ctx) {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	
    	String temp;
    	
    	if (!activeAnotRem.get_titulo().equals("")) {
    		temp = activeAnotRem.get_titulo();
    	} else {
    		temp = activeAnotRem.get_content();
    	}
    	
    	dialog.setTitle(activeAnotRem.get_artigo() + " - " + temp);
    	dialog.setMessage("Tem a certeza que prentede eliminar a lista de remissões?").setCancelable(false)
		.setPositiveButton("Sim",
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int id)
			{
				// "Sim" empties the references. An entry without title and text is then removed
				// from the list and the page and the box is closed; otherwise the reference tab is
				// shown again.
				activeAnotRem.set_remissoes(new ArrayList<String>());
				
				if (activeAnotRem.get_titulo().equals("") && activeAnotRem.get_texto().equals("")) {
					reader.loadUrl("javascript:removeAnot('" + activeAnotRem.get_id() + "')");
					lista_AnotRem.remove(activeAnotRem);
					closeAnotRem();
				} else {
					openRem(activeAnotRem);
				}
			}
		})
		.setNegativeButton("Não",
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int id) {
			}
		});
    	
    	AlertDialog alertDialog = dialog.create();
		alertDialog.show();
    }

    public void launchRingDialog() {
    	// Shows an indeterminate, non-cancelable saving dialog. Dismissing it, which saveAnot does
    	// after its delay, clears search matches and finishes the activity, so it must be shown
    	// before saveAnot is called.
    	dialog = ProgressDialog.show(
    			this, "Aguarde...", "A salvar...", true);
    	dialog.setProgressStyle(R.style.Widget_AppCompat_ProgressBar);
    	dialog.setCancelable(false);
    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    		 
            @Override
            public void onDismiss(DialogInterface dialog) {
            	reader.clearMatches();
            	finish();
            }
       });
    }
	
	public class DismissKeyboardListener implements View.OnClickListener {
		Activity mAct = null;

		public DismissKeyboardListener(Activity act) {
			mAct = act;
		}

		public void onClick(View v) {
			// The keyboard is hidden only when the clicked view is a ViewGroup; clicks on plain
			// views are ignored.
			if (v instanceof ViewGroup) {
				// Ok to hide keyboard
				hideSoftKeyboard(mAct);
			}
		}
	};

	/**
	 * CLASS THAT INTERFACES BETWEEN JAVA AND JS
	 *
	 */
	class WebViewInterface {

		ReaderActivity activity;

		public WebViewInterface(ReaderActivity activity) {
			this.activity = activity;
		}

		@JavascriptInterface
		public void log(String value) {

			// Writes the index text for this code and then rebuilds the drawer index on the UI
			// thread. The replacements put a '|' after a roman-numeral letter followed by a space;
			// for example "IV Title" becomes "IV|Title". Any word ending in I, V or X before a
			// space is changed the same way.
			String filename = codigo + "_index.txt";

			value = value.replace("I ", "I|");
			value = value.replace("V ", "V|");
			value = value.replace("X ", "X|");

			try (FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE)) {
				fos.write(value.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}

			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.initIndexList(codigo);
				}
			});
		}

		@JavascriptInterface
		public void anot(String arg) {
			// The argument is "article:::id:::content". An article such as "art12" splits on "art"
			// into "Artigo 12.º"; a value without "art" is used as it is. An empty article means
			// the entry already exists, so it is only reopened by id. Both posts run in order on
			// the UI thread, so the new entry is in the list before the lookup.
			if (!arg.equals("")) {
				String[] arr = arg.split(":::");
				
				if (!arr[0].equals("")) {
					String[] arr_art = arr[0].split("art");
					String art;

					if (arr_art.length == 1) {
						 art = arr_art[0];
					} else {
						 art = "Artigo " + arr_art[1] + ".º";
					}

					final AnotRem ar = new AnotRem(arr[1], art, arr[2]);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							lista_AnotRem.add(ar);
						}
					});
					
				}
				
				final String id = arr[1];
				
				// The list is changed and the box opened on the UI thread, in the order posted here.
				activity.runOnUiThread(new Runnable() {
		        	public void run() {
		        		activeAnotRem = getAnotRem(id);
		        		openAnot(activeAnotRem);
		        	}
		        });
			}
		}
		
		@JavascriptInterface
		public void clickAnot(final String id) {
			// Opens the existing entry for the clicked mark; an unknown id gives null, and
			// openAnot then changes only the tab state.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activeAnotRem = getAnotRem(id);
					openAnot(activeAnotRem);
				}
			});
		}

		@JavascriptInterface
		public void getText(String text) {
			
			// A "version:" reply must carry an int after the prefix; it is stored as this code's
			// version and compared with the version read in onCreate to set isUpdated.
			if (text.contains("version:")) {
				
				String newText = text.replace("version:", "");
				
				// The text after "version:" must parse as an int and is stored as the code's
				// version. If it equals the stored version isUpdated is cleared; any other number
				// sets isUpdated, which openAnotFile reads before calling updateAnots().
				SharedPreferences settings = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("version" + codigo, Integer.parseInt(newText));
				editor.apply();
				if (version == Integer.parseInt(newText)) {
				    isUpdated = false;
				} else {
					isUpdated = true;
				}
			}
			
			if (action == 2) {
				// Copy (action 2) puts the selected text on the clipboard as plain text.
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("simple text",text);
				clipboard.setPrimaryClip(clip);
			}

			if (action == 3) {
				// Share (action 3) starts a plain-text ACTION_SEND intent with the selection as
				// its text.
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}

			if (action == 5) {
				// For the highlight restore (action 5), only the reply "done" unlocks the
				// orientation.
				if (text.equals("done")) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			} 

			if (action == 6) {

				// For a highlight save (action 6), the reply is written unchanged, overwriting the
				// file that openHighlightFile later reads line by line.
				String filename = "hightlights_" + codigo;

				try (FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE)) {
					fos.write(text.getBytes());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
				
		@JavascriptInterface
			public void updatedContent(String text) {
				// The argument is segments joined by "&&", each "id:::::content"; for example
				// "3:::::a&&7:::::b" sets the content of entries 3 and 7. Ids without a matching
				// entry are ignored, and every segment must contain the ":::::" separator.
				String[] arr = text.split("&&");
				
				for(AnotRem ar : lista_AnotRem){
					
					for(String s : arr){
						String[] results = s.split(":::::");
						
						if(ar.get_id().equals(results[0])) {
							ar.set_content(results[1]);
						}
					}
				}
			}
	}
}
