/*
 * Shows the image whose URI string comes as "image_path" in the activity's data, as an ImageView
 * filling the whole content; without that entry no content view is set.
 */
package cn.velbelia;

import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.velbelia.lib.VelbeliaBaseFragmentActivity;

public class ShowImageActivity extends VelbeliaBaseFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sImagePath = getAllData().getString("image_path");
		if(sImagePath !=  null) {
			ImageView img = new ImageView(this);
			img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			img.setImageURI(Uri.parse(sImagePath));
			this.setContentView(img);
		}
	}
}
