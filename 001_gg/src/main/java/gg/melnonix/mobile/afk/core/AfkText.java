package gg.melnonix.mobile.afk.core;

import gg.melnonix.mobile.afk.api.AfkLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Duz metin + renk/stil run'lari ({@code spans}). Uzunluklar Java char cinsindendir.
 */
public final class AfkText {
  public static final AfkText EMPTY = new AfkText("", Collections.emptyList());

  public final String text;
  public final List<AfkLine.Span> spans; // bos = stilsiz
  AfkText(String t, List<AfkLine.Span> s) { this.text = t; this.spans = s; }

  /** Stilsiz metinden; null bos olur. */
  public static AfkText plain(String s) {
    return new AfkText(s == null ? "" : s, Collections.emptyList());
  }

  public boolean isEmpty() { return text.isEmpty(); }

  /** Uzunlugu len'e kisaltir ("…" dahil), span'lari keser; surrogate cifti bolunmez. */
  public AfkText capped(int len) {
    // len must be at least 1. For len 10 the result keeps 9 chars plus the ellipsis.
    if (text.length() <= len) return this;
    int cut = len - 1; // "…"yi de sigdir ki sonuc len'i asmasin
    // A high surrogate at len-2 would lose its low half at the cut, so one more char is dropped.
    if (cut > 0 && Character.isHighSurrogate(text.charAt(len - 2))) cut = len - 2; // bolunecek cifti birakma
    List<AfkLine.Span> ps = new ArrayList<>();
    // Spans are taken as sorted by start. Spans past the cut are dropped and the last one kept is
    // trimmed to it.
    for (AfkLine.Span sp : spans) { if (sp.start >= cut) break; ps.add(new AfkLine.Span(sp.start, Math.min(sp.end, cut), sp.color, sp.style)); }
    return new AfkText(text.substring(0, cut) + "…", Collections.unmodifiableList(ps));
  }

  /**
   * Metni degistirir. Uzunluk aynıysa span'lar korunur; degisirse stilsiz metin doner.
   */
  public AfkText withText(String newText) {
    if (newText.equals(text)) return this;
    // The same length keeps offsets in range, though styles then cover whatever characters now sit
    // there.
    if (newText.length() == text.length()) return new AfkText(newText, spans);
    return plain(newText);
  }

  @Override public String toString() { return text; }

  /** Parca parca AfkText kurar; ayni stilli bitisik parcalar tek span'da birlesir. */
  public static final class Builder {
    private final StringBuilder text = new StringBuilder();
    private final List<AfkLine.Span> spans = new ArrayList<>();

    public Builder append(String s, int color, int style) {
      if (s == null || s.isEmpty()) return this;
      int start = text.length(); text.append(s); int end = text.length();
      if (color == -1 && style == 0) return this; // varsayilan renk + stilsiz: span yok
      if (!spans.isEmpty()) { AfkLine.Span last = spans.get(spans.size() - 1);
        if (last.end == start && last.color == color && last.style == style) { spans.set(spans.size() - 1, new AfkLine.Span(last.start, end, color, style)); return this; } }
      spans.add(new AfkLine.Span(start, end, color, style));
      return this;
    }

    public int length() { return text.length(); }

    /** Satir sonlari bosluga cevrilir. */
    public AfkText build() {
      // Replacement is char for char, so span offsets stay valid.
      String t = text.toString().replace('\n', ' ').replace('\r', ' ');
      return new AfkText(t, Collections.unmodifiableList(new ArrayList<>(spans)));
    }
  }
}
