/*
 * Shows the help texts in the pages array as swipeable pages inside a ViewPager, with a back
 * button that closes the screen.
 */
package com.renrevia.webcarnet.friend;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.fennoza.android.framework.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 位置圈帮助，一页一条说明，左右滑动翻页
 */
public class PageScrollActivity extends Activity {

	private String[] pages = {
			"位置圈：和家人、朋友组成一个圈子，在地图上互相看到位置。点击“创建车友圈”，输入名称和备注即可建立；向左滑动一个圈子可以删除它。",
			"点击一个圈子进入圈子地图：“邀请好友”输入好友的手机号，好友同意后加入圈子；“追随”打开时成员的位置每3秒刷新一次。",
			"在“设置”中可以共享我的位置、把我的车加入或移出圈子、修改名称；圈主还可以把一台设备设为圈子的中心。" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friendpage);

		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		List<View> views = new ArrayList<View>();
		// Each string gets its own freshly inflated item_page view, so adding a string adds a page
		// with no other change.
		for (int i = 0; i < pages.length; i++) {
			// Inflating with a null parent means the root layout_ attributes in item_page are not
			// applied from the XML, so the page's size comes from the ViewPager.
			View page = getLayoutInflater().inflate(R.layout.item_page, null);
			((TextView) page.findViewById(R.id.content)).setText(pages[i]);
			views.add(page);
		}
		ViewPager viewPager = (ViewPager) findViewById(R.id.lpage);
		viewPager.setAdapter(new ViewPagerAdapter(views));
	}
}
