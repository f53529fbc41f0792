/*
 * Edits time schedules on one mesh node. The user picks a time in a 24-hour picker and ticks days
 * in a list, and OK sends a schedule for the current slot; other buttons sync the node clock,
 * delete a slot or send a schedule on/off. Every command is sent only when
 * MainActivity.singleControl is set, addressed to target_vaddr at unit 0. The handlers share the
 * chosen hour and minute, the day flags held by the static ScheduleAdapter, and delIndex, which
 * the cancel button bumps. delIndex picks the slot modulo 4 for set and delete, and modulo 2 for
 * the on/off command.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshFunc;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.profiledemo.MainActivity;
import com.ralrirex.connectedmesh.profiledemo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeScheduleDialog extends Activity {
    private static final String TAG = TimeScheduleDialog.class.getSimpleName();

    private int scheduleHour;
    private int scheduleMinute;

    private TextView tvScheduleTime;
    /**
     * Day mask rebuilt on each OK press; bit i stands for list row i, so Sunday is bit 0.
     */
    int dayOfWeek = 0;
    /**
     * Never reset while the screen is open and only grows, so the slots cycle 0, 1, 2, 3, 0 and so
     * on.
     */
    int delIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.time_schedule);
        tvScheduleTime = (TextView) findViewById(R.id.tvScheduleTime);
        Button timeSync = (Button) findViewById(R.id.btnTimeSync);
        timeSync.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Log.w(TAG, "btnTimeSync");

                if(MainActivity.singleControl)
                    MeshService.getInstance().timeSet(MainActivity.target_vaddr, 0, Calendar.getInstance(), MeshFunc.ACK_TYPE_ALL);
            }
        });

        Button schdule_time_set = (Button) findViewById(R.id.btnScheduleTimeChoose);
        schdule_time_set.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Theme 0 asks for the default theme, and the picker opens at the current time.
                showTimePickerDialog(TimeScheduleDialog.this, 0, Calendar.getInstance());
            }
        });

        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                delIndex ++;
            }
        });

        Button ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                dayOfWeek = 0;
                // Example: Monday (row 1) and Wednesday (row 3) checked gives 0b1010 = 0x0A.
                for(int i=0; i<scheduleAdapter.getDayList().size(); i++) {
                    boolean is_check = scheduleAdapter.getDayList().get(i).is_check;
                    if(is_check)
                        dayOfWeek |= (1<<i);
                }

                if(dayOfWeek == 0) {
                    Toast.makeText(TimeScheduleDialog.this, "Select day", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 0:00 doubles as the unset marker because both fields start at zero, so a
                // schedule at midnight is refused.
                if(scheduleHour == 0 && scheduleMinute == 0) {
                    Toast.makeText(TimeScheduleDialog.this, "Please Set Schedule Time", Toast.LENGTH_SHORT).show();
                    return;
                }

                Log.w(TAG, Integer.toHexString(dayOfWeek & 0xffff)+", Schedul Time:"+scheduleHour+":"+scheduleMinute);

                if(MainActivity.singleControl) {
                    // The slot is delIndex % 4, so after five cancel presses it is slot 1. The
                    // seven-bit day mask fits the byte cast unchanged, and the other arguments are
                    // fixed values passed as they stand.
                    MeshService.getInstance().scheduleSet(MainActivity.target_vaddr, 0, (byte)(delIndex % 4),
                            (byte)1, (byte)3, (short)0, (byte)0, (byte)0, (byte)scheduleHour, (byte)scheduleMinute, (byte)0,
                            (byte)dayOfWeek, (byte)2,
                            MeshFunc.CLIENT_CONTROL_ALL, (byte)2, MeshFunc.CLIENT_CONTROL_ACTION_DATA_NONE, (short)300, MeshFunc.ACK_TYPE_ALL);
                }
            }
        });


        Button del = (Button) findViewById(R.id.btnScheduleDel);
        del.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if(MainActivity.singleControl)
                    // Delete Schedule
                    MeshService.getInstance().scheduleDel(MainActivity.target_vaddr, 0, (byte)(delIndex % 4), MeshFunc.ACK_TYPE_ALL);
            }
        });

        Button test = (Button) findViewById(R.id.btnTest);
        test.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if(MainActivity.singleControl)
                    MeshService.getInstance().scheduleOnoff(MainActivity.target_vaddr, 0, (byte)(delIndex % 2), (byte)0, MeshFunc.ACK_TYPE_ALL);
            }
        });

        ListView lv = (ListView) findViewById(R.id.device_list);
        // Rows are added Sunday to Saturday, and that order sets the bit positions OK uses.
        this.scheduleAdapter = new ScheduleAdapter(this);
        lv.setAdapter(scheduleAdapter);
        scheduleAdapter.addDay("Sunday");
        scheduleAdapter.addDay("Monday");
        scheduleAdapter.addDay("Tuesday");
        scheduleAdapter.addDay("Wednesday");
        scheduleAdapter.addDay("Thursday");
        scheduleAdapter.addDay("Friday");
        scheduleAdapter.addDay("Saturday");

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Log.d(TAG, "onItemClick: "+position);

                boolean is_check = scheduleAdapter.getDayList().get(position).is_check;
                // Toggles the tapped row's flag, and SetCheck then redraws the list.
                scheduleAdapter.SetCheck(position, !is_check);
            }
        });

        // Asks the node for its stored schedules when the screen opens; nothing in this class
        // shows the reply.
        if(MainActivity.singleControl)
            MeshService.getInstance().scheduleGet(MainActivity.target_vaddr, 0);
    }

    @Override
    protected void onDestroy() {
        // Drops the static reference, so the adapter and the activity it holds as context are not
        // kept after the screen closes.
        scheduleAdapter = null;
        super.onDestroy();
    }

    /**
     * The final true selects 24-hour mode, so the hour arrives as 0 to 23.
     */
    public void showTimePickerDialog(Activity activity, int theme, Calendar c) {
        new TimePickerDialog(activity, theme, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hour, int minute) {
                tvScheduleTime.setText("Schedul Time:"+hour+":"+minute);
                scheduleHour = hour;
                scheduleMinute = minute;
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
    }

    /**
     * Static, so all instances share it and it can be reached from outside; onCreate replaces it
     * and onDestroy clears it.
     */
    public static ScheduleAdapter scheduleAdapter;
    public class ScheduleAdapter extends BaseAdapter {
        private Context mContext = null;
        private LayoutInflater mInflater;
        private List<SchedulDayOfWeek> dayOfWeekList = new ArrayList<SchedulDayOfWeek>();

        public ScheduleAdapter(Context context) {
            super();
            this.mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        public List<SchedulDayOfWeek> getDayList() {
            return dayOfWeekList;
        }

        public void SetCheck(int position, boolean check) {
            if(check) {
                for(int i=0; i<dayOfWeekList.size(); i++) {
                    dayOfWeekList.get(position).is_check = false;
                }
            }

            dayOfWeekList.get(position).is_check = check;
            this.notifyDataSetChanged();
        }

        public void addDay(String dayOfWeek) {
            // Names already present are ignored, so repeated addDay calls cannot create duplicate
            // rows.
            for(int i=0; i<dayOfWeekList.size(); i++) {
                if(dayOfWeekList.get(i).dayOfWeek.equals(dayOfWeek))
                    return;
            }

            SchedulDayOfWeek day = new SchedulDayOfWeek();
            day.dayOfWeek = dayOfWeek;
            day.is_check = false;

            dayOfWeekList.add(day);
            this.notifyDataSetChanged();
        }

        public void clearDayList() {
            if (dayOfWeekList != null)
                dayOfWeekList.clear();
            this.notifyDataSetChanged();
        }

        public int getCount() {
            if (dayOfWeekList == null)
                return 0;
            return dayOfWeekList.size();
        }

        /**
         * Returns no items; callers read rows through getDayList instead.
         */
        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ScheduleViewHolder holder;

            synchronized (this) {
                // With no rows, the recycled view is returned as it is.
                if (dayOfWeekList.size() == 0) {
                    return convertView;
                }

                boolean is_check;
                // Inflates a row only when no recycled view is offered and keeps its views in a
                // holder tag, so recycled rows skip findViewById.
                if (convertView == null) {
                    holder = new ScheduleViewHolder();
                    convertView = mInflater.inflate(R.layout.time_schedule_info, null);
                    holder.tvDayOfWeek = (TextView) convertView.findViewById(R.id.btAddr);
                    holder.cbSelected = (CheckBox) convertView.findViewById(R.id.ledCheck);

                    convertView.setTag(holder);
                } else {
                    holder = (ScheduleViewHolder) convertView.getTag();
                }

                // Rebinds the name and checkbox on every call, because a recycled row still shows
                // its previous position's values.
                holder.tvDayOfWeek.setText(dayOfWeekList.get(position).dayOfWeek);
                is_check = dayOfWeekList.get(position).is_check;
                holder.cbSelected.setChecked(is_check);

                return convertView;
            }
        }
    }

    public class ScheduleViewHolder {
        public TextView tvDayOfWeek;
        public CheckBox cbSelected;
    }

    /**
     * One list row: the day name shown and whether it counts in the OK bitmask.
     */
    public class SchedulDayOfWeek {
        public String dayOfWeek;
        public boolean is_check;
    }
}
