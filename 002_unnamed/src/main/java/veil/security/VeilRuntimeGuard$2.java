/*
 * Thread factory making daemon threads at minimum priority, named through decryptString, so its
 * workers never keep the JVM alive.
 */
package veil.security;

import java.util.concurrent.ThreadFactory;

class VeilRuntimeGuard$2 implements ThreadFactory {
   @Override
   public Thread newThread(Runnable runnable) {
      switch(-1733662496 - 1245178838 ^ 0xd41afbbb) {
      case -1704425807:
         Thread thread = new Thread(runnable, decryptString("", 0x5f32a0db ^ 0x353bb833, -204500456 + 204500647));
         thread.setDaemon(true);
         // 1 equals Thread.MIN_PRIORITY.
         thread.setPriority(1);
         return thread;
      default:
         throw null;
      }
   }

   /**
    * Same per-character XOR transform as in VeilChallenge.
    */
   private static String decryptString(String value, int xorKey, int multiplier) {

      final char[] c = value.toCharArray();

      for (int i = 0; i < c.length; i++) {

         final int key1 = (xorKey ^ (i * multiplier) + 90) & 0x3FFF;
         final int key2 = (xorKey >>> (i & 3) * 4) & 0xFFF;

         c[i] ^= key1 ^ key2 | 1;
      }

      return new String(c);
   }
}
