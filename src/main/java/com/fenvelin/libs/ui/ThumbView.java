package com.fenvelin.libs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.sity.R;

/**
 * Specific view having a thumb shape and a delete button.
 *
 */
public class ThumbView extends AbsoluteLayout {

	Context mContext;
	
	OnClickListener mOnClickListener;
	OnDeleteListener mOnDeleteListener;
	LinearLayout llThumbParentView;
	ImageButton btnThumbDelete;
	
	public static interface OnDeleteListener {
		public void onDelete(ThumbView thumb);
	}
	
	public ThumbView(Context context) {
		super(context);
		mContext = context;
		setupLayout();
	}

	public ThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setupLayout();
	}

	public ThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		setupLayout();
	}
	
	/**
	 * Private method to inflate the thumbview layout
	 */
	private void setupLayout() {
		LayoutInflater li = LayoutInflater.from(mContext);
		View v = li.inflate(R.layout.view_thumb, this);
		llThumbParentView = (LinearLayout)v.findViewById(R.id.llThumbParentView);
		btnThumbDelete = (ImageButton)v.findViewById(R.id.btnThumbDelete);
		// At this point mOnClickListener is still null, so this call attaches no
		// listener.
		this.setOnClickListener(mOnClickListener);
		btnThumbDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes this view so one listener can serve many thumbs and remove the right one.
				if(mOnDeleteListener!=null) mOnDeleteListener.onDelete(ThumbView.this);
			}
		});
	}
	
	/**
	 * Sets the view inside this one
	 * @param v
	 */
	public void setView(View v) {
		// Added child fills the parent container; calling again adds another child rather than
		// replacing.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		llThumbParentView.addView(v,lp); 
	}
	
	/**
	 * Sets the on click listener for the entire view.
	 */
	public void setOnClickListener(OnClickListener listener) {
		this.mOnClickListener = listener;
		super.setOnClickListener(listener);
	}
	
	/**
	 * Sets the on delete listener for the entire view.
	 */
	public void setOnDeleteListener(OnDeleteListener listener) {
		this.mOnDeleteListener = listener;
	}
}
