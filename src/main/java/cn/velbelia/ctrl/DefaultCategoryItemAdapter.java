/*
 * Supplies a list of category names, read from a gender-keyed online config value or, when that
 * value is empty, from a bundled string array, and shows each name as one text row. The names load
 * once in the constructor. Because notifyDataSetChanged is not overridden here, new config values
 * reach the list only after an explicit getM_sCategorys call.
 */
package cn.velbelia.ctrl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.velbelia.R;
import cn.velbelia.util.VelbeliaConfig;

import com.umeng.analytics.MobclickAgent;

public class DefaultCategoryItemAdapter extends BaseAdapter {
	private Context m_ctx;
	private String[] m_sCategorys = null;

	public DefaultCategoryItemAdapter(Context ctx) {
		m_ctx = ctx;
		getM_sCategorys();
	}

	public String[] getM_sCategorys() {
		String category;
		// Unlike the image adapter, this asks for a config refresh before reading the value.
		MobclickAgent.updateOnlineConfig(m_ctx);
		// 1001: female
		if(VelbeliaConfig.getGender() == VelbeliaConfig.Female)
		{
			category = MobclickAgent.getConfigParams(m_ctx, "new_female_category");
		}
		else
		{
			category = MobclickAgent.getConfigParams(m_ctx, "new_male_category");
		}
		System.out.println("DefaultCategoryItemAdapter" + category);
		if (category.equals("")) {
			// The bundled array fills the list only when nothing has been loaded yet, so earlier
			// config names are kept.
			if (m_sCategorys == null)
				m_sCategorys = m_ctx.getResources().getStringArray(
						R.array.default_categorys_names);
		}
		else
		{
			m_sCategorys = decodeCategory(category);
		}
		return m_sCategorys;
	}

	private String[] decodeCategory(String category) {
		// Splits on runs of whitespace; "A B" gives two rows.
		return category.split("\\s+");
	}

	public void setM_sCategorys(String[] m_sCategorys) {
		this.m_sCategorys = m_sCategorys;
	}

	@Override
	public int getCount() {
		return m_sCategorys.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) m_ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					R.layout.category_listview_item, null);
		}
		// No holder is cached, so the text view is looked up on each bind, including on recycled
		// rows.
		TextView cat = (TextView) convertView.findViewById(R.id.cat_list_textView1);
		cat.setText(m_sCategorys[position]);

		return convertView;
	}
}
