package com.fennoza.android.framework.resource;

public class R
{

	public static class drawable
	{
		public static String scrollbar_handle_accelerated_anim2 = "com.fennoza.android.framework/drawable/scrollbar_handle_accelerated_anim2.9.png";

		public static String refresh_arrow_up = "com.fennoza.android.framework/drawable/refresh_arrow_up.png";

		public static String dialog_full_dark = "com.fennoza.android.framework/drawable/dialog_full_dark.9.png";
	}

	public static class id
	{
		public static int head_contentLayout = 2008083099;
		public static int head_arrowImageView = 2008083098;
		public static int head_progressBar = 2008083097;
		public static int head_tipsTextView = 2008083096;
		public static int head_lastUpdatedTextView = 2008083095;
		public static int more = 2008083094;
		public static int wait = 2008083093;
		public static int moreTxt = 2008083092;
	}
	
	public static class tag
	{
		public static String head_contentLayout = "head_contentLayout";
		public static String head_arrowImageView = "head_arrowImageView";;
		public static String head_progressBar = "head_progressBar";;
		public static String head_tipsTextView = "head_tipsTextView";;
		public static String head_lastUpdatedTextView = "head_lastUpdatedTextView";;
		public static String more = "more";;
		public static String wait = "wait";;
		public static String moreTxt = "moreTxt";;
	}
	
	public static class layout
	{
		public static String pull_refresh_listview_head = "com.fennoza.android.framework/layout/pull_refresh_listview_head.xml";
		public static String pull_refresh_listview_foot = "com.fennoza.android.framework/layout/pull_refresh_listview_foot.xml";
	}
	
	public static class string
	{
		public static String dialog_title_attention = "";
		public static String btn_cancel = "";
		public static String btn_success = "";
		public static String btn_quit = "";
		public static String btn_set_internet = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
		public static String btn_later = "";
		public static String btn_update = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
		public static String dialog_title_prompt = "";
		public static String dialog_netstate_message = "";
		public static String dialog_message_checkversion = "";
		public static String btn_quit_now = "";
		public static String dialog_title_dowanload = "\ufffd\ufffd\ufffd\ufffd,\ufffd\ufffd\ufffd\u0535\ufffd...";
		public static String err_timeout = "";
		public static String err_network_is_busy = "";
		public static String err_server_other_exception = "";
		
	}
}
