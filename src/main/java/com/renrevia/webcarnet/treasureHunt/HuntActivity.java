/*
 * Shows a treasure-hunt prize screen with six underlined prize labels and a panel for sharing an
 * invitation page to WeChat. All wiring happens in onCreate. The first four labels fill one shared
 * detail overlay (inputContainer, with image and t1), which hides again when tapped; the last two
 * labels open their own screens. The share button shows a second panel (inputContainer1), which
 * hides when it is tapped, when a target is chosen or on cancel. wechatShare builds the message
 * and sends it through the API object registered in onCreate, so it must not run before that
 * registration.
 */
package com.renrevia.webcarnet.treasureHunt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.contants.Constants;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class HuntActivity extends Activity {
	/**
	 * Holds the most recently loaded prize image; each of the four detail handlers overwrites it
	 * before setting it as the overlay background.
	 */
	private Drawable drawable = null;
	private RelativeLayout inputContainer;
	private ImageView image;
	private TextView t1;
	private TextView buzhou;
	private TextView hunt1;
	private TextView hunt2;
	private TextView hunt3;
	private TextView hunt4;
	private TextView hunt5;
	private TextView hunt6;
	private TextView hunt_in;
	/**
	 * Created and registered with Constants.APP_ID in onCreate; wechatShare relies on that having
	 * happened first.
	 */
	private IWXAPI wxApi;
	private RelativeLayout inputContainer1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huntactivity);
		buzhou=(TextView) findViewById(R.id.buzhou);
		// Scrolling movement lets these text views scroll their own content when it is longer than
		// their visible area.
		buzhou.setMovementMethod(ScrollingMovementMethod.getInstance());
		hunt_in=(TextView) findViewById(R.id.hunt_in);
		hunt_in.setMovementMethod(ScrollingMovementMethod.getInstance());
		findViewById(R.id.hunt_prize).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Sets the shared flag to "second" before switching, so TreasureHuntMainActivity
				// can read it; finishing this activity keeps it off the back stack.
				Constants.tflag="second";
				Intent intent = new Intent();
				 intent.setClass(HuntActivity.this, TreasureHuntMainActivity.class);
				 startActivity(intent);
				 HuntActivity.this.finish();
			}
			
		});
		inputContainer = (RelativeLayout) findViewById(R.id.inputContainer);
		image = (ImageView) findViewById(R.id.imagehunt1);
    	t1 = (TextView) findViewById(R.id.t1);
	      //设置inputContainer的点击事件，点击就隐藏inputContainer
	      inputContainer.setOnClickListener(new OnClickListener() {
	          @Override
	          public void onClick(View arg0) {
	            inputContainer.setVisibility(View.GONE);
	          }
	        });
		hunt1=(TextView) findViewById(R.id.hunt1);
		// Html.fromHtml turns the u tag into an underline span, so the label reads like a link;
		// all six labels use the same pattern.
		hunt1.setText(Html.fromHtml("<u>(1)电摩安防设备</u>")); 
		hunt1.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The first four labels share one overlay: each makes it visible, then replaces
				// its background image and text, so whichever label was tapped last decides what
				// it shows.
				inputContainer.setVisibility(View.VISIBLE);
				drawable = getResources().getDrawable(R.drawable.dianmo);
		        image.setBackgroundDrawable(drawable);
		    	t1.setText("基于先进的卫星定位技术，为车主提供一款摩托车、电动车防盗、定位、追踪等全方位服务的产品。该设备可以与车主手机联动，可以实现实时车辆位置查询、轨迹回放、震动报警、位移报警、保护车辆安全。请用户按照说明书安装、注册上线，设备安装可以在当地电动车或摩托车销售维修点进行安装，建议支付安装费为10元。客服电话：13000000000。");
			}
			
		});
		hunt2=(TextView) findViewById(R.id.hunt2);
		hunt2.setText(Html.fromHtml("<u>(2)阳光宝盒设备</u>")); 
		hunt2.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				inputContainer.setVisibility(View.VISIBLE);
				drawable = getResources().getDrawable(R.drawable.dianmo2);
		        image.setBackgroundDrawable(drawable);
		    	t1.setText("阳光宝盒借助中国移动后台的人工语音坐席服务，形成一个基于LBS的车内语音社交网络。在安全驾驶前提下，通过阳光宝盒，满足驾驶者每天在车内的三在需求：信息沟通需求（代打电话、代发短信）；辅助驾驶需求（云端导航、分享路况）；更让您在开车时不再无聊，能方便地与好友聊天交流情感");
			}
			
		});
		hunt3=(TextView) findViewById(R.id.hunt3);
		hunt3.setText(Html.fromHtml("<u>(3)行车记录设备</u>")); 
		hunt3.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				inputContainer.setVisibility(View.VISIBLE);
				drawable = getResources().getDrawable(R.drawable.dianmo3);
		        image.setBackgroundDrawable(drawable);
		    	t1.setText("行车记录仪，可以将车辆在行驶过程中所记录的影像、声音保存在内存卡中，进行循环录像，并可以抓拍图像。终端同时支持支持GPS定位和基站定位。当车辆强烈震动时，终端自动向关联车主发出报警信号");
			}
			
		});
		hunt4=(TextView) findViewById(R.id.hunt4);
		hunt4.setText(Html.fromHtml("<u>(4)20元吉风披萨</u>")); 
		hunt4.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				inputContainer.setVisibility(View.VISIBLE);
				drawable = getResources().getDrawable(R.drawable.dianmo1);
		        image.setBackgroundDrawable(drawable);
		    	t1.setText("是专门针对汽车设计的一款智能感应识别的GPS定位防盗设备。其最大的特点是无需汽车电源可实现超长待机，产品设计小巧，藏匿于车内不易发现，可以实现实现位置查询、短信报警、轨迹回放等功能，为您爱车保驾护航");
			}
			
		});
		hunt5=(TextView) findViewById(R.id.hunt5);
		hunt5.setText(Html.fromHtml("<u>(5)8元汽车券</u>")); 
		hunt5.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The last two labels open separate activities instead of the overlay, and leave
				// this activity running underneath.
				Intent intent = new Intent(HuntActivity.this,EightActivity.class);
				HuntActivity.this.startActivity(intent);
			}
			
		});
		hunt6=(TextView) findViewById(R.id.hunt6);
		hunt6.setText(Html.fromHtml("<u>(6)50元年审代金券</u>")); 
		hunt6.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HuntActivity.this,FifthActivity.class);
				HuntActivity.this.startActivity(intent);
			}
			
		});
		// Registration happens once here, and both share buttons later go through this same
		// instance.
		wxApi = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
        wxApi.registerApp(Constants.APP_ID);
		findViewById(R.id.share).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// inputContainer1 is assigned a few lines below, which works because this handler
				// only reads it on a click, after onCreate has finished.
				inputContainer1.setVisibility(View.VISIBLE);
			}
			
		});
		inputContainer1=(RelativeLayout) findViewById(R.id.inputContainer1);
		 inputContainer1.setOnClickListener(new OnClickListener() {
	          @Override
	          public void onClick(View arg0) {
	            inputContainer1.setVisibility(View.GONE);
	          }
	        });
		findViewById(R.id.share_friend).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// 0 sends to a single chat and 1 to the timeline; the panel is hidden right after
				// the request is handed off, and the result of the send is not checked.
				wechatShare(0);
                inputContainer1.setVisibility(View.GONE);
			}
			
		});
		findViewById(R.id.share_circle).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				wechatShare(1);
                inputContainer1.setVisibility(View.GONE);
			}
			
		});
		findViewById(R.id.share_cancle).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
                inputContainer1.setVisibility(View.GONE);
			}
			
		});
	}
	   /**
	    * Builds a webpage share with a fixed title and description and the launcher icon as
	    * thumbnail, then sends it through wxApi. Only flag 0 selects a chat session; any other
	    * value, such as 1 or 5, posts to the timeline.
	    */
	   private void wechatShare(int flag){
	        WXWebpageObject webpage = new WXWebpageObject();
	        webpage.webpageUrl = "http://download.example/ddc/clwdown.html";
	        WXMediaMessage msg = new WXMediaMessage(webpage);
	        msg.title = "车联网邀您一起寻宝藏";
	        msg.description = "亲爱的小伙伴，寻宝活动即将全面展开，精品奖品等你拿，心动不如行动，快来领取吧！";
	        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
	        msg.setThumbImage(thumb);

	        SendMessageToWX.Req req = new SendMessageToWX.Req();
	        // The current time in milliseconds tags the request as its transaction id, so two
	        // shares made at least a millisecond apart get different ids.
	        req.transaction = String.valueOf(System.currentTimeMillis());
	        req.message = msg;
	        req.scene = flag==0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
	        wxApi.sendReq(req);
	    }
	
}
