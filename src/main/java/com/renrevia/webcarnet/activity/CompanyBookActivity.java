/*
 * Shows the company book screen, whose share button only pops a titled dialog saying the feature
 * is not yet enabled.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import com.example.webcarnet.R;

public class CompanyBookActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_book);
		
		 findViewById(R.btn.share).setOnClickListener(new View.OnClickListener() {
			
			 @Override
			 public void onClick(View view) {
				 // The dialog is built on getParent(), the activity hosting this one.
				 AlertDialog dialog = new AlertDialog.Builder(getParent()).setTitle(R.string.Dialog_Title).setMessage("功能尚未开启，敬请期待").create();
				 dialog.show() ;
			 }
		 });
	}

}
