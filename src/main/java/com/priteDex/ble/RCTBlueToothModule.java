/*
 * Exposes a React Native module named RCTBLE that scans for BLE devices, connects to one by MAC
 * address and streams byte data to it in chunks of at most 20 bytes. init creates the device store
 * and the scan callback that scan and stopScan use. The scan callbacks fill the store and
 * republish its list, which scan returns as name and id maps. connect shows a modal dialog, clears
 * dataInfoQueue and starts connecting, and the write methods then split their payloads into that
 * queue. onConnectSuccess picks a no-response characteristic and posts the runnable that writes
 * one chunk every time milliseconds on the main thread, and the link is dropped when a write
 * succeeds with the queue empty or any write fails.
 */
package com.priteDex.ble;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.loveplusplus.update.UpdateChecker;
import com.vise.baseble.ViseBluetooth;
import com.vise.baseble.callback.IConnectCallback;
import com.vise.baseble.callback.data.ICharacteristicCallback;
import com.vise.baseble.callback.scan.PeriodLScanCallback;
import com.vise.baseble.callback.scan.PeriodScanCallback;
import com.vise.baseble.exception.BleException;
import com.vise.baseble.model.BluetoothLeDevice;
import com.vise.baseble.model.BluetoothLeDeviceStore;
import com.vise.baseble.utils.BleUtil;
import com.vise.baseble.utils.HexUtil;
import com.vise.log.ViseLog;
import com.vise.log.inner.LogcatTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RCTBlueToothModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    /**
     * Request code passed to requestPermissions for the coarse location prompt.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 100;

    /**
     * Created by init and cleared by startScan at the start of each scan; the scan callbacks add
     * found devices to it.
     */
    private  BluetoothLeDeviceStore bluetoothLeDeviceStore;

    //发送数据
    private Queue<byte[]> dataInfoQueue = new ConcurrentLinkedQueue<>();
    /**
     * Write target chosen in onConnectSuccess; every chunk written by send() goes to it.
     */
    private BluetoothGattCharacteristic mCharacteristic;
    /**
     * Replaced, not mutated, by the scan callbacks with the store's list; volatile so scan, called
     * from the bridge, reads the latest reference.
     */
    private volatile List<BluetoothLeDevice> bluetoothLeDeviceList = new ArrayList<>();
    //扫描设备信息
    private BluetoothLeDevice selectDevice;
    /**
     * init creates only one of these two, chosen by API level; startScan and stopScan use the same
     * test, so they pick the one that exists.
     */
    private PeriodScanCallback periodScanCallback;
    private PeriodLScanCallback periodLScanCallback;
    /**
     * The dialog stays up from connect until the transfer ends, fails or the link drops; each of
     * those paths dismisses it.
     */
    AlertDialog.Builder builder ;
    AlertDialog dialog;
    /**
     * Gap in milliseconds between chunk writes, read by send() each time it reschedules itself.
     */
    private int time = 100;

    public RCTBlueToothModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Because send() reads the field at each reschedule, a new value also changes the spacing of a
     * transfer already under way.
     */
    @ReactMethod
    public void setTime(int spaceTime,Promise promise) {
        time=spaceTime;
        promise.resolve(true);
    }

    /**
     * Name under which JavaScript finds this module among the native modules.
     */
    @Override
    public String getName() {
        return "RCTBLE";
    }

    /**
     * Runs the permission and Bluetooth checks, which may start a fresh scan, then resolves with
     * the devices the scan callbacks have collected so far, so results of a scan started in this
     * same call may not be included yet.
     */
    @ReactMethod
    public void scan(Promise promise) {
        checkBluetoothPermission();
        if(bluetoothLeDeviceList.size()!=0) {
            WritableArray writableArray = new WritableNativeArray();
            for (BluetoothLeDevice tmp:bluetoothLeDeviceList){
                System.out.println("-------------------tmp-------------");
                System.out.println(tmp);
                WritableMap device = deviceToWritableMap(tmp);
                System.out.println("-------------------tmp-------------");
                System.out.println(device);
                writableArray.pushMap(device);
            }
            promise.resolve(writableArray);
        }
    }

    /**
     * Resolves as soon as the connection is requested, not when it completes. The queue is cleared
     * here, so payloads must be written after this call; draining starts only from
     * onConnectSuccess. An existing link is dropped first so the new address is used.
     */
    @ReactMethod
    public void connect(String id, Promise promise) {
        // A dialog left by an earlier connect is closed before its reference is replaced.
        if (dialog != null) {
            dialog.dismiss();
        }
        builder = new AlertDialog.Builder(getCurrentActivity());
        builder.setTitle("提示");
        builder.setMessage("正在打印");
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        if(!ViseBluetooth.getInstance().isConnected()) {
            dataInfoQueue.clear();
            ViseBluetooth.getInstance().connectByMac(id,false, connectCallback);
            promise.resolve(true);
        }else{
            ViseBluetooth.getInstance().disconnect();
            dataInfoQueue.clear();
            ViseBluetooth.getInstance().connectByMac(id,false, connectCallback);
            promise.resolve(true);
        }
    }

    /**
     * Shape of each entry scan returns; id holds the address that connect later passes to
     * connectByMac.
     */
    private WritableMap deviceToWritableMap(BluetoothLeDevice device) {
        WritableMap params = Arguments.createMap();
        params.putString("name", device.getName());
        params.putString("id", device.getAddress());
        return  params;
    }

    /**
     * Must run before scan and stopScan because it creates the store and the scan callback they
     * use. Both callback variants add each found device to the store and republish its list; the
     * runnable posted to the UI thread only logs the count.
     */
    @ReactMethod
    public void init(){
        //初始化日志
        ViseLog.getLogConfig().configAllowLog(true);
        ViseLog.plant(new LogcatTree());
        Log.i("-------","1");
        //初始化组件参数
        ViseBluetooth.getInstance().init(getReactApplicationContext());
        bluetoothLeDeviceStore = new BluetoothLeDeviceStore();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.i("-------","2");
            periodLScanCallback = new PeriodLScanCallback() {
                @Override
                public void scanTimeout() {
                    ViseLog.i("scan timeout");
                }

                @Override
                public void onDeviceFound(BluetoothLeDevice bluetoothLeDevice) {
                    if (null != bluetoothLeDeviceStore) {
                        bluetoothLeDeviceStore.addDevice(bluetoothLeDevice);
                        bluetoothLeDeviceList = bluetoothLeDeviceStore.getDeviceList();
                    }
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("-------","这边是扫描回调"+bluetoothLeDeviceList.size());
                        }
                    });
                }
            };
        } else {
            Log.i("-------","3");
            periodScanCallback = new PeriodScanCallback() {
                @Override
                public void scanTimeout() {
                    ViseLog.i("scan timeout");
                }

                @Override
                public void onDeviceFound(BluetoothLeDevice bluetoothLeDevice) {
                    ViseLog.i("Founded Scan Device:" + bluetoothLeDevice);
                    if (null != bluetoothLeDeviceStore) {
                        bluetoothLeDeviceStore.addDevice(bluetoothLeDevice);
                        bluetoothLeDeviceList = bluetoothLeDeviceStore.getDeviceList();
                        Log.i("-------",String.valueOf(bluetoothLeDeviceList.size()));
                    }
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("-------","这边是扫描回调"+bluetoothLeDeviceList.size());
                        }
                    });
                }
            };
        }
    }

    @ReactMethod
    public void stopScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViseBluetooth.getInstance().stopScan(periodLScanCallback);
        } else {
            ViseBluetooth.getInstance().stopScan(periodScanCallback);
        }
    }
    /**
     * A carriage return is appended and the text encoded as GB2312, so "AB" becomes 41 42 0D; if
     * that charset is not supported, the platform default encoding is used instead.
     */
    @ReactMethod
    public void writeTextToDevice(String text, Promise promise) {
        byte[] send;
        text += "\r";
        try {
            send = text.getBytes("GB2312");
        } catch (Exception e) {
            send = text.getBytes();
        }
        send(send);
        promise.resolve(true);
    }

    @ReactMethod
    public void writeToDevice(String message, Promise promise) {
        // The message is Base64 text; its decoded bytes are queued unchanged.
        byte[] data = android.util.Base64.decode(message, Base64.DEFAULT);
        send(data);
        promise.resolve(true);
    }

    /**
     * Input is space-separated two-digit hex bytes. A 0D is appended to the payload and a second
     * 0D is queued as its own chunk, so "1B 40" queues [1B 40 0D] and then [0D].
     */
    @ReactMethod
    public void writeHexToDevice(String hexString, Promise promise) {
        send(hexStringToBytes(hexString + " 0D"));
        byte[] data = hexStringToBytes("0D");
        send(data);
        promise.resolve(true);
    }


    /**
     * If Bluetooth is off, it asks the user to enable it with request code 1; onActivityResult
     * does nothing, so scanning starts only on a later scan call.
     */
    private void scanBluetooth() {
        if (BleUtil.isBleEnable(getReactApplicationContext())) {
            startScan();
        } else {
            BleUtil.enableBluetooth(getCurrentActivity(), 1);
        }
    }

    /**
     * Clearing the store makes each scan start from an empty device set.
     */
    private void startScan() {
        if (null != bluetoothLeDeviceStore) {
            bluetoothLeDeviceStore.clear();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViseBluetooth.getInstance().setScanTimeout(-1).startScan(periodLScanCallback);
        } else {
            ViseBluetooth.getInstance().setScanTimeout(-1).startScan(periodScanCallback);
        }
    }

    /**
     * When the permission has to be requested, this call starts no scan.
     */
    private void checkBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //校验是否已具有模糊定位权限
            if (ContextCompat.checkSelfPermission(getReactApplicationContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getCurrentActivity(),
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            } else {
                //具有权限
                scanBluetooth();
            }
        } else {
            //系统低于6.0直接执行
            scanBluetooth();
        }
    }


    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    /**
     * 字符转换16进制字节数组
     */
    private static byte[] hexStringToBytes(String hexString) {
        // Splits on single spaces and reads the first two characters of each token as high and low
        // nibble, so each token needs at least two characters and any further ones are ignored;
        // lower-casing lets "1B" and "1b" both match the lookup in charToByte.
        hexString = hexString.toLowerCase();
        String[] hexStrings = hexString.split(" ");
        byte[] bytes = new byte[hexStrings.length];
        for (int i = 0; i < hexStrings.length; i++) {
            char[] hexChars = hexStrings[i].toCharArray();
            // For "1b" this gives 1 << 4 | 11 = 27, the byte 0x1B.
            bytes[i] = (byte) (charToByte(hexChars[0]) << 4 | charToByte(hexChars[1]));
        }
        return bytes;
    }

    private static byte charToByte(char c) {
        // A digit's index in this string equals its nibble value, for example 'c' sits at 12.
        return (byte) "0123456789abcdef".indexOf(c);
    }

    @ReactMethod
    public void disconnect(Promise promise){
        ViseBluetooth.getInstance().disconnect();
        Toast.makeText(getCurrentActivity(), "断开连接", Toast.LENGTH_SHORT).show();
        // Before any connect there is no dialog to close.
        if (dialog != null) {
            dialog.dismiss();
        }
        promise.resolve(true);
    };
    @Override
    public void onNewIntent(Intent intent) {

    }
    @ReactMethod
    public void isConnect(Promise promise){
        ViseLog.i(ViseBluetooth.getInstance().isConnected());
        promise.resolve(ViseBluetooth.getInstance().isConnected());
    };



    //连接回调
    private IConnectCallback connectCallback = new IConnectCallback() {
        // Across all services, the last characteristic whose write type is WRITE_TYPE_NO_RESPONSE
        // becomes the write target; if none matches, mCharacteristic keeps its earlier value.
        // Posting the runnable then starts draining the queue on the main thread.
        @Override
        public void onConnectSuccess(final BluetoothGatt gatt, int status) {
            if(gatt != null){
                List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
                for(BluetoothGattService service: bluetoothGattServices){
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for(BluetoothGattCharacteristic characteristic: characteristics){
                        if(characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE){
                            mCharacteristic = characteristic;
                        }
                    }
                }
                handler.post(runnable);
            }else{
                // The dialog exists here because connect creates it before calling connectByMac
                // with this callback.
                dialog.dismiss();
                Toast.makeText(getCurrentActivity(), "发生错误请重试", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onConnectFailure(BleException exception) {
            dialog.dismiss();
            ViseLog.i("连接失败");
            Toast.makeText(getCurrentActivity(), "连接失败", Toast.LENGTH_SHORT).show();
            // Chunks queued for this connection are discarded so they are not sent over a later
            // one.
            dataInfoQueue.clear();
            Log.i("----失败原因-----",exception.toString());
        }

        @Override
        public void onDisconnect() {
            dialog.dismiss();
            ViseLog.i("断开连接");
            dataInfoQueue.clear();
            Toast.makeText(getCurrentActivity(), "断开连接", Toast.LENGTH_SHORT).show();
        }
    };

    private ICharacteristicCallback bleCallback = new ICharacteristicCallback() {
        @Override
        public void onSuccess(BluetoothGattCharacteristic characteristic) {
            if (characteristic != null && characteristic.getValue() != null) {
                ViseLog.i("notify success:" + HexUtil.encodeHexStr(characteristic.getValue()));
            }
        }

        @Override
        public void onFailure(BleException exception) {
            if (exception != null) {
                ViseLog.i("notify fail:" + exception.getDescription());
            }
        }
    };

    /**
     * Only queues the data and starts no write; transmission begins when onConnectSuccess posts
     * the runnable.
     */
    private void send(byte [] data){
        if (dataInfoQueue.isEmpty()) {
            splitPacketFor20Byte(data);
        } else {
            splitPacketFor20Byte(data);
        }
    }

    /**
     * Writes one queued chunk per call and reschedules itself time ms later while chunks remain, so
     * packets go out spaced rather than in a burst. If the link is down it toasts and returns,
     * leaving the queue intact.
     */
    private void send() {
        if (!ViseBluetooth.getInstance().isConnected()) {
            Toast.makeText(getCurrentActivity(), "蓝牙没有链接成功", Toast.LENGTH_SHORT).show();
            return;
        }
        if (dataInfoQueue == null || dataInfoQueue.isEmpty()) {
            return;
        }
        byte[] data;
        if (dataInfoQueue != null && dataInfoQueue.peek() != null ) {
            data = dataInfoQueue.poll();
            // Each chunk gets its own callback, and the success handler reads the queue size when
            // it fires, so the success of the last chunk finds the queue empty and ends the
            // session by disconnecting.
            ViseBluetooth.getInstance().writeCharacteristic(mCharacteristic, data, new ICharacteristicCallback() {
                @Override
                public void onSuccess(BluetoothGattCharacteristic characteristic) {
                    ViseLog.i("Send onSuccess!");
                    if(dataInfoQueue .size()==0){
                        ViseBluetooth.getInstance().disconnect();
                        dialog.dismiss();
                        Toast.makeText(getCurrentActivity(), "断开连接", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(BleException exception) {
                    ViseLog.i("Send onFail!");
                    // A single failed chunk ends the whole transfer rather than retrying.
                    ViseBluetooth.getInstance().disconnect();
                    dialog.dismiss();
                    Toast.makeText(getCurrentActivity(), "数据发送失败", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Reschedules only while chunks remain, so the loop stops by itself once the queue is
        // drained.
        if (dataInfoQueue != null && dataInfoQueue.peek() != null ) {
            // The delay is the time field, set by setTime (100 ms by default).
            handler.postDelayed(runnable, time);
        }
    }

    //发送数据
    private Handler handler = new Handler(Looper.getMainLooper()) {
        // The handler is bound to the main looper, so send() and its toasts run on the main
        // thread; messages, unlike posted runnables, are only printed.
        @Override
        public void handleMessage(Message msg) {
            System.out.println(msg.what);
            super.handleMessage(msg);
        }
    };

    /**
     * Posted by onConnectSuccess and reposted by send(); one shared instance, so each post
     * schedules the same drain step.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            send();
        }
    };

    /**
     * Cuts value into chunks of at most 20 bytes, appends them to the shared queue in order and
     * returns that queue. 45 bytes become 20, 20 and 5; an empty array still queues one empty
     * chunk because the do-while body runs once; null queues nothing.
     */
    private Queue<byte[]> splitPacketFor20Byte(byte[] value) {

        byte[] dealedValue;
        if (value != null) {
            int index = 0;
            do {
                // All remaining bytes are copied first; they are kept whole if there are 20 or
                // fewer, otherwise the next 20 are taken from value.
                byte[] surplusValue = new byte[value.length - index];
                System.arraycopy(value, index, surplusValue, 0, value.length - index);
                if (surplusValue.length <= 20) {
                    dealedValue = new byte[surplusValue.length];
                    System.arraycopy(surplusValue, 0, dealedValue, 0, surplusValue.length);
                    index = index + surplusValue.length;
                } else {
                    dealedValue = new byte[20];
                    System.arraycopy(value, index, dealedValue, 0, 20);

                    index = index + 20;
                }
                dataInfoQueue.offer(dealedValue);
            } while (index < value.length);
        }
        return dataInfoQueue;
    }

    /**
     * True only for a non-null string of even length made of hex digits in either case: "1A2b"
     * passes, while "ABC" fails on its odd length.
     */
    private boolean isHexData(String data) {
        if (data != null) {
            char[] array = data.toCharArray();
            if ((array.length & 1) != 0) {
                return false;
            }
            for (char c : array) {
                if ((c < '0' || c > '9') && (c < 'A' || c > 'F') && (c < 'a' || c > 'f')) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Concatenates each char as four uppercase hex digits, so "A1" becomes "00410031"; an empty
     * string returns null because the result starts as null and the loop never runs.
     */
    public static String enUnicode(String str) {
        String enUnicode = null;
        for (int i = 0; i < str.length(); i++) {
            if (i == 0)
                //getHexString()补全4位，不足补零
                enUnicode = getHexString(Integer.toHexString(str.charAt(i)).toUpperCase());
            else
                enUnicode = enUnicode + getHexString(Integer.toHexString(str.charAt(i)).toUpperCase());
        }
        return enUnicode;
    }

    //补全4位，不足补零
    private static String getHexString(String str) {
        // The loop adds one zero per missing digit, so "41" gets "00" and becomes "0041"; input of
        // four or more digits comes back unchanged.
        String hexString = "";
        for (int i = str.length(); i < 4; i++) {
            hexString = (i == str.length()) ? "0" : hexString + "0";
        }
        return hexString + str;
    }
    @ReactMethod
    public void checkUpdate(boolean isshow) {
        UpdateChecker.checkForDialog(getCurrentActivity(),isshow);
    }
}
