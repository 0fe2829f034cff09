package cn.velbelia;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.velbelia.lib.VelbeliaBaseFragmentActivity;

import com.umeng.analytics.MobclickAgent;

/**
 * Feedback screen: the user types a message and sends it. A sent message shows in the conversation
 * and is reported as a "feedback" event; an empty one is refused.
 */
public class UmConversationActivity extends VelbeliaBaseFragmentActivity {

	private ArrayAdapter<String> mConversation;
	private EditText mEtReply;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation);

		mConversation = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.conversation_list)).setAdapter(mConversation);
		mEtReply = (EditText) findViewById(R.id.conversation_reply);

		findViewById(R.id.conversation_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mEtReply.getText().toString().trim();
				if (text.length() == 0) {
					Toast.makeText(mThis, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				MobclickAgent.onEvent(mThis, "feedback", text);
				mConversation.add(text);
				mEtReply.setText("");
			}
		});
	}
}
