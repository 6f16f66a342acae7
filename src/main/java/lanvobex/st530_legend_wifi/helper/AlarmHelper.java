/*
 * Keeps up to 40 alarm slots, each with a display message and three counters, and turns fault
 * reports into beeps, list entries and lines in AutoErrLogg.csv. Callers raise or refresh a slot
 * with AlarmUpdate, withdraw it with AlarmClear and acknowledge it with AlarmAck. AlarmProcess
 * must be called repeatedly, as a tick, for the counters to run down. A slot counts as showing
 * while its AlarmMsg entry is non-null, and AlarmGoto picks the screen that deals with that slot.
 */
package lanvobex.st530_legend_wifi.helper;

import lanvobex.st530_legend_wifi.R;
import lanvobex.st530_legend_wifi.activity.EcuInfoActivity;
import lanvobex.st530_legend_wifi.activity.MainActivity;
import lanvobex.st530_legend_wifi.activity.SeedersetupActivity;
import lanvobex.st530_legend_wifi.activity.SeederstatusActivity;

import android.content.Context;

public class AlarmHelper
{
    private Context mMainAct;
    /**
     * Obtained by casting the application context, so the constructor throws ClassCastException if
     * the application object is not a GlobalVariables.
     */
    protected GlobalVariables MyVar;

    /**
     * Sizes both slot arrays; the alarm codes below are used directly as array indices, so any new
     * code must stay below 40.
     */
    public final static int    MAX_ALARM_MSG       = 40;

    /**
     * Codes 1 to 3 are system alarms; AlarmAck gives them a shorter hold-off than the loop and
     * tank alarms.
     */
    public final static byte   ALARM_SYS_NO_WIFI   = 1;
    public final static byte   ALARM_SYS_VOLTAGE   = 2;
    public final static byte   ALARM_SYS_VERSION   = 3;
    /**
     * Each loop gets six consecutive codes (communication, overload, blocked, cleaning, low rate,
     * high rate), so loop n starts at 6 * n.
     */
    public final static byte   ALARM_1_COMM_ERR    = 6;
    public final static byte   ALARM_1_OVER_ERR    = 7;
    public final static byte   ALARM_1_BLK_ERR     = 8;
    public final static byte   ALARM_1_CLN_ERR     = 9;
    public final static byte   ALARM_1_LOW_ERR     = 10;
    public final static byte   ALARM_1_HIGH_ERR    = 11;
    public final static byte   ALARM_2_COMM_ERR    = 12;
    public final static byte   ALARM_2_OVER_ERR    = 13;
    public final static byte   ALARM_2_BLK_ERR     = 14;
    public final static byte   ALARM_2_CLN_ERR     = 15;
    public final static byte   ALARM_2_LOW_ERR     = 16;
    public final static byte   ALARM_2_HIGH_ERR    = 17;
    public final static byte   ALARM_3_COMM_ERR    = 18;
    public final static byte   ALARM_3_OVER_ERR    = 19;
    public final static byte   ALARM_3_BLK_ERR     = 20;
    public final static byte   ALARM_3_CLN_ERR     = 21;
    public final static byte   ALARM_3_LOW_ERR     = 22;
    public final static byte   ALARM_3_HIGH_ERR    = 23;
    /**
     * Tank pressure alarms are only raised while MyVar.mWsOn is set and the speed is above 0.5,
     * like the blocked, cleaning and rate alarms.
     */
    public final static byte   ALARM_SNR_PSI1_ERR   = 24;
    public final static byte   ALARM_SNR_PSI2_ERR   = 25;
    public final static byte   ALARM_SNR_PSI3_ERR   = 26;
    public final static byte   ALARM_SNR_PSI4_ERR   = 27;


    /**
     * Per slot: [0] is the repeat timer in ticks, [1] is the hold-off delay in ticks, and [2] is
     * the last value reported to AlarmUpdate.
     */
    public int[][] alarm = new int[MAX_ALARM_MSG][3];
    /**
     * A non-null entry is the text currently shown for that slot; null means the slot is inactive.
     */
    public String[] AlarmMsg = new String[MAX_ALARM_MSG];

    public AlarmHelper(Context context) {
        this.mMainAct = context;
        MyVar = (GlobalVariables) context.getApplicationContext();
    }

    /**
     * One tick for every slot; timer and delay only change here and in the Update, Clear and Ack
     * methods, so skipping ticks freezes all alarms.
     */
    public void AlarmProcess() {
        int i;
        for(i=0; i<MAX_ALARM_MSG; i++)
        {
            // While the delay is non-zero, the timer is left alone and AlarmUpdate cannot re-raise
            // the slot unless its timer is already 0.
            if (alarm[i][1] > 0) alarm[i][1]--;  // Delay time
            // A delay of 1 reaches 0 in this same pass, so the timer also counts down in this
            // tick.
            if (alarm[i][1] == 0) {              // send out message
                if (alarm[i][0] > 0)
                    alarm[i][0]--;     // update timer
                else {                               // not active
                    // Reached once both counters are 0; an alarm with timer 3 and delay 0 stays
                    // shown for 3 ticks and is hidden on the 4th.
                    AlarmMsg[i] = null;
                }
            }
        }
    }

    /**
     * Logs the clear only if a message was showing, so clearing an idle slot is silent.
     */
    public void AlarmClear(int msg_idx, int dly_time) {
        if (AlarmMsg[msg_idx] != null) {
            MyVar.mLoopErrorArrayAdapter.add(String.format("Clear Msg - %s", AlarmMsg[msg_idx]));
            MyVar.mFileService.write_logg(String.format("Clear Msg - %s", AlarmMsg[msg_idx]), "AutoErrLogg.csv", true, true);
        }
        AlarmMsg[msg_idx] = null;
        alarm[msg_idx][0] = 0;                     // no timer
        // Because the timer is 0, the next AlarmUpdate for this slot raises it again at once, beep
        // included, whatever this delay is.
        alarm[msg_idx][1] = dly_time;
    }

    /**
     * msg_idx must be between 0 and 39 or the array access throws; msg_val is shown in the message
     * and stored to detect changes.
     */
    public void AlarmUpdate(int msg_idx, int msg_val, int dly_time) {
        // if the message is not active or time has expired and value is changed
        if ((alarm[msg_idx][0] == 0) || (((alarm[msg_idx][1] == 0) && (alarm[msg_idx][2] != msg_val)))) {
            // Each case beeps only when the timer is 0, that is, when the slot is newly raised or
            // its repeat period has run out, not when only the value changed.
            switch( msg_idx ) {
                case ALARM_SYS_NO_WIFI:
                    if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                    AlarmMsg[msg_idx] = String.format("WiFi Connection to Legend Ecu Fail", msg_val);
                    break;
                case ALARM_SYS_VOLTAGE:
                    if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                    // The value is in thousandths of a volt: 12500 gives "12.5 Volts".
                    AlarmMsg[msg_idx] = String.format("System Voltage Error %.1f Volts", (float)(msg_val/1000.0));
                    break;
                case ALARM_SYS_VERSION:
                    if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                    // Shows the version this app requires next to the msg_val reported by the ECU.
                    AlarmMsg[msg_idx] = String.format("This App Requires Ecu Version %d but found Version %d", GlobalVariables.ECU_VERSION, msg_val);
                    break;
                case ALARM_1_COMM_ERR:
                    if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                    AlarmMsg[msg_idx] = String.format("Loop 1 Communication Disconnect After Sensor #%d", msg_val);
                    break;
                case ALARM_1_OVER_ERR:
                    if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                    AlarmMsg[msg_idx] = String.format("Loop 1 Current Overload");
                    break;
                case ALARM_1_BLK_ERR:
                    // When the gate fails no beep is played and the message is left unchanged, so
                    // an earlier message still passes the null check below and gets re-armed.
                    if ((MyVar.mWsOn) && (MyVar.mMySpeed > 0.5)) {
                        if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                        AlarmMsg[msg_idx] = String.format("Loop 1 has %d Sensors Blocked", msg_val);
                    }
                    break;
                case ALARM_1_CLN_ERR:
                    if ((MyVar.mWsOn) && (MyVar.mMySpeed > 0.5)) {
                        if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                        AlarmMsg[msg_idx] = String.format("Loop 1 has %d Sensors Need Cleaning", msg_val);
                    }
                    break;
                case ALARM_1_LOW_ERR:
                    if ((MyVar.mWsOn) && (MyVar.mMySpeed > 0.5)) {
                        if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                        AlarmMsg[msg_idx] = String.format("Loop 1 has %d Sensors with Low Rate", msg_val);
                    }
                    break;
                case ALARM_1_HIGH_ERR:
                    if ((MyVar.mWsOn) && (MyVar.mMySpeed > 0.5)) {
                        if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                        AlarmMsg[msg_idx] = String.format("Loop 1 has %d Sensors with High Rate", msg_val);
                    }
                    break;
                case ALARM_2_COMM_ERR:
                    if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                    AlarmMsg[msg_idx] = String.format("Loop 2 Communication Disconnect After Sensor #%d", msg_val);
                    break;
                case ALARM_2_OVER_ERR:
                    if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                    AlarmMsg[msg_idx] = String.format("Loop 2 Current Overload");
                    break;
                case ALARM_2_BLK_ERR:
                    if ((MyVar.mWsOn) && (MyVar.mMySpeed > 0.5)) {
                        if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                        AlarmMsg[msg_idx] = String.format("Loop 2 has %d Sensors Blocked", msg_val);
                    }
                    break;
                case ALARM_2_CLN_ERR:
                    if ((MyVar.mWsOn) && (MyVar.mMySpeed > 0.5)) {
                        if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                        AlarmMsg[msg_idx] = String.format("Loop 2 has %d Sensors Need Cleaning", msg_val);
                    }
                    break;
                case ALARM_2_LOW_ERR:
                    if ((MyVar.mWsOn) && (MyVar.mMySpeed > 0.5)) {
                        if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                        AlarmMsg[msg_idx] = String.format("Loop 2 has %d Sensors with Low Rate", msg_val);
                    }
                    break;
                case ALARM_2_HIGH_ERR:
                    if ((MyVar.mWsOn) && (MyVar.mMySpeed > 0.5)) {
                        if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                        AlarmMsg[msg_idx] = String.format("Loop 2 has %d Sensors with High Rate", msg_val);
                    }
                    break;
                case ALARM_3_COMM_ERR:
                    if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                    AlarmMsg[msg_idx] = String.format("Loop 3 Communication Disconnect After Sensor #%d", msg_val);
                    break;
                case ALARM_3_OVER_ERR:
                    if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                    AlarmMsg[msg_idx] = String.format("Loop 3 Current Overload");
                    break;
                case ALARM_3_BLK_ERR:
                    if ((MyVar.mWsOn) && (MyVar.mMySpeed > 0.5)) {
                        if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                        AlarmMsg[msg_idx] = String.format("Loop 3 has %d Sensors Blocked", msg_val);
                    }
                    break;
                case ALARM_3_CLN_ERR:
                    if ((MyVar.mWsOn) && (MyVar.mMySpeed > 0.5)) {
                        if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                        AlarmMsg[msg_idx] = String.format("Loop 3 has %d Sensors Need Cleaning", msg_val);
                    }
                    break;
                case ALARM_3_LOW_ERR:
                    if ((MyVar.mWsOn) && (MyVar.mMySpeed > 0.5)) {
                        if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                        AlarmMsg[msg_idx] = String.format("Loop 3 has %d Sensors with Low Rate", msg_val);
                    }
                    break;
                case ALARM_3_HIGH_ERR:
                    if ((MyVar.mWsOn) && (MyVar.mMySpeed > 0.5)) {
                        if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                        AlarmMsg[msg_idx] = String.format("Loop 3 has %d Sensors with High Rate", msg_val);
                    }
                    break;
                case ALARM_SNR_PSI1_ERR:
                    if ((MyVar.mWsOn) && (MyVar.mMySpeed > 0.5)) {
                        if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                        AlarmMsg[msg_idx] = String.format("Tank 1 Pressure Low");
                    }
                    break;
                case ALARM_SNR_PSI2_ERR:
                    if ((MyVar.mWsOn) && (MyVar.mMySpeed > 0.5)) {
                        if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                        AlarmMsg[msg_idx] = String.format("Tank 2 Pressure Low");
                    }
                    break;
                case ALARM_SNR_PSI3_ERR:
                    if ((MyVar.mWsOn) && (MyVar.mMySpeed > 0.5)) {
                        if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                        AlarmMsg[msg_idx] = String.format("Tank 3 Pressure Low");
                    }
                    break;
                case ALARM_SNR_PSI4_ERR:
                    if ((MyVar.mWsOn) && (MyVar.mMySpeed > 0.5)) {
                        if(alarm[msg_idx][0] == 0)MyVar.mAudioService.playAudio(R.raw.beep1);
                        AlarmMsg[msg_idx] = String.format("Tank 4 Pressure Low");
                    }
                    break;
                // Codes with no case, such as 4 and 5, only go on if the slot already holds a
                // message.
                default:
                    break;
            }
            if(AlarmMsg[msg_idx] == null) return;   // the alarm's gate left no message: nothing to arm or log
            // A fresh raise starts the repeat timer; a value change while the timer runs keeps the
            // remaining time.
            if(alarm[msg_idx][0] == 0)alarm[msg_idx][0] = dly_time;
            // With the delay at 0, a later call with a different msg_val re-formats and logs the
            // message again before the timer expires.
            alarm[msg_idx][1] = 0;
            // Example: AlarmUpdate(ALARM_SYS_VOLTAGE, 11800, 10) beeps and arms a timer of 10;
            // repeating 11800 changes nothing, and after 10 ticks the timer is 0, so the next call
            // beeps again.
            alarm[msg_idx][2] = msg_val;
            // Each raise or value change adds one line to the on-screen list and one line to the
            // CSV log.
            MyVar.mLoopErrorArrayAdapter.add(String.format("Alarm Msg - %s", AlarmMsg[msg_idx]));
            MyVar.mFileService.write_logg(String.format("Alarm Msg - %s", AlarmMsg[msg_idx]), "AutoErrLogg.csv", true, true);
        }
    }

    /**
     * Acknowledging silences the slot for a hold-off rather than clearing it for good.
     */
    public void AlarmAck(int idx)
    {
        // Writes into the helper held in MyVar.AlarmSnr, while the logged text is read from this
        // object's AlarmMsg; both are the same slot only when this object is that helper.
        switch (idx) {
            case ALARM_SYS_NO_WIFI:
            case ALARM_SYS_VOLTAGE:
            case ALARM_SYS_VERSION:
                // With delay 1 and timer 1, the first tick brings both to 0, so the next
                // AlarmUpdate can re-raise straight away.
                MyVar.AlarmSnr.alarm[idx][1] = 1;
                break;
            case ALARM_1_BLK_ERR:
            case ALARM_1_CLN_ERR:
            case ALARM_2_BLK_ERR:
            case ALARM_2_CLN_ERR:
            case ALARM_3_BLK_ERR:
            case ALARM_3_CLN_ERR:
                // Delay 5: ticks 1 to 4 count it down, tick 5 brings both delay and timer to 0,
                // and AlarmUpdate is held off until then.
                MyVar.AlarmSnr.alarm[idx][1] = 5;
                break;
            case ALARM_1_COMM_ERR:
            case ALARM_2_COMM_ERR:
            case ALARM_3_COMM_ERR:
            case ALARM_1_OVER_ERR:
            case ALARM_2_OVER_ERR:
            case ALARM_3_OVER_ERR:
                MyVar.AlarmSnr.alarm[idx][1] = 5;
                break;
            default:
                MyVar.AlarmSnr.alarm[idx][1] = 5;
        }
        // A timer of 1 makes AlarmUpdate's timer == 0 test fail, so only the delay rule decides
        // when the slot can come back.
        MyVar.AlarmSnr.alarm[idx][0] = 1;
        MyVar.mLoopErrorArrayAdapter.add(String.format("Alarm Msg Acknowledged - %s", AlarmMsg[idx]));
        MyVar.mFileService.write_logg(String.format("Alarm Msg Acknowledged - %s", AlarmMsg[idx]), "AutoErrLogg.csv", true, true);
        // Hides the message at once rather than waiting for AlarmProcess.
        MyVar.AlarmSnr.AlarmMsg[idx] = null;
    }

    /**
     * Returns the screen a user should open to deal with the alarm, or null where no screen
     * applies.
     */
    public Class AlarmGoto(int idx)
    {
        switch ( idx ) {
            case ALARM_SYS_NO_WIFI:
            case ALARM_SYS_VOLTAGE:
                return EcuInfoActivity.class;
            case ALARM_SYS_VERSION:
                // A version mismatch has no screen to send the user to.
                return null;
            case ALARM_1_COMM_ERR:
            case ALARM_1_OVER_ERR:
            case ALARM_1_BLK_ERR:
            case ALARM_1_CLN_ERR:
            case ALARM_2_COMM_ERR:
            case ALARM_2_OVER_ERR:
            case ALARM_2_BLK_ERR:
            case ALARM_2_CLN_ERR:
            case ALARM_3_COMM_ERR:
            case ALARM_3_OVER_ERR:
            case ALARM_3_BLK_ERR:
            case ALARM_3_CLN_ERR:
                // Communication, overload, blocked and cleaning alarms for all three loops lead to
                // the main screen.
                return MainActivity.class;
            case ALARM_1_LOW_ERR:
            case ALARM_1_HIGH_ERR:
            case ALARM_2_LOW_ERR:
            case ALARM_2_HIGH_ERR:
            case ALARM_3_LOW_ERR:
            case ALARM_3_HIGH_ERR:
                // Low and high rate alarms lead to the seeder setup screen.
                return SeedersetupActivity.class;
            case ALARM_SNR_PSI1_ERR:
            case ALARM_SNR_PSI2_ERR:
            case ALARM_SNR_PSI3_ERR:
            case ALARM_SNR_PSI4_ERR:
                // Tank pressure alarms lead to the seeder status screen; codes 4, 5 and any
                // unlisted code fall to the default and return null.
                return SeederstatusActivity.class;
            default:
                return null;
        }
    }

}
