/*
 * Draws one welcome page. The page index passed to the constructor is kept in the fragment
 * arguments. onCreateView reads it to pick one of four images, and shows a start button on the
 * last page.
 */
package cn.velbelia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

public class WelcomePageFragment extends Fragment {
	
	private int position;
	Bitmap m_bitmap = null;
	
	/**
	 * The system makes a page again with this; onCreateView takes the position from the arguments.
	 */
	public WelcomePageFragment(){
	}

	/**
	 * n is stored in the arguments rather than only in a field, so it survives when the system
	 * re-creates the fragment through the empty constructor.
	 */
	public WelcomePageFragment(int n){
		Bundle args = new Bundle();
		args.putInt("position", n);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.welcome_fragment_layout, container,
				false);
		ImageView imageView = (ImageView)v.findViewById(R.id.welcomepicture);
		// Positions outside 0 to 3 fall to the default case and leave the image unset.
		position = getArguments().getInt("position");
		
		// 图片处理
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = 2;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		switch (position) {
		case 0:	
			imageView.setImageResource(R.drawable.welcome_page1);
			break;
		case 1:
			imageView.setImageResource(R.drawable.welcome_page2);
			break;
		case 2:
			imageView.setImageResource(R.drawable.welcome_page3);
			break;
		case 3:
			imageView.setImageResource(R.drawable.welcome_page4);
			// The start button exists only on the fourth page. It leaves the welcome pages and
			// opens the main tabs.
			Button btnStart = (Button)v.findViewById(R.id.welcomestart);
			btnStart.setVisibility(View.VISIBLE);
			btnStart.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
							// Opens MainTabActivity. The fragment does not finish its host
							// activity here.
							Intent intent = new Intent(getActivity(), MainTabActivity.class);
							startActivity(intent);
				
				}
			});
			break;

		default:
			break;
		}
			
		return v;
	}
	

}
