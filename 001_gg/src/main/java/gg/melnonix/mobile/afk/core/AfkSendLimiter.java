package gg.melnonix.mobile.afk.core;

import gg.melnonix.mobile.afk.api.AfkLimits;

import java.util.ArrayDeque;

/** Sohbet gonderimi icin kaydirmali pencere hiz siniri: 60 sn'de en fazla 20 mesaj, son 3 sn'de en fazla 3 mesaj. */
public final class AfkSendLimiter {
  private static final long MINUTE_MS = 60_000;
  private final ArrayDeque<Long> sent = new ArrayDeque<>();

  /** Gonderime izin ver + sayimi rezerve et. Sinir asiliyorsa false. */
  public boolean tryTake(long nowMs) {
    while (!sent.isEmpty() && nowMs - sent.peekFirst() >= MINUTE_MS) sent.pollFirst();
    if (sent.size() >= AfkLimits.SEND_PER_MINUTE) return false;
    int recent = 0;
    // Entries stay in time order, so old ones leave from the front. This assumes nowMs never goes
    // backwards.
    for (long t : sent) if (nowMs - t < AfkLimits.SEND_BURST_WINDOW_MS) recent++;
    if (recent >= AfkLimits.SEND_BURST) return false;
    sent.addLast(nowMs);
    return true;
  }
}
