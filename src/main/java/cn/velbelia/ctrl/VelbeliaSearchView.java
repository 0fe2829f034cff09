/*
 * Provides a collapsible action-bar search box built from the searchbox layout. A tap on the
 * search button reports the typed text to a SearchView.OnQueryTextListener. A single collapsed
 * flag drives the visibility of the field and its frame, the focus and the soft keyboard.
 * onActionViewExpanded and onActionViewCollapsed both route through updateViewsVisibility.
 * SherlockSearchView attributes set the starting state and the hint, and the keyboard is shown by
 * a posted runnable that tries a hidden InputMethodManager method before the public one.
 */
package cn.velbelia.ctrl;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velbelia.R;

import com.actionbarsherlock.view.CollapsibleActionView;
import com.actionbarsherlock.widget.SearchView;

import java.lang.reflect.Method;

public class VelbeliaSearchView extends LinearLayout implements CollapsibleActionView {

	/**
	 * Matches the platform's MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW value of 8.
	 */
	public final static int SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW = 0x00000008;
	
	private EditText m_EditText;
	private LinearLayout m_layoutEditFrame;
	private ImageButton m_ibSearch;
	private boolean m_bIsCollapsed;
	private boolean mIconifiedByDefault;
	private SearchView.OnQueryTextListener m_OnQueryTextListener;
	
	public VelbeliaSearchView(Context context)
	{
		this(context, null);
	}
	public VelbeliaSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.searchbox, this, true);
		m_EditText = (EditText)findViewById(R.id.editInActionBar);
		m_ibSearch = (ImageButton)findViewById(R.id.btnTxtSearchInActionBar);
		m_layoutEditFrame = (LinearLayout)findViewById(R.id.layoutEditFrame);
		m_ibSearch.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Submission happens only through this button, and only when a listener has been
				// set; the typed text is passed as it stands.
				if (m_OnQueryTextListener != null)
					m_OnQueryTextListener.onQueryTextSubmit(getText());
			}
		});
		m_EditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				// Returning false leaves editor actions, such as the keyboard's action key, to the
				// default handling.
				return false;
			}
		});
		// The attributes are read in order; recycle must come after the last read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SherlockSearchView, 0, 0);
		// Starts collapsed unless iconifiedByDefault is set to false.
		updateViewsVisibility(a.getBoolean(R.styleable.SherlockSearchView_iconifiedByDefault,
				true));
		CharSequence hint = a.getText(R.styleable.SherlockSearchView_queryHint);
		if (!TextUtils.isEmpty(hint)) {
			this.setQueryHint((String)hint);
		}
		String sHint = a.getString(R.styleable.SherlockSearchView_queryHint);
		if (sHint != null)
			this.setQueryHint(sHint);
		a.recycle();
	}
	
	public void setQueryHint(String sHint)
	{
		m_EditText.setHint(sHint);
	}

	/**
	 * Hides or shows the field and its frame, records the state, and then shows or hides the
	 * keyboard; isIconified returns the recorded flag.
	 */
	private void updateViewsVisibility(final boolean collapsed) {
		m_EditText.setVisibility(collapsed ? View.GONE : View.VISIBLE);
		m_EditText.clearFocus();
		m_layoutEditFrame.setVisibility(collapsed ? View.GONE : View.VISIBLE);
		m_bIsCollapsed = collapsed;
		setImeVisibility(!collapsed);
	}
	
	@Override
	public void onActionViewExpanded() {
		updateViewsVisibility(false);
	}

	@Override
	public void onActionViewCollapsed() {
		updateViewsVisibility(true);
	}

	public void setText(String s)
	{
		m_EditText.setText(s);
	}
	
	public String getText()
	{
		return m_EditText.getText().toString();
	}
	
	public void setOnQueryTextListener(SearchView.OnQueryTextListener listener)
	{
		m_OnQueryTextListener = listener;
	}
	
	public boolean isIconified() {
        return m_bIsCollapsed;
    }
	
		public void setImeVisibility(final boolean visible) {
	        if (visible) {
	            // Posting delays the show to a later pass of the message queue, so the field can
	            // take focus first.
	            post(mShowImeRunnable);
	        } else {
	            // Cancelling a pending show stops a fast expand then collapse from reopening the
	            // keyboard.
	            removeCallbacks(mShowImeRunnable);
	            InputMethodManager imm = (InputMethodManager)
	                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

	            if (imm != null) {
	                imm.hideSoftInputFromWindow(getWindowToken(), 0);
	            }
	        }
	        if (visible) {
	        	m_EditText.requestFocus();
	        } else {
	        	m_EditText.clearFocus();
	        }
	    }
		
		/**
		 * Looks up showSoftInputUnchecked(int, ResultReceiver) by reflection and calls it with the
		 * flags and a null receiver. Any exception, such as the method being absent, falls back to
		 * showSoftInput on the given view.
		 */
		private static void showSoftInputUnchecked(View view, InputMethodManager imm, int flags) {
	        try {
	            Method method = imm.getClass().getMethod("showSoftInputUnchecked", int.class,
	                    ResultReceiver.class);
	            method.setAccessible(true);
	            method.invoke(imm, flags, null);
	        } catch (Exception e) {
	            // Fallback to the public method
	            imm.showSoftInput(view, flags);
	        }
	    }
		
		private Runnable mShowImeRunnable = new Runnable() {
	        public void run() {
	            // The system service is fetched at run time, since this runs after the post and
	            // not in the constructor.
	            InputMethodManager imm = (InputMethodManager)
	                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	            if (imm != null) {
	                showSoftInputUnchecked(m_EditText, imm, 0);
	            }
	        }
	    };
}
