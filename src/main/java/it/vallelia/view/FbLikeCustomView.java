/*
 * Builds a Like box from the query parameters of a URI and adds it to the container ll before
 * returning it. In "flat" style it is simply appended; otherwise it is placed with RelativeLayout
 * rules relative to the view parentid. It then sets the LikeView's object id, style and alignment,
 * fills or hides the title and subtitle labels, applies paddings from two box margins, and wires
 * an optional close button that removes the box from ll.
 */
package it.vallelia.view;

import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.widget.LikeView;

import it.vallelia.R;
import it.vallelia.util.StringUtil;

public class FbLikeCustomView {

	public static View getFbLikeCustomView(LayoutInflater inflater, final Uri uri,
			int parentid, final ViewGroup ll) {

		// Inflated without a root, so the layout's own root params are dropped; the params built
		// below are the ones used.
		final View fblikeview = inflater.inflate(R.layout.fblike_view, null);
		String fblike_objectID = uri.getQueryParameter("fblike_objectID");
		String fblike_align_v = uri.getQueryParameter("fblike_align_v");
		String fblike_align_o = uri.getQueryParameter("fblike_align_o");
		String fblike_boxbgcolor = uri.getQueryParameter("fblike_boxbgcolor");
		// The background is set only when a colour is given; transparency defaults to "100", so
		// the alpha is 255.
		if (fblike_boxbgcolor != null) {
			String fblike_boxbgcolor_t = uri
					.getQueryParameter("fblike_boxbgcolor_t");
			if (fblike_boxbgcolor_t == null)
				fblike_boxbgcolor_t = "100";

			// transparency is given as a percentage, scaled to 0-255
			int alpha = (int) ((Float.parseFloat(fblike_boxbgcolor_t)) / 100 * 255);
			fblikeview
					.setBackgroundColor(StringUtil.colorFromColorstringWithAlpha(
							fblike_boxbgcolor, alpha));
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// These margin parameters are required: a missing or non-numeric value makes
		// Integer.parseInt throw NumberFormatException. The margin_o value goes on the left and
		// right, margin_v on the top and bottom.
		int fblike_margin_v = Integer.parseInt(uri
				.getQueryParameter("fblike_margin_v"));
		int fblike_margin_o = Integer.parseInt(uri
				.getQueryParameter("fblike_margin_o"));
		lp.setMargins(fblike_margin_o, fblike_margin_v, fblike_margin_o,
				fblike_margin_v);
		// The inner (i) and outer (e) box margins are used as the label and LikeView paddings
		// further down.
		int fblike_margin_i = Integer.parseInt(uri
				.getQueryParameter("fblike_boxmargin_i"));
		int fblike_margin_e = Integer.parseInt(uri
				.getQueryParameter("fblike_boxmargin_e"));

		String fblike_style = uri.getQueryParameter("fblike_style");

		// Flat style adds the box without lp, so the margins and alignment rules go unused; ll is
		// also made visible.
		if ("flat".equals(fblike_style)) {
			ll.addView(fblikeview);
			ll.setVisibility(View.VISIBLE);
		}else{
			// The ALIGN rules only work if parentid is a sibling inside ll, which must then be a
			// RelativeLayout. A missing or unknown value falls back to centring.
			if ("top".equals(fblike_align_v)) {
				lp.addRule(RelativeLayout.ALIGN_TOP, parentid);
			} else if ("bottom".equals(fblike_align_v)) {
				lp.addRule(RelativeLayout.ALIGN_BOTTOM, parentid);
			} else {
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
			}

			if ("left".equals(fblike_align_o)) {
				lp.addRule(RelativeLayout.ALIGN_LEFT, parentid);

			} else if ("right".equals(fblike_align_o)) {
				lp.addRule(RelativeLayout.ALIGN_RIGHT, parentid);
			} else {
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}

			ll.addView(fblikeview, lp);
		}

		LikeView fb_like = (LikeView) fblikeview.findViewById(R.id.likeView1);
		// The object is always treated as a page.
		fb_like.setObjectIdAndType(fblike_objectID, LikeView.ObjectType.PAGE);

		String fblike_ControlAuxiliaryPosition = uri
				.getQueryParameter("fblike_ControlAuxiliaryPosition");
		// An unknown or missing value leaves the LikeView's own auxiliary position. Style and
		// alignment below instead fall back to STANDARD and CENTER.
		if ("InLine".equals(fblike_ControlAuxiliaryPosition)) {
			fb_like.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
		} else if ("Top".equals(fblike_ControlAuxiliaryPosition)) {
			fb_like.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.TOP);
		} else if ("Bottom".equals(fblike_ControlAuxiliaryPosition)) {
			fb_like.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.BOTTOM);
		}

		String fblike_ControlStyle = uri.getQueryParameter("fblike_ControlStyle");
		if ("BoxCount".equals(fblike_ControlStyle)) {
			fb_like.setLikeViewStyle(LikeView.Style.BOX_COUNT);
		} else if ("Button".equals(fblike_ControlStyle)) {
			fb_like.setLikeViewStyle(LikeView.Style.BUTTON);
		} else {
			fb_like.setLikeViewStyle(LikeView.Style.STANDARD);
		}

		String fblike_ControlHorizontalAlignment = uri
				.getQueryParameter("fblike_ControlHorizontalAlignment");
		if ("Left".equals(fblike_ControlHorizontalAlignment)) {
			fb_like.setHorizontalAlignment(LikeView.HorizontalAlignment.LEFT);
		} else if ("Right".equals(fblike_ControlHorizontalAlignment)) {
			fb_like.setHorizontalAlignment(LikeView.HorizontalAlignment.RIGHT);
		} else { // Center
			fb_like.setHorizontalAlignment(LikeView.HorizontalAlignment.CENTER);
		}

		String fblike_boxtitlefontcolor = uri
				.getQueryParameter("fblike_boxtitlefontcolor");
		String fblike_boxstitlefontcolor = uri
				.getQueryParameter("fblike_boxstitlefontcolor");
		String fblike_text_title = uri.getQueryParameter("fblike_text_title");
		String fblike_text_subtitle = uri
				.getQueryParameter("fblike_text_subtitle");
		// Font sizes and the close flag are required integers too, and are parsed the same way.
		int fblike_boxtitlefontsize = Integer.parseInt(uri
				.getQueryParameter("fblike_boxtitlefontsize"));
		int fblike_boxstitlefontsize = Integer.parseInt(uri
				.getQueryParameter("fblike_boxstitlefontsize"));
		int fblike_close = Integer
				.parseInt(uri.getQueryParameter("fblike_close"));

		TextView titlelabel = (TextView) fblikeview
				.findViewById(R.id.like_title);
		// An empty or missing title hides the label. Otherwise it gets the outer margin on three
		// sides and the inner margin below it.
		if (fblike_text_title == null || fblike_text_title.length() == 0) {
			titlelabel.setVisibility(View.GONE);
		} else {
			titlelabel.setText(fblike_text_title);
			titlelabel.setTextColor(StringUtil.colorFromColorstring(
					fblike_boxtitlefontcolor, Color.BLACK));
			titlelabel.setPadding(fblike_margin_e, fblike_margin_e,
					fblike_margin_e, fblike_margin_i); // sopra,,,,sotto
			titlelabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					fblike_boxtitlefontsize);
		}
		TextView desclabel = (TextView) fblikeview
				.findViewById(R.id.like_description);
		if (fblike_text_subtitle == null || fblike_text_subtitle.length() == 0) {
			desclabel.setVisibility(View.GONE);
		} else {
			desclabel.setText(fblike_text_subtitle);
			desclabel.setTextColor(StringUtil.colorFromColorstring(
					fblike_boxstitlefontcolor, Color.BLACK));
			desclabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					fblike_boxstitlefontsize);
		}
		// This padding is applied even when the subtitle is hidden. The LikeView gets the inner
		// margin above it and the outer margin below it.
		desclabel.setPadding(fblike_margin_e, fblike_margin_i, fblike_margin_e,
				0);
		fb_like.setPadding(fblike_margin_e, fblike_margin_i, fblike_margin_e,
				fblike_margin_e);

		final ImageButton closebutton = (ImageButton) fblikeview
				.findViewById(R.id.bclose);

		// Raises the box above the other children of ll.
		fblikeview.bringToFront();

		// The close button works only when the flag is exactly 1. Any other value makes it
		// INVISIBLE, which still keeps its space in the layout.
		if (fblike_close == 1) {
			closebutton.bringToFront();
			closebutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ll.removeView(fblikeview);
				}
			});
		} else {
			closebutton.setVisibility(View.INVISIBLE);
		}

		return fblikeview;
	}
	
	
}
