/*
 * Screen with a localized title and reason, where VeilTransport.connectionNotice may replace both
 * with its own text; its one button opens ArtworkMainMenu. The reason is drawn with formatting
 * codes removed and wrapped to the width, breaking at spaces where it can.
 */
package unnamed;

public class DisconnectScreen extends da {
    private final String title;
    private final String reason;

    public DisconnectScreen(String titleKey, String reasonKey, Object... params) {
        nh lm = nh.a();
        // Calling with no extra arguments passes an empty array, not null, so the first branch
        // runs then too.
        String raw = params != null ? lm.a(reasonKey, params) : lm.a(reasonKey);
        // Пояснение к разрыву соединения, если оно есть, заменяет заголовок и причину.
        String note = VeilTransport.connectionNotice(raw);
        // With a notice the title is empty and the draw method skips it.
        this.title = note == null ? lm.a(titleKey) : "";
        this.reason = note == null ? raw : note;
    }

    @Override
    public void f() {
    }

    // Esc ничего не делает.
    @Override
    protected void a(char typedChar, int keyCode) {
    }

    @Override
    public void b() {
        this.e.clear();
        // Id 0 is the id that the click handler below matches.
        this.e.add(new ke(0, this.c / 2 - 100, this.d / 4 + 132,
                nh.a().a("gui.toMenu")));
    }

    @Override
    protected void a(ke guibutton) {
        if (guibutton.f == 0) {
            this.b.a(new ArtworkMainMenu());
        }
    }

    @Override
    public void a(int mouseX, int mouseY, float partialTicks) {
        this.i();
        if (!this.title.isEmpty()) {
            this.a(this.g, this.title, this.c / 2, this.d / 2 - 70, 0xFF5555);
        }
        // Причина без кодов форматирования, с переносом по словам под ширину экрана.
        String remaining = this.reason.replaceAll("\u00A7[0-9a-fk-or]", "");
        int y = this.d / 2 - 32;
        while (!remaining.isEmpty()) {
            int cut = remaining.length();
            // Shortens the line one character at a time until its width fits in c - 32.
            while (cut > 0 && g.a(remaining.substring(0, cut)) > this.c - 32) {
                --cut;
            }
            // Not even one character fits; stopping here prevents an endless loop.
            if (cut == 0) {
                break;
            }
            if (cut < remaining.length()) {
                // Breaks at the last space at or before cut; a space at index 0 is ignored so no
                // empty line is drawn, and trim then drops the space left at the start.
                int space = remaining.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
            }
            this.a(this.g, remaining.substring(0, cut), this.c / 2, y, 0xFF5555);
            remaining = remaining.substring(cut).trim();
            y += 12;
        }
        super.a(mouseX, mouseY, partialTicks);
    }
}
