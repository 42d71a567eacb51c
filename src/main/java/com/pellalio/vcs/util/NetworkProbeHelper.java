/*
 * Runs a timed network quality test through a RoomClient's probe calls and reports averaged upload
 * and download results to a NetworkTestImpl listener. startNetworkTest splits the requested length
 * into ten-second probe rounds and posts a message to MyHandler. MyHandler starts the first round
 * once the device reports a network, or ends the test after three failed checks one second apart.
 * Each probe line the client reports comes back through parseInfo and is stored in uploadList or
 * downloadList. A "none" line ends a round and either starts the next or calls complete, which
 * averages the lists, grades each direction with calcNetLevel and calls the listener; one of the
 * init methods must run first, and release undoes it.
 */
package com.pellalio.vcs.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.pellalio.vcs.RoomClient;
import com.pellalio.vcs.VcsServer;
import com.pellalio.vcs.bean.NetInfoBean;
import com.pellalio.vcs.bean.ProbeInfoBean;
import com.pellalio.vcs.impl.NetworkTestImpl;
import com.pellalio.vcs.menu.ProbeNetLevel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NetworkProbeHelper {
    /**
     * Indexes into the five space-separated fields of one probe line, in the order parseInfo reads
     * them.
     */
    private static final int RECV = 0;
    private static final int MISS = 1;
    private static final int LOST = 2;
    private static final int SPEED = 3;
    private static final int DELAY = 4;
    /**
     * Length in seconds of one probe round, passed to RoomClient.setProbe; a test of n seconds
     * runs n / 10 rounds.
     */
    private static final int TEST_TIME = 10;
    /**
     * Message code for MyHandler; it shares the value 10 with TEST_TIME but is unrelated to it.
     */
    private static final int TESTING = 10;

    /**
     * Prefixes that route a parsed line to uploadList or downloadList; both are six characters
     * long, which is why parseInfo skips with substring(6).
     */
    private static final String UPLOAD = "upld::";
    private static final String DOWNLOAD = "down::";


    private static NetworkProbeHelper instance = null;

    /**
     * Totals and averages filled by getUploadValue from uploadList and read only by complete.
     */
    private long upRecv;
    private int upMiss;
    private int upLost;
    private long averageUpSpeed;
    private int averageUpDelay;

    private long downRecv;
    private int downMiss;
    private int downLost;
    private long averageDownSpeed;
    private int averageDownDelay;

    /**
     * Consecutive failed connectivity checks made by MyHandler before the first round; reaching
     * three ends the test.
     */
    private int networkErrorCount = 0;

    private NetworkTestImpl networkTestListener;

    /**
     * Created with the instance, so its Handler binds to the Looper of the thread that first calls
     * getInstance, and that thread must have one.
     */
    private final MyHandler mHandler = new MyHandler(this);
    private RoomClient roomClient;
    /**
     * True only when this helper created roomClient itself, which makes release close it.
     */
    private boolean isWithout = false;
    private Context mContext;

    private final List<ProbeInfoBean> uploadList = new ArrayList<>();
    private final List<ProbeInfoBean> downloadList = new ArrayList<>();
    /**
     * Probe rounds still to start: decremented by setProbe and checked by parseInfo on each
     * "none".
     */
    private int testSpeedTimes = 0;
    /**
     * Set by startNetworkTest and cleared by complete, stopNetworkTest or a setProbe without a
     * client; complete reports only while it is set, so each test yields at most one result.
     */
    private boolean isTesting = false;

    // Parameters of the current test, reused for every probe round.
    private int upSpeed;
    private int downSpeed;
    private int mRoomSdkNo;

    private NetworkProbeHelper() {
    }

    /**
     * Creates the single instance lazily, taking the class lock only while none exists.
     */
    public static NetworkProbeHelper getInstance() {
        if (instance == null) {
            synchronized (NetworkProbeHelper.class) {
                if (instance == null) {
                    instance = new NetworkProbeHelper();
                }
            }
        }
        return instance;
    }


    public void setNetworkTestListener(NetworkTestImpl networkTestListener) {
        this.networkTestListener = networkTestListener;
    }

    /**
     * Init network helper without meeting.
     * Should call {@link #release} to release resources.
     *
     * @param activity   context for network check.
     * @param streamHost Stream server host.
     * @param streamPort Stream server port.
     */
    public void initWithoutMeeting(Activity activity, String streamHost, int streamPort) {
        isWithout = true;
        roomClient = new RoomClient(activity, 50505050);
        // Routes every probe line this client reports to parseInfo.
        roomClient.setProbeInfoListener(this::parseInfo);
        roomClient.setStreamAddr(streamHost, streamPort, "");
        mContext = activity;
        uploadList.clear();
        downloadList.clear();
    }

    /**
     * Init network helper with meeting.
     * Should call {@link #release} to release resources.
     *
     * @param context context for network check.
     * @param client  Meeting client object.
     */
    public void initWithMeeting(Context context, RoomClient client) {
        // The meeting's client is used as given; because isWithout is false, release leaves it
        // open.
        this.roomClient = client;
        isWithout = false;
        client.setProbeInfoListener(this::parseInfo);
        mContext = context;
    }


    /**
     * Calculate upload info from {@link #uploadList}.
     */
    private void getUploadValue() {
        // Reset first so a previous test's totals never carry over when the list is empty.
        upRecv = 0;
        upMiss = 0;
        upLost = 0;
        averageUpSpeed = 0;
        averageUpDelay = 0;

        for (ProbeInfoBean bean : uploadList) {
            upRecv += bean.recv;
            upMiss += bean.miss;
            upLost += bean.lost;
            averageUpSpeed += bean.speed;
            averageUpDelay += bean.delay;
        }

        // Integer division truncates: speeds of 100 and 101 average to 100. An empty list keeps
        // the zeros instead of dividing by zero.
        if (!uploadList.isEmpty()) {
            averageUpSpeed /= uploadList.size();
            averageUpDelay /= uploadList.size();
        }
    }

    /**
     * Calculate down info from {@link #downloadList}.
     */
    private void getDownloadValue() {
        downRecv = 0;
        downMiss = 0;
        downLost = 0;
        averageDownSpeed = 0;
        averageDownDelay = 0;

        for (ProbeInfoBean bean : downloadList) {
            downRecv += bean.recv;
            downMiss += bean.miss;
            downLost += bean.lost;
            averageDownSpeed += bean.speed;
            averageDownDelay += bean.delay;
        }
        if (!downloadList.isEmpty()) {
            averageDownSpeed /= downloadList.size();
            averageDownDelay /= downloadList.size();
        }
    }

    /**
     * Network check complete, callback for {@link NetworkTestImpl#complete(ProbeInfoBean, ProbeInfoBean, NetInfoBean)}.
     */
    private void complete() {
        // A stopped or already finished test reports nothing, so a late "none" after
        // stopNetworkTest is dropped here.
        if (!isTesting) {
            return;
        }
        isTesting = false;
        if (networkTestListener != null) {
            getUploadValue();
            getDownloadValue();

            ProbeInfoBean upInfo = new ProbeInfoBean();
            upInfo.recv = upRecv;
            upInfo.miss = upMiss;
            upInfo.lost = upLost;
            upInfo.speed = averageUpSpeed;
            upInfo.delay = averageUpDelay;
            // Loss is lost over lost plus received: 3 lost and 97 received give 0.03, still GOOD
            // in calcNetLevel; no traffic gives 0 rather than a division by zero.
            float upLoss =
                    (upLost + upRecv) == 0 ? 0 : (float) upLost / (upLost + upRecv);

            ProbeInfoBean downInfo = new ProbeInfoBean();
            downInfo.recv = downRecv;
            downInfo.miss = downMiss;
            downInfo.lost = downLost;
            downInfo.speed = averageDownSpeed;
            downInfo.delay = averageDownDelay;
            float downLoss =
                    (downLost + downRecv) == 0 ? 0 : (float) downLost / (downLost + downRecv);

            NetInfoBean netInfo = new NetInfoBean();
            boolean network = isNetworkConnected();
            // The slower direction sets the overall delay; a zero delay, as when no probe line
            // arrived, marks the stream network as down.
            netInfo.delay = Math.max(averageDownDelay, averageUpDelay);
            netInfo.network = network;
            netInfo.streamNetwork = network && netInfo.delay > 0;
            netInfo.meetingNetwork = network && VcsServer.getInstance().isConnectMeetingServer();

            // Without a usable stream network both directions are ERROR whatever their numbers.
            if (netInfo.streamNetwork) {
                upInfo.probeNetLevel = calcNetLevel(averageUpDelay, upLoss);
                downInfo.probeNetLevel = calcNetLevel(averageDownDelay, downLoss);
            } else {
                upInfo.probeNetLevel = ProbeNetLevel.ERROR;
                downInfo.probeNetLevel = ProbeNetLevel.ERROR;
            }
            networkTestListener.complete(upInfo, downInfo, netInfo);
        }
    }

    /**
     * Parse source string to extract up/down info.
     * Once "none" which means probe finish, start next test.
     * If all test ends, will call {@link #complete()}
     *
     * @param info Information string from Callback.
     */
    private void parseInfo(String info) {
        // "none" closes one probe round. With second = 30, testSpeedTimes starts at 3; the first
        // round drops it to 2, and after the third "none" it is 0, so complete runs. Below 10
        // seconds it starts at 0, the first round makes it -1, and the first "none" completes the
        // test.
        if (info.equals("none")) {
            if (testSpeedTimes > 0) {
                setProbe(upSpeed, downSpeed, mRoomSdkNo);
            } else {
                complete();
            }
            return;
        }
        ProbeInfoBean bean = new ProbeInfoBean();
        // A line of six characters or fewer has nothing after its prefix and is ignored.
        if (info.length() < 7) return;
        String[] fields = info.substring(6).split(" ");
        // Each field begins with a key; substring(5) or substring(6) skips a five- or
        // six-character key before the number. Speed is parsed as a long and divided by 1024
        // before narrowing to int.
        if (fields.length == 5) {
            try {
                bean.recv = Integer.parseInt(fields[RECV].substring(5));
                bean.miss = Integer.parseInt(fields[MISS].substring(5));
                bean.lost = Integer.parseInt(fields[LOST].substring(5));
                bean.speed = (int) (Long.parseLong(fields[SPEED].substring(6)) / 1024);//kb
                bean.delay = Integer.parseInt(fields[DELAY].substring(6));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // A line with neither prefix is discarded after parsing.
        if (info.startsWith(UPLOAD)) {
            uploadList.add(bean);
        } else if (info.startsWith(DOWNLOAD)) {
            downloadList.add(bean);
        }
    }

    /**
     * Start network test.
     * Notifies the listener through {@link NetworkTestImpl#start()}.
     *
     * @param second Test length in seconds.
     */
    public void startNetworkTest(int upSpeed, int downSpeed, int second, int mRoomSdkNo) {
        // Integer division: 25 seconds gives two rounds.
        testSpeedTimes = second / TEST_TIME;
        isTesting = true;
        this.upSpeed = upSpeed;
        this.downSpeed = downSpeed;
        this.mRoomSdkNo = mRoomSdkNo;
        if (networkTestListener != null) {
            networkTestListener.start();
        }
        uploadList.clear();
        downloadList.clear();
        networkErrorCount = 0;
        // Drops retries left from an earlier test so two connectivity checks never run at once.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(TESTING);
    }

    /**
     * Call {@link RoomClient#setProbe(int, int, int, int)}.
     */
    private void setProbe(int upSpeed, int downSpeed, int sdkNo) {
        // Each call starts one ten-second round and counts it. Without a client the test is
        // cancelled, and since isTesting becomes false the listener's complete is never called.
        if (roomClient != null) {
            roomClient.setProbe(upSpeed, downSpeed, TEST_TIME, sdkNo);
            testSpeedTimes--;
        } else {
            testSpeedTimes = 0;
            isTesting = false;
        }
    }

    /**
     * Stop   network test.
     */
    public void stopNetworkTest() {
        // A running round is left to finish; its "none" then reaches complete, which returns
        // early.
        mHandler.removeMessages(TESTING);
        testSpeedTimes = 0;
        isTesting = false;
    }

    /**
     * On exit, should release resources.
     */
    public void release() {
        // Only a client created by initWithoutMeeting is closed here.
        if (isWithout && roomClient != null) {
            roomClient.close();
        }
        networkTestListener = null;
        mContext = null;
        roomClient = null;
        uploadList.clear();
        downloadList.clear();

        mHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Grades delay and loss separately and returns the level with the larger ordinal. Example: a
     * delay of 250 falls in the POOR band and a loss of 0.10 in the BAD band, and whichever of
     * those two has the larger ordinal is returned.
     */
    private ProbeNetLevel calcNetLevel(int delay, float loss) {
        int dL, lL;
        if (delay <= 0) {
            dL = ProbeNetLevel.ERROR.ordinal();
        } else if (delay <= 200) {
            dL = ProbeNetLevel.GOOD.ordinal();
        } else if (delay <= 600) {
            dL = ProbeNetLevel.POOR.ordinal();
        } else if (delay <= 1000) {
            dL = ProbeNetLevel.BAD.ordinal();
        } else {
            dL = ProbeNetLevel.TERRIBLE.ordinal();
        }
        if (0 <= loss && loss <= 0.03) {
            lL = ProbeNetLevel.GOOD.ordinal();
        } else if (0.03 < loss && loss <= 0.08) {
            lL = ProbeNetLevel.POOR.ordinal();
        } else if (0.08 < loss && loss <= 0.15) {
            lL = ProbeNetLevel.BAD.ordinal();
        } else if (loss > 0.15) {
            lL = ProbeNetLevel.TERRIBLE.ordinal();
        } else {
            lL = ProbeNetLevel.ERROR.ordinal();
        }
        int level = Math.max(dL, lL);
        // Ordinals 0 to 3 map back to GOOD, POOR, BAD and TERRIBLE; any other value returns ERROR.
        switch (level) {
            case 0:
                return ProbeNetLevel.GOOD;
            case 1:
                return ProbeNetLevel.POOR;
            case 2:
                return ProbeNetLevel.BAD;
            case 3:
                return ProbeNetLevel.TERRIBLE;
            default:
                return ProbeNetLevel.ERROR;
        }
    }

    //Check if network is connected.
    private boolean isNetworkConnected() {
        // Returns false before init or after release, when mContext is null; otherwise reports
        // whether the active network says it is available.
        if (mContext != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Static with a weak reference so pending messages do not keep the helper reachable; a message
     * that arrives after the helper is collected is ignored.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<NetworkProbeHelper> helperWeakReference;

        public MyHandler(NetworkProbeHelper helper) {
            helperWeakReference = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            NetworkProbeHelper helper = helperWeakReference.get();
            if (helper == null) return;
            switch (msg.what) {
                case TESTING:
                    // Retries the check every second; the third consecutive failure ends the test
                    // through complete, which then reports no network and ERROR for both
                    // directions.
                    if (helper.isNetworkConnected()) {
                        helper.networkErrorCount = 0;
                        helper.setProbe(helper.upSpeed, helper.downSpeed, helper.mRoomSdkNo);
                    } else {
                        helper.networkErrorCount++;
                        if (helper.networkErrorCount == 3) {
                            helper.testSpeedTimes = 0;
                            helper.complete();
                        } else {
                            helper.mHandler.sendEmptyMessageDelayed(TESTING, 1000);
                        }
                    }
                    break;
            }
        }
    }
}
