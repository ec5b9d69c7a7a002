/*
 * A list row that shows a title, an optional image and a checkbox, and implements Checkable by
 * handing every checked-state call to that checkbox. The child views are bound in onFinishInflate,
 * which runs after XML inflation or, when the row is built in code, from init once the layout has
 * been inflated into it. Until one of these has run, the child fields are null, so the setters and
 * Checkable methods would throw NullPointerException.
 */
package it.vallelia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import it.vallelia.R;

public class ExpandableCheckableRow extends RelativeLayout implements Checkable {
	
	/**
	 * Image view bound from R.id.icon; the image setters below also decide its visibility.
	 */
	SimpleDraweeView _icon;
	
	/**
	 * quando l'immagine non c'e, per non lasciare buchi nel layout
	 * se getimageURL ritorna null  hideEmptyImage==true 
	 * viene nascosta l'immagine (altrimenti viene lasciata uno spazio) 
	 */
	boolean hideEmptyImage=false;
	
	/**
	 * GONE also frees the checkbox's space in the row, unlike INVISIBLE.
	 */
	public void hideCheckmark(){
		checkbox.setVisibility(View.GONE);
	}
	
	public void showCheckmark(){
		checkbox.setVisibility(View.VISIBLE);
	}


    public ExpandableCheckableRow(Context context) {
        this(context, null, 0);

    }

    public ExpandableCheckableRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public ExpandableCheckableRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Inflates the row layout with this row as parent, so its children become this row's children.
     */
    public void init(LayoutParams l){
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.exp_checkable_row, this);
        // Built in code, the row is not inflated itself: its children are looked up here.
        onFinishInflate();
    }

	TextView _text1;
    public CheckBox checkbox;

    /**
     * Each lookup stays null if the inflated layout lacks that id.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _text1 = (TextView)findViewById(R.id.text1);
        _icon = (SimpleDraweeView)findViewById(R.id.icon);
        checkbox=(CheckBox)findViewById(R.id.cb);        
    }
    
    public TextView getTitle(){
    	return _text1;
    }
    
    /**
     * With a null bitmap and hideEmptyImage false, the icon keeps its previous image and
     * visibility, which matters when a row is reused.
     */
    public void setImageBitmap(Bitmap bm){
    	if (bm!=null){
    		_icon.setImageBitmap(bm);
    		_icon.setVisibility(View.VISIBLE);
    	} else if (hideEmptyImage){
			_icon.setVisibility(View.GONE);    		
    	}
    }
    
    /**
     * Follows the same rules as setImageBitmap: a null URL hides the icon only when hideEmptyImage
     * is set.
     */
    public void setImageURL(String url){
    	if (url!=null){
    		_icon.setImageURI(url);
    		_icon.setVisibility(View.VISIBLE);
    	} else if (hideEmptyImage){    		
    		_icon.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Always shows the icon, whatever hideEmptyImage says.
     */
    public void setImageResource(int resId){
    	_icon.setImageResource(resId);
    	_icon.setVisibility(View.VISIBLE);
    }
    
    public void setText(String text){
    	_text1.setText(text);
    }

    @Override
    public boolean isChecked() {
        return checkbox.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        checkbox.setChecked(checked);
    }

    @Override
    public void toggle() {
    	// Going through setChecked means any listener on the checkbox is fired as well.
    	checkbox.setChecked(!checkbox.isChecked());
    }


}
