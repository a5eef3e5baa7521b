/*
 * Lists two companion apps by name. Tapping one looks for that app's downloaded APK and asks
 * whether its package is installed. If it is installed, the app is launched with the user's login
 * name and password; otherwise UpdateService is started to download it. The credentials arrive as
 * extras from the launching screen.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.broad.UpdateService;
import com.renrevia.webcarnet.util.CarNetTool;

import java.io.File;

/**
 * 应用：设备的配套应用，已安装的带着账号打开，否则下载安装.
 */
public class ApplicationActivity extends Activity {
	private String loginname;
	private String pwd;
	/**
	 * Must keep the same length and order as urls, because the tapped row position indexes both
	 * arrays.
	 */
	private String[] names = {"阳光宝盒", "迪纳OBD"};
	private String[] urls = {CarNetTool.serverHost + "/ddc/mapp.apk", CarNetTool.serverHost + "/clients/Vehicle360.apk"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.application);
		loginname = getIntent().getStringExtra("loginname");
		pwd = getIntent().getStringExtra("pwd");

		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView list = (ListView) findViewById(R.id.application);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.adapter_app, R.txt.name, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(urls[position]);
			}
		});
	}

	// UpdateService 保存的文件：xiaolong/<name>_1.apk
	private void open(String url) {
		// Takes everything after the last slash, giving for example "mapp.apk" from the
		// .../ddc/mapp.apk URL.
		String name = url.substring(url.lastIndexOf('/') + 1);
		// Rebuilds the path UpdateService saves to for id 1, for example xiaolong/mapp_1.apk, so
		// it must change together with the id put below.
		File apk = new File(Environment.getExternalStorageDirectory(), "/xiaolong/" + name.replace(".apk", "_1.apk"));
		// The archive is read only for its package name; getLaunchIntentForPackage returns null
		// when that package is not installed, which leads to downloading again.
		PackageInfo info = apk.exists() ? getPackageManager().getPackageArchiveInfo(apk.getPath(), 0) : null;
		Intent launch = info == null ? null : getPackageManager().getLaunchIntentForPackage(info.packageName);
		if (launch != null) {
			launch.putExtra("login_name", loginname);
			launch.putExtra("password", pwd);
			startActivity(launch);
		} else {
			Intent intent = new Intent(this, UpdateService.class);
			intent.putExtra("url", url);
			intent.putExtra("id", 1);
			intent.putExtra("name", name);
			startService(intent);
		}
	}
}
