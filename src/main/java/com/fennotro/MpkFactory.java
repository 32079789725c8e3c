/*
 * Assigns mpk identifiers to a pool of activity classes that the package declares in processes
 * whose names contain "mpk", so that each mpk has its own activity while it runs. The pairing is
 * kept in memory and in the private file "activitympk" as lines of the form mpk=activity. The
 * constructor loads the file, then reset() keeps only pairs whose activity is still running and
 * recomputes the free activities. requestActivity returns an existing pairing or hands out a free
 * activity, running reset() once more if none is free.
 */
package com.fennotro;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.qtproject.qt5.android.bindings.Fennotro;

public class MpkFactory {

    /**
     * One mpk-to-activity pairing. The list can hold duplicates, and every lookup returns the
     * first match.
     */
    class Item {
        String mpk;
        String activity;

        Item(String _mpk, String _activity) {
            mpk = _mpk;
            activity = _activity;
        }
    }

    /**
     * Created on the first getMpkFactory call; later calls return the same instance and ignore
     * their argument.
     */
    private static MpkFactory m_factory;

    public static MpkFactory getMpkFactory(Activity context) {
        if (m_factory == null)
            m_factory = new MpkFactory(context);
        return m_factory;
    }

    Context m_context;
    List<Item> mpkToActivity;

    private static final String FILE = "activitympk";

    /**
     * Reads the whole file in 1024-char chunks, splits it on newlines and splits each line at its
     * first '=', so "a=b=c" gives mpk "a" and activity "b=c". Reading stops at the first line
     * without '=', so an empty file (which splits to a single "") gives an empty list, and a
     * missing file is logged and also gives an empty list.
     */
    private List<Item> readFromFile() {
        List<Item> map = new ArrayList<Item>();
        try {
            StringBuilder sb = new StringBuilder();
            char buf[] = new char[1024];
            FileReader reader = new FileReader( new File(m_context.getFilesDir(), FILE) );
            int ret = 0;
            while ((ret = reader.read(buf)) > 0) {
                sb.append(buf, 0, ret);
            }
            reader.close();
            String[] pairs = sb.toString().split("\n");
            for (int i = 0; i < pairs.length; ++i) {
                int index = pairs[i].indexOf("=");
                if (index >= 0) {
                    String mpk = pairs[i].substring(0, index);
                    String activity = pairs[i].substring(index+1);
                    map.add(new Item(mpk, activity));
                }
                else {
                  return map;
                }
            }
        } catch (IOException ex) {
            Log.w("####", ex.toString());
        }
        return map;
    }

    /**
     * Declared mpk activities whose processes are not running. reset() fills this list and
     * tryToGetActivity takes entries from its front.
     */
    private List<String> availableActivities;
    private List<String> getAllActivity() {
        List<String> allActivity = new ArrayList<String>();
        PackageManager pm = m_context.getPackageManager();

        try {
            // If the package name is not found, the error is logged and the returned list is
            // empty.
            PackageInfo pInfo = pm.getPackageInfo(Fennotro.mPackageName, PackageManager.GET_ACTIVITIES);
            ActivityInfo [] activitieInfo = pInfo.activities;
            allActivity.clear();
            for(ActivityInfo activity:activitieInfo){
                //available activities run in processes whose name contains mpk
                if (activity.processName.contains("mpk")) {
                  allActivity.add(activity.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("android", e.toString());
        }
        return allActivity;
    }

    /**
     * Adds the pair in memory first, then appends it to the file. If the write fails, the pair
     * exists in memory only; duplicates are not checked.
     */
    public void addEntry(String key, String val) {
        try {
            mpkToActivity.add(new Item(key, val));
            String s = key + "=" + val + "\n";
            Log.i("####", "addEntry():" + s);
            FileWriter writer = new FileWriter(new File(m_context.getFilesDir(), FILE), true);
            writer.write(s);
            writer.close();
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A linear search by activity name that returns the first matching mpk, or null.
     */
    public String getMpk(String activity) {
        Log.i("####", "getMpk");
        for (int i = 0; i < mpkToActivity.size(); ++i) {
            if (mpkToActivity.get(i).activity.equals(activity)) {
                return mpkToActivity.get(i).mpk;
            }
        }
        return null;
    }

    public String getActivity(String mpk) {
        if (mpkToActivity != null) {
            for (int i = 0; i < mpkToActivity.size(); ++i) {
                if (mpkToActivity.get(i).mpk.equals(mpk))
                    return mpkToActivity.get(i).activity;
            }
        }
        else {
            Log.i("####", "mpk is null");
        }
        return null;
    }

    /**
     * Deletes only the file; the in-memory pairings are kept.
     */
    public void clear() {
        m_context.deleteFile(FILE);
    }

    /**
     * Opening with MODE_PRIVATE truncates the file, so it ends up holding exactly the given list.
     */
    private void writeToFile(List<Item> list) {
        try {
            writer = m_context.openFileOutput(FILE, Context.MODE_PRIVATE);
            for (Item item:list) {
                String s = item.mpk + "=" + item.activity + "\n";
                byte[] bytes = s.getBytes();
                writer.write(bytes, 0, bytes.length);
            }
            writer.close();
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
        }
    }

    FileOutputStream writer;
    /**
     * Maps each running process named "<package>:mpk<suffix>" to the class
     * "<package>.mos.mpk.MpkActivity<suffix>". For example, with package "com.fennotro", the
     * process "com.fennotro:mpk2" gives "com.fennotro.mos.mpk.MpkActivity2".
     */
    private List<String> getRunningActivities() {
        ActivityManager am = (ActivityManager)m_context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pis = am.getRunningAppProcesses();
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < pis.size(); ++i) {
            String procName = pis.get(i).processName;
            int isMpk = procName.indexOf(Fennotro.mPackageName + ":mpk");
            if (isMpk > -1) {
                String next = procName.substring((Fennotro.mPackageName + ":mpk").length());
                list.add(Fennotro.mPackageName + ".mos.mpk.MpkActivity" + next);
            }
        }
        return list;
    }

    /**
     * Running activities that have no pairing are skipped.
     */
    public List<String> getRunningMpks() {
        List<String> activities = getRunningActivities();
        List<String> ret = new ArrayList<String>();
        for (String act:activities) {
            String mpk = getMpk(act);
            if (mpk != null) {
              Log.i("####", "running mpk:" + mpk);
              ret.add(mpk);
            }
        }
        return ret;
    }

    //종료된 액티비티 삭제
    private void reset() {
        // getMpk reads the old mpkToActivity inside the loop, so the old list is replaced only
        // after the new one has been written to the file.
        Log.i("####", "reset()");
        List<String> runningActivities = getRunningActivities();
        List<Item>  newMpkMap = new ArrayList<Item>();
        availableActivities = getAllActivity();
        for (String act:availableActivities)
            Log.i("####", "ava:" + act);
        for (String act:runningActivities) {
            // Walking the indices backwards lets remove(i) drop every copy of the running activity
            // without skipping the next element.
            for (int i = availableActivities.size() - 1; i >= 0 ; i--) if(availableActivities.get(i).equals(act)) availableActivities.remove(i);
            String mpk = getMpk(act);
            if (mpk != null) {
              newMpkMap.add( new Item(mpk, act) );
            }
            else {
              Log.w("####", "can not find mpk");
              continue;
            }
        }
        writeToFile( newMpkMap );
        mpkToActivity = newMpkMap;
    }

    /**
     * Returns the existing pairing if there is one. Otherwise it takes the first free activity,
     * records it through addEntry and returns it, or returns null when none is free.
     */
    private String tryToGetActivity(String mpk) {
        String retAct = getActivity(mpk);
        if (retAct == null) {
            if (availableActivities.size() > 0) {
                String act = availableActivities.remove(0);
                addEntry(mpk, act);
                retAct = act;
            }
        }
        return retAct;
    }

    /**
     * Repeated requests for the same mpk return the same activity for as long as its pairing
     * survives reset(). The result is null when every mpk activity is already running.
     */
    public String requestActivity(String _mpk) {
        String act = tryToGetActivity(_mpk);
        if (act == null) {
            // drop entries of finished activities and try again
            reset();
            act = tryToGetActivity(_mpk);
        }
        return act;
    }

    /**
     * The persisted pairs must be loaded before reset(), because reset() uses them to keep the mpk
     * of each activity that is still running.
     */
    public MpkFactory(Context context) {
        m_context = context;
        mpkToActivity = readFromFile();
        reset();
    }
}
