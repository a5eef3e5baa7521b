package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.fortysevendeg.android.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.android.swipelistview.SwipeListView;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.FriendMessage;
import com.renrevia.webcarnet.entity.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageActivity extends Activity {
    private String pwd;
    private String startmdn;
    private String sign;
    private String jsonStr;
    private String login_name;
    private ArrayList<String> sys = new ArrayList<String>();
    private ArrayList<String> shes = new ArrayList<String>();
    private WindowManager wm;
    private int Screen_width;
    private int Screen_height;

    private int alarmCount = 1;
    private AlarmMessageAdapter adapter;
    private FriendMessageAdapter fadapter;
    private SwipeListView swipeListView;
    private SwipeListView fswipeListView;
    private LinearLayout swipelist_frontview;
    private DbHandler dbHandler = DbHandler.getInstance(this);
    private int index = 0;
    private ImageView type;
    private RelativeLayout relation_list;
    private RelativeLayout alarm;
    private boolean isAlarmList = true;
    private boolean deleteAllHidden = true;
    private TextView deleteAll;
    private List<Map<String, Message>> dataList;
    private TextView shetip;
    private TextView systip;
    private TextView friendtip;
    private AlarmMessageReceiver alarmReceiver;
    private UpdateMessageReceiver updateMessageReceiver;
    private ArrayList<Message> msgs=new ArrayList<Message>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Screen_width = wm.getDefaultDisplay().getWidth();
        Screen_height = wm.getDefaultDisplay().getHeight();

        Intent intent = getIntent();
        // The launching intent must carry extras, because getExtras() returns null when there are
        // none.
        Bundle bundle = intent.getExtras();
        sys = bundle.getStringArrayList("sys");
        shes = bundle.getStringArrayList("shes");
        startmdn = bundle.getString("mdn");
        sign = bundle.getString("sign");
        jsonStr = bundle.getString("jsonStr");
        login_name = bundle.getString("loginname");
        updateMessageReceiver = new UpdateMessageReceiver();
        // Both receivers are unregistered in onDestroy. Registration and removal must stay paired
        // across onCreate and onDestroy.
        registerReceiver(updateMessageReceiver, new IntentFilter("com.renrevia.webcarnet.message.updateMessage"));
        alarmReceiver=new AlarmMessageReceiver();
        registerReceiver(alarmReceiver, new IntentFilter("com.renrevia.webcarnet.device.alarmMessage1"));
        int sysCount = dbHandler.getUnReadMessageCount(login_name, 0);
        systip = (TextView) findViewById(R.id.systip);
        // A zero or negative count hides the badge rather than showing "0".
        if (sysCount <= 0) {
            systip.setVisibility(View.INVISIBLE);
        } else {
            systip.setText(String.valueOf(sysCount));
            systip.setVisibility(View.VISIBLE);
        }
        int alaramCount = dbHandler.getUnReadMessageCount(login_name, 1);
        shetip = (TextView) findViewById(R.id.alarmtip);
        if (alaramCount <= 0) {
            shetip.setVisibility(View.INVISIBLE);
            // With no unread alarms, the alarm line is hidden here. It may be shown again once the
            // message list is loaded.
            findViewById(R.id.alarmLine).setVisibility(View.INVISIBLE);
        } else {
            shetip.setVisibility(View.VISIBLE);
            shetip.setText(String.valueOf(alaramCount));
        }

        int friendCount = dbHandler.getUnReadfMessageCount(login_name, 4);
        friendtip = (TextView) findViewById(R.id.friendtip);
        if (friendCount <= 0) {
            friendtip.setVisibility(View.INVISIBLE);
            findViewById(R.id.friendLine).setVisibility(View.INVISIBLE);
        } else {
            friendtip.setVisibility(View.VISIBLE);
            friendtip.setText(String.valueOf(friendCount));
        }

        findViewById(R.id.sys).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the count elsewhere and here, and mark type 0 read, before opening the
                // list. Type 0 is the same type counted into systip.
                Intent i=new Intent("com.renrevia.webcarnet.message.hideMessageCount");
                sendBroadcast(i);
                systip.setVisibility(View.INVISIBLE);
                dbHandler.setMessageToRead(login_name, 0);
                Intent intent = new Intent(MessageActivity.this, SystemMessageListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("sign", sign);
                bundle.putString("mdn", startmdn);
                bundle.putString("jsonStr", jsonStr);
                bundle.putString("loginname", login_name);
                bundle.putString("pwd",pwd);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        ArrayList<Message> ms = dbHandler.listMessage(login_name, 1);
        if (ms.size() > 0) {
            findViewById(R.id.alarmLine).setVisibility(View.VISIBLE);
        }
        dataList = new ArrayList<Map<String, Message>>();
        Map<String, Message> map = new HashMap<String, Message>();
        if (dataList != null) {
            dataList.clear();
        }
        if (map != null) {
            map.clear();
        }
        for (int i = 0; i <= ms.size() - 1; i++) {
            map.put("swipelist_frontview", ms.get(i));
            map.put("remove", ms.get(i));
            dataList.add(map);
        }
        swipeListView = (SwipeListView) findViewById(R.id.messagelistView);
        // Multiply before dividing so integer division keeps precision: a 720-pixel-wide screen
        // gives 720 * 2 / 3 = 480, whereas 2 / 3 alone would be 0.
        swipeListView.setOffsetLeft(Screen_width * 2 / 3);
        swipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        adapter = new AlarmMessageAdapter(MessageActivity.this, R.layout.list_item, ms);
        swipeListView.setAdapter(adapter);
        // The adapter and this listener share the same ms list. Refreshes clear and refill it in
        // place rather than replacing it, so a tapped position always indexes the rows on screen.
        swipeListView.setSwipeListViewListener(new SwipeListener(ms));

        ArrayList<FriendMessage> fms = dbHandler.listfMessage(login_name, 4);
        if (fms.size() > 0) {
            findViewById(R.id.friendLine).setVisibility(View.VISIBLE);
        }

        fswipeListView = (SwipeListView) findViewById(R.id.fmessagelistView);
        fswipeListView.setOffsetLeft(Screen_width * 2 / 3);
        fswipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        fadapter = new FriendMessageAdapter(MessageActivity.this, R.layout.list_frienditem, fms);
        fswipeListView.setAdapter(fadapter);
        fswipeListView.setSwipeListViewListener(new FSwipeListener(fms));

        relation_list = (RelativeLayout) findViewById(R.id.relation_list);
        if (!isAlarmList) {
            relation_list.setVisibility(View.VISIBLE);
            isAlarmList = true;
        }
        alarm = (RelativeLayout) findViewById(R.id.alarm);
        alarm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAlarmList is true while relation_list is visible, so each tap toggles it.
                if (isAlarmList) {
                    relation_list.setVisibility(View.GONE);
                    isAlarmList = false;
                } else {
                    relation_list.setVisibility(View.VISIBLE);
                    isAlarmList = true;
                }
            }
        });

        deleteAll = (TextView) findViewById(R.id.deleteAll);
        findViewById(R.id.sbmessage).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // deleteAllHidden is true while the delete-all button is hidden, so each tap flips
                // between showing and hiding it.
                if(deleteAllHidden){
                    deleteAll.setVisibility(View.VISIBLE);
                    deleteAllHidden = false;
                }else{
                    deleteAll.setVisibility(View.GONE);
                    deleteAllHidden = true;
                }
            }
        });
        deleteAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This clears the database first, then the shared list through the adapter, and
                // closes any open swipe row so no row stays open over removed data. Only the alarm
                // badge is hidden. The system and friend badges keep their counts.
                deleteAll.setVisibility(View.GONE);
                shetip.setVisibility(View.INVISIBLE);
                dbHandler.deleteAllMessage();
                adapter.clear();
                adapter.notifyDataSetChanged();
                swipeListView.closeOpenedItems();
            }
        });
    }

    private class AlarmMessageAdapter extends ArrayAdapter<Message> {
        private List<Message> objects;
        private int textViewResourceId;

        public AlarmMessageAdapter(Context context, int textViewResourceId, List<Message> objects) {
            super(context, textViewResourceId, objects);
            this.textViewResourceId = textViewResourceId;
            this.objects = objects;
            // A null list is swapped for an empty one here, while the superclass still holds the
            // null. The overrides below read only this field.
            if (this.objects == null) {
                this.objects = new ArrayList<Message>();
            }
        }

        @Override
        public void add(Message object) {
            this.objects.add(object);
        }

        @Override
        public void clear() {
            this.objects.clear();
        }

        @Override
        public int getCount() {
            if (this.objects != null) {
                return this.objects.size();
            }
            return 0;
        }

        @Override
        public Message getItem(int position) {
            return this.objects.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(textViewResourceId, null);
                holder = new ViewHolder();
                holder.type = (ImageView) convertView.findViewById(R.id.messagetype);
                holder.name = (TextView) convertView.findViewById(R.txt.name);
                holder.time = (TextView) convertView.findViewById(R.txt.time);
                holder.content = (TextView) convertView.findViewById(R.txt.content);
                holder.button = (Button) convertView.findViewById(R.id.remove);
                convertView.setTag(holder);
            } else {
            	holder = (ViewHolder) convertView.getTag(); 
            }
            Message m = getItem(position);
            holder.name.setText(m.getVname());
            holder.time.setText(m.getTime());
            holder.content.setText(m.getContent());
            // The first keyword found wins, so a text containing both "非法" and "震动" gets the first
            // colour. getContent() must not be null here.
            if (m.getContent().indexOf("非法")>=0) {
                holder.type.setBackgroundColor(getResources().getColor(R.color.Alarm_Move_It_Color));
            } else if (m.getContent().indexOf("震动")>=0) {
                holder.type.setBackgroundColor(getResources().getColor(R.color.Alarm_Vibration_Color));
            } else if (m.getContent().indexOf("防拆")>=0) {
                holder.type.setBackgroundColor(getResources().getColor(R.color.Alarm_Take_Down_Color));
            } else if (m.getContent().indexOf("低压")>=0) {
                holder.type.setBackgroundColor(getResources().getColor(R.color.Alarm_Low_Power_Color));
            } else {
                holder.type.setBackgroundColor(getResources().getColor(R.color.Alarm_Default_Color));
            }
            // Recycled rows get a fresh listener on every bind, so the button always deletes the
            // message now shown in that row.
            holder.button.setOnClickListener(new ButtonListener(m.getTime(), holder.button, position, false));
            return convertView;
        };
    }

    /**
     * Shared by both adapters. Friend rows leave type unset, and deleteRe is never assigned here.
     */
    public class ViewHolder {
        ImageView type;
        TextView name;
        TextView time;
        TextView content;
        Button button;
        RelativeLayout deleteRe;
    }

    public class ButtonListener implements OnClickListener {
        private String[] time = new String[1];
        private Button removeButton;
        private int position;
        private boolean friend;

        /**
         * The time is wrapped in a one-element array because deleteMessage is called with a
         * String[]. A friend row passes its invitation id instead, with friend set.
         */
        public ButtonListener(String time, Button removeButton, int position, boolean friend) {
            this.time[0] = time;
            this.removeButton = removeButton;
            this.position = position;
            this.friend = friend;
        }

        @Override
        public void onClick(View v) {
            // After deleting, the row's list is reloaded from the database rather than removing
            // one row, so positions held by its swipe listener stay in line with the adapter.
            try {
                if (removeButton != null && friend) {
                    friendtip.setVisibility(View.INVISIBLE);
                    dbHandler.deletefMessage(login_name, time[0]);
                    fadapter.clear();
                    for (FriendMessage m : dbHandler.listfMessage(login_name, 4)) {
                        fadapter.add(m);
                    }
                    fadapter.notifyDataSetChanged();
                    fswipeListView.closeOpenedItems();
                } else if (removeButton != null) {
                    shetip.setVisibility(View.INVISIBLE);
                    dbHandler.deleteMessage(time);
                    ArrayList<Message> ms = dbHandler.listMessage(login_name, 1);
                    if (ms.size() > 0) {
                        findViewById(R.id.alarmLine).setVisibility(View.VISIBLE);
                    }
                    adapter.clear();
                    for (Message m : ms) {
                        adapter.add(m);
                    }
                    adapter.notifyDataSetChanged();
                    swipeListView.closeOpenedItems();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class FriendMessageAdapter extends ArrayAdapter<FriendMessage> {
        private List<FriendMessage> objects;
        private int textViewResourceId;

        public FriendMessageAdapter(Context context, int textViewResourceId, List<FriendMessage> objects) {
            super(context, textViewResourceId, objects);
            this.textViewResourceId = textViewResourceId;
            this.objects = objects;
            if (this.objects == null) {
                this.objects = new ArrayList<FriendMessage>();
            }
        }

        @Override
        public void add(FriendMessage object) {
            this.objects.add(object);
        }

        @Override
        public void clear() {
            this.objects.clear();
        }

        @Override
        public int getCount() {
            if (this.objects != null) {
                return this.objects.size();
            }
            return 0;
        }

        @Override
        public FriendMessage getItem(int position) {
            return this.objects.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(textViewResourceId, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.txt.name);
                holder.time = (TextView) convertView.findViewById(R.txt.time);
                holder.content = (TextView) convertView.findViewById(R.txt.addButton);
                holder.button = (Button) convertView.findViewById(R.id.remove);
                convertView.setTag(holder);
            } else {
            	holder = (ViewHolder) convertView.getTag(); 
            }
            FriendMessage m = getItem(position);
            // Appending "" turns the value into a String, so a null name shows as "null".
            holder.name.setText(m.getHisname() + "");
            holder.time.setText(m.getId());
            holder.content.setText(m.getContent());
            holder.button.setOnClickListener(new ButtonListener(m.getId(), holder.button, position, true));
            return convertView;
        };
    }

    /**
     * Opens the alarm detail for the tapped row, passing on the login data this activity received.
     */
    private class SwipeListener extends BaseSwipeListViewListener {
        private List<Message> objects;

        public SwipeListener(List<Message> objects) {
            this.objects = objects;
        }

        /**
         * This marks every type 1 message read, not only the tapped one, then tells other screens
         * to hide their counts before opening the details.
         */
        public void onClickFrontView(int position) {
            shetip.setVisibility(View.INVISIBLE);
            dbHandler.setMessageToRead(login_name, 1);
            Intent i=new Intent("com.renrevia.webcarnet.message.hideMessageCount");
            sendBroadcast(i);   
            Message ms = objects.get(position);
            Intent intent = new Intent(MessageActivity.this, DetailAlarmActivity.class);
            Bundle extras = new Bundle();
            extras.putParcelable("msg", ms);
            extras.putString("mdn", startmdn);
            extras.putString("sign", sign);
            extras.putStringArrayList("sys", sys);
            extras.putStringArrayList("shes", shes);
            extras.putString("jsonStr", jsonStr);
            extras.putString("loginname", login_name);
            extras.putString("pwd",pwd);
            intent.putExtras(extras);
            startActivity(intent);
        }

        public void onClickBackView(int position) {
            Log.i("web", "点击删除View:" + position);
        }

        public void onChoiceChanged(int position, boolean selected) {
            Log.i("web", "onChoiceChanged:" + position + ", " + selected);
        }
    }

    private class FSwipeListener extends BaseSwipeListViewListener {
        private List<FriendMessage> objects;

        public FSwipeListener(List<FriendMessage> objects) {
            this.objects = objects;
        }

        /**
         * Tapping a friend row marks all type 4 messages read and hides the friend badge.
         */
        public void onClickFrontView(int position) {
            friendtip.setVisibility(View.INVISIBLE);
            dbHandler.setMessageToRead(login_name, 4);
            Intent i=new Intent("com.renrevia.webcarnet.message.hideMessageCount");
            sendBroadcast(i);   

            FriendMessage message = objects.get(position);
        }

        public void onClickBackView(int position) {
            Log.i("web", "点击删除View:" + position);
        }

        public void onChoiceChanged(int position, boolean selected) {
            Log.i("web", "onChoiceChanged:" + position + ", " + selected);
        }
    }

    @Override
    protected void onStop() {
        // "sys" and "shes" stay as received, so alarm details opened after a return still carry them.
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The null checks cover a destroy before the receivers were created.
        super.onDestroy();
        if(alarmReceiver!=null){
            unregisterReceiver(alarmReceiver);
        }
        if(updateMessageReceiver!=null){
            unregisterReceiver(updateMessageReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder isExit = new AlertDialog.Builder(MessageActivity.this);
        isExit.setTitle("系统提示");
        isExit.setMessage("确定要退出系统吗");
        isExit.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        isExit.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        isExit.create().show();
    }

    private class UpdateMessageReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // The refresh reads the database and updates views, so it is posted to the UI thread.
            // runOnUiThread runs it at once when already there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DbHandler dbHandler = DbHandler.getInstance(MessageActivity.this);
                    int sysCount = dbHandler.getUnReadMessageCount(login_name, 0);
                    if (sysCount <= 0) {
                        systip.setVisibility(View.INVISIBLE);
                    } else {
                        systip.setText(String.valueOf(sysCount));
                        systip.setVisibility(View.VISIBLE);
                    }
                    int alaramCount = dbHandler.getUnReadMessageCount(login_name, 1);
                    if (alaramCount <= 0) {
                        shetip.setVisibility(View.INVISIBLE);
                        findViewById(R.id.alarmLine).setVisibility(View.INVISIBLE);
                    } else {
                        shetip.setVisibility(View.VISIBLE);
                        shetip.setText(String.valueOf(alaramCount));
                    }
                    ArrayList<Message> ms = dbHandler.listMessage(login_name, 1);
                    // This runs after the unread check on purpose. The line is hidden when nothing
                    // is unread, then shown again if any messages exist, so its visibility follows
                    // whether the list is non-empty.
                    if (ms.size() > 0) {
                        findViewById(R.id.alarmLine).setVisibility(View.VISIBLE);
                    }
                    adapter.clear();
                    for (Message m : ms) {
                        adapter.add(m);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private class AlarmMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The received list only signals that alarms arrived. The rows shown are reloaded from
            // the database, and the list is cleared once used.
            msgs=intent.getParcelableArrayListExtra("msgs");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(msgs!=null){
                        // Only the flag changes here, not relation_list's visibility. The next tap
                        // on the alarm header therefore shows relation_list.
                        isAlarmList=false;
                        int alaramCount = dbHandler.getUnReadMessageCount(login_name, 1);
                        if (alaramCount <= 0) {
                            shetip.setVisibility(View.INVISIBLE);
                            findViewById(R.id.alarmLine).setVisibility(View.INVISIBLE);
                        } else {
                            shetip.setVisibility(View.VISIBLE);
                            shetip.setText(String.valueOf(alaramCount));
                        }
                        ArrayList<Message> ms = dbHandler.listMessage(login_name, 1);
                        if (ms.size() > 0) {
                            findViewById(R.id.alarmLine).setVisibility(View.VISIBLE);
                        }
                        adapter.clear();
                        for (Message m : ms) {
                            adapter.add(m);
                        }
                        adapter.notifyDataSetChanged();
                        msgs.clear();
                    }else{
                        shetip.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }
}
