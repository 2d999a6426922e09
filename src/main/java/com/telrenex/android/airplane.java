/*
 * Controls a rooted Android device from the app: airplane mode, an iptables firewall, power off
 * and reboot, plus status reads such as the default gateway, a SoC property, AC power state, cell
 * signal and local IPv4 address. Most features go through execCommand, which pipes a batch of
 * lines into one su shell and hands back exit status, stdout and stderr in a CommandResult;
 * callers mostly judge success by whether any stderr text came back. toggle tries progressively
 * heavier methods (a settings write, the root shell, reflection, then opening a settings screen)
 * and stops at the first that reports success. Instances need a Context for settings, system
 * services, broadcasts and preferences.
 */
package com.telrenex.android;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class airplane {
	/**
	 * Supplies the content resolver, system services, broadcasts and preferences used by the
	 * instance methods.
	 */
	Context context;
	BroadcastReceiver receiver;
	public airplane(Context context) {
		this.context = context;
	}

//sets airplane mode ON/OFF
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
	public boolean toggle(boolean on) {
		// ok records whether some stage has already changed the mode; each later stage runs only
		// while it is still false.
		boolean ok = false;
        // Below API 17 the value lives in Settings.System, and this direct write is taken as
        // success without any check; on newer levels nothing is written here and the root shell
        // path runs next.
        if (Build.VERSION.SDK_INT < 17) {
            Log.d("djd", "Airplane toggle to "+on+" old method");
            Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on ? 1 : 0);
            ok = true;
        } else { 
        	Log.d("djd", "Airplane toggle to "+on+" new method");
        }
		if (!ok) {
			Log.d("djd", "Set Airplane / Flight mode using su commands.");
            final CommandResult commandResult;
            if ( on ) {
                // Both commands run in one root shell: the global setting is written first and the
                // mode-change broadcast follows, so listeners see the new state.
                commandResult = execCommand(new String[]
                        {"settings put global airplane_mode_on 1", "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true"});
            } else {
                commandResult = execCommand(new String[]
                        {"settings put global airplane_mode_on 0", "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false"});
            }
            Log.d("djd", "setAirplaneMode("+on+"), error: " + commandResult.errorMsg);
			// Any stderr longer than two characters counts as failure. A permission message or the
			// exception text that execCommand stores when su cannot start gives false, while empty
			// stderr gives true.
			ok = (commandResult.errorMsg!=null && commandResult.errorMsg.toString().length()>2) ? false : true;
        }
        // Reflection fallback, tried only below API 21: it writes Settings.Global directly, then
        // calls the hidden setRadio on the connectivity service object held in the mService field,
        // once for each network type isNetworkTypeMobile accepts.
        if (!ok && Build.VERSION.SDK_INT < 21) {
            try {
                Log.d("djd", "reflections...");
                Settings.Global.putInt(
                        context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);

                ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Class<?> conmanClass = Class.forName(conman.getClass().getName());
                Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
                iConnectivityManagerField.setAccessible(true);
                Object iConnectivityManager = iConnectivityManagerField.get(conman);
                Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
                Method setRadio = iConnectivityManagerClass.getDeclaredMethod("setRadio", Integer.TYPE, Boolean.TYPE);
                setRadio.setAccessible(true);

                NetworkInfo[] networkInfos = conman.getAllNetworkInfo();
                for ( NetworkInfo networkInfo : networkInfos ) {
                    if (isNetworkTypeMobile(networkInfo.getType())) {
                        // The radio state is the inverse of the requested mode, so turning
                        // airplane mode on switches the mobile radios off.
                        setRadio.invoke(iConnectivityManager, networkInfo.getType(), !on);
                    }
                }
                ok = true;
            } catch (Exception e) {
                // A missing field or method, or a permission error, leaves ok false, so the manual
                // settings screen is opened next.
                Log.e("djd", "airplane reflections not work, err", e);
            }
        }
        // Last resort: the mode is changed by hand. The broadcasts carry toast text for a receiver
        // elsewhere in the app; then the airplane settings screen opens, with the general wireless
        // settings screen as the fallback when the first is not found.
        if (!ok) {
        Log.d("djd", "open WIRELESS_SETTINGS...");
        context.sendBroadcast(new Intent("PassioServiceDone").putExtra("toast", "Toggle airplane mode OFF!"));
        context.sendBroadcast(new Intent("PassioServiceDone").putExtra("toast", "Toggle airplane mode OFF!"));
        context.sendBroadcast(new Intent("PassioServiceDone").putExtra("toast", "Toggle airplane mode OFF!"));
        try { 
            Intent i = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            // NEW_TASK is needed because the stored context may not be an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            try { 
                Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                context.startActivity(i);
            } catch (Exception ex) {
                 Log.e("djd", "airplane open WIRELESS_SETTINGS error="+ex);
            }
        }
        }
        // Only on success: the mode change is announced and a counter of successful toggles in the
        // app's private preferences is incremented; commit writes synchronously before the method
        // returns.
        if (ok) {
		    Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		    intent.putExtra("state", on);
		    try { context.sendBroadcast(intent); } catch (Exception e) { e.printStackTrace(); }
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("Passio", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // An absent counter reads as 0, so the first success stores 1.
            int am = prefs.getInt("airplaneModeC", 0);
            am ++;
            ed.putInt("airplaneModeC", am);
            ed.commit();
        }
		return ok; 
    }

    //Checks if airplane mode is in ON position
	public boolean isAirplane() {
	    // The Settings.System value is the final answer below API 17 and only a starting value on
	    // newer levels.
	    boolean airOn = Settings.System.getInt(context.getContentResolver(),
	            Settings.System.AIRPLANE_MODE_ON, 0) == 1;
        if (Build.VERSION.SDK_INT < 17) return airOn;

        final CommandResult commandResult = execCommand(new String[]{"settings get global airplane_mode_on"});
        // Root shell output wins when present; readLine strips the newline, so output of 1
        // followed by a line break compares equal to "1".
        airOn = ((commandResult.successMsg!=null && commandResult.successMsg.toString().length()>0)) ? commandResult.successMsg.equals("1") : airOn;
        // Empty or missing output, for example when su cannot run, falls back to Settings.Global,
        // which replaces the value read from Settings.System above.
        if (commandResult.successMsg==null || commandResult.successMsg.toString().length()==0) {
            airOn = Settings.Global.getInt(
                    context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        }
	    return airOn;
	}

    public boolean isNetworkTypeMobile() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the currently active network is checked; a missing service or no active network
        // gives false.
        return cm!=null && cm.getActiveNetworkInfo()!=null ? isNetworkTypeMobile(cm.getActiveNetworkInfo().getType()) : false;
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkTypeMobile(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            // further mobile types without public constants
            case 10:
            case 11:
            case 12:
            case 14:
                return true;
        }
        return false;
    }

    /**
     * Outcome of one execCommand call: result is the su process exit status, or -1 when no status
     * was obtained; successMsg and errorMsg hold stdout and stderr with their lines joined without
     * separators.
     */
    public static class CommandResult {
        public int result;
        public String successMsg;
        public String errorMsg;
        public CommandResult(int result) {
            this.result = result;
        }
        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    /**
     * All commands run in a single su process, so they share one shell and one exit status. A null
     * or empty array returns -1 with both texts null and starts no process.
     */
    public static CommandResult execCommand(String[] commands) {
        if ( commands==null || commands.length==0 )
            return new CommandResult(-1, null, null);

        Process process = null;
        DataOutputStream os = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = new StringBuilder();

        int result = -1;
        try {
            // If exec or a later step throws before the exit status is read, the exception text
            // goes into errorMsg, result stays -1 and successMsg stays null.
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                // Null entries are skipped, but an empty string still sends a blank line, which
                // the shell ignores; firewall relies on this for the rules it leaves out.
                if ( command!=null ) {
                    os.write(command.getBytes());
                    os.writeBytes("\n");
                    os.flush();
                }
            }
            // The trailing exit ends the shell so that waitFor can return.
            os.writeBytes("exit\n");
            os.flush();

            // Both output streams are read only after the process has ended.
            result = process.waitFor();
            // get command result
            successMsg = new StringBuilder();
            successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String s;
            while ((s = successResult.readLine()) != null) {
                successMsg.append(s);
            }
            while ((s = errorResult.readLine()) != null) {
                errorMsg.append(s);
            }
        } catch (Exception ex) {
            errorMsg.append(ex.toString());
        } finally {
            // Streams are closed and the process destroyed on every path; errors while closing are
            // ignored.
            try {
                if (os != null) {
                    os.close();
                }
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException ignore) {}

            if (process != null) {
                process.destroy();
            }
        }
        // errorMsg is never null here, so callers test its length: an empty string means nothing
        // came on stderr.
        return new CommandResult(result, successMsg==null ? null : successMsg.toString(), errorMsg==null ? null : errorMsg.toString());
    }

/**
 * Checks if the phone is rooted.
 *
 * @return <code>true</code> if the phone is rooted, <code>false</code>
 * otherwise.
 */
    public boolean isRooted() {
        try {
            // First test: the presence of this superuser package file on the system partition is
            // enough on its own.
            File su = new File("/system/app/Superuser.apk");
            if (su.exists()) {
                Log.i("djd", "passed test on root 1");
                return true;
            }
        } catch (Exception e) {
            Log.e("djd", "failed test on root: "+e);
        }

        String[] paths = { "/system/xbin/which su",
                "/system/bin/which su", "which su", "su"};
        boolean ok = false;
        // A path counts as found when exec starts it without throwing. For the which paths the
        // exit status must also be 0. Output is not read.
        for (String path : paths) {
            try {
                Process p = Runtime.getRuntime().exec(path);
                boolean found = !path.contains("which") || p.waitFor() == 0;
                p.destroy();
                if (!found) continue;
                Log.i("djd", "passed test on root "+path);
                ok = true;
                break;// the command executed successfully.
            } catch (Exception e) {
                Log.e("djd", "failed test on root: "+e);
            }
        }
        return ok;
    }

//enables iptables firewall
    public boolean firewall(boolean enableIt, boolean andEth, boolean andWifi, boolean andPing, String nmea) {
    	CommandResult cr = null;
    	
    	if (!enableIt) cr = execCommand(new String[]{
    	"iptables -F",
    	"iptables -X",
    	"iptables -P INPUT ACCEPT", 
    	"iptables -P OUTPUT ACCEPT",
    	"iptables -P FORWARD ACCEPT"});
    	else cr = execCommand(new String[]{
        "iptables -F",
        "iptables -X",
    	"iptables -P INPUT DROP", 
        "iptables -A INPUT -s 192.168.0.0/16 -j ACCEPT",
        "iptables -A INPUT -s 10.0.0.0/8 -j ACCEPT",
        "iptables -A INPUT -s 172.16.0.0/16 -j ACCEPT",
        "iptables -A INPUT -i lo -j ACCEPT",
        andPing ? "" : "iptables -A INPUT -p icmp --icmp-type 8 -j ACCEPT", // ping
        "iptables -A INPUT -p tcp -m tcp --sport 53 -j ACCEPT", //dns
        "iptables -A INPUT -p udp -m udp --sport 53 -j ACCEPT",		// dns
        "iptables -A INPUT -p UDP --dport 68 --sport 67 -j ACCEPT",	// DHCP
        "iptables -A INPUT -p udp --sport 123 -j ACCEPT",				// ntp
        "iptables -A INPUT -p TCP --sport 5938 -j ACCEPT",			// teamviewer
        "iptables -A INPUT -p UDP --sport 5938 -j ACCEPT",			// teamviewer
        "iptables -A INPUT -s mdt-server.example -j ACCEPT",
        "iptables -A INPUT -s openstreetmap.org -j ACCEPT",
        "iptables -A INPUT -s tile.openstreetmap.org -j ACCEPT",
        "iptables -A INPUT -s api.openweathermap.org -j ACCEPT",
        // allow receive data from nmea source; only host/address characters reach the root shell
        nmea.equals("") || nmea.equals("default") || !nmea.matches("[\\w.:/-]+") ? "" : "iptables -A INPUT -s "+nmea+" -j ACCEPT",
        andEth ? "" : "iptables -A INPUT -i eth+ -j ACCEPT",
        andWifi ? "" : "iptables -A INPUT -i wlan+ -j ACCEPT",// WiFi
        andWifi ? "" : "iptables -A INPUT -i tiwlan+ -j ACCEPT",// WiFi
        andWifi ? "" : "iptables -A INPUT -i ra+ -j ACCEPT",// WiFi
        andWifi ? "" : "iptables -A INPUT -i bnep+ -j ACCEPT"
        });
		// Success means no stderr text from any of the commands; the exit status is not checked.
		boolean ok = (cr.errorMsg==null || cr.errorMsg.toString().length()==0);
		return ok; 
    	
    }
    
    public String getGW() {
    	String cmd = "ip route |grep '^default'";
    	String temp = "";
    	CommandResult commandResult = execCommand(new String[]{cmd});
    	// Any non-zero exit status of the root shell returns the marker text instead of an
    	// address.
    	if (commandResult.result==0) {
    		String[] parts = commandResult.successMsg.trim().split("\\s+");
    		temp = parts.length > 2 && parts[1].equals("via") ? parts[2].replaceAll("[^\\d.]", "") : "";
    	} else temp = "?not rooted?";

    	return temp;
    }
    
	public boolean shutDown() {
	    String mBrightPWM = "/sys/devices/platform/pwm-backlight.0/backlight/pwm-backlight.0/brightness";
        // The backlight is blanked through a sysfs brightness file first, and that result is
        // ignored; only the power-off shell decides the return value.
        execCommand(new String[]{
	    		"echo 0 > "+mBrightPWM
	    		});
		CommandResult commandResult = execCommand(new String[]{
				"reboot -p"
				});
    	Log.d("djd", "shutDown result="+commandResult.result+", successMsg="+commandResult.successMsg+", errorMsg="+commandResult.errorMsg);

		return (commandResult.errorMsg==null || commandResult.errorMsg.toString().length()==0);
	}
    
	public boolean reboot() {
		CommandResult commandResult = execCommand(new String[]{
				"reboot"
				});
    	Log.d("djd", "shutDown result="+commandResult.result+", successMsg="+commandResult.successMsg+", errorMsg="+commandResult.errorMsg);

		// True when the reboot shell wrote nothing to stderr.
		return (commandResult.errorMsg==null || commandResult.errorMsg.toString().length()==0);
	}

    public String getSocName() {
        String temp = "undined";
        CommandResult commandResult = execCommand(new String[]{"getprop ro.soc"});
        // The property text is returned only after a zero exit with non-empty output; otherwise
        // the default text is returned unchanged.
        if (commandResult.result==0 && commandResult.successMsg!=null && commandResult.successMsg.length()>0)
            temp = commandResult.successMsg;
        return temp;
    }

    public String getAConline() {
        String temp = "-1";
        CommandResult commandResult = execCommand(new String[]{"cat /sys/class/power_supply/ac/online"});
        // Returns the file content as one string after a zero exit with non-empty output, and -1
        // when the shell fails or prints nothing.
        if (commandResult.result==0 && commandResult.successMsg!=null && commandResult.successMsg.length()>0)
            temp = commandResult.successMsg;
        return temp;
    }

    public String getCellularInfo(boolean fulldata) {
        String s = "Cellular";
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator name is appended after a colon only when it is non-empty.
        s += tel.getNetworkOperatorName().equals("") ? "" : ": "+tel.getNetworkOperatorName();
        JSONArray cellList = new JSONArray();
        int GSM_SIGNAL_STRENGTH_GREAT = 12;
        int GSM_SIGNAL_STRENGTH_GOOD = 8;
        int GSM_SIGNAL_STRENGTH_MODERATE = 5;
        tel.getPhoneType();
        // level is overwritten for each cell that sets it, so the reported level belongs to the
        // last such cell, or stays 0 when no cell sets it.
        int level = 0;

        // Below API 23 neighbouring cells are used, and each RSSI value in ASU is mapped to a
        // level from 0 to 4 by the thresholds above: ASU 10 is at least 8 but below 12 and gives
        // 3, while 99 means unknown and gives 0.
        if (Build.VERSION.SDK_INT<23) {
            List<NeighboringCellInfo> neighCells = tel.getNeighboringCellInfo();
            for ( int i = 0; i < neighCells.size(); i++ ) {
                try {
                JSONObject cellObj = new JSONObject();
                NeighboringCellInfo thisCell = neighCells.get(i);
                    cellObj.put("cellId", thisCell.getCid());
                    cellObj.put("lac" , thisCell.getLac());
                    cellObj.put("rssi", thisCell.getRssi());
                    int asu = thisCell.getRssi();
                    if( asu <= 2 || asu == 99 ) level = 0;
                    else if( asu >= GSM_SIGNAL_STRENGTH_GREAT ) level = 4;
                    else if( asu >= GSM_SIGNAL_STRENGTH_GOOD ) level = 3;
                    else if( asu >= GSM_SIGNAL_STRENGTH_MODERATE ) level = 2;
                    else level = 1;
                    cellObj.put("level", level);
                    cellList.put(cellObj);
                } catch (Exception e) {
                    Log.e("djd", "airplane: "+e);
                }
            }
        } else {
            // From API 23 all known cells are read. Only GSM and LTE entries are added, with their
            // dBm and the platform's own level; other cell kinds are skipped, and a null list
            // yields no cells.
            List<CellInfo> infos = tel.getAllCellInfo();
            for (int i = 0; infos != null && i < infos.size(); ++i) {
                try {
                JSONObject cellObj = new JSONObject();
                CellInfo info = infos.get(i);
                if (info instanceof CellInfoGsm) {
                    CellSignalStrengthGsm gsm = ((CellInfoGsm) info).getCellSignalStrength();
                    CellIdentityGsm identityGsm = ((CellInfoGsm) info).getCellIdentity();
                    cellObj.put("cellId", identityGsm.getCid());
                    cellObj.put("lac" , identityGsm.getLac());
                    cellObj.put("dbm", gsm.getDbm());
                    level = gsm.getLevel();
                    cellList.put(cellObj);
                } else if (info instanceof CellInfoLte) {
                    CellSignalStrengthLte lte = ((CellInfoLte) info).getCellSignalStrength();
                    CellIdentityLte identityLte = ((CellInfoLte) info).getCellIdentity();
                    cellObj.put("cellId", identityLte.getCi());
                    cellObj.put("tac" , identityLte.getTac());
                    cellObj.put("dbm", lte.getDbm());
                    level = lte.getLevel();
                    cellList.put(cellObj);
                }
                } catch (Exception e) {
                    Log.e("djd", "airplane: "+e);
                }
            }
        }
        Log.d("djd", "airplane: cellList="+cellList);
        // Full data gives the prefix, then ", LEVEL 3. " and the JSON array; otherwise the level
        // is appended straight after the prefix, for example "Cellular3" when no operator name is
        // known.
        if (fulldata) s = s + ", LEVEL " + level + ". " + cellList;
        else s+= level;
        return s;
    }
    String getMyIp() {
        String s = "";
        try {
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface intf : interfaces) {
            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
            for (InetAddress addr : addrs) {
                if (!addr.isLoopbackAddress()) {
                    boolean isIPv4 = addr instanceof Inet4Address;
                    // break leaves only the inner address loop, so the scan goes on to the next
                    // interface and the result is the first non-loopback IPv4 address of the last
                    // interface that has one; the string is empty when none is found or
                    // enumeration throws.
                    if (isIPv4) {
                        s = addr.getHostAddress();
                        break;
                    }
                }
            }
        }
        } catch (Exception ex) {
            Log.e("djd", "airplane: getIPAddress: err "+ex.toString());
        }
        return s;
    }
}
