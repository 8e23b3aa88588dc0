/*
 * Wraps the default SmsManager and calls its SIM message methods through reflection, reading all
 * stored messages or deleting one by index.
 */
package mail.util;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SmsManagerReflect {

    // SmsManager#getAllMessagesFromIcc(), looked up by reflection
    private Method getAllMessagesMethod;

    // SmsManager#deleteMessageFromIcc(int), looked up by reflection
    private Method deleteMessageMethod;

    private Object smsManager;

    public SmsManagerReflect() {
        try {
            this.smsManager = android.telephony.SmsManager.getDefault();

            Class<?> senderClass = Class.forName("android.telephony.SmsManager");
            // If getDefault or either lookup throws, the fields stay null; later calls then fail
            // inside their try blocks and return their failure values.
            getAllMessagesMethod = senderClass.getDeclaredMethod("getAllMessagesFromIcc");
            deleteMessageMethod = senderClass.getDeclaredMethod("deleteMessageFromIcc", int.class);

        } catch (Exception e) {
            Log.e("SmsManagerReflect", "construct failed ", e);
        }
    }

    /**
     * Returns false on any failure, including a method that could not be looked up.
     */
    public boolean deleteMessage(int index) {
        try {
            return (Boolean) deleteMessageMethod.invoke(smsManager, index);
        } catch (Exception e) {
            Log.e("SmsManagerReflect", "deleteMessageFromIcc " + index + " failed ", e);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public ArrayList<SmsMessage> getAllMessages() {
        try {
            // Returns null rather than an empty list on failure, so callers must check for null.
            return (ArrayList<SmsMessage>) getAllMessagesMethod.invoke(smsManager);
        } catch (Exception e) {
            Log.e("SmsManagerReflect", "getAllMessagesFromIcc failed ", e);
            return null;
        }
    }
}
