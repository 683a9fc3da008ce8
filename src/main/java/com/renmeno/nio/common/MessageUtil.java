/*
 * Builds log text from message templates held as public static String fields of WebtNMessage. On
 * class load, each such field becomes a MessageFormat keyed by characters 1–4 of its field name.
 * getText looks the template up by the decimal key, prefixes "[WEBT-key]" and the source, and
 * fills placeholders from args. Failures, including an unknown key, return a fallback string
 * instead of throwing.
 */
package com.renmeno.nio.common;

import java.lang.reflect.Field;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.HashMap;

import tmax.webt.WebtDialogueException;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;

public final class MessageUtil {

    private static HashMap messages = new HashMap(250);
    static {
        try {
        	initMessages();
        } catch (Exception e) {
        	e.printStackTrace();
        	System.out.println("fail to init webt messages");
        }
    }
    
    private static void initMessages() throws Exception {
  	 Field[] fields = WebtNMessage.class.getFields();
    for (int i=0; i<fields.length; i++) {
    	Field field = fields[i];
    	if(!field.getType().equals(String.class)) {
    		continue;
    	}
	      // For "_1000_MSG" this yields "1000", which matches String.valueOf(1000) in getText. A
	      // String field whose name is shorter than five characters throws, which ends loading;
	      // the static block then prints the failure.
	      String key = field.getName().substring(1,5);
	      MessageFormat formatter = new MessageFormat((String) field.get(null));
	      messages.put(key, formatter);
   }
}

    public static String getText(Object source, int key) {
    	return getText(source, key, new Object[]{});
    }

    public static String getText(Object source, int key, Object arg) {
    	return getText(source, key, new Object[]{arg});
    }

    public static String getText(Object source, int key, Object arg1, Object arg2) {
    	return getText(source, key, new Object[]{arg1, arg2});
    }

    public static String getText(Object source, int key, Object arg1, Object arg2, Object arg3) {
    	return getText(source, key, new Object[]{arg1, arg2, arg3});
    }

    public static String getText(Object source, int key, Object[] args) {
		StringBuffer result = new StringBuffer("[WEBT-" + key + "]" + source + " ");
		try {
			MessageFormat format = (MessageFormat) messages.get(String.valueOf(key));
			// format appends to the supplied buffer. For example, getText("src", 1000, "h") gives
			// "[WEBT-1000]src failed to connect to main server h". A missing key makes format
			// null, and the resulting exception is caught below.
			result = format.format(args, result, new FieldPosition(0));
			return result.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "MSGTODO1 : WEBT MESSAGE FILE BROKEN : key=" + key + "[" + e.toString() + "]";
		}
	}

	public static String getText(Object source, int key, Object[] args, int tperr, int tpev) {
		StringBuffer result = new StringBuffer("[WEBT-" + key + "]" + source + " ");
		try {
			MessageFormat format = (MessageFormat) messages.get(String.valueOf(key));
			result = format.format(args, result, new FieldPosition(0));
			// Appends the bracketed texts for the error code and the event code after the
			// formatted message.
			result.append("[").append(WebtException.getTPErrorMessage(tperr)).append("]");
			result.append("[").append(WebtDialogueException.getEventString(tpev)).append("]");

			return result.toString();
		} catch (Exception e) {
			return "MSGTODO2 : WEBT MESSAGE FILE BROKEN : key=" + key + "[" + e.toString() + "]";
		}
	}
	
	public static void main(String[] args) {
        WebtLogger.getDefaultLogger().log(getText("", 1000));
	}
}
