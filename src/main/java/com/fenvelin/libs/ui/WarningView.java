/*
 * A FrameLayout that inflates view_warning and shows an icon with a message, restyled by
 * WarningType.
 */
package com.fenvelin.libs.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sity.R;

public class WarningView extends FrameLayout {
	
	private View mRootView;
	private ImageView ivIcon;
	private TextView txtMessage;
	
	private WarningType mType = WarningType.Warning;
	private String mMessage = "";
	
	public static enum WarningType {Warning, Error};
	
	public WarningView(Context context) {
		super(context);
		setupLayout();
	}


	public WarningView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupLayout();
	}


	public WarningView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupLayout();
	}


	public WarningView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setupLayout();
	}
	
	
	/**
	 * Every constructor calls this, so the child views exist before setType runs. With
	 * attachToRoot true, inflate returns this view, so the background is set on the view itself.
	 */
	private void setupLayout() {
		mRootView = LayoutInflater.from(getContext()).inflate(R.layout.view_warning, this, true);
		ivIcon = (ImageView) mRootView.findViewById(R.id.iv);
		txtMessage = (TextView) mRootView.findViewById(R.id.tv);
		
		// Warning is the default look: yellow background and warning icon.
		setType(WarningType.Warning);
	}
	
	
	/**
	 * A null type is stored but leaves the colors and icon unchanged.
	 */
	public void setType(WarningType type) {
		mType = type;
		if (mType == WarningType.Warning) {
			mRootView.setBackgroundColor(Color.YELLOW);
			ivIcon.setImageResource(R.drawable.ic_warning_message);
			
		} else if (mType == WarningType.Error) {
			mRootView.setBackgroundColor(Color.RED);
			ivIcon.setImageResource(R.drawable.ic_error_message);
		}
	}
	
	/**
	 * The text is kept in mMessage so that getMessage returns the last value set, starting from an
	 * empty string.
	 */
	public void setMessage(String message) {
		mMessage = message;
		txtMessage.setText(mMessage);
	}
	
	public WarningType getType() {
		return mType;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	
}
