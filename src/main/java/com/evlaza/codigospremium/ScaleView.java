/*
 * Scales a view tree laid out for a 320 x 480 dp screen by a single factor: the smaller of the
 * width and height ratios, so the layout keeps its proportions and fits both ways. scaleContents
 * computes the factor, and the private walk applies it to each view depth-first. Calling it twice
 * on the same tree scales the tree twice.
 */
package com.evlaza.codigospremium;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Ajusta ao ecrã um layout desenhado para 320 x 480 dp: medidas fixas, margens, espaçamentos e
 * tamanhos de letra são multiplicados pela menor das razões entre o ecrã e esse tamanho.
 */
public class ScaleView {

	private static final float LARGURA = 320, ALTURA = 480;

	public void scaleContents(View root, int height, int width, float dens) {
		// Example: 640 x 960 px at density 1 gives min(640/320, 960/480) = 2. 480 x 800 px at
		// density 1.5 gives min(1, 1.11) = 1, so nothing changes.
		float scale = Math.min(width / (LARGURA * dens), height / (ALTURA * dens));

		if (scale != 1) {
			scaleViewAndChildren(root, scale);
		}
	}

	private void scaleViewAndChildren(View view, float scale) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();

		if (lp != null) {
			// Only positive sizes are scaled, so MATCH_PARENT, WRAP_CONTENT and 0 (sized by
			// weight) keep their meaning. Casts truncate: 15 px at a factor of 1.5 becomes 22.
			if (lp.width > 0) {
				lp.width = (int) (lp.width * scale);
			}
			if (lp.height > 0) {
				lp.height = (int) (lp.height * scale);
			}
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
				mlp.setMargins((int) (mlp.leftMargin * scale), (int) (mlp.topMargin * scale),
						(int) (mlp.rightMargin * scale), (int) (mlp.bottomMargin * scale));
			}
			view.setLayoutParams(lp);
		}

		view.setPadding((int) (view.getPaddingLeft() * scale), (int) (view.getPaddingTop() * scale),
				(int) (view.getPaddingRight() * scale), (int) (view.getPaddingBottom() * scale));

		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// getTextSize is in pixels, so the new size is also set in pixels. Setting it in sp
			// would apply the density a second time.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * scale);
		}

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;

			for (int i = 0; i < group.getChildCount(); i++) {
				scaleViewAndChildren(group.getChildAt(i), scale);
			}
		}
	}
}
