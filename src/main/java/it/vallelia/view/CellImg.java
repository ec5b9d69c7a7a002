/*
 * A list row holding one image, built in code by inflating list_item_img into itself; init must
 * run before any other method so that the icon field is set. The image comes from a URI set on the
 * SimpleDraweeView, from a resource, or from Picasso with an optional bitmap placeholder. The
 * scale type and the height in dp can be changed after init.
 */
package it.vallelia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import it.vallelia.R;

public class CellImg extends android.widget.RelativeLayout {
	SimpleDraweeView _icon;

	/**
	 * true scales the whole image to fit inside the view; false fills the view and crops what
	 * overflows.
	 */
	public void setFit(boolean fit) {
		if (fit) {
			_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
	}

	/**
	 * Converts dp to pixels with the screen density, so 100 dp at density 2.0 gives 200 px. It
	 * only writes the height into the layout params already on the view, so the view must have
	 * params before this call.
	 */
	public void setHeight(Context context, int height) {
		final ViewGroup.LayoutParams params = getLayoutParams();
		params.height = (int) (TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, height, context.getResources()
						.getDisplayMetrics()));
	}

	/**
	 * The placeholder is shown while Picasso loads only when ph is non-null; otherwise no
	 * placeholder is set.
	 */
	public void setRemoteImg(Context context, String url, Bitmap ph) {
		RequestCreator p = Picasso.with(context).load(url);
		if (ph != null) {
			p = p.placeholder(new BitmapDrawable(ph));
		}
		p.into(_icon);
	}

	public CellImg(Context context) {
		this(context, null, 0);
	}

	public CellImg(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CellImg(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(RelativeLayout.LayoutParams params) {
		final LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_item_img, this);
		// Built in code, the row is not inflated itself: its children are looked up here.
		onFinishInflate();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		_icon = (SimpleDraweeView) this.findViewById(R.id.icon);
	}

	/**
	 * A null url leaves the icon unchanged; unlike the other rows, this one has no option to hide
	 * an empty image.
	 */
	public void setImageURL(String url) {
		if (url != null) {
			_icon.setImageURI(url);
			_icon.setVisibility(View.VISIBLE);
		}
	}

	public void setImageResource(int resid) {
		_icon.setImageResource(resid);
		_icon.setVisibility(View.VISIBLE);
	}

}
