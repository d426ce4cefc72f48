/*
 * Reads registry values by calling private methods of the platform Preferences implementation
 * through reflection, and runs an external command as a fallback. The static initialiser looks
 * these methods up once, first with int handles and then with long handles, and records the choice
 * in useLongHandles. readRoot picks the user or system node for a root code. readValue opens the
 * key, queries the value and closes the handle, and calls execRegQuery when the query returns
 * null.
 */
package app.crypto;

import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

/**
 * Reads Windows registry values through private methods of the Preferences implementation, falling back to an
 * external command when a value cannot be read that way.
 */
public class WindowsRegistry {

   /**
    * Set only when every long-handle lookup in the static block succeeds; readValue uses it to
    * choose between the int and long method sets.
    */
   public static boolean useLongHandles = false;
   public static Preferences userRoot = Preferences.userRoot();
   public static Preferences systemRoot = Preferences.systemRoot();
   /**
    * Lookups use the runtime class of the user root, because the methods are declared on that
    * implementation class and not on Preferences.
    */
   public static Class < ? extends Preferences > preferencesClass = userRoot.getClass();
   public static Method openKey = null;
   public static Method openKey64 = null;
   public static Method closeKey = null;
   public static Method closeKey64 = null;
   public static Method queryValue = null;
   public static Method queryValue64 = null;
   public static Method createKey = null;
   public static Method createKey64 = null;
   public static Method flushKey = null;
   public static Method flushKey64 = null;
   public static Method setValue = null;
   public static Method setValue64 = null;
   public static Method deleteValue = null;
   public static Method deleteValue64 = null;
   public static Method setValueBytes = null;
   public static Method setValueBytes64 = null;
   public static Method deleteKey = null;
   public static Method deleteKey64 = null;
   public static Method queryInfo = null;
   public static Method queryInfo64 = null;

   static {
      // Any failed lookup jumps to the catch, so methods found before it stay set while the later
      // ones remain null.
      try {
         openKey = preferencesClass.getDeclaredMethod(RegistryStrings.get(0, 17, 44), new Class[] { Integer.TYPE, byte[].class, Integer.TYPE });
         if (openKey != null)
            openKey.setAccessible(true);
         closeKey = preferencesClass.getDeclaredMethod(RegistryStrings.get(17, 18, 64), new Class[] { Integer.TYPE });
         if (closeKey != null)
            closeKey.setAccessible(true);
         queryValue = preferencesClass.getDeclaredMethod(RegistryStrings.get(35, 22, 110), new Class[] { Integer.TYPE, byte[].class });
         if (queryValue != null)
            queryValue.setAccessible(true);
         createKey = preferencesClass.getDeclaredMethod(RegistryStrings.get(57, 19, 15), new Class[] { Integer.TYPE, Integer.TYPE, Integer.TYPE });
         if (createKey != null)
            createKey.setAccessible(true);
         flushKey = preferencesClass.getDeclaredMethod(RegistryStrings.get(76, 23, 74), new Class[] { Integer.TYPE });
         if (flushKey != null)
            flushKey.setAccessible(true);
         setValue = preferencesClass.getDeclaredMethod(RegistryStrings.get(99, 19, 79), new Class[] { Integer.TYPE, Integer.TYPE, Integer.TYPE });
         if (setValue != null)
            setValue.setAccessible(true);
         deleteValue = preferencesClass.getDeclaredMethod(RegistryStrings.get(118, 21, 64), new Class[] { Integer.TYPE, byte[].class });
         if (deleteValue != null)
            deleteValue.setAccessible(true);
         setValueBytes = preferencesClass.getDeclaredMethod(RegistryStrings.get(139, 20, 43), new Class[] { Integer.TYPE, byte[].class, byte[].class });
         if (setValueBytes != null)
            setValueBytes.setAccessible(true);
         queryInfo = preferencesClass.getDeclaredMethod(RegistryStrings.get(159, 21, 10), new Class[] { Integer.TYPE, byte[].class });
         if (queryInfo != null)
            queryInfo.setAccessible(true);
         deleteKey = preferencesClass.getDeclaredMethod(RegistryStrings.get(180, 19, 1), new Class[] { Integer.TYPE, byte[].class });
         if (deleteKey != null)
            deleteKey.setAccessible(true);
      } catch (Exception ex) {
         // If this second set also fails, the exception is swallowed, useLongHandles stays false
         // and the class still loads.
         try {
            openKey64 = preferencesClass.getDeclaredMethod(RegistryStrings.get(199, 17, 43), new Class[] { Long.TYPE, byte[].class, Integer.TYPE });
            if (openKey64 != null)
               openKey64.setAccessible(true);
            closeKey64 = preferencesClass.getDeclaredMethod(RegistryStrings.get(216, 18, 79), new Class[] { Long.TYPE });
            if (closeKey64 != null)
               closeKey64.setAccessible(true);
            queryValue64 = preferencesClass.getDeclaredMethod(RegistryStrings.get(234, 22, 87), new Class[] { Long.TYPE, byte[].class });
            if (queryValue64 != null)
               queryValue64.setAccessible(true);
            createKey64 = preferencesClass.getDeclaredMethod(RegistryStrings.get(256, 19, 36), new Class[] { Long.TYPE, Integer.TYPE, Integer.TYPE });
            if (createKey64 != null)
               createKey64.setAccessible(true);
            flushKey64 = preferencesClass.getDeclaredMethod(RegistryStrings.get(275, 23, 75), new Class[] { Long.TYPE });
            if (flushKey64 != null)
               flushKey64.setAccessible(true);
            setValue64 = preferencesClass.getDeclaredMethod(RegistryStrings.get(298, 19, 126), new Class[] { Long.TYPE, Integer.TYPE, Integer.TYPE });
            if (setValue64 != null)
               setValue64.setAccessible(true);
            deleteValue64 = preferencesClass.getDeclaredMethod(RegistryStrings.get(317, 21, 13), new Class[] { Long.TYPE, byte[].class });
            if (deleteValue64 != null)
               deleteValue64.setAccessible(true);
            setValueBytes64 = preferencesClass.getDeclaredMethod(RegistryStrings.get(338, 20, 119), new Class[] { Long.TYPE, byte[].class, byte[].class });
            if (setValueBytes64 != null)
               setValueBytes64.setAccessible(true);
            queryInfo64 = preferencesClass.getDeclaredMethod(RegistryStrings.get(358, 21, 69), new Class[] { Long.TYPE, byte[].class });
            if (queryInfo64 != null)
               queryInfo64.setAccessible(true);
            deleteKey64 = preferencesClass.getDeclaredMethod(RegistryStrings.get(379, 19, 111), new Class[] { Long.TYPE, byte[].class });
            if (deleteKey64 != null)
               deleteKey64.setAccessible(true);
            useLongHandles = true;
         } catch (Exception e) {
         }
      }
   }

   /**
    * Root codes are compared with the same two constants that readRoot accepts, and each adds its
    * own prefix to path; any other root leaves path unchanged.
    */
   public static final String execRegQuery(int root, String path, String value) {
      String rootKey = path;
      if (root == -2147483647)
         rootKey = RegistryStrings.get(1252, 18, 96) + path;
      if (root == -2147483646)
         rootKey = RegistryStrings.get(1270, 19, 124) + path;
      OutputCollector in;
      Process p = null;
      try {
         String cmd = RegistryStrings.get(1289, 10, 57) + "\"" + rootKey + RegistryStrings.get(1299, 5, 58) + value;
         p = Runtime.getRuntime().exec(cmd);
         in = new OutputCollector(p.getInputStream());
         // The output is drained on its own thread while waitFor blocks, so the process cannot
         // stall on a full pipe, and join then waits until all of it has been read.
         in.start();
         p.waitFor();
         in.join();
      } catch (Exception ex) {
         // A failure to start the process or to wait for it gives null, after the finally block
         // has done its cleanup.
         return null;
      } finally {
         // The pipes are closed and the process ended on every path.
         if (p != null) {
            try {
               p.getOutputStream().close();
               p.getErrorStream().close();
               p.getInputStream().close();
            } catch (Exception ignored) {
            }
            p.destroy();
         }
      }
      try {
         String val = in.output.toString();
         // The type marker must appear after the first character; a marker that is absent or at
         // index 0 gives an empty string, as does a marker with no space after it.
         int i = val.indexOf(RegistryStrings.get(1304, 4, 71));
         if (i <= 0)
            return "";
         int j = val.indexOf(" ", i);
         if (j <= 0)
            return "";
         // The type is the text from the marker up to the next space, and everything after that
         // space, trimmed, is the value.
         String regType = val.substring(i, j).trim();
         val = val.substring(j).trim();
         if (regType.equals(RegistryStrings.get(1308, 9, 84))) {
            // For one value type, a value with a 0x or 0X prefix is replaced by the decimal string
            // of parseHexInt applied to the remaining digits.
            if (val.startsWith("0x") || val.startsWith("0X"))
               val = "" + TextConversions.parseHexInt(val.substring(2));
         }
         return val;
      } catch (Exception ex) {
         // A parsing failure returns a single space, unlike the empty string for a missing marker
         // or null for a process failure.
         return " ";
      }
   }

   /**
    * Copies a stream into a StringWriter on its own thread until end of stream; a read error ends
    * the copy silently and keeps whatever was read.
    */
   public static class OutputCollector extends Thread {

      public InputStream input;
      public StringWriter output = new StringWriter();

      public OutputCollector(InputStream input) {
         this.input = input;
      }

      @Override
      public void run() {
         try {
            while (true) {
               // Bytes are read one at a time, and each byte value becomes one char with the same
               // code.
               int x = input.read();
               if (x == -1)
                  break;
               output.write(x);
            }
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Chooses the int or long method set from useLongHandles and passes root straight through as
    * the parent handle.
    */
   public static String readValue(Preferences p, int root, String path, String value) {
      if (!useLongHandles) {
         try {
            // path goes in as a NUL-terminated byte string with 131097 as the third argument;
            // element 1 of the result must be 0 or null is returned, and element 0 is the handle
            // used by the query and the close.
            int[] openKeyRet = (int[]) openKey.invoke(p, new Object[] { new Integer(root), toCString(path), new Integer(131097) });
            if (openKeyRet[1] != 0)
               return null;
            byte[] queryValueRet = (byte[]) queryValue.invoke(p, new Object[] { new Integer(openKeyRet[0]), toCString(value) });
            closeKey.invoke(p, new Object[] { new Integer(openKeyRet[0]) });
            // trim removes leading and trailing chars up to U+0020, NUL included, and a null query
            // result falls back to the external command.
            return queryValueRet != null ? new String(queryValueRet).trim() : execRegQuery(root, path, value);
         } catch (Exception ex) {
            // Any exception from the reflective calls becomes a ProtocolException with code 0 and
            // the cause's message.
            throw new ProtocolException(0, RegistryStrings.get(986, 23, 33) + ex.getMessage() + ")");
         }
      }
      try {
         // Same steps with long handles: root is widened to long, while the third open argument
         // stays an Integer.
         long[] openKeyRet = (long[]) openKey64.invoke(p, new Object[] { new Long(root), toCString(path), new Integer(131097) });
         if (openKeyRet[1] != 0)
            return null;
         byte[] queryValueRet = (byte[]) queryValue64.invoke(p, new Object[] { new Long(openKeyRet[0]), toCString(value) });
         closeKey64.invoke(p, new Object[] { new Long(openKeyRet[0]) });
         return queryValueRet != null ? new String(queryValueRet).trim() : execRegQuery(root, path, value);
      } catch (Exception ex) {
         throw new ProtocolException(0, RegistryStrings.get(1009, 23, 25) + ex.getMessage() + ")");
      }
   }

   /**
    * Keeps only the low 8 bits of each char and appends a 0 byte, so "ab" becomes the 3 bytes 'a',
    * 'b', 0.
    */
   public static byte[] toCString(String s) {
      byte[] ret = new byte[s.length() + 1];
      for (int i = 0; i < s.length(); i++) {
         ret[i] = (byte) s.charAt(i);
      }
      ret[s.length()] = (byte) 0;
      return ret;
   }

   /**
    * Only the two root codes below are accepted, each choosing the system or the user Preferences
    * node; any other code throws ProtocolException with the code in its message.
    */
   public static String readRoot(int root, String path, String value) {
      Preferences p;
      switch (root) {
         case -2147483646:
            p = systemRoot;
            break;
         case -2147483647:
            p = userRoot;
            break;
         default:
            throw new ProtocolException(0, RegistryStrings.get(398, 33, 96) + root + ")");
      }
      // The root code itself, not the chosen node, is what readValue passes as the handle when it
      // opens the key.
      return readValue(p, root, path, value);
   }
}
