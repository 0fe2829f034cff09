/*
 * Supplies a grid of category names and images, taken from online config values read through
 * MobclickAgent or, when the names value is empty, from bundled string arrays. Both the gender and
 * cat_num choose the config keys. The constructor and each notifyDataSetChanged call
 * getM_sCategorys, so the arrays are rebuilt before the grid asks for the count and rows again.
 * getView reuses cached row views and passes image loading to the shared ImageLoader.
 */
package cn.velbelia.ctrl;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velbelia.R;
import cn.velbelia.util.VelbeliaConfig;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

public class DefaultCategoryImageAdapter extends BaseAdapter{
	private Context m_ctx;
	private String[] m_sCategorys = null;
	private String[] m_sImgUrls = null;
	/**
	 * Suffix added to the config keys; for example, 2 with the female gender reads
	 * "sub_female_category2" and "sub_female_url2".
	 */
	private int cat_num = 0;
	
	
	@Override
	public void notifyDataSetChanged() {
		// Reloads the arrays first, so the count and rows that observers query again already
		// reflect the current config.
		getM_sCategorys();
		super.notifyDataSetChanged();
	}
	public DefaultCategoryImageAdapter(Context ctx)
	{
		m_ctx = ctx;
        
		getM_sCategorys();
		
	}
	public String[] getM_sCategorys()
	{
		 String category;
		 String imageUrls;
		// 1001: female
		if(VelbeliaConfig.getGender() == VelbeliaConfig.Female)
		{
			category = MobclickAgent.getConfigParams(m_ctx, "sub_female_category"+cat_num);
			imageUrls = MobclickAgent.getConfigParams(m_ctx, "sub_female_url"+cat_num);
		}
		else
		{
			category = MobclickAgent.getConfigParams(m_ctx, "sub_male_category"+cat_num);
			imageUrls = MobclickAgent.getConfigParams(m_ctx, "sub_male_url"+cat_num);	
		}
		// The refresh is requested only after the values have been read, so newer values can
		// appear only on a later call.
		MobclickAgent.updateOnlineConfig(m_ctx);
		System.out.println("DefaultCategoryImageAdapter" + category);
		if (category.equals(""))
		{
			// Bundled arrays are loaded only once; arrays already decoded from config stay in
			// place when the value later comes back empty.
			if (m_sCategorys == null) {
				Resources res = m_ctx.getResources();
				if (VelbeliaConfig.getGender() == VelbeliaConfig.Female) {
					m_sCategorys = res.getStringArray(R.array.default_categorys);
					m_sImgUrls = res.getStringArray(R.array.default_categorys_imgs);
				} else {
					m_sCategorys = res.getStringArray(R.array.male_categorys);
					m_sImgUrls = res.getStringArray(R.array.male_categorys_imgs);
				}
			}
		}
		else
		{
			// getView indexes both arrays by the same position; a name without a URL token shows
			// no image.
			m_sCategorys = decodeCategory(category);
			m_sImgUrls = decodeImageUrl(imageUrls);
		}
		return m_sCategorys;
	}
	private String[] decodeCategory(String category) {
		// Splits on runs of whitespace, so "Tops  Skirts" gives two names; leading whitespace
		// gives an empty first entry.
		return category.split("\\s+");
	}
	private String[] decodeImageUrl(String urls) {
		return urls.split("\\s+");
	}
	public void setM_sCategorys(String[] m_sCategorys)
	{
		this.m_sCategorys = m_sCategorys;
	}
	@Override
	public int getCount() {
		// The count follows the names array only; the URL array may be shorter or longer.
		return m_sCategorys.length;
	}
	@Override
	public Object getItem(int position) {
		// Callers get no item or id and must work from the position alone.
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already holds its ViewHolder in its tag, which avoids repeated
		// findViewById lookups.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)m_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.category_gridview_item, parent, false);
			holder = new ViewHolder();
			holder.text = (TextView)convertView.findViewById(R.id.cate_grid_text);
			holder.image = (ImageView)convertView.findViewById(R.id.cate_grid_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		holder.text.setText(m_sCategorys[position]);
		ImageLoader _image_loader = ImageLoader.getInstance();
		// A position past the URL list shows no image.
		_image_loader.displayImage(position < m_sImgUrls.length ? m_sImgUrls[position] : null, holder.image);
		return convertView;
	}
	private class ViewHolder
	{
		public TextView text;
		public ImageView image;
	}
	public int getCat_num() {
		return cat_num;
	}
	/**
	 * The new number is read only when getM_sCategorys runs again, for example through
	 * notifyDataSetChanged.
	 */
	public void setCat_num(int cat_num) {
		this.cat_num = cat_num;
	}
	

}
