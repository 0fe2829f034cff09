/*
 * Builds a category browsing screen with a keyword search field, a photo button, a row of radio
 * buttons made from DefaultCategoryItemAdapter's category names, and a grid backed by
 * DefaultCategoryImageAdapter. Checking a radio button switches the grid to that category. Tapping
 * a grid cell or submitting a non-empty search opens SearchTextActivity with the chosen text as
 * its "keyword" extra. onStart rebuilds the radio row and grid wiring on every start, and onResume
 * puts this screen's title into the hosting parent's action bar.
 */
package cn.velbelia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.velbelia.ctrl.DefaultCategoryImageAdapter;
import cn.velbelia.ctrl.DefaultCategoryItemAdapter;
import cn.velbelia.ctrl.PhotoOpenDialog;
import cn.velbelia.lib.VelbeliaBaseFragmentActivity;
import cn.velbelia.util.MiscUtil;

import com.actionbarsherlock.app.ActionBar;

/**
 * Category screen that runs inside a VelbeliaBaseFragmentActivity parent and draws its title in that
 * parent's action bar.
 */
public class CategoryActivity extends VelbeliaBaseFragmentActivity {

	/**
	 * Category names from DefaultCategoryItemAdapter, refreshed in onStart and used as the radio
	 * button labels in index order.
	 */
	private String[] 	cate_text;
	/**
	 * Last term handed to SearchTextActivity, from either the search field or a tapped grid cell.
	 */
	private String 		keyword;

	private EditText et_keyword;
	private ImageButton bt_photo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.category);

		// set up search bar
		et_keyword = (EditText)findViewById(R.id.category_edittext);
		et_keyword.clearFocus();
		et_keyword.setSelected(false);
		// Only the keyboard's search action is consumed by returning true; any other action
		// returns false so the field keeps its default handling.
		et_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					startWordSearch();
					return true;
				}

				return false;
			}
		});

		bt_photo 	= (ImageButton)findViewById(R.id.category_photo_button);

		bt_photo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				choosePhotoActivity(PhotoOpenDialog.CLOTH);
			}
		});
	}

	@Override
	protected void onResume() {
		// The action bar belongs to the parent activity, so this screen only works when it is
		// hosted by a VelbeliaBaseFragmentActivity.
		VelbeliaBaseFragmentActivity parent_activity = (VelbeliaBaseFragmentActivity)getParent();
		ActionBar actionbar = parent_activity.getSupportActionBar();

		// Inflated with no parent because it is handed to the action bar as its custom view; a new
		// view replaces the previous one on every resume.
		View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_title_center, null);        
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		TextView t=(TextView) customNav.findViewById(R.id.actionbar_title); 
		t.setText(R.string.category);
		actionbar.setCustomView(customNav);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayUseLogoEnabled(false);
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		super.onResume();
	}


	@Override
	protected void onStart() {
		DefaultCategoryItemAdapter adapter = new DefaultCategoryItemAdapter(this);

		final GridView gv 					= (GridView)findViewById(R.id.gridView1);
		final DefaultCategoryImageAdapter imageadapter 	= new DefaultCategoryImageAdapter(this);

		RadioGroup radio_group 				= (RadioGroup)findViewById(R.id.category_radiogroup);
		RadioButton radio;

		// Each button's id is its index, so ids run from 0 to cate_num - 1 and the checked id can
		// be used directly as a category number; with three categories the buttons get ids 0, 1
		// and 2.
		int cate_num = adapter.getCount();
		cate_text = adapter.getM_sCategorys();

		//set up radio group			
		// onStart runs again on each return to this screen, so the last start's buttons are removed
		// first, their listener detached before the check is cleared.
		radio_group.setOnCheckedChangeListener(null);
		radio_group.clearCheck();
		radio_group.removeAllViews();
		LayoutInflater inflater = (LayoutInflater)mThis.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

		for(int i=0; i<cate_num; i++){
			radio = (RadioButton)inflater.inflate(R.layout.category_radiobutton, radio_group, false);
			radio.setText(cate_text[i]);
			radio.setId(i);
			radio_group.addView(radio);
		}

		// Checked while no listener is attached, so this first selection does not call setCat_num;
		// the image adapter keeps the category it starts with until the user picks another.
		radio_group.check(0);

		radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				imageadapter.setCat_num(checkedId);
				imageadapter.notifyDataSetChanged();
			}
		});

		gv.setAdapter(imageadapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3){
				// arg2 is the tapped cell's position and indexes the image adapter's category
				// names, so the cell's name becomes the search keyword.
				keyword = imageadapter.getM_sCategorys()[arg2];
				startTextResultActivity(keyword);
			}
		});
		super.onStart();
	}

	private void startTextResultActivity(String keyword) {
		Intent in = new Intent(this, SearchTextActivity.class);
		in.putExtra("keyword", keyword);
		startActivity(in);
	}

	/**
	 * Hides the keyboard first, then opens results only for non-empty text; an empty field shows
	 * the search_hint toast instead.
	 */
	protected void startWordSearch() {
		MiscUtil.hideKeyboard(this);
		
		if(et_keyword.getText().toString() != null && !et_keyword.getText().toString().equals("")) {
			if(!et_keyword.getText().toString().equals("")){
				keyword = et_keyword.getText().toString();
				startTextResultActivity(keyword);
			}else{
				Toast.makeText(getApplicationContext(), getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(getApplicationContext(), getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
		}
	}

}
